/*
 * Uploads locally collected statistics to a configured server. Records build up in a write file;
 * uploadIfDue moves it into a post file when it grows too large or the upload interval has passed.
 * A background thread then encodes the post file and sends it as a multipart POST. The post file
 * is deleted only after a 200 reply, so a failed upload is retried on a later uploadIfDue, and
 * uploads are serialized on the shared instance.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.text.TextUtils;

import android.util.Base64;

import com.baidu.android.common.logging.Log;
import com.baidu.android.common.net.ConnectManager;
import com.baidu.android.common.net.ProxyHttpClient;
import com.baidu.android.common.util.Util;
import com.baidu.android.speech.SpeechConfig;
import com.baidu.android.speech.SpeechKeys;
import com.baidu.android.speech.StatisticFiles;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

final class StatisticUploader
{

    private StatisticUploader()
    {
        // These defaults are overwritten by the SpeechConfig values below.
        maxFileSize = 4096;
        uploadIntervalMs = 24 * 3600 * 1000;
        productId = 1;
        SpeechConfig config = SpeechConfig.getInstance();
        maxFileSize = config.getStatisticMaxFileSize();
        uploadIntervalMs = config.getStatisticUploadInterval();
        uploadUrl = config.getStatisticUrl();
    }

    public static StatisticUploader getInstance()
    {
        // Created on the first call and reused afterwards.
        if (instance == null)
        {
            instance = new StatisticUploader();
        }
        return instance;
    }

    /**
     * lastUploadTime holds the stored last-upload time. With no stored value the interval starts now,
     * and each rotation starts it again. The write file is rotated when it exceeds maxFileSize, or
     * when it is non-empty and the interval has passed. Otherwise only a pending post file is
     * retried.
     */
    public final void uploadIfDue(final Context context)
    {
        long currentTime = System.currentTimeMillis();
        // A missing stored value defaults to now; a stored value that is not a number makes
        // parseLong throw out of this method.
        long lastUploadTime = Long.parseLong(RecognizerSettings.getStringSetting(context, SpeechKeys.LAST_UPLOAD_TIME, String.valueOf(currentTime)));
        if (lastUploadTime == currentTime) {
            // Equal when nothing was stored, so the first call records now as the start of the
            // first interval.
            SettingsStore.putString(context, SpeechKeys.LAST_UPLOAD_TIME, String.valueOf(currentTime));
        }
        long actualFileSize = StatisticFiles.getFileSize(context, WRITE_FILE_NAME);
        if (DEBUG)
        {
            Log.v("StatisticProcessor", "file size" + actualFileSize);
        }
        // With maxFileSize 4096 and a one-day interval, a 5000-byte file rotates at once, a
        // 100-byte file rotates once a day has passed, and an empty file never rotates.
        if (actualFileSize <= maxFileSize && (currentTime - lastUploadTime < uploadIntervalMs || actualFileSize <= 0L))
        {
            if (StatisticFiles.fileExists(context, POST_FILE_NAME))
            {
                uploadInBackground(context);
            }
            return;
        }
        // An older pending post file is dropped before the write file takes its place.
        StatisticFiles.deleteFile(context, POST_FILE_NAME);
        StatisticFiles.moveFile(context, WRITE_FILE_NAME, POST_FILE_NAME);
        SettingsStore.putString(context, SpeechKeys.LAST_UPLOAD_TIME, String.valueOf(currentTime));
        uploadInBackground(context);
    }

    private void uploadInBackground(final Context context)
    {
        Thread thread = new Thread(new Runnable() {
            public final void run() {
                // The instance lock keeps two upload threads from reading and posting the same
                // file at once.
                synchronized (StatisticUploader.this) {
                    try {
                        String contentsStr = StatisticFiles
                                .readFile(context, POST_FILE_NAME);
                        // A missing or empty post file ends the thread without posting.
                        if (TextUtils.isEmpty(contentsStr))
                            return;
                        if (DEBUG)
                            Log.i("StatisticProcessor",
                                    "should up load user data, perparing:" + contentsStr);

                        byte[] rawdata = PayloadEncoder.encode(contentsStr.getBytes("utf-8"));
                        // The first two header bytes are replaced before encoding.
                        rawdata[0] = -123;
                        rawdata[1] = -117;
                        String b64data = Base64.encodeToString(rawdata,
                                Base64.DEFAULT);
                        // Strips the line breaks Base64.DEFAULT inserts, and any other whitespace,
                        // so the payload is one unbroken string.
                        Pattern p = Pattern.compile("\\s*|\t|\r|\n");
                        Matcher m = p.matcher(b64data);
                        b64data = m.replaceAll("");
                        if (DEBUG)
                            Log.i("StatisticProcessor", b64data);

                        // Deleting only on success leaves the file in place for the next attempt.
                        if (postData(b64data.getBytes("utf-8"),
                                context))
                            StatisticFiles.deleteFile(context,
                                    POST_FILE_NAME);
                    } catch (UnsupportedEncodingException e) {
                        if (DEBUG) {
                            Log.e("StatisticProcessor", e.toString());
                        }
                    }
                }
            }
        });
        thread.setName("PostStatisticThread");
        thread.start();
    }

    private boolean postData(byte[] contents, Context context)
    {
        String url = uploadUrl;
        if (DEBUG)
        {
            Log.v("StatisticProcessor", "user data url:    " + url);
        }
        // The multipart body is built by hand: each field begins with CRLF, two dashes and this
        // boundary, and endLine is the closing delimiter, that is two dashes, the boundary and two
        // trailing dashes.
        String boundary = "--BD**VR++LIB";
        String endLine = "\r\n----BD**VR++LIB--\r\n";
        String identity = DeviceIdProvider.getDeviceId(context);
        ByteArrayBuffer buffer = new ByteArrayBuffer(8192);
        buffer.clear();
        StringBuilder bodySb = new StringBuilder();
        Formatter f = new Formatter(bodySb, Locale.US);
        f.format("\r\n--" + boundary + "\r\n"
            + "Content-Disposition: form-data; name=\"%s\"\r\n\r\n%s", "identity", identity);
        f.format("\r\n--" + boundary + "\r\n"
            + "Content-Disposition: form-data; name=\"%s\"\r\n\r\n%s", "product", productId);
        f.format("\r\n--" + boundary + "\r\n"
            + "Content-Disposition: form-data; name=\"%s\"\r\n\r\n%s", "protocol", 200);
        // This header ends the field list; the encoded statistics follow directly, then endLine.
        bodySb.append("\r\n--" + boundary + "\r\n"
            + "Content-Disposition: form-data; name=\"content\"; Content-Type: audio/x-wav\r\n\r\n");
        byte[] fields = bodySb.toString().getBytes();
        buffer.append(fields, 0, fields.length);
        if (contents != null)
        {
            buffer.append(contents, 0, contents.length);
        }
        byte[] endArray = endLine.getBytes();
        buffer.append(endArray, 0, endArray.length);
        if (DEBUG)
        {
            Log.v("StatisticProcessor", new String(buffer.toByteArray()));
        }
        ByteArrayEntity entity = new ByteArrayEntity(buffer.toByteArray());
        entity.setContentType("multipart/form-data; boundary=" + boundary);
        long totalSize = entity.getContentLength();
        ConnectManager params = new ConnectManager(context);
        ProxyHttpClient httpClient = new ProxyHttpClient(context, params);
        // Connection timeout 30 s, read timeout 60 s.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);
        if (DEBUG)
        {
            Log.i("StatisticProcessor", "statisticSize:" + contents.length + "|timeout:" + 30000 + "ms|totalsize:" + totalSize);
        }
        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(entity);
        try
        {
            HttpResponse response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only status 200 counts as success; the response body is read just for logging.
            if (statusCode == 200)
            {
                HttpEntity resEntity = response.getEntity();
                String result = EntityUtils.toString(resEntity, "utf-8");
                if (DEBUG)
                {
                    Log.i("StatisticProcessor", "serverreturn" + result);
                }
                return true;
            }
            if (DEBUG)
            {
                Log.w("StatisticProcessor", "statusCode:" + statusCode);
            }
        } catch (ClientProtocolException e)
        {
            if (DEBUG)
            {
                Log.d("StatisticProcessor", "ClientProtocolException", e);
            }
        } catch (IOException e)
        {
            if (DEBUG)
            {
                Log.d("StatisticProcessor", "IOException", e);
            }
        } finally {
        	// The client is closed on every path, including exceptions.
        	httpClient.close();
        }
        // Any other status or I/O failure returns false, leaving the post file for a retry.
        return false;
    }

    public final void setProductId(int productId)
    {
        this.productId = productId;
    }

    public final void setUploadUrl(String url)
    {
        uploadUrl = url;
    }

    private static StatisticUploader instance;
    private static final String POST_FILE_NAME = Util.toMd5("fileForPost".getBytes(), false);
    private static final String WRITE_FILE_NAME = Util.toMd5("fileForWrite".getBytes(), false);
    private static final boolean DEBUG = SpeechConfig.getInstance().isDebug();
    private int maxFileSize;
    private int uploadIntervalMs;
    private int productId;
    private String uploadUrl;

}
