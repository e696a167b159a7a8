/*
 * Shows a one-to-one conversation screen for a single SIP address, with a toolbar header that
 * reflects the peer's contact, typing and presence. onCreate resolves the receiver URI and contact
 * from the launching intent before calling super.onCreate, and getFragment builds the messages
 * fragment from those fields. While resumed the screen reads typing states from SIP INFO bodies. A
 * presence broadcast receiver, registered on the first resume and removed in onDestroy, turns
 * status codes into text that a handler posts to the header.
 */
package unique.packagename.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import java.util.Calendar;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.sip.IOnSipInfoListener;
import unique.packagename.util.ObjectUtil;
import unique.packagename.widget.ConversationActionBarView;

public class MessagesFragmentActivity extends InnerActivity implements IOnSipInfoListener {

    private static final String TAG = "MessagesFragmentAc";
    private static final int MSG_UPDATE_PRESENCE_TEXT = 1;

    /**
     * Resolved in onCreate; when it cannot be resolved the activity finishes, so later methods use
     * it without a null check.
     */
    private SipUri mReceiverUri;
    private Contact mContact;
    private ConversationActionBarView mToolbarHeader;

    /**
     * Created and registered once, on the first onResume for a non-external URI; its non-null
     * value is what blocks a second registration.
     */
    private OnUserPresenceChangedReceiver mOnPresenceChanged;
    /**
     * A no-argument Handler binds to the looper of the thread that creates it, the activity's main
     * thread, so presence text posted through it reaches the toolbar there.
     */
    private MessagesHandler mHandler = new MessagesHandler();
    private String extraText;

