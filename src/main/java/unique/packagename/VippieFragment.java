/*
 * Base fragment that logs a screen view to the app's analytics tracker on every start, using the
 * subclass's fully qualified class name. When hosted by a VippieActionBarActivity, it sets the
 * action bar title. Any analytics failure is caught and logged, so tracking never stops the
 * fragment from starting.
 */
package unique.packagename;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jalvatra.util.Log;

public abstract class VippieFragment extends Fragment implements IVippieFragment {

	@Override
	public void onStart(){
		super.onStart();
		storeAnaliticsData();
	}
	
	public void storeAnaliticsData(){
		try {
			Tracker tracker = VippieApplication.getTracker();
			tracker.setScreenName(this.getClass().getName());
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Throwable tr) {
			Log.e("VippieFragment", tr);
		}
	}
	
	/**
	 * Returns isAdded() and logs the action name when false; call this before touching the
	 * activity from an asynchronous callback.
	 */
	public boolean canPerformCallbackAction(String actionName){
		Boolean canPerformAction = isAdded();
		if(canPerformAction == false){
			Log.e("Can't perform callback action " + actionName 
				  + ", fragment " + this.getClass().getName() + " not added/attached to view");
		}
		
		return canPerformAction;
	}

	public void setActionBarTitle(String title){
		if(title != null){
			// Titles are only set when the host is a VippieActionBarActivity; other hosts leave it
			// unchanged.
			ActionBar actionbar = getMyActionBar(getActivity());
			if(actionbar != null){
				actionbar.setTitle(title);
			}
		}
	}

	protected ActionBar getMyActionBar(FragmentActivity activity){
		ActionBar myActionBar = null;
		if(activity instanceof VippieActionBarActivity){
			myActionBar = ((VippieActionBarActivity)activity).getSupportActionBar();
		}
		return myActionBar;
	}

	public void setActionBarTitle(int title){
		setActionBarTitle(getString(title));
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// The superclass hint is updated only while attached. isVisible() is false for a detached
		// fragment, so no title is set then; otherwise the title comes from
		// getName(getActivity()).
		if(isAdded()){
			super.setUserVisibleHint(isVisibleToUser);
		}
		if(isVisible()){
			setActionBarTitle(getName(getActivity()));
		}
	}
}
