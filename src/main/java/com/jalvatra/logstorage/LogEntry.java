package com.jalvatra.logstorage;

/**
 * Log entries collection element.
 * 
 *
 */
public class LogEntry {
	
	/**
	 * Mutable fields so pooled entries can be refilled in place.
	 */
	public long timestamp;
	public int level;
	public String tag;
	public String msg;
}
