/*
 * Routes recording audio through a Bluetooth headset's SCO link, using one of two strategies
 * chosen at construction. The constructor fetches the default Bluetooth adapter on the main
 * thread; a caller on any other thread blocks until the adapter is set. It then picks the
 * headset-profile strategy on API 11 and up when the system property bdspeech.sco.controller is
 * "headset", and the AudioManager broadcast strategy otherwise. start and stop only forward to
 * that strategy, whose start blocks for up to about three seconds waiting for the audio link. Both
 * strategies read the adapter and application context held by the outer class.
 */
package com.baidu.voicerecognition.android;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class BluetoothScoController {


    /**
     * Stays null on devices without Bluetooth; both strategies check for that before using it.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Application context, so the receivers and proxies the strategies register are not tied to a
     * shorter-lived component.
     */
    private Context appContext;
    private ScoController scoController;

    public BluetoothScoController(Context context) {
        appContext = context.getApplicationContext();
        // Must be created in main thread
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            // Off the main thread, the adapter is fetched on the main thread instead and this
            // thread blocks until the loader has run. The loop checks ready again after each wake,
            // under the loader's monitor, so a notify before the wait is not missed.
            Handler handler = new Handler(Looper.getMainLooper());
            AdapterLoader loader = new AdapterLoader();
            handler.post(loader);

            synchronized (loader) {
                while (!loader.ready) {
                    try {
                        loader.wait();
                    } catch (InterruptedException e) {
                        // An interrupt does not end the wait: the loop goes back to waiting until
                        // the loader sets ready.
                        e.printStackTrace();
                    }
                }
            }
        }
        // The property defaults to "audioManager", so without it, or below API 11, the broadcast
        // strategy is used; the choice is fixed for the lifetime of this object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                "headset".equals(
                System.getProperty("bdspeech.sco.controller", "audioManager"))) {
            scoController = new HeadsetScoController();
        } else {
            scoController = new BroadcastScoController();
        }

    }

    /**
     * Posted to the main looper by the constructor. It sets the outer adapter field before setting
     * ready under its own monitor, so the waiting thread sees the adapter once it leaves its loop.
     */
    class AdapterLoader implements Runnable {
        boolean ready = false;

        @Override
        public void run() {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            synchronized (this) {
                ready = true;
                notifyAll();
            }
        }
    }

    /**
     * 开启蓝牙SCO录音
     */
    public void start() {
        scoController.start();
    }

    /**
     * 停止蓝牙SCO录音
     */
    public void stop() {
        scoController.stop();
    }

    /**
     * 启动和停止SCO的封装类
     */
    class ScoController {

        /**
         * Both hooks do nothing here; the two subclasses override them, and the outer start and
         * stop call whichever one was chosen.
         */
        void start() {
        }

        void stop() {
        }
    }

    /**
     * 通过广播的方式来进行更新sco的状态
     */
    class BroadcastScoController extends ScoController {

        /**
         * Set only by a connected-state update and cleared only by stop; volatile so the final
         * reads in start see a value written by the receiver.
         */
        private volatile boolean scoConnected;
        /**
         * Zero-length array used only as the monitor that the receiver notifies and start waits
         * on.
         */
        private byte[] scoLock = new byte[0];
        private AudioManager audioManager;

        private void onScoStateChanged(Intent intent) {
            // A missing extra yields -2, which matches no state, so only an explicit connected
            // update sets the flag; disconnect updates leave it as it is.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -2);

            if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
                synchronized (scoLock) {
                    scoConnected = true;
                    scoLock.notifyAll();
                }
            }

            if (Log.isLoggable("BTScoController", Log.DEBUG)) {
                Log.d("BTScoController", "sco update " + intent.toString() + " Extras "
                        + intent.getExtras());
            }
        }


        public BroadcastScoController() {
            audioManager = (AudioManager) appContext
                    .getSystemService(Context.AUDIO_SERVICE);
        }

        @TargetApi(14)
        private boolean isHeadsetAvailable() {
            // Without Bluetooth there is no adapter, and no headset to route through.
            if (bluetoothAdapter == null) {
                return false;
            }
            int headsetState;
            // Below API 14 the profile state cannot be queried, so STATE_CONNECTING is assumed and
            // the decision rests on isBluetoothScoAvailableOffCall alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                headsetState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            } else {
                headsetState = BluetoothProfile.STATE_CONNECTING;
            }

            if (Log.isLoggable("BTScoController", Log.DEBUG)) {
                Log.d("BTScoController", "headset connection state is " + headsetState);
            }

            // A headset counts if it is connected or still connecting, but it is reported
            // available only when the platform also supports SCO outside calls.
            boolean headsetConnected = headsetState == BluetoothProfile.STATE_CONNECTED || headsetState == BluetoothProfile.STATE_CONNECTING;

            if (headsetConnected) {
                headsetConnected = audioManager.isBluetoothScoAvailableOffCall();
            }

            if (Log.isLoggable("BTScoController", Log.DEBUG)) {
                Log.d("BTScoController", "headset available is " + headsetConnected);
            }

            return headsetConnected;
        }

        @TargetApi(14)
        @Override
        public void start() {
            // Nothing happens when no headset is available, so recording stays on the normal
            // input.
            if (isHeadsetAvailable()) {
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        onScoStateChanged(intent);
                    }
                };
                String audioScoUpdateAction = AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED;
                // API 14 and up listen for the newer state action; older levels listen for the
                // earlier one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    audioScoUpdateAction = AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED;
                }

                // The action is sticky, so registering returns the last update at once; passing it
                // in lets a link that is already connected skip the wait.
                Intent intent = appContext.registerReceiver(receiver,
                        new IntentFilter(audioScoUpdateAction));
                if (intent != null) {
                    onScoStateChanged(intent);
                }

                // The receiver is registered before SCO is requested, so an update sent right
                // after the request is not missed.
                audioManager.startBluetoothSco();


                // Wait for the SCO connection
                synchronized (scoLock) {
                    // Waits once, for at most 3000 ms. The check under scoLock pairs with the
                    // receiver's notify, so a connection reported before this point skips the
                    // wait. The receiver has no handler, so its updates arrive on the main thread
                    // and can end the wait early only when start runs on another thread.
                    if (!scoConnected) {
                        try {
                            scoLock.wait(3000);
                        } catch (InterruptedException e) {
                            Log.e("BTScoController", e.getMessage(), e);
                        }
                    }
                }

                // Unregistered whether or not the link came up, so a start leaves no receiver
                // behind.
                appContext.unregisterReceiver(receiver);

                if (Log.isLoggable("BTScoController", Log.DEBUG)) {
                    Log.d("BTScoController", "ScoAvailable connected is " + scoConnected);
                }

                // When the wait ran out without a connection, the SCO request is withdrawn rather
                // than left pending.
                if (!scoConnected) {
                    audioManager.stopBluetoothSco();
                }
            }

        }


        @Override
        public void stop() {
            // Clearing the flag first means a later start relies on a fresh connected update.
            scoConnected = false;
            audioManager.stopBluetoothSco();
        }
    }

    /**
     * 使用Headset Profile API来使BT SCO连接
     */
    @TargetApi(11)
    class HeadsetScoController extends ScoController {

        /**
         * State value guarded by stateLock, as the code uses it: 0 idle, 1 waiting for the headset
         * proxy, 2 proxy with a connected device, 3 no proxy or no device, 4 voice recognition
         * requested, 5 audio connected, 6 request refused, 7 stop called while waiting for the
         * proxy.
         */
        private int scoState = 0;
        /**
         * Time budget in milliseconds shared by both waits of one start. waitForState spends it
         * down, so the proxy wait and the audio wait together take at most about three seconds.
         */
        private long timeoutMs = 3000;

        private BluetoothHeadset headset;
        private BluetoothDevice device;
        /**
         * Monitor for scoState. setState notifies on it and waitForState waits on it, and waiting
         * releases it so the listener and the receiver can change the state in the meantime.
         */
        private byte[] stateLock = new byte[0];

        HeadsetScoController() {
        }

        // Receives headset audio state updates
        private BroadcastReceiver audioStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a connected audio update while in state 4 moves the state to 5. A missing
                // extra defaults to disconnected and so changes nothing.
                if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(intent.getAction())) {
                    int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE,
                            BluetoothHeadset.STATE_AUDIO_DISCONNECTED);

                    if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                        synchronized (stateLock) {
                            if (scoState == 4) {
                                setState(5);
                            }
                        }
                    }
                }

                if (Log.isLoggable("BTScoController", Log.DEBUG)) {
                    Log.d("BTScoController", intent.toString());
                }
            }
        };

        private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceDisconnected(int profile) {
                // Clearing the proxy lets the later checks in start see that no headset is held.
                headset = null;
                if (Log.isLoggable("BTScoController", Log.DEBUG)) {
                    Log.d("BTScoController", "onServiceDisconnected profile:" + profile);
                }
            }

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HEADSET) {
                    headset = (BluetoothHeadset) proxy;

                    synchronized (stateLock) {

                        List<BluetoothDevice> devices = headset.getConnectedDevices();
                        // Only a start still waiting in state 1 adopts the proxy, taking the first
                        // connected device. With no device the state moves to 3, so start stops
                        // waiting.
                        if (scoState == 1) {
                            if (devices.size() > 0) {
                                device = devices.get(0);
                                setState(2);
                            } else {
                                setState(3);
                            }
                        } else {
                            // Any other state means start already gave up or stop was called, so
                            // the late proxy is released at once; state 7 is then reset to 0 so a
                            // later start is allowed.
                            bluetoothAdapter.closeProfileProxy(profile, headset);
                            if (scoState == 7) {
                                setState(0);
                            }
                        }
                    }
                }
            }
        };


        @Override
        public void start() {
            synchronized (stateLock) {
                // A start during any other state returns at once, so overlapping calls do not open
                // a second proxy.
                if (scoState != 0) {
                    return;
                }
                // The budget is refilled for each run, since the previous run may have used it up.
                timeoutMs = 3000;
                setState(1);

                // With no adapter, or a refused proxy request, the state goes to 3 and the wait
                // just below returns false at once.
                if (bluetoothAdapter == null || !bluetoothAdapter.getProfileProxy(appContext, profileListener,
                        BluetoothProfile.HEADSET)) {
                    if (Log.isLoggable("BTScoController", Log.DEBUG)) {
                        Log.d("BTScoController", "get headset error");
                    }
                    setState(3);
                }

                // Blocks until onServiceConnected moves the state off 1 or the budget runs out;
                // only state 2 means a device is ready.
                if (waitForState(1, 2)) {
                    // The receiver is registered before the state becomes 4 and before the request
                    // is made, so a connected update cannot slip past.
                    appContext.registerReceiver(audioStateReceiver,
                            new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
                    setState(4);
                    if (!headset.startVoiceRecognition(device)) {
                        // State 6 makes the next wait end immediately with failure.
                        setState(6);
                    }
                    // Example: if the proxy arrived after 1200 ms, this wait gets the remaining
                    // 1800 ms. If 5 is not reached, the request is undone, the proxy is closed and
                    // the controller is idle again.
                    if (!waitForState(4, 5)) {
                        headset.stopVoiceRecognition(device);
                        bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                        setState(0);
                    }

                    // On success the state stays 5 until stop; the receiver is needed only while
                    // waiting.
                    appContext.unregisterReceiver(audioStateReceiver);
                } else {
                    // A proxy that came without a connected device is closed too.
                    if (scoState == 3 && headset != null) {
                        bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                    }
                    // A wait that timed out in state 1 also lands here. The state becomes 0, so a
                    // proxy that arrives later is closed by onServiceConnected.
                    setState(0);
                }
            }
        }


        /**
         * Callers usually hold stateLock already; the monitor is reentrant, and notifyAll wakes
         * any waitForState.
         */
        private void setState(int status) {
            if (Log.isLoggable("BTScoController", Log.DEBUG)) {
                Log.d("BTScoController",
                        String.format("update status current status is %1$d,status is %2$d",
                                scoState, status));
            }

            synchronized (stateLock) {
                scoState = status;
                stateLock.notifyAll();
            }
        }

        /**
         * Example: with 3000 ms left, a wake after 1200 ms leaves 1800 ms, and the loop waits
         * again if the state is still fromState; spurious wakes are absorbed the same way. The
         * result is whether the state ended at toState, not merely whether it left fromState.
         */
        private boolean waitForState(int fromState, int toState) {
            synchronized (stateLock) {
                while (true) {
                    if (scoState == fromState && timeoutMs > 0) {
                        long startNanos = System.nanoTime();
                        try {
                            stateLock.wait(timeoutMs);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        long endNanos = System.nanoTime();
                        // Elapsed time comes from nanoTime, cut to whole milliseconds, so
                        // wall-clock changes do not affect the budget.
                        timeoutMs -= (endNanos - startNanos) / 1000000;

                    } else {
                        break;
                    }
                }

                return scoState == toState;
            }
        }

        @Override
        public void stop() {
            synchronized (stateLock) {
                // In states 4 and 5 the recognition and the proxy are released. In state 1 the
                // proxy has not arrived yet, so the state is marked 7 and onServiceConnected
                // closes the proxy when it comes.
                if (scoState == 5 || scoState == 4) {
                    headset.stopVoiceRecognition(device);
                    bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                    setState(0);
                } else if (scoState == 1) {
                    setState(7);
                }
            }
        }

    }
}
