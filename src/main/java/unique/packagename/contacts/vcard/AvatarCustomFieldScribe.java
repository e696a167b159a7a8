/*
 * Maps AvatarCustomField to and from an X-PHOTO vCard line made of two structured parts: a
 * TYPE=<kind> token, then the value. Parsing reads the parts back in that order. It falls back to
 * ATT_ID when the first part has no usable kind, and drops the property with SkipMeException when
 * either part is missing or the value is blank.
 */
package unique.packagename.contacts.vcard;

import android.text.TextUtils;

import com.jalvatra.util.Log;

import ezvcard.VCardDataType;
import ezvcard.VCardVersion;
import ezvcard.io.SkipMeException;
import ezvcard.io.scribe.VCardPropertyScribe;
import ezvcard.parameter.VCardParameters;

import java.util.ArrayList;
import java.util.List;

public class AvatarCustomFieldScribe extends VCardPropertyScribe<AvatarCustomField> {

    public AvatarCustomFieldScribe() {
        super(AvatarCustomField.class, "X-PHOTO");
    }

    @Override
    public VCardDataType _defaultDataType(VCardVersion version) {
        return null;
    }

    @Override
    protected String _writeText(AvatarCustomField property, VCardVersion version) {
        AvatarCustomField.AvatarType type = property.getType();

        List<Object> values = new ArrayList<>();
        // For kind LOGIN and value user1 the written text is TYPE=LOGIN;user1.
        values.add("TYPE=" + type.name());
        values.add(property.getValue());

        return structured(values.toArray());
    }

    @Override
    protected AvatarCustomField _parseText(String value, VCardDataType dataType, VCardVersion version, VCardParameters parameters, List<String> warnings) {

        SemiStructuredIterator it = semistructured(value);
        String data = it.next();
        if (data == null) {
            throw new SkipMeException("Property value is blank.");
        }
        AvatarCustomField.AvatarType type = AvatarCustomField.AvatarType.ATT_ID;
        // A first part that does not start with TYPE is still consumed, so the value is always
        // taken from the second part.
        if(data.startsWith("TYPE")) {
            String[] values = data.split("=");
            // TYPE=TEMP_ID splits into two pieces and sets the kind; a bare TYPE or a token with a
            // second '=' keeps ATT_ID.
            if(values.length == 2){
                try {
                    type = AvatarCustomField.AvatarType.valueOf(values[1]);
                } catch (IllegalArgumentException e) {
                    // An unknown name such as TYPE=foo is only logged, and the kind stays ATT_ID.
                    Log.w("AvatarCustomFieldScribe wrong type:" + data);
                }
            }
        }
        data = it.next();
        if (TextUtils.isEmpty(data)) {
            throw new SkipMeException("Property value is blank.");
        }

        return AvatarCustomField.item(type, data);
    }
}
