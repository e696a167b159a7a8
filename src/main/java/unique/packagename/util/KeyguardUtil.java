/*
 * Helpers for showing an activity over the lock screen: waking the screen, setting window flags,
 * dismissing the keyguard and checking whether it is showing. addUnlockParams wakes the device
 * before it sets the flags. The instance methods disableKeyguard and enableKeyguard share
 * mKeyguardLock, so enableKeyguard only has an effect after a successful disableKeyguard on the
 * same object.
 */
package unique.packagename.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import com.jalvatra.util.Log;

public class KeyguardUtil {

	public static void addUnlockParams(final Activity activity) {
		kickTheDevice(activity);
		final Window window = activity.getWindow();
		// These flags show the window over the lock screen, turn the screen on when it appears,
		// and keep the screen on while it is visible.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static void kickTheDevice(final Activity activity) {
		final PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		final PowerManager.WakeLock wl = pm.newWakeLock(
				PowerManager.FULL_WAKE_LOCK |
				PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		// The timeout releases the wake lock after 500 ms, so no explicit release is needed;
		// ACQUIRE_CAUSES_WAKEUP makes acquiring it turn the screen on.
		wl.acquire(500);
	}
	
	public static void addPermanentUnlockParams(final Activity activity) {		
		final Window window = activity.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}
	
	public static boolean isScreenLockEnabled(final Activity activity) {
		boolean isLocked = false;
		try {
			KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
			// Any exception, such as a missing service, leaves the result false.
			isLocked = keyguardManager.inKeyguardRestrictedInputMode();
		} catch (Exception e) {
		}
		return isLocked;
	}

	private KeyguardManager.KeyguardLock mKeyguardLock;

	/**
	 * method disables the device keyguard lock by calling disableKeyguard();
	 * @param activity is the currently active activity that disables the keyguard.
	 */
	@Deprecated
	protected void disableKeyguard(final Activity activity) {

		try {
			final KeyguardManager keyguardManager =
					(KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
			mKeyguardLock = keyguardManager.newKeyguardLock("Vippie");
			mKeyguardLock.disableKeyguard();
		} catch (final Exception e) {
			Log.e("Problem disabling keyguard", e);
		}
	}

	/**
	 * method enables keyguard by applying collaboration with reenableKeyguard()
	 */
	@Deprecated
	protected void enableKeyguard() {

		try {
			if (mKeyguardLock != null) {
				mKeyguardLock.reenableKeyguard();
				// Cleared so that a second call does nothing.
				mKeyguardLock = null;
			}
		} catch (final Exception e) {
			Log.e("Problem enabling keyguard", e);
		}
	}
}
