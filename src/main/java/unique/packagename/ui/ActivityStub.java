/*
 * Adapts a plain Context to IActivity for callers that have no real activity. It never reports
 * finishing and ignores listener registration, so dialogs tied to it are never dismissed when it
 * finishes.
 */
package unique.packagename.ui;

import android.content.Context;

public class ActivityStub implements IActivity {
	@Override
	public Context getContext() {
		return mContext;
	}
	

	private Context mContext;
	
	public ActivityStub(Context mContext) {
		this.mContext = mContext;
	}

	@Override
	public void addActivityListener(IActivityListener listener) {
	}

	@Override
	public boolean isFinishing() {
		return false;//dummy
	}

	@Override
	public void removeActivityListener(IActivityListener listener) {
	}

	

}
