// Stand-in for FirebaseInstanceIdService (removed from firebase-iid before 19.0.0, the oldest served): a service that
// calls onTokenRefresh, off the main thread, when started with the instance-id event or token-refresh action.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseInstanceIdService extends Service {

    public static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";
    public static final String ACTION_TOKEN_REFRESH = "com.google.firebase.iid.TOKEN_REFRESH";

    /** Called on a worker thread when the instance-id token has changed. */
    public abstract void onTokenRefresh();

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_INSTANCE_ID_EVENT.equals(action) || ACTION_TOKEN_REFRESH.equals(action)) {
            // Each start gets a new thread, so refreshes can overlap; the library handles intents
            // one at a time on one worker.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        onTokenRefresh();
                    } finally {
                        stopSelf(startId);
                    }
                }
            }, "FirebaseInstanceIdService").start();
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
