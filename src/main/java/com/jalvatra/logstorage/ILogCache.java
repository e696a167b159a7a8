package com.jalvatra.logstorage;

/**
 * Simple interface for log cache useful to accumulate a collection of log entries.
 * 
 *
 */
public interface ILogCache {

	/**
	 * Collects log entries and hands them off as a batch on flush.
	 */
	public void add(long timestamp, int level, String tag, String msg);
	public void flush();
}
