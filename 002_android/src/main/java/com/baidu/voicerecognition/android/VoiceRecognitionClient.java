package com.baidu.voicerecognition.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.baidu.android.common.net.ConnectManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * 语音识别的主类，提供开始和停止语音识别的方法。可以获得绝大多数语音识别的状态和结果。
 */
public final class VoiceRecognitionClient implements NoProGuard {

    private static final String TAG = VoiceRecognitionClient.class
            .getSimpleName();
    /** 语音识别工作状态 开始录音 **/
    public static final int CLIENT_STATUS_START_RECORDING = 0;
    /** 语音识别工作状态 空闲 **/
    public static final int CLIENT_STATUS_NONE = 1;
    /** 语音识别工作状态 检测到语音起点 **/
    public static final int CLIENT_STATUS_SPEECH_START = 2;
    /** 语音识别工作状态 检测到语音终点 **/
    public static final int CLIENT_STATUS_SPEECH_END = 4;
    /** 语音识别工作状态 语音识别结束 **/
    public static final int CLIENT_STATUS_FINISH = 5;
    /** 语音识别工作状态 语音识别开始时开始提示音开始 **/
    public static final int CLIENT_STATUS_PLAY_BEGINE_TONE_START = 6;
    /** 语音识别工作状态 语音识别开始提示音结束 **/
    public static final int CLIENT_STATUS_PLAY_BEGINE_TONE_END = 7;
    /** 语音识别工作状态 语音识别结束提示音开始 **/
    public static final int CLIENT_STATUS_PLAY_END_TONE_START = 8;
    /** 语音识别工作状态 语音识别结束提示音结束 **/
    public static final int CLIENT_STATUS_PLAY_END_TONE_END = 9;
    /** 语音识别工作状态 语音识别中间结果 **/
    public static final int CLIENT_STATUS_UPDATE_RESULTS = 10;
    /** 语音识别工作状态 语音振幅 可用于绘制震动效果 **/
    public static final int CLIENT_STATUS_AUDIO_DATA = 11;
    /** 语音识别工作状态 用户取消 **/
    public static final int CLIENT_STATUS_USER_CANCELED = 0x0000F000;
    /** 语音识别工作状态 发生错误 **/
    public static final int CLIENT_STATUS_ERROR = 0x0000FFFF;
    /** 主动访问网络 开始访问网络 **/
    public static final int NETWORK_STATUS_START = 0x00010001;
    /** 主动访问网络 网络访问结束 **/
    public static final int NETWORK_STATUS_FINISH = 0x00010002;
    /** 针对异常的描述 错误类型——客户端发生的未知错误 **/
    public static final int ERROR_CLIENT = 0x00020000;

    /** 针对异常的描述 错误类型——录音器发生的错误 **/
    public static final int ERROR_RECORDER = 0x00030000;
    /** 针对异常的描述 错误类型——网络发生的错误 **/
    public static final int ERROR_NETWORK = 0x00040000;
    /** 针对异常的描述 错误类型——服务器发生的错误 **/
    public static final int ERROR_SERVER = 0x00050000;
    /** 发生客户端错误——未知原因 **/
    public static final int ERROR_CLIENT_UNKNOWN = 0x00020001;
    /** 发生客户端错误——长时间没有语音输入 **/
    public static final int ERROR_CLIENT_NO_SPEECH = 0x00020002;
    /** 发生客户端错误——说话的语音时间过短 **/
    public static final int ERROR_CLIENT_TOO_SHORT = 0x00020003;
    /** 发生客户端错误——说话的语音时间过长 **/
    public static final int ERROR_CLIENT_TOO_LONG = 0x00020003;
    /** 发生客户端错误——通过jni调用本地c库发生错误 **/
    public static final int ERROR_CLIENT_JNI_EXCEPTION = 0x00020005;
    /** 发生客户端错误——整体语音操作过程超时 **/
    public static final int ERROR_CLIENT_WHOLE_PROCESS_TIMEOUT = 0x00020006;

    /** 发生录音设备错误——录音设备不可用 **/
    public static final int ERROR_RECORDER_UNAVAILABLE = 0x00030001;
    /** 发生录音设备错误——录音时被其他应用干扰 **/
    public static final int ERROR_RECORDER_INTERCEPTED = 0x00030002;

