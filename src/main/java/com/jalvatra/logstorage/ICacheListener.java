/*
 * Receives each batch of cached log entries when a cache flushes.
 */
package com.jalvatra.logstorage;

public interface ICacheListener {
	
	public void onCacheFlushed(ILogCache cache, LogEntriesCollection entries);
}
