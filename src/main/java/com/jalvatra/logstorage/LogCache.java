/*
 * Buffers log entries in a fixed-size collection and hands each full or manually flushed
 * collection to a listener; the next add starts a new collection.
 */
package com.jalvatra.logstorage;

public class LogCache implements ILogCache {
	
	private int mFlushCount;
	private LogEntriesCollection mEntries;
	private ICacheListener mListener;
	
	public LogCache(int flushCount) {
		this.mFlushCount = flushCount;
	}
	
	public void setListener(ICacheListener listener) {
		this.mListener = listener;
	}

	@Override
	public synchronized void add(long timestamp, int level, String tag,
			String msg) {
		createLogEntriesCollectionIfNeeded();
		mEntries.add(timestamp, level, tag, msg);
		if (mEntries.isFull()) {
			// flush runs while add still holds the lock, which is reentrant.
			flush();
		}
	}
	
	private void createLogEntriesCollectionIfNeeded() {
		if (mEntries == null) {
			mEntries = LogEntriesCollection.create(mFlushCount);
		}
	}

	@Override
	public void flush() {
		LogEntriesCollection flushEntries;
		ICacheListener listener;
		// The batch is swapped out under the lock and delivered outside it; with no listener, the
		// batch is dropped.
		synchronized (this) {
			listener = mListener;
			flushEntries = mEntries;
			mEntries = null;
		}
		if (listener != null && flushEntries != null) {
			listener.onCacheFlushed(this, flushEntries);
		}
	}
}
