/*
 * Keeps the signed-in user's presence in step with a web presence endpoint and with SIP. Each HTTP
 * call posts a method name and optional JSON parameters, and runs as a task on a LooperExecutor,
 * some under a key with a delay. The buddy list is polled about every five minutes. Conditional
 * headers and an MD5 of the body let it skip unchanged lists, and parsed statuses go to phonebook
 * storage. Single-user last-active lookups go to local file storage and are broadcast as
 * "onPresenceChanged:<user>" intents. A per-URI counter makes only the first receiver registration
 * subscribe over SIP and the last unregistration unsubscribe. open() starts the executor and
 * queues the first requests, and close() cancels the buddy poll and unregisters the receiver.
 */
package unique.packagename.features.presence;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.presence.data.LastActive;
import unique.packagename.features.presence.data.Status;
import unique.packagename.features.profile.IUserProfile;
import unique.packagename.features.profile.IUserProfileEditor;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.http.FastPostHttp;
import unique.packagename.http.FastPostHttp.FullResponse;
import unique.packagename.http.FastPostHttpHeader;
import unique.packagename.http.FastPostHttpUserAuth;
import unique.packagename.rlmi.IRlmiPresenceStorage;
import unique.packagename.rlmi.RlmiFilePresenceStorage;
import unique.packagename.rlmi.RlmiPhonebookPresenceStorage;
import unique.packagename.rlmi.RlmiPresenceManager;
import unique.packagename.service.SipService;
import unique.packagename.sip.PresenceInfo;
import unique.packagename.sip.SipManager;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.LooperExecutor;
import unique.packagename.util.StringUtils;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Implements the SIP presence callbacks. Almost every network call is handed to mExecutor, so the
 * public methods return before the server answers.
 */
public class WebPresenceManager implements ISipPresenceManager{
	private static final String TAG = "WebPresenceManager";
	/**
	 * Key in the account's user data for the MD5 of the last buddy-list body that was processed.
	 */
	private static final String PRESENCE_LAST_MD5_HASH = "presence_hash";
	/**
	 * Account user-data key holding the server's Date header from the last successful buddy poll.
	 * It is sent back as If-Modified-Since.
	 */
	private static final String ACC_PRESENCE_LAST_DATE = "pres_last_date";
	/**
	 * Account user-data key holding the presence expiry as epoch milliseconds, in string form.
	 */
	private static final String ACC_PRESENCE_EXPIRE = "pres_expire";
	private static final String SUFIX_URL = "/presence";
	/**
	 * Form field names: "m" carries the remote method name and "pm" the JSON parameters.
	 */
	private static final String METHOD = "m";
	private static final String PARAMETERS = "pm";
	private static final String SET_LAST_ACTIVE = "setLastActive";
	private static final String GET_LAST_ACTIVE = "getLastActive";
	private static final String GET_BUDDY_STATUS = "getBuddyStatus";
	private static final String SET_STATUS = "setStatus";
	private static final String SET_TEXT_STATUS = "setTextStatus";
	private static final String GET_SETTINGS = "getSettings"; 
	private static final String SET_SETTINGS = "setSettings"; 

	/**
	 * Keys used inside the "pm" JSON object.
	 */
	private static final String STATUS = "s";
	private static final String LOGIN = "l";
	private static final String TEXT_STATUS = "ts";

	/**
	 * When "true", the next buddy poll leaves out If-Modified-Since so that the full list comes
	 * back. It is reset to false once a response carries a Date.
	 */
	public static final String ACC_HAS_NEW_CONTACTS = "has_new_contacts";
	/**
	 * Filled by getBuddyList and read by getPresenceInfo.
	 */
	private IRlmiPresenceStorage mPhoneBookPresenceStorage;
	/**
	 * Filled by last-active lookups and read when a second receiver subscribes to a URI that
	 * already has a subscription.
	 */
	private IRlmiPresenceStorage mLocalPresenceStorage;

	/**
	 * The key passed with a task, for example GET_BUDDY_STATUS, is what lets close() cancel the
	 * pending buddy poll.
	 */
	private LooperExecutor mExecutor = new LooperExecutor();
	/**
	 * Number of registered change receivers per URI. It is touched only from
	 * register/unRegisterPresenceChangedReceiver and has no locking of its own.
	 */
	private Map<SipUri, Integer> mSubscribers = new HashMap<SipUri, Integer>();

