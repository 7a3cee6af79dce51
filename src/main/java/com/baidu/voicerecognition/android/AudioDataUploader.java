/*
 * Base for objects that take recorded audio and turn it into a recognition result. The recorder
 * side feeds onReceiveData, with flags that mark the start and the end, and stop aborts the work.
 * After the network-finished status, the client reads getResult or getJsonResult. Network progress
 * reaches the client as messages on the handler it installs with setHandler.
 */
package com.baidu.voicerecognition.android;

import android.os.Handler;

import org.json.JSONObject;

/**
 * 
 * 语音数据输出接口
 */
public abstract class AudioDataUploader {

    /**
     * The client's handler; it stays null until setHandler is called.
     */
    protected Handler mHandler;

    /**
     * Must be called before any network status is sent; notifyNetworkStatus uses mHandler without
     * a null check.
     */
    void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * 
     * 语音数据回调函数
     * 
     * @param data 已录入语音数据
     * @param start 是否已开始录入
     * @param end 是否已停止录入
     */
    public abstract void onReceiveData(byte[] data, boolean start, boolean end);

    /**
     * 
     * 强制停止上传
     */
    public abstract void stop();

    /**
     * 
     * 获取语音识别结果
     * 
     * @return RecognitionResult 语音识别结果
     */
    public abstract RecognitionResult getResult();

    /**
     * 
     * 获取语音识别结果的json表示，在handler通知网络结束后调用。
     * 
     * @return json表示
     */
    public abstract JSONObject getJsonResult();


    /**
     * 
     * 通知当前网络状态
     * 
     * @param msg 状态，网络状态对应的msg值在VoiceRecognitionClient中定义
     */
    protected void notifyNetworkStatus(int msg) {
        // Passes this uploader as msg.obj. The client drops network messages whose obj is not its
        // current uploader, so messages from an uploader it has already replaced or stopped are
        // ignored.
        mHandler.obtainMessage(msg, this).sendToTarget();
    }
}
