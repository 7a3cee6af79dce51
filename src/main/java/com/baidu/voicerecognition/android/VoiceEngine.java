package com.baidu.voicerecognition.android;

import android.content.Context;

import com.baidu.android.common.logging.Log;

/**
 * The Class VoiceEngine.
 */
final class VoiceEngine implements VoiceRecorder.VoiceRecorderListener {

	/**
	 * The listener interface for receiving engine events.
	 */
	interface EngineCallback {

		/**
		 * On init.
		 * 
		 * @param success
		 *            the success
		 */
		public void onInit(boolean success);

		/**
		 * On result.
		 * 
		 * @param result
		 *            the result
		 * @param lastResult
		 *            the last result
		 * @param data
		 *            the data
		 * @param dataLength
		 *            the data length
		 */
		public void onResult(int result, int lastResult, byte[] data, int dataLength);

		/**
		 * On error.
		 * 
		 * @param error
		 *            the error
		 */
		public void onErrorCode(int error);

		/**
		 * On time progress.
		 * 
		 * @param milliSecond
		 *            the milli second
		 */
		public void onTimeProgress(long milliSecond);
	}

	/** The Constant TAG. */
	private static final String TAG = VoiceEngine.class.getSimpleName();

	static {
		// Loaded when the class is initialized. Every jni call in this class needs this library.
		System.loadLibrary("BDVoiceSearchClient_V2");
	}

	
	/** The recorder. */
	private VoiceRecorder recorder;
	
	/** The jni. */
	private JNI jni;
	
	/** The callback data. */
	private byte[] callbackData = new byte[8192];
	
	/** The listener. */
	private EngineCallback listener;
	
	/** The started. */
	private boolean started = false;
	
	/** The engine opened. */
	private boolean engineOpened = false;
	
	/** The last state. */
	private int lastState = 0;

	/** The recognition mode. */
	private int recognitionMode = -1;
	
	/**
	 * Instantiates a new voice engine.
	 */
	public VoiceEngine() {
		jni = new JNI();
	}

	/**
	 * Sets the listener.
	 * 
	 * @param listener
	 *            the new listener
	 */
	public void setListener(EngineCallback listener) {
		this.listener = listener;
	}

