/*
 * Routes call audio over Bluetooth SCO through AudioManager and tracks whether SCO is connected.
 * init() must run first, because it fetches the AudioManager and registers a receiver for SCO
 * state broadcasts; release() unregisters that receiver. connect() asks for SCO on or off and
 * records the requested state at once. The receiver later overwrites that flag with the state the
 * system reports and passes it to the listener. Code that touches the flag locks this instance,
 * and the receiver takes the same lock.
 */
package com.jalvatra.media.audio.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.jalvatra.util.Log;

public class ApiLevel8BluetoothStrategy implements IBluetoothStrategy {
    private IBluetoothListener mListener;
    private AudioManager mAudioManager;
    private Context mContext;
    /**
     * Set optimistically by connect() and corrected by each SCO broadcast; guarded by this
     * instance's monitor.
     */
    private boolean mBluetoothConnected;

    public ApiLevel8BluetoothStrategy(Context context) {
        mContext = context;
    }

    public synchronized void init() {
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        registerBroadcastReceiver();
    }

    public synchronized void release() {
        Log.d("Bluetooth releasing...");
        unregisterBroadcastReceiver();
        Log.d("Bluetooth released");
    }

    public synchronized boolean connected() {
    	return mBluetoothConnected;
    }

    @Override
    public synchronized void connect(boolean connect) {
        // Asking for the state already recorded does nothing, so repeated calls send no duplicate
        // SCO requests.
        if (connect == mBluetoothConnected) {
            return;
        }

        try {
            if (connect) {
                Log.d("Bluetooth connecting...");
                mAudioManager.setBluetoothScoOn(true);
                mAudioManager.startBluetoothSco();
            } else {
                Log.d("Bluetooth disconnecting...");
                mAudioManager.stopBluetoothSco();
                mAudioManager.setBluetoothScoOn(false);
            }
            // Reached only if the SCO calls did not throw. On an exception, including a null
            // AudioManager before init(), the recorded state stays as it was.
            setBluetoothConnected(connect);
        } catch (Exception e) {
            Log.w("Bluetooth connect failed: " + e);
        }
    }

    public void setListener(IBluetoothListener listener) {
    	mListener = listener;
    }

    private synchronized void setBluetoothConnected(boolean connected) {
    	mBluetoothConnected = connected;
        Log.d("Bluetooth connected:" + connected);
    }

    private void notifyBluetoothConnected(boolean connected) {
        if (mListener != null) {
            mListener.onBluetoothConnected(connected);
        }
    }

    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
        try {
            mContext.registerReceiver(bluetoothStateReceiver, filter);
            Log.d("Bluetooth broadcast receiver registered");
        } catch (Exception e) {
            Log.w("Bluetooth could not register broadcast receiver: " + e);
        }
    }

    private void unregisterBroadcastReceiver() {
        try {
            mContext.unregisterReceiver(bluetoothStateReceiver);
            Log.d("Bluetooth broadcast receiver unregistered");
        } catch (Exception e) {
            Log.w("Bluetooth could not unregister broadcast receiver: " + e);
        }
    }

    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action)) {
                // A missing extra yields -1, which logs as UNKNOWN and is handled as disconnected.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
    			logBluetoothStateChanged(state);
    			handleBluetoothStateChanged(state == AudioManager.SCO_AUDIO_STATE_CONNECTED);
    		}
    	}

    	private void logBluetoothStateChanged(int state) {
    		String stateString = "UNKNOWN";
    		switch (state) {
    		case AudioManager.SCO_AUDIO_STATE_CONNECTED:
    			stateString = "CONNECTED";
    			Log.i("Bluetooth state changed : " + stateString);
    			break;
    		case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
    			stateString = "DISCONNECTED";
    			Log.e("Bluetooth state changed : " + stateString);
    			break;
    		default:
    			Log.i("Bluetooth state changed : " + stateString);
    		}
    	}

    	private void handleBluetoothStateChanged(boolean connected) {
    		synchronized (ApiLevel8BluetoothStrategy.this) {
    			setBluetoothConnected(connected);
    			if (!connected) {
    				// Any state other than CONNECTED, including -1, calls stopBluetoothSco while
    				// the lock is held.
    				mAudioManager.stopBluetoothSco();
    			}
    		}
    		// The listener is notified outside the synchronized block and on every broadcast, even
    		// when the state did not change.
    		notifyBluetoothConnected(connected);
    	}
    };
}
