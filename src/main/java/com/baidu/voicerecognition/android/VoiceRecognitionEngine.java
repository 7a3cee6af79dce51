/*
 * Drives a native speech engine through JNI and turns VoiceRecorder callbacks into EngineListener
 * callbacks. startRecording stores the config and starts a new VoiceRecorder. That recorder calls
 * onStart, which starts the engine in the configured mode and may play a begin sound. Each onData
 * batch goes to the listener, then to the engine, and the detect result and callback data are
 * reported back. onStop flushes a last result and tears the engine down. The callbacks coordinate
 * through shared flags: recording, engineReady, lastDetectResult, notified and playbackState.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.baidu.android.common.logging.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>
 * 这个类是对底层引擎的接口调用和回调包装，输出识别结果以及其他状态信息。
 * </p>
 */
final class VoiceRecognitionEngine implements VoiceRecorder.VoiceRecorderListener {

    private static final String TAG = VoiceRecognitionEngine.class
            .getSimpleName();

    private JNI jni;
    private VoiceRecorder recorder;
    private EngineListener listener;
    /**
     * One array is reused for every mfeGetCallbackData call and handed to onResult as is, so the
     * next detect overwrites what the listener was given.
     */
    private byte[] buffer = new byte[8192];
    private boolean recording = false;
    private boolean engineReady = false;
    /**
     * Holds the previous batch's detect result; startEngine resets it to 0, and onStop reads it to
     * decide how to finish.
     */
    private int lastDetectResult = 0;
    /**
     * Stays -1 until startRecording copies config.speechMode; initEngine accepts only 0 and 1.
     */
    private int mode = -1;
    /**
     * A value of -1 means no value is passed to mfePutCvn; setVolume accepts only 0 to 255.
     */
    private int volume = -1;
    private String sessionTime;

    private VoiceRecognitionConfig config;

    private Context context;

    private MediaPlayer player = null;

    final int STATE_NONE = -1;

    final int STATE_STARTED = 0;

    final int STATE_FINISHED = 1;

    int playbackState = STATE_NONE;

    /**
     * Set once onStatus(2) has been sent for the current session; onStop clears it.
     */
    private boolean notified = false;

    public VoiceRecognitionEngine() {
        jni = new JNI();
        SimpleDateFormat sdf = new SimpleDateFormat("MM_dd_HH_mm_ss");
        sessionTime = sdf.format(new Date());
    }

    public void setListener(EngineListener listener) {
        this.listener = listener;
    }

    public void setVolume(int v) {
        // Out-of-range values are ignored and the previous value is kept, so setVolume(300) leaves
        // -1 in place.
        if (v < 0 || v > 255) {
            return;
        }
        this.volume = v;
    }

    static {
        // If this system property is unset or empty, the library is loaded by name; otherwise it
        // is loaded from baseDir plus the .so file name.
        String baseDir = System
                .getProperty("com.baidu.voicerecognition.android.VoiceProcessEngine.libpath");
        if (TextUtils.isEmpty(baseDir)) {
            System.loadLibrary("BDVoiceRecognitionClient_V1");
        } else {
            System.load(baseDir + "/libBDVoiceRecognitionClient_V1.so");
        }
    }

    /**
     * define listener
     * 
     */
    interface EngineListener {

        public abstract void onResult(int detectResult, int lastDetectResult,
                byte[] result, int resultLength);

        public abstract void onStatus(int statusCode);

        public abstract void onAudioData(short[] data, int dataLength);

        public abstract void onProgress(long sendBytes);

        public abstract void onError(int errorCode);

    }

