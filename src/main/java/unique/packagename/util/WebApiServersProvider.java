/*
 * Supplies the web API base URL from application settings and builds request URIs by appending a
 * method path to it. The URL is read at construction and again on reset. switchToNext and
 * switchToTempProxy do nothing, so the server never rotates.
 */
package unique.packagename.util;

import unique.packagename.VippieApplication;

public class WebApiServersProvider implements IWebApiServersProvider {

	
	private String currentServer = "";
	public WebApiServersProvider() {
		currentServer = VippieApplication.getSettings().getWebApiUrl();
	}
	@Override
	public String getServer() {
		// A stored value of the literal text 'null' is reported as the empty string.
		if ("null".equals(currentServer)) return "";
		return currentServer;
	}

	@Override
	public void reset() {
		currentServer = VippieApplication.getSettings().getWebApiUrl();
		
	}

	@Override
	public String createUri(String method) {
		validateMethod(method);
		return currentServer + (method.startsWith("/") ? "" : "/") + method;
	}

	protected void validateMethod(String method) {
		if (method.startsWith("http") || method.startsWith("www"))
			throw new IllegalArgumentException(
					"method can't contain full wa address");
	}
	@Override
	public void switchToNext(String usedServer) {
		
	}
	@Override
	public void switchToTempProxy() {
		
	}
}
