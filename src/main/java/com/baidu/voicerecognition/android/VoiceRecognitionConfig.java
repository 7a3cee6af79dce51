/*
 * Collects the settings for one recognition request and derives the values sent with it. Setters
 * fill package-visible fields that the recognizer reads. getServerUrl, computeResourceType and
 * getLanguageCode turn the speech mode, language, text and NLU choice into a URL and numeric
 * codes. Speech mode and the default resource type move together, since setSpeechMode and setProp
 * set both. The constructor picks the sample rate from device support, sets single-sentence mode
 * and fills the keys setParam accepts, so a new object starts in search mode.
 */
package com.baidu.voicerecognition.android;

import android.media.AudioRecord;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class VoiceRecognitionConfig implements NoProGuard{

    private static final String TAG = VoiceRecognitionConfig.class.getSimpleName();

    /**
     * 单句模式
     */
    public static final int SPEECHMODE_SINGLE_SENTENCE = 0;

    /**
     * 多句模式
     */
    public static final int SPEECHMODE_MULTIPLE_SENTENCE = 1;

    /**
     * 统计信息最长长度
     */
    public static final int MAX_STATISTIC_LENGTH = 128;

    /**
     * Mandarin language codes for single- and multiple-sentence mode; getLanguageCode uses
     * 1636/1637 and 1736/1737 for the other languages.
     */
    static final int singleSentenceType = 1536;
    static final int multipleSentenceType = 1537;

    /**
     * 产品线：通用输入法搜索
     */
    public static final int PRODUCT_SEARCH = 0x10001;

    /**
     * 产品线：通用输入法
     */
    public static final int PRODUCT_INPUT = 0x10002;
    /**
     * 产品线
     */
    public static final int PRODUCT_HAO123 = 0x20001;
    /**
     * 产品线
     */
    public static final int PRODUCT_QUNAER = 0x20002;
    /**
     * 产品线，返回raw text
     */
    public static final int PRODUCT_QUNAER_TEXT = 0x20003;
    /**
     * 产品类型：原始文本
     */
    public static final int PRODUCT_TYPE_TEXT = 0x10000;

    /**
     * 产品类型：JSON
     */
    public static final int PRODUCT_TYPE_JSON = 0x20000;

    /**
     * 采样率为8k
     */
    public static final int SAMPLE_RATE_8K = 8000;

    /**
     * 采样率为16k
     */
    public static final int SAMPLE_RATE_16K = 16000;

    /**
     * 中文
     */
    public static final String LANGUAGE_CHINESE = "cmn-Hans-CN";

    /**
     * 粤语
     */
    public static final String LANGUAGE_CANTONESE = "yue-Hans-CN";


    /**
     * 英文
     */
    public static final String LANGUAGE_ENGLISH = "en-GB";


    /**
     * Overwritten by the constructor's setSpeechMode, so a new config starts in single-sentence
     * mode.
     */
    int speechMode = SPEECHMODE_MULTIPLE_SENTENCE;

    private int bufferedState = -1;


    /**
     * -1 means getLanguageCode derives the code from mode and language; any other value is
     * returned unchanged.
     */
    int languageOverride;

    int propCode;
    /**
     * Non-empty text switches several resource types to a different code in computeResourceType.
     */
    String text = "";
    String appKey;
    public static final int PROP_MAP = 1;
    public static final int PROP_MUSIC = 10001;
    public static final int PROP_VIDEO = 10002;
    public static final int PROP_APP = 10003;
    public static final int PROP_WEB = 10004;
    public static final int PROP_SEARCH = 10005;
    public static final int PROP_SHOPPING = 10006;
    public static final int PROP_HEALTH = 10007;
    public static final int PROP_PHONE = 10008;
    public static final int PROP_INPUT = 20000;

    /**
     * Aliases holding the same values as the matching PROP_ constants above.
     */
    public static final int MAP_PROP = 1;

    public static final int MUSIC_PROP = 10001;
    public static final int VIDEO_PROP = 10002;
    public static final int APP_PROP = 10003;
    public static final int WEB_PROP = 10004;


    public static final int RESOURCE_TYPE_NONE = 0;
    public static final int RESOURCE_TYPE_NLU = 1;
    public static final int RESOURCE_TYPE_WISE = 2;
    public static final int RESOURCE_TYPE_WISE_NLU = 3;
    public static final int RESOURCE_TYPE_POST = 4;
    public static final int RESOURCE_TYPE_AUDIO_DA= 8;
    /**
     * Sentinel meaning no resource type was chosen; resourceType and defaultResourceType start at
     * it.
     */
    int unsetResourceType = 10000;

    /**
     * Static, so it is shared by every config: the last setMockRecord with a file recorder decides
     * what getFileName returns.
     */
    private static String recordingFileName = "";


    private String inputUrl = ClientDefaults.defaultInputUrl;
    private String searchUrl = ClientDefaults.defaultSearchUrl;
    String defaultUrl = ClientDefaults.backupUrl;

    /**
     * Replaced in the constructor by 16000 when Utility.isSampleRate16kSupported returns true.
     */
    int sampleRate = SAMPLE_RATE_8K;
    boolean beginSoundEffectEnabled = false;
    int beginSoundEffectId;

    boolean endSoundEffectEnabled = false;
    int endSoundEffectId;

    String sessionName;
    boolean voicePowerEnabled = true;

    AudioRecord mockRecord;
    String exportDirectoryName;

    boolean useDefaultAudioSource = true;
    // 是否使用蓝牙
    private boolean useBlueTooth = false;

    boolean nluEnabled = false;

    String language = LANGUAGE_CHINESE;
    String statistics;
    String lightAppParam;
    boolean lightAppEnabled = false;

    boolean punctuationEnabled = true;

    boolean ttsEnabled = true;

    boolean vadEnabled = false;
    boolean contactsEnabled = false;

    /**
     * Last result of computeResourceType; it holds 1 until that method runs.
     */
    int resolvedResourceType = 1;
    int resourceType = unsetResourceType;
    int defaultResourceType = unsetResourceType;

    private String accessToken;

    /**
     * Holds only keys listed in allowedParams.
     */
    HashMap<String, String> params = new HashMap<String, String>();

    // Read by the superseded uploaders and controller; the live pipeline leaves them at these.
    ArrayList<Integer> propList = new ArrayList<Integer>();
    int cityId;
    int engineMode;
    int outputFlag;
    int chunkFlag;
    int engineType;
    boolean offlineSetting;

    ArrayList<String> allowedParams = new ArrayList<String>();

    public VoiceRecognitionConfig(int languageCode) {
        languageOverride = languageCode;
        setSampleRate(Utility.isSampleRate16kSupported() ? SAMPLE_RATE_16K
                : SAMPLE_RATE_8K);
        setSpeechMode(SPEECHMODE_SINGLE_SENTENCE);
        initAllowedParams();
    }

    public VoiceRecognitionConfig() {
        this(-1);
    }

    public void setInputUrl(String inputUrl) {
        this.inputUrl = inputUrl;
    }

    /**
     * Single-sentence mode uses the search URL; every other mode uses the input URL.
     */
    String getServerUrl() {
        return (speechMode == SPEECHMODE_SINGLE_SENTENCE) ? searchUrl
                : inputUrl;
    }

    public void setSearchUrl(String searchUrl) {
        this.searchUrl = searchUrl;
    }

    /**
     * 设置服务器地址
     * 
     * @param url 服务器地址
     */
    public void setServerUrl(String url) {
        this.inputUrl = url;
        this.searchUrl = url;
    }

    public void setSampleRate(int sampleRate) {
        // Any other rate throws IllegalArgumentException and keeps the old value.
        if (sampleRate != SAMPLE_RATE_8K && sampleRate != SAMPLE_RATE_16K) {
            throw new IllegalArgumentException(
                    "the sample rate can only be set to 8000 or 16000");
        }
        this.sampleRate = sampleRate;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void enableBeginSoundEffect(int resourceId) {
        beginSoundEffectEnabled = true;
        beginSoundEffectId = resourceId;
    }

    public void disableBeginSoundEffect() {
        beginSoundEffectEnabled = false;
        beginSoundEffectId = 0;
    }

    public void disablePunctuation() {
        punctuationEnabled = false;
    }

    public void enableNLU() {
        nluEnabled = true;
    }

    public void enableContacts() {
        contactsEnabled = true;
    }
    /**
     * 启用识别结束提示音
     * 
     * @param resourceId 音频资源ID
     */
    public void enableEndSoundEffect(int resourceId) {
        endSoundEffectEnabled = true;
        endSoundEffectId = resourceId;
    }

    public void disableEndSoundEffect() {
        endSoundEffectEnabled = false;
        endSoundEffectId = 0;
    }

    /**
     * 设置声波是否开启
     * 
     * @param enable
     */
    public void enableVoicePower(boolean enable) {
        this.voicePowerEnabled = enable;
    }

    /**
     * 设置录音模拟器，用来以文件流的形式传入待识别语音
     * 
     * @param mockRecord
     */
    public void setMockRecord(AudioRecord mockRecord) {
        this.mockRecord = mockRecord;
        // Only a FileAudioRecord exposes a path; other recorders leave the previous static name
        // unchanged.
        if (this.mockRecord instanceof FileAudioRecord) {
            recordingFileName = ((FileAudioRecord)this.mockRecord).getFilePath();
        }
    }

    public String getExportDirectroyName() {
        return exportDirectoryName;
    }

    public void setSpeechMode(int speechMode) {
        this.speechMode = speechMode;
        // A value other than the two modes changes speechMode but keeps the previous default
        // resource type.
        if (this.speechMode == SPEECHMODE_SINGLE_SENTENCE) {
            defaultResourceType = RESOURCE_TYPE_NONE;
        } else if (this.speechMode == SPEECHMODE_MULTIPLE_SENTENCE) {
            defaultResourceType = RESOURCE_TYPE_POST;
        }

    }
    
    public static String getFileName() {
        // Strips everything from the last ".bv" onward and stores the result back, so
        // "/sdcard/a.bv" becomes "/sdcard/a". A name starting with ".bv" is left alone because the
        // index must be above 0.
        if(recordingFileName != null && recordingFileName.lastIndexOf(".bv")>0){
            recordingFileName = recordingFileName.substring(0, recordingFileName.lastIndexOf(".bv"));
        }
        return recordingFileName;
    }

    public void setProp(int propCode) {
        // PROP_INPUT selects multiple-sentence mode and leaves propCode unchanged; any other code
        // selects single-sentence mode and is stored.
        if (propCode == PROP_INPUT) {
            speechMode = SPEECHMODE_MULTIPLE_SENTENCE;
            defaultResourceType = RESOURCE_TYPE_POST;
        } else {
            speechMode = SPEECHMODE_SINGLE_SENTENCE;
            defaultResourceType = RESOURCE_TYPE_NONE;
            this.propCode = propCode;
        }
    }

    /**
     * @param resourceType
     */
    public void setResourceType(int resourceType) {
        this.resourceType = resourceType;
    }

    int computeResourceType() {
        // With no explicit type, the first call fixes the type from the default, or from WISE_NLU
        // when NLU is enabled, and writes it into resourceType. Later changes to mode or NLU then
        // have no effect until setResourceType is called again.
        if ((this.resourceType == this.unsetResourceType)) {
            this.resourceType = this.defaultResourceType;
            this.resourceType = this.nluEnabled ? RESOURCE_TYPE_WISE_NLU
                    : this.resourceType;
        }

        // Example: single-sentence mode with NLU enabled and no text gives type 3, which maps to
        // 305; with text it maps to 304. Unknown types fall back to 101, the same code as POST.
        switch (this.resourceType) {
            case RESOURCE_TYPE_NONE:
                resolvedResourceType = 1;
                break;
            case RESOURCE_TYPE_NLU:
                resolvedResourceType = (text != null && text.length() > 0) ? 304
                                : 303;
                break;
            case RESOURCE_TYPE_WISE_NLU:
                resolvedResourceType = (text != null && text.length() > 0) ? 304
                        : 305;
                break;
            case RESOURCE_TYPE_POST:
                resolvedResourceType = 101;
                break;
            case RESOURCE_TYPE_WISE:
                resolvedResourceType = (text != null && text.length() > 0) ? 301
                        : 300;
                break;
            case RESOURCE_TYPE_AUDIO_DA:
                resolvedResourceType = 302;
                break;
            default:
                resolvedResourceType = 101;
                break;
        }
        return resolvedResourceType;
    }

    public void setText(String text) {
        this.text = text;        
    }

    /**
     * 设置是否使用系统默认的录音策略，默认为true
     *
     * @param useDefaultAudioSource 是否使用系统默认的录音策略
     */
    public void setUseDefaultAudioSource(boolean useDefaultAudioSource) {
        this.useDefaultAudioSource = useDefaultAudioSource;
    }

    /**
     * 设置是否使用蓝牙设备录音，默认为false
     *
     * @param useBlueTooth 是否使用蓝牙
     */
    public void setUseBlueTooth(boolean useBlueTooth) {
        this.useBlueTooth = useBlueTooth;
    }

    boolean isBlueToothEnabled() {
        return this.useBlueTooth;
    }
    
    /**
     * 语音识别参数
     * @param key 参数key 
     * set("txt","前天")
     * @param value 参数value
     * 
     */
    public void setParam(String key,String value) {
        
        // Unknown keys are only logged. A "txt" value also becomes the text read by
        // computeResourceType.
        if (allowedParams.contains(key)) {
            params.put(key, value);
        } else {
            Log.e("ParamError", "Invalid param!!");
        }

        if (key.equals("txt")) {
            this.text = value;
        }
    }

    public void setLanguage(String language) {
        this.language = language;
    }


    public void setLightAppParam(String lightAppParam) {
        this.lightAppParam = lightAppParam;
        lightAppEnabled = true;
    }

    public void setStatistics(String statistics) {
        this.statistics = statistics;
    }

    /**
     * 
     * 设置统计信息，过长或为null时忽略
     * 
     * @param info 最长为{@link VoiceRecognitionConfig#MAX_STATISTIC_LENGTH}
     */
    public void setStatisticInfo(String info) {

        // Null, or text longer than 128 characters, leaves the previous value; setStatistics has
        // no such check.
        if (info == null || info.length() > MAX_STATISTIC_LENGTH) {
            return;
        }
        this.statistics = info;
    }

    /**
     * 设置账号参数，随请求以"pam"发送
     */
    public void setParam(String param) {
        this.appKey = param;
    }

    int getLanguageCode() {
        int languageCode = -1;
        // Example: with no override, single-sentence mode and Cantonese give 1636. An unrecognised
        // language falls back to the Mandarin code of the mode, and a mode other than the two
        // leaves -1.
        if (languageOverride == -1) {
            if (speechMode == SPEECHMODE_SINGLE_SENTENCE) {
                if (language.equals(LANGUAGE_CHINESE)) {
                    languageCode = singleSentenceType;
                } else if (language.equals(LANGUAGE_CANTONESE)) {
                    languageCode = 1636;
                } else if (language.equals(LANGUAGE_ENGLISH)) {
                    languageCode = 1736;
                } else {
                    languageCode = singleSentenceType;
                }
            } else if (speechMode == SPEECHMODE_MULTIPLE_SENTENCE) {
                if (language.equals(LANGUAGE_CHINESE)) {
                    languageCode = multipleSentenceType;
                } else if (language.equals(LANGUAGE_CANTONESE)) {
                    languageCode = 1637;
                } else if (language.equals(LANGUAGE_ENGLISH)) {
                    languageCode = 1737;
                } else {
                    languageCode = multipleSentenceType;
                }
            }
        } else {
            languageCode = languageOverride;
        }
        return languageCode;
    }

    /**
     * 设置access token
     *
     * @param accessToken access token
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    String getAccessToken() {
        return accessToken;
    }

    /**
     * The only keys setParam stores.
     */
    private void initAllowedParams() {        
        allowedParams.add("pam");
        allowedParams.add("txt");
        allowedParams.add("stc");
    }
}
