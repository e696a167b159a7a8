/*
 * Contract for log sinks: add entries, choose formatter and cleanup sizes, flush, close, report
 * size, and hand out stored logs as a stream.
 */
package com.jalvatra.logstorage;

public interface ILogStorage {
	
	public void addEntry(long timestamp, int level, String tag, String mssg);
	public void setEntryFormatter(ILogFormatter formatter);
	public void setLogCleanup(long triggerSize, long afterCleanupSize);
	public void requestLogInputStream(ILogInputStreamHandler handler);
	public void flush();
	public void close();
	public long getLogSize();
}
