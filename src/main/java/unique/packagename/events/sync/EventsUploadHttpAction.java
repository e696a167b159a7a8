/*
 * Builds and sends one POST request that reports local flag changes on events and threads to the
 * server. The constructor turns an EventsIdCollector into a single JSON object.
 * prepareJSonForEvents adds the delete, star and unstar id lists, and prepareJSonForThreads adds
 * added and removed threads, split into local and global ids. getRequestBody serialises that
 * object, getHeaders adds Basic credentials and a JSON content type, and getActionResponse reports
 * success for any reply.
 */
package unique.packagename.events.sync;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.ResellerHttpAuthorizationHelper;

public class EventsUploadHttpAction implements IHttpAction {

	private static final String TAG = "EventsUploadHttpA";

	/**
	 * Assigned only after both prepare steps finish without a JSONException.
	 */
	private JSONObject objToSend;

	public EventsUploadHttpAction(final EventsIdCollector idCollector){
		JSONObject obj = new JSONObject();
		try {
			prepareJSonForEvents(idCollector,obj);
			prepareJSonForThreads(idCollector, obj);
			objToSend = obj;
		} catch (JSONException e) {
			Log.e(TAG,"",e);
		}
	}


	/**
	 * Adds one entry per non-empty id list, each shaped {"ids":[...]}, so a collector with all
	 * three lists empty adds nothing here; two ids to delete, a and b, give "d":{"ids":["a","b"]}.
	 */
	private void prepareJSonForEvents(final EventsIdCollector idCollector,JSONObject objToSend) throws JSONException{
		JSONObject obj;
		//delete
		if (!idCollector.idsToDelete.isEmpty())
		{
			obj = new JSONObject().put("ids", new JSONArray(idCollector.idsToDelete));
			objToSend.put("d",obj);
		}
		//starred
		if (!idCollector.idsToStarred.isEmpty())
		{
			obj = new JSONObject().put("ids", new JSONArray(idCollector.idsToStarred));
			objToSend.put("s",obj);
		}
		//remove starred
		if (!idCollector.idsToUnStarred.isEmpty())
		{
			obj = new JSONObject().put("ids", new JSONArray(idCollector.idsToUnStarred));
			objToSend.put("us",obj);
		}
	}

	private void prepareJSonForThreads(final EventsIdCollector idCollector,JSONObject objToSend) throws JSONException{
		if(!idCollector.thItems.isEmpty()) {
			List<String> addedTh = new ArrayList<String>();
			List<String> deletedTh = new ArrayList<String>();
			List<Long> addedGlobalTh = new ArrayList<Long>();
			List<Long> deletedGlobalTh = new ArrayList<Long>();

			// Global ids are parsed with Long.parseLong, so a non-numeric idStr throws
			// NumberFormatException out of the constructor; any action other than 1 is treated as
			// a removal.
			for (EventsIdCollector.Item item : idCollector.thItems) {
				// type 4: global thread, action 1: added
				if (item.type == 4) {
					if (item.action == 1) {
						addedGlobalTh.add(Long.parseLong(item.idStr));
					} else {
						deletedGlobalTh.add(Long.parseLong(item.idStr));
					}
				} else {
					if (item.action == 1) {
						addedTh.add(item.idStr);
					} else {
						deletedTh.add(item.idStr);
					}
				}
			}
			//added threads
			if (!addedTh.isEmpty() || !addedGlobalTh.isEmpty()) {
				JSONObject oobj = new JSONObject();
				if (!addedTh.isEmpty()) {
					oobj.put("thl", new JSONArray(addedTh));
				}
				if (!addedGlobalTh.isEmpty()) {
					oobj.put("thg", new JSONArray(addedGlobalTh));
				}
				objToSend.put("a", oobj);
			}

			//removed threads
			if (!deletedTh.isEmpty()|| !deletedGlobalTh.isEmpty()) {
				JSONObject oobj = new JSONObject();
				if (!deletedTh.isEmpty()) {
					oobj.put("thl", new JSONArray(deletedTh));
				}
				if (!deletedGlobalTh.isEmpty()) {
					oobj.put("thg", new JSONArray(deletedGlobalTh));
				}
				objToSend.put("ua", oobj);
			}
		}
	}


	@Override
	public String getUrl() {
		String url = VippieApplication.getWAServersProvider().createUri("/v2/history/events/flags");
		return url;
	}

	@Override
	public HttpActionResponse getActionResponse(String response, Map<String,String> headers) {
		// The reply body and headers are ignored; every reply passed here is reported as OK with
		// no message.
		return new HttpActionResponse(HttpActionResponse.Status.OK, null);
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public StringEntity getRequestBody() {
		try {
			// StringEntity built without a charset encodes the JSON text with its default charset.
			return new StringEntity(objToSend.toString());
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG,"",e);
		}
		return null;
	}

	@Override
	public Map<String, String> getHeaders(Context context) {

		Map<String, String> headers = new HashMap<String, String>();

		//===CHECKSTYLE:OFF
		Settings settings = VippieApplication.getSettings();
		// Basic authentication from the stored user name and password joined by a colon; NO_WRAP
		// keeps the Base64 text on one line so the header value has no line breaks.
		String base64 = Base64.encodeToString(String.format("%s:%s", settings.getUserName(), settings.getPassword()).getBytes(), Base64.NO_WRAP);
		headers.put("Authorization", "Basic " + base64);
		headers.put("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
		// The body is the JSON object from the constructor, so the server is told to read it as
		// JSON.
		headers.put("Content-Type", "application/json");
		//===CHECKSTYLE:ON

		return headers;
	}

}
