package com.baidu.voicerecognition.android;

import android.annotation.SuppressLint;
import android.content.Context;

import com.baidu.android.common.net.ConnectManager;
import com.baidu.android.common.net.ProxyHttpClient;

import java.io.IOException;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A data uploader to upload binary data of a contacts list to the speech recognition backend.
 * The upload runs in a background thread and its result is reported to a
 * {@link DataUploaderListener}.
 */
public class DataUploader implements NoProGuard {

    // success
    public static final int SERVER_RESPONSE_SUCCEED = 0;
    // network error
    public static final int ERROR_NETWORK_CONNECT_ERROR = 1;
    // server response not json format or format error
    public static final int ERROR_RESPONSE_PARSE_ERROR = 2;

    private DataUploaderListener listener;
    private Context context;
    private String serverUrl = ClientDefaults.defaultInputUrl;
    private int productId = VoiceRecognitionConfig.multipleSentenceType;
    private boolean productIdSet = false;

    private UploadTask uploadTask;

    public DataUploader(Context context) {
        this.context = context;
    }

    /**
     * Set a data uploader listener for handling the result of the upload operation. It should be
     * set before calling [uploadContactsData] to be used by that upload.
     *
     * @param l A DataUploaderListener receiving the upload result.
     */
    public void setDataUploaderListener(DataUploaderListener listener) {
        this.listener = listener;
    }

    /**
     * Set a backend url for the data to be uploaded to. This method should be called before
     * calling [uploadContactsData].
     *
     * @param url Backend service url for data to be uploaded.
     */
    public void setServerURL(String url) {
        this.serverUrl = url;
    }

    /**
     * Set your product ID. Once set, the request carries the app's package name instead of an
     * access token. This method should be called before calling [uploadContactsData].
     *
     * @param id The product ID to identify different products.
     */
    public void setProductID(int id) {
        this.productId = id;
        this.productIdSet = true;
    }

    /**
     * Set the API Key and Secret Key of your account. This method should be called before
     * calling [uploadContactsData].
     *
     * @param key    the API Key string for your account.
     * @param secret the Secret Key string for your account.
     */
    public void setApiKey(String key, String secret) {
        TokenManager.getInstance(context).setCredentials(key, secret);
    }

    /**
     * Upload binary data of contacts list. The passed in data will be uploaded immediately on
     * call of this method by creating a new thread. If an upload is in progress then it will
     * cancel the last uploading task and start another uploading task.
     *
     * @param payload The binary data.
     */
    @SuppressLint("NewApi")
    public void uploadContactsData(byte[] payload) {
        // Cancelling first means a replaced upload never reports to the listener unless it has
        // already finished. Only the newest task is tracked.
        cancelUpload();
        // The task takes the listener and server URL now, so later setters affect only the next
        // upload. productId and productIdSet are read later, when the thread builds the body.
        uploadTask = new UploadTask(context, payload, listener);
        uploadTask.start();
    }

    /**
     * Cancel data uploading. A cancelled upload does not report a result to the listener.
     */
    public void cancelUpload() {
        if (uploadTask != null) {
            uploadTask.cancel();
            uploadTask = null;
        }
    }

    private class UploadResult {
        public Integer errNo;
    }

    private class UploadTask extends Thread {
        private Context context;
        private String responseText = "no response";
        private HttpPost request;
        private byte[] payload;
        private DataUploaderListener listener;
        private volatile boolean cancelled;
        private UploadResult result;

        public UploadTask(Context context, byte[] payload, DataUploaderListener listener) {
            this.context = context;
            this.payload = payload;
            request = new HttpPost(serverUrl);
            this.listener = listener;
        }

        @Override
        public void run() {
            request.setEntity(buildRequestEntity());
            int requestTaskResult = sendRequest();

            SpeechLogger.logD("http request task result: " + requestTaskResult);
            // cancelled
            if (requestTaskResult == 3) {
                return;
            }

            if (listener == null) {
                return;
            }
            // A non-200 HTTP status reaches the listener as that status. On success the server's
            // err_no is passed instead of 0, so a backend error still arrives through onCompleted.
            switch (requestTaskResult) {
                case SERVER_RESPONSE_SUCCEED:
                    SpeechLogger.logD("request success!");
                    listener.onCompleted(DataUploader.this, result.errNo);
                    break;

                // connect failure, parse failure or HTTP status
                case ERROR_NETWORK_CONNECT_ERROR:
                case ERROR_RESPONSE_PARSE_ERROR:
                default:
                    SpeechLogger.logE("request error!");
                    listener.onCompleted(DataUploader.this, requestTaskResult);
                    break;
            }
        }

