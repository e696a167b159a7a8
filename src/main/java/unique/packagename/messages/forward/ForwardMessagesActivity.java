/*
 * Forwards a list of messages, passed in through the launching Intent, to each receiver the user
 * picks in the parent share screen. For every pair of receiver and message it builds a new
 * outgoing event, changing between one-to-one and group message types according to the receiver
 * type, marks it when the receiver's contact has blocked the user, and saves it for processing.
 * The work runs on a background thread, and the activity closes without waiting for it.
 */
package unique.packagename.messages.forward;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipFormattedUri;

import java.util.ArrayList;
import java.util.Collection;

import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.messages.ShareForwardActivityAbstract;

public class ForwardMessagesActivity extends ShareForwardActivityAbstract {

	public final static String TAG = "ForwardMessagesActivity";
	private final static String EXTRA_MESSAGES_TO_FORWARD = "messages_to_forward";

	private ArrayList<EventData> mMessagesToForward;

	/**
	 * Builds the Intent this activity must be started with; the list travels as a parcelable
	 * extra, so EventData must be Parcelable.
	 */
	public static Intent newInstance(Context context,
			ArrayList<EventData> messagesToForward) {
		Intent intent = new Intent(context, ForwardMessagesActivity.class);
		intent.putParcelableArrayListExtra(EXTRA_MESSAGES_TO_FORWARD,
				messagesToForward);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMessagesToForward = getIntent().getParcelableArrayListExtra(
				EXTRA_MESSAGES_TO_FORWARD);

		// Without the extra there is nothing to forward, so the user is told and the screen
		// closes.
		if (mMessagesToForward == null) {
			Toast.makeText(this, "Missing messages to forward",
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void processItems(final Collection<ItemReceiver> receivers) {
		// Lookups and saves run off the UI thread; each message is saved once per receiver, so two
		// receivers and three messages give six saved events.
		new Thread(new Runnable() {

			@Override
			public void run() {

				// for each chosen destination
				for (ItemReceiver receiver : receivers) {
					// for each message to forward -> recreate the message and
					// send to different destination
					for (EventData data : mMessagesToForward) {

						EventData dataToSave = null;
						SipFormattedUri receivedUri = receiver.getUri();

						// A plain message sent to a receiver of type 4 becomes a group chat
						// message; a group message sent to a receiver of type 3 becomes a
						// one-to-one message.
						if (data instanceof MessageEventData
								&& receiver.getType() == 4) {
							// 1:1 to already existing group
							dataToSave = GroupChatEventData.newOutgoingMessage(
									receivedUri, data.getMessageBody());
						} else if (data instanceof GroupChatEventData
								&& receiver.getType() == 3) {
							// group to already existing 1:1
							Contact contact = ContactsDAOProvider
									.getProvider().fetchBySipUri(receivedUri);
							dataToSave = MessageEventData.newOutgoingMessage(
									receivedUri, data.getMessageBody(), contact);
						} else {
							// same type event or group to new group
							// or
							// 1:1 to new group
							dataToSave = data.cloneDataToForward(
									receivedUri.getUser(),
									receivedUri.getDisplayName(),
									receiver.getType());
						}

						// The contact is fetched again here so the blocked check also covers the
						// group and clone branches.
						Contact contact = ContactsDAOProvider.getProvider()
								.fetchBySipUri(receivedUri);

						if (contact != null) {

							Phone firstBuddyPhone = contact
									.getFirstBuddyPhone();
							if (firstBuddyPhone != null) {
								boolean contactBlockedYou = firstBuddyPhone
										.isContactBlockedYou();

								if (contactBlockedYou) {
									// The event gets state -2 when the receiver's first buddy
									// phone reports that the contact blocked the user; it is still
									// saved.
									dataToSave.setState(-2);
								}
							}

						}

						dataToSave
								.saveForProcessing(ForwardMessagesActivity.this);
					}
				}
			}

		}).start();

		// Called right after start, so the screen closes while the thread may still be saving.
		finish();
	}

}
