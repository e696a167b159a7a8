/*
 * Shows one conversation with a single address; the chat's events are loaded by number and pay
 * flag (getNumber, getPay), and every finished load of the full list marks its unread incoming
 * messages as read. New texts are saved as outgoing message events for later processing instead of
 * being sent here. Typing changes go out directly as SIP INFO from a background executor.
 * Searching and jumping run as short-lived loaders: a search loader finds the nearest matching
 * timestamp and restarts the position loader, which counts the rows up to that timestamp and
 * scrolls the list. The static typing helpers are shared with GroupChatActivity.
 */
package unique.packagename.messages;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Collection;

import unique.packagename.R;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.service.ServiceExecutorProvider;
import unique.packagename.service.SipService;

/**
 * The one-to-one conversation: the messages exchanged with one address (number and free or paid
 * kind), the compose bar of BaseMessagesFragment, calls and search from the options menu, typing
 * notifications to the other side and read marks for the incoming messages on display.
 */
public class MessagesFragment extends BaseMessagesFragment {

    private static final String TAG = "MessagesFragment";

    /**
     * Argument key of the receiver uri; GroupChatActivity puts its group uri under the same
     * literal.
     */
    private static final String EXTRA_URI = "EXTRA_URI";

    /**
     * Body type of the typing notifications sent as SIP INFO; MessagesFragmentActivity reads the
     * typing_state element of the other side's notifications.
     */
    static final String TYPING_INFO_CONTENT_TYPE = "application/xml";

    /**
     * Type 3 is the one-to-one message type (getMessagesType). Number and pay together pick the
     * chat, so the free and paid chats of the same number stay apart.
     */
    private static final String CHAT_SELECTION = "type=3 AND number=? AND pay=?";
    /**
     * Counts rows at or before the target timestamp in this chat; with PROJECTION_COUNT this gives
     * the list position (messages plus one header per distinct date).
     */
    private static final String JUMP_TO_POSITION_SELECTION = "timestamp<= ? AND number=? AND pay=?";
    /**
     * The bounds are strict, so a repeated search that starts from the current hit's timestamp
     * moves on to the next hit instead of finding the same one again.
     */
    private static final String NEXT_SEARCH_SELECTION = "timestamp> ? AND number=? AND pay=? AND " + SEARCH_SELECTION;
    private static final String PREVIOUS_SEARCH_SELECTION = "timestamp< ? AND number=? AND pay=? AND " + SEARCH_SELECTION;
    /**
     * Incoming (direction 1) and still unread. markMessagesAsRead uses the same clause for its
     * check and its update, so both touch the same rows.
     */
    private static final String MARK_AS_READ_WHERE = "number=? AND pay=? AND direction=1 AND new=1";

    /**
     * Column 0 counts the chat's messages up to the target; column 1 counts the distinct dates
     * among them, which equals the number of date headers above it.
     */
    private static final String[] PROJECTION_COUNT = new String[]{
            "count(events._id)",
            "count(DISTINCT date)"
    };
    private static final String[] SEARCH_PROJECTION = new String[]{
            "timestamp"
    };

    /**
     * Taken from the arguments, or looked up by address in onActivityCreated. It can stay null;
     * then checkIsBlocked is false and new messages are created with a null contact.
     */
    private Contact mContact;

