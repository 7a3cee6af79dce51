/*
 * Writes the latest usable location into a WebView cookie. One instance per process holds a weak
 * reference to the application context. onLocationReceived accepts GPS, network or cached fixes
 * and drops others with a warning. An accepted fix is turned into a JSON object, URL-encoded,
 * stored as a cookie for a fixed host and domain, and then flushed with CookieSyncManager.sync.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.baidu.location.BDLocation;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将定位信息同步到COOKIE中去
 */

public class LocationSyncManager {

    private WeakReference<Context> contextRef;

    private static LocationSyncManager instance;

    private LocationSyncManager(Context context) {
        contextRef = new WeakReference<Context>(context);
    }


    /**
     * Only the first caller's context is used; contexts passed later are ignored.
     */
    public static synchronized LocationSyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocationSyncManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void onLocationReceived(BDLocation loc) {
        int locType = loc.getLocType();
        if (locType == BDLocation.TypeGpsLocation || locType == BDLocation.TypeNetWorkLocation || locType == BDLocation.TypeCacheLocation) {
            syncLocationCookie(loc);
        } else {
            if (Log.isLoggable("LocationSyncManager", Log.WARN)) {
                Log.w("LocationSyncManager", "location invalid " + locType);
            }
        }
    }

    private void syncLocationCookie(BDLocation loc) {
        Context context = contextRef.get();
        // If the context has been collected, the fix is dropped without a cookie.
        if (context != null) {
            // createInstance is called before CookieManager is used, as older platform levels
            // require.
            CookieSyncManager cookieSyncMngr= CookieSyncManager.createInstance(context);
            CookieManager cookieManager=CookieManager.getInstance();
            
            String cookieName = "H_LOC_APP";
            String cookieValue = buildLocationJson(loc);
            
            String host = "www.baidu.com";
            StringBuffer buffer = new StringBuffer();
            buffer.append(cookieName);
            buffer.append("=");
            buffer.append(cookieValue);
            buffer.append(";");
            buffer.append("domain=.baidu.com;");
            buffer.append("path=/;");
            buffer.append("max-age=");
            // Lifetime of 86400 × 14 × 26 = 31,449,600 seconds, which is 364 days.
            buffer.append(86400L * 14 * 26);
            buffer.append(";");
            cookieManager.setCookie(host, buffer.toString());
            cookieSyncMngr.sync();
        }
    }

    private String buildLocationJson(BDLocation loc){
        JSONObject obj = new JSONObject();
        try {
            // crd joins longitude, latitude and radius with underscores, for example
            // 116.404000_39.915000_40.0.
            StringBuffer crd = new StringBuffer();
            crd.append(formatCoordinate(loc.getLongitude()));
            crd.append("_");
            crd.append(formatCoordinate(loc.getLatitude()));
            crd.append("_");
            crd.append(loc.getRadius());
            String crdJson = crd.toString();
            obj.put("crd", crdJson);
            obj.put("cc", loc.getCityCode());
            obj.put("city", loc.getCity());
            obj.put("dist", loc.getDistrict());
            obj.put("street", loc.getStreet());
            obj.put("addr", loc.getAddrStr());
            // The timestamp is stored as a string of milliseconds since the epoch.
            obj.put("t", System.currentTimeMillis() + "");
            obj.put("tp", "gl");
        } catch (JSONException jse) {
            // If a put fails, the fields added before it are still encoded and stored.
            Log.w("LocationSyncManager", "location2String warn", jse);
        }
        
        return urlEncode(obj.toString());
    }

    private static String formatCoordinate(double coordinate) {

        // new BigDecimal(double) keeps the exact binary value, which is then rounded half up to
        // six places: 116.4073963 becomes 116.407396.
        BigDecimal bigDecimal = new BigDecimal(coordinate);
        return bigDecimal.setScale(6, BigDecimal.ROUND_HALF_UP).toString();
    }

    private static String urlEncode(String info) {

        String result = null;


        try {
            info = URLEncoder.encode(info, "UTF-8");
            // Restores ( ) ' ! ~ and turns + into %20, so spaces and these characters come out as
            // JavaScript's encodeURIComponent writes them.
            info = info.replaceAll("\\%28", "(");
            info = info.replaceAll("\\%29", ")");
            info = info.replaceAll("\\+", "%20");
            info = info.replaceAll("\\%27", "'");
            info = info.replaceAll("\\%21", "!");
            info = info.replaceAll("\\%7E", "~");
            result = info;
        } catch (UnsupportedEncodingException e) {
            // On failure, the unencoded text is returned.
            return info;
        }
        return result;
    }
}
