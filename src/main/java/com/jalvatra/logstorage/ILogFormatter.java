/*
 * Turns one log entry's fields into the text line that is stored.
 */
package com.jalvatra.logstorage;

public interface ILogFormatter {
	
	public String format(long timestamp, int level, String tag, String mssg);
}
