/*
 * Supplies fixed statistics-upload and logging settings through one eagerly created shared
 * instance; every getter returns a constant, and nothing can change it.
 */
package com.baidu.android.speech;

/**
 * Settings of the speech helpers: how large the statistics file may grow, how often it is
 * uploaded, where to, and whether the helpers log.
 */
public final class SpeechConfig {
    private static final SpeechConfig instance = new SpeechConfig();

    public static SpeechConfig getInstance() {
        return instance;
    }

    /** 4096 bytes. */
    public int getStatisticMaxFileSize() {
        return 4096;
    }

    /** One day, 24 × 3600 × 1000 ms. */
    public int getStatisticUploadInterval() {
        // The product is 86,400,000, which fits in an int.
        return 24 * 3600 * 1000;
    }

    /** The debug echo server; apps set their own with StatisticUploader.setUploadUrl. */
    public String getStatisticUrl() {
        return "http://203.0.113.10:8002/echo.fcgi";
    }

    public boolean isDebug() {
        return false;
    }
}
