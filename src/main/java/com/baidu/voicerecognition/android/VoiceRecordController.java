/*
 * Runs one recognition session at a time. start() stops any previous recorder and creates a
 * VoiceRecorder that calls back into this object: onStart initialises the native engine from the
 * recorder's sample rate and plays the optional start prompt, onData drops the samples recorded
 * while the prompt played, feeds the rest to the engine and forwards audio and results, onProgress
 * reports elapsed time, and onStop flushes the engine and releases it. The current recorder is
 * guarded by a static lock; the engine, buffer and status fields are touched under the instance
 * monitor by the synchronized callbacks. Blocks from any recorder other than the current one are
 * ignored.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.baidu.android.common.logging.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/***************************************************************************
 * 录音控制类
 * 管理录音机、识别引擎和提示音的播放,并向监听器回调状态、结果和音频数据.
 */
final class VoiceRecordController implements VoiceRecorder.VoiceRecorderListener {
    private static final String TAG = VoiceRecordController.class.getSimpleName();

    interface RecognitionListener {

        /**
         * Receives state callbacks.
         *
         * @param status status code
         */
        public void onStatus(int status);

        /**
         * Receives engine output.
         *
         * @param result current engine status
         * @param resultType previous engine status
         * @param jsonResult output buffer
         * @param jsonResultLen number of bytes read into the buffer
         */
        public void onResult(int result, int resultType, byte[] jsonResult, int jsonResultLen);

        /**
         * Receives time callbacks.
         *
         * @param time elapsed time
         */
        public void onTime(long time);

        /**
         * Receives error callbacks.
         *
         * @param error error code
         */
        public void onError(int error);

        /**
         * Receives pcm audio.
         *
         * @param pcm16 audio samples
         * @param size number of samples
         */
        public void onAudio(short[] pcm16, int size);
    }

    private VoiceRecognitionConfig config;
    private Context context;
    private MediaPlayer mediaPlayer = null; // 提示音播放器

    // 记录播放状态, 是否在播放提示音,
    final int STATE_NONE = -1;
    final int STATE_PLAYING = 0;
    final int STATE_FINISHED = 1;
    /**
     * Written by the prompt's completion callback and read in onData, which drops data until it
     * becomes STATE_FINISHED.
     */
    volatile int playState = STATE_NONE;
    /**
     * Makes sure status 2 is sent at most once per session; onStop resets it.
     */
    private boolean endNotified = false;

    private boolean promptPlayed = false; // 播放提示声
    private long promptEndTime = 0; // 提示音结束时间
    /**
     * In milliseconds.
     */
    private long lostTime = 0; // 录音机启动时,到提示音播放结束时丢失的时间
    /**
     * A sample count that goes negative while the prompt plays, since each block is subtracted,
     * and is raised by the lost time when the prompt ends. Example at 16000 Hz: 8000 samples
     * arrive during the prompt (-8000), the prompt ends 600 ms after recording began (+9600), so
     * 1600 samples remain to drop.
     */
    private long sampleSkip = 0; // 录音过程中跳过的数据量

    /**
     * Static, so it is shared by every controller instance.
     */
    private static final Object lock = new byte[0]; // 录音时的同步锁定对象

    /**
     * Only callbacks from this recorder are acted on; null between sessions.
     */
    private volatile VoiceRecorder recorder;
    private JNI engine;
    private byte[] buffer;
    private boolean active = false;
    /**
     * True between a successful initEngine and stopEngine; startEngine refuses to initialise
     * twice.
     */
    private boolean engineReady = false;
    /**
     * The engine status from the previous block, passed to onResult next to the new one and used
     * by onStop to decide how to finish.
     */
    private int lastStatus = 0;

    private int recordMode = -1;
    private int volumeLevel = -1;
    private RecognitionListener listener;

    private String fileTimestamp = new SimpleDateFormat("MM_dd_HH_mm_ss").format(new Date());

    static {
        // When the system property is set, the library is loaded from that directory by full file
        // name; otherwise it is looked up by name on the library path.
        String libpath = System.getProperty("com.baidu.voicerecognition.android.VoiceProcessEngine.libpath");// 可选的库路径
        try {
            if (TextUtils.isEmpty(libpath)) {
                System.loadLibrary("BDVoiceRecognitionClient_MFE_V1");
            } else {
                System.load(libpath + "/" + "libBDVoiceRecognitionClient_MFE_V1.so");
            }
        } catch (Exception | UnsatisfiedLinkError e) {
            // A load failure is only logged, so the class still initialises.
            Log.e(TAG, "Exception: loadLibrary error!");
            e.printStackTrace();
        }
    }

