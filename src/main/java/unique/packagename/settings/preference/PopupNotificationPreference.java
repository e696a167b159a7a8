/*
 * Ordinal-based list preference with one popup policy, TYPE_NO_POPUP. Its stored text is "0",
 * which is also the default. The base class builds the list from the methods below, and getType()
 * turns the stored text back into a constant.
 */
package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import unique.packagename.R;

/**
 * The popup shown for a new message of a chat or group chat, kept per policy as the ordinal.
 */
public class PopupNotificationPreference extends AbstractTypeListPreference {

    /**
     * Do not change order, the stored value is the ordinal.
     */
    public enum Type implements AbstractTypeListPreference.Type {
        TYPE_NO_POPUP;

        @Override
        public final String getStringValue() {
            // The stored text is the ordinal as a decimal string, so TYPE_NO_POPUP stores "0".
            return String.valueOf(this.ordinal());
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PopupNotificationPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PopupNotificationPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PopupNotificationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopupNotificationPreference(Context context) {
        super(context);
    }

    @Override
    protected int ordinal(@NonNull AbstractTypeListPreference.Type type) {
        // The cast holds for the constants that allValues and getTypeDefault hand out; a Type of
        // another enum would throw ClassCastException.
        return ((Type) type).ordinal();
    }

    @NonNull
    @Override
    protected AbstractTypeListPreference.Type[] allValues() {
        return Type.values();
    }

    @NonNull
    @Override
    protected AbstractTypeListPreference.Type getTypeDefault() {
        return Type.TYPE_NO_POPUP;
    }

    /**
     * An index outside 0 to values().length-1 throws ArrayIndexOutOfBoundsException; today only 0
     * is valid.
     */
    public static Type getTypeByIndex(int index) {
        return Type.values()[index];
    }

    @NonNull
    public Type getType() {
        // Before any value is stored, getValue returns null, which getType maps to TYPE_NO_POPUP.
        return (Type) getType(getValue());
    }

    @Override
    protected int getEntriesResourcesId() {
        // The array needs one label per constant, in ordinal order.
        return R.array.popup_notification_types;
    }
}
