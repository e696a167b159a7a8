/*
 * Same flow as buying, including the progress dialog and numeric error codes, but it sends the
 * cancelPlan method.
 */
package unique.packagename.features.plans.methods;

import android.content.Context;

public class CancelPlanAsyncTask extends BuyPlanAsyncTask {

	public CancelPlanAsyncTask(IPlansResponse listener, int id, Context context) {
		super(listener, id, context);
	}

	@Override
	protected String getMethodName() {
		return "cancelPlan";
	}
}
