/*
 * Recognizes one utterance from a PCM file instead of the microphone and logs each stage to a
 * TextView. onCreate builds a single-sentence, 16 kHz config, takes the server URL and the file
 * path from the launching intent, and installs a FileAudioRecord as the mock recorder. It then
 * starts the shared VoiceRecognitionClient with this activity as listener. The client reports
 * through the three callbacks, each of which appends one line through show, and onDestroy releases
 * the shared client.
 */
package com.baidu.voicerecognition.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.baidu.voicerecognition.android.FileAudioRecord;
import com.baidu.voicerecognition.android.VoiceRecognitionClient;
import com.baidu.voicerecognition.android.VoiceRecognitionConfig;

import java.io.FileNotFoundException;

/**
 * Recognizes one sentence from a PCM file (16 kHz, 16-bit mono) and shows the statuses and the
 * result. The intent carries the file ("pcm") and the server's URL ("server").
 */
public class ExampleActivity extends Activity
        implements VoiceRecognitionClient.VoiceClientStatusChangeListener {
    private TextView screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = new TextView(this);
        setContentView(screen);

        VoiceRecognitionConfig config = new VoiceRecognitionConfig();
        config.setSpeechMode(VoiceRecognitionConfig.SPEECHMODE_SINGLE_SENTENCE);
        config.setSampleRate(VoiceRecognitionConfig.SAMPLE_RATE_16K);
        // getStringExtra gives null when the intent lacks the extra, and that value is handed to
        // the config unchanged.
        config.setServerUrl(getIntent().getStringExtra("server"));
        try {
            // The mock recorder must be in the config before startVoiceRecognition receives it;
            // 16000 and 3200 are passed as they stand.
            config.setMockRecord(new FileAudioRecord(getIntent().getStringExtra("pcm"), 16000, 3200));
        } catch (FileNotFoundException e) {
            show("no such file: " + e.getMessage());
            // Returning here means recognition is never started, so no callbacks follow and only
            // this line is shown.
            return;
        }
        int started = VoiceRecognitionClient.getInstance(getApplicationContext())
                .startVoiceRecognition(this, config);
        // The start call's int result is shown as is, without being interpreted.
        show("start: " + started);
    }

    @Override
    protected void onDestroy() {
        // Releases the shared client ahead of the superclass teardown; this also runs when
        // onCreate returned early.
        VoiceRecognitionClient.releaseInstance();
        super.onDestroy();
    }

    private void show(String line) {
        // Each call adds one line and earlier lines stay, so the screen is a log in call order.
        screen.append(line + "\n");
    }

    @Override
    public void onClientStatusChange(int status, Object obj) {
        switch (status) {
            case VoiceRecognitionClient.CLIENT_STATUS_START_RECORDING:
                show("recording");
                break;
            case VoiceRecognitionClient.CLIENT_STATUS_SPEECH_START:
                show("speech start");
                break;
            case VoiceRecognitionClient.CLIENT_STATUS_SPEECH_END:
                show("speech end");
                break;
            case VoiceRecognitionClient.CLIENT_STATUS_FINISH:
                // String concatenation shows a null obj as "null".
                show("result: " + obj);
                break;
            default:
                break;
        }
    }

    @Override
    public void onNetworkStatusChange(int status, Object obj) {
        // Every status other than NETWORK_STATUS_START is shown as "network finish".
        show(status == VoiceRecognitionClient.NETWORK_STATUS_START ? "network start" : "network finish");
    }

    @Override
    public void onError(int type, int code) {
        // type is ignored and only code is shown, in lowercase hex: 255 gives "error: 0xff", and a
        // negative code shows as its 32-bit two's complement.
        show("error: 0x" + Integer.toHexString(code));
    }
}