        private HttpEntity buildRequestEntity() {
            JSONObject jsonObject = new JSONObject();
            try {
                String pfm = Utility.getDeviceInfo();
                // Appends "&1" when Wi-Fi is connected and "&3" otherwise.
                pfm += (Utility.isWifiConnected(context) ? "&1" : "&3");
                jsonObject.put("pfm", pfm);
                jsonObject.put("ver", "1.6.2.0-14389+");
                jsonObject.put("uid", DeviceIdProvider.getDeviceId(context));

                jsonObject.put("pdt", String.valueOf(productId));
                // Exactly one of tok or app is sent: tok until setProductID has been called, app
                // afterwards. pdt is sent either way, holding the default when unset.
                if (!productIdSet) {
                    jsonObject.put("tok", TokenManager.getInstance(context).getToken());
                } else {
                    jsonObject.put("app", context.getPackageName());
                }

                // add a pseudo global ID
                jsonObject.put("glb", UUID.randomUUID().toString());

                jsonObject.put("idx", -1);
                jsonObject.put("fun", String.valueOf(268435456));
                jsonObject.put("rtn", "json");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Serialize before removing tok, so the sent body keeps the token while the logged
            // copy omits it.
            String jsonString = jsonObject.toString();
            // keep the access token out of the log
            jsonObject.remove("tok");
            SpeechLogger.logD("request params: " + jsonObject.toString());

            // The encoded output must be at least two bytes long, because its first two bytes are
            // overwritten below.
            byte[] data = PayloadEncoder.encode(jsonString.getBytes());
            data[0] = 'u';
            data[1] = '{';
            byte[] boundaryBegin = "\r\n----BD**VR++LIB\r\n".getBytes();
            byte[] boundaryEnd = "\r\n----BD**VR++LIB--\r\n".getBytes();

            // This is the exact capacity. boundaryBegin is 19 bytes and boundaryEnd is 21, so 100
            // encoded bytes and a 1000-byte payload give 38 + 100 + 21 + 1000 = 1159.
            int byteCount = boundaryBegin.length * 2 + data.length + boundaryEnd.length + payload
                    .length;

            ByteArrayBuffer outBuffer = new ByteArrayBuffer(byteCount);
            outBuffer.append(boundaryBegin, 0, boundaryBegin.length);
            if (data != null) {
                outBuffer.append(data, 0, data.length);
            }
            outBuffer.append(boundaryBegin, 0, boundaryBegin.length);
            outBuffer.append(payload, 0, payload.length);
            outBuffer.append(boundaryEnd, 0, boundaryEnd.length);

            ByteArrayEntity entity = new ByteArrayEntity(outBuffer.toByteArray());

            // The declared boundary has two fewer leading dashes than the body lines. Multipart
            // delimiters are "--" plus the boundary, and the closing one adds a trailing "--".
            entity.setContentType("multipart/form-data; boundary=--BD**VR++LIB");
            return entity;
        }

        /**
         * Sends the request. Returns 0 on success, 1 on connect failure, 2 on parse failure,
         * 3 if cancelled, or the HTTP status code if it is not 200.
         */
        private int sendRequest() {
            int ret = SERVER_RESPONSE_SUCCEED;
            ProxyHttpClient client = new ProxyHttpClient(context,
                    new ConnectManager(context));

            // Both connecting and reading time out after 30 seconds. A timeout surfaces as an
            // IOException and maps to 1 unless cancelled.
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
            HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
            try {
                HttpResponse response = client.execute(request);
                int code = response.getStatusLine().getStatusCode();
                if (code != 200) {
                    return code;
                }

                HttpEntity entity = response.getEntity();
                String contentType = entity.getContentType().getValue();
                // This must match exactly: "text/json; charset=utf-8" is not equal and yields 2.
                if (contentType.equals("text/json")) {
                    result = parseResponse(EntityUtils.toString(entity, "utf-8"));
                    if (result == null) {
                        SpeechLogger.logE("get bad response: " + responseText);
                        return ERROR_RESPONSE_PARSE_ERROR;
                    }
                } else {
                    SpeechLogger.logE("parse error, content-type: " + contentType);
                    return ERROR_RESPONSE_PARSE_ERROR;
                }
            } catch (ClientProtocolException e) {
                return ERROR_NETWORK_CONNECT_ERROR;
            } catch (IOException e) {
                // cancel() aborts the request, which makes execute throw. The flag separates that
                // case from a real network failure.
                if (cancelled) {
                    return 3;
                }
                return ERROR_NETWORK_CONNECT_ERROR;
            } catch (JSONException e) {
                SpeechLogger.logE("get bad response, expect json, get: " + responseText);
                return ERROR_RESPONSE_PARSE_ERROR;
            } finally {
                client.close();
            }

            // An abort that lands after the response was read still reports as cancelled.
            if (cancelled) {
                ret = 3;
            }

            return ret;
        }

        public void cancel() {
            // Set before aborting, so the IOException thrown by the abort is already seen as a
            // cancellation.
            cancelled = true;
            request.abort();
        }

        private UploadResult parseResponse(String response) throws JSONException {
            // Stored before parsing, so a JSONException can log the raw text.
            responseText = response;
            SpeechLogger.logD("get response: " + response);
            UploadResult result = new UploadResult();

            JSONObject root = new JSONObject(response);
            // Requires root.result.err_no as an int. A missing key or wrong type throws
            // JSONException, which is reported as 2.
            JSONObject resultObj = root.getJSONObject("result");
            result.errNo = resultObj.getInt("err_no");
            return result;
        }
    }

}
