package unique.packagename;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields between tests, where Android would start a new process: before
 * each test's application is created, this clears the app's singletons that hold what the previous
 * test's application registered.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    /** Class and static field, cleared to null before each test. */
    private static final String[][] SINGLETONS = {
            {"unique.packagename.features.FeaturesManager", "sInstance"},
    };

    @Override
    public void onSetupApplicationState() {
        try {
            for (String[] singleton : SINGLETONS) {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
