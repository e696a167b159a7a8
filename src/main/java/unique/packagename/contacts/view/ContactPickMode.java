/*
 * Receivers read the mode back by position, so inserting or reordering constants changes which
 * mode a stored ordinal maps to. New modes belong at the end.
 */
package unique.packagename.contacts.view;

/**
 * What a contacts list is opened for; NORMAL opens contact details, the others pick a contact, an
 * id or a number for the caller. Passed between screens by ordinal under the "mode" extra, which
 * unique.packagename.contacts.ContactMode also writes, so the constants they share keep
 * ContactMode's order.
 */
public enum ContactPickMode {
	NORMAL,
	PICK_MULTIPLE_VIPPIE_NUMBER,
	PICK_PHONE_NUMBER_FOR_SHARE,
	PICK_PHONE_NUMBER,
	PICK_CONTACT_ID,
	PICK_PHONE_NUMBER_FOR_TELL,
	PICK_PHONE_NUMBER_FOR_TELL_SMS,
	PICK_CONTACT
}