    public VoiceRecordController() {
    }

    public void setListener(RecognitionListener listener) {
        this.listener = listener;
    }

    /**
     * 设置背景音量值
     *
     * @param volumeLevel 音量值范围 0<=volumeLevel<=255,超出范围时忽略
     */
    public void setVolumeLevel(int volumeLevel) {
        // Out-of-range values leave the previous level in place.
        if (volumeLevel >= 0 && volumeLevel <= 255) {
            this.volumeLevel = volumeLevel;
        }
    }

    /**
     * 根据录音机的采样率和配置初始化引擎
     */
    private synchronized boolean initEngine(VoiceRecorder recorder, int recordMode) {
        // Returns true only when mfeInit returns 0; it returns false when the recorder or its
        // AudioRecord is null, when engineType is not 1, 2 or 3, or when engineType 1 is combined
        // with a recordMode other than 0 or 1.
        engine = new JNI();
        if (config.engineType == 1 && config.speechMode == 1) {
            buffer = new byte[8192];
        } else {
            buffer = new byte[65536];
        }
        if (recorder != null && recorder.getAudioRecord() != null) {
            int sampleRate = recorder.getAudioRecord().getSampleRate();
            engine.mfeSetParam(13, sampleRate);
            if (config.engineType == 1) {
                // Stays 0 for 8000 Hz and for any rate other than 16000, which selects mode 4.
                int sampleRateMode = 0;
                if (sampleRate == 8000) {
                    sampleRateMode = 0;
                } else if (sampleRate == 16000) {
                    sampleRateMode = 4;
                }
                engine.mfeSetParam(8, 0);
                // 设置识别语言
                engine.mfeSetParam(11, config.getLanguageCode());
                // 设置识别方式
                engine.mfeSetParam(12, config.speechMode);
                // 设置采样率模式
                engine.mfeSetParam(14, sampleRateMode);

                if (recordMode == 0) {
                    engine.mfeSetParam(10, 0);
                    engine.mfeSetParam(2, 900);
                    return engine.mfeInit(sampleRate, sampleRateMode) == 0;
                } else if (recordMode == 1) {
                    if (sampleRate == 16000) {
                        engine.mfeSetParam(16, 5);
                    } else if (sampleRate == 8000) {
                        engine.mfeSetParam(16, 5);
                    }
                    engine.mfeSetParam(10, 1);
                    engine.mfeSetParam(1, 250);
                    engine.mfeSetParam(2, 1875);
                    engine.mfeSetParam(3, 10);
                    engine.mfeSetParam(4, 5);
                    engine.mfeSetParam(8, 0);
                    // 打开离线设置值
                    if (config.offlineSetting) {
                        engine.mfeSetParam(21, 1);
                    }
                    return engine.mfeInit(sampleRate, sampleRateMode) == 0;
                }
            } else if (config.engineType == 2) {
                engine.mfeSetParam(2, 60);
                engine.mfeSetParam(3, 2);
                return engine.mfeInit(sampleRate, 0) == 0;
            } else if (config.engineType == 3) {
                return engine.mfeInit(sampleRate, 0) == 0;
            }
        }
        return false;
    }

    /**
     * 录音机准备完成时的回调,初始化引擎并播放提示音
     *
     * @param recorder 调用者传入的recorder的实例
     * @return 引擎初始化成功返回true,否则返回false
     */
    @Override
    public boolean onStart(VoiceRecorder recorder, boolean broadcastOpen) {
        // A recorder stopped before this callback is rejected without reporting status 3.
        if (recorder.stopped) {
            SpeechLogger.logE("recorder " + recorder + "has been canceled");
            return false;
        }
        fileTimestamp = new SimpleDateFormat("MM_dd_HH_mm_ss").format(new Date());
        SpeechLogger.logD("created recorder: " + recorder);

        boolean result = false;
        if (broadcastOpen) {
            // Without broadcastOpen the engine is not started; result stays false, so status 3 is
            // sent but the error log below is skipped.
            result = startEngine(recorder, recordMode);
            if (result) {
                synchronized (lock) {
                    // The recorder becomes current only after the engine is ready, so onData
                    // ignores blocks until then.
                    this.recorder = recorder;
                }
                playStartPrompt();
            }
        }

        if (broadcastOpen && !result) {
            Log.e(TAG, "init engine failure");
        }

        if (listener != null && !result) { // 如果初始化失败,抛onStatus错误
            listener.onStatus(3);
        }

        return result;
    }

