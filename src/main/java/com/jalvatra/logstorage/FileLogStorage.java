/*
 * Stores log entries as a set of part files in one directory. Entries collect in a LogCache, and
 * each flushed batch is written by one background thread into a new part file. That file joins a
 * sorted set and may trigger a size-based cleanup. Writes, cleanups and stream requests run on
 * that thread in submission order, and members that touch the set or the cleanup flag synchronize
 * on this object. Calling close flushes the cache and shuts the executor down; later submissions
 * are logged as rejected.
 */
package com.jalvatra.logstorage;

import com.jalvatra.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Wrapper for multiple {@link LogPartFile}s.
 * Can be used to write multiple log entries into {@link LogPartFile}s.
 * 
 *
 */
public class FileLogStorage implements ILogStorage {
	
	public static final int DEFAULT_CACHE_FLUSH_COUNT = 100;
	/**
	 * Part files totalling more than 1,024,000 bytes on disk trigger a cleanup; a value of 0 or
	 * less disables it.
	 */
	public static final int DEFAULT_LOG_CLEANUP_TRIGGER_SIZE = 1 * 1024 * 1000;
	/**
	 * Cleanup deletes part files until fewer than 819,200 bytes remain.
	 */
	public static final int DEFAULT_LOG_AFTER_CLEANUP_SIZE = 800 * 1024;
	public static final ILogFormatter DEFAULT_LOG_FORMATTER = new DefaultLogFormatter();
	
	private File mLogDir;
	private LogCache mCache;
	/**
	 * The natural order of LogPartFile decides the order of files in the log stream and which
	 * files cleanup deletes first.
	 */
	private SortedSet<LogPartFile> mLogPartFiles = new TreeSet<LogPartFile>();
	private ILogFormatter mFormatter = DEFAULT_LOG_FORMATTER;
	/**
	 * One worker thread, so file writes and cleanups never overlap.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private long mLogCleanupTriggerSize = DEFAULT_LOG_CLEANUP_TRIGGER_SIZE;
	private long mLogAfterCleanupSize = DEFAULT_LOG_AFTER_CLEANUP_SIZE;
	/**
	 * Guarded by this object; true while a cleanup task is pending, so only one is queued at a
	 * time.
	 */
	private boolean mLogCleanScheduled;
	
	/**
	 * Throws LogException unchecked if the directory cannot be used; existing part files are
	 * registered before the cache exists.
	 */
	public FileLogStorage(String path) {
		init(path);
		initializeCache();
	}
	
	public void init(String path) {
		createWorkDir(path);
		addExistingLogPartFiles();
	}
	
	private void initializeCache() {
		mCache = new LogCache(DEFAULT_CACHE_FLUSH_COUNT);
		mCache.setListener(mCacheListener);
	}
	
	private ICacheListener mCacheListener = new ICacheListener() {
		
		@Override
		public void onCacheFlushed(ILogCache cache, final LogEntriesCollection entries) {
			submitToExecute(new Runnable() {
				
				@Override
				public void run() {
					try {
						// Each batch gets its own new file, which joins the set only if the write
						// succeeds.
						LogPartFile logPartFile = createNewLogPartFile();
						logPartFile.write(entries, mFormatter);
						addLogPartFile(logPartFile);
						scheduleLogCleanupIfNeeded();
					} catch (LogException e) {
						Log.e("Could not write log entries: " + e);
					}
				}
			});
		}
	};
	
	private LogPartFile createNewLogPartFile() throws LogException {
		// The file is named after the current time in milliseconds.
		String name = String.valueOf(new Date().getTime());
		String path = mLogDir.getAbsolutePath()+File.separator+name;
		File logFile = new File(path);
		LogPartFile result = new LogPartFile(logFile);
		return result;
	}

	public synchronized InputStream getLogInputStream() throws LogException {
		LogPartFile[] partFiles = getLogPartFiles();
		return new LogPartFilesInputStream(partFiles);
	}
	
	private synchronized void addLogPartFile(LogPartFile logPartFile) {
		Log.v("Added new log part file: " + logPartFile);
		mLogPartFiles.add(logPartFile);
	}
	
	private synchronized void removeLogPartFile(LogPartFile logPartFile) {
		mLogPartFiles.remove(logPartFile);
		Log.v("Removed log part file: " + logPartFile);
	}
	
	private synchronized LogPartFile[] getLogPartFiles() {
		// Copies the set into an array under the lock, so callers can iterate, or remove from the
		// set, without a live iterator.
		LogPartFile[] array = new LogPartFile[mLogPartFiles.size()];
		Iterator<LogPartFile> iterator = mLogPartFiles.iterator();
		int i = 0;
		while (iterator.hasNext()) {
			array[i++] = iterator.next();
		}
		return array;
	}
	
	private void createWorkDir(String absoluteLogDirName) {
		try {
			File logDir = new File(absoluteLogDirName);
			if (logDir.exists()) {
				if (logDir.isDirectory()) {
					this.mLogDir = logDir;
				} else {
					throw new LogException("Provided path does not point to a directory: "
							+ absoluteLogDirName);
				}
			} else {
				boolean success = logDir.mkdirs();
				if (success) {
					this.mLogDir = logDir;
				} else {
					throw new LogException("Could not create working directory: "
							+ absoluteLogDirName);
				}
			}
		} catch (LogException e) {
			// sneakyThrow lets the checked LogException leave this method and the constructor,
			// which do not declare it.
			throw sneakyThrow(e); /* simple rethrow for internal exception propagation */
		} catch (Exception e) {
			/* missed exceptions handling */
			throw sneakyThrow(new LogException("Unexpected exception while creating working directory", e));
		}
	}
	
