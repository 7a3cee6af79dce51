/*
 * Stores and reads one integer per device model in SettingsStore, kept as a decimal string under a
 * key built from the model name.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.os.Build;

/**
 * Keeps the front end's normalization value (0..255) for this device model, so the next session
 * starts from it.
 */
final class AudioSessionReleaser {
    private AudioSessionReleaser() {
    }

    private static String key() {
        // Build.MODEL does not change on a device, so each session reads the value saved by the
        // last release.
        return "cvn_" + Build.MODEL;
    }

    static void release(Context context, int value) {
        SettingsStore.putString(context, key(), String.valueOf(value));
    }

    /** The stored value, or -1 when none is stored. */
    static int getVolume(Context context) {
        try {
            return Integer.parseInt(SettingsStore.getString(context, key(), "-1"));
        } catch (NumberFormatException e) {
            // A stored value that is not a decimal integer also gives -1, the same as no value.
            return -1;
        }
    }
}