    /**
     * 调用底层接口，初始化底层引擎
     * 
     * @return status of the engine
     */
    private synchronized boolean initEngine(VoiceRecorder recorder, int mode) {
        boolean mfeInit = true;
        boolean mfeOpen = true;
        boolean mfeStart = true;
        // Sets compress to 0 at 8000 Hz and 4 at 16000 Hz; any other rate keeps 0.
        int sampleRate = recorder.getAudioRecord().getSampleRate();
        int compress = 0;
        if (sampleRate == 8000) {
            compress = 0;
        } else if (sampleRate == 16000) {
            compress = 4;
        }
        jni.mfeSetParam(8, 0);
        if (mode == 0) {
            jni.mfeSetParam(10, 0);
            if (jni.mfeInit(sampleRate, compress) != 0) {
                mfeInit = false;
            }
            // The byte cast wraps large values, so a volume of 200 is passed as -56.
            if (volume >= 0 && volume < 256) {
                jni.mfePutCvn((byte) this.volume);
                Log.e(TAG, "...." + (byte) this.volume);
            }
            if (jni.mfeOpen() != 0) {
                mfeOpen = false;
            }
            if (jni.mfeStart() != 0) {
                mfeStart = false;
            }
            // An engine that initialised but did not open or start is never ready, so stopEngine
            // would not tear it down: that is done here.
            if (mfeInit && !(mfeOpen && mfeStart)) {
                jni.mfeStop();
                jni.mfeClose();
                jni.mfeExit();
            }
            // Returns true only if init, open and start all returned 0.
            return mfeInit && mfeOpen && mfeStart;
        } else if (mode == 1) {
            if (sampleRate == 16000) {
                jni.mfeSetParam(12, 5);
            } else if (sampleRate == 8000) {
                jni.mfeSetParam(12, 5);
            }

            jni.mfeSetParam(10, 1);
            jni.mfeSetParam(1, 250);
            jni.mfeSetParam(2, 1875);
            jni.mfeSetParam(3, 10);
            jni.mfeSetParam(4, 5);
            jni.mfeSetParam(8, 0);

            // config is never null here, because startRecording assigns it before the recorder can
            // call onStart.
            if (config.ttsEnabled) {
                jni.mfeSetParam(17, 1);
            }

            if (jni.mfeInit(sampleRate, compress) != 0) {
                mfeInit = false;
            }
            if (volume >= 0 && volume < 256) {
                jni.mfePutCvn((byte) this.volume);
                Log.e(TAG, "...." + (byte) this.volume);
            }
            if (jni.mfeOpen() != 0) {
                mfeOpen = false;
            }
            if (jni.mfeStart() != 0) {
                mfeStart = false;
            }
            if (mfeInit && !(mfeOpen && mfeStart)) {
                jni.mfeStop();
                jni.mfeClose();
                jni.mfeExit();
            }
            return mfeInit && mfeOpen && mfeStart;
        }
        // Any other mode makes no engine calls beyond parameter 8 and reports failure, so onStart
        // sends status 3.
        return false;
    }

    @Override
    public void onError(int errCode) {
        // Clearing recorder afterwards makes onData and onProgress drop any later callbacks from
        // that recorder.
        stopEngine();
        listener.onError(errCode);
        recorder = null;
    }

    /**
     * 录音开始，启动底层引擎
     */
    @Override
    public boolean onStart(final VoiceRecorder recorder, boolean needEngine) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM_dd_HH_mm_ss");
        sessionTime = sdf.format(new Date());
        boolean started = false;
        if (needEngine) {
            // startEngine fails if the engine is already ready. The recorder is adopted only on
            // success, so batches from a recorder whose start failed never reach the engine.
            started = startEngine(recorder, mode);
            if (started) {
                this.recorder = recorder;
            }
        }
        if (needEngine && !started) {
            Log.e(TAG, "init engine failure");
        }

        // Also sent when needEngine is false, that is when the recorder itself could not start.
        if (listener != null && !started) {
            listener.onStatus(3);
        }

