/*
 * Holds the stored-settings key for the last statistics upload time; the class cannot be
 * instantiated.
 */
package com.baidu.android.speech;

/**
 * Keys of the speech helpers' stored settings.
 */
public final class SpeechKeys {
    private SpeechKeys() {
    }

    /** When the statistics were last uploaded, in ms since the epoch. */
    public static final String LAST_UPLOAD_TIME = "last_upload_time";
}
