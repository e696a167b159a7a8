/*
 * Tests, against the in-memory contacts provider, how block changes made through the contact
 * operations are stored in the label column (data3) of the app's phone rows, and how they are read
 * back. Each test installs the provider and registers the app account first, because the helpers
 * and the DAO read and write through them. It then adds a contact and joins a buddy to it. Block
 * changes go through a batch, and nothing reaches the provider until the batch is executed.
 */
package unique.packagename.contacts;

import android.app.Application;
import android.provider.ContactsContract;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;

import static org.junit.Assert.assertEquals;

/** The buddy label "WhizXpress:login[:flag]" on the app's phone rows, written on blocking and read back. */
@RunWith(RobolectricTestRunner.class)
public class ContactsDAOTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Applies one block change as the chat's block switch or an incoming block command does. */
    private void block(long contactId, boolean byMe, boolean blocked) {
        // The contact is read fresh on each call, so the operation sees the buddy raw contact and
        // phone as the previous block change left them.
        Contact contact = new ContactsDAO(mApp).readByContactIdOrLookupKey(contactId, null);
        BatchOperation batch = new BatchOperation(mApp, mApp.getContentResolver());
        ContactOperations ops = ContactOperations.updateExistingContact(mApp, contact.getBuddyRawId(), batch);
        if (byMe) {
            ops.updateBlockPhone(contact.getFirstBuddyPhone(), blocked, contact);
        } else {
            ops.updateContactBlockYourPhone(contact.getFirstBuddyPhone(), blocked, contact);
        }
        // Without execute, none of the queued row changes reach the provider, and the next state
        // check would still see the old label.
        batch.execute();
    }

    private void assertState(long contactId, String label, boolean blockedByMe, boolean blockedMe) {
        // Exactly one data row must carry the expected label. A stale label left beside the new
        // one would make the count 2, and a missing one would make it 0.
        assertEquals(label, 1, PhoneBookProvider.count(ContactsContract.Data.CONTENT_URI, "data3 = ?", label));
        // read in full by contact id, and in part by number (a call or message from that number)
        Phone full = new ContactsDAO(mApp).readByContactIdOrLookupKey(contactId, null).getFirstBuddyPhone();
        Phone partial = new ContactsDAO(mApp).readPartialDataByPhone("+447700900457", null, false).getFirstBuddyPhone();
        // The full read and the read by number must agree on the login, the number and both block
        // flags.
        for (Phone phone : new Phone[]{full, partial}) {
            assertEquals("447700900457", phone.getLogin());
            assertEquals("+447700900457", phone.getNumber());
            assertEquals(label, blockedByMe, phone.isBlocked());
            assertEquals(label, blockedMe, phone.isContactBlockedYou());
        }
    }

    @Test
    public void blockFlagsTravelInTheLabel() {
        PhoneBookProvider.install();
        Authenticator.registerAppAccount(mApp, "48600300500", "secret", "secret");
        long bob = PhoneBookProvider.addContact("Bob Brown", "+44 7700 900457");
        PhoneBookProvider.addBuddy(bob, "447700900457", "+44 7700 900457");
        String label = "WhizXpress:447700900457";
        assertState(bob, label, false, false);

        block(bob, true, true);
        assertState(bob, label + ":A", true, false);
        block(bob, false, true);
        assertState(bob, label + ":C", true, true);
        block(bob, true, false);
        assertState(bob, label + ":B", false, true);
        block(bob, false, false);
        assertState(bob, label, false, false);
    }

    @Test
    public void threadDownloadFindsTheAppUserByLogin() {
        PhoneBookProvider.install();
        Authenticator.registerAppAccount(mApp, "48600300500", "secret", "secret");
        long bob = PhoneBookProvider.addContact("Bob Brown", "+44 7700 900457");
        // a user who logs in by name has a login that is no number
        PhoneBookProvider.addBuddy(bob, "bobbrown", "+44 7700 900457");

        // as a downloaded thread of that login looks up its contact
        Contact contact = new ContactsDAO(mApp).fetchByLoginOrPhoneNumberWithoutCache("bobbrown", "", false);
        // The login has no digits, so the contact can only be found by login and not by phone
        // number.
        assertEquals("Bob Brown", contact.getDisplayName());
    }
}