    public static Intent newInstance(Context context, SipUri receiverUri, Contact contact) {
        return newInstance(context, receiverUri, contact, null);
    }
    /**
     * NEW_TASK lets a non-activity context start this screen, and CLEAR_TOP closes screens above
     * an existing instance of it in the task. An empty extraText is left out, so the activity
     * later reads null rather than an empty string.
     */
    public static Intent newInstance(Context context, SipUri receiverUri, Contact contact, String extraText) {
        Intent intent = new Intent(context, MessagesFragmentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXTRA_URI", receiverUri);
        intent.putExtra("EXTRA_CONTACT", contact);

        if (!TextUtils.isEmpty(extraText)) {
            intent.putExtra("EXTRA_TEXT", extraText);
        }
        return intent;
    }

    @Override
    public void setupContentView() {
        setContentView(R.layout.conversation_frame);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mToolbarHeader = (ConversationActionBarView) findViewById(R.id.toolbar_header_view);
        // The header opens the contact's info screen and does nothing for an address with no known
        // contact.
        mToolbarHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContact != null) {
                    startActivity(ContactInfoActivity.newInstance(MessagesFragmentActivity.this, mContact));
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A typed intent points at a data row; the matched type sets the direction flag later
        // given to Phone, and other types fall through to the extras below.
        if (!TextUtils.isEmpty(getIntent().getType())) {
            boolean isOutgoing;
            // Only message MIME types are resolved through the content provider
            boolean isMessageType = true;
            switch (getIntent().getType()) {
                case "vnd.android.cursor.item/vnd.com.voip.whizxpress.message":
                    isOutgoing = false;
                    break;
                case "vnd.android.cursor.item/vnd.com.voip.whizxpress.message.out":
                    isOutgoing = true;
                    break;
                default:
                    isOutgoing = false;
                    isMessageType = false;
                    break;
            }

            if (isMessageType) {
                // The first row supplies the contact id in column 0 and the Phone fields from
                // columns 2, 1, 4 and 5; the cursor is closed whether or not a row was found.
                Cursor cursor = getContentResolver().query(getIntent().getData(), ContactOperations.BUDDY_CONTACT_PROJECTION, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        if (ContactsDAOProvider.getProvider() != null) {
                            mContact = ContactsDAOProvider.getProvider().fetchByContactId(cursor.getLong(0));
                        }
                        mReceiverUri = new Phone(cursor.getString(2), cursor.getString(1), cursor.getInt(4), cursor.getString(5), isOutgoing);
                    }
                    cursor.close();
                }
            }
        }
        // Fallback order for the receiver: data row, then the parcelable EXTRA_URI, then a string
        // form in EXTRA_URI_STRING turned back into a SipUri.
        if (mReceiverUri == null) {
            mReceiverUri = (SipUri) getIntent().getParcelableExtra("EXTRA_URI");
        }
        if (mReceiverUri == null) {
            String uri = getIntent().getStringExtra("EXTRA_URI_STRING");
            if (!TextUtils.isEmpty(uri)) {
                mReceiverUri = (SipUri) ObjectUtil.stringToObject(uri, SipUri.class);
            }
        }
        if (mReceiverUri == null) {
            // Android requires super.onCreate even from a screen that closes at once.
            super.onCreate(savedInstanceState);
            Toast.makeText(this, "Cannot open Messages without address", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Contact lookup follows the same order: data row, EXTRA_CONTACT, then a provider search
        // by the formatted URI; it stays null if all three fail.
        if (mContact == null) {
            mContact = (Contact) getIntent().getParcelableExtra("EXTRA_CONTACT");
        }
        if (mContact == null && ContactsDAOProvider.getProvider() != null) {
            mContact = ContactsDAOProvider.getProvider().fetchBySipUri(mReceiverUri.buildFormattedUri());
        }
        if (extraText == null) {
            extraText = getIntent().getStringExtra("EXTRA_TEXT");
        }

        super.onCreate(savedInstanceState);
        // Resizes the layout when the keyboard shows and keeps the keyboard hidden when the screen
        // opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mToolbarHeader.loadContact(mContact, mReceiverUri.getDisplayName());

        mHandler = new MessagesHandler();
        // Typing users are keyed by the user part of the URI, so a peer who was already typing
        // before the screen opened shows the indicator at once.
        CharSequence typeUser = (CharSequence) VippieApplication.getSipManager().getMassagesManager().getTypingUsers().get(mReceiverUri.getUser());
        if (!TextUtils.isEmpty(typeUser)) {
            mToolbarHeader.startTyping();
        }
    }

    @Override
    public Fragment getFragment() {
        return MessagesFragment.newInstance(mReceiverUri, mContact, extraText);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The info listener exists only while resumed, so typing updates that arrive while paused
        // are not shown.
        VippieApplication.getSipManager().getMassagesManager().addInfoListener(this);
        updatePresenceStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        VippieApplication.getSipManager().getMassagesManager().removeInfoListener(this);
    }

    @Override
    public void onDestroy() {
        if (mOnPresenceChanged != null) {
            VippieApplication.getSipManager().getPresenceManager().unRegisterPresenceChangedReceiver(this, mOnPresenceChanged.sipUri, mOnPresenceChanged);
        }
        super.onDestroy();
    }
    @Override
    public String getName() {
        // Prefers the contact's name, then the URI's display name, then its user part when the
        // display name is null or empty.
        if (mContact != null) {
            return mContact.getDisplayName();
        } else {
            if (TextUtils.isEmpty(mReceiverUri.getDisplayName())) {
                return mReceiverUri.getUser();
            } else {
                return mReceiverUri.getDisplayName();
            }
        }
    }

    private void updatePresenceStatus() {
        // External addresses get no presence receiver, and the null check makes repeated onResume
        // calls register only once. The contact id passed is -1 when no contact is known.
        if (!mReceiverUri.isExternal() && mOnPresenceChanged == null) {
            final SipFormattedUri sipFormattedUri = mReceiverUri.buildFormattedUri();
            mOnPresenceChanged = new OnUserPresenceChangedReceiver(sipFormattedUri);
            VippieApplication.getSipManager().getPresenceManager().registerPresenceChangedReceiver(this, sipFormattedUri, mContact != null ? mContact.getId() : -1L, mOnPresenceChanged);
        }
    }

    private void postPresenceText(String text) {
        Message msg = mHandler.obtainMessage(MSG_UPDATE_PRESENCE_TEXT, text);
        mHandler.sendMessage(msg);
    }

    private void propagateStatusFromIntent(Intent intent) {
        // A missing status extra reads as 0, which, like any code outside 2 to 5, leaves the
        // presence text unchanged.
        int status = intent.getIntExtra("onPresenceChangedStatusExtra", 0);
        switch (status) {
            case 2:
                postPresenceText(getString(R.string.presence_online));
                break;
            case 3:
                // Status 3 with a positive timestamp shows a relative time at minute resolution,
                // so a time five minutes before now becomes text like "5 minutes ago"; without a
                // timestamp the offline string is shown.
                long timestamp = intent.getLongExtra("onPresenceChangedTimestampExtra", -1);
                if (timestamp > 0) {
                    String humanReadableTimestamp = DateUtils.getRelativeTimeSpanString(timestamp, Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
                    postPresenceText(humanReadableTimestamp);
                } else {
                    postPresenceText(getString(R.string.presence_offline));
                }
                break;
            case 4:
                postPresenceText(getString(R.string.presence_away));
                break;
            case 5:
                postPresenceText(getString(R.string.presence_busy));
                break;
            default:
                break;
        }
    }

    @Override
    public void onSipInfo(SipUri from, String message) {
        try {
            String typingState = "<typing_state>";
            // Takes the text between the typing_state tags: for
            // "<typing_state>start</typing_state>" the opening tag is 14 characters, so
            // substring(14, 19) gives "start". A body without the closing tag makes substring
            // throw, which the catch logs.
            String stateStart = message.substring(message.indexOf(typingState) + typingState.length(), message.indexOf("</typing_state>"));
            // Only a sender with a display name is checked, and it counts as the peer if its
            // display name or its user part matches the receiver's formatted URI; any state other
            // than "start" stops the indicator.
            if (from.getDisplayName() != null) {
                SipUri receiverFormattedUri = mReceiverUri.buildFormattedUri();
                if (from.getDisplayName().equals(receiverFormattedUri.getDisplayName()) ||
                        from.getUser().equals(receiverFormattedUri.getUser())) {
                    if ("start".equals(stateStart)) {
                        mToolbarHeader.startTyping();
                    } else {
                        mToolbarHeader.stopTyping();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    class OnUserPresenceChangedReceiver extends BroadcastReceiver {
        private SipUri sipUri;

        public OnUserPresenceChangedReceiver(SipUri sipUri) {
            this.sipUri = sipUri;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            propagateStatusFromIntent(intent);
        }
    }

    class MessagesHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == MSG_UPDATE_PRESENCE_TEXT) {
                String presenceText = (String) msg.obj;
                mToolbarHeader.setPresenceText(presenceText);
            }
        }
    }
}
