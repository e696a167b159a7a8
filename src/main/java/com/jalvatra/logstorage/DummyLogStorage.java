/*
 * No-op log storage: entries are discarded, the size is always 0, and a stream handler is never
 * called back.
 */
package com.jalvatra.logstorage;

public class DummyLogStorage implements ILogStorage {

	@Override
	public void addEntry(long timestamp, int level, String tag, String msg) {}

	@Override
	public void setEntryFormatter(ILogFormatter formatter) {}

	@Override
	public void requestLogInputStream(ILogInputStreamHandler handler) {
	}

	@Override
	public long getLogSize() {
		return 0;
	}

	@Override
	public void setLogCleanup(long triggerSize, long afterCleanupSize) {
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
