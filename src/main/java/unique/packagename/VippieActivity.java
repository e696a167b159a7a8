/*
 * Base for the app's plain screens that have no action bar, with the same lifecycle bookkeeping as
 * VippieActionBarActivity. On create, it hides the keyboard, pans the window, sets RGBA_8888,
 * fires its own static start listener, starts the finish-request handler, and on API 21 and later
 * colours the status bar. Unlike the action-bar base, every resume and pause reports foreground
 * state, with no scope check.
 */
package unique.packagename;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.jalvatra.util.Log;

import unique.packagename.ui.IActivity;

public class VippieActivity extends Activity implements IActivity {

	/**
	 * Equals the LOLLIPOP API level, the first with Window.setStatusBarColor.
	 */
	public static final int minSDKversionTosetStatusBarColor = 21;

	/**
	 * Separate from the listener in VippieActionBarActivity, so each base class must be given a
	 * listener on its own.
	 */
	private static IActivityStartListener sActivityStartListener;
	private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler()
	{
		@Override
		protected boolean needFinishOnExit()
		{
			// Passes the handler itself as sender, so subclasses can tell which handler is asking.
			return VippieActivity.this.needFinishOnDialerExit(this);
		}
	};

	public static void setActivityStartListener(IActivityStartListener listener)
	{
		VippieActivity.sActivityStartListener = listener;
	}
	
	public static void notifyActivityStarted()
	{
		if(VippieActivity.sActivityStartListener != null)
		{
			VippieActivity.sActivityStartListener.onActivityStarted();
		}
	}
	
	private ActivityListeners mListeners = new ActivityListeners();
	
	@Override
	protected void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
									| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		notifyActivityStarted();
		finishRequestHandler.init(this);
		// Runs after the other window setup, so the flag changes below are the last ones applied.
		setStatusBarColor();
	}
	
	@Override 
	protected void onStart(){
		super.onStart();	
	}	
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	@Override
	protected void onDestroy(){
		// Paired with init() in onCreate.
		finishRequestHandler.destroy();
		super.onDestroy();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		if (isFinishing()){ 
			mListeners.notifyOnFinish(this);
		}
		
		// Every pause reports background, whether or not the activity is finishing.
		VippieApplication.setApplicationForeground(false, getClass().getSimpleName());
	}
	
	@Override
	protected void onResume(){
		
		VippieApplication.setApplicationForeground(true, getClass().getSimpleName());
		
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

	protected boolean needFinishOnDialerExit(ActivityFinishRequestHandler sender)
	{
		return true;
	}

	/**
	 * The annotation only silences lint; the runtime SDK check keeps older devices from calling
	 * the Lollipop-only methods.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setStatusBarColor(){
		if (Build.VERSION.SDK_INT >= minSDKversionTosetStatusBarColor) {
			Window window = this.getWindow();

			// draw system bar backgrounds and clear FLAG_TRANSLUCENT_STATUS flag:
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// The colour takes effect only when system bar backgrounds are drawn and the status
			// bar is not translucent.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			// finally change the color
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.action_bar));
		}
	}

	@Override
	public Context getContext() {
		return this;
	}
}
