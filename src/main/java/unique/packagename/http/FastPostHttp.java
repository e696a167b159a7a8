/*
 * Sends form or string-bodied HTTP requests with device, user-agent and Basic authorization
 * headers, and returns the body text plus a few response details. Every request overload funnels
 * into the four-argument requestFullResponse. That method builds the request through the
 * overridable getHttpMethod, then the helper methods apply headers and body to the mPost field.
 * mPost and mHttpResponse are instance fields overwritten on each call, so the response accessors
 * reflect the latest executed request. Subclasses change the verb or the authorization header by
 * overriding the protected hooks.
 */
package unique.packagename.http;

import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import unique.packagename.VippieApplication;
import unique.packagename.registration.DeviceId;

public class FastPostHttp {

    public static final String TAG = "FastPostHttp";
    /**
     * The request being built; the helpers read it, so getHttpMethod must have set it before any
     * header or body method is called.
     */
    protected HttpRequestBase mPost = null;


    public String request(List<NameValuePair> params, String url) {
        return request(params, url, null);
    }

    /**
     * Returns only the body text, which is "" for a non-200 status or a failed request.
     */
    public String request(List<NameValuePair> params, String url, ArrayList<FastPostHttpHeader> customHeaders) {

        final FullResponse response = requestFullResponse(params, url, customHeaders);

        return response.response;
    }

    public String requestWithEntity(StringEntity stringEntity, String url) {
        final FullResponse response = requestFullResponse(null, stringEntity, url, null);

        return response.response;
    }

    public FullResponse requestFullResponse(List<NameValuePair> params, String url, List<FastPostHttpHeader> customHeaders) {
        return requestFullResponse(params, null, url, customHeaders);
    }

    public FullResponse requestFullResponse(StringEntity stringEntity, String url, List<FastPostHttpHeader> customHeaders) {
        return requestFullResponse(null, stringEntity, url, customHeaders);
    }

    /**
     * Params win over stringEntity when both are given; with neither, the request has no body. The
     * returned status code is 0 if no response arrived.
     */
    public FullResponse requestFullResponse(List<NameValuePair> params, StringEntity stringEntity, String url, List<FastPostHttpHeader> customHeaders) {
        String response = "";
        String date = "";
        String expires = "";
        int responseCode = 0;
        try {
            // Subclasses override getHttpMethod to change the verb; any exception here clears
            // mPost, so a request from a previous call is not resent.
            mPost = getHttpMethod(url);
        } catch (Exception e) {
            mPost = null;
            Log.e(e);
        }
        // A fresh client with its own connection manager is built for every call.
        final DefaultHttpClient client = getNewHttpClient();
        if (mPost != null) {
            // Headers go on in a fixed order: setHeader calls replace earlier values of the same
            // name, while custom headers are added afterwards with addHeader, so a custom header
            // named like one already set yields two lines rather than replacing it.
            String userAgent = ResellerHttpAuthorizationHelper.getDialerUserAgent();
            mPost.setHeader(DEVICE_USER_AGENT, userAgent);
            addVippieHeaders();
            setPostAuthorizationHeader();
            setCustomHeaders(customHeaders);
            if (params != null) {
                setNameValuePairs(params);
            } else if (stringEntity != null) {
                setStringEntity(stringEntity);
            }
            HttpResponse httpResponse;
            String charset;
            try {
                httpResponse = client.execute(mPost);
                // Kept for getResponseHeaderValue and getStatusCodeResponse; it is updated only
                // when execute returns.
                mHttpResponse = httpResponse;
                StringBuilder headersString = new StringBuilder();
                // Extract some of the headers of interest
                date = extractHeader("Date", headersString, httpResponse);
                expires = extractHeader("Expires", headersString, httpResponse);
                responseCode = httpResponse.getStatusLine().getStatusCode();
                // Only a 200 reply has its body decoded; Date and Expires above are read whatever
                // the status.
                if (responseCode == 200) {
                    HttpEntity softSwitchResponse = httpResponse.getEntity();
                    // Determine the encoding of the response and convert the string accordingly
                    Header header = httpResponse.getFirstHeader("charset");
                    // Without a "charset" header the body is decoded as UTF-8.
                    charset = header == null ? HTTP.UTF_8 : header.getValue();
                    response = softSwitchResponse == null ? "" : EntityUtils.toString(softSwitchResponse, charset);
                } else {
                    // A non-200 reply leaves response as "" but still returns its status code.
                    Log.w("WA Http error:" + responseCode);
                }
            } catch (HttpResponseException e) {
                Log.e("FastPostHttp HttpResponseException ", e);
            } catch (ClientProtocolException e) {
                Log.e("FastPostHttp ClientProtocolException ", e);
            } catch (IOException e) {
                Log.e("FastPostHttp IOException ", e);
            }
        }
        return new FullResponse(response, date, expires, responseCode);
    }

