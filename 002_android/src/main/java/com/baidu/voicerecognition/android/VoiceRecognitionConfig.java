package com.baidu.voicerecognition.android;

import android.media.AudioRecord;

/**
 * 配置类，设置语音识别需要的参数。
 */
public class VoiceRecognitionConfig implements NoProGuard {

    private static final String TAG = VoiceRecognitionConfig.class
            .getSimpleName();
    
    public static final int SPEECHMODE_SINGLE_SENTENCE = 0;
    public static final int SPEECHMODE_MULTIPLE_SENTENCE = 1;
    
    final int singleSentenceType = 1536;
    final int multipleSentenceType = 1537;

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
     * sample rate constants
     */
    public static final int SAMPLE_RATE_8K = 8000;
    public static final int SAMPLE_RATE_16K = 16000;

    int speechMode = SPEECHMODE_SINGLE_SENTENCE;

    private int fixedType = -1;
    int audioType;

    /**
     * properties for music searchs
     */
    int prop;
    String text = "";
    String param;

    public static final int MAP_PROP = 1;

    public static final int MUSIC_PROP = 10001;
    public static final int VIDEO_PROP = 10002;
    public static final int APP_PROP = 10003;
    public static final int WEB_PROP = 10004;

    private static String exportFileName = "";

    private String inputUrl = ClientDefaults.defaultInputUrl;
    private String searchUrl = ClientDefaults.defaultSearchUrl;
    String fallbackUrl = ClientDefaults.backupUrl;
    int sampleRate = 8000;
    boolean beginSoundEnabled = false;
    int beginSoundEffectId;
    boolean endSoundEnabled = false;
    int endSoundEffectId;
    String extra;
    boolean voicePowerEnabled = true;
    AudioRecord mockRecord;
    String exportDirectory;
    boolean useDefaultAudioSource = true;

    boolean nluEnabled = false;
    
    /**
     * 指定识别产品ID；传入-1时按语音模式选择识别产品ID。
     */
    public VoiceRecognitionConfig(int productId) {
        this.fixedType = productId;
        setSampleRate(AudioUtils.supportsWideband() ? SAMPLE_RATE_16K
                : SAMPLE_RATE_8K);
        setSpeechMode(SPEECHMODE_SINGLE_SENTENCE);
    }

    /**
     * 使用此构造函数，识别引擎将使用默认的识别产品ID。
     */
    public VoiceRecognitionConfig() {
        this(-1);
    }

    public void setInputUrl(String url) {
        inputUrl = url;
    }

    String getActiveUrl() {
        if (speechMode == SPEECHMODE_SINGLE_SENTENCE) {
            return searchUrl;
        }
        return inputUrl;
    }

    /**
     * 
     * @param url
     */
    public void setSearchUrl(String url) {
        this.searchUrl = url;
    }

    /**
     * 设置采样率，支持8000和16000两种
     * 
     * @param rate 采样率
     */
    public void setSampleRate(int rate) {
        if (rate != 8000 && rate != 16000) {
            throw new IllegalArgumentException("the sample rate can only be set to 8000 or 16000");
        }
        sampleRate = rate;
    }

    /**
     * 获得采样率
     * 
     * @return 采样率
     */
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * 设置开始语音的声音资源，语音识别开始前播放此声音
     */
    public void enableBeginSoundEffect(int resourceId) {
        beginSoundEnabled = true;
        beginSoundEffectId = resourceId;
    }

    /**
     * 禁用开始语音声音资源，语音识别开始之前不会播放声音，默认是不会播放声音
     */
    public void disableBeginSoundEffect() {
        beginSoundEnabled = false;
        beginSoundEffectId = 0;
    }

    /**
     * Enable NLU analysis
     */
    public void enableNLU() {
        nluEnabled = true;
    }

    /**
     * 设置结束语音的声音资源，语音识别结束时播放此声音资源
     */
    public void enableEndSoundEffect(int resourceId) {
        endSoundEnabled = true;
        endSoundEffectId = resourceId;
    }

    /**
     * 禁止结束语音播放声音资源，语音识别结束时不会播放任何声音，默认值为不播放声音
     */
    public void disableEndSoundEffect() {
        endSoundEnabled = false;
        endSoundEffectId = 0;
    }

    /**
     * 可选。默认值为开启（true）。
     * 
     * @param enable
     *            传入false表示不关注音量变化。
     */
    public void enableVoicePower(boolean enable) {
        voicePowerEnabled = enable;
    }

    /**
     * 设置模拟录音源，文件录音源会记录其文件名
     * 
     * @param mock
     */
    public void setMockRecord(AudioRecord mock) {
        mockRecord = mock;
        if (mockRecord instanceof FileAudioRecord) {
            exportFileName = ((FileAudioRecord) mockRecord).getFilePath();
        }
    }

    /**
     * 获得语音输出路径
     * 
     * @return 输出路径
     */
    public String getExportDirectroyName() {
        return exportDirectory;
    }

    /**
     * 设置语音类型，它确定了最多能识别多少句话。
     * 
     */
    public void setSpeechMode(int mode) {
        this.speechMode = mode;
        if (this.fixedType == -1){
            audioType = (this.speechMode == SPEECHMODE_SINGLE_SENTENCE)?singleSentenceType : multipleSentenceType;
        } else{
            this.audioType = this.fixedType;
        }
    }

    /**
     * Get the filename for last audio export.
     * 
     * @return Filename of exported speech.
     */
    public static String getFileName() {
        if (exportFileName != null && exportFileName.lastIndexOf(".bv") > 0) {
            exportFileName = exportFileName.substring(0,
                    exportFileName.lastIndexOf(".bv"));
        }
        return exportFileName;
    }

    public void setProp(int prop) {
        this.prop = prop;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUseDefaultAudioSource(boolean useDefaultSource) {
        useDefaultAudioSource = useDefaultSource;
    }
    
    public void setParam(String param){
        this.param = param;
    }
}
