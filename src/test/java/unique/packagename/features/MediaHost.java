/*
 * Helpers for the media tests drive the chat screen as a user would. signedIn puts the account and
 * settings in place, and openChat starts the chat, signing in a default user if needed.
 * pickAttachment taps a picker item and returns the intent it starts, and deliverResult hands that
 * screen's result back to the chat. rows reads back what the screens stored in the events
 * provider. Each step idles the main looper afterwards, so posted work has run before the caller
 * asserts.
 */
package unique.packagename.features;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.jalvatra.sip.SipUri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.service.pjsip.PJSIPManager;
import unique.packagename.events.EventsContract;
import unique.packagename.messages.MessagesFragmentActivity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests of the media and location screens share: a chat screen opened as a contact's
 * row opens it, its attachment picker, the rows of the events provider, and waiting on the other
 * threads the screens start.
 */
public final class MediaHost {

    /** Positions of the attachment picker's items, in the order the chat screen lists them. */
    public static final int GALLERY = 0;
    public static final int LOCATION = 3;

    private MediaHost() {
    }

    /** The app as a signed-up user leaves it: the account on the phone and the credentials in the settings. */
    public static void signedIn(String login, String password) {
        // Registers only when the phone has no account yet. A second call with other credentials
        // keeps the first account but still switches the web API account below.
        if (Authenticator.getAccount(RuntimeEnvironment.getApplication()) == null) {
            Authenticator.registerAppAccount(RuntimeEnvironment.getApplication(), login, password, password);
        }
        // commit() writes synchronously, so the SIP server and the disabled push notifications are
        // stored before releaseSettings runs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("settings_key_sip_server", "sip.test")
                .putBoolean("settings_key_push_notifications", false)
                .commit();
        VippieApplication.releaseSettings();
        // From here on, the web API helpers act as this login.
        WebApiAccounts.useAccount(login, password);
    }

    /** Stops the SIP stack that sending a message started. */
    public static void stopSip() throws Exception {
        PJSIPManager.release();
    }

    public static MessagesFragmentActivity openChat(String number) {
        // Tests that never called signedIn get a fixed default user.
        if (Authenticator.getAccount(RuntimeEnvironment.getApplication()) == null) {
            signedIn("48600000001", "secret");
        }
        Intent intent = MessagesFragmentActivity.newInstance(RuntimeEnvironment.getApplication(), new SipUri(number), null);
        // setup() takes the activity through create, start and resume, and makes it visible.
        MessagesFragmentActivity activity = Robolectric.buildActivity(MessagesFragmentActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Opens the chat's attachment picker from its menu, taps the item and returns the screen it starts. */
    public static Intent pickAttachment(Activity chat, int item) {
        shadowOf(chat).clickMenuItem(R.id.action_messages_attachment);
        ShadowLooper.idleMainLooper();
        // The picker's items sit in the list inside content_extra_fragment, which the menu click
        // above opened.
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.content_extra_fragment).findViewById(R.id.list);
        RecyclerView.Adapter adapter = list.getAdapter();
        // The row is created and bound by hand rather than through layout. The click therefore
        // reaches the adapter's handler for exactly this position, and the list never needs a
        // size.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(item));
        adapter.bindViewHolder(row, item);
        row.itemView.performClick();
        ShadowLooper.idleMainLooper();
        // Takes the screen most recently started for a result; the caller later passes this intent
        // to deliverResult.
        Intent started = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertNotNull(started);
        return started;
    }

    /** Hands a screen's result back to the chat that started it, as Android does when it finishes. */
    public static void deliverResult(Activity chat, Intent started, Activity finished) {
        shadowOf(chat).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns each matching row as ContentValues, in timestamp order. A null cursor gives an empty
     * list.
     */
    public static List<ContentValues> rows(Uri uri, String selection, String... args) {
        List<ContentValues> rows = new ArrayList<>();
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                EventsContract.DataColumns.PROJECTION, selection, args, "timestamp");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Every column is read as a string, so callers compare values such as "true"
                    // or convert numbers themselves.
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
            cursor.close();
        }
        return rows;
    }
}
