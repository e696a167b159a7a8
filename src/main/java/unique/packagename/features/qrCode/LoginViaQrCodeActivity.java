/*
 * Hands the base activity a new LoginViaQrCodeFragment each time getFragment is called, for
 * QR-code web login.
 */
package unique.packagename.features.qrCode;

import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;

public class LoginViaQrCodeActivity extends InnerActivity {


    @Override
    public Fragment getFragment() {
        return new LoginViaQrCodeFragment();
    }

}
