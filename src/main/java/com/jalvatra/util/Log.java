/*
 * Static logging calls that pass each message to the Logger installed with setLogger, or to
 * Android's logcat under the "Jalvatra" tag while none is installed. Every level method reads the
 * shared logger field once and takes one of these two paths, so a logger can be installed or
 * cleared at any time and from any thread. formatStackTrace is separate from this routing: it
 * builds a multi-line text from a message and a throwable and logs nothing.
 */
package com.jalvatra.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static logging front end. Messages go to the Logger set with setLogger; until one is set they
 * go to logcat under a fixed tag.
 */
public final class Log {
	private static final String TAG = "Jalvatra";

	/**
	 * Shared by all threads; volatile so a logger set on one thread is seen by the next call on
	 * another.
	 */
	private static volatile Logger sLogger;

	private Log() {
	}

	public static void setLogger(Logger logger) {
		sLogger = logger;
	}

	public static void d(String message) {
		// Reading the field once into a local means a logger cleared by another thread between the
		// null check and the call cannot cause a NullPointerException.
		Logger logger = sLogger;
		if (logger != null) {
			logger.d(message);
		} else {
			// String.valueOf turns a null message into the text "null" before it reaches logcat.
			android.util.Log.d(TAG, String.valueOf(message));
		}
	}

	public static void d(String message, Throwable throwable) {
		Logger logger = sLogger;
		if (logger != null) {
			logger.d(message, throwable);
		} else {
			android.util.Log.d(TAG, String.valueOf(message), throwable);
		}
	}

	public static void e(String message) {
		Logger logger = sLogger;
		if (logger != null) {
			logger.e(message);
		} else {
			android.util.Log.e(TAG, String.valueOf(message));
		}
	}

	public static void e(String message, Throwable throwable) {
		Logger logger = sLogger;
		if (logger != null) {
			logger.e(message, throwable);
		} else {
			android.util.Log.e(TAG, String.valueOf(message), throwable);
		}
	}

	public static void e(Throwable throwable) {
		Logger logger = sLogger;
		if (logger != null) {
			logger.e(throwable);
		} else {
			// A throwable alone is logged with an empty message, so the line shows only the stack
			// trace.
			android.util.Log.e(TAG, "", throwable);
		}
	}

	public static void i(String message) {
		Logger logger = sLogger;
		if (logger != null) {
			logger.i(message);
		} else {
			android.util.Log.i(TAG, String.valueOf(message));
		}
	}

	public static void v(String message) {
		Logger logger = sLogger;
		if (logger != null) {
			logger.v(message);
		} else {
			android.util.Log.v(TAG, String.valueOf(message));
		}
	}

	public static void v(Throwable throwable) {
		Logger logger = sLogger;
		if (logger != null) {
			logger.v(throwable);
		} else {
			android.util.Log.v(TAG, "", throwable);
		}
	}

	public static void w(String message) {
		Logger logger = sLogger;
		if (logger != null) {
			logger.w(message);
		} else {
			android.util.Log.w(TAG, String.valueOf(message));
		}
	}

	public static void w(String message, Throwable throwable) {
		Logger logger = sLogger;
		if (logger != null) {
			logger.w(message, throwable);
		} else {
			android.util.Log.w(TAG, String.valueOf(message), throwable);
		}
	}

	public static void w(Throwable throwable) {
		Logger logger = sLogger;
		if (logger != null) {
			logger.w(throwable);
		} else {
			android.util.Log.w(TAG, "", throwable);
		}
	}

	/**
	 * The message on its own line, then the throwable's stack trace (causes included) with every
	 * line of it starting with the given indent.
	 */
	public static String formatStackTrace(String message, Throwable throwable, String indent) {
		StringBuilder builder = new StringBuilder();
		// A null message adds no line at all. For example, (null, e, "  ") gives only the indented
		// trace lines.
		if (message != null) {
			builder.append(message).append('\n');
		}
		if (throwable != null) {
			StringWriter writer = new StringWriter();
			throwable.printStackTrace(new PrintWriter(writer));
			// split drops trailing empty strings, so the trace's final newline adds no empty
			// indented line.
			for (String line : writer.toString().split("\n")) {
				builder.append(indent).append(line).append('\n');
			}
		}
		return builder.toString();
	}
}
