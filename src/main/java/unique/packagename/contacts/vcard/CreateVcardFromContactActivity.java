/*
 * Hosts the contact-sharing fragment and turns the vCard text it produces into an outgoing vCard
 * event. newInstance packs the contact id, lookup key, recipient, send type, an optional event
 * being replied to and the Contact into the Intent. onCreate keeps the replied event, and
 * getFragment builds the fragment from the id and lookup key. When the user sends, the fragment
 * calls onVCardSendChosen, which saves the event for processing, returns RESULT_OK and finishes.
 */
package unique.packagename.contacts.vcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import unique.packagename.InnerActivity;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.data.EventData;

public class CreateVcardFromContactActivity extends InnerActivity implements CreateVcardFromContactFragment.OnVCardSendChosen {

    private static final String KEY_CONTACT = "contact";
    private static final String KEY_CONTACT_ID = "contact_id";
    private static final String KEY_CONTACT_LOOKUP_KEY = "contact_lookup_key";
    private static final String KEY_SEND_TO = "send_to";
    private static final String KEY_SEND_TO_TYPE = "send_to_type";
    private static final String KEY_REPLAY_EVENT_DATA = "replay_event_data";

    /**
     * Read once in onCreate and attached to the outgoing event; null when the Intent carried none.
     */
    private EventData replayEventData;

    public static Intent newInstance(Context context, long contactId, String contactLookupKey, SipUri sendTo, int sendToType, EventData replayEventData, Contact contact) {
        Intent i = new Intent(context, CreateVcardFromContactActivity.class);
        i.putExtra(KEY_CONTACT_ID, contactId);
        i.putExtra(KEY_CONTACT_LOOKUP_KEY, contactLookupKey);
        i.putExtra(KEY_SEND_TO, sendTo);
        i.putExtra(KEY_SEND_TO_TYPE, sendToType);
        i.putExtra(KEY_REPLAY_EVENT_DATA, replayEventData);
        i.putExtra(KEY_CONTACT, contact);

        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        replayEventData = intent.getParcelableExtra(KEY_REPLAY_EVENT_DATA);
    }

    @Override
    public Fragment getFragment() {
        Intent intent = getIntent();
        // The fragment receives -1 as the contact id when the Intent has no id extra.
        return CreateVcardFromContactFragment.newInstance(intent.getLongExtra(KEY_CONTACT_ID, -1), intent.getStringExtra(KEY_CONTACT_LOOKUP_KEY));
    }

    @Override
    public void onVCardSendChosen(String vCard) {
        Contact contact = getIntent().getParcelableExtra(KEY_CONTACT);
        SipUri sendTo = getIntent().getParcelableExtra(KEY_SEND_TO);
        // Falls back to type 3 when no send type was put in the Intent.
        int type = getIntent().getIntExtra(KEY_SEND_TO_TYPE, 3);


        ContactVCardEventData data = ContactVCardEventData.newOutgoingVCard(sendTo, vCard);
        data.setType(type);
        data.setEventDataReplay(replayEventData);

        // A null contact or a null first buddy phone skips the blocked check, and the event keeps
        // its default state.
        if (contact != null && contact.getFirstBuddyPhone() != null && contact.getFirstBuddyPhone().isContactBlockedYou()) {
            data.setState(-2);
        }

        // The event is saved before setResult and finish, so the work is queued before the
        // activity closes.
        data.saveForProcessing(getContext());
        setResult(RESULT_OK);
        finish();
    }

}
