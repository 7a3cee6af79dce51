/*
 * Checks with Robolectric that RecognizerSettings reads the private SharedPreferences file named
 * by the MD5 text of "bdvrsetting". A stored string and boolean come back, and a key that was
 * never written yields the caller's default. Because the test writes that file directly, renaming
 * it breaks the test.
 */
package com.baidu.voicerecognition.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.baidu.android.common.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecognizerSettingsTest {

    @Test
    public void readsWhatWasStoredUnderItsPrefsName() {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the values are in place before the reads below.
        context.getSharedPreferences(Util.toMd5("bdvrsetting".getBytes(), false), Context.MODE_PRIVATE)
                .edit().putString("key", "value").putBoolean("flag", true).commit();
        assertEquals("value", RecognizerSettings.getStringSetting(context, "key", "none"));
        assertEquals("none", RecognizerSettings.getStringSetting(context, "other", "none"));
        assertTrue(RecognizerSettings.getBooleanSetting(context, "flag", false));
    }
}
