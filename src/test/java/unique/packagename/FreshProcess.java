/*
 * Resets chosen static fields of the app and its libraries by reflection each time Robolectric
 * sets up a test's application state, so a test does not inherit singletons left by the one
 * before. Each SINGLETONS pair names a class and a static field. Classes not yet initialized are
 * skipped, maps are emptied in place, and other fields are set to false, 0 or null according to
 * their type. Any reflective failure, such as a field that was renamed or removed, fails setup
 * with an IllegalStateException.
 */
package unique.packagename;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields between tests, where Android would start a new process: before
 * each test's application is created, this clears the app's singletons that hold what the previous
 * test's application registered.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    /** Class and static field, cleared (a map emptied, else null, false or 0) before each test. */
    private static final String[][] SINGLETONS = {
            {"unique.packagename.VippieApplication", "sInited"},
            {"unique.packagename.VippieApplication", "sForeground"},
            {"unique.packagename.VippieApplication", "sScreenOn"},
            {"unique.packagename.VippieApplication", "sRunning"},
            {"unique.packagename.VippieApplication", "mHelloChecked"},
            {"unique.packagename.VippieApplication", "mAutoReregisterEnabled"},
            {"unique.packagename.VippieApplication", "mInvalidRegistrationAttempts"},
            {"unique.packagename.VippieApplication", "sConnectionReceiver"},
            {"unique.packagename.VippieApplication", "sRegistrationScheduler"},
            {"unique.packagename.VippieApplication", "sForegroundListener"},
            {"org.greenrobot.eventbus.EventBus", "defaultInstance"},
            {"unique.packagename.features.FeaturesManager", "sInstance"},
            {"unique.packagename.VippieDatabase", "mDb"},
            {"unique.packagename.settings.SettingsManagerImpl", "instance"},
            {"unique.packagename.sip.SipManager", "sInstance"},
            {"com.jalvatra.sip.SipServersManager", "sInstance"},
            {"unique.packagename.features.avatar.AvatarManager", "sInstance"},
            {"unique.packagename.contacts.ContactsRepositoryImpl", "sInstance"},
            {"unique.packagename.events.sync.ThreadsEventsSyncAdapter", "instance"},
            {"unique.packagename.messages.groupchat.GroupEntityImpl", "instance"},
            {"unique.packagename.service.ServiceExecutorProvider", "sFactory"},
            {"unique.packagename.contacts.ContactsDAOProvider", "sContactDAO"},
            {"unique.packagename.events.service.EventsService", "isInited"},
            {"unique.packagename.events.service.EventsServiceForTextMessage", "isInited"},
            {"unique.packagename.notification.NotificationService", "sIsInited"},
            {"unique.packagename.events.sync.EventsSyncService", "isInited"},
            {"unique.packagename.events.sync.EventsSyncService", "sSyncAdapter"},
            {"unique.packagename.notification.NotificationService", "sNotified"},
            {"unique.packagename.service.SipService", "isCreated"},
            {"unique.packagename.features.profile.UserProfileProvider", "sProfiles"},
            {"android.support.v4.content.FileProvider", "sCache"},
            {"unique.packagename.calling.CallActivity", "sClassInstance"},
            {"com.google.firebase.FirebaseApp", "INSTANCES"},
    };

    /**
     * One pass over SINGLETONS. Each entry is handled on its own, so their order does not matter.
     */
    @Override
    public void onSetupApplicationState() {
        try {
            // Unsafe is used only for shouldBeInitialized, which tells whether a class has already
            // run its static initializer without triggering it.
            Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
            for (String[] singleton : SINGLETONS) {
                // initialize=false loads the class without running its static initializer, through
                // the loader that loaded this plugin.
                Class<?> type = Class.forName(singleton[0], false, getClass().getClassLoader());
                if (unsafe.shouldBeInitialized(type)) {
                    continue; // not used yet: its fields are still unset
                }
                // A missing field throws NoSuchFieldException, which fails setup for every test.
                Field field = type.getDeclaredField(singleton[1]);
                field.setAccessible(true);
                // The value is read only to tell maps apart. A map, such as FirebaseApp's
                // INSTANCES, is emptied rather than replaced, so a map held in a final field can
                // still be reset where set would throw.
                Object value = field.get(null);
                if (value instanceof java.util.Map) {
                    ((java.util.Map<?, ?>) value).clear();
                } else {
                    // Only boolean and int primitives are handled, getting false and 0; every
                    // other field gets null. Entries must therefore be one of these, a map, or a
                    // reference; for example sInited becomes false and sInstance null.
                    field.set(null, field.getType() == boolean.class ? (Object) false : field.getType() == int.class ? (Object) 0 : null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
