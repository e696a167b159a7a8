/*
 * Static UI helpers: toasts and choice and progress dialogs that may be called from any thread,
 * screen geometry, dp-to-pixel conversion, a simulated tap and drawable loading. Each dialog
 * method posts its work to the main looper of the activity's context. It returns a DialogHolder at
 * once and fills it in later on the main thread. That holder must be passed to dismissDialog,
 * which clears it so that a second dismissal is only logged.
 */
package unique.packagename.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.jalvatra.util.Log;

public class UIHelper {
	
	/**
	 * Links a caller to a dialog that is created asynchronously. Its context is set synchronously,
	 * while its dialog is set only once the posted task runs.
	 */
	public static class DialogHolder {
		private Context context;
		
		public boolean isDismissed() {
			// Also true just after a show call returns and before the posted task has created the
			// dialog, or when the activity was finishing and no dialog was made.
			return context == null || dialog == null;
		}
		
		private Dialog dialog;
	}
	
	/**
	 * Returns the view's bounds in screen coordinates, or null for a null view. For example, a 100
	 * by 50 view at (10, 20) gives left 10, top 20, right 110, bottom 70.
	 */
	public static Rect locateView(View v) {
	    int[] loc_int = new int[2];
	    if (v == null) return null;
	    try {
	        v.getLocationOnScreen(loc_int);
	    } catch (NullPointerException npe) {
	        //Happens when the view doesn't exist on screen anymore.
	        return null;
	    }
	    Rect location = new Rect();
	    location.left = loc_int[0];
	    location.top = loc_int[1];
	    location.right = location.left + v.getWidth();
	    location.bottom = location.top + v.getHeight();
	    return location;
	}
	
