package com.baidu.voicerecognition.android;

import android.media.AudioRecord;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteOrder;

/**
 * AudioRecord that plays back raw 16-bit samples from a file, optionally paced at real-time speed.
 */
public class FileAudioRecord extends AudioRecord {

  private FileInputStream stream;
  private String filePath;
  private boolean realtime;
  private long startTime;
  private int sampleRate;

  @Override
  public int getState() {
    // The record counts as initialized only while the file is open; stop() closes it.
    return this.stream != null ? AudioRecord.STATE_INITIALIZED
        : AudioRecord.STATE_UNINITIALIZED;
  }

  @Override
  public int getSampleRate() {
    return sampleRate;
  }

  @Override
  public void startRecording() throws IllegalStateException {
    startTime = System.currentTimeMillis();
  }

  @Override
  public void stop() throws IllegalStateException {
    synchronized (this) {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
        }
      }
      stream = null;
    }
  }

  @Override
  public int read(short[] dst, int start, int stop) {
    // ERROR is returned only when the file is already closed; a failed or empty read returns the
    // separate negative code below.
    int read = AudioRecord.ERROR;
    ByteOrder byteOrder = ByteOrder.nativeOrder();
    byte[] bs = new byte[stop * 2];
    int bytesRead = -1;
    if (stream != null) {
      try {
        // The stop value is a sample count, so 320 samples at 16000 Hz take 20 ms. sampleRate must
        // be at least 1000, or the division throws.
        int sleepTime = stop / (sampleRate / 1000);
        long now = System.currentTimeMillis();
        if (realtime && now - startTime < sleepTime) {
          Thread.sleep(startTime + sleepTime - now);
        }
        // The start time advances by each frame's length, so the pacing does not drift across
        // reads.
        startTime += sleepTime;
        // The lock keeps stop() from closing the stream in the middle of a read.
        synchronized (this) {
          if (stream != null) {
            bytesRead = stream.read(bs, 0, stop * 2);
          }
        }
      } catch (IOException e) {
      } catch (InterruptedException e) {
      }
      if (bytesRead > 0) {
        // Bytes are paired in native byte order; an odd trailing byte is dropped.
        for (int i = 0; i < bytesRead / 2; i++) {
          short m;
          if (byteOrder.equals(ByteOrder.BIG_ENDIAN)) {
            m = (short) (((bs[2 * i] & 0xff))
                << 8 | ((bs[2 * i + 1] & 0xff)));
          } else {
            m = (short) (((bs[2 * i + 1] & 0xff))
                << 8 | ((bs[2 * i] & 0xff)));
          }
          dst[start + i] = m;
        }
        read = bytesRead / 2;
      } else {
        // 读取失败
        read = -2147483548;
      }
    }
    return read;
  }

  @Override
  public void release() {
    super.release();
  }

  public String getFilePath() {
    return filePath;
  }

}
