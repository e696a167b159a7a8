/*
 * Mutable holder that readBuddyMap fills, one per contact id; the fields keep their defaults,
 * false and null, until a matching data row sets them.
 */
package unique.packagename.contacts.view;

/**
 * What the contacts lists know about a contact from this app's own raw contact: whether it has a
 * buddy number and the thumbnail of the photo this app stored for it.
 */
public class ContactPartialViewData {

	public boolean isBuddy;

	/**
	 * URI of this app's raw contact when it holds a photo, else null.
	 */
	public String tumbPhotoUri;
}
