/*
 * Returns an identifier that stays the same across calls: the value saved in SettingsStore under
 * "device_id" is reused when it is not empty. Otherwise a new one is built from the telephony id,
 * the Android id and a random UUID, hashed with Util.toMd5, and saved so later calls find it.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.baidu.android.common.util.Util;

import java.util.UUID;

final class DeviceIdProvider {

    public static String getDeviceId(Context context) {

        String deviceId = SettingsStore.getString(context, "device_id", "");
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }

        // Reached on the first call, or whenever the saved value is empty; the new id is written
        // back so the next call returns it unchanged.
        deviceId = generateDeviceId(context);
        SettingsStore.putString(context, "device_id", deviceId);
        return deviceId;
    }

    private static String generateDeviceId(Context context) {
        String deviceId = readTelephonyId(context);
        String androidId = readAndroidId(context);
        String uuid = UUID.randomUUID().toString();
        // Empty parts add nothing to the hash input, and the random UUID makes each generated id
        // differ even when both device ids are empty.
        return Util.toMd5((deviceId + androidId + uuid).getBytes(), true);
    }

    private static String readTelephonyId(Context context) {
        String deviceId = "";
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tManager != null) {
            deviceId = tManager.getDeviceId();
            // A null id is turned into "" so the concatenation in generateDeviceId does not
            // include the literal text "null".
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = "";
            }
        }
        return deviceId;
    }

    private static String readAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            androidId = "";
        }
        return androidId;
    }

}
