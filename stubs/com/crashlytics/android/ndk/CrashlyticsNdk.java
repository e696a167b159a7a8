// Stand-in for Crashlytics NDK (Fabric's repository is not served): native crash capture needs Crashlytics' native
// library, which is not here, so this kit only states that native crashes go unreported.
package com.crashlytics.android.ndk;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {

    @Override
    protected void onInit(Context context) {
        Log.i("CrashlyticsNdk", "Native crash reporting is not available; Java crashes are reported by Crashlytics");
    }

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics-ndk";
    }
}
