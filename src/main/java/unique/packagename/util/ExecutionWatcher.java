/*
 * Measures elapsed wall-clock time between start and stop and logs it under a label. start and
 * stop return the instance so calls can be chained, and the reported duration changes only when
 * stop runs.
 */
package unique.packagename.util;

import com.jalvatra.util.Log;

public class ExecutionWatcher {
	private long startTime;
	private long endTime;
	private long duration;
	
	private String logLabel;
	
	public ExecutionWatcher(String logLabel) {
		this.logLabel = logLabel;
	}

	public ExecutionWatcher start() {
		startTime = System.currentTimeMillis();
		return this;
	}

	public ExecutionWatcher stop() {
		endTime = System.currentTimeMillis();
		duration = endTime - startTime;
		return this;
	}

	public long getDuration() {
		return duration;
	}
	
	public void show() {
		Log.i(logLabel + " duration: " + duration + " ms");
	}
}
