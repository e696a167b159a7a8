/*
 * The interface a custom log sink implements to receive everything logged through Log. It has five
 * levels, and each level has three overloads. Log itself never calls d(Throwable), i(String,
 * Throwable) or i(Throwable), but every implementation must still provide them.
 */
package com.jalvatra.util;

/**
 * Receiver of the messages logged through {@link Log}; one method per level, each taking a
 * message, a message with a throwable, or a throwable alone.
 */
public interface Logger {
	public void d(String message);
	public void d(String message, Throwable throwable);
	public void d(Throwable throwable);

	public void e(String message);
	public void e(String message, Throwable throwable);
	public void e(Throwable throwable);

	public void i(String message);
	public void i(String message, Throwable throwable);
	public void i(Throwable throwable);

	public void v(String message);
	public void v(String message, Throwable throwable);
	public void v(Throwable throwable);

	public void w(String message);
	public void w(String message, Throwable throwable);
	public void w(Throwable throwable);
}
