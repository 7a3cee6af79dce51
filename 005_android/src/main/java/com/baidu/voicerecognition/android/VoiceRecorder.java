package com.baidu.voicerecognition.android;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.io.FileOutputStream;
import java.nio.ShortBuffer;

/**
 * Records 16-bit mono PCM and hands it to a VoiceRecorderListener in chunks, with chunk delivery
 * on a separate HandlerThread.
 */
class VoiceRecorder {

    private static final String TAG = VoiceRecorder.class.getSimpleName();

    private AudioRecord audioRecord;

    private boolean recording = false;

    private VoiceRecorderListener listener;

    private long startTime;

    private long stopTime = 0;

    private VoiceRecognitionConfig config;

    public volatile boolean stopped = false;

    public volatile boolean released = false;

    private int readCount = 0;

    /**
     * Shared by every instance, so only one RecordThread records at a time; guarded by lock.
     */
    private static volatile boolean busy = false;

    private static byte[] lock = new byte[0];

    private Handler handler;

    private static final int MSG_SEND_AUDIO_DATA = 0x010000;

    private Context context;



    HandlerThread sendThread;

    public long recordStartMillis = 0;



    /**
     * Throws IllegalArgumentException if listener or config is null, whatever the message says.
     */
    public VoiceRecorder(final Context context,VoiceRecorderListener listener,
    		final VoiceRecognitionConfig config){
        this.context=context;
        if (listener == null || config == null) {
            throw new IllegalArgumentException(
                    "When creating a VoiceRecorder, VoiceRecorderListener SHOULD NOT be null");
        }
        this.listener = listener;
        this.config = config;

        sendThread=new HandlerThread("SendDataThread");
        sendThread.start();
		// Chunks are delivered on sendThread, so a slow onData does not hold up the read loop.
		handler=new Handler(sendThread.getLooper()){

            @Override
			public void handleMessage(Message msg) {
                int what = msg.what;
                int length = msg.arg1;
                switch (what) {
                    case MSG_SEND_AUDIO_DATA:
                        // The listener is set to null after onStop, so a late message may find
                        // none.
                        if (VoiceRecorder.this.listener != null) {
                            VoiceRecorder.this.listener.onData(VoiceRecorder.this,
                                    (short[]) msg.obj, length);
                        }
                        break;
                    default:
                        break;
                }
            };
		};
    }


