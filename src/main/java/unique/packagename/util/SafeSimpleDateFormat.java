/*
 * Wraps one pattern in a ThreadLocal, so each thread lazily gets its own SimpleDateFormat, because
 * a single shared SimpleDateFormat keeps changing state while it formats and parses. The US locale
 * keeps digits and month names the same on every device.
 */
package unique.packagename.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A date format with one pattern that can be shared between threads: each thread formats and
 * parses with its own SimpleDateFormat.
 */
public class SafeSimpleDateFormat {

	private final String mPattern;

	private final ThreadLocal<SimpleDateFormat> mFormat = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			// Runs on a thread's first get, by which time the constructor has set mPattern.
			return new SimpleDateFormat(mPattern, Locale.US);
		}
	};

	public SafeSimpleDateFormat(String pattern) {
		mPattern = pattern;
	}

	public String format(Date date) {
		return mFormat.get().format(date);
	}

	public Date parse(String source) throws ParseException {
		return mFormat.get().parse(source);
	}
}
