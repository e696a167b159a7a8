/*
 * Posts runnables to a Handler, but drops them when the owning fragment reports that the named
 * callback action may not run.
 */
package unique.packagename.util;

import android.os.Handler;

import unique.packagename.VippieFragment;

public class FragmentHandler {
	VippieFragment fragment;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this object, so
	 * posted runnables run on that thread.
	 */
	Handler handler = new Handler();
	
	public FragmentHandler(VippieFragment fragment) {
		this.fragment = fragment;
	}
	
	@Deprecated
	public boolean post(Runnable r) {
		return handler.post(r);
	}
	
	public boolean post(Runnable r, String actionName) {
		// The fragment is asked at posting time, not when the runnable runs; a refused post
		// returns false.
		if (fragment.canPerformCallbackAction(actionName))
			return handler.post(r);
		else
			return false;
	}

}
