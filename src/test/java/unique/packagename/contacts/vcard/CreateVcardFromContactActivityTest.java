/*
 * Drives one flow end to end. A chat's attachment menu opens a grid, the grid's contact item opens
 * the contacts picker, and a picked result opens the vCard screen. Sending there puts a message
 * into the event store. ChatHost supplies the app, the peer number and the polling lookups.
 * VCardPhoneBook stands in as the contacts provider so the chosen contact can be exported by
 * lookup key. setUp starts the host before installing the provider, and tearDown stops the host.
 */
package unique.packagename.contacts.vcard;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.jalvatra.sip.SipUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.R;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.PhoneBookProvider;
import unique.packagename.messages.ChatHost;
import unique.packagename.messages.MessagesFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The conversation's attachment grid, its contact item and the vCard screen it leads to: the chosen phone-book
 * contact goes out as a vCard message.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateVcardFromContactActivityTest {

    /**
     * Shared by setUp, the test and lookupKey; each test gets a new one, and tearDown stops it.
     */
    private ChatHost host;

    @Before
    public void setUp() throws Exception {
        host = new ChatHost().start();
        // Registers the provider under the contacts authority, so both the picker lookup and the
        // vCard export read the contact added below.
        VCardPhoneBook.installWithVCards();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void contactPickedFromAttachmentGridIsSentAsVCard() throws Exception {
        // The contact must exist before the result is delivered, because its id and lookup key go
        // into the picked intent.
        long contactId = PhoneBookProvider.addContact("Carol White", "+48500600700");
        Intent intent = MessagesFragmentActivity.newInstance(host.app, new SipUri(host.peer), null);
        MessagesFragmentActivity chat = Robolectric.buildActivity(MessagesFragmentActivity.class, intent).setup().get();

        shadowOf(chat).clickMenuItem(R.id.action_messages_attachment);
        // The grid fragment is added asynchronously after the menu click, so this polls until its
        // list can be found.
        ChatHost.waitFor("attachment grid", () -> chat.findViewById(R.id.content_extra_fragment).findViewById(R.id.list) != null);
        RecyclerView grid = chat.findViewById(R.id.content_extra_fragment).findViewById(R.id.list);
        // Six attachment items are expected, and the contact item sits at adapter position 4.
        assertEquals(6, grid.getAdapter().getItemCount());
        // A view holder only exists for a position that is laid out, so the grid scrolls there and
        // then waits for it.
        grid.scrollToPosition(4);
        ChatHost.waitFor("contact item", () -> grid.findViewHolderForAdapterPosition(4) != null);
        TextView contactItem = grid.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.name);
        assertEquals(chat.getString(R.string.attachment_menu_contact), contactItem.getText().toString());
        grid.findViewHolderForAdapterPosition(4).itemView.performClick();

        Intent picker = shadowOf(chat).getNextStartedActivity();
        assertEquals(ContactsFragmentActivity.class.getName(), picker.getComponent().getClassName());
        // Builds the picker's answer by hand with the contact_id and contact_lookup_key extras,
        // taking the key from the provider so it matches the as_vcard path.
        Intent picked = new Intent().putExtra("contact_id", contactId).putExtra("contact_lookup_key", lookupKey(contactId));
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, picked);

        // Delivering the result makes the chat start the vCard screen, which is then built from
        // that same intent.
        Intent vcardScreen = shadowOf(chat).getNextStartedActivity();
        assertEquals(CreateVcardFromContactActivity.class.getName(), vcardScreen.getComponent().getClassName());
        CreateVcardFromContactActivity activity = Robolectric.buildActivity(CreateVcardFromContactActivity.class, vcardScreen)
                .setup().get();
        shadowOf(activity).clickMenuItem(R.id.send);
        // Sending finishes the screen; the message itself is checked through the event store
        // below.
        assertTrue(activity.isFinishing());

        // Polls until a row with the given selection and the peer as its number argument reaches
        // state "1", and returns that row.
        ContentValues sent = host.awaitEvent("sent vCard", row -> "1".equals(row.getAsString("state")),
                "type=3 AND subtype=5 AND number=?", host.peer);
        // The row's data1 is passed as the failure message, so a mismatch prints the whole vCard
        // text.
        assertTrue(sent.getAsString("data1"), sent.getAsString("data1").contains("FN:Carol White"));
        // The number is matched without its leading plus sign.
        assertTrue(sent.getAsString("data1"), sent.getAsString("data1").contains("48500600700"));
    }

    /**
     * Reads the lookup key column of the contact's row through the installed provider; the cursor
     * is closed by try-with-resources.
     */
    private String lookupKey(long contactId) {
        Uri uri = ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath(String.valueOf(contactId)).build();
        try (Cursor cursor = host.app.getContentResolver().query(uri, new String[]{ContactsContract.Contacts.LOOKUP_KEY},
                null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }
}
