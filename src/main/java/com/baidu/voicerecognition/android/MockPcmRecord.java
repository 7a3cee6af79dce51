/*
 * Replays a file's raw bytes through the AudioRecord API as mono 16-bit PCM samples, so callers
 * written against a real microphone can be fed recorded audio. startRecording marks the clock,
 * each read turns the next chunk of bytes into shorts in native byte order, and stop closes the
 * file so later reads return -1. Read and stop both synchronize on the instance around the stream,
 * so stop may be called from another thread while reads run.
 */
package com.baidu.voicerecognition.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteOrder;

/**
 * Mock Android AudioRecord class. The class can be used for simulating
 * audio-source from the mobile device microphone.
 */
public class MockPcmRecord extends AudioRecord {

    private FileInputStream inputStream = null;
    private long playbackTime = 0;
    private boolean paced = false;

    private int sampleRate = 0;

    public MockPcmRecord(String wavName, int sampleRate, int bufferSizeInBytes)
            throws FileNotFoundException {
        // The parent is still set up as a mono 16-bit microphone source, and the file is opened
        // afterwards, so a missing file throws FileNotFoundException from the constructor.
        super(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
        this.sampleRate = sampleRate;
        inputStream = new FileInputStream(wavName);
    }

    @Override
    public int getState() {
        // State follows the file stream rather than the parent, so it turns uninitialized after
        // stop.
        return (inputStream == null) ? AudioRecord.STATE_UNINITIALIZED
                : AudioRecord.STATE_INITIALIZED;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public void startRecording() throws IllegalStateException {
        playbackTime = System.currentTimeMillis();
    }

    @Override
    public void stop() throws IllegalStateException {
        synchronized (this) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {

                }
                inputStream = null;
            }
        }

    }

    @Override
    public int read(short[] audioData, int offsetInShorts, int sizeInShorts) {
        // Taken once per read to decide which byte of each pair is the high one.
        ByteOrder byteOrder = ByteOrder.nativeOrder();
        byte[] byteData = new byte[sizeInShorts * 2];
        int ret = -1;

        if (inputStream != null) {
            try {
                // Chunk length in milliseconds, for example 1600 shorts at 16000 Hz gives 1600 /
                // 16 = 100 ms; sampleRate must be at least 1000, or the divisor is zero.
                int neededTime = sizeInShorts / (sampleRate/1000);
                long now = System.currentTimeMillis();
                // When pacing is on, this sleeps until the chunk's scheduled end time so data
                // arrives no faster than real time.
                if (paced && (now - playbackTime) < neededTime) {
                    Thread.sleep(playbackTime + neededTime - now);
                }

                // The schedule advances by each chunk's length whether or not it slept, so it
                // stays anchored to the time set by startRecording.
                playbackTime += neededTime;

                synchronized (this) {
                    // Checked again under the lock because stop may have closed the stream since
                    // the outer check.
                    if (inputStream != null) {
                        ret = inputStream.read(byteData, 0, sizeInShorts * 2);
                    }
                }

            } catch (IOException e) {

            } catch (InterruptedException e) {

            }

            if (ret > 0) {
                // An odd trailing byte is dropped by ret / 2.
                for (int i = 0; i < ret / 2; ++i) {
                    short value;
                    if (byteOrder.equals(ByteOrder.BIG_ENDIAN)) {
                        value = (short) (((byteData[i * 2] & 0xFF) << 8) | (byteData[i * 2 + 1] & 0xFF));
                    } else {
                        // Little-endian takes byte 2i as the low half: bytes 0x34, 0x12 give
                        // 0x1234.
                        value = (short) (((byteData[2 * i + 1] & 0xFF) << 8) | (byteData[2 * i] & 0xFF));
                    }
                    audioData[offsetInShorts + i] = value;
                }

                return ret/2;
            } else {
                // At end of file or on an I/O error the buffer is filled with silence and the full
                // size is reported, so callers keep getting samples until they call stop.
                for (int i = 0; i < sizeInShorts; ++i) {
                    audioData[offsetInShorts + i] = 0;
                }

                return sizeInShorts;
            }
        } else {
            return -1;
        }
    }

    @Override
    public void release() {
        super.release();
    }
}
