package com.baidu.voicerecognition.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AudioPipeTest {

    @Test
    public void readWaitsForEnoughBytesThenDrainsAfterFinish() throws Exception {
        final AudioPipe pipe = AudioPipe.getInstance();
        pipe.reset();
        final byte[] read = new byte[4];
        final int[] count = new int[1];
        Thread reader = new Thread(() -> count[0] = pipe.read(read, 0, 4));
        reader.start();

        pipe.write(new byte[] {1, 2, 9}, 0, 2);
        Thread.sleep(200);
        assertTrue(reader.isAlive());
        pipe.write(new byte[] {3, 4, 5}, 0, 3);
        reader.join(5000);
        assertEquals(4, count[0]);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, read);

        pipe.finish();
        byte[] rest = new byte[4];
        assertEquals(1, pipe.read(rest, 0, 4));
        assertEquals(5, rest[0]);
        assertEquals(0, pipe.read(rest, 0, 4));
        pipe.close();
    }

    @Test
    public void aReadLargerThanThePipeTakesWhatAFullPipeHolds() throws Exception {
        final AudioPipe pipe = AudioPipe.getInstance();
        pipe.reset();
        Thread writer = new Thread(() -> pipe.write(new byte[70000], 0, 70000));
        writer.start();
        ExecutorService reader = Executors.newSingleThreadExecutor();
        try {
            Future<Integer> read = reader.submit(() -> pipe.read(new byte[70000], 0, 70000));
            assertTrue(read.get(5, TimeUnit.SECONDS) > 0);
        } finally {
            pipe.finish();
            reader.shutdownNow();
            writer.join(5000);
            pipe.close();
        }
    }
}
