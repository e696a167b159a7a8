/*
 * Tests the invite screen against a local web API server and a fake phone book. setUp installs the
 * phone book and signs up a second account whose number the inviter test puts in a contact. It
 * then makes the last signup both the server account and the app's registered account. The pick
 * helper links two activities: it takes the picker intent the invite screen started for a result,
 * builds that picker, clicks its first row and feeds the picker's result back. The tests then
 * check the SMS intent or the inviter line.
 */
package unique.packagename.features.tellfriend;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.MainLooperWait;
import unique.packagename.R;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.PhoneBookProvider;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.registration.signup.action.WebApiAccounts;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.contacts.view.ContactsListFragmentTest.assertRows;

/** Inviting friends: by SMS to a picked contact, and naming who invited you. */
@RunWith(RobolectricTestRunner.class)
public class TellFriendActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Installed before any test adds contacts.
        PhoneBookProvider.install();
        WebApiAccounts.startServer();
        // Its number matches the contact added in inviterIsPickedAndShown; the credentials are not
        // kept.
        WebApiAccounts.signUp(mApp, "GB", "44", "7700900457");
        String[] ada = WebApiAccounts.signUp(mApp, "PL", "48", "600300500");
        WebApiAccounts.useAccount(ada[0], ada[1]);
        // Registered as the device account as well as selected on the server.
        Authenticator.registerAppAccount(mApp, ada[0], ada[1], ada[1]);
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    /** Opens the picker the activity started, picks the only contact listed and hands the result back. */
    private static void pick(TellFriendActivity tell, String name) throws InterruptedException {
        // get, not peek, consumes the intent, so later checks see only what was started after the
        // pick.
        Intent pickerIntent = shadowOf(tell).getNextStartedActivityForResult().intent;
        assertEquals(ContactsFragmentActivity.class.getName(), pickerIntent.getComponent().getClassName());
        ContactsFragmentActivity picker = Robolectric.buildActivity(ContactsFragmentActivity.class, pickerIntent)
                .setup().get();
        ListView list = picker.findViewById(android.R.id.list);
        assertRows(list, name);
        // The row's id is passed as the clicked item id, so the picker can resolve the contact.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Delivers the picker's result intent to the invite screen as if the picker had finished.
        shadowOf(tell).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    @Test
    public void smsInviteGoesToThePickedContact() throws Exception {
        PhoneBookProvider.addContact("Carol White", "+48500600700");
        TellFriendActivity tell = Robolectric.buildActivity(TellFriendActivity.class,
                new Intent(mApp, TellFriendActivity.class)).setup().get();
        tell.findViewById(R.id.tell_sms).performClick();
        // peek leaves the intent in place for pick to take.
        Intent pickerIntent = shadowOf(tell).peekNextStartedActivityForResult().intent;
        // The mode extra holds the enum's ordinal; -1 means it is missing.
        assertEquals(ContactPickMode.PICK_PHONE_NUMBER_FOR_TELL_SMS.ordinal(), pickerIntent.getIntExtra("mode", -1));
        pick(tell, "Carol White");

        Intent sms = shadowOf(tell).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The contact's number goes into the smsto: URI as stored.
        assertEquals(Uri.parse("smsto:+48500600700"), sms.getData());
        assertEquals(TellFriendUtils.getTellFriendText(tell), sms.getStringExtra("sms_body"));
    }

    @Test
    public void inviterIsPickedAndShown() throws Exception {
        PhoneBookProvider.addContact("Bob Brown", "+447700900457");
        TellFriendActivity tell = Robolectric.buildActivity(TellFriendActivity.class,
                new Intent(mApp, TellFriendActivity.class)).setup().get();
        TextView serverText = tell.findViewById(R.id.tell_url_get_dolars);
        // The text comes from the server asynchronously, so the wait is for it to be non-empty.
        MainLooperWait.until("server text", () -> serverText.getText().length() > 0);
        assertEquals("Invite friends and get free minutes for each one who joins.", serverText.getText().toString());

        tell.findViewById(R.id.tell_who_invites).performClick();
        pick(tell, "Bob Brown");
        TextView inviter = tell.findViewById(R.id.tell_who_invites_text);
        String expected = tell.getString(R.string.tell_you_were_invited) + " Bob Brown";
        // The inviter's name is appended to the invited-you string after a space.
        MainLooperWait.until(expected, () -> expected.equals(inviter.getText().toString()));
        // Once an inviter is set, the row no longer accepts clicks.
        assertFalse(tell.findViewById(R.id.tell_who_invites).isClickable());
    }
}
