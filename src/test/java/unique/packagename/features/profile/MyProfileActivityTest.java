/*
 * Drives the user's profile screen and its details screen end to end against the server. It sets
 * username, email and password through dialogs, then presence status, name, city, country and sex,
 * and a birthday that is set and then cleared. Each change is uploaded when the screen is left, so
 * tests wait until no upload is pending and compare against downloaded, which reads the profile
 * afresh from the server. setUp clears the static profile cache, starts the server, signs up an
 * account and registers it as the app's account before any screen opens.
 */
package unique.packagename.features.profile;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import unique.packagename.R;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.registration.signup.action.WebApiAccounts;
import webapi.WebApiServer;
import unique.packagename.MainLooperWait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user's own profile screen and its details screen, saved on the web API. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Robolectric keeps static fields between tests: the profiles cached by login would still read the preferences
     * of an earlier test's application, where this test's screens write through new ones.
     */
    static void forgetCachedProfiles() throws Exception {
        // The field is static, so it is read with a null receiver and its map is emptied in place;
        // renaming sProfiles makes getDeclaredField throw NoSuchFieldException.
        java.lang.reflect.Field profiles = UserProfileProvider.class.getDeclaredField("sProfiles");
        profiles.setAccessible(true);
        ((java.util.Map<?, ?>) profiles.get(null)).clear();
    }

    @Before
    public void setUp() throws Exception {
        forgetCachedProfiles();
        WebApiAccounts.startServer();
        String[] ada = WebApiAccounts.signUp(mApp, "PL", "48", "600300500");
        WebApiAccounts.useAccount(ada[0], ada[1]);
        // The signed-up account is also registered as the app's account before any screen reads
        // it.
        Authenticator.registerAppAccount(mApp, ada[0], ada[1], ada[1]);
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    /** The profile as the server now keeps it, read afresh through the app. */
    static IUserProfile downloaded() throws Exception {
        UserProfileProvider.clearAllData();
        final AtomicReference<IUserProfile> result = new AtomicReference<>();
        UserProfileProvider.fetchMyProfileIfNeeded(RuntimeEnvironment.getApplication(),
                new UserProfileProvider.OnProfileListener() {
                    @Override
                    public void onProfileDownloaded(IUserProfile user) {
                        result.set(user);
                    }

                    @Override
                    public void onProfileError() {
                        throw new AssertionError("profile download failed");
                    }
                }, true);
        // Waits until the listener has stored a profile; a failed download never sets it, so the
        // wait does not end with a profile.
        MainLooperWait.until("profile downloaded", () -> result.get() != null);
        return result.get();
    }

    /** Types into the field of the latest custom dialog and presses its OK button. */
    private static void confirm(int field, String text) {
        // Uses the most recently shown dialog, so it must be called right after the tap that opens
        // the dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(R.id.custom_dialog_ok).performClick();
    }

    @Test
    public void usernameEmailAndPasswordAreSet() throws Exception {
        ActivityController<MyProfileActivity> controller = openProfile();
        MyProfileActivity profile = controller.get();
        TextView password = profile.findViewById(R.id.profile_password_val);

        profile.findViewById(R.id.profile_vippie_id_val).performClick();
        confirm(R.id.value_et, "adalove");
        TextView username = profile.findViewById(R.id.profile_vippie_id_val);
        // The username updates asynchronously, so it is polled; the email below is shown at once.
        MainLooperWait.until("username set", () -> "adalove".equals(username.getText().toString()));

        profile.findViewById(R.id.profile_email_val).performClick();
        confirm(R.id.value_et, "ada@example.org");
        assertEquals("ada@example.org", ((TextView) profile.findViewById(R.id.profile_email_val)).getText().toString());

        password.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText("lovelace1");
        ((EditText) dialog.findViewById(R.id.confirm_password)).setText("lovelace1");
        dialog.findViewById(R.id.custom_dialog_ok).performClick();
        // After matching password and confirmation are entered, the row shows six asterisks
        // instead of the text.
        MainLooperWait.until("password set", () -> "******".equals(password.getText().toString()));

        // the profile goes up when the screen closes
        controller.pause().stop().destroy();
        // Waits until hasPerformUpload turns false, meaning the upload started by leaving the
        // screen is no longer pending, before the server's copy is read.
        MainLooperWait.until("upload done", () -> !UserProfileProvider.getMyProfile().hasPerformUpload());
        IUserProfile saved = downloaded();
        // The server copy must carry the email and username; the password is not read back.
        assertEquals("ada@example.org", saved.getEmail());
        assertEquals("adalove", saved.getUserName());
    }

    @Test
    public void statusIsSet() throws Exception {
        MyProfileActivity profile = openProfile().get();
        // The status dialog takes a text and a presence choice; busy is stored as status 5.
        profile.findViewById(R.id.profile_status).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.enter_status_et)).setText("At the lake");
        ((android.widget.RadioGroup) dialog.findViewById(R.id.presence_group)).check(R.id.presence_busy);
        dialog.findViewById(R.id.custom_dialog_ok).performClick();

        assertEquals("At the lake", ((TextView) profile.findViewById(R.id.profile_status)).getText().toString());
        assertEquals("At the lake", UserProfileProvider.getMyProfile().getPresenceText());
        assertEquals(5, UserProfileProvider.getMyProfile().getPresenceStatus());
    }

    @Test
    public void detailsAreSaved() throws Exception {
        MyProfileActivity profile = openProfile().get();
        profile.findViewById(R.id.profile_details_section).performClick();
        // The details row starts DetailsActivity for a result, and that intent is reused to build
        // the activity.
        Intent intent = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());

        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        ((EditText) details.findViewById(R.id.profile_first_name_val)).setText("Ada");
        ((EditText) details.findViewById(R.id.profile_last_name_val)).setText("Lovelace");
        ((EditText) details.findViewById(R.id.profile_city_val)).setText("London");
        Spinner countries = details.findViewById(R.id.details_country_spiner);
        // Selects the country whose label contains [GB]; if several match, the last one wins.
        for (int i = 0; i < countries.getCount(); i++) {
            if (countries.getItemAtPosition(i).toString().contains("[GB]")) {
                countries.setSelection(i);
            }
        }
        // Lets the spinner's selection take effect before the next step.
        ShadowLooper.idleMainLooper();
        details.findViewById(R.id.profile_sex_val).performClick();
        // The sex choice comes in a popup window; tapping profile_sex_w stores f, as asserted
        // below.
        View popup = shadowOf(mApp).getLatestPopupWindow().getContentView();
        ((LinearLayout) popup.findViewById(R.id.profile_sex_w)).performClick();
        // Finishing the details screen leads to the upload that the wait below covers.
        details.finish();

        MainLooperWait.until("upload done", () -> !UserProfileProvider.getMyProfile().hasPerformUpload());
        IUserProfile saved = downloaded();
        assertNotNull(saved);
        assertEquals("Ada", saved.getFirstName());
        assertEquals("Lovelace", saved.getLastName());
        assertEquals("London", saved.getCity());
        assertEquals("GB", saved.getCountryIso());
        assertEquals("f", saved.getSex());
    }

    @Test
    public void birthdayIsSetAndDeletedAndUploadedOnLeaving() throws Exception {
        DetailsActivity details = openDetails();
        TextView birthday = details.findViewById(R.id.profile_birthday_val);
        birthday.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so month 2 is March: 9 March 1985, stored as 1985-03-09.
        picker.getDatePicker().updateDate(1985, 2, 9);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The displayed date format isn't fixed, so only the year is checked.
        assertTrue(birthday.getText().toString(), birthday.getText().toString().contains("1985"));
        details.finish();
        MainLooperWait.until("upload done", () -> !UserProfileProvider.getMyProfile().hasPerformUpload());
        assertEquals("1985-03-09", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(downloaded().getBirthday()));

        details = openDetails();
        birthday = details.findViewById(R.id.profile_birthday_val);
        birthday.performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_NEGATIVE).performClick();
        // The negative button clears the birthday: the field goes empty, and the server copy then
        // holds a no-date value, checked with UserProfileOld.isDateNone.
        ShadowLooper.idleMainLooper();
        assertEquals("", birthday.getText().toString());
        details.finish();
        MainLooperWait.until("upload done", () -> !UserProfileProvider.getMyProfile().hasPerformUpload());
        assertTrue(UserProfileOld.isDateNone(downloaded().getBirthday()));
    }

    /**
     * My profile as a user meets it: the downloaded profile shown, which the password row's answer to taps follows.
     * Details opened before then would read a profile with no country.
     */
    private ActivityController<MyProfileActivity> openProfile() throws Exception {
        ActivityController<MyProfileActivity> controller = Robolectric.buildActivity(MyProfileActivity.class,
                new Intent(mApp, MyProfileActivity.class)).setup();
        TextView password = controller.get().findViewById(R.id.profile_password_val);
        MainLooperWait.until("the downloaded profile shown", () -> password.hasOnClickListeners());
        return controller;
    }

    private DetailsActivity openDetails() throws Exception {
        // Goes through the profile screen first, so the details screen is built from the intent
        // the details row sends, after the downloaded profile is shown.
        MyProfileActivity profile = openProfile().get();
        profile.findViewById(R.id.profile_details_section).performClick();
        return Robolectric.buildActivity(DetailsActivity.class,
                shadowOf(profile).getNextStartedActivityForResult().intent).setup().get();
    }
}