    @Override
    public synchronized void onData(VoiceRecorder recorder, short[] data, int length) {
        if (recorder.stopped) {
            SpeechLogger.logE("recorder " + recorder + "has been canceled");
            return;
        }
        // 跳过提示音录制时录入的数据,只使用录入提示音结束后的数据,进行语音识别
        if (!config.beginSoundEffectEnabled || !config.useDefaultAudioSource || (sampleSkip <= 0 && playState == STATE_FINISHED)) {
            if (listener != null && !endNotified) {
                endNotified = true;
                listener.onStatus(2);
            }
        } else {
            // While the prompt plays, and before it starts, every block is dropped and counted
            // against sampleSkip.
            if (playState != STATE_FINISHED) {
                sampleSkip -= length;
                return;
            } else {
                if (sampleSkip > length) {
                    sampleSkip -= length;// 跳过多余的数据
                    return;
                } else {
                    // A negative count means more was dropped during the prompt than was lost, so
                    // nothing more is dropped. Example: sampleSkip 1600 and length 2048 keep
                    // samples 1600 to 2047 as a 448-sample block.
                    sampleSkip = sampleSkip > 0 ? sampleSkip : 0;
                    int newLength = (int) (length - sampleSkip);
                    short[] sampleData = new short[newLength];
                    System.arraycopy(data, (int) sampleSkip, sampleData, 0, newLength);
                    // The kept samples are moved to the front of the caller's array, so data and
                    // the reduced length describe the same audio from here on.
                    System.arraycopy(sampleData, 0, data, 0, newLength);
                    length = newLength;
                    sampleSkip = 0;
                }
            }
        }

        // Checked after the skip counting, so blocks from a recorder that is not yet current still
        // count toward sampleSkip.
        if (recorder != this.recorder) {
            return;
        }
        // Cleared by cancel, after which blocks are no longer sent to the engine or listener.
        if (active) {
            int ret = -1;
            if (listener != null && data != null && length > 0) {
                listener.onAudio(data, length);
            }
            engine.mfeSendData(data, length);
            int nextStatus = engine.mfeDetect();
            if (nextStatus == 0) {
                ret = engine.mfeGetCallbackData(buffer, buffer.length);
            } else if (nextStatus == 1) {
                ret = engine.mfeGetCallbackData(buffer, buffer.length);
            } else if (nextStatus == 2) {
                ret = engine.mfeGetCallbackData(buffer, buffer.length);
            }
            // ret stays -1 when the detect status is not 0, 1 or 2, and the listener is then given
            // no byte count.
            if (listener != null)
                listener.onResult(nextStatus, lastStatus, buffer, ret);

            // Status 2 or higher ends the session by stopping the recorder with the cancel flag.
            if (nextStatus > 1) {
                cancel(); // 状态大于1时取消录音
            }
            lastStatus = nextStatus;
        }
    }

    @Override
    public synchronized void onStop(VoiceRecorder recorder) {
        // Stop callbacks from recorders that are no longer current change nothing except the
        // end-notice flag.
        if (this.recorder == recorder) {
            if (active) {
                // With status 1 the engine is flushed with an empty send and its last output is
                // reported; with status 0 the listener gets status 3 and a zero length.
                if (lastStatus == 1) {
                    engine.mfeSendData(null, 0);
                    int nextStatus = engine.mfeDetect();
                    int ret = engine.mfeGetCallbackData(buffer, buffer.length);
                    if (listener != null)
                        listener.onResult(nextStatus, lastStatus, buffer, ret);
                } else if (lastStatus == 0) {
                    if (listener != null)
                        listener.onResult(3, lastStatus, buffer, 0);
                }
            }
            // The recorder is cleared before the engine is released, so any later callbacks from
            // it are ignored.
            synchronized (lock) {
                this.recorder = null;
            }
            stopEngine();
        }
        // 重置结束通知标记
        endNotified = false;
    }

    @Override
    public void onProgress(VoiceRecorder recorder, long time) {
        if (this.recorder != recorder) {
            return;
        }
        // Time is reported only while the session is active, not after cancel.
        if (active && listener != null) {
            listener.onTime(time);
        }
    }

    @Override
    public void onError(int errorCode) {
        // Releases the engine first, then reports the error and drops the recorder, so later
        // callbacks from it are ignored.
        stopEngine();
        this.listener.onError(errorCode);
        synchronized (lock) {
            this.recorder = null;
        }
    }

