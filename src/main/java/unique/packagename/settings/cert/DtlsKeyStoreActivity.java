/*
 * Hosts DtlsKeyStoreFragment as the content of an InnerActivity screen.
 */
package unique.packagename.settings.cert;

import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;

public class DtlsKeyStoreActivity extends InnerActivity {
    @Override
    public Fragment getFragment() {
        return new DtlsKeyStoreFragment();
    }
}
