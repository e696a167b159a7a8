/*
 * Base for list preferences whose choices are the constants of an enum. Subclasses supply the
 * constants, their ordinals, the default and the label array. initEntries lines labels and stored
 * values up by ordinal, getType maps stored text back to a constant, and setType selects one by
 * ordinal.
 */
package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

/**
 * A list preference whose choices are the constants of a Type enum: the entries come from the
 * subclass's string array, in the enum's order, and each entry's stored value is its constant's
 * getStringValue(). A missing or unknown stored value reads as the default type.
 */
public abstract class AbstractTypeListPreference extends ListPreference {

    /**
     * Each constant gives its stored text, which must differ from every other constant's text for
     * getType to tell them apart.
     */
    public interface Type {
        String getStringValue();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AbstractTypeListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Subclass methods run here, during the subclass's super call, before its instance fields
        // are set. They must answer from static data such as enum constants and resource ids.
        initEntries();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AbstractTypeListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initEntries();
    }

    public AbstractTypeListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEntries();
    }

    public AbstractTypeListPreference(Context context) {
        super(context);
        initEntries();
    }

    private void initEntries() {
        setEntries(getEntriesResourcesId());
        Type[] types = allValues();
        CharSequence[] values = new CharSequence[types.length];
        for (Type type : types) {
            // Values are placed by ordinal, not by iteration order, so values[i] matches the i-th
            // label. Ordinals must be distinct and lie between 0 and length-1; otherwise a slot
            // stays null or the store throws.
            values[ordinal(type)] = type.getStringValue();
        }
        setEntryValues(values);
        // The default is given as stored text, for example "0" when the default is the first
        // constant of an ordinal-based enum.
        setDefaultValue(getTypeDefault().getStringValue());
    }

    protected abstract int ordinal(@NonNull Type type);

    @NonNull
    protected abstract Type[] allValues();

    @NonNull
    protected abstract Type getTypeDefault();

    /**
     * The string array with one label per type, in the enum's order.
     */
    protected abstract int getEntriesResourcesId();

    /**
     * The type stored as the given value; the default type when none matches.
     */
    @NonNull
    protected Type getType(@Nullable String value) {
        for (Type type : allValues()) {
            // A null value never equals a constant's text, so it falls through to the default.
            if (type.getStringValue().equals(value)) {
                return type;
            }
        }
        return getTypeDefault();
    }

    /**
     * Selects and stores the given type; null selects the default type.
     */
    public void setType(@Nullable Type type) {
        // setValueIndex selects the entry value at this ordinal, so the ordinal must lie within
        // the entry values.
        setValueIndex(ordinal(type != null ? type : getTypeDefault()));
    }
}
