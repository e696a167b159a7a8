/*
 * Maps IdCustomField to and from an X-ID vCard line made of KEY=value parts. Writing emits
 * LOGIN=<login> only when the login is non-empty, then CONTACT_ID=<id>. Parsing scans every part
 * in any order and ignores unknown ones. A later LOGIN or CONTACT_ID part overrides an earlier
 * one, and an id that is never found stays -1 while a login that is never found stays null.
 */
package unique.packagename.contacts.vcard;

import android.text.TextUtils;

import ezvcard.VCardDataType;
import ezvcard.VCardVersion;
import ezvcard.io.scribe.VCardPropertyScribe;
import ezvcard.parameter.VCardParameters;

import java.util.ArrayList;
import java.util.List;

public class IdentifierCustomFieldScribe extends VCardPropertyScribe<IdCustomField> {

    private static final String LOGIN_KEY = "LOGIN";
    private static final String CONTACT_ID_KEY = "CONTACT_ID";

    public IdentifierCustomFieldScribe() {
        super(IdCustomField.class, "X-ID");
    }

    @Override
    public VCardDataType _defaultDataType(VCardVersion version) {
        return null;
    }

    @Override
    protected String _writeText(IdCustomField property, VCardVersion version) {
        List<Object> values = new ArrayList<>();
        if (!TextUtils.isEmpty(property.getLogin())) {
            values.add(LOGIN_KEY + "=" + property.getLogin());
        }
        // For contact 42 and login user1 this gives LOGIN=user1;CONTACT_ID=42, and with no login
        // just CONTACT_ID=42.
        values.add(CONTACT_ID_KEY + "=" + property.getContactId());

        return structured(values.toArray());
    }

    @Override
    protected IdCustomField _parseText(String value, VCardDataType dataType, VCardVersion version, VCardParameters parameters, List<String> warnings) {
        SemiStructuredIterator it = semistructured(value);
        String data = null;
        String login = null;
        long contactId = -1;
        while ((data = it.next()) != null) {
            // Parts are matched by prefix; a value containing another '=' splits into more than
            // two pieces and is skipped.
            if (data.startsWith(LOGIN_KEY)) {
                String[] split = data.split("=");
                if (split.length == 2) {
                    login = split[1];
                }
            } else if (data.startsWith(CONTACT_ID_KEY)) {
                String[] split = data.split("=");
                if (split.length == 2) {
                    // A non-numeric id such as CONTACT_ID=abc makes Long.parseLong throw
                    // NumberFormatException, which is not caught here.
                    contactId = Long.parseLong(split[1]);
                }
            }
        }
        return IdCustomField.item(contactId, login);
    }
}
