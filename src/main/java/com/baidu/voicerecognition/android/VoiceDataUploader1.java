/*
 * Sends recorded audio to the recognition server as multipart HTTP posts and collects the text it
 * returns. onReceiveData turns each block into a message for a private HandlerThread. There,
 * dispatchMessage batches the blocks in a ByteBuffer through bufferChunk, numbers each batch
 * within the current session, and starts at most three posts, queueing the rest. Each post runs
 * postChunk on its own thread, parses the reply under the object lock, and returns its code as
 * message 2; that message frees a slot, starts the next queued chunk and, once the recording has
 * ended, reports network finish to the client. Message 3 closes a session and opens a new key,
 * message 4 ends the recording, message 5 stops everything, and getResult joins the sessions'
 * texts in order.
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

import com.baidu.android.common.logging.Log;
import com.baidu.android.common.net.ConnectManager;
import com.baidu.android.common.net.ProxyHttpClient;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;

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

/**
 * Responsible for sending voice data to server
 */
final class VoiceDataUploader1 extends AudioDataUploader {
    
    private static final String TAG = VoiceDataUploader1.class.getSimpleName();
    
    /**
     * One unit to post: data may be null for an empty tail, index is 1, 2, 3… for regular chunks
     * and negative for a session's tail, and globalKey ties it to the session that was current
     * when it was built.
     */
    private static class UploadChunk {
        public UploadChunk(byte[] data, int index, String globalKey) {
            this.data = data;
            this.index = index;
            this.globalKey = globalKey;
        }
        byte[] data = null;
        int index;
        String globalKey;
        
        /**
         * Gives 0 for null data, which the tail timeout in createHttpClient relies on.
         */
        public int getLength() {
            if (data == null)
                return 0;
            return data.length;
        }
    }
    
    /**
     * Shared by every ProxyHttpClient this uploader creates.
     */
    private ConnectManager connectManager = null;
    private Context context = null;
    /**
     * The device id, sent as the identity form field of every post.
     */
    private String identity = null;
    private int product = 0;
    private String platform = null;
    private String url = null;
    /**
     * propCode as a decimal string, sent as the prop form field.
     */
    private String prop = null;
    /**
     * Selects a 4096 or 2048 byte batch buffer and a timeout multiplier of 1 or 3.
     */
    private boolean isWifi = false;
    
    /**
     * Posts currently in flight, at most 3; it changes only on handlerThread, where
     * dispatchMessage and sendChunk run.
     */
    private int activeRequests = 0;
    /**
     * Chunks waiting for a free slot, started in arrival order; also touched only on
     * handlerThread.
     */
    private LinkedList<UploadChunk> pendingChunks = new LinkedList<UploadChunk>(); 
    
    // for concatenating incoming chunks together
    private ByteBuffer buffer = null;
    
    /**
     * The list that getResult hands out; parseResponse refills it from a tail reply, and getResult
     * replaces its contents with one joined string.
     */
    private ArrayList<String> resultItems = null;
    /**
     * The content object of the latest error-free tail reply; null until such a reply arrives.
     */
    private JSONObject jsonResult = null;
    /**
     * The last corpus_no read from any reply, or 0 when none has been parsed.
     */
    private long corpusNo = 0;
    
    /**
     * Counts the chunks made in the current session and is reset to 0 when a session ends, so each
     * session's indexes start again at 1.
     */
    private int chunkCount = 0;
    
    private String currentKey;
    /**
     * Keys in creation order; this order is the order in which getResult joins the texts.
     */
    private ArrayList<String> sessionKeys;
    /**
     * Maps a session key to the first item of that session's tail reply.
     */
    private HashMap<String, String> sessionResults;
    
    /**
     * Set by message 4; only after that can a completing post report network finish.
     */
    private boolean finished = false;
    
    private Handler handler = null;
    /**
     * Runs dispatchMessage, which keeps all chunk bookkeeping on one thread.
     */
    private HandlerThread handlerThread = null;
    
    /**
     * Statistics text from the config, sent only with a session's first packet.
     */
    private String statistic = null;
    
    /**
     * Set by stop and read by onReceiveData, sendChunk, postChunk and the post threads.
     */
    private boolean stopped = false;
    
    VoiceDataUploader1(Context context, VoiceRecognitionConfig config) {                        
        connectManager = new ConnectManager(context);

        // The thread is started before the handler takes its looper; HandlerThread.getLooper waits
        // until the looper exists.
        handlerThread = new HandlerThread("PostDataSheduleThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                VoiceDataUploader1.this.dispatchMessage(msg);
            }
        };
                
