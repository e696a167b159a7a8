/*
 * Fetches a page of events from the server's getList method and turns the JSON array reply into an
 * EventDataMap. Requests carry the base class's Basic auth, plus an If-Modified-Since value when
 * one is set, and outside the first sync a records Range set through setRange. Each reply object
 * goes through the pre-sync parsers, then either the general sync parsers or the SIP
 * sub-factories, and is kept only if the result is eligible to save. The response also carries the
 * total record count read from the Content-Range header.
 */
package unique.packagename.events.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.IEventParser;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.http.HttpActionResponse;

/**
 * <code>IHttpAction</code> implementation for event load part of sync service.
 */
public class EventsDownloadHttpAction extends EventsHttpAction {
    private static final String METHOD_GET_LIST = "getList";
    private static final String TAG = "EventsDownloadHttpA";

    private static final String HEADER_REQUEST_CHECK_THREAD = "X-Check-Threads";

    protected static final String HEADER_REQUEST_IF_MODIFIED_SINCE = "If-Modified-Since";
    protected static final String HEADER_REQUEST_RANGE = "Range";

    /**
     * On the first sync the body gains the th flag and the Range header is left out.
     */
    private boolean mIsFirstSync = false;

    protected final Context mContext;

    /**
     * Both default to 0, so without a call to setRange the header reads records=0-0.
     */
    protected int from;
    protected int to;
    /**
     * Value sent in the 'If-Modified-Since' header when set.
     */
    private String lastModDate;

    /**
     * Http 'Range' header is not set in init, see {@link #setRange(int, int)}.
     * 
     * @param isFirstSync {@link #mIsFirstSync}
     */
    public EventsDownloadHttpAction(final Context context, final boolean isFirstSync) {
        super(METHOD_GET_LIST, null);

        mContext = context;
        mIsFirstSync = isFirstSync;
    }

    @Override
    public HttpActionResponse getActionResponse(String responseBody, final Map<String, String> headers) {

        try {
            // Bodies of two characters or fewer are not parsed. Exactly "[]" gives an OK response
            // with no data; any other short body ends as FAIL.
            if (responseBody.length() > 2) {
                final JSONArray jsonArray = new JSONArray(responseBody);
                final int length = jsonArray.length();
                final EventDataMap eventDataList = new EventDataMap();

                final SharedPreferences prefs = mContext.getSharedPreferences("qwe", Context.MODE_PRIVATE);

                for (int i = 0; i < length; i++) {
                    final JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // getString throws when rs or sdt is missing, and that makes the whole
                    // response FAIL, not just this object.
                    String confId = jsonObject.getString(P_RESOURCE);
                    String eventSyncTime = jsonObject.getString("sdt");
                    // Stores each object's sdt value under its rs key, with one apply per object;
                    // a repeated rs keeps the last value.
                    prefs.edit().putString(confId, eventSyncTime).apply();
                    EventData eventData = null;

                    // check if this command event should be ignored from sync
                    for (IEventParser parser : EventFactoryProvider.getPreEventSyncParsers()) {
                        // The first matching pre-sync parser wins. Its result decides whether the
                        // object is skipped, stored as a command, or refined further below.
                        if (parser.matchTo(jsonObject, mIsFirstSync)) {
                            eventData = parser.parse(jsonObject, mIsFirstSync);
                            break;
                        }
                    }
                    if (eventData != null && !eventData.isEligibleToSave()) { // event should be ignored
                        continue;
                    }

                    // command events are stored as parsed
                    if (eventData != null && eventData.isCommand()) {
                        // Command events skip the later parser passes and go into the map exactly
                        // as parsed.
                        eventDataList.add(eventData);
                        continue;
                    }

                    // When no pre-sync parser matched, the general sync parsers are tried in order
                    // and the first match wins.
                    if (eventData == null) {
                        for (IEventParser parser : EventFactoryProvider.getEventSyncParsers()) {
                            if (parser.matchTo(jsonObject, mIsFirstSync)) {
                                eventData = parser.parse(jsonObject, mIsFirstSync);
                                break;
                            }
                        }
                    } else {
                        // A pre-parsed event is rebuilt by the first SIP sub-factory whose parser
                        // matches. The body is read before newData replaces the object, and is
                        // then parsed into the new object. If nothing matches, the pre-parsed
                        // event is kept as it is.
                        for (IEventFactory eventFactory : EventFactoryProvider.getSipFactorySubParsers()) {
                            final ISipMessageEventParser parser = eventFactory.getParser();
                            if (parser.matchTo(jsonObject, mIsFirstSync)) {
                                final String body = eventData.getMessageBody();
                                eventData = eventFactory.newData(eventData);
                                parser.parseBody(eventData, body, null, mIsFirstSync);
                                break;
                            }
                        }
                    }

                    if (eventData == null) {
                        Log.e(TAG, "cannot parse json:" + jsonObject);
                        continue;
                    }
                    if (eventData.isEligibleToSave()) {
                        // add puts the event into TreeMaps keyed by source id and confirmation id,
                        // so a later event with the same keys replaces an earlier one.
                        eventDataList.add(eventData);
                    }
                }

                String total = "";

                // Example: a header of "records 0-49/120" splits into two parts, so total becomes
                // "120". With no header, or a header that does not split into exactly two parts,
                // total stays empty.
                final String contentRange = headers.get("Content-Range");
                if (contentRange != null) {
                    String[] parts = contentRange.split("/");
                    if (parts.length == 2) {
                        total = parts[1];
                    }
                }

                return new HttpActionResponse(HttpActionResponse.Status.OK, headers, new String[] {
                    total
                }, eventDataList);
            } else if ("[]".equals(responseBody)) {
                return new HttpActionResponse(HttpActionResponse.Status.OK, headers, null, null);
            }
        } catch (JSONException exc) {
        }

        // Reached for short bodies other than "[]" and for any JSONException.
        final Exception error = new IllegalArgumentException();

        return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Failed to fetch data", error);
    }

    @Override
    public StringEntity getRequestBody() {
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<>(2);
            nameValuePairs.add(new BasicNameValuePair(METHOD, mMethod));
            if (mParams != null) {
                nameValuePairs.add(new BasicNameValuePair(PARAMS, mParams.toString()));
            }
            // On the first sync a pm pair holding {"th":true} is added after any params pair.
            if (mIsFirstSync) {
                JSONObject json = new JSONObject();
                json.put("th", true);
                nameValuePairs.add(new BasicNameValuePair(PARAMS, json.toString()));
            }

            return new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
        } catch (UnsupportedEncodingException exc) {
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returns null when encoding or building the JSON throws.
        return null;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        Map<String, String> requestHeaders = super.getHeaders(context);

        // An empty or unset date sends no If-Modified-Since header.
        if (!TextUtils.isEmpty(lastModDate)) {
            requestHeaders.put(HEADER_REQUEST_IF_MODIFIED_SINCE, lastModDate);
        }

        if (!mIsFirstSync) {
            requestHeaders.put(HEADER_REQUEST_RANGE, "records=" + this.from + "-" + this.to);
        }

        return requestHeaders;
    }

    public void setRange(int from, int to) {
        this.from = from;
        this.to = to;
    }

    public void setLastModDate(String lastModDate) {
        this.lastModDate = lastModDate;
    }
}