    public static MessagesFragment newInstance(SipUri receiverUri, Contact contact, String extraText) {
        MessagesFragment instance = new MessagesFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_URI, receiverUri);
        args.putParcelable(EXTRA_CONTACT, contact);
        args.putString(EXTRA_TEXT, extraText);
        instance.setArguments(args);
        return instance;
    }

    /**
     * The SIP INFO body announcing that typing started or stopped.
     */
    static String buildTypingInfo(boolean active) {
        // Example: active true puts start inside the typing_state element of an info document;
        // false puts stop.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><typing_state>"
                + (active ? "start" : "stop") + "</typing_state></info>";
    }

    /**
     * Sends the typing state to the address off the main thread; a failure is only logged.
     */
    static void sendTypingInfo(final SipUri to, final boolean active) {
        ServiceExecutorProvider.getServiceExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (!SipService.sendInfo(buildTypingInfo(active), to, TYPING_INFO_CONTENT_TYPE, "")) {
                    Log.w(TAG + " typing info not sent to " + to);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mContact = getArguments().getParcelable(EXTRA_CONTACT);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The lookup runs only when no contact came in the arguments and a provider exists. It
        // runs before super.onActivityCreated, so the base setup already sees the resolved
        // contact.
        if (mContact == null && ContactsDAOProvider.getProvider() != null && getReceiverUri() != null) {
            mContact = ContactsDAOProvider.getProvider().fetchBySipUri(getReceiverUri().buildFormattedUri());
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On recreation, the extra text and attachments were already applied at first creation;
        // running them again would put them into the draft a second time.
        if (savedInstanceState != null) {
            return;
        }
        // Text passed in by the host (e.g. from a deep link), then attachments shared into it.
        String extraText = getArguments() != null ? getArguments().getString(EXTRA_TEXT) : null;
        if (!TextUtils.isEmpty(extraText)) {
            mMessageEditText.setText(extraText);
        }
        handleAttachmentExtra(getActivity().getIntent());
        handleShareIntent(getActivity().getIntent());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.messages, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Paid (external) numbers get no video call.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem videoCall = menu.findItem(R.id.action_messages_video_call);
        if (videoCall != null) {
            videoCall.setVisible(!getReceiverUri().isExternal());
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_messages_audio_call:
                makeCall(false);
                return true;
            case R.id.action_messages_video_call:
                makeCall(true);
                return true;
            case R.id.action_messages_attachment:
                requestMessageActionPicker();
                return true;
            case R.id.action_messages_search:
                dismissLastExtraFragment();
                ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeSearchCallback);
                return true;
            case R.id.action_messages_email:
                startActivity(EmailChatUtil.getEmailForwardIntent(getContext(), getReceiverUri(), 3, true));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void requestMessageActionPicker() {
        super.requestMessageActionPicker();
        resolverShowDismissMessageActionPicker();
    }

    @Override
    protected void sendSimpleMessage(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        checkSipAction();
        // The message is stored with saveForProcessing rather than sent here; eventDataReplay is
        // attached before the save, and hideReplay runs only after it.
        EventData event = MessageEventData.newOutgoingMessage(getReceiverUri().buildFormattedUri(), text, mContact);
        event.setEventDataReplay(eventDataReplay);
        // Messages to a contact who blocked the user are kept, in state -2.
        if (checkIsBlocked()) {
            event.setState(-2);
        }
        event.saveForProcessing(getActivity());
        hideReplay();
    }

    @Override
    protected void sendTyping(boolean active) {
        // External numbers get no typing notifications.
        if (getReceiverUri().isExternal()) {
            return;
        }
        sendTypingInfo(getReceiverUri().buildFormattedUri(), active);
    }

    @Override
    protected IEntryTypeProvider getEntryTypeProvider() {
        return new MessageEntryTypeProvider();
    }

    @Override
    protected Uri getBackgroundUriPath() {
        // The background comes from the policy stored for the receiver's user part under the SIP
        // login type.
        return new PoliciesRepository().fetch(getReceiverUri().getUser(), Policy.TYPE_SIP_LOGIN).getBackgroundImageUri();
    }

    @Override
    protected boolean checkIsBlocked() {
        // No contact, or no buddy phone, counts as not blocked.
        return mContact != null && mContact.getFirstBuddyPhone() != null && mContact.getFirstBuddyPhone().isContactBlockedYou();
    }

    /**
     * Older history may be fetched when the shared flag allows it (on by default) and the chat's
     * thread exists with its sync not finished.
     */
    @Override
    protected boolean chechIsPosibilityToSync() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("PastSynchronizationPreference", Context.MODE_PRIVATE);
        if (!sharedPreferences.getBoolean("EnableToSync", true)) {
            return false;
        }
        // The chat's thread row is found by the same search reference as its events and by thread
        // type 3.
        Cursor cursor = getActivity().getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI,
                ThreadsContract.DataColumns.PROJECTION, ThreadsContract.DataColumns.SELECTION_THREADS,
                new String[]{getReceiverUri().getSearchEventReference(), String.valueOf(getThreadType())}, null);
        if (cursor == null) {
            return false;
        }
        try {
            // No thread row gives false; the finally block closes the cursor on every return path.
            return cursor.moveToFirst() && !new ThreadData(cursor).isSyncFinished();
        } finally {
            cursor.close();
        }
    }

    @Override
    protected int getMessagesType() {
        // Both types are 3, the one-to-one chat code that CHAT_SELECTION and MsgThreadsFragment
        // also use; group chats are 4.
        return 3;
    }

    @Override
    protected int getThreadType() {
        return 3;
    }

    @Override
    protected Contact getCurrentContact() {
        return mContact;
    }

    private String getNumber() {
        return getReceiverUri().getSearchEventReference();
    }

    private String getPay() {
        // Matches the pay column: "1" for external (paid) receivers, "0" otherwise.
        return getReceiverUri().isExternal() ? "1" : "0";
    }

    /**
     * Loaders 1-4 are one-shot; the search loaders chain into loader 2 with the found timestamp so
     * the list jumps to the hit.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        switch (id) {
            case ALL_MESSAGES:
                // Sorted by ascending timestamp, so the oldest message is the first row; the
                // joined projection supplies the direction column that MessageEntryTypeProvider
                // reads.
                return new CursorLoader(getActivity(), EventsContract.DataColumns.CONTENT_JOIN_URI,
                        EventsContract.DataColumns.JOINED_PROJECTION, CHAT_SELECTION,
                        new String[]{getNumber(), getPay()}, "timestamp");
            case JUMP_TO_POSITION:
            // Both ids share one count query; they differ only in how onLoadFinished scrolls to
            // the result.
            case GO_TO_POSITION: {
                long timestamp = bundle.getLong(EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP, -1);
                return new CursorLoader(getActivity(), EventsContract.Message.CONTENT_URI, PROJECTION_COUNT,
                        JUMP_TO_POSITION_SELECTION, new String[]{String.valueOf(timestamp), getNumber(), getPay()},
                        "timestamp");
            }
            case FORWARD_SEARCH:
            case BACKWARD_SEARCH: {
                long timestamp = bundle.getLong(EXTRA_SEARCH_TIMESTAMP, -1);
                // The search text is wrapped in % so it matches anywhere inside a value; the same
                // pattern fills all six arguments after the timestamp, number and pay.
                String like = "%" + bundle.getString(EXTRA_SEARCH_TEXT) + "%";
                return new CursorLoader(getActivity(), EventsContract.Message.CONTENT_URI, SEARCH_PROJECTION,
                        id == FORWARD_SEARCH ? NEXT_SEARCH_SELECTION : PREVIOUS_SEARCH_SELECTION,
                        new String[]{String.valueOf(timestamp), getNumber(), getPay(), like, like, like, like, like, like},
                        "timestamp");
            }
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The non-list loaders are stopped after delivering, so later content changes neither
        // scroll the list nor rerun a search on their own.
        switch (loader.getId()) {
            case JUMP_TO_POSITION: // smooth jump to position
                if (cursor.moveToFirst()) {
                    // Example: 10 messages over 3 dates up to the target give 10 + 3 - 1 = 12, the
                    // zero-based row of the target when one header is counted per date.
                    // JUMP_TO_POSITION scrolls there smoothly, while GO_TO_POSITION below selects
                    // the row at once.
                    getListView().smoothScrollToPosition(cursor.getInt(0) + cursor.getInt(1) - 1);
                }
                loader.stopLoading();
                break;
            case GO_TO_POSITION:
                if (cursor.moveToFirst()) {
                    getListView().setSelection(cursor.getInt(0) + cursor.getInt(1) - 1);
                }
                loader.stopLoading();
                break;
            case FORWARD_SEARCH:
            case BACKWARD_SEARCH:
                // Forward search sorts ascending, so its closest hit is the first row; the closest
                // earlier hit of a backward search is the last row.
                boolean found = loader.getId() == FORWARD_SEARCH ? cursor.moveToFirst() : cursor.moveToLast();
                if (found) {
                    // Stored so that the next forward or backward search starts from this hit.
                    search_timestamp = cursor.getLong(0);
                    Bundle position = new Bundle();
                    position.putLong(EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP, search_timestamp);
                    // restartLoader replaces any earlier GO_TO_POSITION loader, so the new
                    // timestamp bundle is used.
                    getLoaderManager().restartLoader(GO_TO_POSITION, position, this);
                } else {
                    Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
                }
                loader.stopLoading();
                break;
            case ALL_MESSAGES:
                super.onLoadFinished(loader, cursor);
                // ALL_MESSAGES is not stopped, so each reload of the list, for instance when a new
                // message arrives, runs the read marking again.
                markMessagesAsRead();
                break;
        }
    }

    /**
     * Clears the unread flag of the incoming messages on display and marks them dirty, so the read
     * confirmation is sent.
     */
    private void markMessagesAsRead() {
        String[] args = new String[]{getNumber(), getPay()};
        // The query only tests whether any row matches; the cursor is closed before the update,
        // and when nothing is unread no update is issued.
        Cursor cursor = getActivity().getContentResolver().query(EventsContract.Message.CONTENT_URI,
                EventsContract.Message.PROJECTION, MARK_AS_READ_WHERE, args, null);
        if (cursor == null) {
            return;
        }
        boolean unread = cursor.moveToFirst();
        cursor.close();
        if (unread) {
            ContentValues values = new ContentValues();
            values.put("new", 0);
            values.put("state", 1);
            values.put("dirty", 1);
            getActivity().getContentResolver().update(EventsContract.Message.CONTENT_URI, values, MARK_AS_READ_WHERE, args);
        }
    }

    /**
     * Incoming and outgoing rows of each message subtype have their own view type.
     */
    static class MessageEntryTypeProvider implements IEntryTypeProvider {

        @Override
        public Collection<EventEntry> getEventTypeMap() {
            return EntryProvider.getEventMap(EntryProvider.Type.MESSAGE);
        }

        @Override
        public int getViewTypeCount() {
            // Two view types per message entry, one per direction, covering the range that
            // getIndexOfType returns.
            return EntryProvider.getEventMap(EntryProvider.Type.MESSAGE).size() * 2;
        }

        @Override
        public ViewMode getViewMode() {
            return ViewMode.IN_THREAD;
        }

        @Override
        public EventEntry getEntryByType(Integer type, Integer subtype) {
            return EntryProvider.getEntryByType(type, subtype);
        }

        /**
         * With direction 0 or 1, each entry maps to two adjacent view types: entry index 2 gives 4
         * for direction 0 and 5 for direction 1, the incoming direction.
         */
        @Override
        public int getIndexOfType(Integer type, Integer subtype, Cursor cursor) {
            // column 12 holds the direction
            return EntryProvider.getIndexOfType(type, subtype, EntryProvider.Type.MESSAGE) * 2
                    + cursor.getInt(EventsContract.DataColumns.DIRECTION_CURSOR_INDEX);
        }
    }
}
