/*
 * Runs one IHttpAction as an Android AsyncTask: a subclass supplies the action and gets the result
 * in onResponseResult on the UI thread. doInBackground builds a GET or POST from the action and
 * sends it through a new client. An interceptor attaches the stored user name and password to that
 * request up front. The reply becomes an HttpActionResponse: only a 200 reply reaches the action's
 * own parser, and other statuses and exceptions become FAIL responses. runInSyncMode skips both
 * the thread hop and the onResponseResult callback.
 */
package unique.packagename.http;

import android.os.AsyncTask;

import com.jalvatra.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.util.StringUtils;

public abstract class HttpRequestAsyncTaskOld extends AsyncTask<Void, Void, HttpActionResponse> {
	private boolean mShowProgressDialog = false;

	public HttpRequestAsyncTaskOld() {
	}

	public HttpRequestAsyncTaskOld(boolean showProgressDialog) {
		super();
		mShowProgressDialog = showProgressDialog;
	}

	/**
	 * Reads the current user name and password from app settings on each call, so a settings
	 * change applies to the next request.
	 */
	protected UsernamePasswordCredentials getCredential() {
		String name = VippieApplication.getSettings().getUserName();
		String password = VippieApplication.getSettings().getPassword();
		return new UsernamePasswordCredentials(name, password);
	}

	@Override
	protected HttpActionResponse doInBackground(Void... params) {
		try {
			IHttpAction action = getAction();
			HttpRequestBase request = buildHttpRequest(action);
			DefaultHttpClient mClient = FastPostHttp.getNewHttpClient();

			// A scope with a null host and port -1 matches any target, so the interceptor finds
			// these credentials whatever host the URL names.
			mClient.getCredentialsProvider().setCredentials(new AuthScope(null, -1), getCredential());
			// Index 0 runs this interceptor before the client's other request interceptors, so
			// Basic auth is chosen before sending rather than after a 401 challenge.
			mClient.addRequestInterceptor(new BasicHttpRequestInterceptor(), 0);

			HttpResponse res = mClient.execute(request);
			int statusCode = res.getStatusLine().getStatusCode();
			// The whole body is read before the status is checked, so failures are logged with
			// their body too.
			String responseBody = getBodyResponse(res);
			Log.v(String.format("HttpAction Url:%s|Status:%s|Response:%s", action.getUrl(), statusCode, responseBody));
			switch (statusCode) {
			case HttpStatus.SC_OK:
				// Response headers are not collected on this path; the action receives null for
				// them.
				return action.getActionResponse(responseBody, null);
			default:
				// Any status other than 200, including other 2xx codes such as 204, fails with a
				// string resource id instead of the body.
				return new HttpActionResponse(HttpActionResponse.Status.FAIL, R.string.http_connection_failed);
			}
		} catch (IllegalStateException e) {
			// Also catches the IllegalStateException that buildHttpRequest throws when the URL
			// cannot become a request.
			Log.w("Http: Problem with Http connection", e);
			return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Problems with connection to server", e);

		} catch (ClientProtocolException e) {
			Log.w("Http: Problem with Http connection", e);
			return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Problems with connection to server", e);
		} catch (IOException e) {
			Log.w("Http: Problem with parsing IOStreams", e);
			return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Problems with connection to server", e);
		} catch (Exception e) {
			// Catches everything else, including runtime errors from the action's own parser, so
			// no Exception leaves doInBackground.
			Log.e("Http: Unknow error", e);
			return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Unknown error", e);
		}

	}

	/**
	 * Runs on the calling thread: onPreExecute, then doInBackground, without onPostExecute, so
	 * onResponseResult is not called and the caller must use the returned value.
	 */
	public HttpActionResponse runInSyncMode(Void... params) {
		onPreExecute();
		return doInBackground(params);
	}

	/**
	 * Only GET and POST produce a request; for any other method, such as PUT, the result stays
	 * null. The URL is escaped first, and any failure is rethrown as IllegalStateException.
	 */
	public HttpRequestBase buildHttpRequest(IHttpAction action) {
		HttpRequestBase result = null;
		try {
			switch (action.getHttpMethod()) {
			case GET:
				HttpUriRequest req = new HttpGet(StringUtils.urlEscapingIllegalCharacters(action.getUrl()));
				result = (HttpRequestBase) req;
				break;
			case POST:
				HttpPost post = new HttpPost(StringUtils.urlEscapingIllegalCharacters(action.getUrl()));
				if (action.getRequestBody() != null) {
					post.setEntity(action.getRequestBody());
				}
				result = (HttpRequestBase) post;
			}
			return result;
		} catch (Exception e) {
			Log.w("HttpRequestAsyncTask Cannot parse url", e);
			throw new IllegalStateException(e);
		}
	}


	@Override
	protected void onPreExecute() {

	}

	/**
	 * Runs on the UI thread and hands the result to the subclass.
	 */
	@Override
	protected void onPostExecute(HttpActionResponse response) {
		onResponseResult(response);
	}

	public abstract void onResponseResult(HttpActionResponse response);

	public abstract IHttpAction getAction();

	/**
	 * Joins lines without separators, so a body "a\nb" becomes "ab"; bytes are decoded with the
	 * platform default charset.
	 */
	private String getBodyResponse(HttpResponse res) throws IOException {

		InputStream content = res.getEntity().getContent();
		StringBuffer contentStr = new StringBuffer();
		String line;
		BufferedReader reader = new BufferedReader(new InputStreamReader(content));
		while ((line = reader.readLine()) != null) {
			contentStr.append(line);
		}
		return contentStr.toString();
	}

	/**
	 * Before each request, if no auth scheme is chosen yet, looks up credentials for the target
	 * host and port and, when found, selects Basic so the Authorization header goes out on the
	 * first attempt.
	 */
	class BasicHttpRequestInterceptor implements HttpRequestInterceptor {
		public void process(final HttpRequest request, final HttpContext context) {

			AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
			CredentialsProvider cp = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
			HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

			if (authState.getAuthScheme() == null) {
				AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
				Credentials creds = cp.getCredentials(authScope);
				if (creds != null) {
					authState.setAuthScheme(new BasicScheme());
					authState.setCredentials(creds);
				}
			}
		}
	}
}
