/*
 * Base for the app's action-bar screens. On create, it keeps the soft keyboard hidden, pans the
 * window, uses a 32-bit RGBA surface, fires the shared start listener, starts the finish-request
 * handler, and shows an up button with the title from getName(). The home item is routed to
 * onBackPressed. Resume and pause report foreground state to VippieApplication only while
 * isActivityInScopeOfRegisteredUser() holds. A pause that is part of finishing tells every
 * registered IActivityListener. Subclasses must supply getName() and may override the two
 * protected predicates.
 */
package unique.packagename;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.jalvatra.util.Log;

import java.lang.reflect.Field;

import unique.packagename.ui.IActivity;

public abstract class VippieActionBarActivity extends AppCompatActivity implements IActivity {
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			//handle the back button's click listener
			onBackPressed();
			// Returning true consumes the event, so the superclass never sees the home item.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Static, so one listener is shared by every instance; each call to the setter replaces the
	 * previous one. VippieActivity keeps its own separate listener.
	 */
	private static IActivityStartListener sActivityStartListener;
	/**
	 * The handler asks the activity through needFinishOnDialerExit, passing itself as sender. It
	 * is started in onCreate and stopped in onDestroy.
	 */
	private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler() {
		@Override
		protected boolean needFinishOnExit() {
			return VippieActionBarActivity.this.needFinishOnDialerExit(this);
		}
	};

	public static void setActivityStartListener(IActivityStartListener listener) {
		VippieActionBarActivity.sActivityStartListener = listener;
	}

	public static void notifyActivityStarted() {
		if(VippieActionBarActivity.sActivityStartListener != null) {
			VippieActionBarActivity.sActivityStartListener.onActivityStarted();
		}
	}

	/**
	 * Listeners hear from this activity only when a pause happens while it is finishing.
	 */
	private ActivityListeners mListeners = new ActivityListeners();
	
	@Override
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
		
		// A failure here is only logged; creation carries on either way.
		applyHardwareMenuButtonHack();

		// The keyboard stays closed when the screen opens, and the window pans instead of resizing
		// when it does appear.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
									| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		notifyActivityStarted();
		// Must be paired with destroy() in onDestroy.
		finishRequestHandler.init(this);
		setupActionBar();
	}

	protected void setupActionBar()
	{
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			setActionBarTitle(getName());
		}
	}
	
	/**
	 * Clears the static sHasPermanentMenuKey field of ViewConfiguration by reflection. Any
	 * exception, such as a missing field, is logged and ignored.
	 */
	private void applyHardwareMenuButtonHack()
	{
		/*
		 * Force the device to report that it has no permanent menu key.
		 */
		try
		{
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			
			if(menuKeyField != null)
			{
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception e)
		{
			Log.e("Error on hardwareMenuButton hack");
		}
	}
	
	@Override 
	public void onStart(){
		super.onStart();
	}	
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	@Override
	public void onDestroy(){
		// Stopped before the superclass tears the activity down, matching the init in onCreate.
		finishRequestHandler.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// isFinishing() is true after finish() or a back exit, so listeners are told at pause,
		// before onDestroy.
		if (isFinishing()){
			mListeners.notifyOnFinish(this);
		}
		
		if (isActivityInScopeOfRegisteredUser())
			VippieApplication.setApplicationForeground(false, getClass().getSimpleName());
	}
	
	@Override
	public void onResume(){
		
		if (isActivityInScopeOfRegisteredUser()){
			// The simple class name is passed with the flag, and foreground is set before
			// super.onResume runs.
			VippieApplication.setApplicationForeground(true, getClass().getSimpleName());
		}
		
		super.onResume();
	}
	
	@Override
	public void addActivityListener(IActivityListener listener){
		mListeners.add(listener);
	}
	
	@Override
	public void removeActivityListener(IActivityListener listener){
		mListeners.remove(listener);
	}
	
	public void hideKeyboard() {
		
		hideKeyboard(this);
    }
	
	/**
	 * If nothing has focus, getCurrentFocus() returns null and the resulting NullPointerException
	 * is caught and logged, so no keyboard is hidden.
	 */
	public static void hideKeyboard (Activity activity) {
		
		try {
	        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        if (inputManager != null) {
	             inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	        }     
	    } catch (Exception e) { // IllegalArgumentException, NullPointerException
	         Log.e("Problem hiding keyboard, will not hide", e);
	    }
    }

	public abstract String getName();

	/**
	 * Default true; returning false keeps this screen out of foreground tracking on both resume
	 * and pause.
	 */
	protected boolean isActivityInScopeOfRegisteredUser()
	{
		return true;
	}

	protected boolean needFinishOnDialerExit(ActivityFinishRequestHandler sender)
	{
		return true;
	}

	/**
	 * Returns null when the activity is not a VippieActionBarActivity or has no support action
	 * bar.
	 */
	protected ActionBar getMyActionBar(FragmentActivity activity){
		ActionBar myActionBar = null;
		if(activity instanceof VippieActionBarActivity){
			myActionBar = ((VippieActionBarActivity)activity).getSupportActionBar();
		}
		return myActionBar;
	}
	/**
	 * A null title, or a missing action bar, leaves the current title unchanged.
	 */
	public void setActionBarTitle(String title){
		ActionBar actionbar = getSupportActionBar();
		if(title != null && actionbar != null){
			getSupportActionBar().setTitle(title);
		}
	}

	@Override
	public Context getContext() {
		return this;
	}
}
