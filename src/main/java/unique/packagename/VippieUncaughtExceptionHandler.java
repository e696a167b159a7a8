package unique.packagename;

import com.jalvatra.util.Log;

/**
 * Logs the whole cause chain of a crash and then hands the crash to the handler it wraps.
 */
public class VippieUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public VippieUncaughtExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
		mDefaultHandler = defaultHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// A failure while logging is swallowed so the wrapped handler still runs.
		try {
			logStackTrace(ex);
		} catch (Throwable ignored) {
		}

		// With no wrapped handler the crash is only logged and the thread is not ended here.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * Unrolls exception that caused crash of the app and prints each one in separate line to the log.
	 * 
	 * @param throwable exception that caused crash of the app. It can have one or more causes.
	 */
	private void logStackTrace(Throwable throwable) {
		StringBuffer buffer = new StringBuffer(512);
		buffer.append("UNCAUGHT EXCEPTION!");
		// Walks getCause() down to the root, one block per throwable; a cause chain that loops
		// back would never end.
		for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
			buffer.append(LINE_SEPARATOR);
			// A null message is written as the text "null".
			buffer.append(cause.getMessage());
			buffer.append(" ");
			buffer.append(cause.toString());
			StackTraceElement[] stackTrace = cause.getStackTrace();
			if (stackTrace != null) {
				for (StackTraceElement element : stackTrace) {
					buffer.append(LINE_SEPARATOR);
					buffer.append(element.toString());
				}
			}
			buffer.append(LINE_SEPARATOR);
		}
		Log.e(buffer.toString());

	}
}
