/*
 * Sends a request as PATCH while keeping HttpPost's support for a request body.
 */
package unique.packagename.http;

import org.apache.http.client.methods.HttpPost;

public class HttpPatch extends HttpPost {

	public final static String METHOD_PATCH = "PATCH";

	public HttpPatch(String url) {
		super(url);
	}

	@Override
	public String getMethod() {
		return METHOD_PATCH;
	}
}
