package com.baidu.voicerecognition.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.Manifest;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdProviderTest {

    @Test
    public void generatedOnceThenReadFromTheStore() {
        Context context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String id = DeviceIdProvider.getDeviceId(context);
        assertEquals(32, id.length());
        assertEquals(id, DeviceIdProvider.getDeviceId(context));
        assertEquals(id, SettingsStore.getString(context, "device_id", ""));

        SettingsStore.putString(context, "device_id", "");
        assertNotEquals(id, DeviceIdProvider.getDeviceId(context));
    }
}
