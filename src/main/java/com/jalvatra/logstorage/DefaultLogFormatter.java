/*
 * Formats each entry as date-tag[level]- message, with a millisecond-precision date.
 */
package com.jalvatra.logstorage;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DefaultLogFormatter implements ILogFormatter {
	
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
	private final Date mDate = new Date();
	
	@Override
	public String format(long timestamp, int level, String tag, String msg) {
		// A null tag becomes empty, e.g. level 3, msg up gives <date>-[3]- up.
		return String.format("%s-%s[%d]- %s", 
				getFormattedDate(timestamp),
				(tag == null) ? "" : tag,
				level,
				msg);
	}
	
	/**
	 * Synchronized because the shared Date and SimpleDateFormat are not thread-safe.
	 */
	private synchronized String getFormattedDate(long timestamp) {
		mDate.setTime(timestamp);
		return mDateFormat.format(mDate);
	}
}
