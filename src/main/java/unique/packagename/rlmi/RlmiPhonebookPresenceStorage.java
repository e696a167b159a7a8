/*
 * Mirrors buddy presence into the Android contacts provider and brings avatar photos into the
 * app's synced raw contacts. Reads translate the provider's presence for a contact id, or for the
 * StatusUpdates row matching a login, into PresenceInfo codes. storePresenceInfo first builds
 * StatusUpdates rows for logins that own a raw contact, then bulk-inserts them on a background
 * thread. When contact sync and WRITE_CONTACTS allow, it then finds photo rows to refresh and
 * contacts needing a first photo. It downloads each avatar and writes it through a shared,
 * periodically flushed BatchOperation. release does nothing.
 */
package unique.packagename.rlmi;

import android.Manifest;
import android.accounts.Account;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.StatusUpdates;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.jalvatra.contacts.ContactForSync;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;
import unique.packagename.features.avatar.AvatarAction;
import unique.packagename.features.profile.IUserProfileEditor;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpStreamRequestAsyncTask;
import unique.packagename.sip.PresenceInfo;

public class RlmiPhonebookPresenceStorage implements
		IRlmiPresenceStorage {

	private static final String TAG = "RlmiPhonebook";
	/**
	 * Written as CUSTOM_PROTOCOL into every status row built here.
	 */
	private final String mAppName;
	private final Context mContext;

	public RlmiPhonebookPresenceStorage(Context context) {
		mContext = context;
		mAppName = "WhizXpress";
	}

	@Override
	public PresenceInfo getPresenceInfo(String login, long contactId) {
		// A positive id reads the aggregated contact; zero or negative falls back to a lookup by
		// IM handle.
		if (contactId > 0)
			return getPresenceInfoByContactId(contactId, login);
		else {
			return getPresenceInfoByLogin(login);
		}
	}

	private PresenceInfo getPresenceInfoByContactId(long contactId,
			String login) {
		Uri contact = ContentUris.withAppendedId(Contacts.CONTENT_URI,
				contactId);
		Cursor cursor = mContext.getContentResolver().query(
				contact,
				new String[] { Contacts.CONTACT_PRESENCE,
						Contacts.CONTACT_STATUS, Contacts.CONTACT_STATUS_TIMESTAMP }, null,
				null, null);
		try {
			// Only the first row is used; the finally block closes the cursor even on the early
			// return.
			if (cursor != null && cursor.moveToFirst()) {
				int nativePresence = cursor.getInt(0);
				String text = cursor.getString(1);
				long timestamp = cursor.getLong(2);	
				return new PresenceInfo(SipUri.parse(login), translateNativePresenceToSipPresence(nativePresence), text, 0, timestamp);				
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return RlmiPresenceManager.NULL_PRESENCE_INFO;
	}

	private PresenceInfo getPresenceInfoByLogin(String login) {
		// Without READ_CONTACTS, the null presence is returned and no query is made.
		if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(mContext,
				Manifest.permission.READ_CONTACTS))
			return RlmiPresenceManager.NULL_PRESENCE_INFO;

		Cursor cursor = mContext.getContentResolver().query(
				StatusUpdates.CONTENT_URI,
				new String[] { StatusUpdates.PRESENCE,
						StatusUpdates.STATUS, StatusUpdates.STATUS_TIMESTAMP },
						StatusUpdates.IM_HANDLE + " = ?", new String[] { login },
				null);
		try {
			// When several status rows share the handle, the provider's first row wins.
			if (cursor != null && cursor.moveToFirst()) {
				int nativePresence = cursor.getInt(0);
				String text = cursor.getString(1);
				long timestamp = cursor.getLong(2);
				return new PresenceInfo(SipUri.parse(login), translateNativePresenceToSipPresence(nativePresence), text, 0, timestamp);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return RlmiPresenceManager.NULL_PRESENCE_INFO;
	}

	@Override
	public void storePresenceInfo(Map<String, ? extends PresenceInfo> info) {
		// Presence rows are built before the photo step runs, because the photo step removes
		// entries from the same map.
		batchUpdatePresence(info);
		updatePhotos(info);
	}

	private void updatePhotos(Map<String, ? extends PresenceInfo> info) {
		// Photos are touched only when contact sync is enabled and WRITE_CONTACTS is granted.
		if (!VippieApplication.getSettings().isContactSyncEnable())
			return;
		if (PackageManager.PERMISSION_GRANTED != ContextCompat
				.checkSelfPermission(mContext,
						Manifest.permission.WRITE_CONTACTS))
			return;
		Account account = Authenticator.getAccount(mContext);
		// Order matters: the update scan removes from info every login that already has a photo
		// data row. The insert scan then sees only the rest. Example: with logins a and b, where
		// only a has a photo row, a is checked for refresh and only b can get a new photo.
		ArrayList<ContactForSync> contactForUpdatePhotos = getContactForUpdatePhotos(info, account);
		ArrayList<ContactForSync> contactForInsertPhotos = getContactForInsertPhotos(info, account);
		
		if(!contactForInsertPhotos.isEmpty())
		{
			downloadAndSavePhotos(account, contactForInsertPhotos, true);
		}
		if(!contactForUpdatePhotos.isEmpty())
		{
			downloadAndSavePhotos(account, contactForUpdatePhotos, false);
		}
	}

	// Doubles single quotes so the values can be placed inside a quoted SQL list.
	private static String joinEscaped(Collection<String> values) {
		List<String> escaped = new ArrayList<>();
		for (String value : values) {
			escaped.add(value == null ? null : value.replace("'", "''"));
		}
		return TextUtils.join("','", escaped);
	}

	@NonNull
	private ArrayList<ContactForSync> getContactForInsertPhotos(
			Map<String, ? extends PresenceInfo> info,
			Account account) {
		// Account query parameters limit the scan to raw contacts of the app account.
		Uri uri = RawContacts.CONTENT_URI
				.buildUpon()
				.appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
				.build();
		ArrayList<ContactForSync> contactForInsertPhotos = new ArrayList<>();
		
		List<String> logins = new ArrayList<>();	
		for (Map.Entry<String, ? extends PresenceInfo> presence : info.entrySet()) {
			// Only logins reporting an avatar change time above zero are candidates for a new
			// photo.
			if(presence.getValue().getAvatarLastChange() > 0)
				logins.add(presence.getKey());
		}
		Cursor photosCursor = null;
			photosCursor = mContext.getContentResolver().query(
					uri,
					new String[] {
							Contacts._ID,
							RawContacts.SYNC1,

					},
					RawContacts.SYNC1 + " in ('"
							+ joinEscaped(logins) + "')", null, null);
		if (photosCursor != null) {
			while (photosCursor.moveToNext()) {
				long rawContactId = 0;
				String sipLogin;
				int idColumn = 0;
				// Column 1 is SYNC1, the login; column 0 is the raw contact id read below.
				sipLogin = photosCursor.getString(1);
				PresenceInfo presenceInfo = info.get(sipLogin);
				if (presenceInfo != null) {
					ContactForSync contact = new ContactForSync();
					contact.setLogin(sipLogin);
					contact.setAvatarTimestamp(presenceInfo.getAvatarLastChange());
					rawContactId = photosCursor.getLong(idColumn++);
					contact.setBuddyRawId(rawContactId);
					contactForInsertPhotos.add(contact);
				}				
			}
			photosCursor.close();
		}
		return contactForInsertPhotos;
	}

	@NonNull
	private ArrayList<ContactForSync> getContactForUpdatePhotos(
			Map<String, ? extends PresenceInfo> info, Account account) {
		// Photo-type data rows of the app account whose SYNC1 is one of the reported logins.
		Uri uri = ContactsContract.Data.CONTENT_URI
				.buildUpon()
				.appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
				.build();
		ArrayList<ContactForSync> contactForUpdatePhotos = new ArrayList<>();		

		Cursor photosCursor = null;
		photosCursor = mContext.getContentResolver().query(
				uri,
				new String[] {
						Contacts.Data.SYNC1,
						Contacts.Data.SYNC2,
						ContactsContract.Data.CONTACT_ID,
						ContactsContract.Data.RAW_CONTACT_ID,
						ContactsContract.Data._ID,
				
				},
				ContactsContract.Data.MIMETYPE + " = '"
						+ Photo.CONTENT_ITEM_TYPE + "' AND "
						+ ContactsContract.Data.SYNC1 + " in ('"
						+ joinEscaped(info.keySet()) + "')", null,
				null);
		if (photosCursor != null) {
			while (photosCursor.moveToNext()) {
				String sipLogin;
				long idValue = 0, rawContactId = 0;
				int idColumn = 0;
				// Columns are read in projection order by incrementing idColumn: login, stored
				// avatar time (SYNC2), contact id, raw contact id, then data row id.
				sipLogin = photosCursor.getString(idColumn++);
				PresenceInfo presenceInfo = info.get(sipLogin);
				if (presenceInfo != null) {
					long timestamp = photosCursor.getLong(idColumn++);
					// A photo is refreshed only when its stored time is older. For example, stored
					// 100 and reported 150 refresh it; stored 150 does not.
					if (timestamp < presenceInfo.getAvatarLastChange()) {
						ContactForSync contact = new ContactForSync();
						contact.setLogin(sipLogin);
						idValue = photosCursor.getLong(idColumn++);
						contact.setId(idValue);
						contact.setAvatarTimestamp(presenceInfo.getAvatarLastChange());
						rawContactId = photosCursor.getLong(idColumn++);
						contact.setBuddyRawId(rawContactId);
						
						// Both URIs point at the photo data row itself (column 4); idColumn is not
						// advanced between the two reads.
						contact.setThumbnailUri(ContentUris
								.withAppendedId(
										ContactsContract.Data.CONTENT_URI,
										photosCursor.getInt(idColumn))
								.toString());
						contact.setPhotoUri(ContentUris
								.withAppendedId(
										ContactsContract.Data.CONTENT_URI,
										photosCursor.getInt(idColumn))
								.toString());
						contactForUpdatePhotos.add(contact);
					}
					// Removed whether or not it needed a refresh, so the later insert scan skips
					// logins that already have a photo row.
					info.remove(sipLogin);
				}
			}
			photosCursor.close();
		}
		return contactForUpdatePhotos;
	}

	private void downloadAndSavePhotos(final Account account,
			final List<ContactForSync> contactForPhotos, final boolean isInsert) {
		HttpStreamRequestAsyncTask task = new HttpStreamRequestAsyncTask(
				mContext);
		final BatchOperation batchOperation = new BatchOperation(mContext, mContext.getContentResolver());
		// One profile editor serves the whole loop; it is committed only for the account owner's
		// own login.
		final IUserProfileEditor profile = UserProfileProvider.getMyProfile().edit();
		for (ContactForSync contact : contactForPhotos) {
			HttpActionResponse r = task.runInSyncMode(AvatarAction.getDownloadAction(contact.getLogin(), mContext));
			// Each contact's operations are appended to the shared batch.
			final ContactOperations operations = ContactOperations
					.updateExistingContact(mContext, contact.getBuddyRawId(), batchOperation);
			// A non-OK response adds no photo operation for that contact.
			if(HttpActionResponse.Status.OK.equals(r.getStatus()))
			{
				byte[] data = (byte[]) r.getObj();
				// More than 3 bytes is treated as an image; null or shorter data writes a null
				// photo instead.
				if(data != null && data.length > 3)
				{
					if (isInsert) {
						operations.addPhoto(data, contact.getLogin(), contact.getAvatarTimestamp());						
					} else {
						operations
								.updatePhoto(Uri.parse(contact.getThumbnailUri()),
										data, contact.getLogin(), contact.getAvatarTimestamp(),
										contact.getId(), contact.getBuddyRawId());						
					}
					// The account's own avatar is also decoded and saved into the user profile
					// with the same timestamp.
					if (contact.getLogin().equals(account.name)) {
						Bitmap userAvatar = BitmapFactory.decodeByteArray(data, 0, data.length);
						profile.setAvatar(mContext, userAvatar).setAvatarTimestamp(contact.getAvatarTimestamp()).commit();
					}
				}
				else
				{
					if (isInsert) {
						operations.addPhoto(null, contact.getLogin(), contact.getAvatarTimestamp());
					} else {
						operations
								.updatePhoto(Uri.parse(contact.getThumbnailUri()),
										null, contact.getLogin(), contact.getAvatarTimestamp(),
										contact.getId(), contact.getBuddyRawId());						
					}
					if (contact.getLogin().equals(account.name)) {
						profile.setAvatar(mContext, null).setAvatarTimestamp(contact.getAvatarTimestamp()).commit();
					}
				}
			}
			// Flushes once the batch holds more than 4 operations; the execute after the loop
			// writes whatever remains.
			if(batchOperation.size() > 4)
				batchOperation.execute();
		}
		batchOperation.execute();
	}

	private void batchUpdatePresence(
			Map<String, ? extends PresenceInfo> info) {
		ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
		for (Map.Entry<String, ? extends PresenceInfo> presence : info.entrySet()) {
			String login = presence.getKey();
			ContentValues values = getUpdatePresenceContent(login, presence.getValue());
			// Logins without a matching raw contact yield empty values and are skipped.
			if (values.size() > 0)
				valuesList.add(values);
		}
		ContentValues[] dataArray = valuesList.toArray(new ContentValues[valuesList.size()]);
		// Rows are inserted only when an account exists and at least one row was built. bulkInsert
		// then runs on a new thread, so this call returns before the insert finishes.
		if (Authenticator.hasAccount(mContext) && dataArray.length > 0) {
			Thread thread = new InsertThread(dataArray);
			thread.start();
		}
	}

	class InsertThread extends Thread {
		private final ContentValues[] mOperations;

		public InsertThread(ContentValues[] operations) {
			mOperations = operations;
		}

		@Override
		public void run() {
			mContext.getContentResolver().bulkInsert(StatusUpdates.CONTENT_URI,
					mOperations);
		}
	}

	private ContentValues getUpdatePresenceContent(String login, PresenceInfo presence){
		ContentValues values = new ContentValues();
		Cursor cursor = mContext.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts.SYNC1},
				RawContacts.SYNC1 + " = ?", new String[]{login}, null);
		try {
			if(cursor != null && cursor.moveToFirst())
			{
				// IM_HANDLE is taken from the raw contact's SYNC1, the same login that
				// getPresenceInfoByLogin later matches.
				values.put(StatusUpdates.IM_HANDLE, cursor.getString(0));
				// -1 is the provider's custom-protocol value, so the protocol name comes from
				// CUSTOM_PROTOCOL.
				values.put(StatusUpdates.PROTOCOL, -1);
				values.put(StatusUpdates.IM_ACCOUNT, Authenticator.getAccount(mContext).name);
				values.put(StatusUpdates.CUSTOM_PROTOCOL, mAppName);
				// A status of 0 leaves PRESENCE out of the row.
				if (presence.getPresenceStatus() != 0) {
					int nativePresence = translateSipPresenceToNativePresence(presence.getPresenceStatus());
					values.put(StatusUpdates.PRESENCE, nativePresence);
				}
				if (presence.getPresenceText() != null)
					values.put(StatusUpdates.STATUS, presence.getPresenceText());
				if(presence.getPresenceTimestamp() > 0){
					values.put(StatusUpdates.STATUS_TIMESTAMP, presence.getPresenceTimestamp());
					// With a new timestamp but no text, the stored text is re-sent with one
					// trailing space toggled, so STATUS always differs from the stored value.
					// Example: "busy" becomes "busy ", "busy " becomes "busy", and no text becomes
					// " ".
					if(presence.getPresenceText() == null){
						// A contact id of -1 forces the login lookup, which returns no text
						// without READ_CONTACTS.
						String status = getPresenceInfo(login, -1).getPresenceText();
						if(status == null)
							values.put(StatusUpdates.STATUS, " ");
						else if(status.equals(status.trim()))
							values.put(StatusUpdates.STATUS, status + " ");
						else
							values.put(StatusUpdates.STATUS, status.trim());
					}
				}
			}
		} finally {
			if(cursor != null)
				cursor.close();
		}
		return values;
	}
	
	/**
	 * AWAY gives 4, DO_NOT_DISTURB gives 5, AVAILABLE gives 2; every other native state, such as
	 * IDLE or INVISIBLE, gives 3.
	 */
	private int translateNativePresenceToSipPresence(int nativePresence){
        switch (nativePresence) {
        case StatusUpdates.AWAY:
            return 4;
        case StatusUpdates.DO_NOT_DISTURB:
            return 5;
        case StatusUpdates.AVAILABLE:
            return 2;
        default:
        	return 3;
       }
	}
	
	/**
	 * Inverse of the mapping above for 2, 4 and 5; any other code, including 3, becomes OFFLINE.
	 * So IDLE read back and stored again ends as OFFLINE.
	 */
	private int translateSipPresenceToNativePresence(int sipPresence){
        switch (sipPresence) {
        case 2:
            return StatusUpdates.AVAILABLE;
        case 4:
            return StatusUpdates.AWAY;
        case 5:
            return StatusUpdates.DO_NOT_DISTURB;
        default:
        	return StatusUpdates.OFFLINE;
       }
	}

	@Override
	public void release() {
	}
}
