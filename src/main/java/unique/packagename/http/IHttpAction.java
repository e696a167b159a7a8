/*
 * Contract for one HTTP request: the outgoing method, URL, body entity and headers, plus
 * conversion of the reply body and headers into an HttpActionResponse.
 */
package unique.packagename.http;

import android.content.Context;

import java.util.Map;

import org.apache.http.HttpEntity;

public interface IHttpAction {

	int STATUS_UNKNOWN = 999;

	HttpMethod getHttpMethod();

	String getUrl();

	HttpEntity getRequestBody();

	Map<String, String> getHeaders(Context context);

	HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers);

	public enum HttpMethod {
		GET,
		POST,
		PUT,
	}
}