        // The begin sound plays whether or not the engine started.
        if (config.beginSoundEffectEnabled) {
            // A begin sound still playing from the session before is let go.
            if (player != null && playbackState == STATE_STARTED) {
                player.release();
            }
            player = MediaPlayer.create(context, config.beginSoundEffectId);
            if (player != null) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Completions from a player that has since been replaced are ignored.
                        if (mp == player) {
                            playbackState = STATE_FINISHED;
                            listener.onStatus(1);
                            // With an app-fed audio source, onData does not wait for the sound.
                            // Status 2 is therefore sent here unless onData already sent it.
                            if (!config.useDefaultAudioSource && !notified) {
                                notified = true;
                                listener.onStatus(2);
                            }
                            player.stop();
                            player.release();
                        }
                    }
                });
                player.start();
                // onData reads this state: with the default audio source, batches are discarded
                // until it becomes STATE_FINISHED.
                playbackState = STATE_STARTED;
                listener.onStatus(0);
            } else {
                // No sound to wait for, so no audio is held back.
                playbackState = STATE_FINISHED;
            }
        }
        // A false return makes the record thread release its AudioRecord without reading.
        return started;

    }

    /**
     * 录音过程中，根据一批粘连的数据，依次获取该批次数据的识别结果（根据录音状态只做切音处理或语义识别），以及其他状态信息
     */
    @Override
    public synchronized void onData(final VoiceRecorder recorder,
            short[] buffer, int length) {
        // Example: with the begin sound enabled, the default source in use and playback in
        // progress, a batch is dropped before it reaches any listener. With the sound disabled the
        // state stays STATE_NONE, but the inner checks fail, so batches pass.
        if (playbackState != STATE_FINISHED) {
            if (config.beginSoundEffectEnabled) { // 播放提示音开启
                if (config.useDefaultAudioSource) {
                    return; // 在播放过程中，忽略所有录音数据
                }
            }

        }
        // Sent on the first batch that passes the playback gate, even before the recorder checks
        // below.
        if (listener != null && !notified) {
            notified = true;
            listener.onStatus(2); // 播放提示音过程中，在混录过程中开始，通知开始
        }
        // Batches from a recorder that is no longer current are dropped, for example after onError
        // or a newer startRecording.
        if (recorder != this.recorder) {
            return;
        }
        if (!recording) {
            return;
        }
        if (listener != null && buffer != null && length > 0) {
            listener.onAudioData(buffer, length);

        }
        // A rejected send stops recording, and no result is reported for this batch.
        if (jni.mfeSendData(buffer, length) != 0) {

            stopRecording();
            return;
        }
        int resultLength = -1;
        int detectResult = jni.mfeDetect();

        // Only results 0, 1 and 2 fetch callback data. Any other result is reported with length -1
        // and the buffer from earlier.
        if (detectResult == 0) {
            resultLength = jni.mfeGetCallbackData(this.buffer, this.buffer.length);
        } else if (detectResult == 1) {
            resultLength = jni.mfeGetCallbackData(this.buffer, this.buffer.length);
        } else if (detectResult == 2) {
            resultLength = jni.mfeGetCallbackData(this.buffer, this.buffer.length);
        }
        if (listener != null) {
            listener.onResult(detectResult, lastDetectResult, this.buffer,
                    resultLength);
        }
        // A result of 2 or more ends recording. In the later onStop, lastDetectResult is then
        // above 1, so nothing is flushed.
        if (detectResult > 1) {
            stopRecording();
        }
        // Updated after the callback, so the listener sees the current and previous results side
        // by side.
        lastDetectResult = detectResult;


    }
    
    @Override
    public synchronized void onStop(final VoiceRecorder recorder) {
        if (this.recorder == recorder) {
            if (recording) {
                // If the last result was 1, an empty send ends the input and one more detect and
                // fetch is reported. If it was 0, a result of 3 with length 0 is reported. Higher
                // values report nothing.
                if (lastDetectResult == 1) {
                    int resultLength = -1;
                    int detectResult;
                    jni.mfeSendData(null, 0);
                    detectResult = jni.mfeDetect();

                    resultLength = jni.mfeGetCallbackData(buffer, buffer.length);
                    if (listener != null) {
                        listener.onResult(detectResult, lastDetectResult, buffer, resultLength);
                    }
                } else if (lastDetectResult == 0) {
                    if (listener != null) {
                        listener.onResult(3, lastDetectResult, buffer, 0);
                    }
                }
            }

            this.recorder = null;
            stopEngine();
        }
        // Cleared even for stale recorders, so the next session can send status 2 again.
        notified = false;
    }
    
    @Override
    public void onProgress(final VoiceRecorder recorder,
            final long sentBytes) {
        // Uses the same current-recorder and recording checks as onData.
        if (recorder != this.recorder) {
            return;
        }
        if (!recording) {
            return;
        }
        if (listener != null) {
            listener.onProgress(sentBytes);
        }
    }

    /**
     * init底层引擎
     * 
     * @return status of engine
     */
    private boolean startEngine(VoiceRecorder recorder, int mode) {
        // Returns false if the engine is already running, which callers treat as a failed start.
        // startRecording stops the engine first for this reason.
        if (!engineReady) {
            engineReady = initEngine(recorder, mode);
            lastDetectResult = 0;
            return engineReady;
        }
        return false;
    }

    /**
     * 录音结束，停止底层引擎的工作并释放资源
     */
    private synchronized void stopEngine() {
        // A start that failed partway was already torn down by initEngine, so only a ready engine
        // needs stopping here.
        if (engineReady) {
            jni.mfeStop();
            jni.mfeClose();
            jni.mfeExit();
            engineReady = false;
        }
    }

    /**
     * 录音开始，初始化相应资源
     * 
     * @param context
     *            上下文Context
     * @param config
     *            配置参数
     */
    void startRecording(Context context, VoiceRecognitionConfig config) {
        // Stops an engine left ready by an earlier session; otherwise startEngine would refuse to
        // start.
        if (engineReady) {
            stopEngine();
        }
        int mode = config.speechMode;
        // Set before the recorder starts so that the first batches pass onData. mode, context and
        // config are stored first because onStart reads them.
        recording = true;
        this.mode = mode;
        this.context = context;
        this.config = config;
        // Each session creates a new recorder. A previous one is only replaced, and its callbacks
        // then fail the identity checks.
        recorder = new VoiceRecorder(context, this, config);
        recorder.start();

    }

    /**
     * 录音已经结束，做结束录音处理
     */
    void stopRecording() {
        // Cleared first so that batches still queued are dropped by onData. stop(true) stops the
        // AudioRecord at once; the record thread releases it once its read has returned.
        recording = false;
        if (recorder != null) {
            recorder.stop(true);
        }
    }

    /**
     * 取消录音，放弃数据并做结束录音处理
     */
    void cancelRecording() {
        // The recording flag stays true here. stop(false) only marks the stop time, so batches up
        // to that time still reach onData before onStop runs.
        if (recorder != null) {
            recorder.stop(false);
        }
    }

}
