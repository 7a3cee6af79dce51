/*
 * End-to-end Robolectric tests of VoiceRecognitionClient against a local RecognitionServer. Each
 * test builds a VoiceRecognitionConfig aimed at that server, starts a session with a
 * RecognitionRun listener, waits for it to end, and checks the recorded statuses, the result or
 * the error type and code. Audio comes from a MockPcmRecord or FileAudioRecord over generated PCM,
 * or from the app through feedAudioBuffer. The client is a singleton, so setUp takes it with
 * getInstance and tearDown releases it, calls RecognitionRun.awaitRecorders and only then stops
 * the server.
 */
package com.baidu.voicerecognition.android;

import static com.baidu.voicerecognition.android.VoiceRecognitionClient.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;

import com.baidu.location.BDLocation;
import com.baidu.voicerecognition.android.stub.TokenServer;

import com.baidu.voicerecognition.android.stub.RecognitionServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecognitionClientTest {
    private RecognitionServer server;
    private Application app;
    private VoiceRecognitionClient client;

    @Before
    public void setUp() throws Exception {
        server = new RecognitionServer();
        app = RuntimeEnvironment.getApplication();
        // The location manager keeps only a weak reference to the first test's application.
        ReflectionHelpers.setStaticField(LocationSyncManager.class, "instance", null);
        client = VoiceRecognitionClient.getInstance(app);
    }

    @After
    public void tearDown() {
        VoiceRecognitionClient.releaseInstance();
        RecognitionRun.awaitRecorders();
        server.stop();
    }

    /**
     * Every config targets this test's server at 16 kHz. With pcm, recording comes from
     * MockPcmRecord over a file of those bytes at 16000 Hz with 3200 as its last argument. With
     * null, the caller supplies its own source or uses text or fed audio instead.
     */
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

    /**
     * Starting must return START_WORK_RESULT_WORKING; await then blocks until the session ends and
     * hands the same run back for inspection.
     */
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
        // The first result entry must read "heard N bytes" with N a positive count, so audio
        // reached the server.
        assertTrue(String.valueOf(result), ((String) result.get(0)).matches("heard [1-9]\\d* bytes"));
    }
    @Test
    public void multiSentenceGivesPartialsThenCandidateGroups() throws Exception {
        RecognitionRun run = run(config(VoiceRecognitionConfig.SPEECHMODE_MULTIPLE_SENTENCE,
                RecognitionRun.speech(600, 900, 600)));
        // SPEECH_START is listed twice because two sentences are expected in this audio.
        assertTrue(run.statuses.toString(), run.saw(CLIENT_STATUS_SPEECH_START,
                CLIENT_STATUS_SPEECH_START, CLIENT_STATUS_SPEECH_END, CLIENT_STATUS_FINISH));
        // The first partial update must already hold at least one entry before the final result
        // arrives.
        assertTrue(run.updates.toString(), ((List<?>) run.updates.get(0)).size() > 0);
        List<List<Candidate>> groups = (List<List<Candidate>>) run.result;
        assertTrue(groups.size() > 1);
        // Every group but the last ends in a full-width comma and the last ends in a full-width
        // full stop, so the sentences arrive as separate, ordered groups.
        for (int i = 0; i < groups.size() - 1; i++) {
            assertTrue(groups.get(i).get(0).getWord().matches("\\d+ bytes，"));
        }
        assertTrue(groups.get(groups.size() - 1).get(0).getWord().matches("\\d+ bytes。"));
    }

    @Test
    public void speakFinishEndsRecordingAndStillDeliversTheResult() throws Exception {
        // With no session running, speakFinish is refused with ILLEGAL_STATE.
        assertEquals(SPEAK_FINISH_RESULT_ILLEGAL_STATE, client.speakFinish());
        RecognitionRun run = new RecognitionRun();
        // speakFinish is called from inside the listener at speech start; the ten seconds of
        // speech would otherwise keep recording, so reaching FINISH shows that recording was cut
        // short.
        run.onStatus = status -> {
            if (status == CLIENT_STATUS_SPEECH_START) {
                assertEquals(SPEAK_FINISH_RESULT_OK, client.speakFinish());
            }
        };
        // Speech that would go on for ten seconds.
        assertEquals(START_WORK_RESULT_WORKING, client.startVoiceRecognition(run,
                config(VoiceRecognitionConfig.SPEECHMODE_SINGLE_SENTENCE, RecognitionRun.speech(10000))));
        run.await();
        assertTrue(run.statuses.toString(), run.saw(CLIENT_STATUS_SPEECH_START, CLIENT_STATUS_SPEECH_END,
                NETWORK_STATUS_FINISH, CLIENT_STATUS_FINISH));
        // Cutting recording short still yields exactly one result entry.
        assertEquals(1, ((List<?>) run.result).size());
    }

    @Test
    public void stopCancelsAndReleaseRefusesLaterStarts() throws Exception {
        RecognitionRun run = new RecognitionRun();
        // Calling stopVoiceRecognition from inside the status callback cancels the session while
        // speech is in progress.
        run.onStatus = status -> {
            if (status == CLIENT_STATUS_SPEECH_START) {
                client.stopVoiceRecognition();
            }
        };
        client.startVoiceRecognition(run,
                config(VoiceRecognitionConfig.SPEECHMODE_SINGLE_SENTENCE, RecognitionRun.speech(10000)));
        run.await();
        int seen = run.statuses.size();
        RecognitionRun.idle(1500);
        // indexOf finds the first USER_CANCELED, and it must lie among the last two statuses. For
        // example, with 6 statuses it must be at index 4 or 5, and a missing status gives -1 and
        // fails.
        assertTrue(run.statuses.toString(), run.statuses.indexOf(CLIENT_STATUS_USER_CANCELED) >= seen - 2);
        // The 1.5 seconds of idling must add no statuses after the cancel.
        assertEquals(seen, run.statuses.size());
        // A session cancelled while the user spoke leaves the next one its speech start.
        RecognitionRun next = run(config(VoiceRecognitionConfig.SPEECHMODE_SINGLE_SENTENCE,
                RecognitionRun.speech(300, 1000, 1000)));
        assertTrue(next.statuses.toString(), next.saw(CLIENT_STATUS_SPEECH_START, NETWORK_STATUS_START, CLIENT_STATUS_FINISH));

        // The old client object stays usable as a reference, but after releaseInstance it refuses
        // starts with RELEASED before looking at the audio source.
        VoiceRecognitionClient.releaseInstance();
        assertEquals(START_WORK_RESULT_RELEASED, client.startVoiceRecognition(new RecognitionRun(),
                config(VoiceRecognitionConfig.SPEECHMODE_SINGLE_SENTENCE, null)));
    }

    @Test
    public void startRefusals() throws Exception {
        VoiceRecognitionConfig config = config(VoiceRecognitionConfig.SPEECHMODE_SINGLE_SENTENCE,
                RecognitionRun.speech(10000));
        // A null listener and a null config both give NULL_LISTENER.
        assertEquals(START_WORK_RESULT_NULL_LISTENER, client.startVoiceRecognition(null, config));
        assertEquals(START_WORK_RESULT_NULL_LISTENER, client.startVoiceRecognition(new RecognitionRun(), null));
        RecognitionRun run = new RecognitionRun();
        assertEquals(START_WORK_RESULT_WORKING, client.startVoiceRecognition(run, config));
        // A second start while one is running gives RECOGNITING; the first run is then stopped and
        // awaited so the network check below starts from an idle client.
        assertEquals(START_WORK_RESULT_RECOGNITING, client.startVoiceRecognition(new RecognitionRun(), config));
        client.stopVoiceRecognition();
        run.await();

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the start is refused at once with NET_UNUSABLE.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(START_WORK_RESULT_NET_UNUSABLE, client.startVoiceRecognition(new RecognitionRun(), config));
    }

    @Test
    public void textModeReturnsTheNluResultWithoutRecording() throws Exception {
        // Passing null pcm with a txt parameter makes this a text request: no recording status may
        // appear, the result is NLU JSON whose item array echoes the text, and the first request
        // carries ptc 304.
        VoiceRecognitionConfig config = config(VoiceRecognitionConfig.SPEECHMODE_SINGLE_SENTENCE, null);
        config.enableNLU();
        config.setParam("txt", "北京天气");
        RecognitionRun run = run(config);
        assertTrue(!run.statuses.contains(CLIENT_STATUS_START_RECORDING));
        JSONObject nlu = new JSONObject((String) ((List<?>) run.result).get(0));
        assertEquals("北京天气", nlu.getJSONArray("item").getString(0));
        assertEquals("304", server.requests.get(0).getString("ptc"));
    }

    @Test
    public void externalAudioGoesThroughThePipeToTheServer() throws Exception {
        byte[] pcm = RecognitionRun.speech(800, 1200);
        AtomicLong level = new AtomicLong(-1);
        RecognitionRun run = new RecognitionRun();
        // Records the highest meter reading seen at any status callback; it must end above 50, so
        // the fed audio drives getCurrentDBLevelMeter.
        run.onStatus = status -> level.set(Math.max(level.get(), client.getCurrentDBLevelMeter()));
        feed(pcm, run);
        assertTrue(run.statuses.toString(), run.saw(CLIENT_STATUS_SPEECH_START, CLIENT_STATUS_SPEECH_END,
                CLIENT_STATUS_FINISH));
        byte[] heard = server.lastAudio();
        assertTrue(heard.length > 0);
        // ISO-8859-1 maps each byte to one char, so contains checks that the first 640 bytes the
        // server heard occur byte for byte somewhere in the fed PCM.
        assertTrue(new String(pcm, "ISO-8859-1").contains(new String(heard, 0, 640, "ISO-8859-1")));
        assertTrue("level " + level, level.get() > 50);
    }

    @Test
    public void speakFinishWhileTheAppFeedsStillDeliversTheResult() throws Exception {
        RecognitionRun run = new RecognitionRun();
        run.onStatus = status -> {
            if (status == CLIENT_STATUS_SPEECH_START) {
                assertEquals(SPEAK_FINISH_RESULT_OK, client.speakFinish());
            }
        };
        // This is the fed-audio version of the speakFinish case: the feeder keeps looping, yet the
        // session must still end with one result.
        feed(RecognitionRun.speech(10000), run);
        assertTrue(run.statuses.toString(), run.saw(CLIENT_STATUS_SPEECH_START, CLIENT_STATUS_SPEECH_END,
                NETWORK_STATUS_FINISH, CLIENT_STATUS_FINISH));
        assertEquals(1, ((List<?>) run.result).size());
    }

    /** Runs a single-sentence recognition of app-fed audio: 640 bytes every 20 ms, looping. */
    private void feed(byte[] pcm, RecognitionRun run) throws Exception {
        VoiceRecognitionConfig config = config(VoiceRecognitionConfig.SPEECHMODE_SINGLE_SENTENCE, null);
        config.setUseDefaultAudioSource(false);
        AtomicBoolean feeding = new AtomicBoolean(true);
        Thread feeder = new Thread(() -> {
            // The offset steps by 640 bytes and wraps with the modulo, so the same PCM is fed
            // again until the flag is cleared.
            for (int at = 0; feeding.get(); at = (at + 640) % pcm.length) {
                client.feedAudioBuffer(pcm, at, 640);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // Starting before the feeder thread runs means the session exists before the first buffer
        // is fed.
        assertEquals(START_WORK_RESULT_WORKING, client.startVoiceRecognition(run, config));
        feeder.start();
        try {
            run.await();
        } finally {
            // Runs even if await throws: clearing the flag stops the loop at its next check, the
            // AudioPipe singleton is closed, and join keeps the feeder from outliving the test.
            feeding.set(false);
            AudioPipe.getInstance().close();
            feeder.join();
        }
    }

    @Test
    public void audioDataAndLevelFollowTheRecording() throws Exception {
        VoiceRecognitionConfig config = config(VoiceRecognitionConfig.SPEECHMODE_SINGLE_SENTENCE,
                RecognitionRun.speech(500, 1000));
        // With voice power disabled, the meter must read 0 during every AUDIO_DATA callback.
        config.enableVoicePower(false);
        List<Object> audio = new java.util.ArrayList<Object>();
        // The override passes every status on to super, so the run still records it and await can
        // end.
        RecognitionRun run = new RecognitionRun() {
            @Override
            public void onClientStatusChange(int status, Object obj) {
                if (status == CLIENT_STATUS_AUDIO_DATA) {
                    audio.add(obj);
                    assertEquals(0, client.getCurrentDBLevelMeter());
                }
                super.onClientStatusChange(status, obj);
            }
        };
        client.startVoiceRecognition(run, config);
        run.await();
        assertTrue(audio.size() > 0);
        byte[] first = (byte[]) audio.get(0);
        // The data must be non-empty and of even length, that is, whole 16-bit samples.
        assertTrue(first.length > 0 && first.length % 2 == 0);
    }

    @Test
    public void beginAndEndTonesAroundRecording() throws Exception {
        // A begin tone that cannot be played holds back no audio.
        VoiceRecognitionConfig unplayable = config(VoiceRecognitionConfig.SPEECHMODE_SINGLE_SENTENCE,
                RecognitionRun.speech(300, 1000));
        // No media info is registered for 7003, so this begin tone cannot play; the session must
        // still reach speech start and finish.
        unplayable.enableBeginSoundEffect(7003);
        RecognitionRun first = run(unplayable);
        assertTrue(first.statuses.toString(), first.saw(CLIENT_STATUS_SPEECH_START, CLIENT_STATUS_FINISH));
        // Lets the first session settle before media info is registered for the next one.
        RecognitionRun.idle(500);

        // Registers 7001 and 7002 as android.resource URIs of this package; MediaInfo(50, 0) gives
        // each a 50 ms duration and no preparation delay.
        for (int id : new int[] {7001, 7002}) {
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id),
                    new ShadowMediaPlayer.MediaInfo(50, 0));
        }
        VoiceRecognitionConfig config = config(VoiceRecognitionConfig.SPEECHMODE_SINGLE_SENTENCE, null);
        // Audio recorded while the begin tone plays is dropped: the speech comes after it.
        AtomicBoolean toneDone = new AtomicBoolean();
        config.setMockRecord(new MockPcmRecord(RecognitionRun.file(RecognitionRun.speech(300, 1000)),
                16000, 3200) {
            @Override
            public int read(short[] data, int offset, int size) {
                // Until the begin tone has ended, each read returns a full buffer of zeros after 2
                // ms, so the speech is read only after the tone.
                if (toneDone.get()) {
                    return super.read(data, offset, size);
                }
                Arrays.fill(data, offset, offset + size, (short) 0);
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return -1;
                }
                return size;
            }
        });
        config.enableBeginSoundEffect(7001);
        config.enableEndSoundEffect(7002);
        // The end tone ends before the answer, or FINISH would come first.
        server.delayMillis = 300;
        RecognitionRun run = new RecognitionRun();
        // compareAndSet(false, …) latches: once BEGIN_TONE_END sets true, the expected false no
        // longer matches and later statuses cannot reset it.
        run.onStatus = status -> toneDone.compareAndSet(false, status == CLIENT_STATUS_PLAY_BEGINE_TONE_END);
        client.startVoiceRecognition(run, config);
        run.await();
        assertTrue(run.statuses.toString(), run.saw(CLIENT_STATUS_PLAY_BEGINE_TONE_START,
                CLIENT_STATUS_PLAY_BEGINE_TONE_END, CLIENT_STATUS_SPEECH_START, CLIENT_STATUS_SPEECH_END,
                CLIENT_STATUS_PLAY_END_TONE_START, CLIENT_STATUS_PLAY_END_TONE_END));
    }

    @Test
    public void silenceGivesNoSpeechError() throws Exception {
        // Two zero bytes, one silent sample, must end in ERROR_CLIENT with ERROR_CLIENT_NO_SPEECH.
        RecognitionRun run = run(config(VoiceRecognitionConfig.SPEECHMODE_SINGLE_SENTENCE, new byte[2]));
        assertEquals(ERROR_CLIENT, run.errorType);
        assertEquals(ERROR_CLIENT_NO_SPEECH, run.errorCode);
    }

    @Test
    public void serverErrNoGivesTheMatchingServerError() throws Exception {
        int[] codes = {ERROR_SERVER_PARAMETER_ERROR, ERROR_SERVER_BACKEND_ERROR,
                ERROR_SERVER_RECOGNITION_ERROR, ERROR_SERVER_INVALID_APP_NAME,
                ERROR_SERVER_SPEECH_QUALITY_ERROR, ERROR_SERVER_SPEECH_TOO_LONG};
        for (int i = 0; i < codes.length; i++) {
            // Trace: i = 0 gives err_no -3001 and must map to PARAMETER_ERROR, and i = 5 gives
            // -3006 and must map to SPEECH_TOO_LONG, so the six codes follow err_no in order.
            server.errNo = -3001 - i;
            RecognitionRun run = run(config(VoiceRecognitionConfig.SPEECHMODE_SINGLE_SENTENCE,
                    RecognitionRun.speech(300, 1000)));
            assertEquals(ERROR_SERVER, run.errorType);
            assertEquals(codes[i], run.errorCode);
            // Answers to the run's other chunks are not tied to it: let them pass first.
            RecognitionRun.idle(500);
        }
    }

    @Test
    public void unreachableServerGivesConnectError() throws Exception {
        VoiceRecognitionConfig config = config(VoiceRecognitionConfig.SPEECHMODE_SINGLE_SENTENCE,
                RecognitionRun.speech(300, 1000));
        // The config already holds this server's URL, so stopping the server leaves the session
        // pointed at an address with nothing listening.
        server.stop();
        RecognitionRun run = run(config);
        assertEquals(ERROR_NETWORK_CONNECT_ERROR, run.errorCode);
    }

    @Test
    public void multiSentenceErrorAfterPartialResultsFinishesWithThem() throws Exception {
        // -3003 maps to RECOGNITION_ERROR in the single-sentence case, but here it must not reach
        // the listener: errorCode stays 0 and the partial groups form the result.
        server.errNo = -3003;
        RecognitionRun run = run(config(VoiceRecognitionConfig.SPEECHMODE_MULTIPLE_SENTENCE,
                RecognitionRun.speech(600, 900, 600)));
        assertEquals(0, run.errorCode);
        assertTrue(((List<?>) run.result).size() > 0);
    }

    @Test
    public void tokenIsSentAndDroppedOnInvalidApp() throws Exception {
        TokenServer.start();
        client.setTokenApis("api-key", "secret-key");
        run(config(VoiceRecognitionConfig.SPEECHMODE_SINGLE_SENTENCE, RecognitionRun.speech(300, 1000)));
        // The tok field of the first request carries the token fetched with the keys set above.
        String token = server.requests.get(0).getString("tok");
        assertTrue(token, token.startsWith("token-"));

        // -3004 gives INVALID_APP_NAME; the later request must carry a fresh token, so this error
        // drops the cached one.
        server.errNo = -3004;
        RecognitionRun failed = run(config(VoiceRecognitionConfig.SPEECHMODE_SINGLE_SENTENCE,
                RecognitionRun.speech(300, 1000)));
        assertEquals(ERROR_SERVER_INVALID_APP_NAME, failed.errorCode);
        server.errNo = 0;
        // Cleared so that index 0 below is the first request of the next run.
        server.requests.clear();
        run(config(VoiceRecognitionConfig.SPEECHMODE_SINGLE_SENTENCE, RecognitionRun.speech(300, 1000)));
        String next = server.requests.get(0).getString("tok");
        assertTrue(next.startsWith("token-") && !next.equals(token));
    }

    @Test
    public void nluRequestsCarryLocationCookieAndUserAgent() throws Exception {
        // Cookies are cleared first so that the checked cookie can only come from this test's
        // location.
        CookieManager.getInstance().removeAllCookie();
        BDLocation location = new BDLocation();
        location.setLocType(BDLocation.TypeGpsLocation);
        location.setLongitude(121.5);
        location.setLatitude(31.2);
        client.updateLocaiton(location);
        client.setBrowserUa("TestBrowser/1.0");
        VoiceRecognitionConfig config = config(VoiceRecognitionConfig.SPEECHMODE_SINGLE_SENTENCE,
                RecognitionRun.speech(300, 1000));
        config.enableNLU();
        run(config);
        JSONObject first = null;
        // Picks the request whose idx is "1"; if there is none, first stays null and the getString
        // below throws.
        for (JSONObject request : server.requests) {
            if ("1".equals(request.getString("idx"))) {
                first = request;
            }
        }
        assertEquals("TestBrowser/1.0", first.getString("bua"));
        assertTrue(first.getString("cok"), first.getString("cok").contains("H_LOC_APP="));
        // Longitude and latitude appear with six decimals joined by an underscore: 121.5 and 31.2
        // become 121.500000_31.200000.
        assertTrue(first.getString("cok"), first.getString("cok").contains("121.500000_31.200000"));
    }

    @Test
    public void bluetoothStartsScoFirstAndNeedsThePermission() throws Exception {
        VoiceRecognitionConfig config = config(VoiceRecognitionConfig.SPEECHMODE_SINGLE_SENTENCE,
                RecognitionRun.speech(300, 1000));
        config.setUseBlueTooth(true);
        // Without the BLUETOOTH permission, asking for Bluetooth fails the session with
        // ERROR_BLUETOOTH_UNAVAILABLE.
        RecognitionRun refused = run(config);
        assertEquals(ERROR_BLUETOOTH_UNAVAILABLE, refused.errorCode);

        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothHeadset headset = BluetoothScoControllerTest.connectedHeadset(device);
        // The property selects the headset controller for this run; finally clears it so other
        // tests never see it.
        System.setProperty("bdspeech.sco.controller", "headset");
        try {
            AtomicBoolean linkedAtStart = new AtomicBoolean();
            config = config(VoiceRecognitionConfig.SPEECHMODE_SINGLE_SENTENCE, null);
            config.setMockRecord(new MockPcmRecord(RecognitionRun.file(RecognitionRun.speech(300, 1000)),
                    16000, 3200) {
                @Override
                public void startRecording() {
                    // Records whether headset audio was already connected when recording began; it
                    // must be true, so SCO is set up before startRecording.
                    linkedAtStart.set(headset.isAudioConnected(device));
                    super.startRecording();
                }
            });
            config.setUseBlueTooth(true);
            RecognitionRun run = run(config);
            assertTrue(linkedAtStart.get());
            // The last status must be FINISH, so nothing, the SCO teardown included, reports after
            // the result.
            assertEquals(CLIENT_STATUS_FINISH, (int) run.statuses.get(run.statuses.size() - 1));
        } finally {
            System.clearProperty("bdspeech.sco.controller");
        }
    }

    @Test
    public void fileAudioRecordFeedsRecognitionTheSameWay() throws Exception {
        VoiceRecognitionConfig config = config(VoiceRecognitionConfig.SPEECHMODE_SINGLE_SENTENCE, null);
        // Same file, rate and 3200 as MockPcmRecord, so both recorders must produce the same
        // status sequence.
        config.setMockRecord(new FileAudioRecord(RecognitionRun.file(RecognitionRun.speech(300, 1000)),
                16000, 3200));
        RecognitionRun run = run(config);
        assertTrue(run.statuses + " " + run.errorCode, run.saw(CLIENT_STATUS_SPEECH_START, CLIENT_STATUS_SPEECH_END, CLIENT_STATUS_FINISH));
    }
}
