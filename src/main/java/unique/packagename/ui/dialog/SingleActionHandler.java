/*
 * Debounces actions by id. The first canPerform for an id posts a delayed empty message with that
 * id. Later calls for that id return false until the Handler delivers the message 500 ms later;
 * getRepeatDelay can be overridden to change that window. View calls use the view's id.
 */
package unique.packagename.ui.dialog;

import android.os.Handler;
import android.os.Message;
import android.view.View;

public class SingleActionHandler {
	private static final int BUTTON_PRESS_REPEAT_DELAY = 500;
	private Handler mHandler = new Handler();

	public boolean canPerform(int actionId) {
		if (mHandler.hasMessages(actionId)) {
			// If an action with the wanted id is in the Handler queue already
			return false;
		}

		perform(actionId);
		return true;
	}

	private void perform(int actionid) {
		Message msg = mHandler.obtainMessage(actionid);
		mHandler.sendMessageDelayed(msg, getRepeatDelay());
	}

	public boolean canPerform(View view) {
		return canPerform(view.getId());
	}

	protected int getRepeatDelay() {
		return BUTTON_PRESS_REPEAT_DELAY;
	}
}
