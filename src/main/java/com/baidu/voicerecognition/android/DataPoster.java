/*
 * Streams recorded audio to a recognition server as numbered HTTP chunks and turns the server's
 * JSON replies into status codes and result text. Callers push audio through feedAudio, which only
 * posts messages to one HandlerThread; dispatch, running on that thread, batches bytes in buffer
 * through drainBuffer, numbers each chunk within its session and hands it to postChunk. Each post
 * runs doPost on its own thread and reports back as message 2, so dispatch keeps at most three
 * posts counted in inFlight while the rest wait in pendingChunks. A session's last chunk carries a
 * negative index, and a reply marking the end of recognition sets finished.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.common.net.ConnectManager;
import com.baidu.android.common.net.ProxyHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DataPoster extends RecognizerBase {

  private static final String TAG = "DataPoster";

  /**
   * Chunks waiting for a post slot. dispatch adds to it when three posts are outstanding and
   * removes the oldest one each time a post succeeds.
   */
  private LinkedList<AudioChunk> pendingChunks = new LinkedList<AudioChunk>();
  private HandlerThread postThread;
  private Handler  workHandler;
  private Context context;
  private ConnectManager connectManager;
  /**
   * Posts started by dispatch that have not yet reported back. It is changed only on the work
   * thread.
   */
  private int inFlight = 0;
  /**
   * Chunks numbered so far in currentSn. It is reset to 0 when end of speech opens a new session,
   * so each session's first chunk is 1.
   */
  private int chunkCounter = 0;
  /**
   * Index of the chunk most recently handed to doPost. retry builds its final index from it.
   */
  private int lastIndex = 0;
  /** 音频识别参数 */ 
  private int mode;
  /** 语音识别内容  */
  private int productType;
  /**
   * Set in the constructor: 304 when text is given, 101 in mode 1, otherwise 303 or 1 depending on
   * NLU. It decides which request fields are sent and which parser reads the reply.
   */
  private int ptcType;
  private int propType;
  /**
   * 打点传参
   */
  private String statCode;
  /**
   * 语音识别文本
   */
  private String text;
  /**
   * 语音识别附加参数
   */
  private String params;
  private String serverUrl;
  private String platformInfo;
  /**
   * Set once a reply marks recognition complete. After that, replies for the current session
   * return 10001 and are dropped.
   */
  private boolean finished = false;
  /**
   * Set by stopPosting. It blocks new audio, new posts and reply messages.
   */
  private boolean stopped = false;
  private String uid;
  private ArrayList<String> results = null;
  private long corpusNo = 0;
  /**
   * Collects small audio pieces between posts. Its capacity also sizes request bodies and
   * timeouts.
   */
  private ByteBuffer buffer;
  /**
   * Session ids whose final chunk has been queued, in order.
   */
  private ArrayList<String> sessionSns;
  private HashMap<String, String> snTexts;
  /**
   * True after the end-of-session message, so the last successful reply can report
   * NETWORK_STATUS_FINISH.
   */
  private boolean endReceived = false;
  // 切片的session id
  private String currentSn;
  private boolean isWifi = false;
  private boolean isHighPerformance = false;
  private ResultCollection resultParser;
  /**
   * Taken from the vtln field of indexed replies. It stays -1 until such a reply arrives.
   */
  private int vtln = -1;
  /**
   * Absolute index of the last reply that parseResult accepted as in order.
   */
  private int lastAbsIndex = 0;
  private int lastErrIndex = 0;
  /**
   * Error numbers of replies that arrived ahead of order, keyed by their index as a string.
   */
  private Map<String, String> errorMap = new HashMap<String, String>();

  /**
   * Starts the work thread before anything can be enqueued. The network type and CPU speed are
   * sampled once, and they fix the buffer size and timeouts for this object's life.
   */
  DataPoster(Context context, VoiceRecognitionConfig config) {
    this.connectManager = new ConnectManager(context);
    this.postThread = new HandlerThread("PostDataSheduleThread");
    postThread.start();
    workHandler = new Handler(postThread.getLooper()) {
      @Override
      public void handleMessage(Message msg) {
        dispatch(msg);
      }
    };
    this.context = context;
    this.currentSn = generateSn();
    resultParser = new ResultCollection();
    sessionSns = new ArrayList<String>();
    uid = DeviceIdProvider.getDeviceId(context);
    results = new ArrayList<String>();
    mode = config.speechMode;
    text = config.text;
    params = config.appKey;
    productType = config.getLanguageCode();
    if (text != null && text.length() > 0)
      ptcType = 304;
    else if (mode == 1) {
      ptcType = 101;
    } else {
      ptcType = config.nluEnabled ? 303 : 1;

    }
    propType = config.propCode;
    serverUrl = config.getServerUrl();
    platformInfo = Utility.getDeviceInfo();
    statCode = config.statistics;
    this.isWifi = isWifiConnected(context);
    this.isHighPerformance = isHighPerformanceDevice();
    // Must run after mode, isWifi and isHighPerformance are set, because allocateBuffer reads
    // them.
    allocateBuffer();
  }

  /**
   * One request's audio with its index and session id. A negative index marks a session's last
   * chunk, and audio may be null.
   */
  private static class AudioChunk {
    public AudioChunk(byte[] audio, int index, String session) {
      this.audio = audio;
      this.index = index;
      this.session = session;
    }

    public int getLength() {
      return audio == null ? 0 : audio.length;
    }

    byte[] audio = null;
    int index;
    String session;
  }

  /**
   * Runs only on postThread. Messages: 0 start, 1 mid-stream audio, 3 end of speech, 4 end of
   * session, 2 a post's result, 5 shutdown.
   */
  private void dispatch(Message msg) {
    final int what = msg.what;
    byte[] bytes = (byte[]) msg.obj;
    switch (what) {
    case 0:
      sendStatus(VoiceRecognitionClient.NETWORK_STATUS_START);
      break;
    case 1:
      // drainBuffer returns null while it is still batching, so only a complete batch becomes a
      // chunk.
      bytes = drainBuffer(bytes, false);
      if (bytes != null) {
        // The session is registered with the parser on its first chunk only.
        if (chunkCounter == 0) {
          resultParser.addSession(currentSn);
        }
        chunkCounter++;
        int cn = chunkCounter;
        if (inFlight < 3) {
          inFlight++;
          postChunk(new AudioChunk(bytes, cn, currentSn));
        } else {
          pendingChunks.add(new AudioChunk(bytes, cn, currentSn));
        }
      }
      break;
    case 3:
    case 4:
      if (chunkCounter == 0) {
        resultParser.addSession(currentSn);
      }
      bytes = drainBuffer(bytes, true);
      chunkCounter++;
      // A session's final chunk goes out with a negative index. For example, after chunks 1 and 2
      // this one is -3.
      int cn = -chunkCounter;
      if (inFlight < 3) {
        inFlight++;
        postChunk(new AudioChunk(bytes, cn, currentSn));
      } else {
        pendingChunks.add(new AudioChunk(bytes, cn, currentSn));
      }
      // End of speech closes this session and opens a fresh id, so numbering restarts at 1. End of
      // session only records the id.
      if (what == 3) {
        if (sessionSns == null) {
          sessionSns = new ArrayList<String>();
        }
        sessionSns.add(currentSn);
        currentSn = generateSn();
        chunkCounter = 0;
      } else if (what == 4) {
        endReceived = true;
        if (sessionSns == null) {
          sessionSns = new ArrayList<String>();
        }
        sessionSns.add(currentSn);
      }
      break;
    case 2:
      int status = msg.arg1;
      // A 10000 status was already reported as NETWORK_STATUS_FINISH by the posting thread, and
      // the message is ignored here.
      if (status == 10000)
        return;
      if (status == 0) {
        sendStatus(65539);
        // inFlight == 1 means this reply is the only post outstanding. With nothing queued and the
        // end received, it is the last reply.
        if (endReceived && inFlight == 1 && pendingChunks.size() == 0)
          sendStatus(VoiceRecognitionClient.NETWORK_STATUS_FINISH);
        inFlight--;
        // Freeing a slot starts the oldest queued chunk at once, so chunks go out in submission
        // order.
        if (inFlight < 3
            && pendingChunks.size() > 0) {
          AudioChunk chunk = pendingChunks.removeFirst();
          inFlight++;
          postChunk(chunk);
        }
      } else {
        // Server codes -3001 to -3005 and local codes -1001 and -1002 map to client error codes.
        // Any other nonzero status, including an HTTP code from doPost, becomes a connect error.
        switch (status) {
        case -3001:
          status = 331777;
          break;
        case -3002:
          status = 331782;
          break;
        case -3003:
          status = 331778;
          break;
        case -3004:
          status = 331781;
          // For -3004 the cached access token is also cleared.
          AccessTokenManager.getInstance(context).clearAccessToken();
          break;
        case -3005:
          status = 331783;
          break;
        case -1002:
          status = VoiceRecognitionClient.ERROR_NETWORK_PARSE_ERROR;
          break;
        case -1001:
          status = VoiceRecognitionClient.ERROR_NETWORK_CONNECT_ERROR;
          break;
        default:
          status = VoiceRecognitionClient.ERROR_NETWORK_CONNECT_ERROR;
        }
        notifyStatus(status);
      }
      break;
    case 5:
      // Queued chunks are dropped. HandlerThread.quit requires API level 5, so on older systems
      // the thread keeps running.
      pendingChunks.clear();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
        postThread.quit();
      break;
    }

  }

  /**
   * Allocates 2000 bytes in mode 1 and 2048 otherwise, unless DebugConfig.bufferSizeOverride is
   * not -1, in which case that size is used.
   */
  private void allocateBuffer() {
    if (DebugConfig.bufferSizeOverride == -1) {
      int capacity;
      if (isWifi && isHighPerformance) {
        capacity = mode == 1 ? 2000 : 2048;
      } else {
        capacity = mode == 1 ? 2000 : 2048;
      }
      buffer = ByteBuffer.allocate(capacity);
    } else {
      buffer = ByteBuffer.allocate(DebugConfig.bufferSizeOverride);
    }
  }

  /**
   * Returns the bytes to post, or null to keep batching. With forceSend it returns everything
   * buffered plus moreBytes, or null if both are empty. Other modes besides 0 and 1 always return
   * null when not forced.
   */
  private byte[] drainBuffer(byte[] moreBytes, boolean forceSend) {
    byte[] chunk = null;
    if (forceSend) {
      int size = buffer.position();
      if (moreBytes != null)
        size += moreBytes.length;
      if (size > 0) {
        chunk = new byte[size];
        int starts = 0;
        if (buffer.position() > 0) {
          starts = buffer.position();
          // flip switches the buffer to reading the bytes written so far, and clear readies it for
          // new writes.
          buffer.flip();
          buffer.get(chunk, 0, starts);
          buffer.clear();
        }
        if (moreBytes != null)
          System.arraycopy(moreBytes, 0, chunk, starts, moreBytes.length);
      }
    } else {

      if (moreBytes == null) {
        return null;
      }

      int room = buffer.remaining();
      if (mode == 1) {
        // The check is strictly less than room, so a piece that exactly fills the buffer takes the
        // joining path below.
        if (moreBytes.length < room) {
          buffer.put(moreBytes);
          // With capacity 2048, a flush happens once 1024 or more bytes are held, but only after
          // the first chunk. A session's first chunk leaves only when a piece does not fit or the
          // session ends.
          if (chunkCounter >= 1 && buffer.position() >= (buffer.capacity() / 2)) {
            chunk = new byte[buffer.position()];
            buffer.flip();
            buffer.get(chunk);
            buffer.clear();
          }

        } else {
          // add main and moreBytes
          int size = moreBytes.length + buffer.position();
          // Data that does not fit is joined to whatever is buffered and returned at once, so no
          // bytes are lost or reordered.
          ByteBuffer newBuffer = ByteBuffer.allocate(size);
          buffer.flip();
          newBuffer.put(buffer);
          newBuffer.put(moreBytes);
          newBuffer.flip();
          chunk = new byte[size];
          newBuffer.get(chunk);
          buffer.clear();
        }
      } else if (mode == 0) {
        if (moreBytes.length < room) {
          buffer.put(moreBytes);
          if (chunkCounter >= 1 && buffer.position() >= (buffer.capacity() / 2)) {
            chunk = new byte[buffer.position()];
            buffer.flip();
            buffer.get(chunk);
            buffer.clear();
          }

        } else {
          // add main and moreBytes
          int size = moreBytes.length + buffer.position();
          ByteBuffer newBuffer = ByteBuffer.allocate(size);
          buffer.flip();
          newBuffer.put(buffer);
          newBuffer.put(moreBytes);
          newBuffer.flip();
          chunk = new byte[size];
          newBuffer.get(chunk);
          buffer.clear();
        }
      }
    }
    return chunk;
  }

  /**
   * Builds a 16-character string of random decimal digits to use as a session id. Each call
   * creates a new Random.
   */
  public String generateSn() {
    Random gen = new Random();
    int NUMBER = 10;
    int length = 16;
    StringBuffer sb = new StringBuffer(length);
    for (int i = 0; i < length; i++) {
      sb.append(gen.nextInt(NUMBER));
    }
    return sb.toString();
  }

  /**
   * Turns one feedAudio call into ordered messages for the work thread: an optional start, then
   * exactly one of 1, 3 or 4. End of session wins when both end flags are set, and start clears
   * leftovers from an earlier stream.
   */
  private void enqueue(byte[] chunk, boolean starting, boolean endOfSpeech,
                       boolean endOfSession) {
    if (stopped)
      return;
    if (starting) {
      buffer.clear();
      this.workHandler.obtainMessage(0, chunk).sendToTarget();
    }

    if (!endOfSession && !endOfSpeech) {
      this.workHandler.obtainMessage(1, chunk).sendToTarget();
    } else {
      if (endOfSession)
        workHandler.obtainMessage(4, chunk).sendToTarget();
      else if (endOfSpeech)
        workHandler.obtainMessage(3, chunk).sendToTarget();
    }
  }

  /**
   * Only the first call sets stopped and sends the shutdown message.
   */
  private void stopPosting() {
    if (stopped)
      return;
    stopped = true;
    this.workHandler.obtainMessage(5).sendToTarget();
  }

  private void postChunk(final AudioChunk chunk) {
    if (stopped)
      return;
    // A chunk that is both first and last (index -1) with no audio is not sent, except in text
    // mode, where the text travels in the parameters. A success message is queued instead so its
    // slot is freed.
    if (chunk.index == -1 && chunk.audio == null && ptcType != 304) {
      workHandler.obtainMessage(2, 0, chunk.index).sendToTarget();
      return;
    }
    // Each post runs on its own thread. The result comes back to the work thread as message 2,
    // with the status in arg1 and the chunk index in arg2.
    Runnable postRunnable = new Runnable() {
      @Override
      public void run() {
        int status = doPost(chunk);
        if (status == 10000) {
          sendStatus(VoiceRecognitionClient.NETWORK_STATUS_FINISH);
        }
        // 10001 marks a reply that the parser dropped, and it produces no message.
        if (status != 10001) {
          if (!stopped) {
            workHandler.obtainMessage(2, status, chunk.index)
                .sendToTarget();
          }
        }
      }
    };

    Thread thread = new Thread(postRunnable);
    thread.setName("PostDataThread");
    thread.start();
  }

  /**
   * 上传音频
   * 
   * @param chunk 音频分片
   * @return 状态码
   */
  private int doPost(AudioChunk chunk) {
    String serviceUrl = serverUrl;
    HttpPost httpPost = null;
    ProxyHttpClient httpClient = null;
    HttpResponse response = null;
    int result = 0;
    int idx = chunk.index;
    // retry reads this value later to resend a final chunk one index past it.
    lastIndex = idx;

    // The initial capacity is twice the buffer size. ByteArrayBuffer grows on append if the body
    // is larger.
    int capacity = buffer.capacity() * 2;
    ByteArrayBuffer body = new ByteArrayBuffer(capacity);
    body.clear();
    JSONObject customParams = new JSONObject();

    try {
      // Session-level fields go only in a session's first chunk (1) or its single chunk (-1).
      // Later chunks carry only per-request fields.
      if (idx == 1 || (idx == -1)) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
          com.baidu.android.common.logging.Log.d(TAG, "The server address is " + serverUrl);
        }
        customParams.put("uid", uid);

        // The network suffix goes on a copy, so later sessions do not append it again.
        String pfm = platformInfo;
        if (isWifi) {
          pfm += "&1";
        } else {
          pfm += "&3";
        }
        customParams.put("pfm", pfm);
        // 版本号
        customParams.put("ver", "1.2.0.0");
        customParams.put("prop", String.valueOf(propType));

        if (ptcType == 304) {
          customParams.put("txt", text);
        }
        customParams.put("pam", params);
        if (!TextUtils.isEmpty(statCode)) {
          customParams.put("stc", statCode);
        }
      }
      // 每次发送都去AccessTokenManager中获取webtoken
      customParams.put("tok", AccessTokenManager.getInstance(context).getAccessToken());// webtoken
      customParams.put("idx", String.valueOf(idx));
      customParams.put("pdt", String.valueOf(productType));
      customParams.put("glb", chunk.session);
      customParams.put("fun", String.valueOf(1));
      customParams.put("ptc", String.valueOf(ptcType));
      // 返回结果的传输格式
      customParams.put("rtn", "json");
      customParams.put("app", context.getPackageName());

      customParams.put("enc", "utf-8");
    } catch (JSONException e) {
      com.baidu.android.common.logging.Log.e(TAG, e.toString());
    }
    // The body string is captured before tok is removed for logging, so the request still carries
    // the token.
    String jsonBody = customParams.toString();
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      // 日志中不输出 token
      customParams.remove("tok");
      com.baidu.android.common.logging.Log.d(TAG, customParams.toString());
    }
    byte[] globalParams = null;
    try {
      byte[] jsonBytes = jsonBody.getBytes("utf-8");
      globalParams = PayloadEncoder.encode(jsonBytes);
      globalParams[0] = 'u';
      globalParams[1] = '{';
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    // 构造audio部分
    String partDelimiter = "\r\n----BD**VR++LIB\r\n";
    String closingDelimiter = "\r\n----BD**VR++LIB--\r\n";

    byte[] globalPartBytes = partDelimiter.getBytes();
    body.append(globalPartBytes, 0, globalPartBytes.length);
    body.append(globalParams, 0, globalParams.length);

    body.append(globalPartBytes, 0, globalPartBytes.length);
    if (chunk.audio != null)
      body.append(chunk.audio, 0, chunk.audio.length);

    globalPartBytes = closingDelimiter.getBytes();
    body.append(globalPartBytes, 0, globalPartBytes.length);
    ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
    String contentType = "multipart/form-data; boundary=--BD**VR++LIB";
    entity.setContentType(contentType);

    // The body length feeds the timeout calculation in createClient.
    int contentLength = (int) entity.getContentLength();
    httpClient = createClient(chunk, contentLength);
    // 请求结果
    HttpEntity resEntity = null;
    // 构造HttpPost对象
    httpPost = new HttpPost(serviceUrl);
    httpPost.setEntity(entity);

    try {
      response = httpClient.execute(httpPost);
      int sc = response.getStatusLine().getStatusCode();

      if (sc == 200) {
        resEntity = response.getEntity();
        String str = EntityUtils.toString(resEntity, "utf-8");
        // Locked on this object because several posting threads may update results, finished and
        // the indices at once, and getResult reads them under the same lock.
        synchronized (this) {
          if (Log.isLoggable(TAG, Log.DEBUG)) {
            com.baidu.android.common.logging.Log.d(TAG, "resEntity:" + str);
          }
          if (ptcType == 101) {
            result = parseIndexedResult(str, idx);
          } else if (ptcType == 2) {
            result = parseSimpleResult(str, idx);
          } else {
            result = parseResult(str, idx);
          }
        }
      } else {
        // A non-200 HTTP status is returned unchanged and becomes a connect error in dispatch.
        result = sc;
        String msg = "statusCode]";
        reportError(chunk.session, msg, sc);
      }
    } catch (JSONException e) {
      // -1002 for an unparsable reply and -1001 for transport failures are the local codes that
      // dispatch maps to parse and connect errors.
      result = -1002;
      String msg = "errorCode]" + e.getMessage();
      reportError(chunk.session, msg,
          -1002);
    } catch (ClientProtocolException e) {
      result = -1001;
      String msg = "errorCode]" + e.getMessage();
      reportError(chunk.session, msg,
          -1001);
    } catch (IOException e) {
      result = -1001;
      String msg = "errorCode]" + e.getMessage();
      reportError(chunk.session, msg, -1001);
    } finally {
      httpClient.close();
    }
    return result;
  }

  private void reportError(String session, String errorMsg, int errorCode) {

  }

  /**
   * The connection timeout is 6000 ms plus a size term scaled by 1 on Wi-Fi with a fast CPU, or 3
   * otherwise, and the socket timeout is twice that. Final chunks and mode 1 use capacity times
   * the factor plus the audio length. Example: a 2100-byte chunk with index 2 in mode 0 off Wi-Fi
   * gives 6000 + 2100*3 = 12300 ms to connect and 24600 ms to read.
   */
  private ProxyHttpClient createClient(AudioChunk chunk, int requestLength) {
    ProxyHttpClient client = new ProxyHttpClient(context,
        connectManager);
    int timeoutFactor = 3;
    if (isWifi && isHighPerformance) {
      timeoutFactor = 1;
    }
    int base = 3000;
    int connectionTimeout = base + base;
    if (DebugConfig.timeoutOverride != -1) {
      connectionTimeout = DebugConfig.timeoutOverride;
    } else {
      if (chunk.index > 0 && mode != 1)
        connectionTimeout += requestLength * timeoutFactor;
      else
        connectionTimeout += buffer.capacity() * timeoutFactor
            + chunk.getLength();
    }
    int socketTimeout = connectionTimeout * 2;
    HttpConnectionParams.setConnectionTimeout(client.getParams(),
        connectionTimeout);
    HttpConnectionParams.setSoTimeout(client.getParams(), socketTimeout);
    return client;
  }

  /**
   * Returns err_no, 10000 when res_type is 3, or 10001 for replies it drops: replies for the
   * current session after completion, and replies out of order. A stored error for the index just
   * after this reply is returned instead, unless this reply is final.
   */
  private int parseResult(String str, int idxInput) throws JSONException {
    int ret = 0;
    JSONObject resJsonObj = new JSONObject(str);
    JSONObject jsonResult = resJsonObj.getJSONObject("result");
    // 错误码
    int errNo = jsonResult.optInt("err_no");
    // 结果类型
    int resType = jsonResult.optInt("res_type");
    this.corpusNo = jsonResult.optLong("corpus_no");
    String err = jsonResult.optString("error");
    int idx = jsonResult.optInt("idx", idxInput);
    String sn = jsonResult.optString("sn");

    if (finished && sn.equals(currentSn))
      return 10001;

    // Get the absolute value of the idx.
    int absIdx = Math.abs(idx);
    boolean order = true;
    // With lastAbsIndex 2, a reply for 3 gives len 1 and is accepted. A reply for 5 carrying an
    // error gives len 3 and is stored in errorMap.
    int len = absIdx - lastAbsIndex;
    if (len == 1 || resJsonObj.has("content") || idx < 0 || idx == 0) {
      lastAbsIndex = absIdx;
      order = true;
      // Accepting a reply discards stored errors for lower indices.
      for (Iterator<String> it = errorMap.keySet().iterator(); it.hasNext();) {
        if (Integer.parseInt(it.next()) < idx) {
          it.remove();
        }
      }
    } else if (len > 1 && errNo != 0) {
      lastErrIndex = idx;
      errorMap.put(String.valueOf(idx), String.valueOf(errNo));
      order = false;
    } else if (len < 0) {
      order = false;
    }

    for (String key : errorMap.keySet()) {
      int distance = Integer.parseInt(key) - idx;
      if (distance == 1) {
        if (resType != 3) {
          com.baidu.android.common.logging.Log.w("devtag",
              "Integer.parseInt(mErrorMap.get(key) = "
                  + Integer.parseInt(errorMap.get(key)));
          return Integer.parseInt(errorMap.get(key));
        }

      }
    }

    if (order) {
      if (errNo == 0 && resJsonObj.has("content")) {

        JSONObject jsonContent = resJsonObj.getJSONObject("content");
        JSONArray itemJsonArray = jsonContent.getJSONArray("item");
        int itemArrayLength = itemJsonArray.length();
        // results keeps only the latest accepted reply's items.
        results.clear();

        // For a final reply in NLU or text mode, the whole content object is kept as one JSON
        // string. Otherwise each item becomes one result.
        if (idx < 0 || resType == 3) {
          if (ptcType == 303 || ptcType == 304) {
            results.add(jsonContent.toString());
          } else {
            for (int i = 0; i < itemArrayLength; i++) {
              String item = itemJsonArray.getString(i);
              results.add(item);
            }
          }
        } else {
          for (int i = 0; i < itemArrayLength; i++) {
            String item = itemJsonArray.getString(i);
            results.add(item);
          }
        }
      }
      ret = errNo;
      if (errNo != 0) {
        reportError(sn, "errorCode]", errNo);
      }
      if (resType == 3) {
        finished = true;
        ret = 10000;
      }
    } else {
      ret = 10001;
    }
    return ret;
  }

  /**
   * Used when ptcType is 2. It hands the reply to ResultCollection and returns that status, or
   * 10001 for the current session after completion.
   */
  private int parseSimpleResult(String str, int idx) throws JSONException {
    JSONObject jsonAll = new JSONObject(str);
    JSONObject jsonResult = jsonAll.getJSONObject("result");
    String sn = jsonResult.getString("sn");
    int index = jsonAll.getJSONObject("result").getInt("idx");
    if (finished && sn.equals(currentSn))
      return 10001;

    int status = resultParser.parseResult(sn, jsonAll);
    if (status != 0)
      reportError(sn, "errorCode]", status);
    return status;
  }

  /**
   * Reads mode-1 replies in two shapes: a single result object, or an idxs array with a top-level
   * sn and an optional vtln. Any reply after finished returns 10001, and res_type 5 in the first
   * idxs entry ends recognition with 10000.
   */
  private int parseIndexedResult(String str, int idx) throws JSONException {
    JSONObject jsonAll = new JSONObject(str);
    int resultCount = 0;
    String sn = "";
    int status = 0;
    if (!jsonAll.has("idxs")) {
      JSONObject result = jsonAll.getJSONObject("result");
      sn = result.getString("sn");
      resultCount = jsonAll.getJSONObject("result").getInt("idx");

      int errno = jsonAll.getJSONObject("result").getInt("err_no");
      if (finished)
        return 10001;

      status = resultParser.parseResult(sn, jsonAll);

    } else {
      vtln = jsonAll.optInt("vtln", -1);
      sn = jsonAll.getString("sn");
      resultCount = jsonAll.getJSONArray("idxs").getJSONObject(0)
          .getJSONObject("result").getInt("idx");
      int mtype = jsonAll.getJSONArray("idxs").getJSONObject(0)
          .getJSONObject("result").getInt("res_type");
      if (finished)
        return 10001;
      status = resultParser.addResults(sn, jsonAll.getJSONArray("idxs"));
      if (mtype == 5) {
        finished = true;
        return 10000;
      }

    }

    if (status != 0)
      reportError(sn, "errorCode]", status);
    return status;
  }

  @Override
  public synchronized RecognitionResult getResult() {
    if (sessionSns != null && snTexts != null) {
      StringBuilder sb = new StringBuilder();
      for (String session : sessionSns) {
        String text = snTexts.get(session);
      }

      results.clear();
      results.add(sb.toString());
    }
    // Copies results into a new list, so later parsing does not change the returned items.
    // corpusNo comes from the last reply parsed by parseResult.
    RecognitionResult result = new RecognitionResult();
    result.items = new ArrayList<String>(results);
    result.corpusNo = this.corpusNo + "";
    return result;
  }

  /**
   * A missing active network counts as not Wi-Fi. The type name is compared with wifi without
   * regard to case.
   */
  private static boolean isWifiConnected(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context
        .getApplicationContext().getSystemService(
            Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = cm.getActiveNetworkInfo();
    String name = null;
    if (network != null) {
      name = network.getTypeName();
      if ("wifi".equals(name.toLowerCase(Locale.ENGLISH))) {
        return true;
      }
    }
    return false;
  }

  private static boolean isHighPerformanceDevice() {
    // This is if the cpu frequency is high.
    return Utility.getCpuFrequency() > 800 * 1000;
  }

  private void notifyStatus(int status) {
    super.sendStatus(status);
  }

  @Override
  public void feedAudio(byte[] data, boolean starting, boolean endOfSpeech,
      boolean endOfSession) {
    enqueue(data, starting, endOfSpeech, endOfSession);
  }

  @Override
  public void finish() {
    stopPosting();
  }

  @Override
  public boolean isLocal() {
    return mode == 0;
  }

  @Override
  public List<List<Candidate>> getCandidates() {
    // Mode 0 has no candidate lists. Other modes get them from the result collection.
    if (mode == 0) {
      return null;
    }

    return resultParser.getCandidates();
  }

  @Override
  int getVtln() {
    return vtln;
  }

  /**
   * Drops queued chunks and resends an audio-less final chunk one index past the last posted one;
   * for example, lastIndex 4 gives -5. It bypasses dispatch, so it uses no in-flight slot and its
   * status is discarded.
   */
  @Override
  public void retry() {

    if (lastIndex > 0) {
      final int idx = -(lastIndex + 1);
      pendingChunks.clear();

      Runnable postRunnable = new Runnable() {
        @Override
        public void run() {
          doPost(new AudioChunk(null, idx, currentSn));
        }
      };

      Thread thread = new Thread(postRunnable);
      thread.setName("PostDataThread");
      thread.start();
    }
  }
}
