package com.baidu.voicerecognition.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScoControllerTest {

    /** A headset with the device connected, which the default adapter hands out as its proxy. */
    static BluetoothHeadset connectedHeadset(BluetoothDevice device) {
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        Shadows.shadowOf(headset).addConnectedDevice(device);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        return headset;
    }

    @Test
    public void startAndStopDriveTheHeadsetsVoiceLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothHeadset headset = connectedHeadset(device);
        System.setProperty("bdspeech.sco.controller", "headset");
        BluetoothScoController controller;
        try {
            controller = new BluetoothScoController(app);
        } finally {
            System.clearProperty("bdspeech.sco.controller");
        }

        // start() waits for the audio broadcast, which the main looper delivers.
        Thread starter = new Thread(controller::start);
        starter.start();
        while (starter.isAlive()) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            starter.join(10);
        }
        assertTrue(headset.isAudioConnected(device));

        controller.stop();
        assertFalse(headset.isAudioConnected(device));
    }

    @Test
    public void startWithoutBluetoothDoesNotRoute() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothScoController controller = new BluetoothScoController(RuntimeEnvironment.getApplication());
        controller.start();
        controller.stop();
    }
}
