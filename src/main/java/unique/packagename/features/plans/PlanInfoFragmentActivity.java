/*
 * Reads the plan from its intent extra and wraps it in a new PlanInfoFragment, whose arguments
 * carry it under the same key.
 */
package unique.packagename.features.plans;

import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;

/**
 * Hosts PlanInfoFragment for the plan passed in the "key_plan" extra.
 */
public class PlanInfoFragmentActivity extends InnerActivity {
	@Override
	public Fragment getFragment() {
		return PlanInfoFragment.newInstance((Plan) getIntent().getSerializableExtra(PlanInfoFragment.KEY_PLAN));
	}
}
