/*
 * Base of the process-wide contacts repository, built on the Android contacts provider; subclasses
 * supply the actual queries. getInstance lazily creates the single NewContactsRepository. cache()
 * fills a shared Cache through androidCache. The cache is emptied when the content observer fires,
 * when a saved contact has a buddy phone, or when the repository is closed, and each of these but
 * closing also notifies registered listeners. fetch by id tries the cached map first and falls
 * back to the provider.
 */
package unique.packagename.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.contacts.Phone;
import com.jalvatra.util.Log;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.VippieApplication;
import unique.packagename.VippieDatabase;
import unique.packagename.util.IImageRepository;

public abstract class ContactsRepositoryImpl implements ContactsRepository {
	private static final int INDEX_KEY = 0;
	private static final int INDEX_LOGIN = 1;
	private static final int INDEX_NUMBER = 2;
	private static final int INDEX_DEFAULT_NUMBER = 3;
	private ContactsContentObserver mObserver;
	protected ContentResolver resolver;
	private SQLiteDatabase mDb;
	private static ContactsRepositoryImpl sInstance;
	private Cache sCache = new Cache();
	/**
	 * Copy-on-write lets onContactsChanged iterate, possibly on the observer's thread, while
	 * listeners register or unregister elsewhere; adding a listener twice keeps one entry.
	 */
	private CopyOnWriteArraySet<ContactsChangeListener> mListeners = new CopyOnWriteArraySet<ContactsChangeListener>();

	protected ContactsRepositoryImpl() {
		// During the first construction from getInstance, sInstance is still null, so open() sets
		// up the resolver, observer and database.
		open();
	}

	public static ContactsRepositoryImpl getInstance() {
		// The class lock keeps concurrent callers from creating two instances. Because close()
		// resets sInstance, the next call builds a fresh one.
		synchronized (ContactsRepositoryImpl.class) {
			if (sInstance == null) {
				sInstance = new NewContactsRepository();
			}
		}
		return sInstance;
	}

	public void registerListener(ContactsChangeListener listener) {
		mListeners.add(listener);
	}

