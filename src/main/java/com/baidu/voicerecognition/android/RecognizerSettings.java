package com.baidu.voicerecognition.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.android.common.util.Util;

/**
 * Both getters read one private SharedPreferences file. Its name is built with Util.toMd5,
 * and any writer must use the same encoded name.
 */
final class RecognizerSettings {

	private static final String PREFS_NAME = Util.toMd5(
			"bdvrsetting".getBytes(), false);

	public static String getStringSetting(Context context, String key,
			String defVal) {

		SharedPreferences data = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return data.getString(key, defVal);
	}

	public static boolean getBooleanSetting(Context context, String key,
			boolean defVal) {

		SharedPreferences data = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		
		return data.getBoolean(key, defVal);
	}
}
