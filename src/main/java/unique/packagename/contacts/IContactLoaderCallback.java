/*
 * Callback that receives a Contact once it has been loaded.
 */
package unique.packagename.contacts;

import com.jalvatra.contacts.Contact;

public interface IContactLoaderCallback {
	void onContactLoaded(Contact contact);
}
