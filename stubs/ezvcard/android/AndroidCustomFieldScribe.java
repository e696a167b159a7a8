// Stand-in for ez-vcard's Android mapper (vcard-androidParser is not served): reads and writes X-ANDROID-CUSTOM lines,
// e.g. "X-ANDROID-CUSTOM:vnd.android.cursor.item/nickname;Bob;1;;;;;;;;;;;;;".
package ezvcard.android;

import ezvcard.VCardDataType;
import ezvcard.VCardVersion;
import ezvcard.io.SkipMeException;
import ezvcard.io.scribe.VCardPropertyScribe;
import ezvcard.parameter.VCardParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Writing puts the MIME type before the data columns. Reading strips the item or dir prefix from
 * the first part, keeps a type with neither prefix whole, and stores null columns as empty
 * strings.
 */
public class AndroidCustomFieldScribe extends VCardPropertyScribe<AndroidCustomField> {

    private static final String ITEM = "vnd.android.cursor.item/";
    private static final String DIR = "vnd.android.cursor.dir/";

    public AndroidCustomFieldScribe() {
        super(AndroidCustomField.class, "X-ANDROID-CUSTOM");
    }

    @Override
    protected VCardDataType _defaultDataType(VCardVersion version) {
        return VCardDataType.TEXT;
    }

    @Override
    protected String _writeText(AndroidCustomField property, VCardVersion version) {
        List<Object> values = new ArrayList<>();
        values.add(property.getMimeType());
        values.addAll(property.getValues());
        return structured(values.toArray());
    }

    @Override
    protected AndroidCustomField _parseText(String value, VCardDataType dataType, VCardVersion version,
            VCardParameters parameters, List<String> warnings) {
        SemiStructuredIterator it = semistructured(value);
        String mimeType = it.next();
        if (mimeType == null || mimeType.isEmpty()) {
            throw new SkipMeException("Property value is blank.");
        }
        boolean dir = mimeType.startsWith(DIR);
        String type = dir ? mimeType.substring(DIR.length())
                : mimeType.startsWith(ITEM) ? mimeType.substring(ITEM.length()) : mimeType;
        List<String> values = new ArrayList<>();
        while (it.hasNext()) {
            String next = it.next();
            values.add(next == null ? "" : next);
        }
        return new AndroidCustomField(type, dir, values);
    }
}
