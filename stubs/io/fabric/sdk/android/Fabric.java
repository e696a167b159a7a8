// Stand-in for Fabric (Fabric's repository is not served): starts the given kits once per process.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String TAG = "Fabric";
    private static Fabric sSingleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sSingleton == null) {
            sSingleton = new Fabric();
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            for (Kit kit : kits) {
                // Kits start here one after another on the calling thread; Fabric initializes its
                // kits in background tasks.
                kit.onInit(app);
                Log.d(TAG, "Initialized kit " + kit.getIdentifier());
            }
        }
        return sSingleton;
    }
}