    /** 发生网络错误——当前网络不可用 **/
    public static final int ERROR_NETWORK_UNUSABLE = 0x00040001;
    /** 发生网络错误——连接服务器失败 **/
    public static final int ERROR_NETWORK_CONNECT_ERROR = 0x00040002;
    /** 发生网络错误——服务器无返回超时 **/
    public static final int ERROR_NETWORK_TIMEOUT = 0x00040003;
    /** 发生网络错误——服务器端返回错误结果 **/
    public static final int ERROR_NETWORK_PARSE_EERROR = 0x00040004;

    /** 发生服务器错误——Http的get或post参数错误 **/
    public static final int ERROR_SERVER_PARAMETER_ERROR = 0x00051001;
    /** 发生服务器错误——服务器端无法识别音频 **/
    public static final int ERROR_SERVER_RECOGNITION_ERROR = 0x00051002;
    /** 发生服务器错误——应用未授权 **/
    public static final int ERROR_SERVER_INVALID_APP_NAME = 0x00051005;
    /** 发生服务器错误——服务器系统后台出错 **/
    public static final int ERROR_SERVER_BACKEND_ERROR = 0x00051006;
    /** 发生服务器错误——语音质量问题，无法处理 **/
    public static final int ERROR_SERVER_SPEECH_QUALITY_ERROR = 0x00051007;

    /** 发生时间过程超时 **/
    public static final int ERROR_WHOLE_PROCESS_TIMEOUT = 0x00060000;

    private static VoiceRecognitionClient instance;
    // 网络访问状态：0 初始，1 访问中，2 访问结束
    private int networkState = 0x00000000;

    private Context context;

    private Handler statusHandler;
    private Handler timeoutHandler;

    private VoiceRecognitionConfig config;

    // 当前的工作会话
    private RecognizerBase session;
    private RecognitionEngine engine;

    public static final int START_WORK_RESULT_WORKING = 0;
    public static final int START_WORK_RESULT_NET_UNUSABLE = 1;
    public static final int START_WORK_RESULT_NULL_LISTENER = 2;
    public static final int START_WORK_RESULT_RECORDER_UNUSABLE = 3;
    public static final int START_WORK_RESULT_RECOGNITING = 4;
    public static final int START_WORK_RESULT_RELEASED = 5;

    // 开始音播放器
    private MediaPlayer beginTonePlayer = null;
    private MediaPlayer endTonePlayer = null;

    public interface VoiceClientStatusChangeListener extends NoProGuard {
        public void onClientStatusChange(int status, Object obj);

        public void onNetworkStatusChange(int status, Object obj);

        public void onError(int errorType, int errorCode);
    }

    private List<String> results = null;
    private String serverUniqueID = "";

    private int sessionId = -1;

    private VoiceClientStatusChangeListener listener;
    // 工作状态：0 空闲，1 播放开始提示音，2 录音中，3 说话中，4 说话结束，5 播放结束提示音
    private int clientState;

    private boolean speaking = false;

    private VoiceRecognitionClient(Context context) {

        AudioUtils.initialize(context);
        this.context = context;

        statusHandler = new Handler(context.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                if (listener == null) {
                    // 代表已经释放，不响应消息
                    return;
                }
                int category = AudioUtils.getCategory(msg.what);
                switch (category) {
                    case 0:
                        if (msg.what == CLIENT_STATUS_AUDIO_DATA) {
                            deliverAudioData(msg.obj, msg.arg1);
                        } else {
                            handleStatus(msg.what);
                        }
                        break;
                    case 0x00010000:
                        if (session == msg.obj) {
                            Bundle data = msg.getData();
                            handleNetworkStatus(msg.what, data);
                        }
                        break;
                    case ERROR_CLIENT:
                    case ERROR_NETWORK:
                    case ERROR_RECORDER:
                    case ERROR_SERVER:
                        handleError(category, msg.what);
                        break;
                    default:
                        break;
                }
                return;
            }
        };

        timeoutHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ERROR_WHOLE_PROCESS_TIMEOUT:
                        statusHandler.obtainMessage(
                                ERROR_CLIENT_WHOLE_PROCESS_TIMEOUT)
                                .sendToTarget();
                        break;
                    default:
                        break;
                }
            }
        };
        engine = new RecognitionEngine();
        this.clientState = 0;

    }

    private void deliverAudioData(Object shoArray, int realSize) {
        if (listener == null) {
            return;
        }
        if (shoArray == null) {
            return;
        }
        if (shoArray instanceof short[]) {
            short[] bufs = (short[]) shoArray;
            realSize = Math.min(bufs.length, realSize);
            ByteBuffer bb = ByteBuffer.allocate(realSize * 2);
            bb.order(ByteOrder.nativeOrder());
            for (int i = 0; i < realSize; i++) {
                bb.putShort(i * 2, bufs[i]);
            }
            listener.onClientStatusChange(
                    VoiceRecognitionClient.CLIENT_STATUS_AUDIO_DATA,
                    bb.array());
        }
    }

    private void reset() {
        releaseSession();
        engine.stop();
        engineListener.resetSpeechFlag();
        listener = null;
        timeoutHandler.removeMessages(ERROR_WHOLE_PROCESS_TIMEOUT);
        config = null;
        dbLevel = 0;
        networkState = 0x00000000;
        clientState = 0;
        if (sessionId >= 0 && sessionId < 256) {
            ResourceManager.release(context, sessionId);
        }
    }

    private void handleStatus(int status) {
        VoiceClientStatusChangeListener l = listener;
        Object obj = null;
        // 进入录音状态，单句模式下开始整体超时计时
        boolean recording = false;
        switch (status) {
            case CLIENT_STATUS_PLAY_BEGINE_TONE_START:
                clientState = 1;
                break;
            case CLIENT_STATUS_PLAY_BEGINE_TONE_END:
                if (clientState == 1) {
                    clientState = 2;
                }
                break;
            case CLIENT_STATUS_START_RECORDING:
            case CLIENT_STATUS_NONE:
                recording = true;
                break;
            case CLIENT_STATUS_SPEECH_START:
            case 3:
                // 获得了有效的起始点
                clientState = 3;
                break;
            case CLIENT_STATUS_SPEECH_END:
                // 获得了有效的终点
                clientState = 4;
                break;
            case CLIENT_STATUS_PLAY_END_TONE_START:
                // END提示音的播放开始
                clientState = 5;
                break;
            case CLIENT_STATUS_PLAY_END_TONE_END:
                if (clientState == 5) {
                    clientState = 4;
                }
                break;

            case CLIENT_STATUS_UPDATE_RESULTS:
                if (session.isLocal()) {
                    RecognitionResult result = session.getResult();
                    results = result.candidates;
                    serverUniqueID = result.uniqueId;
                    obj = results;
                } else {
                    List<String> candidates = session.getCandidates();
                    if (candidates == null) {
                        return;
                    }
                    int len = candidates.size();
                    if (len <= 0) {
                        return;
                    }
                    obj = candidates;
                    this.sessionId = session.getVtln();
                }
                recording = true;
                break;
            case CLIENT_STATUS_FINISH:
                // 完成语音识别，正确返回
                RecognitionResult result = session.getResult();
                results = result.candidates;
                serverUniqueID = result.uniqueId;
                obj = results;
                reset();
                break;

            case CLIENT_STATUS_ERROR:
                // 发生错误的事件
                reset();
                break;

            case CLIENT_STATUS_USER_CANCELED:
                // 用户取消工作的事件
                if (session != null) {
                    session.retry();
                }
                reset();
                break;

            default:
                break;
        }
        if (recording) {
            if (config.speechMode == VoiceRecognitionConfig.SPEECHMODE_SINGLE_SENTENCE) {
                Message message = timeoutHandler.obtainMessage(ERROR_WHOLE_PROCESS_TIMEOUT);
                timeoutHandler.sendMessageDelayed(message, 30000L);
            }
            clientState = 2;
        }
        if (l != null) {
            l.onClientStatusChange(status, obj);
        }
        // 检测到语音终点后，播放提示音
        if (status == CLIENT_STATUS_SPEECH_END && this.config != null
                && this.config.endSoundEnabled) {
            this.endTonePlayer = MediaPlayer.create(context,
                    config.endSoundEffectId);
            endTonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                public void onCompletion(MediaPlayer mp) {
                    if (mp == endTonePlayer) {
                        if (statusHandler != null
                                && clientState == 5) {
                            statusHandler.obtainMessage(
                                    CLIENT_STATUS_PLAY_END_TONE_END)
                                    .sendToTarget();
                        }
                        endTonePlayer = null;
                    }
                    mp.stop();
                    mp.release();
                }
            });
            endTonePlayer.start();
            handleStatus(CLIENT_STATUS_PLAY_END_TONE_START);
        }
    }

    private void handleError(int errorType, int errorCode) {
        if (errorType == 3) {
            networkState = 3;
        }
        if (config.speechMode == VoiceRecognitionConfig.SPEECHMODE_MULTIPLE_SENTENCE
                && session != null && session.getCandidates().size() != 0) {
            handleStatus(CLIENT_STATUS_FINISH);
        } else {
            listener.onError(errorType, errorCode);
            handleStatus(CLIENT_STATUS_ERROR);
        }
    }

    private void handleNetworkStatus(int status, Bundle data) {
        if (status == NETWORK_STATUS_START) {
            networkState = 1;
            listener.onNetworkStatusChange(status, null);
        } else if (status == NETWORK_STATUS_FINISH) {
            networkState = 2;
            listener.onNetworkStatusChange(status, null);
            handleStatus(CLIENT_STATUS_FINISH);
        } else if (status == 0x00010003) {
            // 获得中间识别结果
            handleStatus(CLIENT_STATUS_UPDATE_RESULTS);
        }
    }

    /**
     * Get the single instance of VoiceRecognitionClient.
     * 
     * @param context
     *            Android context
     * @return The VoiceRecognitionClient instance.
     */
    public synchronized static VoiceRecognitionClient getInstance(Context context) {
        if (instance == null) {
            instance = new VoiceRecognitionClient(context);
        }
        return instance;
    }

    /**
     * 开始语音识别
     */
    public int startVoiceRecognition(VoiceClientStatusChangeListener listener,
            VoiceRecognitionConfig config) {
        return startInternal(listener, config, null);
    }

    /**
     * 送入音频数据
     */
    public void feedAudioBuffer(byte[] buffer, int offset, int length) {
        if (AudioPipeline.getInstance().isReady()) {
            AudioPipeline.getInstance().feed(buffer, offset, length);
        }
    }

    /**
     * Release the instance of VoiceRecognitionClient.
     */
    public static void releaseInstance() {
        if (instance != null) {
            instance.stopVoiceRecognition();
            instance.context = null;
            instance = null;
        }
    }

    private int startInternal(VoiceClientStatusChangeListener listener,
            VoiceRecognitionConfig config, RecognizerBase mockSession) {
        results = null;
        if (context == null) {
            return START_WORK_RESULT_RELEASED;
        }
        if (listener == null || config == null) {
            return START_WORK_RESULT_NULL_LISTENER;
        }

        if (this.clientState != 0) {
            return START_WORK_RESULT_RECOGNITING;
        }

        if (engine.isInitialized()) {
            return START_WORK_RESULT_RECOGNITING;
        }

        if (!ConnectManager.isNetworkConnected(context)) {
            return START_WORK_RESULT_NET_UNUSABLE;
        }

        this.config = config;
        this.listener = listener;

        engine.setCallback(engineListener);
        engine.setCvn(ResourceManager.getCvn(context));

        if (mockSession == null) {
            session = new DataPoster(context, config);
        } else {
            session = mockSession;
        }
        session.setHandler(statusHandler);

        if (!config.text.equals("")) {
            this.forwardAudio(null, false, false, true);
            return START_WORK_RESULT_WORKING;
        }

        if (config.beginSoundEnabled) {
            beginTonePlayer = MediaPlayer.create(context,
                    config.beginSoundEffectId);
            beginTonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                public void onCompletion(MediaPlayer mp) {
                    if (beginTonePlayer == mp) {
                        if (engine != null && clientState == 1) {
                            engine.start(context, VoiceRecognitionClient.this.config);
                            statusHandler.obtainMessage(
                                    CLIENT_STATUS_PLAY_BEGINE_TONE_END)
                                    .sendToTarget();
                        }
                        beginTonePlayer = null;
                    }
                    mp.stop();
                    mp.release();
                }
            });
            beginTonePlayer.start();
            handleStatus(CLIENT_STATUS_PLAY_BEGINE_TONE_START);
        } else {
            if (engine != null) {
                engine.start(context, config);
                clientState = 2;
            }
        }
        if (!this.config.useDefaultAudioSource) {
            AudioPipeline.getInstance().begin();
        }
        return START_WORK_RESULT_WORKING;
    }

    /**
     * 通知引擎端说话结束
     */
    public void speakFinish() {
        if (clientState == 2
                || clientState == 3) {
            if(engine != null){
                engine.cancel();
            }
        }
    }

    /**
     * Force to stop the voice application.
     */
    public void stopVoiceRecognition() {
        handleStatus(CLIENT_STATUS_USER_CANCELED);
    }

    private synchronized void releaseSession() {
        if (session != null) {
            session.finish();
            if (networkState == 1) {
                networkState = 2;
                listener.onNetworkStatusChange(NETWORK_STATUS_FINISH, null);
            }
            session = null;
        }
    }

    public String getLibVer() {
        return "1.2.0.0";
    }

    /**
     * 当前音量的大小
     */
    long dbLevel;

    /**
     * Returns the DB level of volume
     * 
     * @return long
     *         <p>
     *         db volume level if set <code>EnableVoicePower()</code> with
     *         true. Or, returns 0 when not record.
     */
    public long getCurrentDBLevelMeter() {
        if (config != null && !config.voicePowerEnabled) {
            return 0;
        }
        long result = (dbLevel > 5000) ? 5000 : dbLevel;
        return result / 50;
    }

    private EngineCallback engineListener = new EngineCallback();

    private class EngineCallback implements RecognitionEngine.ResultCallback {

        private boolean speechStarted = false;

        @Override
        public void onResult(int event, int arg1, byte[] data, int len) {
            if (listener == null) {
                return;
            }
            byte[] outData = null;
            if (len > 0) {
                outData = new byte[len];
                System.arraycopy(data, 0, outData, 0, len);
            }

            if (event == 5) {
                statusHandler.obtainMessage(CLIENT_STATUS_FINISH,
                        outData).sendToTarget();
            }

            boolean sStart = false;
            boolean sEnd = false;
            boolean sFinish = false;
            sStart = !speaking && event == 1 && arg1 == 0;
            sEnd = event == 0 && arg1 == 1;
            sFinish = event == 2 || event == 5 || speechStarted && event == 3;

            if (sStart) {
                // 当前没有在识别，并且为起点消息
                speaking = true;
            }
            if (sFinish) {
                // 本次说话结束
                speaking = false;
            }
            if (event != arg1) {
                int status = CLIENT_STATUS_NONE;
                switch (event) {
                    case 0:
                        status = CLIENT_STATUS_NONE;
                        break;
                    case 1:
                        // 识别引擎检测到用户开始说话的消息。
                        speechStarted = true;
                        status = CLIENT_STATUS_SPEECH_START;
                        break;
                    case 2:
                        status = CLIENT_STATUS_SPEECH_END;
                        break;
                    case 3:
                        if (speechStarted) {
                            status = CLIENT_STATUS_SPEECH_END;
                        } else {
                            status = ERROR_CLIENT_NO_SPEECH;
                        }
                        break;
                    case 4:
                        status = ERROR_CLIENT_TOO_SHORT;
                        break;
                    case 5:
                        status = CLIENT_STATUS_SPEECH_END;
                        break;
                    default:
                        break;
                }
                if (status != CLIENT_STATUS_NONE)
                    statusHandler.obtainMessage(status, outData).sendToTarget();
            }

            forwardAudio(outData, sStart, sEnd, sFinish);
        }

        @Override
        public void onEngineReady(boolean isOk) {
            if (isOk) {
                statusHandler.obtainMessage(CLIENT_STATUS_START_RECORDING)
                        .sendToTarget();
            } else {
                statusHandler.obtainMessage(ERROR_RECORDER_UNAVAILABLE)
                        .sendToTarget();
            }
        }

        @Override
        public void onAudioChunk(short[] data, int len) {
            if (listener == null) {
                return;
            }
            if (data == null) {
                return;
            }
            if (len <= 0) {
                return;
            }
            statusHandler.obtainMessage(CLIENT_STATUS_AUDIO_DATA, len, 0, data)
                    .sendToTarget();
        }

        @Override
        public void onVolumeChanged(long vol) {
            dbLevel = vol;
        }

        @Override
        public void onErrorCode(int errorCode) {
            statusHandler.obtainMessage(errorCode).sendToTarget();
        }

        public void resetSpeechFlag() {
            speechStarted = false;
        }
    }

    private synchronized void forwardAudio(byte[] data, boolean isStart,
            boolean isEnd, boolean isFinish) {
        if (session != null) {
            session.feedAudio(data, isStart, isEnd, isFinish);
        }
    }

    public String getServerUniqueID() {
        return serverUniqueID;
    }

    public void setTokenApis(String clientID, String clientSecret){
        AccessTokenManager.getInstance(context).clientId = clientID;
        AccessTokenManager.getInstance(context).clientSecret = clientSecret;
    }
}
