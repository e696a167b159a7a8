/*
 * Shows when a one-to-one message was delivered and when it was read, as reported by the server.
 * onCreateView inflates the layout, keeps the two date TextViews and starts an
 * HttpRequestAsyncTask with a MessageInfoAction built from the message's conf id and number. The
 * action posts a form with a method name and a JSON parameter object, sent with basic
 * authentication. The reply is parsed into a MessageInfoResponse, whose timestamp strings become
 * Dates. The callback writes the delivered date when present, and the read date only when read
 * receipts are enabled, and only while the fragment is still added.
 */
package unique.packagename.messages.info;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.util.DateAndTimeFormater;

public class EventDetailsDataFragment extends Fragment {

    private static final String P_EXTRA_MESSAGE = "msg";

    private TextView mDeliveredDate;
    private TextView mReadDate;

    /**
     * The message goes in as a Parcelable argument, so it is kept when the framework recreates the
     * fragment; onCreateView reads it back under the same key.
     */
    public static EventDetailsDataFragment newInstance(EventData message) {
        EventDetailsDataFragment f = new EventDetailsDataFragment();
        Bundle b = new Bundle();
        b.putParcelable(P_EXTRA_MESSAGE, message);
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_info_data, container, false);
        EventData message = getArguments().getParcelable(P_EXTRA_MESSAGE);

        mDeliveredDate = (TextView) view.findViewById(R.id.messages_info_delivered_date);
        mReadDate = (TextView) view.findViewById(R.id.messages_info_read_date);

        // Runs on every view creation, so recreating the view sends a new request. The TextViews
        // must be assigned first because the callback writes into them.
        downloadMessageInfo(message);

        return view;
    }

    private void downloadMessageInfo(EventData message) {
        MessageInfoAction infoAction = new MessageInfoAction(message.getConfId(), message.getNumber());

        new HttpRequestAsyncTask(getContext()) {
            @Override
            public void onResponseResult(HttpActionResponse response) {
                // isAdded keeps the callback from touching views or getContext after the fragment
                // has been detached. A FAIL status leaves both fields at their layout defaults.
                if (response.getStatus() == HttpActionResponse.Status.OK && isAdded()) {
                    MessageInfoResponse messageInfoResponse = (MessageInfoResponse) response.getObj();

                    if (messageInfoResponse.isConfirmed()) {
                        mDeliveredDate.setText(getDateString(messageInfoResponse.confirmed));
                    }
                    // The read time is shown only when the local read-receipt setting is on, even
                    // if the server reports one.
                    if (messageInfoResponse.isRead() && isReadShowAllowed()) {
                        mReadDate.setText(getDateString(messageInfoResponse.read));
                    }
                }
            }
        }.execute(infoAction);
    }

    private String getDateString(Date date) {
        return DateAndTimeFormater.formatDateAsDateAndTimeSingleLine(getContext(), date);
    }

    public boolean isReadShowAllowed() {
        return VippieApplication.getSettings().isReadReceiptsEnabled();
    }

    /**
     * Describes the history request to HttpRequestAsyncTask: its URL, form body, POST method, auth
     * header, and how the raw reply string becomes an HttpActionResponse.
     */
    class MessageInfoAction implements IHttpAction {
        private static final String TAG = "MessageInfoAction";
        private static final String MESSAGE_DETAILS_LINK = "/history";
        private static final String METHOD = "cm";
        private static final String PARAMETERS = "pm";
        private static final String MSG_ID_PARAM = "mid";
        private static final String RS_PARAM = "rs";

        private final String messageId;
        private final String receiver;

        MessageInfoAction(String messageId, String receiver) {
            this.messageId = messageId;
            this.receiver = receiver;
        }

        @Override
        public String getUrl() {
            // The relative path is turned into a full URI by the servers provider.
            return VippieApplication.getWAServersProvider().createUri(MESSAGE_DETAILS_LINK);
        }

        @Override
        public HttpActionResponse getActionResponse(String obj, Map<String, String> headers) {
            // A JSON object reply gives OK with a MessageInfoResponse. Any other body is read as a
            // numeric error code: for example "401" gives FAIL with 401, and non-numeric text
            // gives FAIL with 999. A date that fails to parse lands in the same fallback.
            try {
                return new HttpActionResponse(HttpActionResponse.Status.OK, new MessageInfoResponse(new JSONObject(obj)));
            } catch (ParseException | JSONException e) {
                try {
                    return new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(obj));
                } catch (NumberFormatException nfe) {
                    return new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
                }
            }
        }

        @Override
        public HttpEntity getRequestBody() {
            try {
                // The form has two fields: cm names the server method, and pm carries the JSON
                // from getRequestParams with keys mid and rs. Both are URL-encoded as UTF-8.
                List<NameValuePair> params = new ArrayList<NameValuePair>(2);
                params.add(new BasicNameValuePair(METHOD, "getMessageInfo"));
                params.add(new BasicNameValuePair(PARAMETERS, getRequestParams().toString()));
                return new UrlEncodedFormEntity(params, "UTF-8");
            } catch (UnsupportedEncodingException | JSONException e) {
                // If the parameters cannot be built or encoded, no entity is returned.
                return null;
            }
        }

        private JSONObject getRequestParams() throws JSONException {
            JSONObject obj = new JSONObject();
            // mid carries the conf id handed to the constructor, not the local row id; rs carries
            // the message's number.
            obj.put(MSG_ID_PARAM, messageId);
            obj.put(RS_PARAM, receiver);
            return obj;
        }

        @Override
        public HttpMethod getHttpMethod() {
            return HttpMethod.POST;
        }

        @Override
        public Map<String, String> getHeaders(Context context) {
            Map<String, String> headers = new HashMap<String, String>();
            Settings settings = VippieApplication.getSettings();
            // Basic credentials are the stored user name and password joined by a colon. NO_WRAP
            // keeps the Base64 text on one line, as a header value needs. getBytes uses the
            // platform default charset.
            headers.put("Authorization",
                    "Basic " + Base64.encodeToString(String.format("%s:%s", settings.getUserName(), settings.getPassword()).getBytes(), Base64.NO_WRAP));
            return headers;
        }
    }

    /**
     * Parsed server reply. Each of st, cf and rd becomes a Date, or null when absent or empty, and
     * the is* methods test for null.
     */
    class MessageInfoResponse {
        public final Date sent;
        public final Date confirmed;
        public final Date read;

        MessageInfoResponse(JSONObject responseObj) throws ParseException {
            this.sent = extractDate(responseObj.optString("st"));
            this.confirmed = extractDate(responseObj.optString("cf"));
            this.read = extractDate(responseObj.optString("rd"));
        }

        public boolean isSend() {
            return sent != null;
        }

        public boolean isConfirmed() {
            return confirmed != null;
        }

        public boolean isRead() {
            return read != null;
        }

        /**
         * Only the first T is replaced by a space before UTC parsing, so a value of the form date
         * T time becomes date space time. A malformed value throws ParseException, which
         * getActionResponse turns into a FAIL.
         */
        private Date extractDate(String string) throws ParseException {
            if (!TextUtils.isEmpty(string)) {
                string = string.replaceFirst("T", " ");
                return DateAndTimeFormater.parseToDateFromUTC(string);
            }
            return null;
        }

        @Override
        public String toString() {
            return "MessageInfoResponse{" +
                    "sent=" + sent +
                    ", confirmed=" + confirmed +
                    ", read=" + read +
                    '}';
        }
    }
}
