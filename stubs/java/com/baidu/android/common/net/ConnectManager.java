/*
 * Stand-in for the outside base library's ConnectManager: tells whether a network is up and
 * which proxy the system is set to use.
 */
package com.baidu.android.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectManager {

    public ConnectManager(Context context) {
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The system proxy's host, or null when none is set. */
    public String getProxy() {
        return System.getProperty("http.proxyHost");
    }

    public String getProxyPort() {
        return System.getProperty("http.proxyPort");
    }
}
