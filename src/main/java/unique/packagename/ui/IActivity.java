package unique.packagename.ui;

import android.content.Context;

/**
 * Minimal view of an Activity so helpers can post dialogs and dismiss them when it finishes.
 */
public interface IActivity {

	Context getContext();

	boolean isFinishing();

	void addActivityListener(IActivityListener listener);

	void removeActivityListener(IActivityListener listener);

	interface IActivityListener {

		/**
		 * Called when the activity finishes; receivers may remove themselves here.
		 */
		void onFinish(IActivity activity);

	}

}
