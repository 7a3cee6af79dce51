package com.baidu.voicerecognition.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MockAudioRecordTest {

    @Test
    public void replaysThenSilenceThenStopsAndAMissingFileIsUninitialized() throws Exception {
        String pcm = RecognitionRun.file(new byte[] {2, 0, (byte) 0xfe, (byte) 0xff});
        MockAudioRecord record = new MockAudioRecord(pcm, 16000, 3200);
        assertEquals(1, record.getState());
        record.startRecording();
        short[] samples = new short[3];
        assertEquals(2, record.read(samples, 0, 3));
        assertArrayEquals(new short[] {2, -2, 0}, samples);
        samples[0] = 5;
        assertEquals(3, record.read(samples, 0, 3));
        assertArrayEquals(new short[3], samples);
        record.stop();
        assertEquals(-1, record.read(samples, 0, 3));

        assertEquals(0, new MockAudioRecord(pcm + ".missing", 16000, 3200).getState());
    }
}