	/**
	 * Posting to the context's main looper lets this be called from background threads. The class
	 * lock only serializes the posting, not the display.
	 */
	public static synchronized void showToast(final Context context,
			final String msg, final int length) {
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, length).show();
			}
		});
	}

	/**
	 * Resolves the message resource, then delegates to the string version.
	 */
	public static synchronized void showErrorDialog(IActivity activity,
			int msgid, final DialogInterface.OnClickListener listener) {
		Context context = activity.getContext();
		String msg = context.getString(msgid);
		showErrorDialog(activity, msg, listener);
	}

	public static synchronized void showErrorDialog(IActivity activity,
			final String msg, final DialogInterface.OnClickListener listener) {
		final Context context = activity.getContext();

		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// no dialog is shown
			} 
		});
	}

	/**
	 * Resolves the message resource, then delegates to the string version.
	 */
	public static synchronized DialogHolder showChoiceDialog(IActivity activity, int msgid,
			int positiveId, final DialogInterface.OnClickListener positiveListener,
			int negativeId, final DialogInterface.OnClickListener negativeListener) {
		Context context = activity.getContext();
		String msg = context.getString(msgid);
		return showChoiceDialog(activity, msg, positiveId, positiveListener,
				negativeId, negativeListener);		
	}

	public static synchronized DialogHolder showChoiceDialog(final IActivity activity,
			final String msg, final int positiveId,
			final DialogInterface.OnClickListener positiveButtonClickListener,
			final int negativeId,
			final DialogInterface.OnClickListener negativeButtonClickListener) {

		final Context context = activity.getContext();
		final DialogHolder dialogHolder = new DialogHolder();
		dialogHolder.context = context;
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					// Checked on the main thread when the task runs, because the activity may have
					// started finishing after the call was posted.
					if (activity.isFinishing()) {
						return;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setMessage(msg);
					builder.setPositiveButton(positiveId,
							positiveButtonClickListener);
					builder.setNegativeButton(negativeId,
							negativeButtonClickListener);
					// With no cancel by back or outside touch, the dialog closes only through a
					// button or a dismissal.
					builder.setCancelable(false);
					Dialog dialog = builder.create();
					dialogHolder.dialog = dialog;
					// Registers a listener so the dialog is dismissed when the activity reports
					// that it is finishing.
					ActivityListener listener = new ActivityListener(dialog);
					activity.addActivityListener(listener);
					dialog.show();
				} catch (Exception e) {
					Log.w("UIHelper Error while creating dialog: " + e);
				}
			}
		});
		return dialogHolder;
	}

	/**
	 * Works like showChoiceDialog but adds no finish listener. The progress dialog closes only
	 * through dismissDialog or its own dismissal, which runs dismissListener.
	 */
	public static synchronized DialogHolder showProgressDialog(final IActivity activity, final int msgId,
			final DialogInterface.OnDismissListener dismissListener) {
		final DialogHolder dialogHolder = new DialogHolder();
		final Context context = activity.getContext();
		dialogHolder.context = context;
		try {
			new Handler(context.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (activity.isFinishing()) {
						return;
					}
					try {
						ProgressDialog dialog = new ProgressDialog(context);
						dialogHolder.dialog = dialog;
						dialog.setMessage(context.getString(msgId));
						dialog.setOnDismissListener(dismissListener);
						dialog.show();
					} catch (Exception e) {
						Log.w("UIHelper Error while creating dialog: " + e);
					}
				}
			});
		} catch (Exception e) {
			Log.w("UIHelper error showing progress dialog");
		}
		return dialogHolder;
	}
	
	/**
	 * Ties one dialog to an activity's finish event.
	 */
	static class ActivityListener implements IActivity.IActivityListener {

		private Dialog mDialog;

		public ActivityListener(Dialog dialog) {
			mDialog = dialog;
		}

		@Override
		public void onFinish(IActivity activity) {
			// Unregisters itself first, so it runs at most once per registration, even if the
			// dismiss call throws.
			activity.removeActivityListener(this);
			try {
				mDialog.dismiss();
			} catch (Exception e) {
				Log.w("UIHelper dismissing dialog on activity finish error: "
						+ e);
			}
		}

	}

	/**
	 * Clearing the context synchronously makes any repeat call return early with a warning. The
	 * dialog is read on the main thread, so a dialog created by a task posted earlier on the same
	 * looper is still found. If none was ever created, the failed dismiss is caught and only
	 * logged.
	 */
	public static synchronized void dismissDialog(final DialogHolder dialogHolder) {
		final Context context = dialogHolder.context;
		dialogHolder.context = null;
		if (context == null) {
			Log.w("Dissmising already dismissed dialog");
			return;
		}
		try {
			new Handler(context.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Dialog dialog = dialogHolder.dialog;
					dialogHolder.dialog = null;
					try {
						dialog.dismiss();
					} catch (Exception e) {
						Log.w("UIHelper error while dismissing dialog: " + e);
					}
				}
			});
		} catch (Exception e) {
			Log.w("UIHelper error dismissing dialog: " + e);
		}
	}
	
	/**
	 * Scales by densityDpi over 160 and truncates toward zero. At 320 dpi, 10 dp gives 20 px. At
	 * 240 dpi, 3 dp gives 4.5, which truncates to 4.
	 */
	public static int getDpAsPx(Context context,int dp){
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
       return (int) (dp * (metrics.densityDpi / 160f));
       
	}
	
	/**
	 * Same conversion for fractional dp. At 480 dpi, 1.5 dp gives 4.5, which truncates to 4.
	 */
	public static int getDpAsPx(Context context,float dp){
		Resources r = context.getResources();
		 DisplayMetrics metrics = r.getDisplayMetrics();
		return (int) (dp * (metrics.densityDpi / 160f));
		
	}
	
	/**
	 * new Handler() binds to the calling thread's looper, so this must be called from a thread
	 * with a looper, usually the main thread. The tap runs 200 ms later.
	 */
	public static void showKeyboardForView(final View view) {
		
		// simulates a tap on the view after a short delay
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				// Sends a down event then an up event at point (0, 0) of the view, which acts as a
				// tap at its corner.
				view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(),MotionEvent.ACTION_DOWN,0,0,0));
				view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(),MotionEvent.ACTION_UP,0,0,0));
				
			}
		},200);
		
	}
	/**
	 * From API 21 the context's getDrawable applies the context's theme. Older versions fall back
	 * to Resources.getDrawable.
	 */
	public static Drawable getDrawableProperWay(Context context,int resId) {
		//process a drawable in the proper way
		return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) ? context.getDrawable(resId) : context.getResources().getDrawable(resId);
	}
}