    private void initAudioRecord() {

        int audioSrc = 1;
        try {
            int sampleRateInHz = config.sampleRate;
            int minBufferSize = 0;
            if (Build.VERSION.SDK_INT < 7) { // 2.1以下
                minBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
            } else {
                minBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
            }
            // The buffer is the larger of the platform minimum and this size, so a slow consumer
            // has room before samples are lost.
            int readSize = AudioUtils.bytesForDuration(8000, sampleRateInHz, AudioFormat.ENCODING_PCM_16BIT) * 2;
            if (readSize > minBufferSize) {
                minBufferSize = readSize;
            }
            // Order of choice: config.audioRecord, then a ProxyAudioRecord unless directRecord,
            // then the platform class below API 7, else AudioRecordCompat.
            AudioRecord audioRecord = null;
            if (config.audioRecord != null) {
                audioRecord = config.audioRecord;
            } else if (!config.directRecord) {
                audioRecord = new ProxyAudioRecord(listener, audioSrc, sampleRateInHz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, 32, this);
            } else if (Build.VERSION.SDK_INT < 7) { // 2.1以下
                audioRecord = new AudioRecord(audioSrc, sampleRateInHz, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
            } else {
                audioRecord = new AudioRecordCompat(listener, audioSrc, sampleRateInHz, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, 32, this);
            }
            this.audioRecord = audioRecord;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            SpeechLogger.logE("AudioRecord() is denied by permission");
        }
    }

    AudioRecord getAudioRecord() {
        return this.audioRecord;
    }

    public void startRecording() {
        if (isRecording()) {
            //already start
        } else {
            setRecording(true);
            new RecordThread().start();
        }
    }

    public synchronized void stopRecording(boolean fromBg) {
        // Repeated calls after the first are no-ops.
        if (recording) {
            recording = false;
        } else {
            return;
        }
        // A background stop releases the recorder at once and sets stopped, which ends the read
        // loop with nothing more delivered.
        if (fromBg) {
            if (!stopped) {
                if (audioRecord != null) {
                    try {
                        audioRecord.stop();
                    } catch (IllegalStateException e) {
                        // do nothing;
                    }
                    audioRecord.release();
                    audioRecord = null;
                    this.released = true;
                }
                stopped = true;
            }
        } else {
            // A normal stop keeps the loop reading until the audio captured up to this moment has
            // been drained.
            stopTime = System.currentTimeMillis();
            // With stopImmediately, onStop fires here, and nulling the listener keeps recordLoop
            // from firing it again.
            if (listener != null && config.stopImmediately) {
                this.listener.onStop(VoiceRecorder.this);
                this.listener = null;
            }
        }
        if (!config.directRecord && audioRecord != null && audioRecord instanceof ProxyAudioRecord) {
            //when background recording, app notify to recognize directly
            AudioPipe.getInstance().finish();
        }

        if (sendThread != null) {
            // Quitting the looper drops chunks still queued on sendThread.
            sendThread.quit();
        }
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    /**
     * Returns len while recording, -1 after a background stop or when no stop time is after the
     * start, else what remains up to stopTime minus what was already read.
     */
    private synchronized int getAvailableLength(final int len) {
        if (recording) {
            return len;
        } else if (stopped) {
            return -1;
        } else if (stopTime > startTime) {
            int stopLength = AudioUtils.bytesForDuration((int) (stopTime - startTime), audioRecord.getSampleRate(), audioRecord.getAudioFormat());
            return stopLength - readCount;
        } else {
            return -1;
        }
    }

    private void markStartTime() {
        this.startTime = System.currentTimeMillis();
    }

    private synchronized void setRecording(boolean isRecording) {
        this.recording = isRecording;
    }

    interface VoiceRecorderListener {

        boolean onPrepared(VoiceRecorder recorder, boolean succeed);

        void onData(VoiceRecorder recorder, short[] buffers, int length);

        void onStop(VoiceRecorder recorder);

        void onError(int errorType);

        void onProgress(VoiceRecorder recorder, long time);

    }

    private class RecordThread extends Thread {

        public RecordThread() {
            setName("VoiceRecordThread");
        }

        @Override
        public void run() {
            // Waits once, for up to one second, for the previous recording to finish; if it is
            // still busy, preparation is reported as failed.
            synchronized (lock) {
                if (busy) {
                    try {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, this + "wait idle start:" + System.nanoTime());
                        }
                        lock.wait(1000);
                    } catch (InterruptedException e) {
                        setRecording(false);
                        listener.onPrepared(VoiceRecorder.this, false);
                        com.baidu.android.common.logging.Log.w(TAG, "AudioRecord init fail", e);
                        return;
                    }
                }
                if (busy) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, this + "wait idle timeout:" + System.nanoTime());
                    }
                    setRecording(false);
                    listener.onPrepared(VoiceRecorder.this, false);
                    com.baidu.android.common.logging.Log.w(TAG, "VoiceRecordThread start timeout");
                    return;
                }
                busy = true;
            }

            if (config.useBluetooth()) { //如果用蓝牙采集音频
                if (!AudioUtils.hasPermission(context, "android.permission.BLUETOOTH")) {
                    com.baidu.android.common.logging.Log.e(TAG, "BlueTooth is not available or permission deny");
                    listener.onError(196611);
                    busy = false;
                    return;
                }
                BluetoothHelper headsetHelper = BluetoothHelper.getInstance(context);
                headsetHelper.open();
            }
            try {
                recordLoop();
            } finally {
                // Always frees the slot and wakes any thread waiting to record.
                synchronized (lock) {
                    busy = false;
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, this + "end:" + System.nanoTime());
                    }
                    lock.notifyAll();
                }
            }
        }


        public void recordLoop() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            initAudioRecord();
            AudioRecord audioRecord = VoiceRecorder.this.audioRecord;

            if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                com.baidu.android.common.logging.Log.e(TAG, "AudioRecord init fail");
                setRecording(false);
                listener.onPrepared(VoiceRecorder.this, false);
                return;
            } else if (!listener.onPrepared(VoiceRecorder.this, true)) {
                audioRecord.release();
                VoiceRecorder.this.audioRecord = null;
                return;
            }

            int sr = audioRecord.getSampleRate();
            int format = audioRecord.getAudioFormat();
            int durationMsToSend = 32;
            int sendLength = AudioUtils.bytesForDuration(durationMsToSend, sr, format);
            int durationMsToCut = 128;
            if (config != null && config.mode == 0) {
                durationMsToCut = 128;
            } else if (config != null && config.mode == 1) {
                durationMsToCut = 128;
            }
            int cutLength = AudioUtils.bytesForDuration(durationMsToCut, sr, format);
            short[] buffers = new short[sendLength];
            // Capacity sendLength + cutLength: a flush happens once position reaches cutLength, so
            // at most cutLength - 1 units remain before a put of at most sendLength, and
            // fillBuffer never overflows.
            ShortBuffer sendBuffer = ShortBuffer.allocate(sendLength + cutLength);
            short[] sendBuffers = new short[sendBuffer.capacity()];
            createOutputStream(audioRecord);
            int length;
            markStartTime();
            try {
                Looper.prepare();
                VoiceRecorder.this.recordStartMillis = System.currentTimeMillis();
                audioRecord.startRecording();
                length = -1;
            } catch (java.lang.IllegalStateException e) {
                listener.onError(196610);
                audioRecord.release();
                return;
            }

            while ((length = getAvailableLength(sendLength)) > 0 && (!config.stopImmediately || recording)) {
                int readSize = audioRecord.read(buffers, 0, Math.min(length, sendLength));
                // This value ends the loop without an error and falls through to the final flush
                // and onStop.
                if (readSize == -2147483548) {
                    break;
                }
                // A read error stops and releases the recorder and returns without onStop.
                if (readSize <= 0) {
                    listener.onError(196609);
                    try {
                        audioRecord.stop();
                    } catch (IllegalStateException e) {
                    }
                    audioRecord.release();
                    return;
                }

                // A stop may arrive during a blocking read, so the count is clamped again; after a
                // background stop it becomes -1 and nothing is sent.
                readSize = Math.min(readSize, getAvailableLength(sendLength));
                if (readSize > 0) {
                    if (listener != null) {
                        int fillSize = fillBuffer(buffers, readSize, sendBuffer, cutLength, sendBuffers);
                        if (fillSize > 0) {
                            // A copy is needed because sendBuffers is reused before sendThread
                            // handles the message.
                            short[] sendData = new short[fillSize];
                            System.arraycopy(sendBuffers, 0, sendData, 0, fillSize);
                            handler.obtainMessage(MSG_SEND_AUDIO_DATA, fillSize, 0, sendData).sendToTarget();
                        }
                    }
                    readCount += readSize;
                }
            }

            if (!stopped) {
                if (sendBuffer.position() > 0 && (recording || config.stopImmediately) &&

                        listener != null) {
                    // Flushes the remainder directly on this thread, since sendThread may already
                    // have quit.
                    int fillSize = sendBuffer.position();
                    sendBuffer.flip();
                    sendBuffer.get(sendBuffers, 0, fillSize);
                    sendBuffer.clear();
                    if (fillSize > 0) {
                        com.baidu.android.common.logging.Log.v(TAG, (fillSize * 2) + " bytes notified to " + "listener");
                        listener.onData(VoiceRecorder.this, sendBuffers, fillSize);
                    }
                }
            }
            if (listener != null) {
                VoiceRecorder.this.listener.onStop(VoiceRecorder.this);
                VoiceRecorder.this.listener = null;
            }
            // Synchronized with stopRecording, which may release the same recorder; released
            // ensures it is released only once.
            synchronized (VoiceRecorder.this) {
                if (!released) {
                    try {
                        VoiceRecorder.this.audioRecord.stop();
                    } catch (IllegalStateException e) {

                    }
                    VoiceRecorder.this.audioRecord.release();
                    released = true;
                }
            }
        }
    }


    /**
     * Appends readSize samples and returns the number drained into result once at least
     * maxFillSize are held, else -1; throws if the data does not fit.
     */
    private int fillBuffer(short[] buffer, int readSize, ShortBuffer dstBuffer, int maxFillSize, short[] result) {

        if (dstBuffer.remaining() >= readSize) {
            dstBuffer.put(buffer, 0, readSize);
        } else {
            throw new IllegalStateException("need to set right sizes for buffers" + " to ensure puttingg data");
        }
        if (dstBuffer.position() >= maxFillSize) {
            int length = dstBuffer.position();
            dstBuffer.flip();
            dstBuffer.get(result, 0, dstBuffer.limit());
            dstBuffer.clear();
            return length;
        } else {
            return -1;
        }
    }

    private FileOutputStream createOutputStream(AudioRecord audioRecord) {
        return null;
    }
}
