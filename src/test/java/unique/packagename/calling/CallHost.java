/*
 * Sets up the calling side for the call screen tests: the app's account registered on server
 * "sip.test" through PJSIPManager, a second PJSIPWrapper account to call and be called by, and
 * waits that run the main looper until the stack has moved on. A test calls start first, then
 * places calls from caller(), opens the screens the app starts with awaitStarted and open, and
 * finds call ids in the stack's dumps with findCall or awaitCallAtBob. stop removes the second
 * account and releases the stack. field reads private fields of the screens by reflection.
 */
package unique.packagename.calling;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.service.pjsip.PJSIPManager;
import unique.packagename.MainLooperWait;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's SIP account registered on the SIP stack stand-in (server "sip.test"), a second account "bob" there to
 * call and be called by, and the waits the call screens need while the stand-in answers on its own thread.
 */
public final class CallHost {

    /**
     * Robolectric's application: settings, granted permissions and started activities all go
     * through it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * -1 until start registers the second account; stop removes the account only when it is 0 or
     * more.
     */
    public int bob = -1;

    /** Registers the app's account user/password and the account "bob". */
    public CallHost start(String user, String password) throws Exception {
        return start(user, password, "bob");
    }

    /** Registers the app's account user/password and a second account, called bob here, as user peer. */
    public CallHost start(String user, String password, String peer) throws Exception {
        // Every media source reports a duration of 1000 ms and no preparation delay, so sounds the
        // call screens play can be prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.setSetting(SettingsEditor.KEY_USER_NAME, user);
        editor.setSetting(SettingsEditor.KEY_PASSWORD, password);
        editor.setSetting(SettingsEditor.KEY_SIP_SERVER, "sip.test");
        // FirebaseInstanceId, which push registration uses, is set up only where the start's host creates the providers
        editor.setSetting(SettingsEditor.KEY_PUSH_NOTIFICATIONS, false);
        editor.commit();
        // Grants microphone and camera so that permission checks in the call screens pass without
        // prompts.
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.CAMERA");

        // The manager needs its context before create, init before the account is made, and the
        // account before register; the second account is added and both registrations run while
        // the wait polls for status 200.
        PJSIPManager.setContext(app);
        PJSIPManager.create();
        PJSIPManager.init(app);
        PJSIPManager.createOrModifyAccount();
        PJSIPManager.register();
        bob = account("Bob", peer);
        MainLooperWait.until("registration", () -> PJSIPManager.getRegistrationStatus() == 200);
        return this;
    }

    /** Another account registered on the stand-in. */
    public static int account(String displayName, String user) {
        int id = PJSIPWrapper.createOrModifyAccount("\"" + displayName + "\" <sip:" + user + "@sip.test>",
                "sip:" + user + "@sip.test", "*", user, "secret", "sip:" + user + "@sip.test;hide", true, true, false,
                "<urn:uuid:" + user + ">", -1);
        PJSIPWrapper.registerAccount(id);
        return id;
    }

    public void stop() throws Exception {
        if (bob >= 0) {
            PJSIPWrapper.removeAccount(bob);
        }
        // The second account is removed before the manager is released, so nothing of this test
        // stays registered for the next one.
        PJSIPManager.release();
    }

    /** A plain activity the calls are placed from, as the app's screens place them. */
    public static Activity caller() {
        // setup runs the activity up to resumed, so the app can start its call screens from it.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The next started activity of the given type, waiting while the SIP stand-in and the main looper run. */
    public Intent awaitStarted(Class<?> type) throws Exception {
        final Intent[] found = new Intent[1];
        MainLooperWait.until("start of " + type.getSimpleName(), () -> {
            // Each call takes the next intent off the queue, so intents of other types seen during
            // the wait are consumed and lost; the wait keeps polling until one for the given class
            // comes.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && type.getName().equals(started.getComponent().getClassName())) {
                found[0] = started;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Opens the call screen that an intent of the app starts. */
    @SuppressWarnings("unchecked")
    public static <T extends CallActivity> ActivityController<T> open(Intent intent) throws Exception {
        // The class is taken from the intent's component, and setup runs create, start and resume
        // before the controller is returned.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The call id the stand-in gave the incoming call at bob, once it rings there. */
    public int awaitCallAtBob(String fromUser) throws Exception {
        final int[] found = {-1};
        // The dump of a call ringing at the second account contains " from ", the caller's user
        // followed by "@", and "account <bob's id>,"; the wait ends at the first id found.
        MainLooperWait.until("call at bob", () -> (found[0] = findCall(" from ", fromUser + "@", "account " + bob + ",")) >= 0);
        return found[0];
    }

    /**
     * The newest call of the stand-in whose dump has all the given parts, or -1. Its call ids go on growing for the
     * whole test run, so the calls of a test are looked for among the ids given so far.
     */
    public static int findCall(String... parts) {
        // Ids are scanned downward from 20000, so the highest matching id, the newest call, wins;
        // an empty dump means no call under that id, and with no parts any call matches.
        for (int id = 20000; id >= 0; id--) {
            String info = PJSIPWrapper.getCallInfo(id);
            boolean all = !info.isEmpty();
            for (int i = 0; all && i < parts.length; i++) {
                all = info.contains(parts[i]);
            }
            if (all) {
                return id;
            }
        }
        return -1;
    }

    public static Object field(Object object, String name) throws Exception {
        // Walks up the superclasses so that fields declared in CallActivity are found on its
        // subclasses too; the first declaration from the subclass upward wins, and
        // NoSuchFieldException is thrown when none has the name.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
