package com.baidu.voicerecognition.android;

import android.util.Log;

/**
 * Speech log, contains 6 levels from verbose to off to determine the speech
 * log's show up or not.
 *
 * @see #SPEECH_LOG_LEVEL_VERBOSE
 * @see #SPEECH_LOG_LEVEL_DEBUG
 * @see #SPEECH_LOG_LEVEL_INFO
 * @see #SPEECH_LOG_LEVEL_WARN
 * @see #SPEECH_LOG_LEVEL_ERROR
 * @see #SPEECH_LOG_LEVEL_OFF
 */
public class SpeechLogger implements NoProGuard {
    /**
     * The log tag of speech log
     */
    public static final String LOG_TAG = "SpeechRecognizer";

    /**
     * The log level of verbose.
     */
    public static final int SPEECH_LOG_LEVEL_VERBOSE = 0;

    /**
     * The log level of debug.
     */
    public static final int SPEECH_LOG_LEVEL_DEBUG = 1;

    /**
     * The log level of info.
     */
    public static final int SPEECH_LOG_LEVEL_INFO = 2;

    /**
     * The log level of warn.
     */
    public static final int SPEECH_LOG_LEVEL_WARN = 3;

    /**
     * The log level of error.
     */
    public static final int SPEECH_LOG_LEVEL_ERROR = 4;

    /**
     * Off the speech log. Nothing will show.
     */
    public static final int SPEECH_LOG_LEVEL_OFF = 5;

    /**
     * Defaults to off, so nothing logs unless the level is lowered or the tag is loggable at
     * DEBUG.
     */
    private static int logLevel = SPEECH_LOG_LEVEL_OFF;

    /**
     * Set the speech log level.
     *
     * @param level the speech log level. The level range should be from [SPEECH_LOG_LEVEL_VERBOSE]
     *              to [SPEECH_LOG_LEVEL_OFF].
     * @see #SPEECH_LOG_LEVEL_VERBOSE
     * @see #SPEECH_LOG_LEVEL_DEBUG
     * @see #SPEECH_LOG_LEVEL_INFO
     * @see #SPEECH_LOG_LEVEL_WARN
     * @see #SPEECH_LOG_LEVEL_ERROR
     * @see #SPEECH_LOG_LEVEL_OFF
     */
    public static void setLogLevel(int level) {
        // The level is not range-checked. Anything above 5 behaves like off, and anything below 0
        // like verbose.
        logLevel = level;
    }

    /**
     * Get the speech log level.
     *
     * @return the speech log level.
     */
    public static int getLogLevel() {
        return logLevel;
    }

    public static void logV(String msg) {
        // A message logs when the set level is at or below the method's own level; for example,
        // level 3 (warn) lets only logW and logE through. When Log.isLoggable(LOG_TAG, Log.DEBUG)
        // holds, every method logs regardless of logLevel.
        if (logLevel <= SPEECH_LOG_LEVEL_VERBOSE || Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.v(LOG_TAG + "|" + getCallerLocation(), msg);
        }
    }

    public static void logD(String msg) {
        if (logLevel <= SPEECH_LOG_LEVEL_DEBUG || Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG + "|" + getCallerLocation(), msg);
        }
    }

    public static void logI(String msg) {
        if (logLevel <= SPEECH_LOG_LEVEL_INFO || Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.i(LOG_TAG + "|" + getCallerLocation(), msg);
        }
    }

    public static void logW(String msg) {
        if (logLevel <= SPEECH_LOG_LEVEL_WARN || Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.w(LOG_TAG + "|" + getCallerLocation(), msg);
        }
    }

    public static void logE(String msg) {
        if (logLevel <= SPEECH_LOG_LEVEL_ERROR || Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.e(LOG_TAG + "|" + getCallerLocation(), msg);
        }
    }

    private static String getCallerLocation() {
        StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        // Index 4 skips the frames of the stack-trace call itself, this method and the logX
        // method, landing on the caller of logX. Reaching this through another helper shifts the
        // reported location.
        String fileName = traces[4].getFileName();
        int lineNumber = traces[4].getLineNumber();
        return fileName + ":" + lineNumber;
    }

}
