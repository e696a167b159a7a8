/*
 * Hosts a new PlansFragment inside the app's inner activity shell.
 */
package unique.packagename.features.plans;

import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;

public class PlansFragmentActivity extends InnerActivity {
	@Override
	public Fragment getFragment() {
		return new PlansFragment();
	}
}
