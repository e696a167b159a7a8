/*
 * List preference for a three-way privacy choice, built on AbstractTypeListPreference. Each Type
 * is stored as its ordinal written as a string. The summary is reset to the selected entry after
 * setType and again when the dialog closes.
 */
package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.google.gson.annotations.SerializedName;

import unique.packagename.R;

public class PreferencePrivacy extends AbstractTypeListPreference {

    /**
     * Do not change order, the stored value is the ordinal.
     */
    public enum Type implements AbstractTypeListPreference.Type {
        /**
         * Gson uses these names when it converts the enum to or from JSON, so renaming a constant
         * keeps the JSON the same, but reordering changes the stored ordinal.
         */
        @SerializedName("everyone")
        TYPE_EVERYONE,
        @SerializedName("contacts")
        TYPE_CONTACTS,
        @SerializedName("nobody")
        TYPE_NOBODY;

        /**
         * For example, TYPE_CONTACTS has ordinal 1 and gives "1".
         */
        @Override
        public final String getStringValue() {
            return String.valueOf(this.ordinal());
        }

    }

    /**
     * Every constructor applies TYPE_EVERYONE through setType, which also fills the summary.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PreferencePrivacy(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setType(getTypeDefault());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PreferencePrivacy(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setType(getTypeDefault());
    }

    public PreferencePrivacy(Context context, AttributeSet attrs) {
        super(context, attrs);
        setType(getTypeDefault());
    }

    public PreferencePrivacy(Context context) {
        super(context);
        setType(getTypeDefault());
    }

    /**
     * The cast holds only for this class's own enum; a Type from another enum throws
     * ClassCastException.
     */
    @Override
    protected int ordinal(@NonNull AbstractTypeListPreference.Type type) {
        return ((PreferencePrivacy.Type) type).ordinal();
    }

    @NonNull
    @Override
    protected Type[] allValues() {
        return PreferencePrivacy.Type.values();
    }

    @NonNull
    @Override
    protected Type getTypeDefault() {
        return Type.TYPE_EVERYONE;
    }

    /**
     * Turns the stored string back into a Type through the base class, then narrows it to this
     * enum.
     */
    @NonNull
    public Type getType() {
        return (PreferencePrivacy.Type) getType(getValue());
    }

    @Override
    public void setType(@Nullable AbstractTypeListPreference.Type type) {
        super.setType(type);
        updateSummary();
    }

    /**
     * Refreshes the summary after the user picks an entry in the dialog.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        updateSummary();
    }

    private void updateSummary(){
        setSummary(getEntry());
    }

    @Override
    protected int getEntriesResourcesId() {
        return R.array.settings_privacy_type;
    }
}
