package com.baidu.voicerecognition.android;

import android.media.AudioRecord;

/**
 * 用户定制识别时必须的参数
 * 
 * 
 */
public class VoiceRecognitionConfig {

    /**
     * 单句识别
     */
    public static final int SPEECHMODE_SINGLE_SENTENCE = 0;
    /**
     * 多句识别
     */
    public static final int SPEECHMODE_MULTIPLE_SENTENCE = 1;

    /**
     * 统计信息最长长度
     */
    public static final int MAX_STATISTIC_LENGTH = 128;

    /**
     * 采样率8K
     */
    public static final int SAMPLE_RATE_8K = 8000;
    /**
     * 采样率16K
     */
    public static final int SAMPLE_RATE_16K = 16000;

    int speechMode = SPEECHMODE_SINGLE_SENTENCE;

    /**
     * Fixed at construction.
     */
    final int appId;
    /**
     * Copied from ServerConfig when the object is created; later changes to those statics do not
     * affect existing configs.
     */
    String serverUrl = ServerConfig.serverUrl;
    String userDataUrl = ServerConfig.backupServerUrl;
    /**
     * -1 means not set; setSampleRate accepts only 8000 or 16000.
     */
    int sampleRate = -1;

    boolean beginSoundEffectEnabled = false;
    int beginSoundEffectResId;

    boolean endSoundEffectEnabled = false;
    int endSoundEffectResId;
    String statisticInfo;
    boolean voicePowerEnabled = false;

    AudioRecord mockRecord;
    String exportDirectory;
    String prop = "";


    /**
     * 
     * 创建语音识别配置对象
     * 
     * @param appId 分配给用户的AppId
     */
    public VoiceRecognitionConfig(int appId) {
        this.appId = appId;

    }
    
    /**
     * 设置服务器地址
     * 
     * @param url 服务器地址
     */
    public void setServerUrl(String url) {
        this.serverUrl = url;
    }
    
    /**
     * 设置识别参数prop
     * 
     * @param prop 识别参数
     */
    public void setProp(String prop) {
        this.prop = prop;

    }

    /**
     * 设置用户个性化数据传输地址
     * 
     * @param url 用户个性化数据传输接口地址
     */
    public void setUserDataUrl(String url) {
        this.userDataUrl = url;
    }

    /**
     * 
     * 设置采样率，只能为8000或16000
     * 
     * @param sampleRate 采样率
     */
    public void setSampleRate(int sampleRate) {

        if (sampleRate != VoiceRecognitionConfig.SAMPLE_RATE_8K
                && sampleRate != VoiceRecognitionConfig.SAMPLE_RATE_16K) {
            throw new IllegalArgumentException(
                    "the sample rate can only be set to 8000 or 16000");
        }

        this.sampleRate = sampleRate;
    }

    /**
     * 录音开始提示音
     * 
     * @param resId 资源ID
     */
    public void enableBeginSoundEffect(int resId) {
        beginSoundEffectEnabled = true;
        beginSoundEffectResId = resId;
    }

    /**
     * 
     * 关闭录音开始提示音
     */
    public void disableBeginSoundEffect() {
        beginSoundEffectEnabled = false;
        // Disabling also clears the resource id, so enabling again needs a new one.
        beginSoundEffectResId = 0;
    }

    /**
     * 录音结束提示音
     * 
     * @param resId 资源ID
     */
    public void enableEndSoundEffect(int resId) {
        endSoundEffectEnabled = true;
        endSoundEffectResId = resId;
    }

    /**
     * 
     * 关闭录音结束提示音
     */
    public void disableEndSoundEffect() {
        endSoundEffectEnabled = false;
        endSoundEffectResId = 0;
    }

    /**
     * 
     * 设置统计信息，过长或为null时忽略
     * 
     * @param info 最长为{@link VoiceRecognitionConfig#MAX_STATISTIC_LENGTH}
     */
    public void setStatisticInfo(String info) {

        // A null or over-long value is ignored and the previous value kept; exactly 128 characters
        // is accepted.
        if (info == null || info.length() > MAX_STATISTIC_LENGTH) {
            return;
        }
        this.statisticInfo = info;
    }


    /**
     * 是否获取录音音量幅值。
     * 
     * @param enabled true表示开启；false表示不开启。
     */
    public void enableVoicePower(boolean enabled) {
        voicePowerEnabled = enabled;
    }
    
    //==========================debug section================================
    
    /**
     * 设置模拟录音机，供无法录音的设备（如模拟器）使用
     * 
     * @param record 模拟录音机
     * @see MockPcmRecord
     */
    public void setMockRecord(AudioRecord record) {
        // Takes any AudioRecord, for example a MockPcmRecord reading PCM from a file.
        mockRecord = record;
    }


    /**
     * 
     * 获取本次语音识别的导出目录
     * 
     * @return 导出目录
     */
    public String getExportDirectroyName() {
        return exportDirectory;
    }
    
    /**
     * 设置识别模式
     * 
     * @param speechMode SPEECHMODE_SINGLE_SENTENCE或SPEECHMODE_MULTIPLE_SENTENCE
     */
    public void setSpeechMode(int speechMode) {
        // Not checked; callers should pass one of the SPEECHMODE constants.
        this.speechMode = speechMode;
    }

}