	/**
	 * Inits the engine.
	 * 
	 * @param recorder
	 *            the recorder
	 * @param recognitionMode
	 *            识别模式
	 * @return true, if successful
	 */
	private boolean configureEngine(VoiceRecorder recorder, int recognitionMode) {
		// 8000 Hz maps to 0 and 16000 Hz to 4; any other rate keeps 0.
		int sampleRate = recorder.getAudioRecord().getSampleRate();
		int sampleRateEnum = 0;

		if (sampleRate == 8000) {
			sampleRateEnum = 0;
		} else if (sampleRate == 16000) {
			sampleRateEnum = 4;
		}

		// The detector parameters must be set before mfeInit. Each mode sets its own values.
		if (recognitionMode == 0) {
			// detector parameters for mode 0
			jni.mfeSetParam(1, 250);
			jni.mfeSetParam(2, 400);
			jni.mfeSetParam(3, 15);
			jni.mfeSetParam(4, 5);
			jni.mfeSetParam(8, 8);
			jni.mfeSetParam(10, 0);
			jni.mfeSetParam(11, 0);
			jni.mfeSetParam(12, 0);
			// All three native calls run even if an earlier one fails. The result is true only if
			// all return 0.
			boolean initialized = jni.mfeInit(sampleRate, sampleRateEnum) == 0;
			boolean opened = jni.mfeOpen() == 0;
			boolean started = jni.mfeStart() == 0;

			return initialized && opened && started;
		} else if (recognitionMode == 1) {
			// detector parameters for mode 1
			jni.mfeSetParam(10, 1);
			jni.mfeSetParam(5, 60);
			jni.mfeSetParam(2, 2000);
			jni.mfeSetParam(3, 224);
			jni.mfeSetParam(9, 100);
			boolean initialized = jni.mfeInit(sampleRate, sampleRateEnum) == 0;
			boolean opened = jni.mfeOpen() == 0;
			boolean started = jni.mfeStart() == 0;

			return initialized && opened && started;
		} else {
			// Any other mode fails without touching the native detector.
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.baidu.voicerecognition.android.VoiceRecorder.VoiceRecorderListener#onStart
	 * (com.baidu.voicerecognition.android.VoiceRecorder, boolean)
	 */
	@Override
	public boolean onStart(VoiceRecorder recorder, boolean ready) {
		// initEngine returns false while a detector is already open, so a repeated ready callback
		// reports failure.
		boolean initialized = false;

		if (ready)
			initialized = initEngine(recorder, recognitionMode);

		// The engine is recorded only on success, so callbacks from any other engine are ignored.
		if (initialized)
			this.recorder = recorder;

		if (ready && !initialized)
			Log.e(TAG, "init recorder failure");

		// The listener is told the outcome even when ready is false.
		if (listener != null) {
			listener.onInit(initialized);
		}

		return initialized;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.baidu.voicerecognition.android.VoiceRecorder.VoiceRecorderListener#onData
	 * (com.baidu.voicerecognition.android.VoiceRecorder, short[],
	 * int)
	 */
	@Override
	public void onData(VoiceRecorder recorder, short[] data, int dataLength) {
		int callbackDataLen = -1;

		// Callbacks from a replaced or released engine are dropped.
		if (recorder != this.recorder) {
			return;
		}

		if (!started)
			return;

		// A send failure ends capture without any detection.
		int result = jni.mfeSendData(data, dataLength);
		if (result != 0) {
			stopCapture();
			return;
		}

		// Only results 0, 1 and 2 fetch callback data; any other value passes length -1 to the
		// listener.
		result = jni.mfeDetect();
		if (result == 0) {
			callbackDataLen = jni.mfeGetCallbackData(callbackData, callbackData.length);
		} else if (result == 1) {
			callbackDataLen = jni.mfeGetCallbackData(callbackData, callbackData.length);
		} else if (result == 2) {
			callbackDataLen = jni.mfeGetCallbackData(callbackData, callbackData.length);
		}

		if (listener != null) {
			listener.onResult(result, lastState, callbackData, callbackDataLen);
		}

		// Any result above 1 ends capture.
		if (result > 1)
			stopCapture();

		// Updated after the callback, so the listener receives both the new and previous states.
		lastState = result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.baidu.voicerecognition.android.VoiceRecorder.VoiceRecorderListener#onStop
	 * (com.baidu.voicerecognition.android.VoiceRecorder)
	 */
	@Override
	public void onStop(VoiceRecorder recorder) {
		if (this.recorder != recorder)
			return;

		// From state 1, one empty send flushes the detector before a final detect. From state 0,
		// result 3 is reported with no data.
		if (started) {
			// stop detecting
			if (lastState == 1) {
				jni.mfeSendData(null, 0);
				int result = jni.mfeDetect();
				int callbackDataLen = jni.mfeGetCallbackData(callbackData, callbackData.length);
				if (listener != null) {
					listener.onResult(result, lastState, callbackData, callbackDataLen);
				}
			} else if (lastState == 0) {
				if (listener != null) {
					listener.onResult(3, lastState, callbackData, 0);
				}
			}
		}

		// Cleared before release so later callbacks from this engine are ignored.
		this.recorder = null;
		releaseEngine();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.baidu.voicerecognition.android.VoiceRecorder.VoiceRecorderListener#onProgress
	 * (com.baidu.voicerecognition.android.VoiceRecorder, long)
	 */
	@Override
	public void onProgress(VoiceRecorder recorder, long milliSecond) {
		if (this.recorder != recorder)
			return;

		if (!started)
			return;

		if (listener != null)
			listener.onTimeProgress(milliSecond);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.baidu.voicerecognition.android.VoiceRecorder.VoiceRecorderListener#onError
	 * (int)
	 */
	@Override
	public void onError(int exceptionType) {
		// Native state is released before the listener is notified.
		releaseEngine();
		
		listener.onErrorCode(exceptionType);

		this.recorder = null;
	}

	/**
	 * Inits the engine.
	 * 
	 * @param recorder
	 *            the recorder
	 * @param recognitionMode
	 *            the recognition mode
	 * @return true, if successful
	 */
	private boolean initEngine(VoiceRecorder recorder, int recognitionMode) {	    
		// The native detector is opened at most once until releaseEngine() runs.
		if (!engineOpened) {
		    engineOpened = configureEngine(recorder, recognitionMode); 
			return engineOpened;
		}
		return false;
	}

	/**
	 * Release engine.
	 */	
	private synchronized void releaseEngine() {	    
		// Stop, close and exit run in this order, and only while open.
		if (engineOpened) {
		    jni.mfeStop();
			jni.mfeClose();
			jni.mfeExit();
			engineOpened = false;
		}
	}

	/**
	 * Starts the recognition.
	 * 
	 * @param context
	 *            the context
	 * @param config
	 *            the config
	 */
	void startRecognition(Context context, VoiceRecognitionConfig config) {
		// Any earlier native session is released before the new one starts.
		if (engineOpened){
		    releaseEngine();
		}

		int inputMode = config.speechMode;

		started = true;
		// Each session's detector starts from silence.
		lastState = 0;
		// Must be set before start(), since onStart reads it.
		recognitionMode = inputMode;

		recorder = new VoiceRecorder(context, this, config);
		recorder.start();
	}

	/**
	 * Stops the capture.
	 */
	void stopCapture() {
		// started is cleared first so audio arriving during the stop is dropped.
		started = false;
		if (recorder != null)
			recorder.stop(true);
	}

	/**
	 * Finishes the capture.
	 */
	void finish() {
		if (recorder != null)
			recorder.stop(false);
	}

}
