/*
 * Holds mutable static defaults (URLs, retry count, log level) and one precomputed digest, shared
 * across the package.
 */
package com.baidu.voicerecognition.android;

import com.baidu.android.common.util.Util;

final class ClientDefaults {

    static String backupUrl = "http://203.0.113.52:8002/echo.fcgi";
    public static int logLevel = 0;
    public static int maxRetries = 3;
    public static String defaultSearchUrl = "http://vop.baidu.com/echo.fcgi";
    public static String defaultInputUrl = "http://vop.baidu.com/echo.fcgi";
    /**
     * Computed once when the class initializes, from the literal's bytes in the platform default
     * charset.
     */
    static final String timestampHash = Util.toMd5("timestamp".getBytes(), false);
}
