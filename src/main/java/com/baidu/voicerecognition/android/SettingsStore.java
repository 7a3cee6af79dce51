package com.baidu.voicerecognition.android;

import android.content.Context;
import android.content.SharedPreferences.Editor;

import com.baidu.android.common.util.Util;

/**
 * The Class SettingsStore.
 */
final class SettingsStore {

    /** The Constant PREFS_NAME. */
    private static final String PREFS_NAME = Util.toMd5("bdvrsetting".getBytes(), false);

    /**
     * Gets a stored string.
     * 
     * @param context
     *            the context
     * @param key
     *            the key
     * @param defValue
     *            the def value
     * @return the stored string, or defValue
     */
    public static String getString(Context context, String key, String defValue) {
        // The preferences file is named by an MD5 of a fixed string; mode 0 keeps it private to
        // the app.
        return context.getSharedPreferences(PREFS_NAME, 0).getString(key, defValue);
    }

    /**
     * Stores a string.
     * 
     * @param context
     *            the context
     * @param key
     *            the key
     * @param value
     *            the value
     */
    public static void putString(Context context, String key, String value) {
        Editor edit = context.getSharedPreferences(PREFS_NAME, 0).edit();
        // commit() writes before returning; its boolean result is ignored here.
        edit.putString(key, value).commit();
    }

}
