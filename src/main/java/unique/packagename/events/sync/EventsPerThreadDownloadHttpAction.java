/*
 * Downloads the stored events of one conversation thread from the server and records the sync
 * progress on the local thread row. A type of "4" selects a group chat, keyed by group id; any
 * other type selects a contact thread, keyed by login and type. getRequestBody sends the thread
 * key and the thread's stored "sdt" value as a form-encoded JSON parameter. getActionResponse
 * turns the returned JSON array into events through several parser chains and writes the newest
 * "sdt" and a finished flag back to the thread. getHeaders removes the Range header inherited from
 * the parent action.
 */
package unique.packagename.events.sync;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.jalvatra.contacts.Contact;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.IEventParser;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.http.HttpActionResponse;

public class EventsPerThreadDownloadHttpAction extends EventsDownloadHttpAction {

	private static final String TAG = "EventPerThreadHtpAction";
	
	private final String mLogin;
	/**
	 * Compared with "4" to choose the group-chat path; otherwise it is bound as th_type in
	 * SELECTION_THREADS.
	 */
	private final String mType;
	/**
	 * Decides whether "sn" is sent as "off" (true) or "on" (false).
	 */
	private final boolean mIsExternal;
	
	/**
	 * Both arguments come from mLogin and mType, in that order.
	 */
	private static final String SELECTION_THREADS = "th_number=? AND th_type=?";

	public EventsPerThreadDownloadHttpAction(String login, Context context,String type, boolean isExternal) {
		super(context, false);
		mLogin = login;
		mType = type;
		mIsExternal = isExternal;
	}
	
	@Override
	public Map<String, String> getHeaders(Context context) {
		
		Map<String, String> headers = super.getHeaders(context);
		
		// The parent's header map is returned with no Range entry, so this request carries none.
		if (headers.containsKey("Range")) {
			headers.remove("Range");
		}
		
		return headers;
	}
	
