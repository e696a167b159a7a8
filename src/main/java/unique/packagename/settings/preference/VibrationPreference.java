/*
 * List preference that picks a vibration pattern. Each Type carries a long[] of durations and is
 * stored as its ordinal written as a string, with TYPE_DEFAULT as the default. getTypeByIndex maps
 * an index back to a Type without needing an instance. Unlike PreferencePrivacy, the constructors
 * do not apply the default or set a summary.
 */
package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import unique.packagename.R;

public class VibrationPreference extends AbstractTypeListPreference {

    public enum Type implements AbstractTypeListPreference.Type{
        TYPE_OFF(new long[] {0, 0, 0}),
        TYPE_DEFAULT(new long[] {0, 400, 400}),
        TYPE_SHORT(new long[]{0, 300, 300, 300, 300}),
        TYPE_LONG(new long[]{0, 600, 600, 600, 600});

        /**
         * getVibrationTime returns this same array, so callers must not modify it, or every user
         * of the constant would see the change.
         */
        long[] vibrationTimeParrent;

        Type(long[] vibrationTime){
            this.vibrationTimeParrent = vibrationTime;
        }

        @NonNull
        public final long[] getVibrationTime(){
            return vibrationTimeParrent;
        }

        @Override
        public final String getStringValue() {
            // For example, TYPE_SHORT has ordinal 2 and gives "2".
            return String.valueOf(this.ordinal());
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VibrationPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VibrationPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VibrationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VibrationPreference(Context context) {
        super(context);
    }

    @Override
    protected int ordinal(@NonNull AbstractTypeListPreference.Type type) {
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
        return Type.TYPE_DEFAULT;
    }

    /**
     * The index must be 0 to 3; for example, 2 gives TYPE_SHORT, and any value outside that range
     * throws ArrayIndexOutOfBoundsException.
     */
    public static VibrationPreference.Type getTypeByIndex(int index){
        return VibrationPreference.Type.values()[index];
    }

    /**
     * Narrows the base class's lookup of the stored string to this enum.
     */
    @NonNull
    public Type getType() {
        return (VibrationPreference.Type) getType(getValue());
    }

    @Override
    protected int getEntriesResourcesId() {
        return R.array.vibration_strings;
    }
}
