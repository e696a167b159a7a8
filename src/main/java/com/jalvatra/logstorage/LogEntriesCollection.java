/*
 * Holds up to a fixed number of log entries in an array whose LogEntry objects are reused, and
 * keeps a shared pool of recycled collections. Calling recycle resets the count and returns the
 * collection to the pool; create takes from the pool before allocating.
 */
package com.jalvatra.logstorage;

import com.jalvatra.util.Log;

import java.util.LinkedList;

/**
 * Simple log entries collection.
 * 
 *
 */
public class LogEntriesCollection {
	
	private LogEntry[] mEntries;
	private int mSize;
	
	private static final LinkedList<LogEntriesCollection> sPool = 
			new LinkedList<LogEntriesCollection>();
	
	public LogEntriesCollection(int size) {
		mEntries = new LogEntry[size];
	}
	
	public static LogEntriesCollection create(int size) {
		LogEntriesCollection result = LogEntriesCollection.getFromPool();
		// A pooled collection is returned as it is, keeping its own capacity whatever size is
		// asked for.
		return (result == null) ? new LogEntriesCollection(size) : result;
	}
	
	public synchronized int size() {
		return this.mSize;
	}
	
	public synchronized void add(long timestamp, int level, String tag, String msg) {
		LogEntry[] entries = this.mEntries;
		// mSize is the next free slot.
		final int newIndex = this.mSize;
		
		if (newIndex < 0 || newIndex >= entries.length) {
			Log.w(String.format("LogEntriesCollection invalid index: %d length: %d", 
					newIndex, 
					entries.length));
		}
		
		LogEntry entry = entries[newIndex];
		// Slots keep their LogEntry objects after recycle, so later adds overwrite fields instead
		// of allocating.
		if (entry == null) {
			entry = new LogEntry();
			entries[newIndex] = entry;
		}
		entry.timestamp = timestamp;
		entry.level = level;
		entry.tag = tag;
		entry.msg = msg;
		
		this.mSize++;
	}
	
	public synchronized LogEntry get(int index) {
		return mEntries[index];
	}
	
	public synchronized boolean isFull() {
		// True once mSize reaches capacity, e.g. after 100 adds with the default cache size.
		return this.mSize == mEntries.length;
	}
	
	public synchronized void recycle() {
		this.mSize = 0;
		pushBackToPool(this);
	}
	
	/* shared pool of recycled collections */
	
	private static LogEntriesCollection getFromPool() {
		synchronized (sPool) {
			LogEntriesCollection result = sPool.poll();
			return result;
		}
	}
	
	private static void pushBackToPool(LogEntriesCollection entries) {
		synchronized (sPool) {
			sPool.add(entries);
		}
	}
}