	@Override
	public HttpActionResponse getActionResponse(String entity, Map<String, String> header) {
		
		String size = "";
		
		try {
			// Any body longer than "[]" is parsed as an array. A body of exactly "[]" goes to the
			// empty branch. Other short bodies such as "{}", and any invalid JSON, end in FAIL.
			if (entity.length() > 2) {
				JSONArray commandToParse = new JSONArray(entity);
				int length = commandToParse.length();

				EventDataMap eventDataList = new EventDataMap();
				
				if (length != 0){
						JSONObject bufferObject;
		
						// The last element's "sdt" becomes the thread's new last modify date. If
						// it lacks "sdt", getString throws and the whole response fails.
						bufferObject = (JSONObject) commandToParse.get(length - 1);
						
						if (mType.equals("4")) {
							Cursor cursor = mContext.getContentResolver().query(ThreadsContract.GroupChatThread.CONTENT_URI,
									ThreadsContract.GroupChatThread.PROJECTION_JOINED_WITH_MEMBER,
									"th_number=?",
									new String[] { mLogin }, null);
	
							if (cursor != null) {
								if (cursor.moveToFirst()) {
									GroupChatThreadData threadData = new GroupChatThreadData(cursor);
									threadData.setLastModifyDate(bufferObject.getString("sdt"));
									// A batch of fewer than 100 events marks the thread finished.
									// For example, 99 events sets the flag, while 100 leaves the
									// thread unfinished.
									if (length < 100) {
										threadData.setSyncFinished(true);
									}
									threadData.save(mContext, false);
								}
								cursor.close();
							}
							
						} else {

							Cursor cursor = mContext.getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI,
									ThreadsContract.DataColumns.PROJECTION,SELECTION_THREADS, 
									new String[] { mLogin, mType }, null);

							if (cursor != null) {
								if (cursor.moveToFirst()) {
									ThreadData threadData = new ThreadData(cursor);
									threadData.setLastModifyDate(bufferObject.getString("sdt"));
									if (length < 100) {
										threadData.setSyncFinished(true);
									}
									threadData.save(mContext, false);
								} 
								cursor.close();
							}
						}
				}

				for (int i = 0; i < length; i++) {
					
					JSONObject json = commandToParse.getJSONObject(i);
					EventData data = null;
					
					// Pre-sync parsers are tried first, and the first one that matches wins.
					for (IEventParser iEventParser : EventFactoryProvider.getPreEventSyncParsers()) {
						if (iEventParser.matchTo(json, false)) {
							data = iEventParser.parse(json, false);
							break;
						}
					}
					
					// A pre-parsed event that is not eligible to save is dropped. An eligible
					// command is stored as it is. Any other eligible event goes on to the SIP
					// sub-parsers below.
					if (data != null) {
						if (data.isEligibleToSave()) {
							if (data.isCommand()) {
								eventDataList.add(data);
								continue;
							}
						} else {
							continue;
						}
					}
					
					// Only JSON that no pre-sync parser matched reaches the regular sync parsers.
					if (data == null) {
						
						for (IEventParser iEventParser : EventFactoryProvider.getEventSyncParsers()) {
							if (iEventParser.matchTo(json, false)) {
								data = iEventParser.parse(json, false);
								break;
							}
						}
						
					} else {
						// The first matching sub-parser wraps the event through its factory, then
						// parses the original message body into the new object.
						for (IEventFactory factory : EventFactoryProvider.getSipFactorySubParsers()) {
							ISipMessageEventParser parser = factory.getParser();
							if (parser.matchTo(json, false)) {
								String body = data.getMessageBody();
								data = factory.newData(data);
								parser.parseBody(data, body, null, false);
								break;
							}
						}
					}
					
					// JSON that no parser matched is logged and skipped, and events not eligible
					// to save are dropped silently.
					if (data == null) {
						Log.e(TAG, "cannot parse json:" + json);
					} else {
						if (data.isEligibleToSave()) {
							eventDataList.add(data);
						}
					}
				}
				
				// For example, "events 0-99/250" splits on "/" into two parts, so size becomes
				// "250". A missing header, or one with any other number of "/" parts, leaves size
				// as "".
				String contentRange = header.get("Content-Range");
				
				if (contentRange != null){
					String [] contentRangeSplitted = header.get("Content-Range").split("/");
					
					if (contentRangeSplitted.length == 2){
						size = contentRangeSplitted[1];
					}
				} 
				return new HttpActionResponse(HttpActionResponse.Status.OK, header, new String[]{size}, eventDataList);
			} 
			else if ("[]".equals(entity)) {
				if (mType.equals("4")) {
					Cursor cursor = mContext.getContentResolver().query(ThreadsContract.GroupChatThread.CONTENT_URI,
							ThreadsContract.GroupChatThread.PROJECTION_JOINED_WITH_MEMBER,
							"th_number=?",
							new String[] { mLogin }, null);
	
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							GroupChatThreadData threadData = new GroupChatThreadData(cursor);
							threadData.setSyncFinished(true);
							threadData.save(mContext, false);
						}
						cursor.close();
					}
						
				} else {
				Cursor cursor = mContext.getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI,
						ThreadsContract.DataColumns.PROJECTION,SELECTION_THREADS, new String[] { mLogin, mType }, null);

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						ThreadData threadData = new ThreadData(cursor);
						threadData.setSyncFinished(true);
						threadData.save(mContext, false);
					} else {
						// fetchByLoginOrPhoneNumberWithoutCache may return no contact or a contact
						// without a phone; the login is used as the number in that case.
						Contact contact = ContactsDAOProvider.getProvider().fetchByLoginOrPhoneNumberWithoutCache(mLogin, "", false);
						String number = (contact != null && contact.getFirstPhone() != null) ? contact.getFirstPhone().getNumber() : mLogin;
						// When no local contact thread exists, a new one is created already
						// finished, with mType parsed as its integer type.
						ThreadData threadData = new ThreadData(mLogin, number, Integer.valueOf(mType));
						threadData.setSyncFinished(true);
						threadData.save(mContext, false);
					}
						cursor.close();
					}
				}
				// A success with an empty result carries no size and no events.
				return new HttpActionResponse(HttpActionResponse.Status.OK, header, null, null);
			}
		} catch (JSONException exception) {
		}

		// Reached after a JSONException, or when a body of two characters or fewer is not "[]".
		return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Failed to fetch data", new IllegalArgumentException());
	}
	
	@Override
	public StringEntity getRequestBody() {
		
		ArrayList<BasicNameValuePair> body;
		
		try {
			body = new ArrayList<>(2);
			// mMethod comes from the parent action and is sent as "cm".
			body.add(new BasicNameValuePair("cm", mMethod));
			JSONObject jobj = new JSONObject();
			
			Cursor cursor;
			
			if (mType.equals("4")) {
				Log.e("PastSynchronization", "download events for group with groupId: " + mLogin);
				cursor = mContext.getContentResolver().query(ThreadsContract.GroupChatThread.CONTENT_URI, ThreadsContract.GroupChatThread.PROJECTION,
						"th_number=?", new String[] { mLogin }, null);
				jobj.put("gid", mLogin);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						// The value at column 7 of the group row is sent as "sdt". When no row
						// exists, "sdt" is omitted.
						jobj.put("sdt", cursor.getString(7));
					}
					cursor.close();
				}
			} else {
				Log.e("PastSynchronization", "download events for contact with login: " + mLogin);
				cursor = mContext.getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI,
						ThreadsContract.DataColumns.PROJECTION,
						SELECTION_THREADS, new String[] { mLogin, mType }, null);
				// "rs" always carries the login; only "sn" depends on mIsExternal.
				if (mIsExternal) {
					jobj.put("sn", "off");
					jobj.put("rs", mLogin);
				} else {
					jobj.put("sn", "on");
					jobj.put("rs", mLogin);
				}
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						jobj.put("sdt", cursor.getString(7));
					}
					cursor.close();
				}
			}
			
			body.add(new BasicNameValuePair("pm", jobj.toString()));
			
			// The form holds two fields, "cm" and "pm", and "pm" is the JSON object as text.
			return new UrlEncodedFormEntity(body, "UTF-8");
		
		} catch (UnsupportedEncodingException | JSONException exception) {
		}
		
		// Returned when encoding or JSON building throws, so callers receive no body.
		return null;
	}
}
