/*
 * Static helpers for the recognizer: sizing sample buffers, describing the device, masking message
 * codes into categories, and probing the network, CPU clock, memory, microphone support and
 * permissions.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * 内部使用的工具类
 * 
 */
public final class Utility {
    /**
     * Private so the class is never instantiated.
     */
    private Utility() {

    }
    /**
     * 根据录音参数计算录音所需要的BUFFER大小
     * 返回值单位为short，如果使用byte数组，需要double以上
     * 
     * @param sampleRate 录音采样率（Hz）
     * @param millisecond 录音时间（毫秒）
     * @param encode 数据编码方式
     * @return 数据大小（short）
     */
    public static int getVoiceDataSizeInShort(int sampleRate, int millisecond,
            int encode) {
        if (encode != AudioFormat.ENCODING_PCM_16BIT
                && encode != AudioFormat.ENCODING_PCM_8BIT) {
            throw new IllegalArgumentException("audio format invalid");
        }

        int ratio = 1;
        if (encode == AudioFormat.ENCODING_PCM_16BIT) {
            ratio = 2;
        }
        // 16000 Hz for 100 ms at 16 bits gives 16000 * 100 * 2 / 1000 / 2 = 1600 shorts; 8-bit
        // gives 800 shorts, which is 1600 bytes. The product is taken in int, so at 16 kHz 16-bit
        // it overflows past about 67 seconds.
        return sampleRate * millisecond * ratio / 1000 / 2;
    }

    /**
     * 获取设备信息
     * 
     * @return 系统名称&设备型号&系统版本号&SDK版本号
     */
    static String getDeviceInfo() {
        StringBuilder info = new StringBuilder("Android");
        // Model and release are URL-encoded so that a '&' in them cannot be read as a field
        // separator.
        info.append('&').append(URLEncoder.encode(Build.MODEL));
        info.append('&').append(URLEncoder.encode(Build.VERSION.RELEASE));
        info.append('&').append(Build.VERSION.SDK_INT);
        return info.toString();
    }

    /**
     * 返回消息的类别，类别定义见VoiceRecognitionClient
     * 
     * @param message 消息
     */
    static int getMessageCategory(int message) {
        // Keeps only the high 16 bits: 0x00030005 gives 0x00030000.
        return (message & 0xFFFF0000);
    }

    /**
     * Whether the active network is Wi-Fi.
     */
    static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or no active network, the result is false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The first CPU's highest clock in kHz, 0 when the system does not tell.
     */
    static int getCpuFrequency() {
        String max = readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        try {
            // trim drops trailing whitespace from the line; an unreadable file or a non-numeric
            // value both give 0.
            return max == null ? 0 : Integer.parseInt(max.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The device's memory in kB, as the first line of /proc/meminfo gives it; 0 when unknown.
     */
    static long getTotalMemory() {
        String total = readFirstLine("/proc/meminfo");
        if (total != null) {
            // Strips every non-digit, so a line like "MemTotal: 123456 kB" yields 123456.
            String digits = total.replaceAll("[^0-9]", "");
            if (digits.length() > 0) {
                return Long.parseLong(digits);
            }
        }
        return 0;
    }

    /**
     * Returns null both when the file cannot be read and when it is empty.
     */
    private static String readFirstLine(String path) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            try {
                return reader.readLine();
            } finally {
                // Closed in finally so the reader is released even if readLine throws.
                reader.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Whether the microphone records mono 16-bit PCM at 16 kHz.
     */
    static boolean isSampleRate16kSupported() {
        // getMinBufferSize returns a negative error code for an unsupported configuration, so any
        // positive size means 16 kHz capture is available.
        return AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT) > 0;
    }

    static boolean hasPermission(Context context, String permission) {
        // Granted when either the calling process or this app holds the permission.
        return context.checkCallingOrSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED;
    }

}
