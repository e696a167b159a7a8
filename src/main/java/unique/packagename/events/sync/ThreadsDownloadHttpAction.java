/*
 * Fetches the thread list with a GET request that carries the given last-modification date as
 * If-Modified-Since, along with Basic credentials. getActionResponse turns a JSON array reply into
 * a map of ThreadData keyed by thread number and returns it as the response object. An empty or
 * unparsable reply becomes a FAIL response.
 */
package unique.packagename.events.sync;

import android.content.Context;
import android.util.Base64;

import com.jalvatra.settings.Settings;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.ResellerHttpAuthorizationHelper;

class ThreadsDownloadHttpAction implements IHttpAction{

    private static final String TAG = "ThreadsDownloadHttpA";
    /**
     * Sent unchanged as the If-Modified-Since header value.
     */
    private String lastModDate;

    private static final String HEADER_REQUEST_IF_MODIFIED_SINCE = "If-Modified-Since";

    public ThreadsDownloadHttpAction(String lastModDate){
        this.lastModDate = lastModDate;
    }

    @Override
    public String getUrl() {
        return VippieApplication.getWAServersProvider().createUri("v2/history/events/flags/threads");
    }

    @Override
    public HttpActionResponse getActionResponse(String response, Map<String,String> headers) {
        JSONArray array;
        try {
            // A reply of two characters or fewer, such as the empty array [], yields no threads
            // and falls through to the FAIL response, as does any JSON parse error.
            if(response.length() > 2) {
                array = new JSONArray(response);
                int count = array.length();
                Map<String,ThreadData> threads = new HashMap<String, ThreadData>();
                ThreadData data;

                for (int i = 0; i < count; ++i) {
                    data = new ThreadData(array.getJSONObject(i));
                    // Keyed by thread number, so when two entries share a number, the later one in
                    // the array replaces the earlier.
                    threads.put(data.getNumber(), data);
                }
                // The reply headers are passed along with the map, which travels as the response
                // object.
                return new HttpActionResponse(HttpActionResponse.Status.OK, headers, null, threads);
            }

        } catch (JSONException e) {
        }
        return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Failed to fetch data", new IllegalArgumentException());
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    @Override
    public HttpEntity getRequestBody() {
        return null;
    }

    /* (non-Javadoc)
     * @see unique.packagename.http.IHttpAction#getHeaders(android.content.Context)
     */
    @Override
    public Map<String, String> getHeaders(Context context) {

        Map<String, String> headers = new HashMap<String, String>();

        //===CHECKSTYLE:OFF
        Settings settings = VippieApplication.getSettings();
        // Same Basic credential format as the upload action: user name and password joined by a
        // colon, Base64 without line wrapping.
        String base64 = Base64.encodeToString(String.format("%s:%s", settings.getUserName(), settings.getPassword()).getBytes(), Base64.NO_WRAP);
        headers.put("Authorization", "Basic " + base64);
        headers.put("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
        headers.put(HEADER_REQUEST_IF_MODIFIED_SINCE, lastModDate);
        //===CHECKSTYLE:ON

        return headers;
    }

}
