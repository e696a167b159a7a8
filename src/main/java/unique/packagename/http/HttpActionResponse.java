/*
 * Holds the outcome of one HTTP action, or acts as a container for several when partial responses
 * are added. HttpRequestAsyncTask adds one partial per action it runs. Once the list exists,
 * getStatus, getResults, getObj, getStatusCode and getHeaders answer from the first partial only,
 * and getResponses exposes all of them. Each constructor fills just the fields it takes, and the
 * rest stay null or zero.
 */
package unique.packagename.http;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HttpActionResponse {

	/**
	 * Synthetic codes stored in statusCode when a request fails before an HTTP status is obtained;
	 * they lie above the HTTP status range, so they don't clash with real server codes.
	 */
	public static interface Code {
		public final static int ILLEGAL_STATE_EXCEPTION = 997;
		public final static int CLIENT_PROTOCOL_EXCEPTION = 998;
		public final static int IO_EXCEPTION = 998;
		public final static int UNKNOWN_EXCEPTION = 999;
		public final static int JSON_EXCEPTION = 996;
	}

	public List<HttpActionResponse> getResponses() {
		return responses;
	}

	public static enum Status {
		OK, FAIL, AUTH_FAIL
	}

	private Status status;
	private String[] results;
	private Object resultObj;
	private int statusCode;
	private List<HttpActionResponse> responses;
	private Map<String, String> headers;
	private String reasonFail;
	private Exception exception;

	public HttpActionResponse(Status status, String[] results) {
		this.status = status;
		this.results = results;
	}

	public HttpActionResponse(Status status, int statusCode) {
		this.status = status;
		this.statusCode = statusCode;
	}

	public HttpActionResponse(Status status, Object obj) {
		this.status = status;
		this.resultObj = obj;
	}

	public HttpActionResponse(Status status, String[] results, Object obj) {
		this.status = status;
		this.results = results;
		this.resultObj = obj;
	}

	public HttpActionResponse(Status status, String reasonFail, Exception exception) {
		this.status = status;
		this.reasonFail = reasonFail;
		this.exception = exception;
	}

	public HttpActionResponse(Status status, Map<String, String> headers, String[] results, Object obj) {
		this.status = status;
		this.headers = headers;
		this.results = results;
		this.resultObj = obj;
	}

	public HttpActionResponse() {
	}

	public Status getStatus() {
		if (responses == null){
			return this.status;
		} else  {
			// If the first partial is null, null is returned instead of delegating.
			if(responses.get(0)== null) {
				return null;
			} else{
				return responses.get(0).getStatus();
			}
		}
		
	}

	public String[] getResults() {
		if (responses == null) {
			return this.results;
		} else {
			return responses.get(0).getResults();
		}
	}

	public Object getObj() {
		if (responses == null) {
			return this.resultObj;
		} else {
			return responses.get(0).getObj();
		}
	}

	public int getStatusCode() {
		if (responses == null) {
			return this.statusCode;
		} else {
			return responses.get(0).getStatusCode();
		}
	}

	/**
	 * The list is created on the first add, which switches every getter from this object's own
	 * fields to the first partial.
	 */
	public void add(HttpActionResponse partialReponse) {
		if (responses == null) {
			responses = new LinkedList<HttpActionResponse>();
		}
		responses.add(partialReponse);
	}

	public Map<String, String> getHeaders() {
		if(responses == null){
			return this.headers;
		}else {
			return responses.get(0).getHeaders();
		}
	}

}
