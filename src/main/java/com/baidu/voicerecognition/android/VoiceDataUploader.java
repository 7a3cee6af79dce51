/*
 * Buffers recorded audio on a dedicated handler thread, cuts it into numbered chunks and uploads
 * each chunk as a multipart HTTP POST on a cached thread pool, then parses the JSON reply and
 * reports the outcome through a callback handler. Audio enters through onAudioData, which only
 * queues messages; dispatchMessage, running on the posting thread, gathers bytes with
 * processAudio, numbers chunks per session id, and either starts an UploadTask or queues the chunk
 * once maxConcurrent uploads are running. A finished upload sends a POSTED message back to the
 * posting thread, which maps its error code to a callback event and starts the next queued chunk.
 * On Wi-Fi an upload also schedules one duplicate attempt, timed from the slowest successful post
 * so far. Reply parsing updates the shared result lists and per-session sequence tracking while
 * holding the uploader's monitor.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.TelephonyManager;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class VoiceDataUploader {

    /**
     * Uploads one chunk. Its state is kept per chunk: the attempt count, a retry timer that exists
     * only on Wi-Fi, and flags that the original attempt and its duplicate set for each other.
     */
    private class UploadTask {

        /**
         * Only sendEntity increments this, and only on the first Wi-Fi attempt, so the duplicate
         * attempt sees 1 and schedules no further retry.
         */
        private int mTriedCount = 0;
        private Timer mRetryTimer;
        private volatile boolean mServerConfirmed = false;
        private volatile boolean mNoRetry = false;
        private volatile int mLastErrorCode = 0;
        /**
         * Guarded by the task's monitor in doPost so that only one of the two attempts sends a
         * POSTED message.
         */
        private volatile boolean mPosted = false;
        private PostChunk mChunk;

        /**
         * Records the chunk's sequence number in the uploader's lastSeq, which flushPending later
         * uses to number the closing chunk. The timer is created only on Wi-Fi, which is why every
         * use of mRetryTimer below sits behind an isWifi check.
         */
        public UploadTask(PostChunk chunk) {
            mChunk = chunk;
            lastSeq = mChunk.seq;
            if (isWifi) {
                mRetryTimer = new Timer(
                        "PostDataRetryTimer");
            }
        }

        /**
         * Moves the blocking HTTP work off the posting thread; the scheduled retry reaches
         * doPost(true) through the same executor.
         */
        public void post() {
            Runnable postTask = new Runnable() {
                @Override
                public void run() {
                    doPost(false);
                }
            };
            executor.execute(postTask);
        }

        /**
         * A result of -1 means this attempt leaves the report to the other attempt, so nothing is
         * sent. Any other result is reported once: the first attempt to enter the synchronized
         * block sets mPosted, and later ones return. After cancellation mPosted is still set but
         * no message goes out.
         */
        private void doPost(boolean isRetry) {

            ByteArrayEntity entity = buildBody(isRetry);

            int error = sendEntity(entity);

            if (error == -1) {
                return;
            }
            synchronized (this) {
                if (mPosted) {
                    return;
                }
                mPosted = true;
                if (!cancelled) {
                    postHandler.obtainMessage(HANDLE_EVENT_POSTED, error,
                            mChunk.seq).sendToTarget();
                }
            }
        }

        /**
         * Builds the body as a boundary line, the encoded JSON parameters, another boundary line,
         * the raw audio and the closing boundary. The buffer starts at twice the audio buffer's
         * capacity and grows if a chunk is larger.
         */
        private ByteArrayEntity buildBody(boolean isRetry) {
            int len = (audioBuffer.capacity() * 2);
            ByteArrayBuffer outBuffer = new ByteArrayBuffer(len);
            outBuffer.clear();
            // A session is added once, and only when this chunk carries audio. The list size goes
            // into the "fun" bit field below, and finishSq sends the whole list.
            if (snList == null) {
                snList = new ArrayList<String>();
            }
            synchronized (snList) {
                if (!snList.contains(mChunk.session) && mChunk.data != null) {
                    snList.add(mChunk.session);
                }
            }

            JSONObject params = new JSONObject();
            try {
                // The full parameter set is sent only with the first chunk of a session (seq 1) or
                // a session sent as one chunk (seq -1). Every other chunk carries only the
                // per-request keys that follow this block.
                if (mChunk.seq == 1 || mChunk.seq == -1) {
                    if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                        Log.d(LOG_TAG, "The server address is " + serverUrl);
                    }
                    params.put("uid", deviceId);
                    params.put("pam", accountParam);
                    if (config.vadEnabled) {
                        JSONArray ptcArray = new JSONArray();
                        ptcArray.put(recogType);
                        JSONObject ptcObject = new JSONObject();
                        ptcObject.put("ptc_list", ptcArray);
                        params.put("ptc_list", ptcObject.toString());
                    }
                    params.put("pfm", platformInfo);
                    params.put("ver", "1.6.2.0-14389+");
                    JSONArray jsonArray = new JSONArray();
                    // Every entry of propList is sent in "prop_list". The entry 10060 also adds
                    // "city_id", raised to at least 1; for example cityId 0 is stored back as 1
                    // and sent as 1.
                    for (int rec : propList) {
                        if (rec == 10060) {
                            if (cityId < 1) {
                                cityId = 1;
                            }
                            params.put("city_id", cityId);
                        }
                        jsonArray.put(rec);
                    }
                    JSONObject propObject = new JSONObject();
                    propObject.put("prop_list", jsonArray);
                    params.put("prop_list", propObject.toString());
                    if (recogType == 304) {
                        params.put("txt", text);
                    }
                    if (!TextUtils.isEmpty(sceneCode)) {
                        params.put("stc", sceneCode);
                    }
                    // Both values use the key "stc", so when both are set the later put of
                    // sceneExtra is the one sent.
                    if (sceneExtra != null) {
                        params.put("stc", sceneExtra);
                    }
                    if (sqUid != null) {
                        params.put("ltp", sqUid);
                    }
                    if (config.nluEnabled) {
                        final LibraryConfig libraryConfig = LibraryConfig.getInstance();
                        params.put("bua", libraryConfig.getBua());
                        params.put("cok", libraryConfig.getCok());
                        params.put("pu", libraryConfig.getPu(null));
                        params.put("frm", libraryConfig.getFrm());
                        params.put("rsv",
                                URLEncoder.encode(libraryConfig.getRsv(null), "utf-8"));
                    }

                    // Entries from config.params are written last, so they replace any key of the
                    // same name set above.
                    for (String key : config.params.keySet()) {
                        params.put(key, config.params.get(key));
                    }

                }
                // An access token from the config takes precedence. Otherwise TokenManager
                // supplies one, and if it throws IllegalStateException the request is sent without
                // "tok".
                try {
                    params.put("tok", TextUtils.isEmpty(config.getAccessToken()) ?
                            TokenManager.getInstance(context).getToken() : config.getAccessToken());
                } catch (IllegalStateException e) {
                    SpeechLogger.logE("sorry, cannot get token.");
                }
                params.put("idx", String.valueOf(mChunk.seq));
                params.put("pdt", String.valueOf(productId));
                params.put("glb", mChunk.session);
                // "r" is present only on the duplicate attempt scheduled by the retry timer.
                if (isRetry) {
                    params.put("r", 1);
                }
                // Bit layout of "fun": bit 0 is set when not realtime, bits from 8 up hold the
                // number of sessions in snList, bit 16 is set when enableVad is false, bit 18
                // follows enableStream, bit 24 config.vadEnabled and bit 29
                // config.contactsEnabled. Example: not realtime, two sessions, enableVad and
                // enableStream true, the rest false gives 1 + 512 + 262144 = 262657.
                int fun = 0;
                if (isRealtime) {
                    fun |= 0x00000000;
                } else {
                    fun |= 0x00000001;
                }
                fun |= ((snList == null ? 1 : snList.size()) <<8);
                fun |= ((enableVad ? 0 : 1) <<16);
                fun |= ((enableStream ? 1 : 0) <<18);
                fun |= ((config.vadEnabled ? 1 : 0) <<24);
                fun |= ((config.contactsEnabled ? 1 : 0) <<29);

                params.put("fun", String.valueOf(fun));
                params.put("ptc", String.valueOf(recogType));
                params.put("rtn", "json");
                String pkg = context.getPackageName();
                params.put("app", pkg);
                params.put("enc", "utf-8");
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.toString());
            } catch (UnsupportedEncodingException e) {
                Log.e(LOG_TAG, e.toString());
            }

            // The request string is taken before "tok" is removed for logging, so the body that is
            // sent still carries the token.
            String jsonParam = params.toString();
            if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                // keep the access token out of the log
                params.remove("tok");
                Log.d(LOG_TAG, params.toString());
            }

            byte[] encodedParams = null;
            try {
                // The first two bytes of the encoded parameters are replaced with 'u' and '{'
                // before they go into the body, so the encoder's output must be at least two bytes
                // long. If UTF-8 encoding fails, the parameter part is left empty.
                encodedParams = PayloadEncoder.encode(jsonParam.getBytes("utf-8"));
                encodedParams[0] = 'u';
                encodedParams[1] = '{';
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // In standard multipart form, each delimiter line is "--" followed by the boundary
            // named in the content type, and the closing delimiter adds a trailing "--"; these
            // literals must stay in step with the value given to setContentType.
            byte[] line = "\r\n----BD**VR++LIB\r\n".getBytes();
            outBuffer.append(line, 0, line.length);
            if (encodedParams != null) {
                outBuffer.append(encodedParams, 0, encodedParams.length);
            }
            outBuffer.append(line, 0, line.length);
            // A chunk with null data, such as the closing flush chunk or the finishSq request,
            // produces an empty audio part.
            if (mChunk.data != null) {
                outBuffer.append(mChunk.data, 0, (mChunk.data).length);
            }
            byte[] delimiter = "\r\n----BD**VR++LIB--\r\n".getBytes();
            outBuffer.append(delimiter, 0, delimiter.length);

            ByteArrayEntity entity = new ByteArrayEntity(outBuffer.toByteArray());
            entity.setContentType("multipart/form-data; boundary=--BD**VR++LIB");
            return entity;
        }

        /**
         * Returns the HTTP status code for non-200 replies, the parser's code for parsed replies,
         * -1002 for malformed JSON, -1001 for connection failures, or -1 when the other attempt
         * for the same chunk is left to report.
         */
        private int sendEntity(ByteArrayEntity entity) {
            String result = null;
            HttpResponse response = null;
            String url = serverUrl;
            int currentSeq = mChunk.seq;
            ProxyHttpClient httpClient = newHttpClient(mChunk,
                    (int) entity.getContentLength());
            HttpPost post = new HttpPost(url);
            post.setEntity(entity);
            int parsed;
            try {
                long startTime = 0;
                // On Wi-Fi the first attempt schedules a duplicate POST while it is still waiting
                // for its own reply. The delay is 1500 ms until a success has been timed, and
                // after that the slowest timed success plus 500 ms; for example, a maxPostTime of
                // 1200 gives 1700 ms. Both attempts can then finish, and mPosted in doPost decides
                // which one reports.
                if (isWifi && mTriedCount < 1) {
                    mTriedCount++;
                    startTime = System.currentTimeMillis();
                    long retryTime = Long.MAX_VALUE;
                    if (maxPostTime == 0) {
                        retryTime = 1500;
                    } else {
                        retryTime = 500 + maxPostTime;
                    }
                    SpeechLogger.logD("retryTime: " + retryTime);
                    try {
                        mRetryTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // A retry that fires after stop() sends nothing.
                                if (cancelled) {
                                    return;
                                }
                                Runnable postTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        SpeechLogger.logD("let's retry, mTriedCount: "
                                                + mTriedCount);
                                        doPost(true);
                                    }
                                };
                                executor.execute(postTask);
                            }
                        }, retryTime);
                    } catch (IllegalStateException e) {
                        SpeechLogger.logE("mRetryTimer canceled!"
                                + " sn: " + mChunk.session
                                + ", idx: " + mChunk.seq);
                    }
                }
                response = httpClient.execute(post);
                int sc = response.getStatusLine().getStatusCode();
                // A non-200 status cancels the pending duplicate and is returned as the error.
                // dispatchMessage has no case for HTTP codes, so it reports them as
                // CALLBACK_ERROR_NETWORK.
                if (sc != HttpStatus.SC_OK) {
                    reportError(mChunk.session, "statusCode]", sc);
                    if (isWifi) {
                        mRetryTimer.cancel();
                    }
                    return sc;
                }
                result = EntityUtils.toString(response.getEntity(), "utf-8");
                if (isWifi) {
                    int error = ErrorCodeParser.parseErrNo(result);
                    // Only a first attempt has a nonzero startTime, so only first attempts that
                    // succeed raise maxPostTime. The field is shared by all tasks, so one slow
                    // post lengthens the retry delay for every later chunk.
                    if (error == 0) {
                        long timeSpan = System.currentTimeMillis() - startTime;
                        if (startTime != 0 && timeSpan > maxPostTime) {
                            maxPostTime = timeSpan;
                        }
                    }
                    // On -3010 the server has confirmed the chunk. Because mTriedCount is already
                    // 1 on every Wi-Fi attempt, this returns the error the other attempt stored
                    // when isRetryable accepts it (0 if none was stored), and -1 otherwise, for
                    // example after a stored -1001.
                    if (error == -3010) {
                        mRetryTimer.cancel();
                        mServerConfirmed = true;
                        SpeechLogger.logD("server confirmed, response: "
                                + result);
                        if (mTriedCount >= 1 && isRetryable(mLastErrorCode)) {
                            return mLastErrorCode;
                        } else {
                            return -1;
                        }

                    } else if (!isRetryable(error)) {
                        mRetryTimer.cancel();
                        mNoRetry = true;
                        SpeechLogger.logD("no need to retry, response: "
                                + result);
                    } else {
                        // Covers 0 and the three retryable codes. checkRetry returns -1 here only
                        // when the other attempt has set mNoRetry; this attempt then stores its
                        // code and stays silent. Otherwise the duplicate is cancelled and the
                        // reply is parsed below.
                        SpeechLogger.logD("normal error, response: " + result);
                        int ret = checkRetry();
                        if (ret != 0) {
                            mLastErrorCode = error;
                            return ret;
                        }
                    }
                }

                // Upload tasks for many chunks, plus duplicate attempts, run in parallel on pool
                // threads, and every parser changes shared lists and maps, so parsing holds the
                // uploader's monitor. config.vadEnabled is checked first and then recogType 101
                // and 2; every other type uses the single-result parser.
                synchronized (VoiceDataUploader.this) {
                    if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                        Log.d(LOG_TAG, "resEntity:" + result);
                    }
                    if (config.vadEnabled) {
                        parsed = parseJsonResult(result);
                    } else if (recogType == 101) {
                        parsed = parseResponseMulti(result,
                                currentSeq);
                    } else if (recogType == 2) {
                        parsed = parseResponseSq(result, currentSeq);
                    } else {
                        parsed = parseResponseSingle(result,
                                currentSeq);
                    }
                }
            } catch (JSONException e) {
                reportError(mChunk.session, "errorCode]" + e.getMessage(), -1002);
                if (isWifi) {
                    mRetryTimer.cancel();
                }
                return -1002;
            } catch (ClientProtocolException e) {
                SpeechLogger.logE("ClientProtocolException, sn = "
                        + mChunk.session + "idx = " + mChunk.seq);
                reportError(mChunk.session, "errorCode]" + e.getMessage(), -1001);
                int ret = checkRetry();
                if (ret != 0) {
                    mLastErrorCode = -1001;
                    return ret;
                }
                return -1001;
            } catch (IOException e) {
                SpeechLogger.logE("connect error(IOException), sn = "
                        + mChunk.session + "idx = " + mChunk.seq);
                reportError(mChunk.session, "errorCode]" + e.getMessage(),
                        -1001);
                int ret = checkRetry();
                if (ret != 0) {
                    mLastErrorCode = -1001;
                    return ret;
                }
                return -1001;
            } finally {
                httpClient.close();
            }
            return parsed;
        }

        /**
         * Returns true for 0, -3001, -3004 and -3005, and false for every other code, including
         * -3010 and -1001.
         */
        private boolean isRetryable(int error) {
            if (error != 0 &&
                    error != -3001 &&
                    error != -3004 &&
                    error != -3005) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Returns 0 when this attempt should go on and report, and -1 when it should stay silent.
         * Off Wi-Fi there is no timer and no duplicate, so it always returns 0. On Wi-Fi,
         * returning 0 also cancels the pending duplicate.
         */
        private int checkRetry() {
            if (!isWifi) {
                return 0;
            }
            if (!mServerConfirmed && mTriedCount < 1 || mNoRetry) {
                SpeechLogger.logD("WAIT_FOR_OTHER_REQUESTS, mTriedCount: "
                        + mTriedCount);
                return -1;
            }
            mRetryTimer.cancel();
            return 0;
        }
    }

    /**
     * One upload unit. seq is positive for chunks in the middle of a session and negated for the
     * last chunk of a session, as chosen in dispatchMessage and flushPending. data may be null,
     * and size then reports 0.
     */
    private static class PostChunk {
        byte[] data = null;
        int seq;
        String session;

        public PostChunk(byte[] data, int seq, String session) {
            this.data = data;
            this.seq = seq;
            this.session = session;
        }

        public int size() {
            if (data == null) {
                return 0;
            } else {
                return data.length;
            }
        }
    }


    /**
     * allocateBuffer doubles its base sizes only when this equals 16000, so it must be set before
     * the buffer is allocated.
     */
    int sampleRate = 8000;

    private static final String LOG_TAG = "DataPoster";
    /** Event for a new audio session, the buffer was cleared */
    protected static final int HANDLE_EVENT_NEW_AUDIO = 0x0;
    /** Event for a fresh audio data chunk */
    protected static final int HANDLE_EVENT_AUDIO_DATA = 0x01;
    /** Event for audio data is sent */
    protected static final int HANDLE_EVENT_POSTED = 0x02;
    /** Event for end point detected */
    protected static final int HANDLE_EVENT_END_POINT_DETECTED = 0x03;
    /** Event to stop listening */
    protected static final int HANDLE_EVENT_STOP_LISTENING = 0x04;
    /** Event to cancel listening */
    protected static final int HANDLE_EVENT_CANCEL_LISTENING = 0x05;
    /**
     * Audio waiting to become a chunk. It is filled and drained only on the posting thread; upload
     * threads read only its capacity.
     */
    private ByteBuffer audioBuffer;
    /** The count of requests that are still running */
    private int runningPostCount = 0;
    /** The handler to run in callback thread */
    protected Handler callbackHandler;
    /** The data cached when wait to be sent */
    private LinkedList<PostChunk> cachedChunks = new LinkedList<PostChunk>();
    /** The client id */
    private String deviceId;
    /** The context */
    private Context context;
    /** The session id */
    private String sessionId;
    /** 上传音频分段数量 */
    private int sendCount = 0;
    /** Last data has been buffered. */
    private boolean lastDataBuffered = false;
    private Handler postHandler;
    private HandlerThread postThread;
    /** 是否是WIFI网络 */
    private boolean isWifi = false;
    /** 是否是高速设备 */
    private boolean highSpeedDevice = false;
    private ResultCollection mResultCollector;
    /** 支持并发的连接的最大个数 */
    private int maxConcurrent;
    /** 是否完成识别 */
    private boolean finishedRecog = false;
    /** Whether posting has been cancelled */
    private boolean cancelled = false;
    /** 服务器地址 */
    private String serverUrl;
    /** 平台信息 */
    private String platformInfo;
    /** The product id */
    private int productId;
    /** 识别结果 */
    private ArrayList<String> resultList = null;
    /**
     * Holds whole content objects kept by parseResponseSingle; getResult lists them ahead of
     * resultList.
     */
    private ArrayList<String> jsonList = null;
    /** 识别输入类型 */
    private int recogType;
    private int recogMode;
    /** Corpus number of the last response */
    public String sessionNo = "";
    private ConnectManager connectManager;
    private VoiceRecognitionConfig config;
    /**
     * Sessions that have uploaded audio, in order of first upload. shouldFinish compares its size
     * with confirmedSnList, which collects sessions whose idx 0 or -1 reply came back with err 0.
     */
    ArrayList<String> snList = new ArrayList<String>();
    ArrayList<String> confirmedSnList = new ArrayList<String>();
    private String text;
    private String accountParam;
    private ArrayList<Integer> propList;
    private int cityId;

    boolean finishRecog = false;
    /** the last sequence number */
    private int lastSeq = 0;
    String sqUid;
    boolean sqEnabled = false;
    /** 最大post时间 */
    private volatile long maxPostTime = 0;
    /** Whether the semantic queue request was already posted */
    private boolean stopped = false;
    ExecutorService executor;
    private boolean isRealtime = true;
    /**
     * Per session, the last accepted idx, stored as a string and read by shouldAccept. errorRemap
     * holds, per session, the error of each reply rejected after a sequence gap, keyed by its idx.
     */
    private Map<String, String> errorCodes = new HashMap<String, String>();
    private Map<String, HashMap<String, String>> errorRemap = new HashMap<String, HashMap<String, String>>();

    private int vtln = -1;
    private long lastPostTime = 0L;
    boolean serverTimeout = false;

    /**
     * Starts the posting thread, which stays alive until a cancel message quits it. The network
     * type is sampled once here and feeds platformInfo ("&1" on Wi-Fi, "&3" otherwise), the buffer
     * size, the retry logic and the timeouts, so later network changes are not seen.
     * allocateBuffer must run after isWifi, highSpeedDevice and sampleRate are set.
     */
    VoiceDataUploader(Context context, VoiceRecognitionConfig config) {
        connectManager = new ConnectManager(context);

        postThread = new HandlerThread("PostDataSheduleThread");
        postThread.start();

        postHandler = new Handler(postThread.getLooper()) {
            public void handleMessage(Message msg) {
                VoiceDataUploader.this.dispatchMessage(msg);
            }
        };

        this.context = context;
        sessionId = newSessionId();
        mResultCollector = new ResultCollection();
        deviceId = DeviceIdProvider.getDeviceId(context);
        resultList = new ArrayList<String>();
        jsonList = new ArrayList<String>();
        this.config = config;
        recogMode = config.speechMode;
        text = config.text;
        accountParam = config.appKey;
        productId = config.getLanguageCode();
        recogType = config.computeResourceType();
        propList = config.propList;
        cityId = config.cityId;
        if (config.statistics != null) {
            sceneExtra = config.statistics;
        }
        if (config.lightAppParam != null) {
            sqUid = config.lightAppParam;
        }
        this.sqEnabled = config.lightAppEnabled;
        this.enableVad = config.punctuationEnabled;
        this.enableStream = config.ttsEnabled;
        serverUrl = config.getServerUrl();
        sceneCode = config.sessionName;
        sampleRate = config.sampleRate;

        isWifi = Utility.isWifiConnected(context);
        platformInfo = Utility.getDeviceInfo();
        if (isWifi) {
            platformInfo += "&1";
        } else {
            platformInfo += "&3";
        }

        TelephonyManager telStatus = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telStatus != null) {
            String osImei = telStatus.getDeviceId();
            // The telephony device id is appended only when it is not empty.
            if (!TextUtils.isEmpty(osImei)) {
                platformInfo += "&";
                platformInfo += osImei;
            }
        }

        highSpeedDevice = isHighSpeedDevice();
        // Realtime means engineMode 1 with outputFlag 0, or engineMode 3. It clears bit 0 of "fun"
        // and stops shouldFinish from ever returning true.
        if ((config.engineMode == 1
                && config.outputFlag == 0) ||
                config.engineMode == 3) {
            isRealtime = true;
        } else {
            isRealtime = false;
        }
        allocateBuffer();
        maxConcurrent = Math.max(3,
                1 * Runtime.getRuntime().availableProcessors());
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Handles the messages on the posting thread.
     *
     * @param msg The message to handle
     */
    private void dispatchMessage(Message msg) {
        int type = msg.what;
        byte[] data = (byte[]) msg.obj;
        int error;
        switch (type) {
            case HANDLE_EVENT_NEW_AUDIO:
                // Reset here, in order, so the audio of messages queued before it is used first.
                audioBuffer.clear();
                sendEvent(RecognitionSession.CALLBACK_SUCCESS);
                break;
            case HANDLE_EVENT_AUDIO_DATA:
                // processAudio returns null while it is still gathering, and then no chunk is
                // made. The first chunk of a session registers the session with the collector, and
                // sequence numbers start at 1.
                data = processAudio(data, false);
                if (data != null) {
                    if (sendCount == 0) {
                        mResultCollector.addSession(sessionId);
                    }
                    sendCount++;
                    int seq = sendCount;
                    // Beyond the concurrency cap, chunks wait in FIFO order until a POSTED message
                    // frees a slot.
                    if (runningPostCount < maxConcurrent) {
                        runningPostCount++;
                        postChunk(new PostChunk(data, seq, sessionId));
                    } else {
                        cachedChunks.add(new PostChunk(data, seq, sessionId));
                    }
                }
                break;
            case HANDLE_EVENT_POSTED:
                error = msg.arg1;
                // With error 0, recognition counts as finished when the stop chunk has been
                // queued, this is the only upload still running and nothing is waiting, or when a
                // parser has set finishRecog. Either way control falls through to release the slot
                // below.
                if (error == 0) {
                    SpeechLogger.logD("isLastDataBuffered:" + lastDataBuffered + ", mRunningPostDataTaskCount:" + runningPostCount
                            + ", mCachedDataList.size():" + cachedChunks.size() + ", mFinishRecog:" + finishRecog);

                    if ((lastDataBuffered && runningPostCount == 1 && cachedChunks.size() == 0)
                            || finishRecog) {
                        // end listening, last one
                        if (sqEnabled) {
                            finishSq();
                        }
                        Log.e("DataPoster", "before finish  ====");
                        sendEvent(RecognitionSession.CALLBACK_SUCCESS_FINISHED);
                    } else {
                        sendEvent(RecognitionSession.CALLBACK_SUCCESS_END_OF_RESULT);
                    }
                } else if (error != 10001
                        && error != 10002) {
                    int internalError;
                    switch (error) {
                        case -1001:
                            internalError = RecognitionSession.CALLBACK_ERROR_CONNECTION;
                            break;
                        case -1002:
                            internalError = RecognitionSession.CALLBACK_ERROR_OTHER;
                            break;
                        case -3001:
                            internalError = RecognitionSession.CALLBACK_ERROR_SERVER_DECODE_TIMEOUT;
                            break;
                        case -3002:
                            internalError = RecognitionSession.CALLBACK_ERROR_SERVER_NULL_ID;
                            break;
                        case -3003:
                            internalError = RecognitionSession.CALLBACK_ERROR_SERVER_DECODER_STOP;
                            break;
                        case -3004:
                            internalError = RecognitionSession.CALLBACK_ERROR_SERVER_VAD_INIT_FAIL;
                            // 清除token
                            if (TextUtils.isEmpty(config.getAccessToken())) {
                                TokenManager.getInstance(context).clearToken();
                            }
                            break;
                        case -3005:
                            internalError = RecognitionSession.CALLBACK_ERROR_SERVER_AUTH_FAIL;
                            break;
                        case -3006:
                            internalError = RecognitionSession.CALLBACK_ERROR_SERVER_QPS_LIMIT;
                            break;
                        // 10000 comes from the parsers when shouldFinish holds, and it is reported
                        // as a successful finish.
                        case 10000:
                            serverTimeout = true;
                            internalError = RecognitionSession.CALLBACK_SUCCESS_FINISHED;
                            break;
                        default:
                            internalError = RecognitionSession.CALLBACK_ERROR_NETWORK;
                            break;
                    }
                    if (sqEnabled) {
                        finishSq();
                    }
                    sendEvent(internalError);
                    return;
                }

                runningPostCount--;
                SpeechLogger.logD("mRunningPostDataTaskCount: "
                        + runningPostCount);
                if ((runningPostCount < maxConcurrent)
                        && (cachedChunks.size() > 0)) {
                    PostChunk chunk = cachedChunks.removeFirst();
                    runningPostCount++;
                    postChunk(chunk);
                }
                break;
            case HANDLE_EVENT_END_POINT_DETECTED:
            // Flushes the buffer together with the final data. The sequence number is negated when
            // streaming is off or listening has stopped; for example, the third chunk with
            // streaming off goes out as -3. In stream mode an end point with no data sends nothing
            // and takes back the count.
            case HANDLE_EVENT_STOP_LISTENING:
                if (sendCount == 0) {
                    mResultCollector.addSession(sessionId);
                }

                data = processAudio(data, true);
                sendCount++;
                int idx = sendCount;
                if (!enableStream || type == HANDLE_EVENT_STOP_LISTENING) {
                    idx = -idx;
                }
                if (runningPostCount < maxConcurrent) {
                    if (enableStream
                            && type == HANDLE_EVENT_END_POINT_DETECTED
                            && (data == null || data.length == 0)) {
                        sendCount--;
                    } else {
                        runningPostCount++;
                        postChunk(new PostChunk(data, idx, sessionId));
                    }
                } else {
                    if (enableStream
                            && type == HANDLE_EVENT_END_POINT_DETECTED
                            && (data == null || data.length == 0)) {
                        sendCount--;
                    } else {
                        cachedChunks.add(new PostChunk(data, idx, sessionId));
                    }
                }

                // Without streaming, each end point starts a new session id and resets the count,
                // so the next sentence is numbered from 1. Stopping sets lastDataBuffered, which
                // lets the last POSTED message report the finish.
                if (type == HANDLE_EVENT_END_POINT_DETECTED) {
                    if (!enableStream) {
                        sessionId = newSessionId();
                        sendCount = 0;
                    }
                } else if (type == HANDLE_EVENT_STOP_LISTENING) {
                    lastDataBuffered = true;
                }
                break;
            case HANDLE_EVENT_CANCEL_LISTENING:
                // Queued chunks are dropped and the posting thread's looper quits (quit needs API
                // level 5). Uploads already running carry on, but doPost sends no events after
                // cancellation.
                cachedChunks.clear();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                    postThread.quit();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sizes in bytes: 1000 on fast Wi-Fi or 2000 otherwise when engineMode is 1 and chunkFlag is
     * 1, and 8000 or 16000 in every other case, each doubled at 16000 Hz. Example: 16000 Hz on a
     * cellular network in the second group gives 32000 bytes. A bufferSizeOverride other than -1
     * is used as given.
     */
    private void allocateBuffer() {
        if (DebugConfig.bufferSizeOverride == -1) {
            if (config.engineMode == 1
                    && config.chunkFlag == 1) {

                if (isWifi && highSpeedDevice) {
                    int baseSize = 1000;
                    if (sampleRate == 16000) {
                        baseSize *= 2;
                    }
                    audioBuffer = ByteBuffer.allocate(baseSize);
                } else {
                    int baseSize = 2000;
                    if (sampleRate == 16000) {
                        baseSize *= 2;
                    }
                    audioBuffer = ByteBuffer.allocate(baseSize);
                }

            } else {
                if (isWifi && highSpeedDevice) {
                    int baseSize = 8000;
                    if (sampleRate == 16000) {
                        baseSize *= 2;
                    }
                    audioBuffer = ByteBuffer.allocate(baseSize);
                } else {
                    int baseSize = 16000;
                    if (sampleRate == 16000) {
                        baseSize *= 2;
                    }
                    audioBuffer = ByteBuffer.allocate(baseSize);
                }
            }
        } else {
            audioBuffer = ByteBuffer.allocate(DebugConfig.bufferSizeOverride);
        }
    }

    /**
     * Outside the end path, only recogMode 0 and 1 buffer audio, and both follow the same steps;
     * any other mode returns null and the data is dropped. Data that fits is added to the buffer.
     * Otherwise the buffer and the new data go out together as one array, which can be larger than
     * the capacity.
     */
    private byte[] processAudio(byte[] newAudio, boolean isEnd) {
        if (!isEnd) {
            if (newAudio != null) {
                byte[] data = null;
                int remainingSpace = audioBuffer.remaining();
                int newSize = (newAudio == null) ? 0 : newAudio.length;
                if (recogMode == 1) {
                    if (newSize < remainingSpace) {
                        audioBuffer.put(newAudio);

                        // After the first chunk and on Wi-Fi, the buffer is also sent once it is
                        // half full; before that, or off Wi-Fi, it is sent only when it overflows.
                        if (sendCount >= 1 && isWifi) {
                            if (audioBuffer.position() >= (audioBuffer.capacity() / 2)) {
                                data = new byte[audioBuffer.position()];
                                audioBuffer.flip();
                                audioBuffer.get(data);
                                audioBuffer.clear();
                            }
                        }

                    } else {
                        // Example: capacity 16000 with 10000 bytes held and 7000 arriving leaves
                        // 6000 remaining, which is not more than 7000, so one 17000-byte chunk is
                        // returned and the buffer is emptied.
                        int totalSize = newSize + audioBuffer.position();
                        ByteBuffer newBuffer = ByteBuffer
                                .allocate(totalSize);
                        audioBuffer.flip();
                        newBuffer.put(audioBuffer);
                        newBuffer.put(newAudio);
                        newBuffer.flip();
                        data = new byte[totalSize];
                        newBuffer.get(data);
                        audioBuffer.clear();
                    }
                    return data;
                } else if (recogMode == 0) {

                    if (newSize < remainingSpace) {
                        audioBuffer.put(newAudio);

                        if (sendCount >= 1 && isWifi) {
                            if (audioBuffer.position() >= (audioBuffer.capacity() / 2)) {
                                data = new byte[audioBuffer.position()];
                                audioBuffer.flip();
                                audioBuffer.get(data);
                                audioBuffer.clear();
                            }
                        }

                    } else {
                        int totalSize = newSize + audioBuffer.position();
                        ByteBuffer newBuffer = ByteBuffer
                                .allocate(totalSize);
                        audioBuffer.flip();
                        newBuffer.put(audioBuffer);
                        newBuffer.put(newAudio);
                        newBuffer.flip();
                        data = new byte[totalSize];
                        newBuffer.get(data);
                        audioBuffer.clear();
                    }
                    return data;
                }
                return null;
            } else {
                return null;
            }
        }
        // The end path joins whatever is buffered with the final data, buffered bytes first. It
        // returns null when both are empty, so the end chunk then carries no audio.
        int size = 0;
        size += audioBuffer.position();
        if (newAudio != null) {
            size += newAudio.length;
        }
        if (size > 0) {
            byte[] audioData = new byte[size];
            int position = 0;
            if (audioBuffer.position() > 0) {
                position = audioBuffer.position();
                audioBuffer.flip();
                audioBuffer.get(audioData, 0, position);
                audioBuffer.clear();
            }
            if (newAudio != null) {
                System.arraycopy(newAudio, 0, audioData, position,
                        newAudio.length);
            }
            return audioData;
        }
        return null;
    }

    /**
     * Whether the CPU frequency is above 800000 or unknown.
     *
     * @return Whether this is treated as a high speed device.
     */
    private static boolean isHighSpeedDevice() {
        // A frequency of 0 is taken to mean unknown and counts as high speed.
        if (Utility.getCpuFrequency() > 800000 || Utility.getCpuFrequency() == 0) {
            return true;
        } else {
            return false;
        }
    }

    public String newSessionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Send a new audio data, it will cache the data to avoid loss of data
     *
     * @param audio The new audio data
     * @param clear Whether to clear the audio buffer left before the data
     * @param last  Whether this is the last data of the sentence
     * @param isEnd Whether this is the end of the audio
     */
    private void sendData(byte[] audio, boolean clear, boolean last, boolean isEnd) {

        if (cancelled) {
            return;
        }
        // The NEW_AUDIO message resets the buffer on the posting thread before this call's data
        // reaches it.
        if (clear) {
            postHandler.obtainMessage(HANDLE_EVENT_NEW_AUDIO, audio)
                    .sendToTarget();
        }
        // When both flags are set, isEnd wins and a stop message is sent; when neither is set, the
        // data goes through as an ordinary chunk.
        if (!isEnd && !last) {
            postHandler.obtainMessage(HANDLE_EVENT_AUDIO_DATA, audio)
                    .sendToTarget();
        } else {
            if (isEnd) {
                postHandler.obtainMessage(HANDLE_EVENT_STOP_LISTENING, audio)
                        .sendToTarget();
            } else if (last) {
                postHandler.obtainMessage(HANDLE_EVENT_END_POINT_DETECTED,
                        audio).sendToTarget();
            }
        }
    }

    /** Marks posting as cancelled and lets the posting thread drop the pending data */
    private void stopPosting() {
        // Only the first call sends the cancel message.
        if (!cancelled) {
            cancelled = true;
            postHandler.obtainMessage(HANDLE_EVENT_CANCEL_LISTENING)
                    .sendToTarget();
        }
    }

    /**
     * A chunk with seq -1, no data and a recogType other than 304 has nothing to upload, so a
     * success POSTED is sent at once to keep the running count in step. finishSq sets recogType to
     * 304 so that its data-less request is still sent.
     */
    private void postChunk(PostChunk chunk) {
        if (cancelled) {
            return;
        }
        if (chunk.seq == -1 && null == chunk.data
                && recogType != 304) {
            postHandler.obtainMessage(HANDLE_EVENT_POSTED, 0, chunk.seq)
                    .sendToTarget();
            return;
        }
        new UploadTask(chunk).post();

    }

    /**
     * Timeouts in milliseconds. For a positive seq with recogMode other than 1, the connection
     * timeout is body length times a multiplier plus 6000; otherwise it is buffer capacity times
     * the multiplier plus chunk size plus 6000. The socket timeout is twice that. Example: a
     * 3000-byte body on a cellular network gives 9000 + 6000 = 15000 ms to connect and 30000 ms
     * for the socket.
     */
    private ProxyHttpClient newHttpClient(PostChunk chunk, int entityLength) {
        ProxyHttpClient result = new ProxyHttpClient(context, connectManager);
        HttpParams params = result.getParams();

        // Lower timeout multiplier on Wi-Fi with a fast device
        int timesC = 3;
        if (isWifi && highSpeedDevice) {
            timesC = 1;
        }

        int timeoutC;
        if (DebugConfig.timeoutOverride != -1) {
            timeoutC = DebugConfig.timeoutOverride;
        } else {
            if (chunk.seq > 0 && recogMode != 1) {
                timeoutC = (entityLength * timesC) + 3000 + 3000;
            } else {
                timeoutC = (audioBuffer.capacity() * timesC) + chunk.size()
                        + 3000 + 3000;
            }
        }
        int timeoutS = timeoutC * 2;

        HttpConnectionParams.setConnectionTimeout(params, timeoutC);
        HttpConnectionParams.setSoTimeout(params, timeoutS);
        return result;
    }

    /**
     * Returns 10002 for a reply to the current session that arrives after finishing, 10001 when
     * shouldAccept rejects it, 10000 when shouldFinish holds, and otherwise err_no, possibly
     * replaced by a stored error from errorRemap.
     */
    private int parseResponseSingle(String response, int currentSeq)
            throws JSONException {

        int err = 0;
        int resultType = 0;
        int resultIndex = 0;
        String errMsg = null;
        JSONObject result = null;
        JSONObject items = null;
        boolean hasContent = false;
        boolean accepted = false;
        JSONObject respObj = new JSONObject(response);
        result = respObj.getJSONObject("result");
        err = result.optInt("err_no");
        resultType = result.optInt("res_type");
        parseCorpusNo(response);
        errMsg = result.optString("error");
        hasContent = respObj.has("content");

        // When the reply has no idx, the chunk's own sequence number is used.
        resultIndex = result.optInt("idx", currentSeq);

        String responseSn = result.optString("sn");
        lastSn = responseSn;

        if (finishedRecog && responseSn.equals(sessionId)) {
            return 10002;
        }

        accepted = shouldAccept(responseSn, resultIndex, hasContent, err);
        if (accepted) {
            if (err == 0 && hasContent) {
                items = respObj.getJSONObject("content");
                resultList.clear();
                // For recogType 300 through 399, a final reply (negative idx) or res_type 3 keeps
                // the whole content object in jsonList; any other accepted reply replaces
                // resultList with its "item" strings.
                if ((resultIndex < 0 || resultType == 3) && (recogType / 100 == 3)) {
                    jsonList.add(items.toString());
                } else {
                    JSONArray item = items.optJSONArray("item");
                    int length = (item == null) ? 0 : item.length();
                    for (int i = 0; i < length; i++) {
                        String itemName = item.getString(i);
                        resultList.add(itemName);
                    }
                }
            }
            if (err != 0) {
                reportError(responseSn, "errorCode]", err);
            }
            if (shouldFinish(resultType, resultIndex)) {
                finishedRecog = true;
                return 10000;
            }
            // The key is |idx + 1|: for idx 4 it is "5", the next chunk; for idx -5 it is "4", the
            // chunk before the final one. A success for such an idx then returns the error stored
            // when that chunk was rejected after a gap.
            if (null != errorRemap && null != errorRemap.get(responseSn) && err == 0 && errorRemap.get(responseSn).containsKey(String.valueOf(Math.abs(resultIndex+1)))) {
                err = Integer.parseInt(errorRemap.get(responseSn).get(String.valueOf(Math.abs(resultIndex+1))));
            }
            return err;
        } else {
            return 10001;
        }
    }

    /**
     * sn and idx must be present; without them getString or getInt throws JSONException, which
     * sendEntity reports as -1002. Accepted replies are handed to the collector, whose return
     * value becomes the error code.
     */
    private int parseResponseSq(String response, int currentSeq)
            throws JSONException {

        JSONObject respObj = new JSONObject(response);

        String responseSn = "";
        int resultIndex = 0;

        responseSn = respObj.getJSONObject("result").getString("sn");
        lastSn = responseSn;
        resultIndex = respObj.getJSONObject("result").getInt("idx");
        boolean hasContent = respObj.has("content");
        int err = 0;
        parseCorpusNo(response);
        err = respObj.getJSONObject("result").optInt("err_no");

        if (finishedRecog && responseSn.equals(sessionId)) {
            return 10002;
        }

        if (shouldAccept(responseSn, resultIndex, hasContent, err)) {
            err = mResultCollector.parseResult(responseSn, respObj);
        } else {
            err = 10001;
        }

        if (err != 0) {
            reportError(responseSn, "errorCode]", err);
        }
        return err;
    }

    private int parseResponseMulti(String response, int currentSeq)
            throws JSONException {
        JSONObject respObj = new JSONObject(response);
        String responseSn = "";
        int resultIndex = 0;
        int err;

        // Replies come in two shapes: a flat "result" object, or an "idxs" array whose first entry
        // supplies idx, err_no and res_type. Either way, a finished recognition returns 10002 no
        // matter which session the reply belongs to.
        if (!respObj.has("idxs")) {
            responseSn = respObj.getJSONObject("result").getString("sn");
            lastSn = responseSn;
            resultIndex = respObj.getJSONObject("result").getInt("idx");
            err = respObj.getJSONObject("result").getInt("err_no");

            parseCorpusNo(response);

            boolean hasContent = respObj.has("content");
            if (finishedRecog) {
                return 10002;
            }

            JSONObject items = null;

            if (hasContent) {
                items = respObj.optJSONObject("content");
                JSONArray item = items.optJSONArray("item");
                if (item != null) {
                    resultList.clear();
                    int length = item.length();
                    for (int i = 0; i < length; i++) {
                        String itemName = item.getString(i);
                        resultList.add(itemName);
                    }
                }
            }

            if (!shouldAccept(responseSn, resultIndex, hasContent, err)) {
                err = 10001;
            }

            if (err != 0) {
                reportError(responseSn, "errorCode]", err);
            }
            return err;

        } else {
            // In the "idxs" shape, a non-realtime session sets finishRecog, so the next error-0
            // POSTED message reports a finish.
            if (!isRealtime) {
                finishRecog = true;
            }
            vtln = respObj.optInt("vtln", -1);
            responseSn = respObj.getString("sn");
            lastSn = responseSn;
            resultIndex = respObj.getJSONArray("idxs").getJSONObject(0).getJSONObject("result").getInt("idx");
            err = respObj.getJSONArray("idxs").getJSONObject(0).getJSONObject("result").getInt("err_no");

            parseCorpusNo(response);

            int resultType = respObj.getJSONArray("idxs").getJSONObject(0).getJSONObject("result").getInt("res_type");
            boolean hasContent = respObj.getJSONArray("idxs").getJSONObject(0).has("content");

            if (finishedRecog) {
                return 10002;
            }

            if (shouldAccept(responseSn, resultIndex, hasContent, err)) {
                err = mResultCollector.addResults(responseSn, respObj.getJSONArray("idxs"));
            } else {
                err = 10001;
            }

            if (shouldFinish(resultType, resultIndex)) {
                finishedRecog = true;
                return 10000;
            }
            if (null != errorRemap && null != errorRemap.get(responseSn) && err == 0 && errorRemap.get(responseSn).containsKey(String.valueOf(Math.abs(resultIndex+1)))) {
                err = Integer.parseInt(errorRemap.get(responseSn).get(String.valueOf(Math.abs(resultIndex+1))));
            }

        }
        if (err != 0) {
            reportError(responseSn, "errorCode]", err);
        }
        return err;
    }

    /**
     * Used when config.vadEnabled is set. An "item" array replaces resultList. Otherwise nbest
     * strings are added, cnresult goes to the collector, and a json_res entry keyed by recogType
     * as a string replaces the list with one JSON object holding nbest and that entry. That branch
     * also sets finishRecog.
     */
    private int parseJsonResult(String response) throws JSONException {

        int err = 0;
        int corpusNo = -1;
        int idx = 0;
        int sexInfo = 0;

        JSONObject respObj = new JSONObject(response);
        JSONObject result = respObj.optJSONObject("result");
        corpusNo = result.optInt("corpus_no");
        err = result.optInt("err_no");
        idx = result.optInt("idx");
        int resType = result.optInt("res_type");
        String sn = result.optString("sn");

        JSONObject content = respObj.optJSONObject("content");
        if (null != content) {
            resultList.clear();
            JSONArray item = content.optJSONArray("item");
            if (null != item) {
                int length = item.length();
                for (int i = 0; i < length; i++) {

                    String itemName = item.getString(i);
                    resultList.add(itemName);
                }
            } else {
                JSONObject speechRecog = content.optJSONObject("speech_recog");
                if (speechRecog != null) {
                    sexInfo = speechRecog.getInt("sex_info");
                }
                JSONArray nbest = content.optJSONArray("nbest");
                if (nbest != null) {
                    int length = nbest.length();
                    for (int i = 0; i < length; i++) {
                        String itemName = nbest.getString(i);
                        resultList.add(itemName);
                    }
                }
                JSONArray cnResult = content.optJSONArray("cnresult");
                if (cnResult != null) {

                    mResultCollector.parseCnResult(sn, cnResult);
                }
                JSONObject json_res = content.optJSONObject("json_res");
                if (json_res != null) {
                    String json_res_obj = json_res.optString(String.valueOf(recogType), null);
                    if (null != json_res_obj) {
                        JSONObject obj = new JSONObject();
                        obj.put("item", nbest);
                        obj.put("json_res", json_res_obj);
                        resultList.clear();
                        resultList.add(obj.toString());
                    }
                }
                finishRecog = true;
            }
        }

        return err;
    }

    /**
     * Builds new lists, so later parsing does not change a result already returned. Entries from
     * jsonList come first, then resultList.
     */
    public RecognitionResult getResult() {
        RecognitionResult result = new RecognitionResult();
        result.items = new ArrayList<String>(jsonList);
        result.items.addAll(resultList);
        result.corpusNo = sessionNo + "";
        return result;
    }

    private static void reportError(String sn, String msg, int errCode) {
    }

    public void onAudioData(byte[] audio, boolean clear, boolean last,
                            boolean isEnd) {
        sendData(audio, clear, last, isEnd);
    }

    public void stop() {
        stopPosting();
    }

    /**
     * Returns null when recogMode is 0, which is also when isOffline reports true.
     */
    public List<List<Candidate>> getCandidates() {
        if (recogMode == 0) {
            return null;
        } else {
            return mResultCollector.getCandidates();
        }
    }

    public boolean isOffline() {
        return recogMode == 0;
    }

    public void flushPending() {
        // When any chunk has been created, a data-less closing chunk numbered -(lastSeq + 1) is
        // sent; for example, lastSeq 4 gives -5. The upload and the later finishSq run on the
        // executor, not on the caller's thread.
        if (lastSeq > 0) {
            final int seq = -(lastSeq + 1);
            // The cached chunks are dropped, and the final chunk takes a post slot, which its
            // POSTED event frees, on the posting thread that keeps them.
            postHandler.post(new Runnable() {
                @Override
                public void run() {
                    cachedChunks.clear();
                    runningPostCount++;
                }
            });
            Runnable postTask = new Runnable() {
                @Override
                public void run() {
                    new UploadTask(new PostChunk(null, seq, sessionId)).post();
                    if (sqEnabled) {
                        finishSq();
                    }
                }
            };
            executor.execute(postTask);

        } else if (sqEnabled) {
            Runnable postTask = new Runnable() {
                @Override
                public void run() {
                    finishSq();
                }
            };
            executor.execute(postTask);
        }
    }

    void setHandler(Handler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    /**
     * setHandler must be called before the first event, or this throws NullPointerException. Each
     * message carries this uploader as its obj.
     */
    protected void sendEvent(int eventId) {
        callbackHandler.obtainMessage(eventId, this).sendToTarget();
    }

    /**
     * The first reply for a session stores its idx while lastIdx stays 0. d = |idx| - lastIdx - 1.
     * idx 0 and -1 are always accepted, and err 0 marks the session confirmed. d < 0 (a repeated
     * or older idx) is rejected. d == 0 (next in order) is accepted and, with err 0, advances the
     * stored idx. d > 0 (a gap) is accepted and advanced with err 0; otherwise it is rejected and
     * its error goes into errorRemap.
     */
    public boolean shouldAccept(String sn, int idx, boolean hasContent, int err) {
        boolean result = true;
        int lastIdx = 0;
        if (errorCodes.get(sn) == null) {
            errorCodes.put(sn, String.valueOf(idx));
        } else {
            lastIdx = Integer.parseInt(errorCodes.get(sn));
        }
        int current = Math.abs(idx);
        // Example: with stored idx 2, idx 3 gives d 0 and is accepted; idx 2 gives d -1 and is
        // rejected; idx 5 with err -3001 gives d 2, is rejected, and records "5" mapped to
        // "-3001".
        int d = current - lastIdx - 1;
        if(idx == 0 || idx == -1) {
            result = true;
            if (err == 0) {
                if (null == confirmedSnList) {
                    confirmedSnList = new ArrayList<String>();
                }
                if (!confirmedSnList.contains(sn)) {
                    confirmedSnList.add(sn);
                }
            }
        } else if (d < 0) {
            result = false;
        } else if (d == 0) {
            result = true;
            if (err == 0) {
                errorCodes.remove(sn);
                errorCodes.put(sn, String.valueOf(idx));
            }
        } else if (d > 0) {
            if(err == 0) {
                result = true;
                errorCodes.remove(sn);
                errorCodes.put(sn, String.valueOf(idx));
            } else if (err != 0) {
                result = false;
                if (errorRemap.get(sn) == null) {
                    HashMap<String, String> ierrorRemap = new HashMap<String, String>();
                    ierrorRemap.put(String.valueOf(idx), String.valueOf(err));
                    errorRemap.put(sn, ierrorRemap);
                } else {
                    errorRemap.get(sn).put(String.valueOf(idx), String.valueOf(err));
                }
            }
        }
        return result;
    }

    public String getSessionNo() {
        return sessionNo;
    }

    /**
     * Scans the raw text instead of the parsed JSON. It finds the key followed by a quote and a
     * colon, and takes everything after the colon up to the next comma. For a reply containing
     * "corpus_no":12345, this yields 12345. sessionNo becomes empty when the key is missing or no
     * comma follows it.
     */
    public void parseCorpusNo(String response) {
        String fromKey = "";
        String begin = "corpus_no" + '"';
        String corpusNo = "";
        int idx = response.indexOf(begin + ":");
        if (idx != -1) {
            fromKey = response.substring(idx);
            int comma = fromKey.indexOf(',');
            if (comma != -1) {
                corpusNo = fromKey.substring(fromKey.indexOf(':') + 1, comma);
            }
        }
        sessionNo = corpusNo;
    }

    String lastSn = "";
    private String sceneCode;
    String sceneExtra;

    /**
     * @param resultIdx This is the key info to tell whether it's the last
     * @return whether the client should abandon following data
     */
    boolean shouldFinish(int resultType, int resultIdx) {
        boolean result = false;
        if (recogMode == 0) {
            if(resultType == 3 || resultType == 5 ) {
                result = true;
            } else if(resultIdx < 0 && snList.size() == confirmedSnList.size() && lastDataBuffered) {
                result = true;
            }
        } else if (recogMode == 1) {
            if(resultType == 5 ||  (resultType == 3 && resultIdx > 0) || (resultIdx < 0 && snList.size() == confirmedSnList.size() && lastDataBuffered)) {
                result = true;
            }
        }

        if (result && !isRealtime) {
            return true;
        } else {
            return false;
        }
    }

    boolean enableVad = true;
    boolean enableStream = true;

    /** Posts the semantic queue request once. */
    synchronized void finishSq() {
        if (!stopped) {
            recogType = 304;
            text = buildSqJson();
            String newSes = newSessionId();
            PostChunk chunk = new PostChunk(null, -1, newSes);
            postChunk(chunk);
            stopped = true;
        }
    }

    /**
     * Holds sqUid and every session id in snList, in order of first upload; buildBody sends this
     * string as "txt".
     */
    String buildSqJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("sq_uid", sqUid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray sqValue = new JSONArray();
        int len = snList.size();
        for (int i = 0; i < len; i++) {
            sqValue.put(snList.get(i));
        }
        try {
            json.put("sq_snlist", sqValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

}