	public void unregisterListener(ContactsChangeListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Setup happens only while no instance is published, so calling open() on a live instance does
	 * nothing.
	 */
	public void open() {
		if (sInstance == null) {
			resolver = VippieApplication.getContentResolverStatic();
			// With a null handler, ContentObserver delivers onChange on a binder thread rather
			// than the main thread; clearCache is synchronized for that reason.
			mObserver = new ContactsContentObserver(null);
			// true also reports changes to URIs beneath the contacts URI, such as single contacts.
			resolver.registerContentObserver(getAndroidContactsUri(), true, mObserver);
			mDb = VippieDatabase.getDatabase();
			clearCache();
		}
	}

	@Override
	public void close() {
		try {
			// A failed unregister is only logged, so the fields below are still reset.
			resolver.unregisterContentObserver(mObserver);
		} catch (Exception e) {
			Log.e(e);
		}
		clearCache();
		mObserver = null;
		resolver = null;
		mDb = null;
		sInstance = null;
	}

	public void saveContact(Contact contact) {
		long id = contact.getId();

		getAndroidKeyForId(id);
		boolean hasNumber = contact.getFirstBuddyPhone() != null;

		// Listeners hear about the save only when the contact has a first buddy phone; otherwise
		// the cache is kept.
		if (hasNumber) {
			clearCache();
			onContactsChanged();
		}
	}

	@Override
	public Intent requestView(Contact contact) {
		// The contact id becomes the last path segment, e.g. id 42 gives the contacts URI followed
		// by /42.
		Uri lookupUri = ContentUris.withAppendedId(getAndroidContactsUri(), contact.getId());
		return new Intent(Intent.ACTION_VIEW, lookupUri);
	}

	@Override
	public Intent requestEdit(Contact contact) {
		Uri lookupUri = ContentUris.withAppendedId(getAndroidContactsUri(), contact.getId());
		return new Intent(Intent.ACTION_EDIT, lookupUri);
	}

	@Override
	public Intent requestAddNew() {
		return new Intent(Intent.ACTION_INSERT, getAndroidContactsUri());
	}

	@Override
	public Intent requestPick() {
		return new Intent(Intent.ACTION_PICK, getAndroidContactsUri());
	}

	@Override
	public Contact getLastAddedContact() {
		long lastId = getLastId();
		return fetch(lastId, true);
	}

	@Override
	public synchronized void cache() {
		// The flag makes repeated calls cheap until clearCache. Because the method is
		// synchronized, concurrent callers cannot both run androidCache.
		if (!sCache.cached) {
			Log.i("ContactsRepository: Caching contacts...");
			long time = System.currentTimeMillis();
			androidCache(sCache);
			// The flag is set only after androidCache returns, so if it throws, the next call
			// retries.
			sCache.cached = true;
			time = System.currentTimeMillis() - time;
			Log.i("ContactsRepository: Caching contacts took: " + time + "ms");
		}
	}

	@Override
	public boolean isCached() {
		return sCache.cached;
	}

	@Override
	public synchronized void clearCache() {
		sCache.cached = false;
		sCache.map = null;
		sCache.lookupMap = null;
		// contacts becomes an empty array while the maps become null, which fetch(long, boolean)
		// checks for.
		sCache.contacts = new Contact[0];
		sCache.numberContact = null;
	}

	@Override
	public Contact[] fetch() {
		// The cache is filled on demand; callers get the cached array itself.
		cache();
		return sCache.contacts;
	}

	@Override
	public Contact fetch(long aid, boolean useCache) {
		Contact result = null;
		// The map is consulted only when the caller allows it and the cache is filled; a miss
		// falls through to the provider.
		if (useCache && sCache.cached) {
			Map<Long, Contact> map = sCache.map;
			if (map != null) {
				result = map.get(aid);
			}
		}
		if (result == null) {
			// Example: fetch(-1, true) with no cache hit returns null without querying. Otherwise
			// the provider is asked only when the id resolves to a lookup key.
			if (aid >= 0) {
				String lookupKey = getAndroidKeyForId(aid);
				if (lookupKey != null) {
					result = andoridFetch(aid, result);
				}
			}
		}

		return result;
	}

	/**
	 * Returns -1 when neither the lookup map nor the subclass query finds the key. A cached
	 * contact with a negative id also falls through to the query.
	 */
	private long getAndroidIdForKey(String key, Cache cache) {
		long result = -1;
		Contact contact;
		if (cache.lookupMap != null) {
			contact = cache.lookupMap.get(key);
			if (contact != null) {
				result = contact.getId();
			}
		}
		if (result < 0) {
			result = getAndroidIdForKey(key);
		}
		return result;
	}

	protected static boolean isEmptyOrNull(String s) {
		return s == null || s.length() == 0;
	}

	abstract protected long getAndroidIdForKey(String key);

	abstract public long getLastId();

	abstract protected void androidCache(Cache sCache);

	abstract protected Uri getAndroidContactsUri();

	abstract protected String getAndroidKeyForId(long id);

	abstract protected Contact andoridFetch(long id, Contact result);

	@Override
	abstract public Bitmap getContactPhoto(Contact contact, IImageRepository.IImageRepositoryCallback<Contact> callback);

	@Override
	abstract public Bitmap getContactPhoto(Phone phone, IImageRepository.IImageRepositoryCallback<Phone> callback);

	/**
	 * Filled by the subclass's androidCache and reset field by field in clearCache, so the same
	 * object is reused across refreshes.
	 */
	protected static class Cache {
		public boolean cached;
		public Contact[] contacts;
		public Map<Long, Contact> map;
		public Map<String, Contact> lookupMap;
		public Map<String, String> lookupMapVippie;
		public Map<String, Contact> numberContact;
	}

	abstract public int saveFavoriteToAndroidDB(Contact contact, boolean fav);

	abstract protected long[] fetchByNumber(String number);

	abstract protected long[] fetchByName(String name);

	class ContactsContentObserver extends ContentObserver {

		public ContactsContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.i("ContactsContentObserver.onChange()");
			clearCache();
			onContactsChanged();
		}
	}

	protected void onContactsChanged() {
		for (ContactsChangeListener listener : mListeners) {
			listener.onContacsChanged();
		}
	}

	protected int getAndroidContactsCount() {
		// The query uses a null projection and no selection, so it counts every row under the
		// contacts URI; the cursor is closed right after counting.
		Cursor cursor = resolver.query(getAndroidContactsUri(), null, null,
                null, null);
		
		int result = cursor.getCount();
		
		cursor.close();
		
		return result;
	}
}
