/*
 * Drives the profile screen's avatar flow under Robolectric against a local web API server that
 * setUp starts and signs an account up on, and tearDown stops. Each test clicks the avatar image,
 * lets the main looper commit the photo-change dialog, and picks its first option, which starts
 * the camera for a result. The first test writes a picture where the camera's output uri points,
 * plays the camera result back, runs the real crop activity, then waits for the profile's avatar
 * timestamp and checks the avatar fetched for the login. The second recreates the screen while the
 * camera is out and checks the crop still gets the shot's uri.
 */
package unique.packagename.dialog;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;

import unique.packagename.MainLooperWait;
import unique.packagename.R;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.util.StorageUtils;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

/** Changing the user's own avatar: a camera shot, cropped and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class PhotoChangeDialogFragmentTest {

    /**
     * The application context shared by sign-up, account registration and every intent the tests
     * build.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Login of the signed-up account; the final check looks for the avatar file named after it.
     */
    private String mLogin;

    @Before
    public void setUp() throws Exception {
        // Started before anything signs up, so each test begins with a fresh server and tearDown
        // stops it.
        WebApiAccounts.startServer();
        // Element 0 serves below as the login; element 1 is passed in both places a second
        // credential is taken.
        String[] ada = WebApiAccounts.signUp(mApp, "PL", "48", "600300500");
        WebApiAccounts.useAccount(ada[0], ada[1]);
        Authenticator.registerAppAccount(mApp, ada[0], ada[1], ada[1]);
        mLogin = ada[0];
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void cameraShotBecomesTheAvatar() throws Exception {
        // Files shared through the app's FileProvider are read as Android does, through a ParcelFileDescriptor, whose
        // close reaches into java.io.FileDescriptor: the JVM must open java.io to the tests (--add-opens).
        assumeTrue("java.io is not opened to the tests", FileDescriptor.class.getDeclaredField("fd").trySetAccessible());
        // setup() runs the activity through create, start and resume, so its views exist before
        // the click.
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class,
                new Intent(mApp, MyProfileActivity.class)).setup().get();
        profile.findViewById(R.id.avatar_image).performClick();
        // The click only schedules the dialog; idling the looper commits the fragment so the tag
        // lookup below finds it.
        ShadowLooper.idleMainLooper();
        PhotoChangeDialogFragment dialog = (PhotoChangeDialogFragment) profile.getSupportFragmentManager()
                .findFragmentByTag("photoChange");
        ListView options = dialog.getView().findViewById(android.R.id.list);
        // Three options, of which position 0 is the camera, as the action checked on the started
        // intent shows.
        assertEquals(3, options.getAdapter().getCount());
        options.performItemClick(null, 0, 0);

        // Robolectric does not run the camera; the shadow records the intent and its request code,
        // which the result below must match.
        ShadowActivity.IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A content uri, not a file path, is what the camera intent hands out for its output.
        assertEquals("content", shot.getScheme());
        // the camera app saves its shot into the file behind that uri
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        // This path is the file behind the content uri, so writing it here does what the camera
        // app would: an 800 by 600 JPEG at quality 90.
        try (OutputStream out = new FileOutputStream(StorageUtils.getFolder("avatars/") + "VippieAvatarTemp.jpg")) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // receiveResult finds the request by its intent; the empty data intent is enough because
        // the picture already sits at EXTRA_OUTPUT.
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());

        // Accepting the camera result makes the profile start the crop for a result, recorded like
        // the camera intent.
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        // Unlike the camera, the crop activity is really run with the profile's intent, and
        // setup() leaves its result on its shadow.
        ShadowActivity cropper = shadowOf(Robolectric.buildActivity(com.android.camera.CropImageActivity.class,
                crop.intent).setup().get());
        assertEquals(Activity.RESULT_OK, cropper.getResultCode());
        // Handing the crop's own result intent back is what makes the profile upload the cropped
        // picture.
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, cropper.getResultIntent());

        // The upload runs off the main thread; the avatar timestamp turning non-zero is the sign
        // it finished, and the label names the wait.
        MainLooperWait.until("avatar time", () -> UserProfileProvider.getMyProfile().getAvatarTimestamp() != 0);

        // the server now hands the picture out to whoever asks for this login's avatar
        AvatarManager.getInstance().getAvatar(mLogin);
        Bitmap stored = BitmapFactory.decodeFile(StorageUtils.getFolder("avatars/") + mLogin + ".jpg");
        assertNotNull(stored);
        // The 800 by 600 shot comes back as a 400 by 400 square.
        assertEquals(400, stored.getWidth());
        assertEquals(400, stored.getHeight());
    }

    @Test
    public void cameraShotIsCroppedAfterTheScreenIsRecreated() {
        // The controller is kept because recreate() is only reachable through it.
        ActivityController<MyProfileActivity> controller = Robolectric.buildActivity(MyProfileActivity.class,
                new Intent(mApp, MyProfileActivity.class)).setup();
        MyProfileActivity profile = controller.get();
        profile.findViewById(R.id.avatar_image).performClick();
        ShadowLooper.idleMainLooper();
        PhotoChangeDialogFragment dialog = (PhotoChangeDialogFragment) profile.getSupportFragmentManager()
                .findFragmentByTag("photoChange");
        ListView options = dialog.getView().findViewById(android.R.id.list);
        options.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
        // Remembered so the crop started by the recreated screen can be compared with it.
        Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // while the camera app is in front, the profile screen is recreated (e.g. the device is rotated)
        MyProfileActivity recreated = controller.recreate().get();
        // callOnActivityResult goes straight to the new instance with the camera's request code;
        // that instance never started the camera itself, so the shot uri has to come through
        // recreation for the check below to pass.
        shadowOf(recreated).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent());

        ShadowActivity.IntentForResult crop = shadowOf(recreated).getNextStartedActivityForResult();
        assertEquals(shot, crop.intent.getData());
    }
}
