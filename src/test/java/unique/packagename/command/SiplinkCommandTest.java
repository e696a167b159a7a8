/*
 * Feeds contact commands to the app as text bodies and checks what they write into the test phone
 * book. receive picks the first command from CommandProvider whose matchTo accepts the body, so a
 * body that no command claims fails the test. The commands only act once the app account carries
 * its finished-sync flag. A join adds a label row and a messaging row to the contact, and a leave
 * removes both.
 */
package unique.packagename.command;

import android.accounts.AccountManager;
import android.app.Application;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.contacts.ContactsDAO;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.PhoneBookProvider;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.util.VersionManager;

import static org.junit.Assert.assertEquals;

/** The web API's contact commands, arriving as SIP messages, applied to the phone book. */
@RunWith(RobolectricTestRunner.class)
public class SiplinkCommandTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Hands the body over as PJSIPManager.onPager does. */
    private void receive(String body) {
        // The first match wins, so the list's order decides which command handles a body that two
        // would accept.
        for (ICommand command : CommandProvider.getCommandList()) {
            if (command.matchTo(body)) {
                command.processCommand(mApp, "sip:server@sip.example", body);
                return;
            }
        }
        throw new AssertionError("no command for " + body);
    }

    private static int rows(String selection, String... args) {
        return PhoneBookProvider.count(ContactsContract.Data.CONTENT_URI, selection, args);
    }

    @Test
    public void contactsAreJoinedBlockedAndLeft() {
        PhoneBookProvider.install();
        Authenticator.registerAppAccount(mApp, "48600300500", "secret", "secret");
        PhoneBookProvider.addContact("Bob Brown", "+44 7700 900457");
        // A join lists phones with an id, a number and a lookup value. The label it writes is a
        // fixed prefix, a colon and the number.
        String add = "SIPLINK_COMMAND:contacts add:{\"phones\":[{\"id\":1,\"n\":\"447700900457\",\"l\":\"447700900457\"}]}";
        String label = "WhizXpress:447700900457";

        // before the first contacts sync the phone book is left alone
        receive(add);
        assertEquals(0, rows("data3 LIKE 'WhizXpress%'"));

        // Setting this flag in the app account's user data lets the same join body take effect the
        // second time.
        AccountManager.get(mApp).setUserData(Authenticator.getAccount(mApp),
                "com.dalromex.whizxpress.CONTACTS_FINISHED_SYNC", "true");
        receive(add);
        assertEquals(1, rows("data3 = ? AND display_name = 'Bob Brown'", label));
        assertEquals(1, rows("mimetype = ? AND data2 = '447700900457'", VersionManager.APP_MESSAGE_URI_ITEM_TYPE));

        receive("SIPLINK_COMMAND:contacts add:{\"blocked\":\"447700900457\"}");
        // Blocking appends ":B" to the label on the same row and unblocking removes it, so exactly
        // one labelled row exists throughout.
        assertEquals(1, rows("data3 = ?", label + ":B"));
        receive("SIPLINK_COMMAND:contacts add:{\"unblocked\":\"447700900457\"}");
        assertEquals(1, rows("data3 = ?", label));

        // the account goes later, when the app no longer holds the contact as it was before the join
        ContactsDAOProvider.setContactFactory(new ContactsDAO(mApp));
        receive("SIPLINK_COMMAND:contacts del:{\"phones\":[{\"id\":1,\"n\":\"447700900457\",\"l\":\"447700900457\"}]}");
        assertEquals(0, rows("data3 LIKE 'WhizXpress%' OR mimetype LIKE '%whizxpress%'"));
        // The contact's own phone row, in its original formatting, survives the leave.
        assertEquals(1, rows("data1 = '+44 7700 900457'"));
    }
}
