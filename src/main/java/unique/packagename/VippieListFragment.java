/*
 * Abstract list fragment base that sends an analytics screen view each time the fragment starts.
 * It also keeps the host's support action bar title in step with the fragment when the fragment
 * becomes visible to the user. The title comes from getName, which returns null here, so nothing
 * changes unless a subclass supplies a name. Only hosts that are VippieActionBarActivity instances
 * give a bar to set.
 */
package unique.packagename;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jalvatra.util.Log;

public abstract class VippieListFragment extends ListFragment implements IVippieFragment {
	@Override
	public void onStart() {
		super.onStart();
		storeAnaliticsData();
	}

	public void storeAnaliticsData() {
		// Any failure, including a missing tracker, is logged and swallowed, so fragment start is
		// never interrupted.
		try {
			Tracker tracker = VippieApplication.getTracker();
			tracker.setScreenName(getClass().getName());
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Throwable t) {
			Log.e("VippieListFragment", t);
		}
	}

	public void hideKeyboard() {
		try {
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager != null) {
				inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
						.getWindowToken(), 0);
			}
		} catch (Exception e) {
			Log.e("Problem hiding keyboard, will not hide", e);
		}
	}

	public boolean canPerformCallbackAction(String label) {

		boolean result = false;
		// True only while the fragment is attached to an activity; the label serves only to name
		// the refused action in the log.
		if (isAdded()) {
			result = true;
		} else {
			Log.e("Can't perform callback action " + label
					+ ", fragment " + this.getClass().getName()
					+ " not added/attached to view");
		}
		return result;
	}

	@Override
	public String getName(Context ctx) {
		return null;
	}

	public void setActionBarTitle(String title) {
		if (title != null) {
			ActionBar actionBar = getMyActionBar(getActivity());

			if (actionBar != null) {
				actionBar.setTitle(title);
			}
		}
	}

	protected ActionBar getMyActionBar(FragmentActivity activity) {
		ActionBar actionBar;
		if (activity instanceof VippieActionBarActivity) {
			actionBar = ((VippieActionBarActivity) activity).getSupportActionBar();
		} else {
			actionBar = null;
		}
		return actionBar;
	}

	public void setActionBarTitle(int resourceId) {
		String title = getString(resourceId);
		setActionBarTitle(title);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The hint alone is not enough: the title is set only when the fragment's view is also
		// visible at that moment.
		if (isVisibleToUser && this.isVisible()) {
			setActionBarTitle(getName(getActivity()));
		}
	}
}
