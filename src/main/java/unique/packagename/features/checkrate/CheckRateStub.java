/*
 * No-op ICheckRateHandler: listeners are neither stored nor notified, and check sends no request,
 * so callers never receive a result.
 */
package unique.packagename.features.checkrate;

import android.content.Context;

public class CheckRateStub implements ICheckRateHandler{

	@Override
	public void registerListener(ICheckRateListener listener) {
		
	}

	@Override
	public void unregisterListener(ICheckRateListener listener) {
		
	}
	
	@Override
	public void check(Context ctx, String srcSip, String dstSip, String number) {
		
	}
}
