// Stand-in for ez-vcard's Android mapper (vcard-androidParser is not served): the X-ANDROID-CUSTOM property, one row
// of Android contact data given by its MIME type and data columns.
package ezvcard.android;

import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.Warning;
import ezvcard.property.VCardProperty;

import java.util.ArrayList;
import java.util.List;

public class AndroidCustomField extends VCardProperty {

    private final String mType;
    private final boolean mDir;
    private final List<String> mValues;

    /** type is the part after "vnd.android.cursor.item/" (or ".dir/" when dir), e.g. "nickname". */
    public AndroidCustomField(String type, boolean dir, List<String> values) {
        mType = type;
        mDir = dir;
        mValues = new ArrayList<>(values);
    }

    public String getType() {
        return mType;
    }

    public boolean isDir() {
        return mDir;
    }

    /** The data columns in order: DATA1, DATA2, ... */
    public List<String> getValues() {
        return mValues;
    }

    public String getMimeType() {
        return (mDir ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + mType;
    }

    @Override
    protected void _validate(List<Warning> warnings, VCardVersion version, VCard vcard) {
        if (mType == null || mType.isEmpty()) {
            warnings.add(new Warning("No type given."));
        }
    }
}
