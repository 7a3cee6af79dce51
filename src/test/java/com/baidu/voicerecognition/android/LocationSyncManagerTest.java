package com.baidu.voicerecognition.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.baidu.location.BDLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationSyncManagerTest {

    private static BDLocation fix(int type) {
        BDLocation location = new BDLocation();
        location.setLocType(type);
        location.setLongitude(116.4);
        location.setLatitude(39.9);
        location.setRadius(30f);
        return location;
    }

    @Test
    public void validFixesWriteTheCookieOthersWriteNothing() {
        // The manager keeps only a weak reference to the first test's application.
        ReflectionHelpers.setStaticField(LocationSyncManager.class, "instance", null);
        LocationSyncManager manager = LocationSyncManager.getInstance(RuntimeEnvironment.getApplication());
        CookieManager cookies = CookieManager.getInstance();
        cookies.removeAllCookie();

        manager.onLocationReceived(fix(0));
        assertNull(cookies.getCookie("www.baidu.com"));

        int[] valid = {BDLocation.TypeGpsLocation, BDLocation.TypeNetWorkLocation,
                BDLocation.TypeCacheLocation};
        for (int type : valid) {
            cookies.removeAllCookie();
            manager.onLocationReceived(fix(type));
            String cookie = cookies.getCookie("www.baidu.com");
            assertTrue(cookie, cookie.startsWith("H_LOC_APP="));
            assertTrue(cookie, cookie.contains("116.400000_39.900000_30.0"));
        }
    }
}
