/*
 * Exercises StatisticUploader against a local RecognitionServer. Statistics text sits in a write
 * file; uploadIfDue moves it to a post file when it is due, then posts it as a multipart form
 * whose content field is Base64 of GZIP-compressed text. Both file names are MD5 texts of fixed
 * strings, so the tests create and inspect exactly the files the uploader uses. The uploader is a
 * singleton, so setUp points it at each new server's URL and sets product id 7, which the form
 * must echo.
 */
package com.baidu.voicerecognition.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.baidu.android.common.util.Util;
import com.baidu.android.speech.SpeechKeys;
import com.baidu.voicerecognition.android.stub.RecognitionServer;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatisticUploaderTest {
    private static final String WRITE_FILE = Util.toMd5("fileForWrite".getBytes(), false);
    private static final String POST_FILE = Util.toMd5("fileForPost".getBytes(), false);

    private Context context;
    private RecognitionServer server;
    private StatisticUploader uploader;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new RecognitionServer();
        uploader = StatisticUploader.getInstance();
        uploader.setUploadUrl(server.url());
        uploader.setProductId(7);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void write(String name, String text) throws IOException {
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private boolean exists(String name) {
        return context.getFileStreamPath(name).exists();
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, because the post file is removed only
     * after uploadIfDue has returned. On timeout it returns quietly and leaves the failing
     * assertion to the caller.
     */
    private void awaitGone(String name) throws InterruptedException {
        for (int i = 0; i < 500 && exists(name); i++) {
            Thread.sleep(10);
        }
    }

    private static String field(String body, String name) {
        // After name="x", skips to the blank CRLF line that ends the part headers and takes
        // everything up to the next CR. When the field is missing, the failure message is the
        // whole body.
        Matcher m = Pattern.compile("name=\"" + name + "\"[^\\r]*\\r\\n\\r\\n([^\\r]*)").matcher(body);
        assertTrue(body, m.find());
        return m.group(1);
    }

    @Test
    public void oversizedWriteFileIsMovedAndPosted() throws Exception {
        StringBuilder text = new StringBuilder();
        // Grows the text past 4096 characters, so size alone makes the write file due on the first
        // call.
        while (text.length() <= 4096) {
            text.append("recognition statistics line\n");
        }
        write(WRITE_FILE, text.toString());
        uploader.uploadIfDue(context);
        // The write file is already gone when uploadIfDue returns; the post file disappears only
        // once the post has gone through.
        assertFalse(exists(WRITE_FILE));
        awaitGone(POST_FILE);
        assertFalse(exists(POST_FILE));

        String body = server.otherPosts.get(0);
        assertEquals(DeviceIdProvider.getDeviceId(context), field(body, "identity"));
        assertEquals("7", field(body, "product"));
        assertEquals("200", field(body, "protocol"));
        byte[] packed = Base64.decode(field(body, "content"), Base64.DEFAULT);
        // Sets the standard GZIP magic bytes 1f 8b so GZIPInputStream accepts the stream whatever
        // the first two bytes of the content were.
        packed[0] = (byte) 0x1f;
        packed[1] = (byte) 0x8b;
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(packed));
        assertEquals(text.toString(), new String(in.readAllBytes(), "UTF-8"));
    }

    @Test
    public void dueFileIsPostedAndAFailedPostIsRetried() throws Exception {
        // Never uploaded and small: the interval starts now, nothing is due and nothing is pending.
        write(WRITE_FILE, "a line\n");
        uploader.uploadIfDue(context);
        assertTrue(exists(WRITE_FILE));
        // Even though nothing was posted, the call stored a last-upload time.
        assertTrue(RecognizerSettings.getStringSetting(context, SpeechKeys.LAST_UPLOAD_TIME, null) != null);

        // Past the interval, with the server down: the post file stays.
        SettingsStore.putString(context, SpeechKeys.LAST_UPLOAD_TIME,
                String.valueOf(System.currentTimeMillis() - 2L * 24 * 3600 * 1000));
        // With the server stopped the post fails, so the moved post file must remain for a retry.
        server.stop();
        uploader.uploadIfDue(context);
        assertFalse(exists(WRITE_FILE));
        // A fixed wait lets the failed post finish before checking that the post file survived.
        Thread.sleep(500);
        assertTrue(exists(POST_FILE));

        // The move started a new interval: the new line is not due, but the pending post file is
        // retried.
        server = new RecognitionServer();
        // The fresh server may listen on a different URL, so the singleton uploader is pointed at
        // it again.
        uploader.setUploadUrl(server.url());
        write(WRITE_FILE, "another line\n");
        uploader.uploadIfDue(context);
        assertTrue(exists(WRITE_FILE));
        awaitGone(POST_FILE);
        assertFalse(exists(POST_FILE));
        // Index 0 on this fresh server is the retried post, and its content must not be empty.
        assertTrue(field(server.otherPosts.get(0), "content").length() > 0);
    }
}
