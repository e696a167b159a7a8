/*
 * A Robolectric shadow that stands in for GooglePlayServicesUtil in tests that configure it, so
 * both availability checks report Play services as present.
 */
package unique.packagename.features;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A device with Google Play services installed, which Robolectric's package manager lacks: the
 * availability check answers SUCCESS, so the screens over the Maps stand-in start as on a phone.
 */
@Implements(GooglePlayServicesUtil.class)
public class PlayServicesShadow {

    @Implementation
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * The overload that takes a minimum version gives the same answer, whatever version is asked
     * for.
     */
    @Implementation
    public static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
