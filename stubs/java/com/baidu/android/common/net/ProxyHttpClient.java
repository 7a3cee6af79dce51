/*
 * Stand-in for the outside base library's ProxyHttpClient: a DefaultHttpClient that goes through
 * the system proxy, if one is set.
 */
package com.baidu.android.common.net;

import android.content.Context;
import android.text.TextUtils;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

public class ProxyHttpClient extends DefaultHttpClient {

    public ProxyHttpClient(Context context, ConnectManager connectManager) {
        String proxy = connectManager.getProxy();
        if (!TextUtils.isEmpty(proxy)) {
            String port = connectManager.getProxyPort();
            getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                    new HttpHost(proxy, TextUtils.isEmpty(port) ? 80 : Integer.parseInt(port)));
        }
    }

    public void close() {
        getConnectionManager().shutdown();
    }
}
