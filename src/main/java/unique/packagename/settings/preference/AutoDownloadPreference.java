/*
 * Three download policies and a lookup from a stored index. For example, index 1 gives
 * AUTODOWNLOAD_WIFI.
 */
package unique.packagename.settings.preference;

/**
 * When attachments are downloaded without asking; the settings keep the choice as the ordinal.
 */
public class AutoDownloadPreference {

    /**
     * Do not change order, the stored value is the ordinal.
     */
    public enum Type {
        AUTODOWNLOAD_NEVER,
        AUTODOWNLOAD_WIFI,
        AUTODOWNLOAD_WIFI_AND_3G
    }

    public static Type getTypeByIndex(int index) {
        // The index must lie between 0 and 2, or an ArrayIndexOutOfBoundsException is thrown.
        return Type.values()[index];
    }
}
