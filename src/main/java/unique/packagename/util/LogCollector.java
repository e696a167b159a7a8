package unique.packagename.util;

import android.content.Context;

public class LogCollector {	
	public void collectAndSendLog(String appVersion, String to) {
	}

	public static void handleSystemLog(final Context context) {
	}
}
