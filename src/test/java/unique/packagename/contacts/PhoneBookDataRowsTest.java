/*
 * Tests what happens when the phone's contacts app opens one of the app's rows on a contact.
 * Message rows open the conversation screen, and call rows open the call screen and place a call.
 * Each row's view intent is built from the data row's id and mime type, as the contacts app would
 * send it. Setup installs the in-memory provider, starts a local web API server and registers a
 * signed-up account. The call test also starts a CallHost with the app's user name, password and
 * the buddy login, and waits for calls on it.
 */
package unique.packagename.contacts;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.jalvatra.contacts.Phone;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unique.packagename.MainLooperWait;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.calling.CallHost;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.util.VersionManager;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app's rows on a phone-book contact, opened from the phone's contacts app. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookDataRowsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        PhoneBookProvider.install();
        WebApiAccounts.startServer();
        String[] ada = WebApiAccounts.signUp(mApp, "PL", "48", "600300500");
        WebApiAccounts.useAccount(ada[0], ada[1]);
        Authenticator.registerAppAccount(mApp, ada[0], ada[1], ada[1]);
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    /** The intent the contacts app sends for the contact's row of the given type. */
    private Intent rowView(long contactId, String mimeType, Class<?> screen) {
        // Data rows are filtered by contact id directly, because the provider's data view joins
        // raw contacts and so carries contact_id.
        Cursor row = mApp.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data._ID}, ContactsContract.Data.CONTACT_ID + " = ? AND "
                        + ContactsContract.Data.MIMETYPE + " = ?", new String[]{String.valueOf(contactId), mimeType}, null);
        // The mime type is the failure message when the contact has no row of that type, for
        // instance when no such action row was written for the buddy.
        assertTrue(mimeType, row.moveToFirst());
        // The data URI with the row id, together with the row's mime type, is what the receiving
        // screen resolves. setClass only sends the intent to the screen under test.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(
                ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, row.getLong(0)), mimeType)
                .setClass(mApp, screen);
        row.close();
        return view;
    }

    /** Opens the conversation as the contacts app does for a row of the given type; returns its receiver. */
    private Phone openRow(long contactId, String mimeType, String expectedTitle) {
        Intent view = rowView(contactId, mimeType, MessagesFragmentActivity.class);
        MessagesFragmentActivity chat = Robolectric.buildActivity(MessagesFragmentActivity.class, view).setup().get();
        // A screen that cannot resolve the row finishes at once, so this check comes before
        // reading its title.
        assertFalse(chat.isFinishing());
        assertEquals(expectedTitle, ((TextView) chat.findViewById(R.id.toolbar_header_view)
                .findViewById(R.id.name)).getText().toString());
        Fragment conversation = chat.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The conversation fragment's EXTRA_URI argument holds the Phone the chat was opened for,
        // which the callers then check.
        return conversation.getArguments().getParcelable("EXTRA_URI");
    }

    @Test
    public void freeAndPaidMessageRowsOpenTheConversation() {
        long bob = PhoneBookProvider.addContact("Bob Brown", "+44 7700 900457");
        PhoneBookProvider.addBuddy(bob, "447700900457", "+44 7700 900457");

        Phone free = openRow(bob, VersionManager.APP_MESSAGE_URI_ITEM_TYPE, "Bob Brown");
        assertEquals("447700900457", free.getLogin());
        assertEquals("+447700900457", free.getNumber());
        // The free message row targets the buddy's login and is not external. The paid row below
        // targets only the number and is external.
        assertFalse(free.isExternal());

        Phone paid = openRow(bob, VersionManager.APP_MESSAGE_OUT_URI_ITEM_TYPE, "Bob Brown");
        assertEquals("+447700900457", paid.getNumber());
        assertTrue(paid.isExternal());
    }

    @Test
    public void phoneVideoAndPaidRowsPlaceTheCall() throws Exception {
        long bob = PhoneBookProvider.addContact("Bob Brown", "+44 7700 900457");
        PhoneBookProvider.addBuddy(bob, "447700900457", "+44 7700 900457");
        String me = VippieApplication.getSettings().getUserName();
        CallHost sip = new CallHost().start(me, VippieApplication.getSettings().getPassword(), "447700900457");
        try {
            for (String type : new String[]{VersionManager.APP_PHONE_URI_ITEM_TYPE, VersionManager.APP_VIDEO_URI_ITEM_TYPE}) {
                ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class,
                        rowView(bob, type, CallActivity.class)).setup();
                // Waits until the host sees an incoming call from the app's user and returns that
                // call's id, which is used for the checks and the hang-up.
                int leg = sip.awaitCallAtBob(me);
                boolean video = type.equals(VersionManager.APP_VIDEO_URI_ITEM_TYPE);
                // The call info must show "video 1" for the video row and "video 0" for the phone
                // row. The full info is the failure message.
                assertTrue(PJSIPWrapper.getCallInfo(leg), PJSIPWrapper.getCallInfo(leg).contains("video " + (video ? 1 : 0)));
                PJSIPWrapper.hangupCall(leg);
                // A hang-up from the host's side must close the call screen. The screen is then
                // torn down, so the next row opens a new one.
                MainLooperWait.until("closed call screen", screen.get()::isFinishing);
                screen.pause().stop().destroy();
            }
            Robolectric.buildActivity(CallActivity.class, rowView(bob, VersionManager.APP_PHONE_OUT_URI_ITEM_TYPE,
                    CallActivity.class)).setup();
            // The paid call is not answered by the host. The test only waits until a call is found
            // whose " to " field holds the number with the int prefix at sip.test.
            MainLooperWait.until("paid call", () -> CallHost.findCall(" to ", "<sip:int447700900457@sip.test") >= 0);
        } finally {
            // The host is stopped even when an assertion fails, so it cannot outlive the test.
            sip.stop();
        }
    }
}