        this.context = context;
        
        // The first session key exists before any data arrives, so the first chunk already has a
        // key.
        currentKey = generateSessionKey();
        sessionKeys = new ArrayList<String>();
        sessionKeys.add(currentKey);
        sessionResults = new HashMap<String, String>();
        
        // Read once; every post from this uploader carries it.
        identity = DeviceIdProvider.getDeviceId(context);
        resultItems = new ArrayList<String>();
        
        product = config.getLanguageCode();
        url = config.getServerUrl();
        
        platform = Utility.getDeviceInfo();
        
        statistic = config.statistics;
        prop = String.valueOf(config.propCode);
        
        // Must be set before allocateBuffer, which sizes the buffer from it.
        isWifi = isWifiConnected(context);
        
        allocateBuffer();
    } 
    
    // message codes: 1 = pcm data, 2 = post finished, 3 = chunk border, 4 = record finished, 5 = stop
    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            
        case 5:
            // Queued chunks are dropped. Chunks already posting still finish, but their results
            // are not posted back because stopped is set.
            pendingChunks.clear();
            // HandlerThread.quit() exists only from this API level. After it, messages still sent
            // to the handler are never handled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                handlerThread.quit();
            }
            break;
            
        // Regular block: it is counted and posted only when bufferChunk releases a batch, so small
        // blocks accumulate before any post.
        case 1:
            byte[] chunk = bufferChunk((byte[])msg.obj, false);
            if (chunk != null) {
                chunkCount ++;
                // A positive, 1-based index within the session; index 1 triggers the start status
                // in sendChunk.
                int index = chunkCount;
                
                // At most 3 posts run at once. Extra chunks wait in FIFO order, and each
                // successful completion starts one of them.
                if (activeRequests < 3) {
                    activeRequests ++;
                    sendChunk(new UploadChunk(chunk, index, currentKey));
                } else {
                    pendingChunks.add(new UploadChunk(chunk, index, currentKey));
                }
            }
            
            break;
        
        case 3:
        case 4:
            // A forced flush returns null only when nothing is buffered and msg.obj is null.
            // sendChunk then gets a chunk with null data.
            chunk = bufferChunk((byte[])msg.obj, true);
                        
            chunkCount ++;
            // A negative index marks the flush. After two regular chunks, chunkCount becomes 3 and
            // the tail is -3; a session with no earlier chunk gets -1, which sendChunk treats as a
            // first packet.
            int index = -chunkCount;
            
            if (activeRequests < 3) {
                activeRequests ++;
                sendChunk(new UploadChunk(chunk, index, currentKey)); 
            } else {
                pendingChunks.add(new UploadChunk(chunk, index, currentKey));
            }
                        
            if (msg.what == 3) { // end of chunk, update session
                if (sessionKeys == null) {
                    sessionKeys = new ArrayList<String>();
                }
                
                // Chunks already queued keep the key they were created with. Only chunks made
                // after this point use the new key.
                currentKey = generateSessionKey();
                sessionKeys.add(currentKey);
                // The reset makes the next session's first regular chunk index 1 again, so it gets
                // the start status and the statistic field.
                chunkCount = 0;
            } else if (msg.what == 4) {
                // Set after the tail was posted or queued above, so the tail's own completion sees
                // it.
                finished = true;
            }
            
            break;
            
        case 2:
            // arg1 holds postChunk's code; arg2 holds the chunk index, which this branch does not
            // read.
            int respCode = msg.arg1;
            if (respCode == 0) { // finished
                
                // Checked before the decrement: a count of 1 means this completion was the only
                // post still in flight, so with an empty queue and the recording ended, the whole
                // upload is done.
                if (finished && activeRequests == 1 && pendingChunks.size() == 0) {
                    notifyNetworkStatus(VoiceRecognitionClient.NETWORK_STATUS_FINISH);
                }
                
                activeRequests --;

                // After the decrement the count is at most 2, so a queued chunk always starts
                // here, one per completion.
                if (activeRequests < 3 && pendingChunks.size() > 0) {
                    UploadChunk nextChunk = pendingChunks.removeFirst();
                    activeRequests ++;
                    sendChunk(nextChunk);
                }
            } else { // failure
                // Maps postChunk results to status codes. Any value not listed, including an HTTP
                // status other than 200, falls to the default.
                switch (respCode) {
                case 1: 
                    respCode = 331777; break;
                case 2:
                    respCode = 331778; break;
                case 3:
                    respCode = 331779; break;
                case 4:
                    respCode = 331781; break;
                case -1: 
                    respCode = 327681; break;
                case -2: 
                    respCode = 327682; break;
                case -3: 
                    respCode = 327683; break;
                case -4: 
                    respCode = 327684; break;
                case -5: 
                    respCode = 327685; break;
                case -6: 
                    respCode = 327686; break;
                case -7: 
                    respCode = 327687; break;
                case -8: 
                    respCode = 327688; break;
                case -9: 
                    respCode = 327689; break;
                case -10: 
                    respCode = 327696; break;
                case -11: 
                    respCode = 327697; break;        
                case -1002:
                    respCode = VoiceRecognitionClient.ERROR_NETWORK_PARSE_ERROR; break;
                case -1001: default:
                    respCode = VoiceRecognitionClient.ERROR_NETWORK_CONNECT_ERROR; break;
                }
                
                // The mapped code goes to the client as a network status message that carries this
                // uploader.
                notifyStatus(respCode);
            }
            
            break;
        }
    }
    
    /**
     * The capacity sets the batch size, postChunk's starting buffer size, and part of the tail
     * timeout.
     */
    private void allocateBuffer() {
        if (DebugConfig.bufferSizeOverride == -1) { // no override
            if (isWifi) {
                buffer = ByteBuffer.allocate(4096);
            } else {
                buffer = ByteBuffer.allocate(2048);
            }
        } else { // use override if specified
            buffer = ByteBuffer.allocate(DebugConfig.bufferSizeOverride);
        }
        
    }
    
    /**
     * Without forceFlush, this returns bytes ready to send or null while still filling. With a
     * 4096 buffer holding 3000 bytes, a 2000 byte chunk returns those 3000 bytes and leaves 2000
     * buffered. A 5000 byte chunk is returned after the buffered bytes, which are cleared. With
     * forceFlush, the buffered bytes and chunk are returned joined, or null when both are empty.
     */
    private byte[] bufferChunk(byte[] chunk, boolean forceFlush) {
        if (!forceFlush) {
            if (chunk != null) {
                          
                byte[] ret = null;
                
                // The chunk fits in the space left, so it is stored and nothing is returned yet.
                if (chunk.length <= buffer.remaining()) { // append to current buffer
                    buffer.put(chunk);
                } else if (chunk.length <= buffer.capacity()) { // flush current chunk, add new chunk
                    // With an empty buffer, ret stays null and the chunk simply becomes the new
                    // buffer content.
                    if (buffer.position() > 0) {
                        ret = new byte[buffer.position()];
                        buffer.flip();
                        buffer.get(ret);
                        buffer.clear();
                    }
                    
                    buffer.put(chunk);
                } else { // new chunk too large for current buffer, send it after the buffered bytes
                    // A chunk larger than the whole buffer is never buffered; it leaves joined
                    // behind the buffered bytes, and the buffer ends empty.
                    ret = new byte[buffer.position() + chunk.length];
                    buffer.flip();
                    // After flip, the limit equals the old position, which is the number of
                    // buffered bytes.
                    buffer.get(ret, 0, buffer.limit());
                    buffer.clear();
                    System.arraycopy(chunk, 0, ret, ret.length - chunk.length, chunk.length);
                }
                
                return ret;
            }
        } else {
            // The forced path joins the buffered bytes and the chunk: 1000 buffered and 500 new
            // bytes give 1500 bytes, with the buffered part first.
            int length = buffer.position();
            if (chunk != null) {
                length += chunk.length;
            }
            
            if (length > 0) {
                byte[] ret = new byte[length];
                
                int pos = 0;
                if (buffer.position() > 0) {
                    pos = buffer.position();
                    buffer.flip();
                    buffer.get(ret, 0, pos);
                    buffer.clear();
                }
                
                if (chunk != null) {
                    System.arraycopy(chunk, 0, ret, pos, chunk.length);
                }
                
                return ret;
            }
        }
        
        // Reached for a null chunk without forcing, or for a forced flush with no bytes at all.
        return null;
    }
    
    /**
     * 16 random decimal digits, which may start with zero. Keys are not checked for uniqueness.
     */
    public String generateSessionKey() {
        
        // A new Random is made for each call, seeded by the runtime.
        Random rnd = new Random();
        StringBuffer sb = new StringBuffer(16);
        for (int i = 0; i < 16; i++) {
            sb.append(rnd.nextInt(10));
        }
        
        return sb.toString();
    } 
    
    @Override
    public void onReceiveData(byte[] newdata, boolean addHead, boolean addTail) {
        
        // After stop, data is dropped here and never reaches the handler thread.
        if (stopped) {
            return;
        }
        
        // If both flags are set, addTail wins and the data is treated as the end of recording.
        if (addTail || addHead) {   // end of recording or end of one chunk
            if (addTail) {
                // newdata may be null; the forced flush in dispatchMessage accepts null.
                handler.obtainMessage(4, newdata)
                        .sendToTarget();    
            } else if (addHead) {
                handler.obtainMessage(3, newdata)
                        .sendToTarget();
            }
            
        } else { // head and tail are both false, usual data block
            // A regular block goes to the batching path as message 1.
            handler.obtainMessage(1, newdata)
                   .sendToTarget();
        }
    }
    
    @Override
    public void stop() {
        sendStopMessage();
    }
    
    private void sendStopMessage() {
        // stopped is set before the message is queued, so later onReceiveData and sendChunk calls
        // return at once. Only the first call posts a stop.
        if (!stopped) {
            stopped = true;
            
            handler.obtainMessage(5).sendToTarget();   
        }
    }
    
    private void sendChunk(UploadChunk chunk) {
        // After stop, the chunk is neither posted nor reported back.
        if (stopped) {
            return;
        }
        
        final UploadChunk current = chunk;
        // Status 65537 goes out for the first packet of every session, not just the first of the
        // recording.
        if (chunk.index == 1 || chunk.index == -1) { // first packet of a session: upload started
            notifyStatus(VoiceRecognitionClient.NETWORK_STATUS_START);
        }
        
        // An empty tail is not posted. It completes at once as a success so the request count
        // stays balanced.
        if (chunk.index == -1 && chunk.data == null) { // empty chunk
            // Reported with code 0, so dispatchMessage frees the slot and can report network
            // finish.
            handler.obtainMessage(2, 0, current.index).sendToTarget();
            return;
        }

        // Each chunk gets its own thread. The result comes back to handlerThread as message 2 with
        // the code in arg1 and the index in arg2.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Blocks this worker thread for the whole HTTP exchange, leaving the handler
                // thread free for further messages.
                int ret = postChunk(current);
                
                // A result that arrives after stop is dropped, so the quitting handler thread gets
                // no further message.
                if (!stopped) {
                    handler.obtainMessage(2, ret, current.index).sendToTarget();
                }
            }
        };
                
        Thread postDataThread = new Thread(task);
        postDataThread.setName("PostDataThread");
        // Post threads are not kept or joined; their results come back only through message 2.
        postDataThread.start();
    }
    
    /**
     * Runs on a worker thread. Returns 0 or the server's err_no on HTTP 200, the HTTP status
     * otherwise, -1002 for a malformed JSON reply, and -1001 for network errors or a stop seen
     * before sending.
     */
    private int postChunk(UploadChunk chunk) {        
        String url = this.url;
        int protocol = 302;
        int index = chunk.index;
        
        // assemble streaming mime request
        String boundary = "--BD**VR++LIB";
        // This is only a starting capacity. ByteArrayBuffer grows if the header and data are
        // larger.
        int bufferlen = buffer.capacity() * 2; // sufficient buffer size
        ByteArrayBuffer byteBuffer = new ByteArrayBuffer(bufferlen); 
        byteBuffer.clear();
            
        StringBuilder sb = new StringBuilder();
        Formatter format = new Formatter(sb, Locale.US);
        // Each field is written as CRLF, "--" plus the boundary, a Content-Disposition line, a
        // blank line and then the value; for index -3, the idx part ends in name="idx"\r\n\r\n-3.
        format.format("\r\n--%s" + "\r\nContent-Disposition: form-data; name=\"%s\"" + "\r\n\r\n%s", boundary, "identity", identity);
        format.format("\r\n--%s" + "\r\nContent-Disposition: form-data; name=\"%s\"" + "\r\n\r\n%s", boundary, "idx", index);
        format.format("\r\n--%s" + "\r\nContent-Disposition: form-data; name=\"%s\"" + "\r\n\r\n%s", boundary, "product", product);
        format.format("\r\n--%s" + "\r\nContent-Disposition: form-data; name=\"%s\"" + "\r\n\r\n%s", boundary, "global_key", chunk.globalKey);
        format.format("\r\n--%s" + "\r\nContent-Disposition: form-data; name=\"%s\"" + "\r\n\r\n%s", boundary, "return_type", "json");
        format.format("\r\n--%s" + "\r\nContent-Disposition: form-data; name=\"%s\"" + "\r\n\r\n%s", boundary, "protocol", protocol);
        format.format("\r\n--%s" + "\r\nContent-Disposition: form-data; name=\"%s\"" + "\r\n\r\n%s", boundary, "version", "1.0.3.1");
        format.format("\r\n--%s" + "\r\nContent-Disposition: form-data; name=\"%s\"" + "\r\n\r\n%s", boundary, "app_name", this.context.getPackageName());
        format.format("\r\n--%s" + "\r\nContent-Disposition: form-data; name=\"%s\"" + "\r\n\r\n%s", boundary, "prop", prop);
        
        // The statistic field is sent only with the first packet of each session.
        if (index == 1 || index == -1) {
            if (!TextUtils.isEmpty(statistic)) {
                format.format("\r\n--%s" + "\r\nContent-Disposition: form-data; name=\"%s\"" + "\r\n\r\n%s", boundary, "statistic", statistic);
            } 
        }
        
        format.format("\r\n--%s" + "\r\nContent-Disposition: form-data; name=\"%s\"" + "\r\n\r\n%s", boundary, "platform", platform);
        format.format("\r\n--%s" + "\r\nContent-Disposition: form-data; name=\"%s\"" + "\r\n\r\n%s", boundary, "encode", "utf-8");
        
        // The content part's header comes last, so the audio bytes appended next form its body.
        sb.append("\r\n--" + boundary + "\r\n"); // add header 
        sb.append("Content-Disposition: form-data; name=\"content\"; ");
        sb.append("Content-Type: audio/x-wav" + "\r\n\r\n");
        
        // Encoded with the platform default charset.
        byte[] header = sb.toString().getBytes();
        byteBuffer.append(header, 0, header.length);
        
        // A null tail still sends the full header and the closing boundary, with an empty content
        // part.
        if (chunk.data != null) {
            byteBuffer.append(chunk.data, 0, chunk.data.length);
        }
        
        // The boundary followed by "--" is the multipart closing delimiter.
        byte[] tail = ("\r\n--" + boundary + "--"+ "\r\n").getBytes();
        byteBuffer.append(tail, 0, tail.length);
        
        ByteArrayEntity entity = new ByteArrayEntity(byteBuffer.toByteArray());
        entity.setContentType("multipart/form-data; boundary=" + boundary);
        
        // The body length feeds the timeout of regular chunks, so larger posts wait longer.
        ProxyHttpClient client = createHttpClient(chunk, (int)entity.getContentLength());
        
        HttpPost post = new HttpPost(url);
        
        post.setEntity(entity);
        
        // Checked after building the request, so a stop during assembly skips the network call.
        if (stopped) {
            client.close();
            return -1001;
        }
        
        HttpResponse response = null;
        try {
            response = client.execute(post);
            int code = response.getStatusLine().getStatusCode();
            
            if (code != 200) {
                return code;
            } else {
                String content = EntityUtils.toString(response.getEntity(), "utf-8");
                // parseResponse may throw JSONException, which is caught below as -1002; a read
                // error while taking the body is an IOException and gives -1001.
                return parseResponse(content, index, chunk.globalKey);
            }
        } catch (JSONException e) {
            Log.d(TAG, "parse error", e);
            return -1002;
        } catch (ClientProtocolException e) {
            Log.d(TAG, "ClientProtocolException", e);
            return -1001;
        } catch (IOException e) {
            Log.d(TAG, "IOException", e);
            return -1001;
        } finally {
            // Runs on every path, including the early returns inside the try.
            client.close();
        }
        
    }
    
    /**
     * Makes a new client for every post. The connection timeout comes from the override, from the
     * body length for regular chunks, or from the buffer size and chunk length for tails; the
     * socket timeout is always twice that value.
     */
    private ProxyHttpClient createHttpClient(UploadChunk chunk, int datalen) {
        ProxyHttpClient client = new ProxyHttpClient(context, connectManager);
        
        int timeoutMul = 1;
        if (!isWifi) {
            timeoutMul = 3;
        }
        
        int timeout;
        // The override replaces only the connection timeout; the socket timeout still doubles it.
        if (DebugConfig.timeoutOverride != -1) { // override specified
            timeout = DebugConfig.timeoutOverride;            
        } else if (chunk.index > 0) { // regular packet: timeout scales with its size
            // Timeouts are in milliseconds. datalen is the whole multipart body, headers included.
            // With wifi and a 4500 byte body, this gives 3000 + 4500 + 3000 = 10500 ms to connect
            // and 21000 ms for the socket.
            timeout = 3000 + datalen * timeoutMul + 3000; 
        } else {
            // Example without wifi: a 2048 byte buffer and a 1000 byte chunk give 3000 + 6144 +
            // 1000 + 3000 = 13144 ms.
            timeout = 3000 + buffer.capacity() * timeoutMul + chunk.getLength() + 3000; 
        }
        
        int socketTimeout = timeout * 2;
        
        HttpConnectionParams.setConnectionTimeout(client.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(client.getParams(), socketTimeout);
        
        return client;
    }
    
    /**
     * A missing "result" object throws JSONException, which postChunk turns into -1002. corpusNo
     * is overwritten by every reply. Up to 3 posts run at once, so the last reply to arrive wins,
     * not the last chunk sent. Items are replaced only for an error-free reply whose idx is
     * negative. If the reply has no idx, the sent index is used.
     */
    private synchronized int parseResponse(String content, int index, String key) throws JSONException {
        JSONObject resultObject = new JSONObject(content);

        JSONObject resultJson = resultObject.getJSONObject("result");
        // A missing err_no counts as 0, which is success.
        int errorCode = resultJson.optInt("err_no");
        corpusNo = resultJson.optLong("corpus_no");
        
        resultJson.optString("error");
        int respIndex = resultJson.optInt("idx", index);
        resultJson.optString("sn");
        
        // Only a session's tail carries a negative index, so replies to regular chunks just report
        // their code.
        if (errorCode == 0 && respIndex < 0) { // get result for the final tail chunk
            // An error-free tail reply without "content" or "item" throws JSONException, which
            // postChunk returns as -1002.
            JSONObject contentJson = resultObject.getJSONObject("content");
            jsonResult = contentJson;
            
            JSONArray item = contentJson.getJSONArray("item");
            int len = item.length();
            resultItems.clear();
            for ( int i = 0; i < len; ++ i) {
                String result = item.getString(i);
                resultItems.add(result);
            }
            // Only the first item is kept per session; an empty item array leaves that session
            // without text.
            if (len > 0) {
                sessionResults.put(key, item.getString(0));
            }
        }
        
        return errorCode;        
    }
    
    /**
     * sessionKeys and sessionResults are set in the constructor and never cleared, so the join
     * runs on every call. Sessions with texts "hello" and "world" give the single item
     * "helloworld", and with no texts the single item is "".
     */
    @Override
    public synchronized RecognitionResult getResult() {
        // When per-session results exist, they are joined in session order and replace the items.
        if (sessionKeys != null && sessionResults != null) {
            StringBuilder sb = new StringBuilder();
            
            for (String key: sessionKeys) {
                String s = sessionResults.get(key);
                if (s != null) {
                    sb.append(s);
                }
            }
            
            resultItems.clear();
            resultItems.add(sb.toString());
        }
        
        RecognitionResult ret = new RecognitionResult(); 
        // The caller gets the uploader's own list, not a copy.
        ret.items = this.resultItems;
        // The decimal text of corpusNo, which is "0" when no reply was parsed.
        ret.corpusNo = corpusNo + "";
        
        return ret;
    }
    
    @Override
    public JSONObject getJsonResult() {
        return jsonResult;
    }
    
    /**
     * Read once, in the constructor. Buffer size and timeouts do not follow later network changes.
     * Returns false when there is no active network.
     */
    private static boolean isWifiConnected(Context context) {
        final ConnectivityManager manager = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo nwInfo = manager.getActiveNetworkInfo();
        // The type name is lower-cased before comparing, so "WIFI" and "wifi" both match.
        if (nwInfo != null && "wifi".equals(nwInfo.getTypeName().toLowerCase(Locale.ROOT))) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Adds no logic of its own; the message carries this uploader through the base class.
     */
    private void notifyStatus(int status) {
        super.notifyNetworkStatus(status);
    }
}
