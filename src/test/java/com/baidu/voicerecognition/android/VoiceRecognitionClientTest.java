package com.baidu.voicerecognition.android;

import static com.baidu.voicerecognition.android.VoiceRecognitionClient.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.baidu.voicerecognition.android.stub.RecognitionServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecognitionClientTest {
    private RecognitionServer server;
    private Application app;
    private VoiceRecognitionClient client;

    @Before
    public void setUp() throws Exception {
        server = new RecognitionServer();
        app = RuntimeEnvironment.getApplication();
        client = VoiceRecognitionClient.getInstance(app);
    }

    @After
    public void tearDown() {
        VoiceRecognitionClient.releaseInstance();
        server.stop();
    }

    private VoiceRecognitionConfig config(int mode, byte[] pcm) throws Exception {
        VoiceRecognitionConfig config = new VoiceRecognitionConfig();
        config.setSpeechMode(mode);
        config.setServerUrl(server.url());
        config.setSampleRate(VoiceRecognitionConfig.SAMPLE_RATE_16K);
        if (pcm != null) {
            config.setMockRecord(new MockPcmRecord(RecognitionRun.file(pcm), 16000, 3200));
        }
        return config;
    }

    private RecognitionRun run(VoiceRecognitionConfig config) {
        RecognitionRun run = new RecognitionRun();
        assertEquals(START_WORK_RESULT_WORKING, client.startVoiceRecognition(run, config));
        return run.await();
    }

    @Test
    public void singleSentenceFromMockRecord() throws Exception {
        RecognitionRun run = run(config(VoiceRecognitionConfig.SPEECHMODE_SINGLE_SENTENCE,
                RecognitionRun.speech(300, 1000, 1000)));
        assertTrue(run.statuses.toString(), run.saw(CLIENT_STATUS_START_RECORDING,
                CLIENT_STATUS_SPEECH_START, CLIENT_STATUS_SPEECH_END, CLIENT_STATUS_FINISH));
        assertTrue(run.saw(NETWORK_STATUS_START, NETWORK_STATUS_FINISH, CLIENT_STATUS_FINISH));
        List<?> result = (List<?>) run.result;
        assertTrue(String.valueOf(result), ((String) result.get(0)).matches("(\\d+ bytes ?)+"));
    }
}
