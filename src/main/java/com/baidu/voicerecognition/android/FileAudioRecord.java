/*
 * Replaces microphone input with 16-bit samples read from a file, behind the AudioRecord
 * interface. The constructor still creates a real microphone AudioRecord, but getState,
 * startRecording, read and stop work on the file stream instead. stop closes the stream; after
 * that, read returns AudioRecord.ERROR and getState reports uninitialized.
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
 * 直接从文件中读取语音数据
 */
public class FileAudioRecord extends AudioRecord {

    private FileInputStream inputStream;
    private String filePath;
    private int sampleRate;

    private long lastReadTime;
    private boolean paced;

    public FileAudioRecord(String filePath, int sampleRate, int bufferSizeInBytes)
            throws FileNotFoundException {
        super(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
        this.filePath = filePath;
        this.sampleRate = sampleRate;
        inputStream = new FileInputStream(filePath);
    }

    @Override
    public int getState() {
        return inputStream != null ? STATE_INITIALIZED : STATE_UNINITIALIZED;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public void startRecording() throws IllegalStateException {
        // Starts the pacing clock; each read moves it forward by the audio length it delivers.
        lastReadTime = System.currentTimeMillis();
    }

    @Override
    public void stop() throws IllegalStateException {

        synchronized (this) {
            if (this.inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }

            inputStream = null;
        }


    }

    @Override
    public int read(short[] buffer, int offset, int len) {
        // Samples are assembled by hand in the device's native order. On a little-endian device
        // the byte pair 0x34, 0x12 becomes 0x1234.
        ByteOrder byteOrder = ByteOrder.nativeOrder();
        byte[] bytes = new byte[len * 2];
        int read = -1;
        if (inputStream != null) {
            try {
                // 粗略计算需要的时间
                int timeSpan = len / (sampleRate / 1000);
                // At 16000 Hz there are 16 samples per ms, so a 320-sample read spans 20 ms. When
                // paced, a read that comes sooner than that after the previous one sleeps for the
                // difference.
                long now = System.currentTimeMillis();

                if (paced) {
                    // 限制读文件的时间
                    if (now - lastReadTime < timeSpan) {
                        Thread.sleep(timeSpan + lastReadTime - now);
                    }
                }
                // The clock advances by the nominal span rather than the real time, so pacing
                // follows audio time across reads.
                lastReadTime += timeSpan;


                synchronized (this) {
                    // Checked again under the lock, because stop may have closed the stream since
                    // the unsynchronized check above.
                    if (inputStream != null) {
                        read = inputStream.read(bytes, 0, len * 2);
                    }
                }
            } catch (IOException e) {
            } catch (InterruptedException e) {
                // Kept for the caller, which the interrupt was meant for.
                Thread.currentThread().interrupt();
            }

            if (read > 0) {
                // An odd trailing byte is dropped; the return value counts whole samples.
                for (int i = 0; i < read / 2; i ++) {
                    if (byteOrder.equals(ByteOrder.BIG_ENDIAN)) {
                        buffer[offset + i] = (short)(((bytes[i * 2]&0xff) << 8)
                                | (bytes[i * 2 + 1]&0xff));
                    } else {
                        buffer[offset + i] = (short)((((bytes[i * 2 + 1]&0xff) << 8)
                                | (bytes[i * 2]&0xff)));
                    }
                }

                return (read / 2);
            } else {
                return -2147483548;
            }
        }

        // Reached only after stop has cleared the stream.
        return AudioRecord.ERROR;
    }

    @Override
    public void release() {
        super.release();
    }

    public String getFilePath() {
        return filePath;
    }

}
