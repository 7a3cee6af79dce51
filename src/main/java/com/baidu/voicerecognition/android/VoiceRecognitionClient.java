/*
 * Runs one speech-recognition pass at a time through a process-wide singleton. startRecognition
 * checks its preconditions, attaches the engine callback and binds a RecognitionSession to the
 * main-thread handler. RecognizerCallback turns engine events into status codes, posts them to
 * uiHandler and feeds each audio chunk into the session through feedSession. uiHandler routes
 * every message by category to dispatchStatus, handleNetworkStatus or handleError, which move the
 * state field and notify the caller's listener. A finish, cancel or error ends in resetState,
 * which drops the session, listener and config and sets state back to 0, so a new start is
 * accepted.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.baidu.android.common.net.ConnectManager;
import com.baidu.location.BDLocation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public final class VoiceRecognitionClient implements NoProGuard{
	private static final String TAG = VoiceRecognitionClient.class
			.getSimpleName();

    /** 语音识别工作状态 开始录音 **/
    public static final int CLIENT_STATUS_START_RECORDING = 0;
    /** 语音识别工作状态 空闲 **/
    public static final int CLIENT_STATUS_NONE = 1;
    /** 语音识别工作状态 检测到语音起点 **/
    public static final int CLIENT_STATUS_SPEECH_START = 2;
    /** 语音识别工作状态 检测到语音终点 **/
    public static final int CLIENT_STATUS_SPEECH_END = 4;
    /** 语音识别工作状态 语音识别结束 **/
    public static final int CLIENT_STATUS_FINISH = 5;
    /** 语音识别工作状态 语音识别开始时开始提示音开始 **/
    public static final int CLIENT_STATUS_PLAY_BEGINE_TONE_START = 6;
    /** 语音识别工作状态 语音识别开始提示音结束 **/
    public static final int CLIENT_STATUS_PLAY_BEGINE_TONE_END = 7;
    /** 语音识别工作状态 语音识别结束提示音开始 **/
    public static final int CLIENT_STATUS_PLAY_END_TONE_START = 8;
    /** 语音识别工作状态 语音识别结束提示音结束 **/
    public static final int CLIENT_STATUS_PLAY_END_TONE_END = 9;
    /** 语音识别工作状态 语音识别中间结果 **/
    public static final int CLIENT_STATUS_UPDATE_RESULTS = 10;
    /** 语音识别工作状态 语音振幅 可用于绘制震动效果 **/
    public static final int CLIENT_STATUS_AUDIO_DATA = 11;
    /** 语音识别工作状态 用户取消 **/
    public static final int CLIENT_STATUS_USER_CANCELED = 0x0000F000;
    /** 语音识别工作状态 发生错误 **/
    public static final int CLIENT_STATUS_ERROR = 0x0000FFFF;
    /** 主动访问网络 开始访问网络 **/
    public static final int NETWORK_STATUS_START = 0x00010001;
    /** 主动访问网络 网络访问结束 **/
    public static final int NETWORK_STATUS_FINISH = 0x00010002;

    /** 针对异常的描述 错误类型——客户端发生的未知错误 **/
    public static final int ERROR_CLIENT = 0x00020000;

    /** 针对异常的描述 错误类型——录音器发生的错误 **/
    public static final int ERROR_RECORDER = 0x00030000;
    /** 针对异常的描述 错误类型——网络发生的错误 **/
    public static final int ERROR_NETWORK = 0x00040000;
    /** 针对异常的描述 错误类型——服务器发生的错误 **/
    public static final int ERROR_SERVER = 0x00050000;
    /** 发生客户端错误——未知原因 **/
	public static final int ERROR_CLIENT_UNKNOWN = ERROR_CLIENT | 1;
    /** 发生客户端错误——长时间没有语音输入 **/
	public static final int ERROR_CLIENT_NO_SPEECH = ERROR_CLIENT | 2;
    /** 发生客户端错误——说话的语音时间过短 **/
	public static final int ERROR_CLIENT_TOO_SHORT = ERROR_CLIENT | 3;

	/** 整个过程超时（开始识别或是开始搜索以后发生超时）*/
	public static final int ERROR_CLIENT_WHOLE_PROCESS_TIMEOUT = ERROR_CLIENT | 6;

	/** recorder init error. */
	public static final int ERROR_RECORDER_UNAVAILABLE = ERROR_RECORDER | 1;
	/** recorder interrupted recording. */
	public static final int ERROR_RECORDER_INTERCEPTED = ERROR_RECORDER | 2;
	/** 蓝牙不可用 */
	public static final int ERROR_BLUETOOTH_UNAVAILABLE = ERROR_RECORDER | 3;
    /** 发生网络错误——当前网络不可用 **/
	public static final int ERROR_NETWORK_UNUSABLE = ERROR_NETWORK | 1;
    /** 发生网络错误——连接服务器失败 **/
	public static final int ERROR_NETWORK_CONNECT_ERROR = ERROR_NETWORK | 2;
    /** 发生网络错误——服务器端返回错误结果 **/
	public static final int ERROR_NETWORK_PARSE_ERROR = ERROR_NETWORK | 4;

    /** 发生服务器错误——Http的get或post参数错误 **/
	public static final int ERROR_SERVER_PARAMETER_ERROR = ERROR_SERVER | 0x3001;
    /** 发生服务器错误——服务器系统后台出错 **/
	public static final int ERROR_SERVER_BACKEND_ERROR = ERROR_SERVER | 0x3002;
    /** 发生服务器错误——服务器端无法识别音频 **/
	public static final int ERROR_SERVER_RECOGNITION_ERROR = ERROR_SERVER | 0x3003;
    /** 发生服务器错误——应用未授权 **/
	public static final int ERROR_SERVER_INVALID_APP_NAME = ERROR_SERVER | 0x3004;
    /** 发生服务器错误——语音质量问题，无法处理 **/
	public static final int ERROR_SERVER_SPEECH_QUALITY_ERROR = ERROR_SERVER | 0x3005;
	public static final int ERROR_SERVER_SPEECH_TOO_LONG = ERROR_SERVER | 0x3006;

    /** 发生时间过程超时 **/
    public static final int ERROR_WHOLE_PROCESS_TIMEOUT = 0x00060000;

    /**
     * speakFinish的返回值：成功
     */
    public static final int SPEAK_FINISH_RESULT_OK = 0;
    /**
     * 当前不在等待说话或说话过程中，调用无效
     */
    public static final int SPEAK_FINISH_RESULT_ILLEGAL_STATE = -1;

	/**
	 * Network progress of the current pass: 1 after NETWORK_STATUS_START, 2 after
	 * NETWORK_STATUS_FINISH, 0 after resetState. releaseSession reads it to close an open network
	 * phase.
	 */
	private int workState = 0;
	
	/**
	 * Results of startVoiceRecognition, checked in this order: released instance, null listener or
	 * config, recorder, pass already running, then network.
	 */
	public static final int START_WORK_RESULT_WORKING = 0;
	public static final int START_WORK_RESULT_NET_UNUSABLE = 1;
	public static final int START_WORK_RESULT_NULL_LISTENER = 2;
	public static final int START_WORK_RESULT_RECORDER_UNUSABLE = 3;
	public static final int START_WORK_RESULT_RECOGNITING = 4;
	public static final int START_WORK_RESULT_RELEASED = 5;

	// toneGenerator
	private MediaPlayer mediaPlayer = null;

	// Config
	private VoiceRecognitionConfig config;

	// Utils
	private VoiceRecognitionEngine engine;

	// Result
	private List<String> partialResults = null;
	/**
	 * Set from session.getCorpusNo() on results, finish and errors. resetState does not clear it,
	 * so getServerUniqueID still answers after the pass has ended.
	 */
	private String uniqueId = "";
	/**
	 * resetState releases an audio session only when this id is in 0..255, so the initial -1 skips
	 * that release.
	 */
	private int sessionId = -1;

	// Status
	private boolean speechStarted = false;

	/**
	 * Stops SPEECH_END from being reported twice. dispatchStatus sets it, each accepted start
	 * clears it, and both the engine callback and handleNetworkStatus check it.
	 */
	private boolean speechEnded = false;

	/**
	 * Shared by getInstance and releaseInstance, which are both synchronized on the class.
	 */
	private static VoiceRecognitionClient instance;

	private LibraryConfig libraryConfig;

	private LocationSyncManager locationSyncManager;
	private RecognitionSession session;

	private VoiceClientStatusChangeListener statusListener;

	/**
	 * Bound to the main looper, so listener callbacks and changes to state run on the main thread
	 * whatever thread the engine reports from.
	 */
	private Handler uiHandler;

	/**
	 * Holds only the whole-process timeout, so resetState can drop that one message without
	 * touching uiHandler's queue.
	 */
	private Handler timeoutHandler;

	private Context context;

	// 0: idle, 1: begin tone, 2: recording, 3: speaking, 4: speech end, 5: end tone
	private int state;

	/**
	 * Written by onProgress, read by getCurrentDBLevelMeter and zeroed by resetState.
	 */
	long dbLevel; // record the lastest db level computed fro recorder

	/**
	 * LibraryConfig and LocationSyncManager receive the application context, but this.context
	 * keeps the context exactly as passed.
	 */
	private VoiceRecognitionClient(Context context) {

		libraryConfig = LibraryConfig.getInstance();
		libraryConfig.setContext(context.getApplicationContext());
		this.locationSyncManager = LocationSyncManager.getInstance(context
				.getApplicationContext());
		this.context = context;

		uiHandler = new Handler(context.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Once resetState has cleared the listener, any late engine or session messages
				// are dropped here.
				if (statusListener == null) {
					return;
				}
				int msgWhat = msg.what;
				// The switch expects category 0 for client status codes, 0x10000 for network
				// statuses and the ERROR_* base values for errors. Any other category is ignored.
				int category = Utility.getMessageCategory(msgWhat);
				switch (category) {
				case 0:

					if (msgWhat == CLIENT_STATUS_AUDIO_DATA) {
						sendAudioData(msg.obj, msg.arg1);
					} else {
						dispatchStatus(msgWhat);
					}
					break;

				case 0x10000:
					// A network message carries the session that posted it. Messages from a
					// session that has been replaced or released do not match and are skipped.
					if (session == msg.obj) {
						Bundle data = msg.getData();
						handleNetworkStatus(msgWhat, data);
					}
					break;

				case ERROR_CLIENT:
				case ERROR_RECORDER:
				case ERROR_NETWORK:
				case ERROR_SERVER:
					handleError(category, msgWhat);
					break;
				}
			}
		};

		// Message ERROR_WHOLE_PROCESS_TIMEOUT is the whole-process timeout. It is turned into
		// ERROR_CLIENT_WHOLE_PROCESS_TIMEOUT on uiHandler.
		timeoutHandler = new Handler(context.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// whole process timeout
				case ERROR_WHOLE_PROCESS_TIMEOUT:
					// Because the reposted code falls in the ERROR_CLIENT category, it goes
					// through handleError and ends the pass like any other client error.
					uiHandler.obtainMessage(ERROR_CLIENT_WHOLE_PROCESS_TIMEOUT)
							.sendToTarget();
					break;
				}
			}
		};

		this.engine = new VoiceRecognitionEngine();
		state = 0;
	}

	/**
	 * Converts the short samples to bytes, two per sample in native order, keeping min(array
	 * length, len) samples. For example, a 160-sample array with len 200 gives 160 samples, which
	 * is 320 bytes.
	 */
	private void sendAudioData(Object object, int len) {
		if (statusListener == null || object == null
				|| !(object instanceof short[])) {
			return;
		}

		short[] data = (short[]) object;
		int actualLen = Math.min(data.length, len);
		ByteBuffer buff = ByteBuffer.allocate(actualLen * 2);
		buff.order(ByteOrder.nativeOrder());
		int i = 0;
		while (i < actualLen) {
			// The absolute putShort does not move the buffer position, so index i*2 fills the
			// backing array exactly.
			buff.putShort(i * 2, data[i]);
			i++;
		}
		statusListener.onClientStatusChange(CLIENT_STATUS_AUDIO_DATA,
				buff.array());
	}

	/**
	 * Releases the session first because releaseSession may call
	 * statusListener.onNetworkStatusChange, so the listener must still be set at that point.
	 */
	private void resetState() {
		releaseSession();
		engine.stopRecording();
		callback.resetFlag();
		statusListener = null;

		// Removes every pending timeout so that one armed in this pass cannot fire during the
		// next.
		timeoutHandler.removeMessages(ERROR_WHOLE_PROCESS_TIMEOUT);

		config = null;
		dbLevel = 0;

		workState = 0;
		state = 0;
		if (sessionId >= 0 && sessionId < 256) {
			AudioSessionReleaser.release(context, sessionId);
		}
	}

	private void dispatchStatus(int newStatusMsg) {
		// check.
		VoiceClientStatusChangeListener listener = statusListener;
		List<?> listenerPara = null;
		switch (newStatusMsg) {
		case VoiceRecognitionClient.CLIENT_STATUS_UPDATE_RESULTS:
			if (session != null) {
				uniqueId = session.getCorpusNo();
				listenerPara = partialResults = session.getResult().items;
			}
			// fall through
		case VoiceRecognitionClient.CLIENT_STATUS_START_RECORDING:
		case VoiceRecognitionClient.CLIENT_STATUS_NONE:
			// In speechMode 0, each of these statuses posts another 30 000 ms whole-process
			// timeout. resetState removes all of them together.
			if (config.speechMode == 0) {
				Message m = timeoutHandler.obtainMessage(ERROR_WHOLE_PROCESS_TIMEOUT);
				timeoutHandler.sendMessageDelayed(m, 30 * 1000);
			}
			state = 2;
			break;
		case VoiceRecognitionClient.CLIENT_STATUS_SPEECH_START:
		// The value 3, which has no constant here, is treated the same as SPEECH_START.
		case 3:
			state = 3;
			break;

		case VoiceRecognitionClient.CLIENT_STATUS_SPEECH_END:
			speechEnded = true;
			state = 4;
			break;

		case VoiceRecognitionClient.CLIENT_STATUS_FINISH:
			if (session != null) {
				// File mode or NLU returns result items. Otherwise the listener receives the
				// nested candidate lists.
				if (session.isFileMode() || config.nluEnabled) {
					uniqueId = session.getCorpusNo();
					listenerPara = partialResults = session.getResult().items;
				} else {
					List<List<Candidate>> res = session.getCandidates();
					if (res != null) {
						if (res.size() > 0) {
							// 此处是为了去掉最后一个候选字符串自动添加的逗号
							List<Candidate> temp = res.get(res.size() - 1);
							for (int i = 0; i < temp.size(); i++) {
								String text = temp.get(i).getWord();
								// Only the last candidate list is touched. A word ending in '，'
								// loses that last character and gets '。' in its place, because
								// lastIndexOf finds the final comma.
								if (text.endsWith("，")) {
									text = text.substring(0,
											text.lastIndexOf("，")) + "。";
								}
								res.get(res.size() - 1).get(i).setWord(text);
							}
						}
					}
					listenerPara = res;
				}
			}
			// Results are collected before the reset. The listener captured earlier is notified
			// after it.
			resetState();
			break;

		case VoiceRecognitionClient.CLIENT_STATUS_PLAY_BEGINE_TONE_START:
			state = 1;
			break;
		case VoiceRecognitionClient.CLIENT_STATUS_PLAY_BEGINE_TONE_END:
			// Moves to recording only if the begin tone is still marked as playing, so a late
			// tone-end cannot overwrite a later state.
			if (state == 1)
				state = 2;
			break;
		case VoiceRecognitionClient.CLIENT_STATUS_PLAY_END_TONE_START:
			state = 5;
			break;
		case VoiceRecognitionClient.CLIENT_STATUS_PLAY_END_TONE_END:
			// Returns to state 4 only if the end tone is still marked as playing.
			if (state == 5)
				state = 4;
			break;
		// end
		case VoiceRecognitionClient.CLIENT_STATUS_USER_CANCELED:
			if (session != null) {
				session.finishSession();
			}
			resetState();
			break;
		case VoiceRecognitionClient.CLIENT_STATUS_ERROR:
			resetState();
			break;
		}
		if (listener != null) {
			listener.onClientStatusChange(newStatusMsg, listenerPara);
		}

		// play the end tone
		if (newStatusMsg == CLIENT_STATUS_SPEECH_END && config != null
				&& config.endSoundEffectEnabled) {
			mediaPlayer = MediaPlayer.create(context,
					config.endSoundEffectId);
			if (mediaPlayer != null) {
				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								// Only the player currently held posts END_TONE_END, but every
								// completed player is stopped and released.
								if (mp == mediaPlayer) {
									if (uiHandler != null) {
										if (state == 5) {
											uiHandler
													.obtainMessage(
															CLIENT_STATUS_PLAY_END_TONE_END)
													.sendToTarget();
										}
									}
									mediaPlayer = null;
								}
								mp.stop();
								mp.release();
							}
						});
				mediaPlayer.start();
				// Calls dispatchStatus again so state becomes 5 and the listener hears
				// END_TONE_START once playback has begun.
				dispatchStatus(CLIENT_STATUS_PLAY_END_TONE_START);
			}
		}
	}

	/**
	 * An error reported after candidates already exist in speechMode 1 becomes a normal finish. In
	 * every other case the listener gets onError with the category and the full code, and the
	 * CLIENT_STATUS_ERROR dispatch then resets the pass.
	 */
	private void handleError(int moduleError, int errType) {
		if (session != null) {
			uniqueId = session.getCorpusNo();
		}

		if (moduleError == 3) {
			workState = 3;
		}

		// 已有部分结果的情况下后面的报错不管
		if (config.speechMode == 1
				&& session != null) {
			if (session.getCandidates().size() != 0) {
				dispatchStatus(CLIENT_STATUS_FINISH);
				return;
			}
		}

		// uiHandler has already returned early if statusListener was null, so it is set when this
		// runs.
		statusListener.onError(moduleError, errType);
		dispatchStatus(CLIENT_STATUS_ERROR);
	}

	/**
	 * 0x10003 is mapped to CLIENT_STATUS_UPDATE_RESULTS. On finish, a stopped session with no
	 * SPEECH_END yet first emits SPEECH_END, so on this path the listener sees the end of speech
	 * before FINISH.
	 */
	private void handleNetworkStatus(int statusMsg, Bundle data) {
		if (statusMsg == NETWORK_STATUS_START) {
			workState = 1;
			statusListener.onNetworkStatusChange(statusMsg, null);
		} else if (statusMsg == NETWORK_STATUS_FINISH) {
			workState = 2;
			statusListener.onNetworkStatusChange(statusMsg, null);
			if (session.stopped && !speechEnded) {
				dispatchStatus(CLIENT_STATUS_SPEECH_END);
			}
			dispatchStatus(CLIENT_STATUS_FINISH);
		} else if (statusMsg == 0x10003) {
			dispatchStatus(CLIENT_STATUS_UPDATE_RESULTS);
		}
	}

	/**
	 * 获取VoiceRecognitionClient实例，同时只可存在一个实例
	 * 
	 * @param context
	 *            ：传入的是应用程序的Context，本类会持有此Context；如果传入Activity的Context，将会导致内存泄露
	 * @return VoiceRecognitionClient 实例
	 */
	public synchronized static VoiceRecognitionClient getInstance(
			Context context) {
		// Only the first call creates the instance, so the context passed to later calls is
		// ignored.
		if (instance == null) {
			instance = new VoiceRecognitionClient(context);
		}
		return instance;
	}

	/**
	 * 释放VoiceRecognitionClient对象，释放后可以获取新的实例
	 */
	public synchronized static void releaseInstance() {
		if (instance != null) {
			// Cancels first, so the session is released and the listener hears USER_CANCELED while
			// the context is still set. After that, a start on a stale reference returns
			// START_WORK_RESULT_RELEASED.
			instance.stopVoiceRecognition();

			instance.context = null;
			instance = null;
		}
	}

	/**
	 * 开始语音识别
	 * 
	 * @param listener
	 *            ：返回语音识别状态信息的回调接口
	 * @param config
	 *            ：语音识别的配置信息
	 * @return 开始语音识别动作的执行结果
	 * */
	public int startVoiceRecognition(
			VoiceClientStatusChangeListener listener,
			VoiceRecognitionConfig config) {
		return startRecognition(listener, config, null);
	}
	
	/**
	 * 送入音频数据
	 */
	public void feedAudioBuffer(byte[] rawBuf, int offset, int buffLen) {
		// The bytes are dropped without notice unless the pipe is open.
		if (AudioPipe.getInstance().isOpen()) {
			AudioPipe.getInstance().write(rawBuf, offset, buffLen);
		}
	}
	
	/**
	 * When session is null, a new RecognitionSession is built from config. Each start's listener,
	 * config and flags are set only after every check has passed.
	 */
	private int startRecognition(
			VoiceClientStatusChangeListener listener,
			VoiceRecognitionConfig config,
			RecognitionSession session) {

		if (context == null) {
			return START_WORK_RESULT_RELEASED;
		}

		if (listener == null || config == null) {
			return START_WORK_RESULT_NULL_LISTENER;
		} else if (!isCanRecord()) {
			return START_WORK_RESULT_RECORDER_UNUSABLE;
		} else if (state != 0) {
			return START_WORK_RESULT_RECOGNITING;
		}

		if (!ConnectManager.isNetworkConnected(context)) {
			return START_WORK_RESULT_NET_UNUSABLE;
		}

		// Cleared only once the start is accepted, so a refused start leaves a running one alone.
		this.speechEnded = false;
		this.partialResults = null;
		this.config = config;
		this.statusListener = listener;
		// initialize the recorder
		engine.setListener(callback);
		engine.setVolume(AudioSessionReleaser.getVolume(context));

		// 如果存在 Session对象 就就去使用，如果没有就就去创建 session对象
		if (session == null) {
			this.session = new RecognitionSession(context, config);
		} else {
			this.session = session;
		}

		this.session.setHandler(uiHandler);
		// A non-empty config.text skips recording. The session is fed once with only the stop flag
		// set.
		if (!config.text.equals("")) {
			feedSession(null, false, false, true);
			return START_WORK_RESULT_WORKING;
		}
		if (engine != null) {
			engine.startRecording(context, config);
			// State 2 makes later starts return START_WORK_RESULT_RECOGNITING and lets speakFinish
			// act.
			state = 2;
		}
		if (!this.config.useDefaultAudioSource) {
			// The pipe is reset only when the caller supplies audio through feedAudioBuffer
			// instead of the default source.
			AudioPipe.getInstance().reset();
		}
		return START_WORK_RESULT_WORKING;
	}

	/**
	 * 开始录音后，手动停止录音。SDK会把此前录制的内容进行识别。
	 * 
	 */
	public int speakFinish() {
		// Valid only while recording (2) or speaking (3). Cancelling the engine's recording leads
		// to the result through the engine callbacks.
		if (state != 2 && state != 3) {
			return SPEAK_FINISH_RESULT_ILLEGAL_STATE;
		} else if (engine != null) {
			engine.cancelRecording();
		}
		return SPEAK_FINISH_RESULT_OK;
	}

	/**
	 * 录音设备是否可用
	 */
	public boolean isCanRecord() {
		return true;
	}

	/**
	 * 停止录音，并且结束本次语音识别过程，SDK将不会返回识别结果.
	 */
	public void stopVoiceRecognition() {
		// Runs on the caller's thread rather than through uiHandler. While idle, it repeats
		// resetState and notifies no one, because no listener is set.
		dispatchStatus(CLIENT_STATUS_USER_CANCELED);
	}

	// 释放资源
	private synchronized void releaseSession() {

		if (session != null) {
			session.cancel();

			// If a network phase is still open, a closing NETWORK_STATUS_FINISH is sent so the
			// listener sees start and finish in pairs.
			if (workState == 1) {
				workState = 2;
				statusListener.onNetworkStatusChange(NETWORK_STATUS_FINISH,
						null);
			}
			session = null;
		}
	}

	/** 得到当前版本号 */
	public String getLibVer() {
		return "1.6.0.0-10912+";
	}

	/** 取得当前麦克风的能量级，范围为0到100 */
	public long getCurrentDBLevelMeter() {
		if (config != null && !config.voicePowerEnabled) {
			return 0;
		}
		// Clamps dbLevel to 5000 and then divides by 50, giving 0..100. For example, 2600 gives
		// 52, and 7000 is clamped to 5000, giving 100.
		long vol = dbLevel > 5000 ? 5000 : dbLevel;
		long val = vol / 50;
		return val;
	}

	public static interface VoiceClientStatusChangeListener extends NoProGuard{

		/**
		 * 返回录音、上网、搜索、解析过程中的各类状态<br/>
		 * 
		 * @param status
		 *            如 {@link VoiceRecognitionClient#CLIENT_STATUS_START_RECORDING}
		 *            表示开始录音，{@link VoiceRecognitionClient#CLIENT_STATUS_FINISH} 表示识别结束
		 *            ，等等
		 * @param obj
		 *            具体根据status情况决定，当status为
		 *            {@link VoiceRecognitionClient#CLIENT_STATUS_AUDIO_DATA}
		 *            时，obj为byte[]
		 */
		public void onClientStatusChange(int status, Object obj);

		/**
		 * 网络连接状态信息回调
		 * 
		 * @param status
		 *            {@link VoiceRecognitionClient#NETWORK_STATUS_START} 表示网络开始，
		 *            {@link VoiceRecognitionClient#NETWORK_STATUS_FINISH} 表示网络结束
		 * @param obj
		 *            预留参数
		 */
		public void onNetworkStatusChange(int status, Object obj);

		/**
		 * SDK发生错误的回调
		 * 
		 * @param type
		 *            可以根据此值对照VoiceRecognitionClient里的ERROR_SERVER和ERROR_CLIENT的情况
		 *            ，以做具体处理
		 * @param detailCode
		 *            内部的错误码
		 */
		public void onError(int type, int detailCode);
	}

	/**
	 * Turns engine (type, id) events into client statuses and session flags. Type 1 with id 0
	 * starts speech. Type 2, type 5, or type 3 while speaking stops it. Type 0 with id 1 requests
	 * a result.
	 */
	private class RecognizerCallback implements VoiceRecognitionEngine.EngineListener{
		/**
		 * Set on type 1 and cleared only by resetFlag, so a later type 3 counts as end of speech
		 * rather than no speech.
		 */
		private boolean speaking = false;

		@Override
		public void onResult(int type, int id, byte[] data, int len) {
			if (statusListener == null) {
				return;
			}
			byte[] bytes = null;
			// The chunk is copied into an array of exactly len bytes for the posted message and
			// the session. A len of 0 or less gives null.
			if (len > 0) {
				bytes = new byte[len];
				System.arraycopy(data, 0, bytes, 0, len);
			}
			int curRequestStatus = CLIENT_STATUS_NONE;

			boolean startEvent = false;
			boolean stopEvent = false;
			boolean recRes = false;
			int engineType = type;
			// Fires only while speechStarted is false, so only one start reaches the session until
			// a stop event clears the flag.
			startEvent = !speechStarted
					&& type == 1 && id == 0;

			if (type == 2 || type == 5 || (speaking && type == 3)) {
				stopEvent = true;
			}
			recRes = type == 0 && id == 1;

			if (startEvent) {
				speechStarted = true;
			}
			if (stopEvent) {
				speechStarted = false;
			}

			// Events whose type equals their id only feed the session. For example, type 1 with id
			// 0 posts SPEECH_START, while type 1 with id 1 posts nothing.
			if (engineType != id) {
				switch (engineType) {
				case 0:
					curRequestStatus = CLIENT_STATUS_NONE;
					break;

				case 1:
					speaking = true;
					curRequestStatus = CLIENT_STATUS_SPEECH_START;
					break;
				case 2:
					if (!speechEnded) {
						curRequestStatus = CLIENT_STATUS_SPEECH_END;
					}
					break;
				case 3:
					if (speaking && !speechEnded) {
						curRequestStatus = CLIENT_STATUS_SPEECH_END;
					} else if (!speaking) {
						// Type 3 before any speech posts ERROR_CLIENT_NO_SPEECH, which uiHandler
						// sends to handleError.
						curRequestStatus = ERROR_CLIENT_NO_SPEECH;
					}
					break;
				case 4:
					curRequestStatus = ERROR_CLIENT_TOO_SHORT;
					break;
				case 5:
					if (!speechEnded) {
						curRequestStatus = CLIENT_STATUS_SPEECH_END;
					} 
					break;
				}
				// CLIENT_STATUS_NONE means nothing to post, so type 0 never reaches uiHandler from
				// here.
				if (curRequestStatus != CLIENT_STATUS_NONE) {
					uiHandler.obtainMessage(curRequestStatus, bytes)
							.sendToTarget();
				}
			}
			// feed buffer to session
			feedSession(bytes, // buffer to be fed
					startEvent, // need to start
					recRes, // need to get result
					stopEvent // need to stop
			);
		}

		@Override
		public void onStatus(int status) {
			// Engine statuses 0 to 2 become the tone and recording statuses. Status 3 becomes
			// ERROR_RECORDER_UNAVAILABLE and goes through handleError.
			switch (status) {

			case 0:
				uiHandler.obtainMessage(CLIENT_STATUS_PLAY_BEGINE_TONE_START)
						.sendToTarget();
				break;

			case 1:
				uiHandler.obtainMessage(CLIENT_STATUS_PLAY_BEGINE_TONE_END)
						.sendToTarget();
				break;
			case 2:
				uiHandler.obtainMessage(CLIENT_STATUS_START_RECORDING).sendToTarget();
				break;
			case 3:
				uiHandler.obtainMessage(ERROR_RECORDER_UNAVAILABLE).sendToTarget();
				break;
			
			}
		}

		@Override
		public void onAudioData(short[] audioData, int length) {
			if (statusListener == null) {
				return;
			}
			if (audioData == null || length <= 0) {
				return;
			}
			// arg1 carries the length and obj the samples. sendAudioData converts them to bytes on
			// the main thread.
			Message message = uiHandler.obtainMessage(CLIENT_STATUS_AUDIO_DATA, length, 0, audioData);
			message.sendToTarget();
		}

		@Override
		public void onProgress(long volume) {
			dbLevel = volume;
		}

		@Override
		public void onError(int err) { // from recorder
			// The recorder's code becomes the message type, so uiHandler routes it by category
			// like the other errors.
			uiHandler.obtainMessage(err).sendToTarget();
		}

		public void resetFlag() {
			// Called from resetState so the next session starts as not speaking and sees its start
			// event.
			speaking = false;
			speechStarted = false;
		}
	};

	private RecognizerCallback callback = new RecognizerCallback();

	/**
	 * Synchronized on the client, as releaseSession is, so submitting data and releasing the
	 * session never interleave.
	 */
	private synchronized void feedSession(byte[] buffer, boolean startEvent,
			boolean recResEvent, boolean stopEvent) {
		if (session == null) {
			return;
		}

		session.submitData(buffer, startEvent, recResEvent, stopEvent);

	}
	
	/** 得到服务端返回结果的唯一标识，该标识用来反馈本次语音识别结果出现的问题 */
	public String getServerUniqueID() {
		return uniqueId;
	}

	/** 设置SDK自己获取Token所需要的API_KEY和SECRET_KEY */
	public void setTokenApis(String apiKey, String secretKey) {
		TokenManager.getInstance(context).setCredentials(apiKey, secretKey);
	}

	/** 设置BrowserUa */
	public void setBrowserUa(String uaString) {
		libraryConfig.setUserAgent(uaString);
	}

	/** 更新LBS信息 */
	public void updateLocaiton(BDLocation loc) {
		this.locationSyncManager.onLocationReceived(loc);
	}
}
