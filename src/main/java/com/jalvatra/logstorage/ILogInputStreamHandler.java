/*
 * Callbacks that receive the combined log stream, or the exception raised while opening it.
 */
package com.jalvatra.logstorage;

import java.io.InputStream;

public interface ILogInputStreamHandler {
	
	public void onLogInputStream(ILogStorage logManager, InputStream inputStream);
	public void onLogInputStreamException(ILogStorage logManager, Exception e);
}
