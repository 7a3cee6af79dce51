package com.baidu.voicerecognition.android;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Process-wide pipe that carries audio bytes from a writer to a reader. The reader blocks until
 * enough bytes arrive or the pipe is finished. Until reset() is called, read returns -1 and write
 * does nothing.
 */
public class AudioPipe {
    private static final int PIPE_SIZE = 64 * 1024;
    private static AudioPipe instance = null;

    private AudioPipe() {
    }

    public static AudioPipe getInstance() {
        if (instance == null) {
            synchronized (AudioPipe.class) {
                if (instance == null) {
                    instance = new AudioPipe();
                }
            }
        }
        return instance;
    }

    private volatile boolean closed;
    private PipedInputStream inputStream;
    private PipedOutputStream outputStream;
    private boolean finished;
    /**
     * Byte count the last waiting read asked for. It is 0 until a read waits, so before that every
     * write meets it.
     */
    private int minAvailable;
    private boolean waitingForData = true;

    /**
     * Closes any previous pair first, then clears finished and closed so that a finished pipe can
     * be reused.
     */
    public void reset() {
        close();
        // Room for many reads: with the default 1024 bytes a 1024-byte read waits for a full
        // pipe, whose writer then sleeps up to a second before it sees the space.
        inputStream = new PipedInputStream(PIPE_SIZE);
        try {
            outputStream = new PipedOutputStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        finished = false;
        closed = false;
    }

    public void close() {
        closed = true;
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isOpen() {
        return !closed;
    }

    public void write(byte[] sample, int offset, int length) {
        if (outputStream != null && sample != null) {
            try {
                outputStream.write(sample, offset, length);
                // Readers are woken only once the buffer holds what the waiting read asked for.
                // Smaller writes rely on the read's 50 ms poll.
                if (inputStream != null && inputStream.available() >= minAvailable) {
                    if (waitingForData) {
                        synchronized (this) {
                            waitingForData = false;
                            this.notifyAll();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads up to length bytes from inputStream, waiting until that many are
     * available, the pipe is full or the pipe is finished.
     *
     * @param sample destination buffer
     * @param offset start offset in the buffer
     * @param length number of bytes to read
     * @return the number of bytes read, 0 if finished with no data left,
     *         or -1 if there is no stream or reading failed
     */
    public int read(byte[] sample, int offset, int length) {
        int ret = -1;
        if (inputStream != null) {
            try {
                // The timed wait rechecks the available bytes at least every 50 ms, so a missed
                // notify only delays the read. Interrupts are logged and the loop goes on.
                // A read larger than the pipe waits only until the pipe is full.
                while (inputStream.available() < Math.min(length, PIPE_SIZE)) {
                    synchronized (this) {
                        if (finished) {
                            break;
                        }
                        minAvailable = length;
                        waitingForData = true;
                        try {
                            this.wait(50L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (inputStream != null) {
                    if (finished && inputStream.available() <= 0) {
                        ret = 0;
                    } else {
                        // After finish this can return fewer than length bytes.
                        ret = inputStream.read(sample, offset, length);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public void finish() {
        synchronized (this) {
            finished = true;
            notifyAll();
        }
    }
}
