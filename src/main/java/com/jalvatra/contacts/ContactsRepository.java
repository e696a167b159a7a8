package com.jalvatra.contacts;

import android.content.Intent;
import android.graphics.Bitmap;

import unique.packagename.util.IImageRepository;

/**
 * Interface for contact repository handling.
 * 
 * 
 */
@Deprecated
public interface ContactsRepository {

	/**
	 * Keys under which a new-contact request can pass prefilled values; implementations map them
	 * through getIntentInsertIdentifier.
	 */
	public String INTENT_INSERT_EMAIL = "intent_insert_email";
	public String INTENT_INSERT_PHONE = "intent_insert_phone";
	public String INTENT_INSERT_NAME = "intent_insert_name";
	public String INTENT_INSERT_IM_HANDLE = "intent_insert_im_handle";
	public String INTENT_INSERT_IM_PROTOCOL = "intent_insert_im_protocol";
	/**
	 * Protocol value paired with INTENT_INSERT_IM_PROTOCOL.
	 */
	public String IM_PROTOCOL_JABBER = "im_protocol_jabber";

	/**
	 * Open repository, should be called before using CRUD methods.
	 */
	void open();
	
	/**
	 * Close repository.
	 */
	void close();
	
	/**
	 * Check if repository is adequate common data kinds. 
	 * @param accountType account type
	 * @return returns integer from the range <code>CommonDataKindsAdequacyResult</code>
	 */
	int getCommonDataKindsValues(String accountType);

	/**
	 * Request view and optionally edit the contact information for the supplied {@link Contact}
	 * @param contact to view/edit, cannot be null
	 * @return intent to start or null if given contact is from unsupported repository
	 */
	Intent requestView(Contact contact);

	/**
	 * Request edit contact information for the supplied {@link Contact}.
	 * @param contact to edit, cannot be null
	 * @return intent to start or null if given contact is from unsupported repository
	 */
	Intent requestEdit(Contact contact);

	/**
	 * Request add new contact. 
	 * @return returns return intent to start, should not be null but caller should handle possible null
	 */
	Intent requestAddNew();
	
	/**
	 * Saves contact in repository. If contact already added, it should be updated.
	 * @param contact to add or update in repository. Should not be null
	 */
	void saveContact(Contact contact);

	/**
	 * Delete contact from repository.
	 * @param contact to delete. Should not be null
	 * @return true if operation succeed 
	 */
	boolean delete(Contact contact);

	/**
	 * Fetch all contacts from repository.
	 * @return array of {@link Contact} fetched from repository or null if failed error occurred
	 */
	Contact[] fetch();

	/**
	 * Fetch contact from repository based on id.
	 * @param id contact unique id
	 * @param isNative shows whether id from native repository
	 * @return fetched contact or null if not found
	 */
	Contact fetch(long id, boolean isNative);

	/**
	 * Get contact photo. 
	 * @param contact, not null.
	 * @param callback to notify caller about photo when its loaded.
	 * @return Photo if available, otherwise null.
	 */
	@Deprecated
	Bitmap getContactPhoto(Contact contact, IImageRepository.IImageRepositoryCallback<Contact> callback);

	/**
	 * Get phone photo. 
	 * @param phone, not null.
	 * @param callback to notify caller about photo when it's loaded.
	 * @return Photo if available, otherwise null.
	 */
	@Deprecated
	Bitmap getContactPhoto(Phone phone, IImageRepository.IImageRepositoryCallback<Phone> callback);

	/**
	 * Get last added contact from repository.
	 * @return {@link Contact}
	 */
	Contact getLastAddedContact();

	/**
	 * Register listener for repository changes.
	 * @param listener
	 */
	void registerListener(ContactsChangeListener listener);

	/**
	 * Unregister listener to not receive repository notifications.
	 * @param listener
	 */
	void unregisterListener(ContactsChangeListener listener);
	
	/**
	 * Add contact to cache.
	 */
	void cache();
	
	/**
	 * Clear cache.
	 */
	void clearCache();
	
	/**
	 * Checks cache state.
	 * @return True if some contacts were cached.
	 */
	boolean isCached();
	
	/**
	 * Contact repository change listener.
	 * 
	 */
	interface ContactsChangeListener {
		
		/**
		 * Called on content changed.
		 */
		void onContacsChanged();
	}

	/**
	 * Required to get intent to start when trying to request new contact, only
	 * needed in repository for one time usage such as anonymous call.
	 * 
	 * @param value key
	 * @return identifier used as intent key
	 */
	String getIntentInsertIdentifier(String value);
	
	/**
	 * Request pick contact intent to start.
	 * @return intent or null if not supported.
	 */
	Intent requestPick();
}
