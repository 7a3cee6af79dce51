/*
 * Holds the shared context and user agent in one eager singleton and builds request fields from
 * them. Most getters map a missing or null value to an empty string.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * Process-wide values that NLU requests carry: the browser's user agent ("bua") and the cookies
 * that the cookie store holds for the server's domain ("cok"), where LocationSyncManager writes
 * the location.
 */
final class LibraryConfig {
    private static final LibraryConfig instance = new LibraryConfig();

    private Context context;
    /**
     * Starts empty, so getBua gives "" until setUserAgent runs.
     */
    private String userAgent = "";

    static LibraryConfig getInstance() {
        return instance;
    }

    void setContext(Context context) {
        this.context = context;
    }

    void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    String getBua() {
        return userAgent;
    }

    String getCok() {
        // Without setContext, the cookie store is never touched.
        if (context == null) {
            return "";
        }
        String cookies = CookieManager.getInstance().getCookie("www.baidu.com");
        // getCookie gives null when no cookie is stored, and that becomes "".
        return cookies == null ? "" : cookies;
    }

    String getPu(String defaultValue) {
        // A non-null value is returned unchanged; getRsv below follows the same rule.
        return defaultValue == null ? "" : defaultValue;
    }

    String getFrm() {
        return "";
    }

    String getRsv(String defaultValue) {
        return defaultValue == null ? "" : defaultValue;
    }
}
