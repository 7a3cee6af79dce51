package com.baidu.voicerecognition.android;

import android.os.Environment;

/**
 * The Class DebugConfig.
 */
final class DebugConfig {
	/** The cache dir. */
	static final String cacheDir = Environment.getExternalStorageDirectory() + "/BDVRDebug";
	
	/** The buffer size override. */
	static int bufferSizeOverride = -1;
	
	/** The timeout override. */
	static int timeoutOverride = -1;	
	
	/** The default buffer size. */
	static int defaultBufferSize = 4096;
	
	/**
	 * 24 × 3600 × 1000 = 86,400,000 ms, well within int range.
	 */
	static int oneDayMillis = 24 * 3600 * 1000;
	
	/** The debug echo url. */
	static String debugEchoUrl = "http://203.0.113.10:8002/echo.fcgi";
}
