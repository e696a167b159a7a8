/*
 * Holds an avatar reference for a vCard as a custom property: a kind (ATT_ID, TEMP_ID or LOGIN)
 * and a string value. It is built through item and written or read by AvatarCustomFieldScribe.
 * Validation only adds a warning, and only when the value is null or empty.
 */
package unique.packagename.contacts.vcard;

import android.text.TextUtils;

import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.Warning;
import ezvcard.property.VCardProperty;

import java.util.List;

public class AvatarCustomField extends VCardProperty {

    public enum AvatarType {ATT_ID, TEMP_ID, LOGIN}

    /**
     * Stays ATT_ID when an instance is created without item and setType is never called.
     */
    private AvatarType type = AvatarType.ATT_ID;
    private String value;

    public static AvatarCustomField item(AvatarType type, String value) {
        AvatarCustomField contactId = new AvatarCustomField();
        contactId.type = type;
        contactId.value = value;
        return contactId;
    }

    public AvatarType getType() {
        return type;
    }

    public void setType(AvatarType type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void _validate(List<Warning> warnings, VCardVersion version, VCard vCard) {
        if (TextUtils.isEmpty(value)) {
            warnings.add(new Warning("No avatar specified."));
        }
    }
}