	private SettingsPrivacyListener mSettingsPrivacyListener;

  

	/**
	 * On the SIP presence action, it takes the URI from the EXTRA_URI extra and queues a
	 * last-active lookup for its user part. That lookup ends in a notifyActiveChanged broadcast.
	 */
	private BroadcastReceiver mPresenceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.dalromex.whizxpress.SIP_PRESENCE".equals(action)){
					try {
						final SipUri uri= SipUri.parse(intent.getStringExtra("EXTRA_URI"));
						sendGetLastActive(uri.getUser());
					} catch (JSONException e) {
						Log.e(TAG, "Problem sending web presence refresh action", e);
					}

			}
		}

	};
	/**
	 * Used for receiver registration, the permission check, AccountManager lookups and broadcasts.
	 */
	private Context context;
  
  
	/**
	 * Only builds the two storages. Nothing is sent and no receiver is registered until open() or
	 * onOpen().
	 */
	public WebPresenceManager(Context contex){
	    context=contex;
		mPhoneBookPresenceStorage = new RlmiPhonebookPresenceStorage(context);
		mLocalPresenceStorage = new RlmiFilePresenceStorage(context);
	}

	/**
	 * Same request without extra HTTP headers.
	 */
	private FullResponse sendRequest(String method, JSONObject parameters) {
		return sendRequest(method, parameters, null);
	}

	/**
	 * Blocks on the network, so each caller in this class runs it inside an executor task. The
	 * form always has "m", and has "pm" only when parameters are given. The target is the presence
	 * path built by the servers provider.
	 */
	private FullResponse sendRequest(String method, JSONObject parameters, List<FastPostHttpHeader> headers) {
		final FastPostHttpUserAuth request = new FastPostHttpUserAuth();
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair(METHOD, method));
		if (parameters != null) {
			nameValuePairs.add(new BasicNameValuePair(PARAMETERS, parameters.toString()));
		}

		final FullResponse fullResponse = request.requestFullResponse(nameValuePairs,
				VippieApplication.getWAServersProvider().createUri(SUFIX_URL), headers);
		return fullResponse;
	}


	/**
	 * Posts setLastActive with no parameters. It is queued under its own key with a 4000 ms delay.
	 */
	private void sendSetLastActive() {
		mExecutor.execute(SET_LAST_ACTIVE, 4000, new Runnable() {
			public void run() {
				final FullResponse fullResponse = sendRequest(SET_LAST_ACTIVE, null);
				Log.d(TAG,"method:" + SET_LAST_ACTIVE + " response:" + fullResponse.response);
			}
		});
		
	}

	private void sendGetLastActive(final String login) throws JSONException {
		sendGetLastActive(login, null);
	}

	/**
	 * Sends {"l": login}. A successful reply is parsed into a LastActive, stored in local storage
	 * under the login, and broadcast. If the reply fails to parse, nothing is stored and nothing
	 * is broadcast.
	 */
	private void sendGetLastActive(final String login, final List<FastPostHttpHeader> headers) throws JSONException {
		final JSONObject params = new JSONObject();
		params.put(LOGIN, login);
		try {
			mExecutor.execute(GET_LAST_ACTIVE, 1000, new Runnable() {
				public void run() {
					final FullResponse fullResponse = sendRequest(GET_LAST_ACTIVE, params, headers);
					Log.d(TAG,"method:" + GET_LAST_ACTIVE + " response:" + fullResponse.response);
					try {
						final LastActive lastActive = new LastActive(new JSONObject(fullResponse.response));
						final Map<String, PresenceInfo> presenceInfos = new HashMap<String, PresenceInfo>();
						presenceInfos.put(login, lastActive);
						mLocalPresenceStorage.storePresenceInfo(presenceInfos);

						notifyActiveChanged(login, lastActive.getPresenceStatus(), lastActive.getPresenceTimestamp());
					} catch (JSONException e) {}
					catch (ParseException e) {}
				}
			});
		} catch (Exception e) {
			Log.w("WebPresence", e);
		}
	}

	/**
	 * Maps profile codes to server words: 2 becomes "online", 4 "away" and 5 "busy". Every other
	 * code, for example 3, is sent as "logged out".
	 */
	private void sendSetStatus(int presenceStatus) {
		try {
			final JSONObject params = new JSONObject();
			switch (presenceStatus) {
				case 2:
					params.put(STATUS, "online");
					break;
				case 4:
					params.put(STATUS, "away");
					break;
				case 5:
					params.put(STATUS, "busy");
					break;
				default:
					params.put(STATUS, "logged out");
					break;
			}
			// Queued without a key or delay, unlike the last-active and buddy requests.
			mExecutor.execute(new Runnable() {
				public void run() {
					final FullResponse fullResponse = sendRequest(SET_STATUS, params);
					Log.d(TAG,"method:" + SET_STATUS + " response:" + fullResponse.response);
				}
			});
		} catch (JSONException e) {
			Log.e(TAG, "Cannot parse json", e);
			return;
		}
	}

	/**
	 * Queues setTextStatus with {"ts": textStatus}. Failures while building or queuing the request
	 * are only logged.
	 */
	private void sendSetTextStatus(final String textStatus) {
		try {
			final JSONObject params = new JSONObject();
			params.put(TEXT_STATUS, textStatus);
			mExecutor.execute(new Runnable() {
				public void run() {
					final FullResponse fullResponse = sendRequest(SET_TEXT_STATUS, params);
					Log.d(TAG,"method:" + SET_TEXT_STATUS + " response:" + fullResponse.response);
				}
			});
		} catch (Exception e) {
			Log.w("WebPresence", e);
		}
	}

	/**
	 * Without READ_CONTACTS nothing is queued, so no five-minute poll starts from this call.
	 */
	private void sendGetBuddyListStatus() {
		// check if we have permission to read phone contacts
		final int permission = context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS);
		if(permission != PackageManager.PERMISSION_GRANTED){
			// we don't have permission to read contacts, there is no reason to send this request
			return;
		}


	   	// The first poll runs 3000 ms after the request and then keeps rescheduling itself.
	   	mExecutor.execute(GET_BUDDY_STATUS, 3000, new Runnable() {
			public void run() {
				getBuddyList();
			}
		});
	}

	/**
	 * Runs on the executor. Every return path, and the normal end, queues the next poll 5 minutes
	 * later (1000*60*5 = 300000 ms) under GET_BUDDY_STATUS. Steps run in order: pick conditional
	 * headers, check the HTTP status, save Date/Expires, skip an empty or unchanged body, then
	 * parse and store.
	 */
	private void getBuddyList() {
		final AccountManager accountManager = AccountManager.get(context);
		final Account account = Authenticator.getAccount(context);
		if (accountManager == null || account == null) {
			// something wrong with account - we shouldn't request buddy list
			mExecutor.execute(GET_BUDDY_STATUS, 1000 * 60 * 5, new Runnable() {
				public void run() {
					getBuddyList();
				}
			});
			return;
		}
		
		final List<FastPostHttpHeader> headers = new ArrayList<FastPostHttpHeader>();
		// getUserData returns null when the key is missing, and parseBoolean(null) is false.
		final boolean hasNewContacts = Boolean.parseBoolean(accountManager.getUserData(account, ACC_HAS_NEW_CONTACTS));
		final String lastCheckDate = accountManager.getUserData(account, ACC_PRESENCE_LAST_DATE);
		// The header is sent only when an earlier Date was saved and no new contacts are flagged.
		// Otherwise the server must return the full list.
		if (!TextUtils.isEmpty(lastCheckDate) && !hasNewContacts) {
			headers.add(new FastPostHttpHeader("If-Modified-Since", lastCheckDate));
		}
		final FastPostHttp.FullResponse fullResponse = sendRequest(GET_BUDDY_STATUS, null, headers);
		// Any status other than 200, including a 304 answer to If-Modified-Since, just waits for
		// the next poll.
		if (fullResponse.httpResponse != 200) {
			Log.w(TAG, "get buddy list wrong response status:" + fullResponse.httpResponse);
			mExecutor.execute(GET_BUDDY_STATUS, 1000 * 60 * 5, new Runnable() {
				public void run() {
					getBuddyList();
				}
			});
			return;
		}
		Log.d(TAG, "get buddy list lastCheckDate:" + lastCheckDate + "|date:" + fullResponse.date + "|expires:"
				+ fullResponse.expires);
		// The saved Date becomes the next If-Modified-Since. Clearing the new-contacts flag here
		// means a later poll can be conditional again.
		if (!TextUtils.isEmpty(fullResponse.date)) {
			accountManager.setUserData(account, ACC_PRESENCE_LAST_DATE, fullResponse.date);
			accountManager.setUserData(account, ACC_HAS_NEW_CONTACTS, Boolean.toString(false));
		}
		// An Expires of "-1" or an empty one is not stored.
		if (!TextUtils.isEmpty(fullResponse.expires) && !"-1".equals(fullResponse.expires)) {
			saveExpireDate(accountManager, account, fullResponse.expires);
		}
		if (TextUtils.isEmpty(fullResponse.response)) {
			mExecutor.execute(GET_BUDDY_STATUS, 1000 * 60 * 5, new Runnable() {
				public void run() {
					getBuddyList();
				}
			});
			return;
		}
		
		final String prevHash = accountManager.getUserData(account, PRESENCE_LAST_MD5_HASH);
		final String nextHash = StringUtils.md5(fullResponse.response);
		// An identical body to the last processed one is skipped. The stored hash is only compared
		// when it is not empty.
		if (!StringUtils.isNullOrEmpty(prevHash) && prevHash.equals(nextHash)) {
			mExecutor.execute(GET_BUDDY_STATUS, 1000 * 60 * 5, new Runnable() {
				public void run() {
					getBuddyList();
				}
			});
			return;
		}
		Log.d(TAG, "get buddy response: " + fullResponse.response);

		// The hash is stored before parsing. A body that then fails to parse is still treated as
		// seen, and is skipped on later polls.
		accountManager.setUserData(account, PRESENCE_LAST_MD5_HASH, nextHash);
		
		try {
			final JSONArray jsonListOfBuddies = new JSONArray(fullResponse.response);
			// Each entry is stored by login. The entry whose login matches the user's own profile
			// also updates that profile's presence text, avatar timestamp and video fields, then
			// commits.
			final String myProfileLogin = UserProfileProvider.getMyProfile().getLogin();
			final Map<String, PresenceInfo> buddyList = new HashMap<String, PresenceInfo>();
			for (int i = 0; i < jsonListOfBuddies.length(); i++) {
				final Status status = new Status(jsonListOfBuddies.getJSONObject(i));
				buddyList.put(status.login, status);
				if(myProfileLogin.equals(status.login)){
					final IUserProfileEditor editor = UserProfileProvider.getMyProfile().edit();
					editor.setPresenceText(status.getPresenceText());
					editor.setAvatarTimestamp(status.avatarLastChange);
					updateMyProfileVideo(editor, status);
					
					editor.commitAndNotify(context);
				}
			}
			// The whole batch is stored in one call after the loop.
			mPhoneBookPresenceStorage.storePresenceInfo(buddyList);
		} catch (JSONException e) {
		}

		mExecutor.execute(GET_BUDDY_STATUS, 1000 * 60 * 5, new Runnable() {
			public void run() {
				getBuddyList();
			}
		});
	}
	
	/**
	 * Does something only when the server's video timestamp differs from the local one. It deletes
	 * the local video file, evicts both the server thumbnail URL and the local file URL from the
	 * image cache, and records the server timestamp. The file ID is the user's login when the
	 * server reports a video, otherwise "". The caller commits the editor.
	 */
	private void updateMyProfileVideo(IUserProfileEditor editor, Status status) {
		final IUserProfile profile = UserProfileProvider.getMyProfile();
		final long videoLastChangeTimeStamp = profile.getVideoTimestamp();
		final long serverVideoLastChangeTimeStamp = status.getVideoProfileLastChange();
		
		if(videoLastChangeTimeStamp != serverVideoLastChangeTimeStamp){
			// remove cache
			final String userLogin = VippieApplication.getSettings().getUserName();
			final String videoImageThumbnailUrl = new StringBuilder(VippieApplication.getWAServersProvider()
					.createUri("avatar/video/thumbnail")).append("/").append(userLogin).toString();
			final File videoAvatarFile = new File(profile.getVideoUri());
			if(videoAvatarFile.exists()){
				videoAvatarFile.delete();
			}
			final String videoUrl = "file:/" + AvatarManager.getFileContactVideo(userLogin).getPath();
			AppImageLoader.getInstance().removeFromCache(videoImageThumbnailUrl);
			AppImageLoader.getInstance().removeFromCache(videoUrl);
			editor.setProfileVideoTimestamp(serverVideoLastChangeTimeStamp);
			if(status.hasVideoProfile){
				editor.setVideoFileID(userLogin);
			}else{
				editor.setVideoFileID("");
			}

		}
		
	}

	/**
	 * try to convert expire to date. If the parsed expire is already in the
	 * past then set default expire equal 5 min
	 */
	private void saveExpireDate(final AccountManager accountManager, final Account account, final String expires) {
		try {
			// The stored value is epoch milliseconds. If the parsed date is already earlier than
			// now, now plus 5 minutes is stored instead. An unparseable string leaves the previous
			// value untouched.
			final Date date = DateAndTimeFormater.parseToDateFromUTC(expires);
			// an expiration in the past is invalid
			if (date.before(Calendar.getInstance().getTime())) {
				Log.w(TAG, "Wrong expiration time. Set expiration to 5 minutes by default");
				final Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.MINUTE, 5);// for 5 min.
				accountManager.setUserData(account, ACC_PRESENCE_EXPIRE, Long.toString(calendar.getTimeInMillis()));
			} else {
				accountManager.setUserData(account, ACC_PRESENCE_EXPIRE, Long.toString(date.getTime()));
			}
		} catch (ParseException e) {
			Log.e(TAG, "ParseException", e);
		} 
	}
	
	/**
	 * Returns false only when a stored expiry parses as a long and is later than now. A missing,
	 * malformed or past value counts as expired.
	 */
	private boolean isLastCheckExpired(final AccountManager accountManager, final Account account){
		final String expires = accountManager.getUserData(account, ACC_PRESENCE_EXPIRE);
		if(!TextUtils.isEmpty(expires)){
			try {
				final Date expireDate = new Date(Long.parseLong(expires)); 
				if(expireDate.after(Calendar.getInstance().getTime())){
					return false;
				}
			} catch (NumberFormatException e) {

				Log.w(TAG, "Wrong expiration time. Return isLastCheckExpired as true");
			}
		}
		return true;
	}

	@Override
	public void onAccounts(ISipManager sipManager) {
	}

	/**
	 * A contact change triggers a buddy poll, still subject to the permission check.
	 */
	@Override
	public void onContacsChanged() {
		sendGetBuddyListStatus();
	}


	/**
	 * Registers the shared receiver for two presence actions. Registration errors are logged and
	 * do not stop the open.
	 */
	@Override
	public void onOpen(ISipManager sipManager) {
	    
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dalromex.whizxpress.SIP_PRESENCE");
		intentFilter.addAction("com.dalromex.whizxpress.SIP_PRESENCE_NOTIFY");
    	try{
    	    context.registerReceiver(mPresenceReceiver,new IntentFilter(intentFilter));
    	}catch(Exception e){
	    	Log.w(TAG, "Error registering presenceReceiver for presences- already registered?" + e);
		}

    	
	}

	@Override
	public void onReady(ISipManager sipManager) {
	
		
	}

	/**
	 * Only unregisters the receiver. It does not post last-active or cancel the buddy poll, unlike
	 * close().
	 */
	@Override
	public void onClose(ISipManager sipManager) {
    	release();

	}

	@Override
	public void onRegistrationStarted(ISipManager sipManager) {
		
	}

	/**
	 * Publishes only when registration moves into 200. For example, 401 to 200 publishes, and 200
	 * to 200 does not.
	 */
	@Override
	public void onRegistrationResult(ISipManager sipManager, int statusCode, int previousCode,
			String reason) {
		if(previousCode != statusCode && statusCode == 200){
			publishMyPresence();
		}
		
	}

	/**
	 * Static and synchronous. It is called only from PublishMyPresenceTask on the executor, and
	 * any exception is logged.
	 */
	private static void publishMyPresenceBlocking(int presenceStatus, String presenceText) {
		try {
			SipService.publishMyPresence(presenceStatus, presenceText);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	/**
	 * get presence info from phonebook presence storage.
	 */
	@Override
	public PresenceInfo getPresenceInfo(final SipUri sipUri, final long delayedAfter) {
		// A null URI gets the shared RlmiPresenceManager.NULL_PRESENCE_INFO. Otherwise the user
		// part is looked up in the phonebook storage.
		if(sipUri == null){
			return getNullPresenceInfo();
		}
		
		return mPhoneBookPresenceStorage.getPresenceInfo(sipUri.getUser(), delayedAfter);
	}

	@Override
	public void refreshAllPresences() {
		sendGetBuddyListStatus();
		
	}

	@Override
	public void addPresenceListener(ISipPresenceListener presenceListener) {
		if(presenceListener == null){
			return;
		}
		
		
	}

	@Override
	public void removePresenceListener(ISipPresenceListener presenceListener) {
		if(presenceListener == null){
			return;
		}
		
	}

	/**
	 * The filter action "onPresenceChanged:<user>" is exactly the action that notifyActiveChanged
	 * broadcasts. sipUri must not be null.
	 */
	@Override
	public void registerPresenceChangedReceiver(final Context context, final SipUri sipUri,
			long delayedAfter, BroadcastReceiver receiver) {
		Log.d(TAG, "registerPresenceChangedReceiver on uri:" + sipUri);
		context.registerReceiver(receiver, new IntentFilter("onPresenceChanged" + ":"
				+ sipUri.getUser()));
		subscribe(sipUri, delayedAfter);
	}

	/**
	 * Unregisters the receiver first, then lowers the SIP subscription count for the URI.
	 */
	@Override
	public void unRegisterPresenceChangedReceiver(final Context context, final SipUri sipUri,
			BroadcastReceiver receiver) {
		Log.d(TAG, "unregisterPresenceChangedReceiver from uri:" + sipUri);
		context.unregisterReceiver(receiver);
		unSubscribe(sipUri);

	}

	/**
	 * Only the SIP publish. No setStatus or setTextStatus HTTP call is made.
	 */
	@Override
	public void publishMyPresence() {
		publishMyPresence(false, false);
		
	}
	
	/**
	 * Reads the current profile once. The optional HTTP calls and the SIP publish are each queued
	 * as separate executor tasks.
	 */
	@Override
    public void publishMyPresence(boolean sendSetStatus,boolean sendSetTextStatus) {
	    IUserProfile userProfile = UserProfileProvider.getMyProfile();
	    if(sendSetStatus){
	        sendSetStatus(userProfile.getPresenceStatus());
	    }
	    if(sendSetTextStatus){
            sendSetTextStatus(userProfile.getPresenceText());
        }
	    publishMyPresence(userProfile.getPresenceStatus(), userProfile.getPresenceText());
    }

	private void publishMyPresence(int presenceStatus, String presenceText) {
		mExecutor.execute(new PublishMyPresenceTask(presenceStatus, presenceText));

	}
	
	/**
	 * Static, so it keeps only the two values captured when it was created, not the manager.
	 */
	static class PublishMyPresenceTask implements Runnable {
		private int mPresenceStatus;
		private String mPresenceText;

		public PublishMyPresenceTask(int presenceStatus, String presenceText) {
			mPresenceStatus = presenceStatus;
			mPresenceText = presenceText;
		}

		@Override
		public void run() {
			publishMyPresenceBlocking(mPresenceStatus, mPresenceText);
		}

	}

	private PresenceInfo getNullPresenceInfo() {
		return RlmiPresenceManager.NULL_PRESENCE_INFO;
	}

	/**
	 * Starts the executor, then queues a last-active post and a buddy poll, then registers the
	 * receiver for the presence action.
	 */
	@Override
	public void open() {
		mExecutor.requestStart();
		sendSetLastActive();
		sendGetBuddyListStatus();
		init();

	}
	
	/**
	 * Synchronized with release(), so registering and unregistering the shared receiver never run
	 * at the same time on this object.
	 */
	private synchronized void init(){
    	try {
    	    context.registerReceiver(mPresenceReceiver, new IntentFilter("com.dalromex.whizxpress.SIP_PRESENCE"));        
    	}catch(Exception e){
	       Log.w(TAG, "Error registering presenceReceiver for presences- already registered?" + e);
	    }
	}

	@Override
	public void close() {
		sendSetLastActive();
		// The buddy poll stops here; open() schedules it again.
		mExecutor.cancel(GET_BUDDY_STATUS);
		release();

	}

	/**
	 * setPackage limits delivery to this app. The timestamp extra is added only when it is
	 * positive, so for 0 receivers find no timestamp extra.
	 */
	private void notifyActiveChanged(final String userName, final int presenceStatus, final long presenceTimestamp) {
		Log.d(TAG, "notifyActiveChanged:" + userName + " status:" + presenceStatus + " timestamp:" + presenceTimestamp);
		final Intent intent = new Intent("onPresenceChanged" + ":" + userName);
		intent.setPackage(context.getPackageName());
		intent.putExtra("onPresenceChangedStatusExtra", presenceStatus);
		if (presenceTimestamp > 0) {
			intent.putExtra("onPresenceChangedTimestampExtra", presenceTimestamp);
		}
		context.sendBroadcast(intent);
	}

	
	/**
	 * we subscribe on sip user only when UI
	 * subscribe on presence of some user.
	 */
	private void subscribe(final SipUri sipUri, final long delayedAfter) {
		// Example: the first receiver for a URI finds count 0, queues a SIP subscribe and stores
		// 1. A second receiver raises the count to 2 and gets an immediate broadcast from local
		// storage instead of a new subscription.
		int subscriberCount = 0;
		// if some other receiver already register that this sip user
		final Integer value = mSubscribers.get(sipUri);
		if (value != null) {
			subscriberCount = value;
		}

		if (subscriberCount == 0) {
			mExecutor.execute(new SubscribeForUserPresenceTask(sipUri, true));
			mSubscribers.put(sipUri, 1);
		} else {
			mSubscribers.put(sipUri, subscriberCount + 1);
			final PresenceInfo presenceInfo = mLocalPresenceStorage.getPresenceInfo(sipUri.getUser(), delayedAfter);
			notifyActiveChanged(sipUri.getUser(), presenceInfo.getPresenceStatus(), presenceInfo.getPresenceTimestamp());
		}

	}

	/**
	 * we unsubscribe on sip user only when UI
	 * unsubscribe from presence of some user.
	 */
	private void unSubscribe(final SipUri sipUri) {
		// Example: a count of 3 drops to 2 with no SIP call. A count of 1 queues a SIP unsubscribe
		// and removes the entry. A missing entry does nothing.
		int subscriberCount = 0;
		// if some other receiver already register that this sip user
		final Integer value = mSubscribers.get(sipUri);
		if (value != null) {
			subscriberCount = value;
		}
		if (subscriberCount > 1) {
			mSubscribers.put(sipUri, subscriberCount - 1);
			return;
		}

		if (subscriberCount == 1) {
			mExecutor.execute(new SubscribeForUserPresenceTask(sipUri, false));
			mSubscribers.remove(sipUri);
			return;
		}

	}

	/**
	 * Inner class, run on the executor. A task with a null URI does nothing.
	 */
	class SubscribeForUserPresenceTask implements Runnable {
		private SipUri mUri;
		private boolean mSubscribe;

		public SubscribeForUserPresenceTask(SipUri uri, boolean subscribe) {
			mUri = uri;
			mSubscribe = subscribe;
		}

		@Override
		public void run() {
			if (mUri != null) {
				subscribe(mUri);
			}
		}

		/**
		 * When the SIP call fails and SipManager has no service, it asks SipManager to register.
		 * The subscription itself is not queued again.
		 */
		private void subscribe(final SipUri sipUri) {
			if (mSubscribe) {
				Log.d(TAG, String.format("subscribing presence for uri: %s", sipUri));
			} else {
				Log.d(TAG, String.format("unSubscribing presence from uri: %s", sipUri));
			}
			try {
				SipService.subscribeForPresence(sipUri, mSubscribe);
			} catch (Exception e) {
				Log.w(TAG, "Error while subscribing for presence: ", e);
				if (SipManager.getService() == null) {
					try {
						SipManager.getInstance().register();
					} catch (ISipManager.SipManagerException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Unregistering a receiver that is not registered throws on Android. That exception is logged
	 * here, so release() can be called more than once.
	 */
	private synchronized void release(){
		try {
			context.unregisterReceiver(mPresenceReceiver);
		} catch (Exception e) {
			Log.w(TAG,"Unregistering presence receiver");  
		}	    
		
	}
    
    /**
     * Holds one listener. A new call replaces the previous one, and null turns the settings
     * callbacks off.
     */
    @Override
    public void setSettingsPrivacyListener(SettingsPrivacyListener listener){
		mSettingsPrivacyListener = listener;
    }

	/**
	 * These helpers skip the callback when no listener is set. They run on the executor thread,
	 * except for the queuing-failure paths.
	 */
	private void handleGetSettingsPrivacyResponse(final Privacy privacy){
		if (null != mSettingsPrivacyListener){
			mSettingsPrivacyListener.handleGetResponse(privacy);
		}
	}
	private void onErrorSettingsPrivacy(final FullResponse fullResponse){
		if (null != mSettingsPrivacyListener){
			mSettingsPrivacyListener.onError(fullResponse);
		}
	}

	private void handleSendSettingsPrivacyResponseSuccessful(){
		if (null != mSettingsPrivacyListener){
			mSettingsPrivacyListener.handleSendResponseSuccessful();
		}
	}


    /**
     * Gson turns the Privacy object into JSON, which is wrapped as the "pm" parameters of
     * setSettings. Status 200 reports success. Any other status passes the full response to
     * onError.
     */
    @Override 
    public void sendSettingsPrivacy(Privacy privacy) {
        try {
		    final JSONObject params = new JSONObject(new GsonBuilder().create().toJson(privacy));
		    mExecutor.execute(new Runnable() {
				public void run() {
					final FullResponse fullResponse = sendRequest(SET_SETTINGS, params);
					if (fullResponse.httpResponse == 200){
					    handleSendSettingsPrivacyResponseSuccessful();
					} else {
					    onErrorSettingsPrivacy(fullResponse);
					}
					Log.d(TAG, "WebPresence: " + SET_SETTINGS + " response: " + fullResponse.response);
				}
			});
		} catch (Exception e) {
			Log.w("WebPresence", e);
			// When serialization or queuing fails, listeners get an empty response instead of the
			// server's.
			onErrorSettingsPrivacy(FullResponse.getEmptyResponse());
		}
    }

    /**
     * On status 200 the body is read by Gson into Privacy and handed to the listener. Any other
     * status goes to onError.
     */
    @Override
    public void getSettingsPrivacy() {
        try {
			mExecutor.execute(new Runnable() {
				public void run() {
				    final FullResponse fullResponse = sendRequest(GET_SETTINGS, null);
					if (fullResponse.httpResponse == 200){
					    Privacy privacy = new GsonBuilder().create().fromJson(fullResponse.response, Privacy.class);
					    handleGetSettingsPrivacyResponse(privacy);
					} else {
					    onErrorSettingsPrivacy(fullResponse);
					}
					Log.d(TAG, "WebPresence: " + GET_SETTINGS + " response: " + fullResponse.response);
				}
			});
		} catch (Exception e) {
			Log.w("WebPresence", e);
			onErrorSettingsPrivacy(FullResponse.getEmptyResponse());
		}
    }
    
	/**
	 * Callbacks arrive on the executor thread after a request completes. onError can also arrive
	 * on the calling thread when queuing fails.
	 */
	public interface SettingsPrivacyListener {
		public void handleGetResponse(final Privacy privacy);
		public void handleSendResponseSuccessful();
		public void onError(final FullResponse fullResponse);
	}	



	/**
	 * Fires a buddy poll, a last-active post, a last-active lookup for one fixed login and a text
	 * status update.
	 */
	public void test() {
		sendGetBuddyListStatus();
		sendSetLastActive();
		
		try {
			sendGetLastActive("1000005");
			sendSetTextStatus("test adam nowak teraz dziala");
		} catch (JSONException e) {
			Log.e(TAG, "Problem sending w pweb presence action", e);
		}		
		
	}
		

	
	
}
