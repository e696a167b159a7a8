package unique.packagename.util;

public class WebApiServersProvider implements IWebApiServersProvider {

	
	private String currentServer = "";
	public WebApiServersProvider() {
		currentServer = "https://rcs.webapi.example";
	}
	@Override
	public String getServer() {
		if ("null".equals(currentServer)) return "";
		return currentServer;
	}

	@Override
	public void reset() {
		currentServer = "https://rcs.webapi.example";
		
	}

	@Override
	public String createUri(String method) {
		validateMethod(method);
		return currentServer + method;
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
