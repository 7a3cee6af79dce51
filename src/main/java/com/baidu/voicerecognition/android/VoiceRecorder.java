package com.baidu.voicerecognition.android;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.FileOutputStream;
import java.nio.ShortBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Capture audio data, perform preprocess, notify audio data to its listeners
 * 
 */
class VoiceRecorder {
    private static final String TAG = VoiceRecorder.class
            .getSimpleName();

    private Context context;

    private AudioRecord audioRecord;
    HandlerThread thread;

    private VoiceRecorderListener listener;

    private VoiceRecognitionConfig config;

    private boolean recording = false;

    /**
     * Volatile and also guarded by the instance lock. stop() sets it on the caller thread and the
     * record thread reads it.
     */
    public volatile boolean stopped = false;

    public long recordStartMillis;

    /**
     * Wall-clock time of a deferred stop. It stays 0 otherwise, which getRemainingFrames treats as
     * nothing left.
     */
    private long stopTime = 0;

    private Handler handler;

    /**
     * Samples already read in the loop, compared with the elapsed time after a deferred stop.
     */
    private int framesRead = 0;

    public VoiceRecorder(Context context, VoiceRecorderListener listener, VoiceRecognitionConfig config) {
        super();
        this.context = context;
        if (listener == null || config == null) {
            throw new IllegalArgumentException("When creating a VoiceRecorder, VoiceRecorderListener SHOULD NOT be null");

        }
        this.listener = listener;
        this.config = config;
        // Each recorder has its own handler thread, so batches reach onData one at a time and in
        // capture order.
        thread = new HandlerThread("SendDataThread");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                int arg1 = msg.arg1;
                switch (what) {
                // obj is a fresh short[] owned by the message, and arg1 is its length. The
                // listener check matters because recordAudio nulls the listener after onStop, and
                // batches handled later are dropped.
                case 0x10000:
                    if (VoiceRecorder.this.listener != null) {
                        VoiceRecorder.this.listener.onData(VoiceRecorder.this, (short[]) msg.obj, arg1);
                    }
                    break;
                default:
                    break;
                }
            }
        };

    }

    interface VoiceRecorderListener {
        boolean onStart(final VoiceRecorder recorder, boolean needEngine);

        void onData(final VoiceRecorder recorder, short[] buffer, int size);

        void onStop(final VoiceRecorder recorder);

        void onProgress(final VoiceRecorder recorder, final long sentBytes);
        
        void onError(final int errCode);
    }

    /**
     * If construction throws IllegalArgumentException, audioRecord is left unchanged (null on
     * first use). recordAudio then reports the failure through onStart(false).
     */
    private void initAudioRecord() {
        try {
            int sampleRate = config.sampleRate;
            int bufferSize;
            // Below API 7 only the older channel constant is used.
            if (Build.VERSION.SDK_INT < 7) {
                bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
            } else {
                bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
            }

            // Use a larger buffer size than the minimum required.
            int samplesIn16k = Utility.getVoiceDataSizeInShort(sampleRate, 8000, 2) * 2;
            // The buffer is the larger of the computed size and the platform minimum.
            int frameSize = (samplesIn16k > bufferSize) ? samplesIn16k
                    : bufferSize;
            // Choice order: an AudioRecord from config first, then VoiceAudioRecord for a
            // non-default source, then a plain AudioRecord below API 7, else StreamAudioRecord.
            AudioRecord aud = null;
            if (config.mockRecord != null) {
                // an AudioRecord supplied through the config takes precedence
                aud = config.mockRecord;
            } else if (!config.useDefaultAudioSource) {
                aud = new VoiceAudioRecord(
                        listener,
                        AudioSource.MIC,
                        // Source of the audio signal
                        // Set by android.media.MediaRecorder.AudioSource
                        sampleRate, // Sample rate in Hz
                        AudioFormat.CHANNEL_IN_MONO, // Number of channels.
                        // Throw an
                        // IllegalArgumentException if
                        // not supported
                        AudioFormat.ENCODING_PCM_16BIT, // Audio format,
                        // Set by
                        // android.media.AudioFormat
                        frameSize, // Buffer size in bytes
                        32,
                        VoiceRecorder.this);
            } else {
                if (Build.VERSION.SDK_INT < 7) {
                    aud = new AudioRecord(
                            AudioSource.MIC,
                            // Source of the audio signal
                            // Set by android.media.MediaRecorder.AudioSource
                            sampleRate, // Sample rate in Hz
                            AudioFormat.CHANNEL_CONFIGURATION_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, // Audio format,
                            frameSize);
                } else {
                    aud = new BufferedAudioRecord(
                            listener,
                            AudioSource.MIC,
                            // Source of the audio signal
                            // Set by android.media.MediaRecorder.AudioSource
                            sampleRate, // Sample rate in Hz
                            AudioFormat.CHANNEL_CONFIGURATION_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, // Audio format,
                            // Set by
                            // android.media.AudioFormat
                            frameSize, // Buffer size in bytes
                            32,
                            VoiceRecorder.this);
                }
            }
            audioRecord = aud;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    AudioRecord getAudioRecord() {
        return audioRecord;
    }

    public void start() {
        if (isRecording()) {
            return;
        }
        setRecording(true);
        Thread t = new RecordThread();
        t.start();
    }

    /**
     * An immediate stop stops the AudioRecord now and marks it stopped, so the loop's next
     * getRemainingFrames returns -1; the record thread releases it once its read has returned. A
     * deferred stop only records the time, and the loop reads on until that time is covered.
     */
    public synchronized void stop(boolean immediate) {
        if (recording) {
            recording = false;
            // Finishing the pipe first lets the app-fed record's capture thread end, which its
            // release waits for.
            if (!config.useDefaultAudioSource && audioRecord != null
                    && audioRecord instanceof VoiceAudioRecord) {
                AudioPipe.getInstance().finish();
            }
            if (immediate) {
                if (!stopped && audioRecord != null) {
                    try {
                        audioRecord.stop();
                    } catch (IllegalStateException e) {
                        // ignored
                    }
                    stopped = true;
                }
            } else {
                stopTime = System.currentTimeMillis();
            }
            if (immediate && thread != null) {
                // Quitting the looper discards data messages that are still queued. After a
                // deferred stop the record thread quits it once the last audio went through.
                thread.quit();
            }
        }

    }

    public synchronized boolean isRecording() {
        return recording;
    }

    /**
     * While recording, returns the requested count; after an immediate stop, returns -1. After a
     * deferred stop, returns the samples for the elapsed time minus those already read. If the
     * elapsed time converts to 8000 samples and 7500 were read, 500 remain.
     */
    private synchronized int getRemainingFrames(int frameSize) {
        if (recording) {
            return frameSize;
        }
        if (stopped) {
            return -1;
        }
        if (stopTime > recordStartMillis) {
            return Utility
                    .getVoiceDataSizeInShort(audioRecord.getSampleRate(),
                            (int) (stopTime - recordStartMillis),
                            audioRecord.getAudioFormat())
                    - framesRead;
        }
        return -1;
    }

    private void markStartTime() {
        recordStartMillis = System.currentTimeMillis();
    }

    private synchronized void setRecording(boolean recording) {
        this.recording = recording;
    }

    /**
     * Static, so only one RecordThread across all recorders captures at a time. Guarded by lock
     * and handed over with wait and notifyAll.
     */
    private static volatile boolean busy = false;
    private static byte[] lock = new byte[0];

    private class RecordThread extends Thread {

        public RecordThread() {
            super();
            setName("VoiceRecordThread");
        }

        public void run() {
            // A new thread waits once, up to one second, for the previous one. If busy is still
            // set afterwards, it fails through onStart(false).
            synchronized (VoiceRecorder.lock) {
                if (VoiceRecorder.busy) {
                    try {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, this + "wait idle start:"
                                    + System.nanoTime());

                        }
                        VoiceRecorder.lock.wait(1000);

                    } catch (InterruptedException e) {

                        setRecording(false);
                        listener.onStart(
                                VoiceRecorder.this, false);
                        com.baidu.android.common.logging.Log.w(TAG, "AudioRecord init fail", e);
                        return;
                    }

                }
                if (VoiceRecorder.busy) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, this + "wait idle timeout:"
                                + System.nanoTime());

                    }
                    setRecording(false);
                    listener.onStart(
                            VoiceRecorder.this, false);
                    com.baidu.android.common.logging.Log.w(TAG, "VoiceRecordThread start timeout");
                    return;
                }
                VoiceRecorder.busy = true;

            }
            BluetoothScoController bluetoothScoController = new BluetoothScoController(
                    context);
            if (config.isBlueToothEnabled()) {
                if (!Utility.hasPermission(context,
                        "android.permission.BLUETOOTH")) {
                    com.baidu.android.common.logging.Log.e(TAG, "BlueTooth is not available or permission deny");
                    listener.onError(VoiceRecognitionClient.ERROR_BLUETOOTH_UNAVAILABLE);
                    // busy is cleared here by hand because this return skips the finally below.
                    VoiceRecorder.busy = false;
                    return;
                }
                bluetoothScoController.start();
            }

            try {
                recordAudio();
            } finally {
                thread.quit();
                bluetoothScoController.stop();
                synchronized (VoiceRecorder.lock) {
                    VoiceRecorder.busy = false;
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, this + "end:" + System.nanoTime());

                    }
                    VoiceRecorder.lock.notifyAll();
                }
            }
        }

        public void recordAudio() {
            // Set the thread priority
            android.os.Process
                    .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            // Gets the audio system settings (like sample rate) and verifies
            // that the device can support it.
            initAudioRecord();
            AudioRecord audio = audioRecord;
            if (audio == null || audio.getState() != AudioRecord.STATE_INITIALIZED) {
                com.baidu.android.common.logging.Log.e(TAG, "AudioRecord init fail");
                if (audio != null) {
                    audio.release();
                }
                setRecording(false);
                listener.onStart(VoiceRecorder.this, false);
                return;
            }
            // A false return means the engine did not start, so nothing is recorded.
            if (!listener.onStart(VoiceRecorder.this, true)) {
                audio.release();
                audioRecord = null;
                return;
            }
            createDumpStream(audio);

            // Buffer size in units of frames (1 channel, 16-bits = 2-byte)
            int sampleRate = audio.getSampleRate();
            int audioFormat = audio.getAudioFormat();

            // Create the audio pipeline.
            int bufferSize = Utility.getVoiceDataSizeInShort(sampleRate,
                    32, audioFormat);
            // 128 ms in every speech mode.
            int overlapSize = 128;
            if (config != null && config.speechMode == 0) {
                overlapSize = 128;
            } else if (config != null && config.speechMode == 1) {
                overlapSize = 128;
            }
            int overlapSamples = Utility.getVoiceDataSizeInShort(sampleRate, overlapSize,
                    audioFormat);
            short[] buffer = new short[bufferSize];
            // Holds the overlap plus one frame. drainBuffer empties it once it reaches
            // overlapSamples, so fewer than overlapSamples are held before each put and one frame
            // always fits. If 32 ms comes to 512 samples and 128 ms to 2048, the capacity is 2560.
            ShortBuffer overlapBuffer = ShortBuffer.allocate(overlapSamples
                    + bufferSize);
            short[] readBuffer = new short[overlapBuffer.capacity()];
            int frameSize = -1;
            // Taken before startRecording; deferred-stop timing counts from here.
            markStartTime();
            try {
                audio.startRecording();
            } catch (IllegalStateException e) {
                // Reported through onError, which stops the engine that onStart already started.
                listener.onError(VoiceRecognitionClient.ERROR_RECORDER_INTERCEPTED);
                audio.release();
                return;
            }

            frameSize = getRemainingFrames(bufferSize);
            while (frameSize > 0) {
                // Never asks for more than the remaining count.
                int readSize = audio.read(buffer, 0,
                        Math.min(frameSize, buffer.length));
                // special read result that ends the recording loop
                if (readSize == -2147483548) {
                    break;
                }
                // A zero or negative read while still recording ends capture with error 196609
                // and no onStop.
                if (readSize <= 0) {
                    // A read that ends because the recording was stopped, deferred or immediate,
                    // ends the loop as the stop does; it is no recorder failure.
                    if (!isRecording()) {
                        break;
                    }
                    listener.onError(VoiceRecognitionClient.ERROR_RECORDER_UNAVAILABLE);
                    // Close pipeline, break out of the recording loop.
                    try {
                        audio.stop();
                    } catch (IllegalStateException e) {
                        // ignored
                    }
                    audio.release();
                    return;
                }
                // Drops samples read past the deferred stop time. A result of 0 or less ends the
                // loop.
                readSize = Math.min(readSize, getRemainingFrames(bufferSize));
                if (readSize <= 0) {
                    break;
                }
                if (listener != null) {
                    // A batch goes out only once at least overlapSamples have built up. readBuffer
                    // is reused, so a copy travels with the message.
                    int dataSize = drainBuffer(buffer, readSize, overlapBuffer,
                            overlapSamples, readBuffer);
                    if (dataSize > 0) {
                        short[] readData = new short[dataSize];
                        System.arraycopy(readBuffer, 0, readData, 0,
                                readData.length);
                        handler.obtainMessage(0x10000, dataSize, 0, readData)
                                .sendToTarget();
                    }

                }
                framesRead += readSize;
                frameSize = getRemainingFrames(bufferSize);
            }
            // Batches still queued on the handler thread go first, so the tail and the stop follow
            // all the audio read, as when a read ends the recording at the end of a file. A quit
            // thread drops them instead, and the wait ends with it.
            final CountDownLatch drained = new CountDownLatch(1);
            if (handler.post(new Runnable() {
                @Override
                public void run() {
                    drained.countDown();
                }
            })) {
                try {
                    while (thread.isAlive() && !drained.await(10, TimeUnit.MILLISECONDS)) {
                        // waiting for the handler thread
                    }
                } catch (InterruptedException e) {
                    // ignored
                }
            }
            // A remainder below the threshold is handed over directly on this thread, since the
            // handler thread may already have quit. Skipped after an immediate stop.
            if (!stopped && overlapBuffer.position() > 0 && listener != null) {
                // The buffer still contains the last of the processed audio
                // data.
                int size = overlapBuffer.position();
                overlapBuffer.flip();
                overlapBuffer.get(readBuffer, 0, size);
                overlapBuffer.clear();
                if (size > 0) {
                    com.baidu.android.common.logging.Log.v(TAG, size * 2 + " bytes notified to listener");
                    listener.onData(VoiceRecorder.this, readBuffer, size);
                }
            }
            // Stop recording. An immediate stop has stopped it already, and left the release here.
            synchronized (VoiceRecorder.this) {
                if (!stopped) {
                    try {
                        audioRecord.stop();
                    } catch (IllegalStateException e) {
                        // ignored
                    }
                    stopped = true;
                }
                audioRecord.release();
            }

            if (listener != null) {
                listener.onStop(VoiceRecorder.this);
                // Cleared so that data messages handled after onStop are dropped.
                listener = null;
            }

        }
    }

    /**
     * Appends one read to overlapBuffer and returns its whole content once it holds at least
     * overlapSamples, else -1. Throws if a read would not fit, which the sizing in recordAudio
     * prevents.
     */
    private int drainBuffer(final short[] buffer, final int size,
            final ShortBuffer overlapBuffer, int overlapSamples,
            short[] readBuffer) {
        int audioOffset = 0;
        int audioLength = size;
        if (overlapBuffer.remaining() >= audioLength) {
            overlapBuffer.put(buffer, audioOffset, audioLength);
        } else {
            // buffer overflow
            throw new IllegalStateException(
                    "need to set right sizes for buffers to ensure puttingg data");
        }
        if (overlapBuffer.position() >= overlapSamples) {
            int filled = overlapBuffer.position();
            overlapBuffer.flip();
            overlapBuffer.get(readBuffer, 0, overlapBuffer.limit());
            overlapBuffer.clear();
            return filled;
        }
        return -1;
    }

    private FileOutputStream createDumpStream(AudioRecord audio) {
        return null;
    }

}
