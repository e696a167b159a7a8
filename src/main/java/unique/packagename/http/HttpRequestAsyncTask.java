/*
 * Runs one or more IHttpAction requests on a background thread and delivers a combined
 * HttpActionResponse to the UI thread. For each action, doInBackground builds the request from the
 * action's method, URL and body. It adds device and user-agent headers plus credentials from
 * settings, then executes the request on one shared client. parseResponse hands a 200 reply to the
 * action's own parser. Per-action results are added in order to one container response, which
 * onPostExecute passes to onResponseResult after dismissing the optional progress dialog, while
 * runInSyncMode runs the same steps on the caller's thread and returns the result directly.
 */
package unique.packagename.http;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse.Status;
import unique.packagename.registration.DeviceId;
import unique.packagename.util.StringUtils;

public class HttpRequestAsyncTask extends AsyncTask<IHttpAction, Void, HttpActionResponse> {

    public static final String HEADER_LAST_MOD_DATE = "Last-Modified";
    public static final String HEADER_THREAD_LAST_MOD_DATE = "X-Thread-Last-Modified";
    public static final String HEADER_THREADS_LAST_MOD_DATE = "X-Threads-Last-Modified";
    public static final String HEADER_RANGE = "Content-Range";
    private boolean mShowProgressDialog = false;
    private static final String TAG = "HttpRequestAsyncTask";
    /**
     * Only these response headers are copied into the map given to getActionResponse; all others
     * are dropped.
     */
    private static final List<String> sHandledHeadersFromResponse = new ArrayList<String>();

    static {
        sHandledHeadersFromResponse.add(HEADER_LAST_MOD_DATE);
        sHandledHeadersFromResponse.add(HEADER_THREAD_LAST_MOD_DATE);
        sHandledHeadersFromResponse.add(HEADER_THREADS_LAST_MOD_DATE);
        sHandledHeadersFromResponse.add(HEADER_RANGE);
    }

    private ProgressDialogCreator mProgressDialog = null;
    private final Context mContext;

    class BasicHttpRequestInterceptor implements HttpRequestInterceptor {

        /**
         * When no auth scheme has been chosen yet, this looks up credentials for the target host
         * and port and installs Basic auth, so credentials go out with the first request instead
         * of only after a 401 challenge.
         */
        public void process(final HttpRequest request, final HttpContext context) {

            AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
            CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
            HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

            if (authState.getAuthScheme() == null) {
                AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
                Credentials creds = credsProvider.getCredentials(authScope);
                if (creds != null) {
                    authState.setAuthScheme(new BasicScheme());
                    authState.setCredentials(creds);
                }
            }
        }

    }

    public HttpRequestAsyncTask(Context context) {
        mContext = context;
    }

    public HttpRequestAsyncTask(boolean showProgressDialog, Context context) {
        mShowProgressDialog = showProgressDialog;
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        // The null check stops a second onPreExecute call, such as a repeated runInSyncMode on the
        // same task, from creating another dialog.
        if (mShowProgressDialog && mProgressDialog == null) {
            mProgressDialog = new ProgressDialogCreator();
            mProgressDialog.create(mContext).show();
        }
    }

    /**
     * Read from settings on every call, and called once per action, so a changed user name or
     * password applies to the next action.
     */
    protected UsernamePasswordCredentials getCredential() {
        String userName = VippieApplication.getSettings().getUserName();
        String password = VippieApplication.getSettings().getPassword();
        return new UsernamePasswordCredentials(userName, password);
    }

    @Override
    protected HttpActionResponse doInBackground(IHttpAction... httpActions) {

        // A call with no actions yields one FAIL response rather than an empty container, whose
        // status would be null.
        if (httpActions.length == 0) {
            return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Missing actions to do",
                    new IllegalArgumentException("Missing actions to do"));
        }

        HttpActionResponse responses = new HttpActionResponse();