    private void printRequest(HttpRequestBase httpRequestBase) {
        StringBuilder msg = new StringBuilder();
        HttpEntity softSwitchResponse = null;
        String data = null;
        try {
            softSwitchResponse = ((HttpPost) httpRequestBase).getEntity();
            data = EntityUtils.toString(softSwitchResponse);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Header[] headers = httpRequestBase.getAllHeaders();
        System.out.println(httpRequestBase.toString());
        String headersString = "";
        for (Header h : headers) {
            headersString += h.getName() + ": " + h.getValue() + "\n";
        }
        msg.append(headersString);
        msg.append(data);
    }

    @NonNull
    protected HttpRequestBase getHttpMethod(String url) {
        return new HttpPost(url);
    }

    /**
     * Returns the value of the first header with that name, or "" if it is absent, and as a side
     * effect appends the whole header line to headersString.
     */
    protected String extractHeader(String headerKey, StringBuilder headersString, HttpResponse httpResponse) {
        String value = "";
        Header h = httpResponse.getFirstHeader(headerKey);
        if (h != null) {
            headersString.append(h.toString());
            headersString.append("\n");
            value = h.getValue();
        }

        return value;
    }

    private void applyDUUAEproxy() {
        VippieApplication.getWAServersProvider().switchToTempProxy();
    }

    private void handleConnException(Exception e) {
        applyDUUAEproxy();
    }

    private String printHeaders() {
        StringBuilder sb = new StringBuilder(100);
        Header[] headers = mPost.getAllHeaders();
        Header header;
        for (int i = 0; i < headers.length; i++) {
            header = headers[i];
            sb.append(header.toString());
            sb.append("\n");
        }
        return sb.toString();
    }

    public static final String DEVICE_ID_HEADER = "X-VIPPIE-DEVICE-ID";
    public static final String DEVICE_NAME_HEADER = "X-VIPPIE-DEVICE-NAME";
    public static final String DEVICE_USER_AGENT = "User-Agent";

    /**
     * Adds the device model and a device id as custom headers on every request.
     */
    protected void addVippieHeaders() {
        mPost.addHeader(DEVICE_NAME_HEADER, Build.MODEL);
        String deviceId = DeviceId.getDeviceIdSipInstanceLikeFormat();
        mPost.addHeader(DEVICE_ID_HEADER, deviceId);
    }

    /**
     * Only entity-enclosing requests take a form body, so for a verb such as DELETE the pairs are
     * dropped without notice; the form is encoded as UTF-8.
     */
    protected void setNameValuePairs(List<NameValuePair> nameValuePairs) {
        if (mPost instanceof HttpEntityEnclosingRequestBase) {
            try {
                ((HttpEntityEnclosingRequestBase) mPost).setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    private void setStringEntity(StringEntity entity) {
        if (mPost instanceof HttpEntityEnclosingRequestBase) {
            ((HttpEntityEnclosingRequestBase) mPost).setEntity(entity);
        }
    }

    /**
     * A null list and null entries are skipped.
     */
    private void setCustomHeaders(List<FastPostHttpHeader> customHeaders) {
        if (customHeaders != null) {
            for (FastPostHttpHeader header : customHeaders) {
                if (header != null) {
                    mPost.addHeader(header.name, header.value);
                }
            }
        }
    }

    /**
     * Sends a fixed credential pair as HTTP Basic authorization; subclasses override this to use
     * account credentials instead.
     */
    protected void setPostAuthorizationHeader() {
        final String authHeader = "AUTH_USER:AUTH_PASSWORD";
        mPost.setHeader("Authorization", "Basic " + Base64.encodeToString(authHeader.getBytes(), Base64.NO_WRAP));
    }

    /**
     * Configures HTTP/1.1, UTF-8 content, 30-second connect and read timeouts, and ports 80 and
     * 443 for http and https on a thread-safe connection manager. Any setup exception falls back
     * to a default client without these settings.
     */
    public static DefaultHttpClient getNewHttpClient() {
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpParams httpParameters = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");

            HttpConnectionParams.setConnectionTimeout(httpParameters, 30 * 1000);
            HttpConnectionParams.setSoTimeout(httpParameters, 30 * 1000);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParameters, registry);

            return new DefaultHttpClient(ccm, httpParameters);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

    /**
     * Both accessors read the response kept from the last execute on this instance that returned.
     */
    public String getResponseHeaderValue(String key) {
        return mHttpResponse.getFirstHeader(key).getValue();
    }

    public int getStatusCodeResponse() {
        return mHttpResponse.getStatusLine().getStatusCode();
    }

    private HttpResponse mHttpResponse;

    public static class FullResponse {

        public final String response;
        public final String expires;
        /**
         * The HTTP status code, not a response object; 0 when no response was received.
         */
        public final int httpResponse;
        public final String date;

        public FullResponse(String response, String date, String expires, int httpResponse) {
            this.response = response;
            this.date = date;
            this.expires = expires;
            this.httpResponse = httpResponse;
        }

        /**
         * An all-empty result with status 0, matching what a request that never ran returns.
         */
        public static FullResponse getEmptyResponse() {
            return new FullResponse("", "", "", 0);
        }

        @Override
        public String toString() {
            return "FullResponse{" +
                    "response='" + response + '\'' +
                    ", date='" + date + '\'' +
                    ", expires='" + expires + '\'' +
                    ", httpResponse=" + httpResponse +
                    '}';
        }
    }
}
