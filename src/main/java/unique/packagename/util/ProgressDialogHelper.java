/*
 * Shows and hides one "please wait" dialog for an activity. Every step runs as a runnable on
 * mHandler, which is bound to the constructing thread's Looper, so calls from any thread run there
 * in order. A normal dismiss hides the dialog only after HIDE_PROGRESSBAR_DELAY ms, and a show
 * within that time cancels the hide, so a quick hide-then-show keeps one dialog up. Example: a
 * dismiss at 0 ms followed by a show at 400 ms leaves the dialog showing.
 */
package unique.packagename.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.util.Log;

import unique.packagename.R;

public class ProgressDialogHelper {

	public static final int HIDE_PROGRESSBAR_DELAY = 1000;
	Activity mActivity;
	ProgressDialog mProgressDialog;
	public static final int MSG_HIDE_PROGRESSBAR = 0;

	public ProgressDialogHelper(Activity activity) {
		mActivity = activity;
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_HIDE_PROGRESSBAR) {
				forceDismissProgressDialog();
			}
		}
	};

	public synchronized void showProgressDialog() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// No dialog is opened for a finishing activity, but any pending delayed hide is
				// still dropped.
				if (!mActivity.isFinishing()) {
					if (mProgressDialog == null || !mProgressDialog.isShowing()) {
						Log.d("xxx mProgressDialog show");
						mProgressDialog = ProgressDialog.show(mActivity, "", mActivity.getString(R.string.please_wait));
						mProgressDialog.setCancelable(true);
						mProgressDialog.setCanceledOnTouchOutside(true);
					}
				}
				mHandler.removeMessages(MSG_HIDE_PROGRESSBAR);
			}
		});
	}

	public synchronized void dismissProgressDialog() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mHandler.removeMessages(MSG_HIDE_PROGRESSBAR);
				mHandler.sendEmptyMessageDelayed(MSG_HIDE_PROGRESSBAR, HIDE_PROGRESSBAR_DELAY);
			}
		});
	}

	public synchronized void forceDismissProgressDialog() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog == null || !mProgressDialog.isShowing()) {
					return;
				}
				mHandler.removeMessages(MSG_HIDE_PROGRESSBAR);
				Log.d("xxx mProgressDialog shuting down");

				try {
					mProgressDialog.dismiss();
				} catch (Exception e) {
					Log.w("Dupnelo cos w dissmiss", e);
				}
			}
		});
	}

}