        try {
            // One client serves every action in the batch.
            DefaultHttpClient httpClient = FastPostHttp.getNewHttpClient();
            String url = "";
            for (IHttpAction httpAction : httpActions) {
                // buildHttpRequest sits outside the inner try, so a bad URL throws to the outer
                // catch and the whole batch, including finished actions, becomes a single FAIL.
                HttpRequestBase request = buildHttpRequest(httpAction);
                HttpActionResponse actionResponse = null;
                try {
                    Map<String, String> headers = httpAction.getHeaders(mContext);
                    if (headers == null) {
                        headers = new HashMap<String, String>();
                    }
                    // add logs headers
                    headers.put("X-VIPPIE-DEVICE-NAME", Build.MODEL);
                    headers.put("X-VIPPIE-DEVICE-ID", DeviceId.getDeviceIdSipInstanceLikeFormat());
                    headers.put(HTTP.USER_AGENT, ResellerHttpAuthorizationHelper.getDialerUserAgent());
                    // The device and user-agent values are put into the same map as the action's
                    // headers, so they replace any action header with the same name.
                    for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
                        request.addHeader(headerEntry.getKey(), headerEntry.getValue());
                    }

                    // AuthScope(null, -1) matches any host and port, so the credentials from
                    // settings are offered to whatever server the action targets.
                    httpClient.getCredentialsProvider().setCredentials(new AuthScope(null, -1), getCredential());

                    url = request.getURI().toString();

                    // Execute request.
                    HttpResponse response = httpClient.execute(request);

                    // Parse response
                    actionResponse = parseResponse(url, httpAction, response);
                } catch (IllegalStateException e) {
                    Log.w(TAG, "Problem with Http connection:" + request.getURI(), e);
                    // Connection failures become FAIL with a synthetic code in statusCode, and the
                    // loop goes on to the next action.
                    actionResponse = new HttpActionResponse(HttpActionResponse.Status.FAIL, HttpActionResponse.Code.ILLEGAL_STATE_EXCEPTION);
                } catch (ClientProtocolException e) {
                    Log.w(TAG, "Code: " + HttpActionResponse.Code.CLIENT_PROTOCOL_EXCEPTION + "Problem with Http connection:" + request.getURI(), e);
                    actionResponse = new HttpActionResponse(HttpActionResponse.Status.FAIL, HttpActionResponse.Code.CLIENT_PROTOCOL_EXCEPTION);
                } catch (IOException e) {
                    Log.w(TAG, "Code: " + HttpActionResponse.Code.CLIENT_PROTOCOL_EXCEPTION + " Problem with parsing IOStreams:" + request.getURI(), e);
                    // IOException is reported with the CLIENT_PROTOCOL_EXCEPTION code, the same
                    // 998 value that IO_EXCEPTION holds.
                    actionResponse = new HttpActionResponse(HttpActionResponse.Status.FAIL, HttpActionResponse.Code.CLIENT_PROTOCOL_EXCEPTION);
                }
                // Partials are added in action order, so element i of getResponses belongs to
                // httpActions[i].
                responses.add(actionResponse);
            }
            return responses;
        } catch (Exception e) {
            // Anything not caught per action, such as a runtime error from an action's parser or
            // from request building, discards earlier results and returns one FAIL with the
            // exception.
            Log.e(TAG, "Http: Unknow error", e);
            return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Unknown error", e);
        }
    }

    // Parse input stream to string
    protected HttpActionResponse parseResponse(String url, IHttpAction httpAction, HttpResponse response) throws IOException {
        int httpCodeResponse = response.getStatusLine().getStatusCode();
        // The body is read before the status check, so the entity is consumed even for non-200
        // replies.
        String bodyResponse = getBodyResponse(response);
        Map<String, String> headersFromResponse = new HashMap<String, String>();
        for (String header : sHandledHeadersFromResponse) {
            for (Header h : response.getHeaders(header)) {
                // If a handled header appears more than once, the last value replaces the earlier
                // ones.
                headersFromResponse.put(h.getName(), h.getValue());
            }
        }
        String.format("Action Url:%s|Status:%s|Headers:%s|Response:%s", url, httpCodeResponse, headersFromResponse, bodyResponse);

        // Get action response regarding to http request status
        if (httpCodeResponse != 200) {
            // Only exactly 200 reaches the action's parser; any other code, 201 and 304 included,
            // is FAIL carrying that code, and the body is dropped.
            return new HttpActionResponse(HttpActionResponse.Status.FAIL, httpCodeResponse);
        } else {
            return httpAction.getActionResponse(bodyResponse, headersFromResponse);
        }
    }

    /**
     * Runs the same steps directly on the current thread; onPostExecute and onResponseResult are
     * not called, so the caller must use the return value.
     */
    public HttpActionResponse runInSyncMode(IHttpAction... httpActions) {
        onPreExecute();
        return doInBackground(httpActions);
    }

    public HttpRequestBase buildHttpRequest(IHttpAction httpAction) {
        try {
            HttpRequestBase request = null;
            // GET attaches no body even if the action supplies one; PUT actions are sent through
            // HttpPatch, so the request line says PATCH.
            switch (httpAction.getHttpMethod()) {
                case POST: {
                    request = new HttpPost(StringUtils.urlEscapingIllegalCharacters(httpAction.getUrl()));
                    HttpEntity bodyRequestEntity = httpAction.getRequestBody();
                    if (bodyRequestEntity != null) {
                        ((HttpPost) request).setEntity(bodyRequestEntity);
                    }
                    break;
                }
                case PUT: {
                    request = new HttpPatch(StringUtils.urlEscapingIllegalCharacters(httpAction.getUrl()));
                    HttpEntity bodyRequestEntity = httpAction.getRequestBody();
                    if (bodyRequestEntity != null) {
                        ((HttpPatch) request).setEntity(bodyRequestEntity);
                    }
                    break;
                }
                case GET: {
                    request = new HttpGet(StringUtils.urlEscapingIllegalCharacters(httpAction.getUrl()));
                }
            }
            // A method other than POST, PUT or GET returns null here.
            return request;
        } catch (Exception e) {
            Log.w("HttpRequestAsyncTask", "Cannot parse url", e);
            // Any failure while building, such as a URL the request constructor rejects, is
            // rethrown as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(HttpActionResponse result) {
        if (mShowProgressDialog && mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        onResponseResult(result);
    }

    /**
     * Empty hook called on the UI thread with the batch result; subclasses override it to act on
     * the response.
     */
    public void onResponseResult(HttpActionResponse result) {

    }

    /**
     * Holds one lazily created, cancelable dialog that shows the connecting message; create
     * returns that same dialog on repeat calls.
     */
    static class ProgressDialogCreator {
        private ProgressDialog mProgressDialog;

        private ProgressDialogCreator() {
        }

        public Dialog create(Context context) {

            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(context);

                String msg = context.getString(R.string.http_connecting);
                mProgressDialog.setMessage(msg);
                mProgressDialog.setCancelable(true);

            }
            return mProgressDialog;
        }

        public void dismiss() {
            if (mProgressDialog != null) {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception ex) {
                    // A failing dismiss is logged and ignored, so onPostExecute still goes on to
                    // onResponseResult.
                    Log.w("HttpRequestAsyncTask", "Dismissing log progress dialog failed");
                }
            }
        }
    }

    private String getBodyResponse(HttpResponse response) throws IOException {
        HttpEntity httpEntity = response.getEntity();
        if (httpEntity != null) {
            InputStream inputStream = httpEntity.getContent();
            StringBuffer stringBuffer = new StringBuffer();
            // InputStreamReader without a charset argument decodes with the platform default
            // charset.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String str;
            while ((str = bufferedReader.readLine()) != null) {
                // readLine strips line endings and they are not added back, so "a\nb" comes back
                // as "ab".
                stringBuffer.append(str);
            }
            return stringBuffer.toString();
        }
        // A reply with no entity gives an empty body rather than null.
        return "";
    }


}
