package com.baidu.voicerecognition.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MockPcmRecordTest {

    @Test
    public void replaysSamplesThenSilenceThenStops() throws Exception {
        String pcm = RecognitionRun.file(new byte[] {1, 0, (byte) 0xff, (byte) 0xff, 0, 1});
        MockPcmRecord record = new MockPcmRecord(pcm, 16000, 3200);
        record.startRecording();

        short[] samples = new short[4];
        assertEquals(3, record.read(samples, 0, 4));
        assertArrayEquals(new short[] {1, -1, 256, 0}, samples);
        samples[0] = 9;
        assertEquals(4, record.read(samples, 0, 4));
        assertArrayEquals(new short[4], samples);

        record.stop();
        assertEquals(-1, record.read(samples, 0, 4));
    }
}
