/*
 * Keeps a Bluetooth SCO audio link open to a connected headset while started. It is driven by a
 * small state machine that only the main thread updates: HEADSET_UNAVAILABLE, HEADSET_AVAILABLE,
 * then SCO_CONNECTING and SCO_CONNECTED. start() asks for the headset profile proxy and registers
 * for connection and audio broadcasts. The proxy callback and the broadcasts pick the first
 * connected device and start SCO, and a timer gives up if the link does not come up. stop() undoes
 * all of this and returns to UNINITIALIZED, which makes late callbacks no-ops. Each time a link is
 * dropped, the owning audio manager is asked to re-evaluate routing.
 */
package unique.packagename.calling;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.util.List;

/**
 * Routes call audio to a connected Bluetooth headset: while the call screen runs, a connected headset gets a SCO audio
 * link, and the link is dropped when the headset goes away or the call screen stops.
 */
public class AppRTCBluetoothManager {

    private static final String TAG = "AppRTCBluetoothManager";

    /**
     * Time allowed for the SCO link to come up before the attempt is given up.
     */
    private static final int BLUETOOTH_SCO_TIMEOUT_MS = 4000;

    /**
     * UNINITIALIZED means not started, or start() gave up. The other states are entered only after
     * a successful start().
     */
    enum State {
        UNINITIALIZED, HEADSET_UNAVAILABLE, HEADSET_AVAILABLE, SCO_CONNECTING, SCO_CONNECTED
    }

    private final Context context;
    private final AppRTCAudioManager apprtcAudioManager;
    private final AudioManager audioManager;
    /**
     * Bound to the main looper, so the timeout runs on the same thread as the broadcasts and
     * profile callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private State state = State.UNINITIALIZED;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothHeadset bluetoothHeadset;
    private BluetoothDevice bluetoothDevice;
    private boolean receiverRegistered;

    private final Runnable scoTimeout = new Runnable() {
        @Override
        public void run() {
            // If the link came up or was stopped meanwhile, the state is no longer SCO_CONNECTING
            // and the late timeout does nothing.
            if (state == State.SCO_CONNECTING) {
                Log.w(TAG, "Bluetooth SCO link did not come up in time");
                stopScoAudio();
            }
        }
    };

    private final BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // The proxy can be delivered after stop(); ignoring it then keeps a stopped manager
            // from starting SCO.
            if (profile != BluetoothProfile.HEADSET || state == State.UNINITIALIZED) {
                return;
            }
            bluetoothHeadset = (BluetoothHeadset) proxy;
            updateHeadset();
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile != BluetoothProfile.HEADSET || state == State.UNINITIALIZED) {
                return;
            }
            // SCO is stopped while the state still shows a link, because stopScoAudio acts only in
            // the SCO states.
            stopScoAudio();
            bluetoothHeadset = null;
            bluetoothDevice = null;
            state = State.HEADSET_UNAVAILABLE;
        }
    };

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (state == State.UNINITIALIZED) {
                return;
            }
            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // A missing extra counts as disconnected.
                int connectionState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                Log.d(TAG, "Headset connection state: " + connectionState);
                if (connectionState == BluetoothHeadset.STATE_CONNECTED) {
                    updateHeadset();
                } else if (connectionState == BluetoothHeadset.STATE_DISCONNECTED) {
                    stopScoAudio();
                    bluetoothDevice = null;
                    state = State.HEADSET_UNAVAILABLE;
                }
            } else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
                int audioState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                Log.d(TAG, "Headset audio state: " + audioState);
                if (audioState == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    // The timeout is cancelled on any audio-connected report, even one that
                    // arrives outside SCO_CONNECTING.
                    handler.removeCallbacks(scoTimeout);
                    if (state == State.SCO_CONNECTING) {
                        state = State.SCO_CONNECTED;
                    }
                } else if (audioState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED && state == State.SCO_CONNECTED) {
                    stopScoAudio();
                }
            }
        }
    };

    /**
     * @param audioManager the call's audio manager, whose routing is re-evaluated when the headset link ends; may be
     *                     null
     */
    public AppRTCBluetoothManager(Context context, AppRTCAudioManager audioManager) {
        this.context = context;
        this.apprtcAudioManager = audioManager;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Calling start() again while started does nothing. Each early return leaves the state
     * UNINITIALIZED, so start() can be tried again and stop() has nothing to undo.
     */
    public void start() {
        if (state != State.UNINITIALIZED) {
            return;
        }
        if (context.checkPermission(Manifest.permission.BLUETOOTH, Process.myPid(), Process.myUid())
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "No BLUETOOTH permission; calls stay off Bluetooth headsets");
            return;
        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter or off-call SCO support, no proxy or receiver is set up.
        if (bluetoothAdapter == null || audioManager == null || !audioManager.isBluetoothScoAvailableOffCall()) {
            Log.d(TAG, "Bluetooth SCO audio is not available on this device");
            return;
        }
        try {
            // The proxy arrives later through serviceListener. Until then no device is known.
            if (!bluetoothAdapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET)) {
                Log.w(TAG, "Bluetooth headset profile is not available");
                return;
            }
        } catch (SecurityException e) {
            Log.w(TAG, "Bluetooth headset profile refused: " + e);
            return;
        }
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        context.registerReceiver(headsetReceiver, filter);
        receiverRegistered = true;
        // No device is assumed until the proxy or a broadcast reports one.
        state = State.HEADSET_UNAVAILABLE;
    }

