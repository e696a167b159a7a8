/*
 * Chooses the splash-screen layout resource by matching the current time against a fixed table of
 * dated events. If DateAndTimeFormater.compareDatesByDate accepts an event's date, that event's
 * layout is used; otherwise the default is. A guarded variant also returns the default when the
 * lookup throws.
 */
package unique.packagename.features.event;

import com.jalvatra.util.Log;

import java.util.Calendar;
import java.util.Date;

import unique.packagename.R;
import unique.packagename.util.DateAndTimeFormater;

public class SplashEventManager {

	private static int defaultLay = R.layout.splash;

	private static SplashEvent[] splashEvents = {
			new SplashEvent(new Date(114, 1, 14), R.layout.splash_02_14_14),

	};

	static class SplashEvent {
		Date date;
		int splashLay;

		public SplashEvent(Date date, int splashLayout) {
			this.date = date;
			splashLay = splashLayout;
		}

	}

	/**
	 * Scans the table in order and returns on the first match, so if two entries match, the
	 * earlier one wins; an empty table always yields defaultLay.
	 */
	public static int getSplashLayoutForDate(Date date) {
		for (SplashEvent splashEvent : splashEvents) {
			Log.d("SplashEventManager date date" + splashEvent.date.toString() + date.toString());
			if (DateAndTimeFormater.compareDatesByDate(date, splashEvent.date)) {
				return splashEvent.splashLay;
			}
		}

		return defaultLay;
	}

	public static int getSplashLayout() {
		return getSplashLayoutForDate(Calendar.getInstance().getTime());
	}

	public static int getSplashLayoutSafe() {
		try {
			return getSplashLayout();
		} catch (Throwable th) {
			Log.e("SplashEventManager sth went wrong getting splash layout ");
		}
		return defaultLay;
	}
}
