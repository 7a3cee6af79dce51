package com.baidu.voicerecognition.android;

import android.annotation.SuppressLint;
import android.content.Context;

import com.baidu.android.common.net.ConnectManager;
import com.baidu.android.common.net.ProxyHttpClient;

import java.io.IOException;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传联系人数据
 */
public class DataUploader implements NoProGuard {

	/**
	 * Result codes passed to the listener. The task also uses 3 internally for a cancelled upload,
	 * and that code never reaches the listener.
	 */
	public static final int SERVER_RESPONSE_SUCCEED = 0;
	public static final int ERROR_NETWORK_CONNECT_ERROR = 1;
	public static final int ERROR_RESPONSE_PARSE_ERROR = 2;

	private class UploadResult {
		public Integer errNo;
	}

	/**
	 * Runs one upload on its own thread. The URL is fixed when the task is built, but productId
	 * and the token choice are read when run() builds the body.
	 */
	private class UploadTask extends Thread {
		private Context context;
		private byte[] data;
		private HttpPost request;
		private String responseText = "no response";
		private DataUploaderListener listener;
		private UploadResult result;
		private boolean cancelled;

		public UploadTask(Context context, byte[] data,
				DataUploaderListener listener) {
			this.context = context;
			this.data = data;
			this.request = new HttpPost(serverUrl);
			this.listener = listener;
		}

		@Override
		public void run() {
			// 构造包含上传数据的请求体
			request.setEntity(buildEntity());

			// 发送请求并获得返回结果
			int result = postRequest();
			SpeechLogger.logD("http request task result: " + result);

			// 3: 上传已被取消
			if (result == 3) {
				return;
			}

			if (listener == null) {
				return;
			}

			// 回调listener
			switch (result) {
			case ERROR_NETWORK_CONNECT_ERROR:
			case ERROR_RESPONSE_PARSE_ERROR:
				SpeechLogger.logE("request error!");
				listener.onCompleted(DataUploader.this, result);
				break;
			case SERVER_RESPONSE_SUCCEED:
				SpeechLogger.logD("request success!");
				// On success the listener gets the server's err_no, which can be nonzero even
				// though the HTTP exchange worked.
				listener.onCompleted(DataUploader.this, this.result.errNo);
				break;
			// Any non-200 HTTP status, such as 404, is returned as is and lands here, so the
			// listener is not called.
			default:
				break;
			}
		}

		private HttpEntity buildEntity() {
			String params = "";
			JSONObject jsonParams = new JSONObject();

			try {
				String platform = DeviceInfo.getPlatformName();
				jsonParams.put("pfm", platform
						+ (DeviceInfo.isPhoneDevice(context) ? "&1" : "&3"));
				jsonParams.put("ver", "1.6.0.0-10912+");
				jsonParams.put("uid", UidProvider.getUid(context));
				jsonParams.put("pdt", String.valueOf(productId));

				// 未设置产品ID时以token认证，否则使用包名
				if (!productIdSet) {
					// Without setProductID a token authenticates the request. Once a product ID is
					// set, the package name is sent instead, and nothing resets productIdSet.
					jsonParams.put("tok",
							TokenStore.getInstance(context).getToken());
				} else {
					jsonParams.put("app", context.getPackageName());
				}
				// A fresh random id for every request.
				jsonParams.put("glb", UUID.randomUUID().toString());
				jsonParams.put("idx", -1);
				jsonParams.put("fun", String.valueOf(268435456));
				// 请求协议rtn为json
				jsonParams.put("rtn", "json");

			} catch (JSONException e) {
				e.printStackTrace();
			}

			params = jsonParams.toString();
			SpeechLogger.logD("request params: " + params);
			byte[] paramBuf = PayloadEncoder.encode(params.getBytes());
			// The first two bytes of the encoded params are overwritten after encoding, so the
			// encoder's output must be at least two bytes long.
			paramBuf[0] = 0x75;
			paramBuf[1] = 0x7B;

			// 构造联系人数据请求体
			byte[] separatePrefix = "\r\n----BD**VR++LIB\r\n".getBytes();
			// Multipart framing with boundary "--BD**VR++LIB". Each delimiter line is "--" plus
			// the boundary, and the closing one adds a trailing "--". The body is delimiter,
			// params, delimiter, contact data, closing delimiter.
			byte[] separatePostfix = "\r\n----BD**VR++LIB--\r\n".getBytes();
			int buffLen = separatePrefix.length * 2 + paramBuf.length
					+ separatePostfix.length + data.length;
			ByteArrayBuffer buff = new ByteArrayBuffer(buffLen);
			buff.append(separatePrefix, 0, separatePrefix.length);
			if (paramBuf != null) {
				buff.append(paramBuf, 0, paramBuf.length);
			}
			buff.append(separatePrefix, 0, separatePrefix.length);
			buff.append(data, 0, data.length);
			buff.append(separatePostfix, 0, separatePostfix.length);

			ByteArrayEntity entity = new ByteArrayEntity(buff.toByteArray());
			// 请求类型为multipart/form-data
			String requestType = "multipart/form-data; boundary="
					+ "--BD**VR++LIB";
			entity.setContentType(requestType);
			return entity;
		}

