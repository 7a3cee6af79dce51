/*
 * Stands in for microphone capture by feeding 16-bit mono PCM from a file through the AudioRecord
 * interface. The constructor opens the file, and getState reports success only if it opened. read
 * turns file bytes into samples until the end and then returns silence. stop closes the file so
 * later reads return -1. The file handle is shared by read and stop under the object's lock.
 */
package com.baidu.voicerecognition.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.baidu.android.common.logging.Log;
import com.baidu.android.speech.SpeechConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteOrder;

public final class MockAudioRecord extends AudioRecord
{

    public MockAudioRecord(String path, int sampleRateInHz, int bufferSize)
    {
        super(MediaRecorder.AudioSource.MIC, sampleRateInHz, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        fis = null;
        elapsedMillis = 0L;
        started = false;
        sampleRate = sampleRateInHz;
        try
        {
            fis = new FileInputStream(path);
        } catch (FileNotFoundException e)
        {
            if (DEBUG)
            {
                Log.d("MockPcmRecord", e.toString());
            }
        }
    }

    public final int getState()
    {
        return fis != null ? STATE_INITIALIZED : STATE_UNINITIALIZED;
    }
    
    public final int getSampleRate()
    {
    	return sampleRate;
    }

    /**
     * Only notes the start time; the platform recorder itself is not started.
     */
    public final void startRecording()
    {
        elapsedMillis = System.currentTimeMillis();
    }


    public final int read(short[] values, int offsetInShorts, int sizeInShorts)
    {
        ByteOrder byteOrder = ByteOrder.nativeOrder();
        // Two bytes per 16-bit sample, so a request for 320 samples reads up to 640 bytes.
        byte[] data = new byte[sizeInShorts << 1];
        int realReadBytes = -1;
        if (fis == null)
        {
            return -1;
        }
        
        int needReadBytes = sizeInShorts << 1;
        try
        {
            // Adds the audio length of the request: 320 samples at 16000 Hz give 320 / 16 = 20 ms.
            int millisToSleep = sizeInShorts / (sampleRate / 1000);
            elapsedMillis += millisToSleep;
            synchronized (this)
            {
                // Checked again under the lock because stop may have closed and cleared the file
                // since the first check.
                if (fis != null)
                {
                    realReadBytes = fis.read(data, 0, needReadBytes);
                }
            }
        } catch (IOException e)
        {
            if (DEBUG)
            {
                Log.i("MockPcmRecord", e.toString());
            }
        }

        if (realReadBytes > 0)
        {
            // Assemble 16-bit samples in the platform's native byte order.
            for (int i = 0; i < realReadBytes / 2; i++)
            {
                // Bytes 0x01, 0x02 give 0x0102 on a big-endian platform and 0x0201 on a
                // little-endian one.
                if (byteOrder.equals(ByteOrder.BIG_ENDIAN))
                {
                    values[offsetInShorts + i] = (short)((0xff & data[i << 1]) << 8 | 0xff & data[(i << 1) + 1]);
                } else
                {
                    values[offsetInShorts + i] = (short)((0xff & data[(i << 1) + 1]) << 8 | 0xff & data[i << 1]);
                }
            }

            // An odd trailing byte is dropped, since only whole samples are counted.
            return realReadBytes / 2;
        }
        // At end of file, or after a failed read, the whole request is filled with zeros and
        // reported as read, so the caller keeps getting silence rather than an end marker.
        for (int i = 0; i < sizeInShorts; i++)
        {
            values[offsetInShorts + i] = 0;
        }
        if (DEBUG)
        {
            Log.i("MockPcmRecord", "read file to end, return buffer of all 0");
        }
        return sizeInShorts;
    }

    public final void release()
    {
        super.release();
    }

    public final void stop()
    {
        synchronized (this)
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                    if (DEBUG)
                    {
                        Log.v("MockPcmRecord", "fis close");
                    }
                } catch (IOException e)
                {
                    if (DEBUG)
                    {
                        Log.d("MockPcmRecord", e.toString());
                    }
                }
            }
            // Cleared even if close failed, so every later read returns -1.
            fis = null;
        }
    }

    private FileInputStream fis;
    private long elapsedMillis;
    private boolean started;
    private int sampleRate;
    private static final boolean DEBUG = SpeechConfig.getInstance().isDebug();

}
