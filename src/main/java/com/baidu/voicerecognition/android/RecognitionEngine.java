/*
 * Drives a native speech-recognition engine from recorder callbacks. start() creates a
 * VoiceRecorder with this object as listener; onStart initialises the engine for the chosen mode;
 * onData feeds each audio chunk to the engine and reports the detection status and result bytes;
 * onStop and onError release the engine. Results, audio, volume, readiness and errors all go to a
 * single ResultCallback. Callbacks are honoured only from the recorder accepted in onStart and
 * only while recording is set. lastState carries the previous detection status between chunks, for
 * the callback and for the final flush.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;

import com.baidu.android.common.logging.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

final class RecognitionEngine implements VoiceRecorder.VoiceRecorderListener
{
	interface ResultCallback{
		void onAudioChunk(short[] data, int n);
		void onErrorCode(int code);
		void onResult(int status, int last_status, byte[] data, int n);
		void onEngineReady(boolean ready);
		void onVolumeChanged(long volume);
	}

	private static final String TAG = RecognitionEngine.class.getSimpleName();

	private JNI jni;
	private VoiceRecorder recorder;
	private byte[] buffer = new byte[8192];
	private ResultCallback callback;
	private boolean recording = false;
	private boolean engineReady = false;
	private boolean initialized = false;
	private Object lock;
	private int lastState = 0;
	private int recognitionMode = -1;
	private int cvnValue = -1;
	private String logTimestamp;

	static {
		// The JNI methods need this native library to be loaded before any instance is used.
		System.loadLibrary("BDVoiceRecognitionClient_V1");
	}

	public RecognitionEngine() {
		jni = new JNI();
		logTimestamp = new SimpleDateFormat("MM_dd_HH_mm_ss").format(new Date());
		lock = new Object();
		initialized = false ; 
	}

	public void setCallback(ResultCallback callback) {
		this.callback = callback;
	}

	/**
	 * Values outside 0..255 are ignored and leave the previous value in place; the default of -1
	 * means no value is passed to the engine.
	 */
	public void setCvn(int cvn) {
		if (cvn<0 || cvn>255) {
			return;
		}
		this.cvnValue = cvn;
	}
	
	/**
	 * Sample rates other than 8000 and 16000 keep tag 0. Modes 0 and 1 differ only in the
	 * parameters set before init, and any other mode returns false after setting only the first
	 * parameter. Success needs init, open and start all to return 0; all three run even when an
	 * earlier one fails.
	 */
	private boolean startEngine(VoiceRecorder recorder, int speechMode) {
		int sampleRate = recorder.getAudioRecord().getSampleRate();
		int sampleTag = 0;
		if (sampleRate == 8000) {
			sampleTag = 0;
		} else if (sampleRate == 16000) {
			sampleTag = 4;
		}
		
		jni.mfeSetParam(8, 0);
	
		if (speechMode == 0) {
			jni.mfeSetParam(10, 0);
			boolean res1 = jni.mfeInit(sampleRate, sampleTag) == 0;
			if(cvnValue >=0 && cvnValue < 256){
				// The stored value is passed after init and before open.
				jni.mfePutCvn((byte)cvnValue);
				Log.e(TAG, "...."+(byte)cvnValue);
			}
			boolean res2 = jni.mfeOpen() == 0;
			boolean res3 = jni.mfeStart() == 0;
			return res1 && res2 && res3;
		} else if (speechMode == 1) {
			
			if (sampleRate == 16000) {
				jni.mfeSetParam(12, 0);
			} else if (sampleRate == 8000) {
				jni.mfeSetParam(12, 5);
			}
			jni.mfeSetParam(10, 1);
			jni.mfeSetParam(1, 250);
			jni.mfeSetParam(2, 400);
			jni.mfeSetParam(3, 10);
			jni.mfeSetParam(4, 5);
			jni.mfeSetParam(8, 0);
			
			boolean res1 = jni.mfeInit(sampleRate, sampleTag) == 0;
			if(cvnValue >=0 && cvnValue < 256){
				jni.mfePutCvn((byte)cvnValue);
				Log.e(TAG, "...."+(byte)cvnValue);
			}
			boolean res2 = jni.mfeOpen() == 0;
			boolean res3 = jni.mfeStart() == 0;
			return res1 && res2 && res3;
		} else {
			return false;
		}
	}

	//inputReadyMsg 为 false 时不初始化引擎，只回调未就绪
	@Override
	public boolean onStart(VoiceRecorder recorder, boolean inputReadyMsg) {
		logTimestamp = new SimpleDateFormat("MM_dd_HH_mm_ss").format(new Date());
		boolean hasEngine = false;
		if(inputReadyMsg){
			hasEngine = initEngine(recorder, recognitionMode);
			if(hasEngine)
				this.recorder = recorder;
		}
		if(inputReadyMsg&&!hasEngine){
		     Log.e(TAG, "init engine failure");
		}
		if (callback != null)
			callback.onEngineReady(hasEngine);
		if (inputReadyMsg)
		{
			synchronized (lock) {
				initialized = true;
			}
		}
		return hasEngine;
	}

	@Override
	public void onData(VoiceRecorder recorder, short[] data, int n) {
		// Chunks from any other recorder, or chunks arriving after stop(), are ignored.
		if (recorder == this.recorder && recording) {
			if (callback != null && data != null && n > 0)
				callback.onAudioChunk(data, n);
			// A non-zero send error stops the recorder without reporting a result.
			int err = jni.mfeSendData(data, n);
			if (err != 0) {		
				stop();
				return;
			}

			int status = jni.mfeDetect();
			int len = -1;
			
			// Result bytes are fetched only for statuses 0, 1 and 2; any other status is reported
			// with a length of -1.
			if (status == 0) {
				len = jni.mfeGetCallbackData(buffer, buffer.length);
			}else if (status == 1) {
				len = jni.mfeGetCallbackData(buffer, buffer.length);
			}else if (status == 2) {
				len = jni.mfeGetCallbackData(buffer, buffer.length);
			}
			if (callback != null) {
				callback.onResult(status, lastState, buffer, len);
			}
			// A status above 1 ends the session, so the recorder is stopped after the result has
			// been delivered.
			if (status > 1) {
				stop();
			}
			lastState = status;
		}
	}

	@Override
	public void onStop(VoiceRecorder recorder) {
		// The final flush below runs only while recording is still set: stop() clears it first,
		// but cancel() does not.
		if (this.recorder == recorder) {
			if (recording) {
				// After status 1, an empty send marks the end of input and one more detect
				// collects the last result. After status 0, a synthetic status 3 with no data is
				// reported. Any other previous status reports nothing.
				if (lastState == 1) {
					jni.mfeSendData(null, 0);
					int status = jni.mfeDetect();
					int len = jni.mfeGetCallbackData(buffer, buffer.length);
					if (callback != null) {
						callback.onResult(status, lastState, buffer, len);
					}
				} else if (lastState == 0) {
					if (callback != null) {
						callback.onResult(3, lastState, buffer, 0);
					}
				}
			}
			// Clearing the recorder before the release means any later callback from it is
			// ignored.
			this.recorder=null;
			releaseEngine();
		} 

		// Cleared even when the stopping recorder is not the current one.
		synchronized (lock) {
			initialized = false;
		}
	}

	@Override
	public void onProgress(VoiceRecorder recorder, long volume) {
		if (this.recorder == recorder && recording) {
			if (callback != null) {
				callback.onVolumeChanged(volume);
			}
		} 
	}

	@Override
	public void onError(int err) {
		releaseEngine();
		callback.onErrorCode(err);
		this.recorder=null;
	}

	private boolean initEngine(VoiceRecorder recorder, int mode) {
		// A second init while the engine is still running returns false without restarting it.
		// lastState is reset so that the first chunk is compared with status 0.
		if (!engineReady) {
			engineReady = startEngine(recorder, mode);
			lastState = 0;
			return engineReady;
		}
		return false;
	}


	/**
	 * Stops, closes and exits the native engine in that order. Because engineReady guards it, this
	 * happens at most once per successful start.
	 */
	private synchronized void releaseEngine() {
		if (engineReady) {
			jni.mfeStop();
			jni.mfeClose();
			jni.mfeExit();
			engineReady = false;
		}
	}

	public boolean isInitialized() {
		synchronized (lock) {
			return initialized;
		}
	}

	
	
	/**
	 * The mode is stored before the recorder starts, since onStart reads it.
	 */
	void start(Context context,VoiceRecognitionConfig config) {
		// An engine still running from an earlier session is released first, so that initEngine in
		// onStart can start it again.
		if (engineReady) {
			releaseEngine();
		}
		int mode = config.speechMode;
		recording = true;
		recognitionMode = mode;			
		recorder = new VoiceRecorder(context, this, config);
		recorder.start();
	}

	void stop() {
		// Clearing the flag first makes onData, onProgress and the final flush in onStop skip any
		// further work from this recorder.
		recording = false;
		if(recorder!=null)
			recorder.stop(true);
	}


	/**
	 * Leaves recording set, so onStop, when it is called, still performs the final flush.
	 */
	void cancel(){
		if(recorder!=null)
			recorder.stop(false);
	}

}