    /**
     * 播放开始提示音
     */
    public void playStartPrompt() {
        // The prompt plays at most once per start(). If the resource is missing, mediaPlayer is
        // null, nothing plays and no audio waits for it.
        if (config.beginSoundEffectEnabled && !promptPlayed) { // 提示铃声设置
            // A prompt still playing from the start before is let go.
            if (mediaPlayer != null && playState == STATE_PLAYING) {
                // A player already completed has released itself in its callback, so only one
                // still playing is released here.
                mediaPlayer.release();
            }
            try {
                // Throws when the resource id is not found; create can also return null, handled
                // below.
                mediaPlayer = MediaPlayer.create(context, config.beginSoundEffectId);
            } catch (Resources.NotFoundException e) {
                // 可能是id设置不正确,MediaPlayer.create方法超找不到播放文件
                mediaPlayer = null;
            }
            if (mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    // 播放结束后
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Completions from a player that a later prompt has replaced are ignored.
                        if (mediaPlayer == mp) {
                            playState = STATE_FINISHED;
                            listener.onStatus(1);
                            // With a non-default audio source onData never waits for the prompt,
                            // so the listening notice is sent here.
                            if (!config.useDefaultAudioSource && !endNotified) {
                                endNotified = true;
                                listener.onStatus(2);
                            }
                            promptEndTime = System.currentTimeMillis();
                            // onData counts sampleSkip down under the controller's own lock, taken
                            // before lock there too.
                            synchronized (VoiceRecordController.this) {
                                synchronized (lock) {
                                    // The session may already have ended, in which case no samples
                                    // are added to the skip count.
                                    if (recorder != null) {
                                        // 录音机启动到提示音结束之间的时间
                                        lostTime = promptEndTime - recorder.recordStartMillis > 0 ? (promptEndTime - recorder.recordStartMillis)
                                                : 0;
                                        int sampleRate = recorder.getAudioRecord().getSampleRate();
                                        // The rate is divided by 1000 with integer division first.
                                        // Example: 16000 Hz and 600 ms lost add 16 * 600 = 9600
                                        // samples; 44100 Hz counts as 44 per millisecond.
                                        sampleSkip += (sampleRate / 1000 * lostTime);// 计算需要丢弃的数据
                                    }
                                }
                            }
                            mediaPlayer.stop();
                            mediaPlayer.release();
                        }
                    }
                });
                mediaPlayer.start();
                playState = STATE_PLAYING;
                listener.onStatus(0);
                promptPlayed = true;
            } else {
                // Without a player the prompt counts as finished at once, so onData stops dropping
                // data.
                playState = STATE_FINISHED;
            }
        }
    }

    /**
     * 初始化引擎,如果引擎已经启动,返回false
     */
    private boolean startEngine(VoiceRecorder recorder, int recordMode) {
        // A second call while the engine is ready returns false, which onStart treats as an
        // initialisation failure.
        if (!engineReady) {
            engineReady = initEngine(recorder, recordMode);
            lastStatus = 0;
            return engineReady;
        }
        return false;
    }

    /**
     * 按配置开始录音
     *
     * @param context 上下文
     * @param config 识别配置
     */
    void start(Context context, VoiceRecognitionConfig config) {
        // Releasing the engine here lets the next onStart initialize it again.
        if (engineReady) {
            stopEngine();
        }
        int aMode = config.speechMode;
        // Set before the recorder starts, so the first blocks of the new session are processed.
        active = true;
        this.recordMode = aMode;
        promptPlayed = false;
        this.context = context;
        this.config = config;
        synchronized (lock) {
            if (recorder != null) {
                // The previous recorder is stopped with the cancel flag before it is replaced.
                recorder.stop(true);
            }
            // Created and started while holding the lock, so cancel and stop always see either the
            // old recorder or the new one.
            recorder = new VoiceRecorder(context, this, config);
            recorder.start();
        }
    }

    /**
     * 取消语音识别（取消录音）
     */
    void cancel() {
        // Cleared before stopping, so onData, onProgress and onStop skip the engine for the rest
        // of this session.
        active = false;
        SpeechLogger.logD("cancel, mRecorder " + recorder);
        synchronized (lock) {
            if (recorder != null) {
                recorder.stop(true);
            }
        }
    }

    /**
     * 停止录音
     */
    void stop() {
        synchronized (lock) {
            if (recorder != null) {
                // Unlike cancel, active stays true here, so onStop flushes the engine and reports
                // the final result.
                recorder.stop(false);
            }
        }
    }

    private synchronized void stopEngine() {
        // Does nothing when the engine is not ready, so repeated calls are harmless.
        if (engineReady) {
            engine.mfeExit(); // 等待引擎处理完毕或放弃后退出
            engineReady = false;
        }
    }
}
