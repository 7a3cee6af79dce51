/*
 * Drives ExampleActivity end to end under Robolectric. It writes a temporary PCM file, starts a
 * RecognitionServer, and launches the activity with the file path and the server URL as intent
 * extras. It then polls the activity's TextView until the text mentions a result or an error, or
 * until 30 seconds pass. Each poll both runs due main-looper tasks and sleeps, so callbacks and
 * real background threads both make progress. Finally it prints the screen text and stops the
 * activity and the server.
 */
package com.baidu.voicerecognition.example;

import android.os.Looper;
import android.widget.TextView;

import com.baidu.voicerecognition.android.stub.RecognitionServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example under Robolectric against the recognition server stand-in, on a PCM file of
 * half a second of tone and a second of silence, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        RecognitionServer server = new RecognitionServer();
        File pcm = File.createTempFile("example", ".pcm");
        pcm.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(pcm)) {
            // 16000 × 3 bytes is 24000 16-bit samples, or 1.5 s at 16 kHz; only the first 8000
            // samples (0.5 s) are filled, and the rest stays zero.
            byte[] data = new byte[16000 * 3];
            for (int i = 0; i < 8000; i++) {
                // A step of 0.3 radians per sample repeats every 2π/0.3 ≈ 20.9 samples, about 764
                // Hz at 16 kHz, with a peak of 8000.
                short value = (short) (8000 * Math.sin(i * 0.3));
                // Little-endian order: the low byte comes first, then the high byte taken by the
                // arithmetic shift.
                data[2 * i] = (byte) value;
                data[2 * i + 1] = (byte) (value >> 8);
            }
            out.write(data);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("server", server.url()).putExtra("pcm", pcm.getPath());
        // setup() moves the activity through create, start and resume, so recognition has already
        // been started when it returns.
        ActivityController<ExampleActivity> controller =
                Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        String shown = "";
        long deadline = System.currentTimeMillis() + 30000;
        // (?s) lets . cross the line breaks that show adds. A missing file prints neither word, so
        // in that case the loop waits for the deadline.
        while (System.currentTimeMillis() < deadline
                && !(shown = text(controller.get())).matches("(?s).*(result|error).*")) {
            // Runs the main-looper tasks that fall due within the next 10 ms of the looper's
            // clock; the sleep then gives background threads real time.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        System.out.println("The example's screen shows:\n" + shown);
        // Destroying the activity calls onDestroy, which releases the shared client before the
        // server is stopped.
        controller.destroy();
        server.stop();
    }

    private static String text(ExampleActivity activity) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        // setContentView(screen) makes the TextView the first child of the content frame.
        return ((TextView) content.getChildAt(0)).getText().toString();
    }
}
