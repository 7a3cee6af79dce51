package com.baidu.voicerecognition.android;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.media.AudioFormat;
import android.media.MediaRecorder.AudioSource;

@RunWith(RobolectricTestRunner.class)
public class BufferedAudioRecordTest {

    private static VoiceAudioRecord record(final CountDownLatch chunks) {
        VoiceRecorder.VoiceRecorderListener listener = (VoiceRecorder.VoiceRecorderListener) Proxy
                .newProxyInstance(BufferedAudioRecordTest.class.getClassLoader(),
                        new Class<?>[] {VoiceRecorder.VoiceRecorderListener.class}, (p, m, a) -> {
                            if (m.getName().equals("onProgress")) {
                                chunks.countDown();
                            }
                            return m.getReturnType() == boolean.class ? true : null;
                        });
        // A ring of 2048 samples: four chunks of 32 ms at 16 kHz.
        return new VoiceAudioRecord(listener, AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 4096, 32, null);
    }

    @Test
    public void releaseWithoutStartReturns() throws Exception {
        final VoiceAudioRecord record = record(new CountDownLatch(0));
        ExecutorService releaser = Executors.newSingleThreadExecutor();
        try {
            releaser.submit(record::release).get(5, TimeUnit.SECONDS);
        } finally {
            releaser.shutdownNow();
        }
    }

    @Test
    public void aRingFilledToTheReaderKeepsItsAudio() throws Exception {
        AudioPipe pipe = AudioPipe.getInstance();
        pipe.reset();
        CountDownLatch chunks = new CountDownLatch(4);
        final VoiceAudioRecord record = record(chunks);
        byte[] audio = new byte[4096];
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) (i / 1024 + 1);
        }
        pipe.write(audio, 0, audio.length);
        record.startRecording();
        chunks.await(5, TimeUnit.SECONDS);
        Thread.sleep(200);

        final short[] samples = new short[1536];
        ExecutorService reader = Executors.newSingleThreadExecutor();
        Future<Integer> read = reader.submit(() -> record.read(samples, 0, samples.length));
        try {
            assertEquals(1536, (int) read.get(5, TimeUnit.SECONDS));
            assertEquals(257, samples[0]);
            assertEquals(3 * 257, samples[1535]);
        } finally {
            pipe.finish();
            record.release();
            reader.shutdownNow();
        }
    }
}
