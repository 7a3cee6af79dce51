package com.baidu.voicerecognition.android;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Shadows;

/**
 * Records what a recognition reports, as an app's listener sees it, and runs the main looper
 * until it ends.
 */
class RecognitionRun implements VoiceRecognitionClient.VoiceClientStatusChangeListener {
    final List<Integer> statuses = Collections.synchronizedList(new ArrayList<Integer>());
    final List<Object> updates = Collections.synchronizedList(new ArrayList<Object>());
    volatile Object result;
    volatile int errorType;
    volatile int errorCode;
    volatile boolean ended;
    /** Runs on the main thread at each status, before it is recorded. */
    java.util.function.IntConsumer onStatus = status -> { };

    @Override
    public void onClientStatusChange(int status, Object obj) {
        statuses.add(status);
        onStatus.accept(status);
        if (status == VoiceRecognitionClient.CLIENT_STATUS_UPDATE_RESULTS) {
            updates.add(obj);
        } else if (status == VoiceRecognitionClient.CLIENT_STATUS_FINISH) {
            result = obj;
            ended = true;
        } else if (status == VoiceRecognitionClient.CLIENT_STATUS_ERROR
                || status == VoiceRecognitionClient.CLIENT_STATUS_USER_CANCELED) {
            ended = true;
        }
    }

    @Override
    public void onNetworkStatusChange(int status, Object obj) {
        statuses.add(status);
    }

    @Override
    public void onError(int type, int code) {
        errorType = type;
        errorCode = code;
    }

    /** Runs the main looper until the recognition ends. */
    RecognitionRun await() {
        long deadline = System.currentTimeMillis() + 30000;
        while (!ended && System.currentTimeMillis() < deadline) {
            idle(10);
        }
        assertTrue("recognition did not end: " + statuses, ended);
        return this;
    }

    /** Runs the main looper until no recorder thread is left, which a recorder may wait on. */
    static void awaitRecorders() {
        for (int i = 0; i < 500 && recorderAlive(); i++) {
            idle(10);
        }
    }

    private static boolean recorderAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("VoiceRecordThread") && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    static void idle(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Whether the statuses hold these in this order, others between them allowed. */
    boolean saw(int... expected) {
        int at = 0;
        synchronized (statuses) {
            for (int status : statuses) {
                if (at < expected.length && status == expected[at]) {
                    at++;
                }
            }
        }
        return at == expected.length;
    }

    /** 16 kHz 16-bit PCM: for each pair, that many ms of a loud tone, then that many of silence. */
    static byte[] speech(int... millis) {
        int samples = 0;
        for (int ms : millis) {
            samples += ms * 16;
        }
        byte[] pcm = new byte[samples * 2];
        int at = 0;
        for (int part = 0; part < millis.length; part++) {
            for (int i = 0; i < millis[part] * 16; i++, at++) {
                short value = part % 2 == 0 ? (short) (8000 * Math.sin(i * 0.3)) : 0;
                pcm[2 * at] = (byte) value;
                pcm[2 * at + 1] = (byte) (value >> 8);
            }
        }
        return pcm;
    }

    static String file(byte[] pcm) throws IOException {
        File file = File.createTempFile("speech", ".pcm");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pcm);
        }
        return file.getPath();
    }
}
