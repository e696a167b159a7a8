/*
 * Carries a contact id and an optional login as a custom vCard property, created through item and
 * written or read as X-ID by IdentifierCustomFieldScribe. Validation adds no warnings, so any
 * values are accepted.
 */
package unique.packagename.contacts.vcard;

import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.Warning;
import ezvcard.property.VCardProperty;

import java.util.List;

public class IdCustomField extends VCardProperty {

    private String login;
    /**
     * Parsing leaves -1 here when the text has no usable CONTACT_ID part.
     */
    private long contactId;

    public static IdCustomField item(long contactId, String id) {
        IdCustomField contactId1 = new IdCustomField();
        contactId1.contactId = contactId;
        contactId1.login = id;
        return contactId1;
    }

    public long getContactId() {
        return contactId;
    }

    public String getLogin() {
        return login;
    }

    @Override
    public void _validate(List<Warning> warnings, VCardVersion version, VCard vCard) {

    }
}