	private void addExistingLogPartFiles() {
		File[] files = mLogDir.listFiles();
		for (File file : files) {
			// Only files that LogPartFile recognizes are registered; other files in the directory
			// are left alone.
			if (LogPartFile.isLogPartFile(file)) {
				LogPartFile partFile = null;
				try {
					partFile = new LogPartFile(file);
				} catch (LogException e) {
					Log.w("");
				}
				mLogPartFiles.add(partFile);
			}
		}
	}

	@Override
	public void addEntry(long timestamp, int level, String tag, String msg) {
		mCache.add(timestamp, level, tag, msg);
	}

	@Override
	public void setEntryFormatter(ILogFormatter formatter) {
		// Null restores the default formatter.
		this.mFormatter = (formatter == null) ? DEFAULT_LOG_FORMATTER : formatter;
	}
	
	@Override
	public synchronized void requestLogInputStream(final ILogInputStreamHandler handler) {
		// Runs on the worker thread, so the stream includes every batch whose write was queued
		// before this request.
		submitToExecute(new Runnable() {
			
			@Override
			public void run() {
				try {
					InputStream inputStream = getLogInputStream();
					try {
						/* closing input stream is responsibility of handler */
						handler.onLogInputStream(FileLogStorage.this, inputStream);
					} catch (Exception e) {
						/* closing input stream in case of handler error */
						Log.w("Uncaught error in log input stream handler: " + e);
						try {
							inputStream.close();
						} catch (Exception error) {
							Log.w("Could not close input stream");
						}
					}
				} catch (LogException e) {
					Log.e("Could not get input stream from write manager: " + e);
					// Errors opening the stream are reported to the handler on the worker thread,
					// not thrown to the caller.
					handler.onLogInputStreamException(FileLogStorage.this, e);
				}
			}
		});
	}
	
	@Override
	public void close() {
		// Flushing first queues the last batch before shutdown, and an executor that has been shut
		// down still runs tasks already submitted.
		mCache.flush();
		shutdownExecutor();
	}

	@Override
	public void flush() {
		mCache.flush();
	}

	@Override
	public long getLogSize() {
		return getLogDirSize(mLogDir);
	}
	
	public static long getLogDirSize(File logDir) {
		long size = 0;
		File[] files = logDir.listFiles();
		// Sums only part-file lengths from the directory listing, not from the in-memory set.
		for (File logFile : files) {
			if (LogPartFile.isLogPartFile(logFile)) {
				size += logFile.length();
			}
		}
		return size;
	}

	@Override
	public void setLogCleanup(long triggerSize, long afterCleanupSize) {
		this.mLogCleanupTriggerSize = triggerSize;
		this.mLogAfterCleanupSize = afterCleanupSize;
	}
	
	private void scheduleLogCleanupIfNeeded() {
		// A trigger size of 0 or less turns cleanup off.
		if (!isCleanupEnabled()) {
			return;
		}
		
		synchronized (this) {
			if (isCleanupScheduled()) {
				return;
			}
			
			// Measured from disk, e.g. 1,100,000 bytes against the default 1,024,000 schedules a
			// cleanup.
			if (getLogSize() > mLogCleanupTriggerSize) {
				scheduleLogCleanup();
			}
		}
	}
	
	private boolean isCleanupEnabled() {
		return (mLogCleanupTriggerSize > 0);
	}
	
	private boolean isCleanupScheduled() {
		return mLogCleanScheduled;
	}
	
	private synchronized void scheduleLogCleanup() {
		mLogCleanScheduled = true;
		submitToExecute(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Starts from the real directory size and subtracts each removed file's size.
					long logSize = getLogDirSize(mLogDir);
					for (LogPartFile partFile : getLogPartFiles()) {
						// Removed from the set before deletion, so later stream requests skip the
						// file even if the delete fails.
						removeLogPartFile(partFile);
						logSize -= partFile.size();
						try {
							partFile.delete();
						} catch (Exception e) {
							Log.w("Log part file delete error: " + e);
						}
						
						// Stops once the running total drops below the target, e.g. removing
						// 300,000 bytes from 1,100,000 leaves 800,000, which is under 819,200.
						if (logSize < mLogAfterCleanupSize) {
							break;
						}
					}
				} catch (Exception e) {
					Log.e("Log cleanup error: " + e);
				} finally {
					// Reset in finally under the lock, so a failed cleanup does not block later
					// ones.
					synchronized (FileLogStorage.this) {
						mLogCleanScheduled = false;
					}
				}
			}
		});
	}
	
	private synchronized void submitToExecute(Runnable task) {
		try {
			// A task submitted after shutdown is rejected and dropped with a warning.
			mExecutor.submit(task);
		} catch (Exception e) {
			Log.w("FileLogStorage submitted task rejected - executor shutdown: "+mExecutor.isShutdown());
		}
	}
	
	private synchronized void shutdownExecutor() {
		try {
			mExecutor.shutdown();
		} catch (Exception e) {
			Log.w("FileLogStorage executor shutdown error: "+e);
			e.printStackTrace();
		}
	}

	/* rethrows a checked exception without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked, so the exception escapes with its original type; the
		// RuntimeException return type only lets callers write throw for the compiler.
		throw (T) thrown;
	}
}
