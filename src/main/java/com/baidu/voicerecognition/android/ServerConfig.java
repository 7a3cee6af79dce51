/*
 * Holds the primary and backup server addresses, a log level and retry count that stay writable at
 * run time, and two MD5 digests of fixed strings computed once when the class loads.
 */
package com.baidu.voicerecognition.android;

import com.baidu.android.common.util.Util;

final class ServerConfig {
    static String serverUrl = "http://vse.voice.example/echo.fcgi";
    static String backupServerUrl = "http://203.0.113.52:8002/echo.fcgi";
    public static int logLevel = 0;
    public static int retryCount = 3;

    final static String timestampMd5 = Util.toMd5("timestamp".getBytes(), false);
    final static String openResultMd5 = Util.toMd5("BDVRIsOpenResultToServer".getBytes(), false);
}
