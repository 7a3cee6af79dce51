/*
 * Provides a per-install identifier. getDeviceId returns the value stored under "device_id" and,
 * only when that is empty, builds a new one and stores it. A new identifier hashes the telephony
 * device id, the secure Android id and a random UUID together, so it cannot be reproduced and
 * stays stable only through the stored copy.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.baidu.android.common.util.Util;

import java.util.UUID;

/*
 * deviceid
 */
final class DeviceIdHelper {
    /**
     * 生成每一个用户独一无二的ID号
     * 
     * @param context
     *            Context
     * @return deviceid
     */
    public static String getDeviceId(Context context) {
        String deviceid = SettingsStore.getString(context, "device_id", "");
        if (TextUtils.isEmpty(deviceid)) {
            deviceid = generateDeviceId(context);
            SettingsStore.putString(context, "device_id", deviceid);
        }
        return deviceid;
    }

    private static String generateDeviceId(Context context) {
        // Either id may be absent; the helpers turn null or empty into an empty string, so the
        // text "null" never enters the hash input.
        String phoneId = getPhoneDeviceId(context);
        String androidId = getAndroidId(context);
        String uuid = UUID.randomUUID().toString();
        String phoneInfo = phoneId + androidId + uuid;
        // getBytes uses the platform default charset.
        return Util.toMd5(phoneInfo.getBytes(), true);
    }

    /**
     * 得到设备的id
     * 
     * @param context
     *            Context
     * @return 设备号码
     */
    private static String getPhoneDeviceId(Context context) {
        String phoneDeviceId = "";
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            phoneDeviceId = tm.getDeviceId();
            if (TextUtils.isEmpty(phoneDeviceId)) {
                phoneDeviceId = "";
            }
        }
        return phoneDeviceId;
    }

    /**
     * 每一个用户的独特的android id
     * 
     * @param context
     *            Context
     * @return android id
     */
    private static String getAndroidId(Context context) {
        String androidId = "";
        androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            androidId = "";
        }
        return androidId;
    }
}
