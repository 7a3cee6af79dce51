package com.baidu.voicerecognition.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.baidu.android.common.net.ConnectManager;

import org.json.JSONObject;

/**
 * 语音识别客户端
 * 
 * 
 */
public final class VoiceRecognitionClient {
    private static final String TAG = VoiceRecognitionClient.class.getSimpleName();

    public static final int CLIENT_STATUS_START_RECORDING         = 0x00;
    public static final int CLIENT_STATUS_NONE                    = 0x01;
    public static final int CLIENT_STATUS_SPEECH_START            = 0x02;
    public static final int CLIENT_STATUS_SPEECH_END              = 0x04;
    public static final int CLIENT_STATUS_FINISH                  = 0x05;
    public static final int CLIENT_STATUS_PLAY_BEGINE_TONE_START  = 0x06;
    public static final int CLIENT_STATUS_PLAY_BEGINE_TONE_END    = 0x07;
    public static final int CLIENT_STATUS_PLAY_END_TONE_START     = 0x08;
    public static final int CLIENT_STATUS_PLAY_END_TONE_END       = 0x09;
    public static final int CLIENT_STATUS_USER_CANCELED           = 0xf000;
    public static final int CLIENT_STATUS_ERROR                   = 0xffff;
    /**
     * The high 16 bits choose the handler branch: 0x1xxxx for network, 0x2xxxx to 0x5xxxx for
     * errors. Client statuses must stay below 0x10000.
     */
    public static final int NETWORK_STATUS_START                  = 0x10001;
    public static final int NETWORK_STATUS_FINISH                 = 0x10002;
    public static final int ERROR_CLIENT                          = 0x20000;
    public static final int ERROR_RECORDER                        = 0x30000;
    public static final int ERROR_NETWORK                         = 0x40000;
    public static final int ERROR_SERVER                          = 0x50000;
    public static final int ERROR_CLIENT_UNKNOWN                  = 0x20001;
    public static final int ERROR_CLIENT_NO_SPEECH                = 0x20002;
    public static final int ERROR_CLIENT_TOO_SHORT                = 0x20003;
    public static final int ERROR_CLIENT_TOO_LONG                 = 0x20003;
    public static final int ERROR_CLIENT_JNI_EXCEPTION            = 0x20005;
    public static final int ERROR_RECORDER_UNAVAILABLE            = 0x30001;
    public static final int ERROR_RECORDER_INTERCEPTED            = 0x30002;
    public static final int ERROR_NETWORK_UNUSABLE                = 0x40001;
    public static final int ERROR_NETWORK_CONNECT_ERROR           = 0x40002;
    public static final int ERROR_NETWORK_TIMEOUT                 = 0x40003;
    public static final int ERROR_NETWORK_PARSE_EERROR            = 0x40004;
    public static final int ERROR_SERVER_RECOGNITION_TIMEOUT      = 0x50001;
    public static final int ERROR_SERVER_SPEECH_TOO_SHORT         = 0x50002;
    public static final int ERROR_SERVER_SPEECH_TOO_LONG          = 0x50003;
    public static final int ERROR_SERVER_NO_RESULT_FINDED         = 0x50004;
    public static final int ERROR_SERVER_SPEECH_SILENCE           = 0x50005;
    public static final int ERROR_SERVER_DECODER_6                = 0x50006;
    public static final int ERROR_SERVER_DECODER_7                = 0x50007;
    public static final int ERROR_SERVER_DECODER_8                = 0x50008;
    public static final int ERROR_SERVER_DECODER_9                = 0x50009;
    public static final int ERROR_SERVER_DECODER_10               = 0x50010;
    public static final int ERROR_SERVER_FORMAT_UNKNOWN           = 0x50011;
    public static final int ERROR_SERVER_PARAMETER_ERROR          = 0x51001;
    public static final int ERROR_SERVER_RECOGNITION_ERROR        = 0x51002;
    public static final int ERROR_SERVER_INTERNAL_ERROR           = 0x51003;
    public static final int ERROR_SERVER_UNKNOWN_ERROR            = 0x51004;
    public static final int ERROR_SERVER_INVALID_APP_NAME         = 0x51005;

    /**
     * 网络状态：0 初始，1 网络开始，2 网络结束，3 网络错误
     */
    private int networkStatus = 0;

