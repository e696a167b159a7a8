/*
 * Holds permission group names as string constants in a nested class.
 */
package unique.packagename;

/**
 * Wrapper for permission constants
 */
public final class Manifest {
    public static final class permission_group {
        public static final String CONTACTS = "android.permission-group.CONTACTS";
    }
}