    public void stop() {
        if (state == State.UNINITIALIZED) {
            return;
        }
        // The link is dropped first, while the state still records it, and only then are the
        // receiver and proxy released.
        stopScoAudio();
        if (receiverRegistered) {
            context.unregisterReceiver(headsetReceiver);
            receiverRegistered = false;
        }
        if (bluetoothAdapter != null && bluetoothHeadset != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
        }
        bluetoothHeadset = null;
        bluetoothDevice = null;
        state = State.UNINITIALIZED;
    }

    /**
     * Called when the proxy connects or a headset reports connected. If the proxy is not yet
     * known, nothing happens.
     */
    private void updateHeadset() {
        if (bluetoothHeadset == null) {
            return;
        }
        List<BluetoothDevice> devices;
        try {
            devices = bluetoothHeadset.getConnectedDevices();
        } catch (SecurityException e) {
            Log.w(TAG, "Bluetooth headset devices refused: " + e);
            return;
        }
        // No connected device means no headset, even if a link was in progress. The state is set
        // without stopping SCO.
        if (devices.isEmpty()) {
            bluetoothDevice = null;
            state = State.HEADSET_UNAVAILABLE;
            return;
        }
        // With several headsets connected, the first in the list is used.
        bluetoothDevice = devices.get(0);
        // SCO starts only when moving from no headset to a headset. In any other state, only the
        // device is swapped.
        if (state == State.HEADSET_UNAVAILABLE) {
            state = State.HEADSET_AVAILABLE;
            startScoAudio();
        }
    }

    private void startScoAudio() {
        if (state != State.HEADSET_AVAILABLE) {
            return;
        }
        Log.d(TAG, "Starting Bluetooth SCO audio");
        state = State.SCO_CONNECTING;
        // The SCO link is requested and routing turned on. The link counts as connected only when
        // an audio-state broadcast confirms it within 4000 ms.
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        handler.postDelayed(scoTimeout, BLUETOOTH_SCO_TIMEOUT_MS);
    }

    private void stopScoAudio() {
        // Any pending timeout is cancelled even when no link is active, so a stale timer cannot
        // fire later.
        handler.removeCallbacks(scoTimeout);
        if (state != State.SCO_CONNECTING && state != State.SCO_CONNECTED) {
            return;
        }
        Log.d(TAG, "Stopping Bluetooth SCO audio");
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        // The state falls back according to whether a device is still known, so a headset that
        // stays connected shows as available.
        state = bluetoothDevice != null ? State.HEADSET_AVAILABLE : State.HEADSET_UNAVAILABLE;
        if (apprtcAudioManager != null) {
            // Routing is re-evaluated with the current wired-headset status, so audio can move to
            // a wired headset or back to the phone.
            apprtcAudioManager.updateAudioDeviceState(context, audioManager.isWiredHeadsetOn());
        }
    }
}
