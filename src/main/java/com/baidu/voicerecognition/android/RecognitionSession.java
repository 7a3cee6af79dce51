/*
 * Streams recorded audio to a recognition server as numbered HTTP multipart posts and turns the
 * replies into result lists and callback codes. Callers push audio through submitData, and each
 * chunk, finish, abort and shutdown becomes a message on one HandlerThread. On that thread
 * dispatchMessage buffers the audio, numbers the packets and runs at most three PostTask uploads
 * at once, queueing the rest. Each PostTask builds a JSON header plus audio body, posts it on its
 * own thread, may resend it from a retry timer, and parses the reply while holding the session
 * lock. It then reports back with MSG_POST_COMPLETED, which frees its slot, starts the next queued
 * chunk and posts an outcome code to the handler given to setHandler.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.android.common.logging.Log;
import com.baidu.android.common.net.ConnectManager;
import com.baidu.android.common.net.ProxyHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RecognitionSession {

    private static final String TAG = "DataPoster";
    /**
     * Device info with "&1" appended on Wi-Fi or "&3" otherwise, sent as pfm in header packets.
     */
    private String platform;
    private String serverUrl;
    private String userId;
    private int productType;
    /**
     * Receives every outcome code with this session as obj; setHandler must run before the first
     * reply arrives, since sendMsg dereferences it.
     */
    protected Handler callbackHandler;
    private String params;
    private String text;
    /**
     * Only modes 0 and 1 buffer audio and can end a recognition in isEndOfResult; in any other
     * mode processBuffer returns null for plain chunks, so they are not sent.
     */
    private int mode;
    /**
     * Current sn, sent as glb; the dispatcher replaces it with a fresh UUID after each finish when
     * featureFlag is off, so the next chunk opens a new stream at index 1.
     */
    private String sessionId;
    private HandlerThread postThread;
    private Handler postHandler;
    private Context context;
    /**
     * Set once an end-of-result reply is parsed; later replies for the current sn then return
     * 10002, which the dispatcher ignores apart from freeing the slot.
     */
    private boolean finished = false;
    /**
     * Set once by shutdown; afterwards postData queues nothing, postPacket starts no upload, retry
     * timers do nothing and finished tasks post no completion.
     */
    private boolean canceled = false;
    private boolean finishSent = false;
    /**
     * Upper bound on attempts per packet while retries are on, counted in PostTask.triedCount.
     */
    private static final int RETRY_TIMES = 3;

    /**
     * Sent as Message.what by sendMsg; the server error codes below are mapped from negative reply
     * codes in dispatchMessage.
     */
    protected static final int CALLBACK_SUCCESS = 65537;
    protected static final int CALLBACK_SUCCESS_FINISHED = 65538;
    protected static final int CALLBACK_SUCCESS_END_OF_RESULT = 65539;
    protected static final int CALLBACK_ERROR_NETWORK = 262145;
    protected static final int CALLBACK_ERROR_CONNECTION = 262146;
    protected static final int CALLBACK_ERROR_OTHER = 262148;
    protected static final int CALLBACK_ERROR_SERVER_DECODE_TIMEOUT = 339969;
    protected static final int CALLBACK_ERROR_SERVER_NULL_ID = 339970;
    protected static final int CALLBACK_ERROR_SERVER_DECODER_STOP = 339971;
    protected static final int CALLBACK_ERROR_SERVER_VAD_INIT_FAIL = 339972;
    public static final int CALLBACK_ERROR_SERVER_AUTH_FAIL = 339973;
    // 语音流控控制
    public static final int CALLBACK_ERROR_SERVER_QPS_LIMIT = 339974;
    private int property;

    /**
     * Sent as ptc; picks the reply parser in sendRequest and becomes 304 in sendFinal, which adds
     * the txt field and keeps postPacket from skipping index -1 packets.
     */
    private int ptcType;

    private String scene;

    /**
     * Replaced by each reply that carries items, while alternativeResults only grows; getResult
     * lists alternatives first.
     */
    private ArrayList<String> resultList = null;

    private ArrayList<String> alternativeResults = null;

    /**
     * Per sn, the error code keyed by idx of replies that arrived ahead of order with an error;
     * the parsers return it once the reply just before that idx succeeds.
     */
    private Map<String, HashMap<String, String>> snDetailMap;

    /**
     * Uploads in flight, kept at three or fewer; only the dispatcher thread changes it.
     */
    private int runningPostCount = 0;

    /**
     * Chunks waiting for a free upload slot, started oldest first; only touched on the dispatcher
     * thread.
     */
    private LinkedList<DataChunk> cachedDataList = new LinkedList<DataChunk>();

    private ConnectManager connectManager;

    /**
     * Holds small chunks until processBuffer releases them; its contents change only on the
     * dispatcher thread, while other threads read just its capacity.
     */
    private ByteBuffer buffer;

    /**
     * Last index handed out in the current sn; the first packet gets 1.
     */
    private int postCount = 0;

    /**
     * Set by an abort; together with counts of open and completed sns it lets the dispatcher and
     * isEndOfResult report the stream as finished.
     */
    private boolean lastDataBuffered = false;

    /**
     * Raw text of the last corpus_no found in a reply, or empty when a reply lacks it.
     */
    public String corpusNo = "";

    private ResultCollection resultParser;

    /**
     * Index of the newest PostTask, written by whichever thread creates it; finishSession derives
     * the closing index from it.
     */
    private int lastPacketIndex = 0;

    /**
     * Codes for postHandler; one looper handles them, so they run in the order postData queued
     * them.
     */
    protected static final int MSG_SEND_START = 0;
    protected static final int MSG_SEND_CHUNK = 1;
    protected static final int MSG_POST_COMPLETED = 2;
    protected static final int MSG_SEND_FINISH = 3;
    protected static final int MSG_SEND_ABORT = 4;
    protected static final int MSG_FINISH = 5;

    /**
     * True when Wi-Fi was connected at construction; enables the retry timer, early release of
     * half-full buffers and, on high-memory devices, smaller buffers and timeouts.
     */
    private boolean retryEnabled = false;
    private boolean highMemory = false;
    private VoiceRecognitionConfig config;

    /**
     * Field initializers, including snList and sampleRate declared further down, run before this
     * body, so they are ready when the constructor reads or uses them.
     */
    RecognitionSession(Context context, VoiceRecognitionConfig config) {
        connectManager = new ConnectManager(context);

        // The thread must be started before its looper can back postHandler; every dispatchMessage
        // call runs on it.
        postThread = new HandlerThread("PostDataSheduleThread");
        postThread.start();
        postHandler = new Handler(postThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                RecognitionSession.this.dispatchMessage(msg);
            }

        };

        this.context = context;

        sessionId = newSessionId();

        resultParser = new ResultCollection();

        userId = DeviceIdHelper.getDeviceId(context);

        resultList = new ArrayList<String>();
        alternativeResults = new ArrayList<String>();

        snDetailMap = new HashMap<String, HashMap<String, String>>();

        this.config = config;

        mode = config.speechMode;
        text = config.text;
        params = config.appKey;
        productType = config.getLanguageCode();
        ptcType = config.computeResourceType();
        property = config.propCode;
        // A statistics value replaces sessionName as stc in header packets, and lightAppParam goes
        // out as ltp and later as sq_uid in sendFinal.
        if (config.statistics != null) {
            sceneOverride = config.statistics;
        }
        if (config.lightAppParam != null) {
            ltp = config.lightAppParam;
        }
        // When set, errors and the end of a recognition also trigger the single sendFinal request.
        needFinish = config.lightAppEnabled;
        continuousEnabled = config.punctuationEnabled;
        featureFlag = config.ttsEnabled;
        serverUrl = config.getServerUrl();

        scene = config.sessionName;
        sampleRate = config.sampleRate;
        retryEnabled = Utility.isWifiConnected(context);
        platform = Utility.getDeviceInfo();
        if (retryEnabled) {
            platform += "&1";
        }  else {
            platform += "&3";
        }
        highMemory = isHighMemory();
        // Runs last because the size depends on sampleRate, retryEnabled and highMemory set above.
        allocBuffer();

    }

    /**
     * msg.obj is the audio array for the four send messages and null otherwise; for
     * MSG_POST_COMPLETED arg1 holds the error code and arg2 the packet index.
     */
    private void dispatchMessage(Message msg) {
        int messageType = msg.what;
        byte[] data = (byte[]) msg.obj;
        int index;
        switch (messageType) {
            case MSG_SEND_START:
                // Cleared here, in order, so the audio of messages queued before the start is
                // used before it.
                buffer.clear();
                sendMsg(CALLBACK_SUCCESS);
                break;
            case MSG_SEND_CHUNK:
                // processBuffer may keep the data and return null, in which case no index is used;
                // the first packet actually sent registers the sn with resultParser.
                data = processBuffer(data,false);
                if (data != null) {
                    if (postCount == 0) {
                        resultParser.addSession(sessionId);
                    }
                    postCount++;
                    index = postCount;
                    // A fourth concurrent chunk waits in cachedDataList until a completion frees a
                    // slot.
                    if (runningPostCount < 3) {
                        runningPostCount++;
                        postPacket(new DataChunk(data, index, sessionId));
                    } else {
                        cachedDataList.add(new DataChunk(data, index, sessionId));
                    }
                }
                break;
            case MSG_SEND_ABORT:
            case MSG_SEND_FINISH:
                if(postCount == 0){
                    resultParser.addSession(sessionId);
                }

                // Everything still buffered plus this data goes out as one packet, possibly with
                // null data when both are empty. The index is negated to mark a last packet: after
                // four chunks a finish goes out as -5, while with featureFlag a finish keeps 5 and
                // the sn stays open.
                data = processBuffer(data, true);
                postCount++;
                int chunkIndex = postCount;
                if (featureFlag && messageType != MSG_SEND_ABORT) {
                    chunkIndex = postCount;
                } else {
                    chunkIndex = -postCount;
                }
                if (runningPostCount < 3
                        ) {
                    runningPostCount++;
                    // With featureFlag, an empty finish sends nothing and gives its index and its
                    // post slot back, so the next chunk reuses them.
                    if (featureFlag && messageType == MSG_SEND_FINISH
                            && (data == null || data.length == 0)) {
                        postCount--;
                        runningPostCount--;
                    } else {
                        postPacket(new DataChunk(data, chunkIndex, sessionId));
                    }
                } else {
                    if (featureFlag && messageType == MSG_SEND_FINISH
                            && (data == null || data.length == 0)) {
                        postCount--;
                    } else {
                        cachedDataList.add(new DataChunk(data, chunkIndex, sessionId));
                    }
                }
                // Only a finish renews the sn; an abort keeps it and marks the stream complete
                // instead.
                if (messageType == MSG_SEND_FINISH) {
                    if(!featureFlag){
                        sessionId = newSessionId();
                        postCount = 0;
                    }
                } else if (messageType == MSG_SEND_ABORT) {
                    lastDataBuffered = true;
                }
                break;
            case MSG_POST_COMPLETED:
                int errorCode = msg.arg1;
                // 10001: response out of order, 10002: session already finished
                if (errorCode != 10001 && errorCode != 10002) {
                    if (errorCode != 0) {
                        int messageCode;
                        // 10000 is the parsers' end-of-result code; any unlisted value, such as an
                        // HTTP status of 500, becomes CALLBACK_ERROR_NETWORK.
                        switch (errorCode) {
                            case -3004:
                                messageCode = CALLBACK_ERROR_SERVER_VAD_INIT_FAIL;
                                if(TextUtils.isEmpty(config.getAccessToken())){
                                    TokenManager.getInstance(this.context).clearToken();
                                }
                                break;
                            case -3003:
                                messageCode = CALLBACK_ERROR_SERVER_DECODER_STOP;
                                break;
                            case -3002:
                                messageCode = CALLBACK_ERROR_SERVER_NULL_ID;
                                break;
                            case -3001:
                                messageCode = CALLBACK_ERROR_SERVER_DECODE_TIMEOUT;
                                break;
                            case -3005:
                                messageCode = CALLBACK_ERROR_SERVER_AUTH_FAIL;
                                break;
                            case -3006:
                                messageCode = CALLBACK_ERROR_SERVER_QPS_LIMIT;
                                break;
                            case -1002:
                                messageCode = CALLBACK_ERROR_OTHER;
                                break;
                            case -1001:
                                messageCode = CALLBACK_ERROR_CONNECTION;
                                break;
                            case 10000:
                                stopped = true;
                                messageCode = CALLBACK_SUCCESS_FINISHED;
                                break;
                            default:
                                messageCode = CALLBACK_ERROR_NETWORK;
                                break;
                        }
                        if(needFinish){
                            sendFinal();
                        }
                        sendMsg(messageCode);
                        return;
                    }
                    // Every successful reply raises END_OF_RESULT. Finished follows when an abort
                    // was seen and this reply's upload is the only one running with nothing
                    // queued, or when a parser set finalResponse.
                    sendMsg(CALLBACK_SUCCESS_END_OF_RESULT);
                    SpeechLogger.logD("isLastDataBuffered:"
                                    + lastDataBuffered + "&mRunningPostDataTaskCount:"
                                    + runningPostCount + "&mCachedDataList.size():"
                                    + cachedDataList.size());
                    if ((lastDataBuffered && (runningPostCount == 1 && cachedDataList.size() == 0))
                            || finalResponse) {
                        if(needFinish){
                            sendFinal();
                        }
                        Log.e("DataPoster", "before finish  ====");
                        sendMsg(CALLBACK_SUCCESS_FINISHED);
                    }
                }

                // Frees this upload's slot, then starts the oldest queued chunk if fewer than
                // three remain in flight.
                runningPostCount--;
                SpeechLogger.logD("mRunningPostDataTaskCount: " + runningPostCount);
                if (!(runningPostCount >= 3 || cachedDataList.size() <= 0)) {
                    DataChunk pendingPacket = cachedDataList.removeFirst();
                    runningPostCount++;
                    postPacket(pendingPacket);
                }
                break;
            case MSG_FINISH:
                // Drops waiting chunks; quitting the looper on API 5 and later leaves any later
                // messages unhandled.
                cachedDataList.clear();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR){
                    postThread.quit();
                }
                break;
        }
    }

    /**
     * Audio bytes plus the index and sn they are sent under; data may be null for closing packets,
     * and a negative index marks a last packet.
     */
    private static class DataChunk {
        public DataChunk(byte[] data, int index, String sessionId) {
            this.data = data;
            this.index = index;
            this.sessionId = sessionId;
        }

        public int getLength() {
            if (data == null) {
                return 0;
            }
            return data.length;
        }

        byte[] data = null;

        int index;

        String sessionId;
    }

    /**
     * A DebugConfig.bufferSizeOverride other than -1 wins. Otherwise 16000 Hz uses 4000 bytes, or
     * 2000 with retries on a high-memory device, and other rates use half that.
     */
    private void allocBuffer() {
        int size;
        if (DebugConfig.bufferSizeOverride != -1) {
            buffer = ByteBuffer.allocate(DebugConfig.bufferSizeOverride);
            return;
        }
        if (retryEnabled && highMemory) {
            size = sampleRate == 16000 ? 2000 : 1000;
        } else {
            size = sampleRate == 16000 ? 4000 : 2000;
        }
        buffer = ByteBuffer.allocate(size);
    }

    /**
     * Decides what the dispatcher sends for incoming audio, returning null when nothing should go
     * out yet.
     */
    private byte[] processBuffer(byte[] data, boolean isFinish) {
        // Joins the buffered bytes and the new data into one array: 300 buffered plus 1000 new
        // gives 1300 bytes, buffer cleared; null when both are empty.
        if (isFinish) {
            int length = 0;
            length += buffer.position();
            if(data != null){
                length += data.length;
            }
            if(length > 0){
                byte[] buf = new byte[length];
                int offset = 0;
                if(buffer.position() > 0){
                    offset = buffer.position();
                    buffer.flip();
                    buffer.get(buf, 0, offset);
                    buffer.clear();
                }
                if(data != null){
                    System.arraycopy(data, 0, buf, offset, data.length);
                }
                return buf;
            } else {
                return null;
            }
        } else {

            // only modes 0 and 1 are buffered
            if (data != null && (mode == 0 || mode == 1)) {
                int capacity = buffer.remaining();
                // Fitting data is kept; with a 4000-byte buffer, chunks of 1280 fill it to 1280,
                // 2560, then 3840. With retries on and a packet already sent, reaching half the
                // capacity releases it early: one 1280 chunk in a 2000-byte buffer is returned at
                // once.
                if (data.length < capacity) {
                    buffer.put(data);
                    byte[] buf = null;
                    if (postCount >= 1 && retryEnabled) {
                        if (buffer.position() >= buffer.capacity()/2 ) {
                            buf = new byte[buffer.position()];
                            buffer.flip();
                            buffer.get(buf);
                            buffer.clear();
                        }
                    }
                    return buf;
                } else {
                    // Data that does not fit strictly inside the remaining space is sent together
                    // with the buffer: 3840 buffered plus 1280 gives a 5120-byte packet and an
                    // empty buffer.
                    byte[] buf = null;
                    int size = data.length + buffer.position();
                    ByteBuffer newBuffer = ByteBuffer.allocate(size);
                    buffer.flip();
                    newBuffer.put(buffer);
                    newBuffer.put(data);
                    newBuffer.flip();
                    buf = new byte[size];
                    newBuffer.get(buf);
                    buffer.clear();
                    return buf;
                }
            }
        }
        return null;
    }

    /**
     * A random UUID string, used as a fresh sn for each stream and for the sendFinal request.
     */
    public String newSessionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Only queues messages for dispatchMessage; abort wins over last, and data with neither flag
     * is a plain chunk.
     */
    private void postData(byte[] data, boolean isStart, boolean isLast, boolean isAbort) {
        if (canceled) {
            return;
        }
        // The dispatcher clears the buffer at the start. A start call with data also queues that
        // data as a chunk or a finish.
        if (isStart) {
            Message msg = postHandler.obtainMessage(MSG_SEND_START, data);
            msg.sendToTarget();
        }
        if (isAbort || isLast) {
            if (isAbort) {
                Message msg = postHandler.obtainMessage(MSG_SEND_ABORT, data);
                msg.sendToTarget();
            } else if (isLast) {
                Message msg = postHandler.obtainMessage(MSG_SEND_FINISH, data);
                msg.sendToTarget();
            }
        } else {
            Message msg = postHandler.obtainMessage(MSG_SEND_CHUNK, data);
            msg.sendToTarget();
        }
    }

    /**
     * Runs once; MSG_FINISH is queued behind any pending send messages, though canceled already
     * stops their uploads.
     */
    private void shutdown() {
        if (!canceled) {
            canceled = true;
            Message msg = postHandler.obtainMessage(MSG_FINISH);
            msg.sendToTarget();
        }
    }

    private void postPacket(DataChunk packet) {
        if (canceled) {
            return;
        }
        // A bare index -1 closing packet outside ptcType 304 needs no request: it completes at
        // once with error code 0 and still holds its slot until that completion.
        if (packet.index == -1 && packet.data == null && ptcType != 304) {
            postHandler.obtainMessage(MSG_POST_COMPLETED, 0, packet.index)
                    .sendToTarget();
            return;
        }
        new PostTask(packet).start();
    }

    /**
     * One upload of one packet; with retries on, the timer may rerun sendResult on this same
     * object, so several attempts share triedCount and the flags below.
     */
    private class PostTask {

        private DataChunk packet;

        /**
         * Created only when retries are on; cancelled on success paths that end retrying, after
         * which scheduling throws and is logged.
         */
        private Timer retryTimer;

        private int triedCount = 0;

        /**
         * Set by a -3010 reply; checkRetry then lets a failing attempt report once triedCount
         * reaches RETRY_TIMES.
         */
        private volatile boolean serverConfirmed = false;

        private volatile boolean noRetry = false;

        private volatile int lastErrorCode = 0;

        /**
         * Guarded by this task's lock so only the first attempt that returns a code other than -1
         * posts MSG_POST_COMPLETED.
         */
        private volatile boolean submitted = false;

        public PostTask(DataChunk packet) {
            this.packet = packet;
            lastPacketIndex = packet.index;
            if (retryEnabled) {
                retryTimer = new Timer("PostDataRetryTimer");
            }
        }

        /**
         * The network call runs off the dispatcher thread, which only learns the result through
         * MSG_POST_COMPLETED.
         */
        public void start() {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    sendResult();
                }
            };
            Thread thread = new Thread(task);
            thread.setName("PostDataThread");
            thread.start();
        }

        private void sendResult() {
            ByteArrayEntity body = buildBody();
            int errorCode = sendRequest(body);
            // -1 means this attempt leaves reporting to another attempt, so nothing is posted.
            if (errorCode == -1) {
                return;
            }

            synchronized (this) {
                if (submitted) {
                    return;
                }
                submitted = true;
                if (!canceled) {
                    postHandler.obtainMessage(MSG_POST_COMPLETED, errorCode, packet.index)
                            .sendToTarget();
                }
            }
        }

        /**
         * Body layout: boundary, encoded JSON header, boundary, raw audio, closing boundary; the
         * buffer starts at twice the audio buffer capacity and grows as needed.
         */
        @SuppressWarnings("deprecation")
        private ByteArrayEntity buildBody() {
            ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(buffer.capacity() * 2);
            byteArrayBuffer.clear();
            if (snList == null) {
                snList = new ArrayList<String>();
            }
            // Only sns that carried audio are listed, once each; several upload threads may add at
            // once, hence the lock, and the size feeds the fun bits and buildSqJson.
            synchronized (snList) {
                if (!snList.contains(packet.sessionId) && packet.data != null) {
                    snList.add(packet.sessionId);
                }
            }

            JSONObject jsonObject = new JSONObject();

            try {
                // Index 1 and -1 packets open a stream or form the sendFinal request, so only they
                // carry the identity and option fields.
                if (packet.index == 1 || packet.index == -1) {
                if (android.util.Log.isLoggable(TAG, android.util.Log.DEBUG)) {
                    Log.d(TAG, "The server address is " + serverUrl);
                }
                jsonObject.put("uid", userId);
                jsonObject.put("pam", params);
                if(config.vadEnabled){
                    JSONArray ptc_list = new JSONArray();
                    ptc_list.put(ptcType);
                    JSONObject ptcObject = new JSONObject();
                    ptcObject.put("ptc_list", ptc_list);
                    jsonObject.put("ptc_list", ptcObject.toString());
                }
                jsonObject.put("pfm", platform);
                jsonObject.put("ver", "1.6.0.0-10912+");
                jsonObject.put("prop", String.valueOf(property));
                if (ptcType == 304) {
                    jsonObject.put("txt", text);
                }
                if(!TextUtils.isEmpty(scene)){
                    jsonObject.put("stc", scene);
                }
                // Written after the scene, so a statistics value replaces sessionName under the
                // same stc key.
                if(sceneOverride != null){
                    jsonObject.put("stc", sceneOverride);
                }
                if(ltp != null){
                    jsonObject.put("ltp", ltp);
                }

                if (config.nluEnabled) {
                    LibraryConfig libraryConfig = LibraryConfig.getInstance();
                    jsonObject.put("bua", libraryConfig.getBua());
                    jsonObject.put("cok", libraryConfig.getCok());
                    jsonObject.put("pu", libraryConfig.getPu(null));
                    jsonObject.put("frm", libraryConfig.getFrm());
                    jsonObject.put("rsv", URLEncoder.encode(libraryConfig.getRsv(null),"utf-8"));
                }
                // Caller-supplied parameters are put last and overwrite any field above with the
                // same key.
                for(String key : config.params.keySet()){
                    jsonObject.put(key,config.params.get(key));
                }
            }

                // A token set on the config wins; otherwise the TokenManager token is sent.
                jsonObject.put("tok",
                        TextUtils.isEmpty(config.getAccessToken()) ? TokenManager.getInstance(context).getToken() : config.getAccessToken());
                jsonObject.put("idx", String.valueOf(packet.index));
                jsonObject.put("pdt", String.valueOf(productType));
                jsonObject.put("glb", packet.sessionId);
                // Packs flags: bit 0 always set, the sn count from bit 8, bit 16 when continuous
                // results are off, bit 18 for featureFlag, bit 24 for VAD and bit 29 for contacts.
                // Two sns with only continuous results on give 1 | 512 = 513.
                int func = 1 | ((snList == null ? 1 : snList.size()) << 8)
                        | (continuousEnabled ? 0 : 1 << 16) | (featureFlag ? 1 << 18 : 0)
                       | (config.vadEnabled ? 1 << 24: 0)
                        | (config.contactsEnabled ? 1 << 29 : 0);
                jsonObject.put("fun", String.valueOf(func));
                jsonObject.put("ptc", String.valueOf(ptcType));
                jsonObject.put("rtn", "json");
                jsonObject.put("app", context.getPackageName());
                jsonObject.put("enc", "utf-8");
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.toString());
            }

            String str = jsonObject.toString();
            if (android.util.Log.isLoggable(TAG, android.util.Log.DEBUG)) {
                Log.d(TAG, str);
            }

            byte[] textBytes = null;
            try {
                // The first two bytes of the encoded header are overwritten; if the charset is
                // unsupported textBytes stays null and the header part is left empty.
                textBytes = PayloadEncoder.encode(str.getBytes("utf-8"));
                textBytes[0] = 'u';
                textBytes[1] = '{';
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            byte[] delimiter = "\r\n----BD**VR++LIB\r\n".getBytes();
            byteArrayBuffer.append(delimiter, 0, delimiter.length);

            if (textBytes != null) {
                byteArrayBuffer.append(textBytes, 0, textBytes.length);
            }
            byteArrayBuffer.append(delimiter, 0, delimiter.length);

            if (packet.data != null) {
                byteArrayBuffer.append(packet.data, 0, packet.data.length);
            }
            delimiter = "\r\n----BD**VR++LIB--\r\n".getBytes();
            byteArrayBuffer.append(delimiter, 0, delimiter.length);

            ByteArrayEntity entity = new ByteArrayEntity(byteArrayBuffer.toByteArray());
            entity.setContentType("multipart/form-data; boundary=--BD**VR++LIB");
            return entity;
        }

        /**
         * Returns the code posted to the dispatcher, or -1 to stay silent while another attempt is
         * still due.
         */
        private int sendRequest(ByteArrayEntity body) {

            String url = serverUrl;
            int index = packet.index;

            ProxyHttpClient httpClient = createClient(packet, (int) body.getContentLength());
            HttpResponse httpResponse = null;
            int errorCode = -1;
            HttpPost request = new HttpPost(url);
            request.setEntity(body);
            try {
                long startTime = 0;
                // The resend is scheduled before this request so it fires if the reply is slow:
                // 1500 ms before any timing is known, otherwise the longest measured reply plus
                // 500 ms. The resend reruns sendResult, and so builds the body again, on a new
                // thread.
                if (retryEnabled && triedCount < RETRY_TIMES) {
                    startTime = System.currentTimeMillis();
                    long retryTime = 0;
                    if (responseTime == 0) {
                        retryTime = 1500;
                    } else {
                        retryTime = responseTime + 500;
                    }
                    SpeechLogger.logD("retryTime: " + retryTime);
                    try {
                        retryTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (canceled) { // 再次验证canceled
                                    return;
                                }
                                Runnable task = new Runnable() {
                                    @Override
                                    public void run() {
                                        sendResult();
                                    }
                                };
                                Thread thread = new Thread(task);
                                thread.setName("PostDataThread");
                                thread.start();

                            }
                        }, retryTime);
                    } catch (IllegalStateException e) {
                        SpeechLogger.logE("mRetryTimer canceled! sn: " + packet.sessionId
                                + ", idx: " + packet.index);
                    }
                }
                httpResponse = httpClient.execute(request); // 执行请求,
                int statusCode = httpResponse.getStatusLine().getStatusCode(); // 如果状态码为200,就是正常返回
                // A non-200 status stops retrying and is reported as is, which the dispatcher maps
                // to a network error.
                if (statusCode != HttpStatus.SC_OK) {
                    triedCount++;
                    errorCode = statusCode;
                    logError(packet.sessionId, "statusCode]", errorCode);
                    if (retryTimer != null) {
                        retryTimer.cancel();
                    }
                    return errorCode;
                } else {
                    String resStr = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
                    if (retryEnabled) {
                        errorCode = ErrorCodeParser.parseErrNo(resStr);
                        // Only successful replies to requests that scheduled a resend are timed;
                        // responseTime only grows, so a 900 ms reply makes later resend delays
                        // 1400 ms.
                        if (errorCode == 0) {
                            long elapsed = System.currentTimeMillis() - startTime;
                            if (startTime != 0 && elapsed > responseTime) {
                                responseTime = elapsed;
                            }
                        }
                        // Reports lastErrorCode only when the tries are used up and isRetryable
                        // accepts it; otherwise -1 keeps this attempt silent.
                        if (errorCode == -3010) {
                            retryTimer.cancel();
                            serverConfirmed = true;
                            SpeechLogger.logD("server confirmed, response: " + resStr);
                            triedCount++;
                            if (triedCount >= RETRY_TIMES && isRetryable(lastErrorCode)) {
                                return lastErrorCode;
                            } else {
                                return -1;
                            }
                        } else if (!isRetryable(errorCode)) {
                            // Stops further resends; noRetry also makes checkRetry keep later
                            // failing attempts silent.
                            retryTimer.cancel();
                            noRetry = true;
                            SpeechLogger.logD("no need to retry, response: " + resStr);
                            triedCount++;
                        } else {
                            // checkRetry returning -1 means a resend is still due, so this attempt
                            // stays silent and remembers its error.
                            SpeechLogger.logD("normal error, response: " + resStr);
                            triedCount++;
                            int retryCode = checkRetry();
                            if (retryCode != 0) {
                                lastErrorCode = errorCode;
                                return retryCode;
                            }
                            SpeechLogger.logD("let's retry, mTriedCount: " + triedCount);
                        }
                    }
                    // Parsers share resultList, snIndexMap, snDetailMap and the finished flags, so
                    // replies are parsed one at a time under the session lock.
                    synchronized (RecognitionSession.this) {
                        if (android.util.Log.isLoggable(TAG, android.util.Log.DEBUG)) {
                            Log.d(TAG, "resEntity:" + resStr);
                        }
                       if(config.vadEnabled){
                            errorCode = parseResultJson(resStr);
                        }else if (ptcType == 101) {
                            errorCode = parseIdxResult(resStr, index);
                        } else if (ptcType == 2) {
                            errorCode = parseResultV2(resStr, index);
                        } else {
                            errorCode = parseResult(resStr, index);
                        }
                    }
                }
            } catch (JSONException ex) {
                // A JSON failure, including a missing required field in the reply, is reported as
                // -1002, which maps to CALLBACK_ERROR_OTHER.
                errorCode = -1002;
                logError(packet.sessionId, "errorCode]" + ex.getMessage(), errorCode);
                if (retryTimer != null) {
                    retryTimer.cancel();
                }
            } catch (ClientProtocolException ex) {
                SpeechLogger
                        .logE("ClientProtocolException, sn = " + packet.sessionId + "idx = " + packet.index);
                // ClientProtocolException is an IOException and must be caught first; both become
                // -1001 unless checkRetry says a resend is still due.
                errorCode = -1001;
                logError(packet.sessionId, "errorCode]" + ex.getMessage(), errorCode);
                triedCount++;
                errorCode = checkRetry();
                if (errorCode != 0) {
                    lastErrorCode = -1001;
                    return errorCode;
                } else {
                    errorCode = -1001;
                }
            } catch (IOException ex) {
                SpeechLogger.logE("connect error(IOException), sn = " + packet.sessionId + "idx = "
                        + packet.index);
                errorCode = -1001;
                logError(packet.sessionId, "errorCode]" + ex.getMessage(), errorCode);
                triedCount++;
                errorCode = checkRetry();
                if (errorCode != 0) {
                    lastErrorCode = -1001;
                    return errorCode;
                } else {
                    errorCode = -1001;
                }
            } finally {
                // Runs on every path, including the silent -1 returns.
                httpClient.close();
            }
            return errorCode;
        }

        private boolean isRetryable(int errorCode) {
            boolean retryable = errorCode == 0
                        || errorCode == -3001
                        || errorCode == -3004
                        || errorCode == -3005;
            return false;
        }

        /**
         * Returns -1 when this attempt should stay silent or 0 when it must report its own error.
         * With retries on, the first IOException leaves triedCount at 1 and returns -1; once
         * confirmed by the server with three tries made, the timer is cancelled and 0 lets -1001
         * be reported.
         */
        private int checkRetry() {
            // Without retries no other attempt will report, so this one reports its own error.
            if (!retryEnabled) {
                return 0;
            }
            if ((!serverConfirmed && triedCount < RETRY_TIMES) || noRetry) {
                return -1;
            }
            retryTimer.cancel();
            return 0;
        }
    }

    /**
     * Connect timeout is 6000 ms plus a size-based part, and the socket timeout is twice that. A
     * packet with index 2 and a 5200-byte body at factor 3 gets 21600 ms and 43200 ms; closing
     * packets and mode 1 use the buffer capacity times the factor plus the audio length.
     */
    private ProxyHttpClient createClient(DataChunk packet, int requestLength) {
        ProxyHttpClient httpClient = new ProxyHttpClient(context, connectManager);
        int timeout = 3000 + 3000;
        int factor = 3;
        if (retryEnabled && highMemory) {
            factor = 1;
        }
        // A DebugConfig.timeoutOverride other than -1 replaces the whole computation.
        if (DebugConfig.timeoutOverride != -1) {
            timeout = DebugConfig.timeoutOverride;
        } else {
            if (packet.index > 0 && mode != 1) {
                timeout += requestLength * factor;
            } else {
                timeout += buffer.capacity() * factor + packet.getLength();
            }
        }
        int socketTimeout = timeout * 2;
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), socketTimeout);
        return httpClient;
    }

    /**
     * Handles single-result replies: checks order, stores items, and returns 0, an error, 10000 at
     * the end, or 10001 and 10002 for replies the dispatcher ignores.
     */
    private int parseResult(String result, int index) throws JSONException {
        JSONObject result_obj = new JSONObject(result);
        int err_no = 0;
        JSONObject content_obj = null;
        boolean hasContent = false;
        JSONObject info = result_obj.getJSONObject("result");

        err_no = info.optInt("err_no");
        int resType = info.optInt("res_type");
        parseCorpusNo(result);
        String err_msg = info.optString("error");
        hasContent = result_obj.has("content");
        
        // Replies without idx are matched against the index this request was sent with.
        int ansIdx = info.optInt("idx", index);
        String sessionId = info.optString("sn");
        lastSn = sessionId;
        // Only replies for the current sn are cut off after the end; replies for an older sn still
        // pass.
        if (finished && sessionId.equals(this.sessionId)) {
            return 10002;
        }
        boolean checked = checkSnOrder(sessionId, ansIdx, hasContent, err_no);
        if (checked) {
            if (err_no == 0) {
                if (hasContent) {
                    content_obj = result_obj.getJSONObject("content");
                    resultList.clear();
                    // In the 3xx protocols a last-packet or res_type 3 reply is added to
                    // alternativeResults; other replies replace resultList with their item
                    // strings, empty if none.
                    if ((ansIdx < 0 || resType == 3) && ptcType / 100 == 3) {
                        alternativeResults.add(content_obj.toString());
                    } else {
                        JSONArray asq_item_array = content_obj.optJSONArray("item");

                        int len = asq_item_array == null ? 0 : asq_item_array.length();
                        for (int i = 0; i < len; i++) {
                            String item = asq_item_array.getString(i);
                            resultList.add(item);
                        }
                    }
                }
            }
            if (err_no != 0) {
                logError(sessionId, "errorCode]", err_no);
            }
            if (isEndOfResult(resType, ansIdx)) {
                finished = true;
                return 10000;
            } else {
                // Raises an error stored for the next idx when it arrived ahead of order: idx 3
                // succeeding looks up key "4".
                if (snDetailMap != null && snDetailMap.get(sessionId) != null && err_no == 0) {
                    if (snDetailMap.get(sessionId).containsKey(String.valueOf(Math.abs(ansIdx + 1)))) {
                        String detailcode = snDetailMap.get(sessionId).get(String.valueOf(Math.abs(ansIdx + 1)));
                        err_no = Integer.parseInt(detailcode);
                    }
                }
            }
        } else {
            return 10001;
        }
        return err_no;
    }

    /**
     * Like parseResult but sn and idx are required, and the content is handled and the code chosen
     * by resultParser; it never ends the recognition itself.
     */
    private int parseResultV2(String result, int index) throws JSONException {
        JSONObject result_obj = new JSONObject(result);
        int err_no = 0;
        JSONObject content_obj = null;

        String err_msg = "";
        boolean hasContent = false;
        String sessionId = result_obj.getJSONObject("result").getString("sn");
        lastSn = sessionId;
        int ansIdx = result_obj.getJSONObject("result").getInt("idx");
        int resType = 0;
        hasContent = result_obj.has("content");
        parseCorpusNo(result);

        err_no = result_obj.getJSONObject("result").optInt("err_no");
        if (finished && sessionId.equals(this.sessionId)) {
            return 10002;
        }

        boolean checked = checkSnOrder(sessionId, ansIdx, hasContent, err_no);
        int code;
        if(checked ){
            code = resultParser.parseResult(sessionId, result_obj);
        }else{
            code = 10001;
        }
        if (code != 0) {
            logError(sessionId, "errorCode]", code);
        }
        return code;
    }

    /**
     * vtln value from the last batched reply, -1 when absent.
     */
    private int vtlnValue = -1;

    /**
     * Handles two reply shapes: a single result, or an idxs array of results for one sn.
     */
    private int parseIdxResult(String result, int index) throws JSONException {

        JSONObject result_obj = new JSONObject(result);
        int err_no = 0;
        JSONObject content_obj = null;

        String err_msg = "";
        boolean hasContent = false;
        String sessionId = null;
        int ansIdx = 0;
        int resType = 0;

        int errorCode;
        if (!result_obj.has("idxs")) {
            sessionId = result_obj.getJSONObject("result").getString("sn");
            lastSn = sessionId;
            ansIdx = result_obj.getJSONObject("result").getInt("idx");
            err_no = result_obj.getJSONObject("result").getInt("err_no");
            parseCorpusNo(result);
            hasContent = result_obj.has("content");
            // The single shape is cut off after the end whatever its sn, and skips the order
            // check.
            if (finished) {
                return 10002;
            }
            // Items replace resultList only when an item array is present; a reply without content
            // returns 10001 and is ignored.
            if (hasContent) {
                JSONObject content = result_obj.optJSONObject("content");

                JSONArray asq_item_array = content.optJSONArray("item");
                if (asq_item_array != null) {
                    resultList.clear();
                    int items_len = asq_item_array.length();
                    for (int i = 0; i < items_len; i++) {
                        String item = asq_item_array.getString(i);
                        resultList.add(item);
                    }
                }
                errorCode = err_no;
            } else {
                errorCode = 10001;
            }
        } else {
            // A batched reply sets finalResponse, so the dispatcher reports finished after this
            // successful reply.
            finalResponse = true;
            vtlnValue = result_obj.optInt("vtln", -1);
            sessionId = result_obj.getString("sn");
            lastSn = sessionId;
            // Order, error and end are judged by the first element only; resultParser receives the
            // whole array.
            ansIdx = result_obj.getJSONArray("idxs").getJSONObject(0).getJSONObject("result")
                    .getInt("idx");
            err_no = result_obj.getJSONArray("idxs").getJSONObject(0).getJSONObject("result")
                    .getInt("err_no");
            parseCorpusNo(result);
            resType = result_obj.getJSONArray("idxs").getJSONObject(0).getJSONObject("result")
                    .getInt("res_type");
            hasContent = result_obj.getJSONArray("idxs").getJSONObject(0).has("content");

            if (finished) {
                return 10002;
            }
            boolean checked = checkSnOrder(sessionId, ansIdx, hasContent, err_no);
            int code;
            if(checked ){
                code = resultParser.addResults(sessionId, result_obj.getJSONArray("idxs"));
            }else{
                code = 10001;
            }
            errorCode = code;
            if (isEndOfResult(resType, ansIdx)) {
                finished = true;
                return 10000;
            } else {
                // As in parseResult, a stored out-of-order error for the next idx replaces a
                // success.
                if (snDetailMap != null && snDetailMap.get(sessionId) != null && errorCode == 0) {
                    if (snDetailMap.get(sessionId).containsKey(String.valueOf(Math.abs(ansIdx + 1)))) {
                        String detailcode = snDetailMap.get(sessionId).get(String.valueOf(Math.abs(ansIdx + 1)));
                        errorCode = Integer.parseInt(detailcode);
                    }
                }
            }
        }
        if (errorCode != 0) {
            logError(sessionId, "errorCode]", errorCode);
        }
        return errorCode;
    }

    /**
     * Used whenever VAD is on; skips the order and end checks and returns err_no as is.
     */
    private int parseResultJson(String result) throws JSONException {
        JSONObject result_obj = new JSONObject(result);
        int err_no = 0;
        JSONObject content_obj = null;

        err_no = result_obj.optJSONObject("result").optInt("err_no");
        String sessionId = result_obj.optJSONObject("result").optString("sn");
        int corpusNo = result_obj.optJSONObject("result").optInt("corpus_no");
        int ansidx = result_obj.optJSONObject("result").optInt("idx");
        int restype = result_obj.optJSONObject("result").optInt("res_type");
        content_obj = result_obj.optJSONObject("content");
        if(content_obj != null){
            resultList.clear();
            // An item array replaces resultList; otherwise nbest strings are added and cnresult
            // goes to resultParser.
            JSONArray asq_item_array = content_obj.optJSONArray("item");
            if(asq_item_array != null){
                int len = asq_item_array.length();
                for (int i = 0; i < len; i++) {
                    String item = asq_item_array.getString(i);
                    resultList.add(item);
                }
            }else{
                JSONObject speech_recog = content_obj.optJSONObject("speech_recog");
                if(speech_recog != null){
                    int sex = speech_recog.getInt("sex_info");
                }
                JSONArray nbest = content_obj.optJSONArray("nbest");
                if(nbest != null){
                    int len = nbest.length();
                    for (int i = 0; i < len; i++) {
                        String item = nbest.getString(i);
                        resultList.add(item);
                    }
                }
                JSONArray cnresult = content_obj.optJSONArray("cnresult");
                if(cnresult != null){
                    resultParser.parseCnResult(sessionId,cnresult);
                }
                JSONObject json_res = content_obj.optJSONObject("json_res");
                if( json_res != null){
                    // optString returns an empty string, not null, for a missing key, so whenever
                    // json_res exists resultList becomes one JSON string holding nbest and that
                    // entry.
                    String contactInfo = json_res.optString(String.valueOf(ptcType));
                    if(contactInfo != null){
                        JSONObject json = new JSONObject();
                        json.put("item",nbest);
                        json.put("json_res",contactInfo);
                        resultList.clear();
                        resultList.add(json.toString());
                    }

                }
                // Any content without an item array marks the final response for the dispatcher.
                finalResponse = true;
            }
        }

        return err_no;
    }

    /**
     * Copies into a new list so callers do not hold the live result lists; corpusNo is the raw
     * text from the last reply.
     */
    public RecognitionResult getResult() {
        RecognitionResult results = new RecognitionResult();
        results.items = new ArrayList<String>(alternativeResults);
        results.items.addAll(resultList);
        results.corpusNo = corpusNo + "";
        return results;
    }

    /**
     * Default until the constructor copies the configured rate; 16000 doubles the buffer size in
     * allocBuffer.
     */
    int sampleRate = 8000;

    private static boolean isHighMemory() {
        if (Utility.getTotalMemory() > 800000) {
            return true;
        }
        return false;
    }

    private static void logError(String sessionId, String errorType, int errorCode) {
    }

    /**
     * Safe to call from any thread: it only queues messages, and does nothing after cancel.
     */
    public void submitData(byte[] data, boolean isStart, boolean isLast, boolean isAbort) {
        postData(data, isStart, isLast, isAbort);
    }

    public void cancel() {
        shutdown();
    }

    /**
     * Candidates come from resultParser and are only offered outside mode 0.
     */
    public List<List<Candidate>> getCandidates() {
        if (mode == 0) {
            return null;
        } else {
            return resultParser.getCandidates();
        }
    }

    public boolean isFileMode() {
        return mode == 0;
    }

    /**
     * Sends a closing packet and, if needed, the final request on a new thread so the caller does
     * not block on the network.
     */
    public void finishSession() {
        if (lastPacketIndex > 0) {
            // The closing packet has no data and carries the next index negated; after packet 4 it
            // is sent as -5. Queued chunks are dropped by the dispatcher thread, which owns the
            // queue. If the last index is zero or negative, only sendFinal may run.
            int index = -(lastPacketIndex + 1);
            postHandler.post(new Runnable() {
                @Override
                public void run() {
                    cachedDataList.clear();
                }
            });
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // The closing packet runs as its own PostTask outside the three-slot limit;
                    // its completion still goes through the dispatcher.
                    DataChunk packet = new DataChunk(null, index, sessionId);
                    PostTask pt = new PostTask(packet);
                    pt.start();
                    if(needFinish){
                        sendFinal();
                    }
                }
            };
            Thread thread = new Thread(task);
            thread.setName("PostDataThread");
            thread.start();
        } else if(needFinish){
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    sendFinal();
                }
            };
            Thread thread = new Thread(task);
            thread.setName("PostDataThread");
            thread.start();
        }
    }

    void setHandler(Handler handler) {
        callbackHandler = handler;
    }

    /**
     * Every code goes to the handler with this session as obj, so the receiver can read getResult.
     */
    protected void sendMsg(int errorId) {
        callbackHandler.obtainMessage(errorId, this).sendToTarget();
    }

    // sn与idx的判重与顺序判断
    private Map<String, String> snIndexMap = new HashMap<String, String>();
    private long lastTime = 0;
    /**
     * Set when a reply ends the recognition.
     */
    boolean stopped = false;
    /**
     * Written by upload threads, read by others when the next resend delay is computed.
     */
    private volatile long responseTime = 0;
    String lastSn = "";
    String sceneOverride;
    String ltp;
    boolean needFinish = false;

    /**
     * Per sn, remembers the last accepted idx and rejects duplicates. With 2 stored, idx 3 gives
     * flag 0 and is accepted; idx 3 again gives -1 and is rejected. idx 5 gives 2 and is accepted
     * on success, becoming the new mark, but on error it is rejected and its code stored in
     * snDetailMap. A first reply stores its idx but is checked against 0.
     */
    public boolean checkSnOrder(String sn, int idx, boolean hasContent, int errNo) {
        boolean result = true;
        int targetIdx = 0;
        int flag = 0;
        if(snIndexMap.get(sn) == null){
            snIndexMap.put(sn, String.valueOf(idx));
        }else{
            targetIdx = Integer.parseInt(snIndexMap.get(sn));
        }

        if (idx != -1 && idx != 0) {
            // Negative idx values are compared by size, so -5 after 4 is in order.
            flag = Math.abs(idx) - targetIdx - 1;
            if (flag < 0) { // 重复idx
                result = false;
            } else if (flag == 0) {
                result = true;
                if (errNo == 0) {
                    snIndexMap.remove(sn);
                    snIndexMap.put(sn, String.valueOf(idx));
                }
            } else if (flag > 0) {
                if (errNo == 0) {
                    result = true;
                    snIndexMap.remove(sn);
                    snIndexMap.put(sn, String.valueOf(idx));
                } else if (errNo != 0) {
                    result = false;
                    if (snDetailMap.get(sn) == null) {
                        HashMap<String, String> errorsByIdx = new HashMap<String, String>();
                        errorsByIdx.put(String.valueOf(idx), String.valueOf(errNo));
                        snDetailMap.put(sn, errorsByIdx);
                    } else {
                        snDetailMap.get(sn).put(String.valueOf(idx), String.valueOf(errNo));
                    }
                }
            }
        } else {
            // idx -1 and 0 are always accepted; on success the sn counts as completed, which
            // isEndOfResult compares with snList.
            result = true;
            if (errNo == 0) {
                if (completedSnList == null) {
                    completedSnList = new ArrayList<String>();
                }
                if (!completedSnList.contains(sn)) {
                    completedSnList.add(sn);
                }
            }
        }
        return result;
    }
    
    public String getCorpusNo(){
        return corpusNo;
    }

    /**
     * Scans the raw reply text for corpus_no followed by a colon and keeps the value up to the
     * next comma.
     */
    public void parseCorpusNo(String result) {
        String ret = "";
        String corpus_no = "corpus_no" + '"';
        String corp = corpus_no + ":";
        int indexColon = result.indexOf(corp);
        if (indexColon != -1) {
            String remaining = result.substring(indexColon);
            int indexComma = remaining.indexOf(',');
            if (indexComma != -1) {

                // Skips the 11 characters of the key, closing quote and colon: corpus_no":6123,
                // gives "6123"; without a later comma the result is empty.
                ret = remaining.substring(11, indexComma);
            }
        }
        corpusNo = ret;
    }

    /**
     * sns that carried audio, filled by buildBody and listed by buildSqJson; both lists are shared
     * with upload threads.
     */
    ArrayList<String> snList = new ArrayList<String>();
    ArrayList<String> completedSnList = new ArrayList<String>();

    /**
     * The text of the final request: ltp as sq_uid and every sn that carried audio as sq_snlist.
     */
    String buildSqJson() {
        JSONObject sqJson = new JSONObject();
        JSONArray snArray = new JSONArray();
        try {
            sqJson.put("sq_uid", ltp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int snLen = snList.size();
        for (int i = 0; i < snLen; i++) {
            snArray.put(snList.get(i));
        }
        try {
            sqJson.put("sq_snlist", snArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sqJson.toString();
    }

    /** Whether a response with this result type and index ends the recognition. */
    boolean isEndOfResult(int resType, int ansIdx) {
        boolean result = false;
        // Mode 0 ends on res_type 3, or on a last-packet reply once every sn with audio has
        // completed and an abort was seen. Mode 1 also ends on res_type 5 or a res_type 3 reply
        // with a positive idx; other modes never end here.
        if (mode == 0) {
            if (resType == 3 || (ansIdx < 0 && snList.size() == completedSnList.size() && lastDataBuffered)) {
                result = true;
            }
        } else if (mode == 1) {
            if (resType == 5 || (resType == 3 && ansIdx > 0) || (ansIdx < 0 && snList.size() == completedSnList.size() && lastDataBuffered)) {
                result = true;
            }
        }
        return result;
    }

    boolean continuousEnabled = true;
    /**
     * Keeps finish packets positive and the sn open across finishes, drops empty finishes, and
     * sets bit 18 of fun.
     */
    boolean featureFlag = false;
    /**
     * Set by parsers whose reply is final, letting the dispatcher report finished without the
     * abort and slot conditions.
     */
    boolean finalResponse = false;

    /**
     * Runs once per session. Switching ptcType to 304 makes this index -1 packet a real request
     * with a txt field, and affects every later packet and parser choice; it uses a fresh sn, so
     * it never joins snList.
     */
    synchronized void sendFinal() {
        if (!finishSent) {
            ptcType = 304;
            text = buildSqJson();
            String sn = newSessionId();
            postPacket(new DataChunk(null, -1, sn));
            finishSent = true;
        }
    }

}
