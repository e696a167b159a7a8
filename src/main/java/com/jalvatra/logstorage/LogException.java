/*
 * Checked exception for log storage failures; each constructor passes its message and cause
 * straight to Exception.
 */
package com.jalvatra.logstorage;

public class LogException extends Exception {
	
	private static final long serialVersionUID = 4472030006730414907L;

	public LogException() {
		super();
	}
	
	public LogException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public LogException(String detailMessage) {
		super(detailMessage);
	}
	
	public LogException(Throwable throwable) {
		super(throwable);
	}
}
