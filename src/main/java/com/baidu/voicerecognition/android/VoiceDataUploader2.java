/*
 * Streams recorded audio to a recognition server in chunks and rebuilds the recognized text.
 * onReceiveData goes through queueData into the synchronized handleMessage, which packs audio into
 * a ByteBuffer, numbers chunks per session and starts an upload thread while fewer than three are
 * in flight, queueing the rest. Each thread POSTs a multipart form via sendChunk and reports back
 * with a what=2 message: success frees a slot for the next queued chunk, and a failure is mapped
 * to a status. An utterance end sends a negatively numbered chunk and opens a new session id;
 * getResult joins the sessions' first items in order.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import org.apache.http.HttpEntity;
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

final class VoiceDataUploader2 extends AudioDataUploader {

	/** The Constant logTag. */
	private static final String logTag = VoiceDataUploader1.class.getSimpleName();

	/** The pending chunks. */
	private LinkedList<UploadChunk> pendingChunks = new LinkedList<UploadChunk>();

	/** The chunk seq. */
	private int chunkSeq = 0;

	/** The session ids. */
	private ArrayList<String> sessionIds;

	/** The corpus no. */
	private long corpusNo = 0;

	/** The result map. */
	private HashMap<String, String> resultMap;

	/** The in flight. */
	private int inFlight = 0;

	/** The connect manager. */
	private ConnectManager connectManager;

	/** The context. */
	private Context context;

	/** The current session id. */
	private String currentSessionId;

	/** The stopped. */
	private boolean stopped = false;

	/** The device id. */
	private String deviceId;

	/** The results. */
	private ArrayList<String> results = null;

	/** The json result. */
	private JSONObject jsonResult = null;

	/** The buffer. */
	private ByteBuffer buffer;

	/** The finished. */
	private boolean finished = false;

	/** The product. */
	private int product;

	/** The url. */
	private String url;

	/** The platform. */
	private String platform;

	/** The statistic. */
	private String statistic;

	/** The is wifi. */
	private boolean isWifi = false;

	/** The prop. */
	private String prop;

	/**
	 * Instantiates a new voice data uploader2.
	 * 
	 * @param context
	 *            the context
	 * @param config
	 *            the config
	 */
	VoiceDataUploader2(Context context, VoiceRecognitionConfig config) {
		this.connectManager = new ConnectManager(context);
		this.context = context;
		// The session id travels with every chunk as global_key and is the key under which
		// parseResponse stores that session's text.
		this.currentSessionId = generateSessionId();
		this.sessionIds = new ArrayList<String>();
		// The first session id is recorded here; each utterance end records the new one.
		this.sessionIds.add(currentSessionId);
		this.resultMap = new HashMap<String, String>();
		this.deviceId = DeviceIdProvider.getDeviceId(context);
		this.results = new ArrayList<String>();
		this.product = config.getLanguageCode();
		this.url = config.getServerUrl();
		this.platform = Utility.getDeviceInfo();
		this.statistic = config.statistics;
		this.prop = String.valueOf(config.propCode);
		// The network type is read once here and then fixes the buffer size and the upload
		// timeouts for this uploader's lifetime.
		this.isWifi = isWifiConnected(context);
		// Must come after isWifi is set, because allocateBuffer reads it to choose the capacity.
		allocateBuffer();
	}

	/**
	 * Handle message.
	 * 
	 * @param msg
	 *            the msg
	 */
	private synchronized void handleMessage(Message msg) {
		byte[] data;

		// Messages are handled directly on the calling thread: what 1 is audio, 2 is an upload
		// result, 3 is an utterance end, 4 is a finish and 5 is an abort.
		switch (msg.what) {
		case 1: // audio data received
			// Null means the bytes were only buffered, so no chunk is sent yet.
			data = bufferAudio((byte[]) msg.obj, false);

			if (data != null) {
				// The counter is incremented before use, so the first chunk of a session gets
				// index 1.
				this.chunkSeq++;
				int idx = this.chunkSeq;
				if (this.inFlight < 3) {
					this.inFlight++;
					postChunk(new UploadChunk(data, idx, this.currentSessionId));
				} else
					this.pendingChunks.add(new UploadChunk(data, idx, this.currentSessionId));
			}
			break;

		case 2: // post complete
			int errorNo = msg.arg1;
			if (errorNo == 0) {
				// inFlight still counts this completed upload, so a value of 1 with an empty queue
				// after finish means it was the last one.
				if (finished && inFlight == 1 && pendingChunks.size() == 0)
					notifyNetworkStatus(VoiceRecognitionClient.NETWORK_STATUS_FINISH);
				inFlight--;
				// Completing an upload frees one slot, so at most one queued chunk is started
				// here, in FIFO order.
				if (inFlight < 3 && pendingChunks.size() > 0) {
					UploadChunk chunk = pendingChunks.removeFirst();
					inFlight++;
					postChunk(chunk);
				}
				break;
			}

			int status;
			// sendChunk's own codes -1001 and -1002 become the connect and parse errors, the
			// listed server err_no values get fixed status codes, and any other value, including
			// non-200 HTTP codes, falls to the connect error.
			switch (errorNo) {
			case -1002:
				status = VoiceRecognitionClient.ERROR_NETWORK_PARSE_ERROR;
				break;
			case -1001:
				status = VoiceRecognitionClient.ERROR_NETWORK_CONNECT_ERROR;
				break;
			case -11:
				status = 327697;
				break;
			case -10:
				status = 327696;
				break;
			case -9:
				status = 327689;
				break;
			case -8:
				status = 327688;
				break;
			case -7:
				status = 327687;
				break;
			case -6:
				status = 327686;
				break;
			case -5:
				status = 327685;
				break;
			case -4:
				status = 327684;
				break;
			case -3:
				status = 327683;
				break;
			case -2:
				status = 327682;
				break;
			case -1:
				status = 327681;
				break;
			case 1:
				status = 331777;
				break;
			case 2:
				status = 331778;
				break;
			case 3:
				status = 331779;
				break;
			case 4:
				status = 331781;
				break;
			default:
				status = VoiceRecognitionClient.ERROR_NETWORK_CONNECT_ERROR;
			}
			notifyStatus(status);
			break;

		case 3: // utterance end
		case 4: // finish
			// The end chunk takes everything still buffered plus this data; it may be null, and it
			// is posted even then.
			data = bufferAudio((byte[]) msg.obj, true);
			this.chunkSeq++;
			// The negative index marks the end of an utterance: if it is the third chunk of the
			// session, chunkSeq becomes 3 and the index is -3.
			int endIdx = -this.chunkSeq;
			if (this.inFlight < 3) {
				this.inFlight++;
				postChunk(new UploadChunk(data, endIdx, this.currentSessionId));
			} else {
				this.pendingChunks.add(new UploadChunk(data, endIdx, this.currentSessionId));
			}

			if (msg.what == 3) {
				if (this.sessionIds == null)
					this.sessionIds = new ArrayList<String>();
				this.currentSessionId = generateSessionId();
				this.sessionIds.add(currentSessionId);
				// The reset makes the next session's first chunk index 1 again.
				this.chunkSeq = 0;
			} else if (msg.what == 4) {
				this.finished = true;
			}
			break;

		case 5: // abort
			// Queued chunks are dropped; running threads finish, but their results are ignored
			// because stopped is already set.
			pendingChunks.clear();
			break;
		}
	}

	/**
	 * Allocate buffer.
	 */
	private void allocateBuffer() {
		// The capacity is 4096 bytes on Wi-Fi and 2048 otherwise, unless DebugConfig gives an
		// override; it also sizes request bodies and timeouts.
		if (DebugConfig.bufferSizeOverride == -1) {
			if (this.isWifi) {
				buffer = ByteBuffer.allocate(4096);
			} else {
				buffer = ByteBuffer.allocate(2048);
			}
		} else {
			buffer = ByteBuffer.allocate(DebugConfig.bufferSizeOverride);
		}
	}

	/**
	 * Buffer audio.
	 * 
	 * @param data
	 *            the data
	 * @param end
	 *            the end
	 * @return the byte[]
	 */
	private byte[] bufferAudio(byte[] data, boolean end) {
		if (!end) {
			if (data != null) {
				byte[] chunk = null;
				// With capacity 2048 and 1500 bytes buffered, 500 incoming bytes just fit; 800 do
				// not, so the 1500 bytes are returned as a chunk and the 800 start a new buffer.
				if (data.length <= buffer.remaining()) {
					buffer.put(data);
				} else if (data.length <= buffer.capacity()) {
					// flush buffer
					if (buffer.position() > 0) {
						chunk = new byte[buffer.position()];
						buffer.flip();
						buffer.get(chunk);
						buffer.clear();
					}
					buffer.put(data);
				} else {
					// Data larger than the whole buffer is sent as its own chunk, and the buffer
					// is left as it is.
					chunk = data;
				}
				return chunk;
			}
		} else {
			int totalLen = 0;
			totalLen += buffer.position();
			if (data != null)
				totalLen += data.length;

			// Buffered bytes come first, then data: 300 buffered plus 100 new gives a 400-byte
			// chunk; null is returned when both are empty.
			if (totalLen > 0) {
				byte[] chunk = new byte[totalLen];
				int pos = 0;
				if (buffer.position() > 0) {
					pos = buffer.position();
					buffer.flip();
					buffer.get(chunk, 0, pos);
					buffer.clear();
				}
				if (data != null)
					System.arraycopy(data, 0, chunk, pos, data.length);
				return chunk;
			}
		}
		return null;
	}

	/** 生成sessionid. */
	public String generateSessionId() {
		// Builds 16 random decimal digits, leading zeros included; uniqueness is not checked.
		long sessionLength = 16;
		long seedBase = 10;
		Random sr = new Random();
		StringBuffer buf = new StringBuffer(16);
		while (sessionLength-- > 0) {
			buf.append(sr.nextInt((int) seedBase));
		}
		return buf.toString();
	}

	/**
	 * Handle receive data.
	 * 
	 * @param data
	 *            the data
	 * @param utteranceEnd
	 *            the utterance end
	 * @param finished
	 *            the finished
	 */
	private void queueData(byte[] data, boolean utteranceEnd, boolean finished) {
		if (stopped)
			return;
		// When both flags are set, finished takes precedence and the message is sent as what 4.
		if (!finished && !utteranceEnd) {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = data;
			handleMessage(msg);
		} else if (finished) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = data;
			handleMessage(msg);
		} else if (utteranceEnd) {
			Message msg = new Message();
			msg.what = 3;
			msg.obj = data;
			handleMessage(msg);
		}
	}

	/** 停止上传 */
	private void abort() {
		// Only the first call has an effect; after it, queueData and postChunk return early.
		if (!stopped) {
			stopped = true;
			Message msg = new Message();
			msg.what = 5;
			handleMessage(msg);
		}
	}

	/**
	 * Post chunk.
	 * 
	 * @param chunk
	 *            the chunk
	 */
	private void postChunk(final UploadChunk chunk) {
		if (stopped)
			return;

		// Signals the start of each session's upload, either on chunk 1 or on an end chunk that is
		// also the session's first chunk.
		if (chunk.index == 1 || chunk.index == -1) {
			notifyStatus(VoiceRecognitionClient.NETWORK_STATUS_START);
		}

		// A session that ended with no audio at all sends no request; a success result is fed back
		// at once so the finish bookkeeping still runs.
		if (chunk.index == -1 && chunk.data == null) {
			Message msg = new Message();
			msg.what = 2;
			msg.arg1 = 0;
			msg.arg2 = chunk.index;
			handleMessage(msg);
			return;
		}

		// Each chunk gets its own thread, and its result goes back through the synchronized
		// handleMessage from that thread.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				int result = sendChunk(chunk);
				if (!stopped) {
					Message msg = new Message();
					msg.what = 2;
					msg.arg1 = result;
					msg.arg2 = chunk.index;
					handleMessage(msg);
				}
			}
		};
		Thread thread = new Thread(runnable);
		thread.setName("PostDataThread");
		thread.start();
	}

	/**
	 * The Class UploadChunk.
	 */
	private static class UploadChunk {

		/**
		 * Instantiates a new upload chunk.
		 * 
		 * @param data
		 *            the data
		 * @param index
		 *            the index
		 * @param key
		 *            the key
		 */
		public UploadChunk(byte[] data, int index, String key) {
			this.data = data;
			this.index = index;
			this.globalKey = key;
		}

		/**
		 * Byte length.
		 * 
		 * @return the int
		 */
		public int byteLength() {
			// A null payload counts as zero bytes in the end-chunk timeout.
			if (data == null)
				return 0;
			return data.length;
		}

		/** The data. */
		byte[] data = null;

		/** The index. */
		int index;

		/** The global key. */
		String globalKey;
	}

	/**
	 * Send chunk.
	 * 
	 * @param chunk
	 *            the chunk
	 * @return the int
	 */
	private int sendChunk(UploadChunk chunk) {
		String url = this.url;
		int protocol = 302;
		int idx = chunk.index;

		// The initial capacity is twice the audio buffer; ByteArrayBuffer grows if the body is
		// larger.
		ByteArrayBuffer body = new ByteArrayBuffer(this.buffer.capacity() * 2);
		body.clear();
		StringBuilder headerInfo = new StringBuilder();
		Formatter formatter = new Formatter(headerInfo, Locale.US);
		// Each delimiter is CRLF plus "--" plus the boundary "--BD**VR++LIB" declared in the
		// Content-Type, so every part starts on a new line.
		String boundary = "\r\n----BD**VR++LIB";

		formatter.format("%s" + "\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", boundary, "identity", deviceId);
		formatter.format("%s" + "\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", boundary, "idx", idx);
		formatter.format("%s" + "\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", boundary, "product", product);
		formatter.format("%s" + "\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", boundary, "global_key", chunk.globalKey);
		formatter.format("%s" + "\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", boundary, "return_type", "json");
		formatter.format("%s" + "\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", boundary, "protocol", protocol);
		formatter.format("%s" + "\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", boundary, "version", "1.0.3.1");
		formatter.format("%s" + "\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", boundary, "app_name", context.getPackageName());
		formatter.format("%s" + "\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", boundary, "prop", this.prop);
		// The statistic field is sent only with a session's first chunk, index 1 or -1.
		if ((idx == 1 || idx == -1) && !TextUtils.isEmpty(statistic)) {
			formatter.format("%s" + "\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", boundary, "statistic", statistic);
		}
		formatter.format("%s" + "\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", boundary, "platform", platform);
		formatter.format("%s" + "\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", boundary, "encode", "utf-8");
		// The last part's header is followed directly by the raw audio bytes, with no encoding.
		headerInfo.append("\r\n----BD**VR++LIB" + "\r\nContent-Disposition: form-data; name=\"content\"; Content-Type: audio/x-wav\r\n\r\n");

		byte[] param = headerInfo.toString().getBytes();
		body.append(param, 0, param.length);

		if (chunk.data != null)
			body.append(chunk.data, 0, chunk.data.length);

		// The closing delimiter adds a trailing "--" to end the multipart body.
		byte[] crlf = ("\r\n----BD**VR++LIB--" + "\r\n").getBytes();
		body.append(crlf, 0, crlf.length);

		ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
		entity.setContentType("multipart/form-data; boundary=--BD**VR++LIB");

		// The timeouts are based on the full entity length, form fields included, not only the
		// audio.
		ProxyHttpClient mClient = createClient(chunk, (int) entity.getContentLength());
		HttpResponse respone = null;
		HttpPost request = null;

		request = new HttpPost(url);
		request.setEntity(entity);

		// Checked again after the body is built; -1001 is returned, but the thread does not report
		// it because stopped is set.
		if (stopped) {
			mClient.close();
			return -1001;
		}

		HttpEntity mEntity = null;
		try {
			respone = mClient.execute(request);

			int code = respone.getStatusLine().getStatusCode();
			if (code != HttpStatus.SC_OK) {
				// A non-200 HTTP code is returned unchanged, and handleMessage maps it to a
				// connect error.
				return code;
			}

			mEntity = respone.getEntity();
			String content = EntityUtils.toString(mEntity, "utf-8");
			// The server's err_no becomes the result, where 0 means success.
			return parseResponse(content, idx, chunk.globalKey);
		} catch (JSONException e) {
			Log.e(logTag, "parse error", e);
			return -1002;
		} catch (ClientProtocolException e) {
			Log.e(logTag, "ClientProtocolException", e);
		} catch (IOException e) {
			Log.e(logTag, "IOException", e);
		} finally {
			mClient.close();
		}
		// Reached after protocol or I/O failures; the finally block has already closed the client.
		return -1001;
	}

	/**
	 * Creates the client.
	 * 
	 * @param chunk
	 *            the chunk
	 * @param length
	 *            the length
	 * @return the proxy http client
	 */
	private ProxyHttpClient createClient(UploadChunk chunk, int length) {
		ProxyHttpClient result = new ProxyHttpClient(context, connectManager);
		int timeout = 0;

		// Milliseconds allowed per byte: 1 on Wi-Fi and 3 otherwise.
		int minSpeed = isWifi ? 1 : 3;
		if (DebugConfig.timeoutOverride != -1)
			timeout = DebugConfig.timeoutOverride;
		else if (chunk.index > 0) {
			// Normal chunk, off Wi-Fi, 2600-byte entity: 6000 + 2600*3 = 13800 ms for the connect
			// timeout.
			int t1 = 3000 + 3000;
			int t2 = 0;
			t2 += length * minSpeed;
			timeout = t1 + t2;
		} else {
			// End chunk, on Wi-Fi, 4096 capacity and 1000 audio bytes: 6000 + 4096 + 1000 = 11096
			// ms.
			int t1 = 3000 + 3000;
			int t2 = 0;
			t2 += buffer.capacity() * minSpeed;
			t2 += chunk.byteLength();
			timeout = t1 + t2;
		}

		// The socket read timeout is twice the connect timeout, for example 27600 ms for a 13800
		// ms connect.
		int soTimeout = timeout * 2;
		HttpConnectionParams.setConnectionTimeout(result.getParams(), timeout);
		HttpConnectionParams.setSoTimeout(result.getParams(), soTimeout);
		return result;
	}

	/**
	 * Handle return content.
	 * 
	 * @param content
	 *            the content
	 * @param idx
	 *            the idx
	 * @param key
	 *            the session id the chunk was sent with
	 * @return the int
	 * @throws JSONException
	 *             the jSON exception
	 */
	private synchronized int parseResponse(String content, int idx, String key) throws JSONException {
		int errno = 0;

		// A missing "result" object throws JSONException, which sendChunk turns into -1002.
		JSONObject root = new JSONObject(content);
		JSONObject result = root.getJSONObject("result");
		errno = result.optInt("err_no");
		// Each response overwrites corpusNo, so getResult reports the value from the last parsed
		// response.
		corpusNo = result.optLong("corpus_no");
		String jsonError = result.optString("error");
		// An idx in the response overrides the chunk's own index when the server sends one.
		idx = result.optInt("idx", idx);
		String returnSn = result.optString("sn");

		// a negative idx marks the last chunk of an utterance, which carries the items
		if (errno == 0 && idx < 0) {
			JSONObject contentResult = root.getJSONObject("content");
			jsonResult = contentResult;

			JSONArray item = contentResult.getJSONArray("item");
			final int size = item.length();
			// results is replaced by this utterance's items; only the first item is kept per
			// session for getResult.
			results.clear();
			for (int i = 0; i < size; i++) {
				String text = item.getString(i);
				results.add(text);
			}
			if (size > 0)
				resultMap.put(key, item.getString(0));
		}
		return errno;
	}

	/**
	 * Gets the result.
	 * 
	 * @return the result
	 */
	@Override
	public synchronized RecognitionResult getResult() {
		// 按切割点重新组装识别结果
		if (sessionIds != null && resultMap != null) {
			StringBuilder item = new StringBuilder();
			// Sessions are joined in the order they were created and sessions without text are
			// skipped: A "hello", B none, C " world" gives "hello world".
			for (String sessionId : sessionIds) {
				String text = resultMap.get(sessionId);
				if (text != null)
					item.append(text);
			}

			// After joining, results holds exactly one string.
			results.clear();
			results.add(item.toString());
		}
		RecognitionResult ret = new RecognitionResult();
		ret.items = this.results;
		ret.corpusNo = this.corpusNo + "";
		return ret;
	}

	/**
	 * Checks if is wifi connected.
	 * 
	 * @param ctx
	 *            the ctx
	 * @return true, if is wifi connected
	 */
	private static boolean isWifiConnected(Context ctx) {
		ConnectivityManager connectivity = (ConnectivityManager) ctx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// The type name is compared case-insensitively with "wifi"; with no active network the
		// result is false.
		if (info != null && "wifi".equals(info.getTypeName().toLowerCase(Locale.ROOT))) {
			return true;
		}
		return false;
	}

	private void notifyStatus(int status) {
		super.notifyNetworkStatus(status);
	}	

	/* -------------------- 录音的接口 -------------------- */
	@Override
	public void onReceiveData(byte[] data, boolean utteranceEnd, boolean finished) {
		// Entry point for recorder audio; the flags choose which message queueData builds.
		queueData(data, utteranceEnd, finished);
	}

	@Override
	public void stop() {
		abort();
	}

	@Override
	public JSONObject getJsonResult() {
		// The "content" object of the last successful end-chunk response, or null if there has
		// been none.
		return jsonResult;
	}

}