		/**
		 * Returns 0 when the response parsed, 1 on connect or protocol failure, 2 on a bad content
		 * type or bad JSON, 3 when cancelled, or the raw HTTP status when it is not 200. A new
		 * client is made per call and closed in finally on every path.
		 */
		private int postRequest() {
			int ret;

			ProxyHttpClient httpClient = new ProxyHttpClient(
					context, new ConnectManager(context));
			// 设置超时
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					30000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30000);

			try {
				HttpResponse response = httpClient.execute(request);
				int responseCode = response.getStatusLine().getStatusCode();
				if (responseCode == HttpStatus.SC_OK) {
					HttpEntity responseEntity = response.getEntity();
					String contentType = responseEntity.getContentType()
							.getValue();
					// This is an exact match, so a content type with parameters such as
					// "text/json; charset=utf-8" counts as a parse error.
					if (contentType.equals("text/json")) {
						result = parseResponse(EntityUtils.toString(
								responseEntity, "utf-8"));

						if (result == null) {
							SpeechLogger.logE("get bad response: "
									+ responseText);
							return ERROR_RESPONSE_PARSE_ERROR;
						}
					} else {
						SpeechLogger.logE("parse error, content-type: "
								+ contentType);
						return ERROR_RESPONSE_PARSE_ERROR;
					}
				} else {
					// 非200时直接返回HTTP状态码
					return responseCode;
				}
			} catch (ClientProtocolException e) {
				return ERROR_NETWORK_CONNECT_ERROR;
			} catch (IOException e) {
				// cancel() aborts the request, which shows up here as an IOException. The flag
				// tells a cancel apart from a network failure.
				if (cancelled) {
					return 3;
				} else {
					return ERROR_NETWORK_CONNECT_ERROR;
				}
			} catch (JSONException e) {
				SpeechLogger.logE("get bad response, expect json, get: "
						+ responseText);
				return ERROR_RESPONSE_PARSE_ERROR;
			} finally {
				httpClient.close();
			}

			// A cancel that arrives after a full response still suppresses the callback.
			if (cancelled) {
				ret = 3;
			} else {
				// 确定服务器返回错误码，0说明正常
				ret = SERVER_RESPONSE_SUCCEED;
			}

			return ret;
		}

		public void cancel() {
			// The flag is set before abort so the IOException handler already sees it.
			cancelled = true;
			request.abort();
		}

		/**
		 * Expects {"result":{"err_no":<int>}}. A missing key throws JSONException, which becomes a
		 * parse error. The raw text is kept for the error logs.
		 */
		private UploadResult parseResponse(String response)
				throws JSONException {
			responseText = response;
			SpeechLogger.logD("get response: " + response);
			UploadResult ret = new UploadResult();
			JSONObject json = new JSONObject(response);
			JSONObject resultJson = json.getJSONObject("result");
			ret.errNo = resultJson.getInt("err_no");
			return ret;
		}
	}

	private UploadTask uploadTask;
	private String serverUrl = UploadDefaults.SERVER_URL;
	private int productId = UploadDefaults.PRODUCT_ID;
	private boolean productIdSet = false;
	private DataUploaderListener listener;

	/** 相关Context，用于做参数配置和请求发送 */
	private Context context;

	public DataUploader(Context context) {
		this.context = context;
	}

	public void setDataUploaderListener(DataUploaderListener listener) {
		this.listener = listener;
	}

	/**
	 * 设置服务器地址，必须是完整的URL
	 */
	public void setServerURL(String url) {
		serverUrl = url;
	}

	/**
	 * 设置产品ID
	 */
	public void setProductID(int productID) {
		// Takes effect for uploads whose body is built after this call.
		productId = productID;
		productIdSet = true;
	}

	/**
	 * 设置使用SDK的第三方的API_KEY和SECRET_KEY
	 */
	public void setApiKey(String apiKey, String secretKey) {
		TokenStore.getInstance(context).apiKey = apiKey;
		TokenStore.getInstance(context).secretKey = secretKey;
		TokenStore.getInstance(context).save();
	}

	/**
	 * 上传联系人数据
	 */
	@SuppressLint("NewApi")
	public void uploadContactsData(byte[] data) {
		// 取消上次上传任务，重新上传
		cancelUpload();

		// 开始上传，异步进行
		uploadTask = new UploadTask(context, data, listener);
		// Each call cancels the previous task, so only the latest upload can report. The listener
		// is captured now, so a later setDataUploaderListener does not reach this task.
		uploadTask.start();
	}

	/**
	 * 停止上传操作
	 */
	public void cancelUpload() {

		if (uploadTask != null) {
			uploadTask.cancel();
			uploadTask = null;
		}
	}
}
