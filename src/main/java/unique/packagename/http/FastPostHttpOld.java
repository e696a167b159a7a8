/*
 * Older POST-only form client that attaches the same device, user-agent and Basic authorization
 * headers as FastPostHttp but returns only the body text. request builds the HttpPost into mPost,
 * and the helper methods then decorate that field. The body is read for any status code, not just
 * 200.
 */
package unique.packagename.http;

import android.os.Build;
import android.util.Base64;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import unique.packagename.registration.DeviceId;

public class FastPostHttpOld {

    protected HttpPost mPost = null;


    public String request(List<NameValuePair> params, String uri) {
        return request(params, uri, null);

    }

    /**
     * Returns "" when execution or decoding fails, and otherwise the decoded body whatever the
     * HTTP status.
     */
    public String request(List<NameValuePair> params, String uri, ArrayList<FastPostHttpHeader> customHeaders) {
        String response = "";
        try {
            mPost = new HttpPost(uri);
        } catch (Exception e) {
            mPost = null;
            Log.e(e);
        }
        // A new client is built on every call, even when mPost is null.
        DefaultHttpClient client = getNewHttpClient();
        // A failed construction leaves mPost null, so no request is sent and null is
        // returned.
        if (mPost != null) {
            String userAgent = ResellerHttpAuthorizationHelper.getDialerUserAgent();
            mPost.setHeader(FastPostHttp.DEVICE_USER_AGENT, userAgent);
        	// setHeader for User-Agent and Authorization replaces any earlier value, while device
        	// and custom headers are added, so custom headers with those same names appear as
        	// extra lines.
        	addVippieHeaders();
        	setPostAuthorizationHeader();
        	setCustomHeaders(customHeaders);
        	// Without params the POST is sent with no body.
        	if (params != null) {
        		setNameValuePairs(params);
        	}
            HttpResponse httpResponse;
            String charset;
	        try {
	        	httpResponse = client.execute(mPost);
                HttpEntity softSwitchResponse = httpResponse.getEntity();
                // Determine the encoding of the response and convert the string accordingly
                Header header = httpResponse.getFirstHeader("charset");
                // A missing "charset" header means the body is decoded as UTF-8.
                charset = header == null ? HTTP.UTF_8 : header.getValue();
                response = softSwitchResponse == null ? "" : EntityUtils.toString(softSwitchResponse, charset);
			} catch (HttpResponseException e) {
				Log.e("FastPostHttp HttpResponse error", e);
	        } catch (Exception e) {
	            Log.e(e);
	        }
            return response;
        }
        return null;
    }

    private String printHeaders() {
    	StringBuilder sb = new StringBuilder(100);
    	Header[] headers = mPost.getAllHeaders();
    	Header header;
    	for(int i=0; i<headers.length; i++) {
    		header = headers[i];
    		sb.append(header.toString());
    		sb.append("\n");
    	}
    	return sb.toString();
    }

    public static final String DEVICE_ID_HEADER = "X-VIPPIE-DEVICE-ID";
    public static final String DEVICE_NAME_HEADER = "X-VIPPIE-DEVICE-NAME";
    /**
     * Adds the device model and device id headers, named like those in FastPostHttp.
     */
    protected void addVippieHeaders() {
    	mPost.addHeader(DEVICE_NAME_HEADER, Build.MODEL);
    	String deviceId = DeviceId.getDeviceIdSipInstanceLikeFormat();
    	mPost.addHeader(DEVICE_ID_HEADER, deviceId);
    }

    /**
     * Encodes the pairs as a UTF-8 form; on encoding failure the stack trace is printed and the
     * POST keeps no body.
     */
    protected void setNameValuePairs(List<NameValuePair> nameValuePairs) {
        try {
            mPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null list and null entries are skipped.
     */
    private void setCustomHeaders(ArrayList<FastPostHttpHeader> customHeaders) {
    	if(customHeaders != null) {
    		for (FastPostHttpHeader header : customHeaders) {
    			if(header != null) {
    				mPost.addHeader(header.name, header.value);
    			}
			}
    	}
    }

    /**
     * Sends a fixed credential pair, Base64-encoded without line wraps, as HTTP Basic
     * authorization.
     */
    protected void setPostAuthorizationHeader() {
        String auth = "AUTH_USER:AUTH_PASSWORD";
        mPost.setHeader("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));

    }

    /**
     * Same 30-second timeouts, HTTP/1.1, UTF-8 and port setup as FastPostHttp.getNewHttpClient,
     * plus browser-compatible hostname verification on the SSL socket factory. On any exception a
     * default client is returned instead.
     */
    public static DefaultHttpClient getNewHttpClient() {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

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
}