    public static final int START_WORK_RESULT_WORKING             = 0;
    public static final int START_WORK_RESULT_NET_UNUSABLE        = 1;
    public static final int START_WORK_RESULT_NULL_LISTENER       = 2;
    public static final int START_WORK_RESULT_RECORDER_UNUSABLE   = 3;
    public static final int START_WORK_RESULT_RECOGNITING         = 4;
    public static final int START_WORK_RESULT_RELEASED            = 5;

    private void reset() {
        // Stops the uploader while listener is still set, because stopUploader may report
        // NETWORK_STATUS_FINISH to it. Clearing listener afterwards makes the handler drop late
        // messages, and clientStatus 0 allows a new start.
        stopUploader();
        mSpeechEngine.stopCapture();
        listener = null;
        config = null;
        voiceVolume = 0;
        networkStatus = 0;
        clientStatus = 0;
    }

    private void handleClientStatus(int status) {
        // Taken before the switch because FINISH, ERROR and cancel call reset(), which clears
        // listener, yet this final status must still reach it.
        VoiceClientStatusChangeListener ml = listener;
        JSONObject result = null;
        switch (status) {
            case CLIENT_STATUS_START_RECORDING:
            case CLIENT_STATUS_NONE:
                clientStatus = CLIENT_STATUS_SPEECH_START;
                break;
            case CLIENT_STATUS_SPEECH_START:
            // 3 means speaking, per clientStatus.
            case 3:
                clientStatus = 3;
                break;
            case CLIENT_STATUS_SPEECH_END:
                clientStatus = CLIENT_STATUS_SPEECH_END;
                break;
            case CLIENT_STATUS_FINISH:
                // Read before reset(), which sets dataUploader to null.
                result = dataUploader.getJsonResult();
                reset();
                break;
            case CLIENT_STATUS_PLAY_BEGINE_TONE_START:
                // 1 means the begin tone is playing.
                clientStatus = CLIENT_STATUS_NONE;
                break;
            case CLIENT_STATUS_PLAY_BEGINE_TONE_END:
                // Moves to waiting only if still 1, so a cancel during the tone is not undone.
                if (clientStatus == CLIENT_STATUS_NONE) {
                    clientStatus = CLIENT_STATUS_SPEECH_START;
                }
                break;
            case CLIENT_STATUS_PLAY_END_TONE_START:
                // 5 means the end tone is playing; its end moves back to 4 only if still 5.
                clientStatus = CLIENT_STATUS_FINISH;
                break;
            case CLIENT_STATUS_PLAY_END_TONE_END:
                if (clientStatus == CLIENT_STATUS_FINISH) {
                    clientStatus = CLIENT_STATUS_SPEECH_END;
                }
                break;
            case CLIENT_STATUS_ERROR:
            case CLIENT_STATUS_USER_CANCELED:
                reset();
                break;
            default:
                break;
        }
        if (ml != null) {
            ml.onClientStatusChange(status, result);
        }
        // Runs after the listener has heard SPEECH_END. config is checked because a reset during
        // the callback sets it to null.
        if (status == CLIENT_STATUS_SPEECH_END && config != null 
            && config.endSoundEffectEnabled) {
            endTonePlayer = MediaPlayer.create(context, config.endSoundEffectResId);
            endTonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    // Only the current player posts its end. A stale player is still stopped and
                    // released.
                    if (arg0 == endTonePlayer) {
                        if (handler != null && clientStatus == CLIENT_STATUS_FINISH) {
                            handler.obtainMessage(CLIENT_STATUS_PLAY_END_TONE_END).sendToTarget();
                        }
                        endTonePlayer = null;
                    }
                   
                    arg0.stop();
                    arg0.release();
                }
            });
            endTonePlayer.start();
            // Calls itself to set status 5 and tell the listener that the end tone started.
            handleClientStatus(CLIENT_STATUS_PLAY_END_TONE_START);        
        }
    }

    private void handleError(int category, int error) {
        if (category == 3) {
            networkStatus = 3;
        }
        // The listener hears the error before ERROR resets the session and clears it.
        listener.onError(category, error);
        handleClientStatus(CLIENT_STATUS_ERROR);
        
    }

    private void handleNetworkStatus(int status, Bundle result) {
        if (status == NETWORK_STATUS_START) {
            networkStatus = 1;
            listener.onNetworkStatusChange(status, null);
        } else if (status == NETWORK_STATUS_FINISH) {
            networkStatus = 2;
            listener.onNetworkStatusChange(status, null);
            // FINISH collects the JSON result and resets the session.
            handleClientStatus(CLIENT_STATUS_FINISH);
        }
    }

    /**
     * Holds the context of the first caller; later contexts are ignored until releaseInstance().
     */
    private static VoiceRecognitionClient instance = null;
    private Handler handler = null;
    private VoiceRecognitionConfig config;
    private DataUploader dataUploader;
    private VoiceEngine mSpeechEngine;
    private VoiceClientStatusChangeListener listener;
    /**
     * 客户端状态：0 空闲，1 播放开始提示音，2 等待说话，3 说话中，4 说话结束，5 播放结束提示音
     */
    private int clientStatus;
    private MediaPlayer beginTonePlayer = null;
    private MediaPlayer endTonePlayer = null;

    private Context context;

    private VoiceRecognitionClient(Context context) {
        this.context = context;
        // Built on the main looper, so all listener callbacks run on the main thread whatever
        // thread the engine reports from.
        handler = new Handler(context.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                if (listener == null) {
                    // due to  asynchronous nature, avoid unnessary callbacks  after calling stopVoiceRecognition
                    return;
                }
                int what = msg.what;
                int category = Utility.getMessageCategory(what);
                switch (category) {
                    // Category 0 covers every client status.
                    case CLIENT_STATUS_START_RECORDING:
                        handleClientStatus(what);
                        break;
                    case 0x10000:
                        // After reset dataUploader is null, so nothing from a finished session
                        // gets through.
                        if (dataUploader == msg.obj) {
                            Bundle bundle = msg.getData();
                            handleNetworkStatus(what, bundle);
                        }
                        break;
                    case ERROR_CLIENT:
                    case ERROR_NETWORK:
                    case ERROR_RECORDER:
                    case ERROR_SERVER:
                        handleError(category, what);
                        break;
                    default:
                        break;
                }
            }

        };
        mSpeechEngine = new VoiceEngine();
        clientStatus = 0;
    }

    /**
     * 
     * 获取识别客户端实例
     * 
     * @param context 客户端上下文
     * @return 语音识别客户端
     */
    public static VoiceRecognitionClient getInstance(Context context) {
        if (instance == null) {
            instance = new VoiceRecognitionClient(context);
        }

        return instance;
    }

    /**
     * 
     * 销毁语音识别客户端
     */
    public static void releaseInstance() {
        if (instance != null) {
            instance.stopVoiceRecognition();
            // With context null, a kept reference makes startVoiceRecognition return
            // START_WORK_RESULT_RELEASED.
            instance.context = null;
            instance = null;
        }
    }

    /**
     * 判断当前是否可以开始识别流程，当前始终返回true。
     * 
     * @return 可以录音则返回true，否则返回false。
     */
    public boolean isCanRecord() {
        return true;
    }

    /**
     * 
     * 启动语音识别，需要监听语音识别状态
     * 
     * @param listener 语音识别状态监听
     * @param config 语音识别配置信息
     * @return 本次语音识别结果，以START_WORK_RESULT开头，若返回非START_WORK_RESULT_WORKING，
     *         则此次语音识别并未开始，并且监听也不会收到任何消息。
     */
    public int startVoiceRecognition(VoiceClientStatusChangeListener listener, VoiceRecognitionConfig config) {
        return startVoiceRecognition(listener, config, null);
    }

    /**
     * 
     * 启动语音识别，需要监听语音识别状态
     * 
     * @param listener 语音识别状态监听
     * @param config 语音识别配置信息
     * @param dataUploader 语音输出接口，传null表示使用默认的输出
     * @return 本次语音识别结果，以START_WORK_RESULT开头，若返回非START_WORK_RESULT_WORKING，
     *         则此次语音识别并未开始，并且监听也不会收到任何消息。
     */
    public int startVoiceRecognition(VoiceClientStatusChangeListener listener, 
            VoiceRecognitionConfig config, DataUploader dataUploader) {
        if (context == null) {
            return START_WORK_RESULT_RELEASED;
        }

        if (listener == null || config == null) {
            return START_WORK_RESULT_NULL_LISTENER;
        }

        if (!isCanRecord()) {
            return START_WORK_RESULT_RECORDER_UNUSABLE;
        }

        // Any nonzero status means a session is active, including tone playback.
        if (clientStatus != 0) {
            return START_WORK_RESULT_RECOGNITING;
        }

        if (!ConnectManager.isNetworkConnected(context)) {
            return START_WORK_RESULT_NET_UNUSABLE;
        }

        this.config = config;
        this.listener = listener;

        mSpeechEngine.setListener(callback);
        if (dataUploader == null) {
            if (Build.VERSION.SDK_INT < 5) {
                this.dataUploader = new VoiceDataUploader2(context, config);
            } else {
                this.dataUploader = new VoiceDataUploader(context, config);
            }
        } else {
            this.dataUploader = dataUploader;
        }
        // Set before recording starts, since the uploader posts its network status through this
        // handler.
        this.dataUploader.setHandler(handler);

        if (config.beginSoundEffectEnabled) {
            beginTonePlayer = MediaPlayer.create(context, config.beginSoundEffectResId);
            beginTonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer arg0) {
                    // Starts recognition only if status is still 1, so cancelling during the begin
                    // tone leaves the recorder off.
                    if (beginTonePlayer == arg0) {
                        if (mSpeechEngine != null) {
                            if (clientStatus == CLIENT_STATUS_NONE) {
                                mSpeechEngine.startRecognition(context, VoiceRecognitionClient.this.config);
                                handler.obtainMessage(CLIENT_STATUS_PLAY_BEGINE_TONE_END)
                                .sendToTarget();
                            }
                        }
                        beginTonePlayer = null;
                    }
                   

                    arg0.stop();
                    arg0.release();
                }
            });
            beginTonePlayer.start();
            // Sets status 1 and tells the listener the begin tone started.
            handleClientStatus(CLIENT_STATUS_PLAY_BEGINE_TONE_START);
        } else {
            if (mSpeechEngine != null) {
                mSpeechEngine.startRecognition(context, config);
                // With no begin tone, the status goes straight to waiting (2).
                clientStatus = CLIENT_STATUS_SPEECH_START;
            }
        }

        return START_WORK_RESULT_WORKING;
    }

    /**
     * 调用成功
     */
    public static final int SPEAK_FINISH_RESULT_OK = 0;
    /**
     * 当前不在等待说话或说话过程中，调用无效
     */
    public static final int SPEAK_FINISH_RESULT_ILLEGAL_STATE = -1;

    /**
     * 通知识别引擎说话已结束，尽早获得结果
     * 
     * @return SPEAK_FINISH_RESULT_OK或SPEAK_FINISH_RESULT_ILLEGAL_STATE
     */
    public int speakFinish() {
        // Valid only while waiting (2) or speaking (3).
        if (clientStatus != CLIENT_STATUS_SPEECH_START && clientStatus != 3) {
            return SPEAK_FINISH_RESULT_ILLEGAL_STATE;
        }
        if (mSpeechEngine != null) {
            mSpeechEngine.finish();
        }
        return SPEAK_FINISH_RESULT_OK;
    }
    
    /**
     * 
     * 取消本次语音识别
     */
    public void stopVoiceRecognition() {
        handleClientStatus(CLIENT_STATUS_USER_CANCELED);
    }

    /**
     * 强制停止上传线程
     */
    private synchronized void stopUploader() {
        // Synchronized with sendToUploader, so no data reaches an uploader while it is being
        // stopped and removed.
        if (dataUploader != null) {
            dataUploader.stop();
            // If the network was started, the listener still gets a matching FINISH.
            if (networkStatus == 1) {
                networkStatus = 2;
                listener.onNetworkStatusChange(NETWORK_STATUS_FINISH, null);
            }
            dataUploader = null;
        }
    }

    /**
     * 获取库版本
     * 
     * @return 库版本
     */
    public String getLibVer() {
        return "1.0.3.1";
    }

    /**
     * 音频振幅
     */
    long voiceVolume;

    /**
     * 获取音频振幅，最大为100
     * 
     * @return 音频振幅
     */
    public long getCurrentDBLevelMeter() {
        long volume = voiceVolume;
        // Clamps at 5000 and scales to 0..100. For example, 5000 gives 100 and 2500 gives 50.
        return (volume > 5000 ? 5000 : volume) / 50;
    }

    /**
     * 识别引擎回调函数
     */
    private RecognitionCallback callback = new RecognitionCallback();

    private class RecognitionCallback implements VoiceEngine.EngineCallback {

        @Override
        public void onResult(int status, int previousStatus, byte[] buffer, int len) {
            if (listener != null) {
                byte[] buf = null;
                if (len > 0) {
                    // The uploader gets its own array of exactly len bytes.
                    buf = new byte[len];
                    System.arraycopy(buffer, 0, buf, 0, len);
                }
                // Engine statuses 2 and 5 end the input. The start flag is set only on a move from
                // 1 to 0.
                boolean isFinish = (status == 2 || status == 5);
                boolean isStart = status == 0 && previousStatus == 1;
                if (len > 0) {
                    sendToUploader(buf, isStart, isFinish);
                } else if (isFinish) {
                    // With no data but the input ending, a null end marker is still sent so the
                    // uploader can finish.
                    sendToUploader(null, false, true);
                }
                // 引擎状态变化时转换为客户端消息
                if (status != previousStatus) {
                    int category = VoiceRecognitionClient.CLIENT_STATUS_NONE;
                    switch (status) {
                        case 0:
                            category = VoiceRecognitionClient.CLIENT_STATUS_NONE;
                            break;
                        case 1:
                            category = VoiceRecognitionClient.CLIENT_STATUS_SPEECH_START;
                            break;
                        case 2:
                            category = VoiceRecognitionClient.CLIENT_STATUS_SPEECH_END;
                            break;
                        case 3:
                            category = VoiceRecognitionClient.ERROR_CLIENT_NO_SPEECH;
                            break;
                        case 4:
                            category = VoiceRecognitionClient.ERROR_CLIENT_TOO_LONG;
                            break;
                        case 5:
                            category = VoiceRecognitionClient.CLIENT_STATUS_SPEECH_END;
                            break;
                        default:
                            break;
                    }
                    // Engine status 0 and unknown statuses map to NONE and are not posted.
                    if (category != VoiceRecognitionClient.CLIENT_STATUS_NONE) {
                        // Statuses 3 and 4 post error codes, which the handler sends to
                        // handleError by their high bits.
                        handler.obtainMessage(category, buf).sendToTarget();
                    }
                }
            }
        }

        @Override
        public void onInit(boolean isSuccess) {
            if (isSuccess) {
                handler.obtainMessage(VoiceRecognitionClient.CLIENT_STATUS_START_RECORDING).sendToTarget();
            } else {
                handler.obtainMessage(VoiceRecognitionClient.ERROR_RECORDER_UNAVAILABLE).sendToTarget();
            }
        }

        @Override
        public void onTimeProgress(long mills) {
            voiceVolume = mills;
        }

        @Override
        public void onErrorCode(int errorCode) {
            // Posted unchanged; its high 16 bits decide how the handler treats it.
            handler.obtainMessage(errorCode).sendToTarget();
        }

    }

    /**
     * Shares the instance lock with stopUploader, so a removed uploader gets no further data.
     */
    private synchronized void sendToUploader(byte[] buf, boolean isBegin, boolean isEnd) {
        if (dataUploader != null) {
            dataUploader.onReceiveData(buf, isBegin, isEnd);
        }
    }
    /**
     *
     * 语音识别状态监听接口
     *
     */
    public interface VoiceClientStatusChangeListener {

        /**
         * 
         * 客户端状态切换回调函数
         * 
         * @param status 客户端状态
         * @param arg CLIENT_STATUS_FINISH时，arg为识别结果，其余状态为null
         */
        void onClientStatusChange(int status, Object arg);

        /**
         * 
         * 网络状态切换回调函数
         * 
         * @param status 网络状态，只能收到NETWORK_STATUS_START和NETWORK_STATUS_FINISH
         * @param arg 保留参数
         */
        void onNetworkStatusChange(int status, Object arg);

        /**
         * 语音错误回调函数
         * 
         * @param category 错误分类
         * @param errorCode 错误码
         */
        void onError(int category, int errorCode);
    }

}
