/*
 * Keeps the SIP INFO listeners and the set of users currently typing. A broadcast receiver pulls
 * the XML part out of an incoming SIP INFO body and hands it to every registered listener.
 * addTypingUser records a typing user and schedules an expiry message on the caller's Handler,
 * replacing any message already queued for that user; removeTypingUser clears both.
 */
package unique.packagename.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.sip.AbstractSipMessagesManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.VippieApplication;

public class SipMessagesManager extends AbstractSipMessagesManager {
    /**
     * Copy-on-write set: duplicates are ignored, and listeners may add or remove themselves during
     * notifyOnSipInfo, which iterates over a snapshot.
     */
    private final CopyOnWriteArraySet<IOnSipInfoListener> mListeners = new CopyOnWriteArraySet<IOnSipInfoListener>();

    /**
     * In milliseconds; the expiry message is sent EXPIRE_TIME + 1000 = 13000 ms after the latest
     * typing notice.
     */
    public static final long EXPIRE_TIME = 12000;
    private HashMap<String, String> typingUsers = new HashMap<String, String>();
    private final HashMap<String, SipUri> pendingTypingUris = new HashMap<String, SipUri>();

    protected SipMessagesManager() {

    }

    @Override
    public void open(ISipManager sipService) {
        super.open(sipService);
    }

    @Override
    public void close() {
        super.close();
    }

    public static class MessagesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // A body with no XML part yields "" and is dropped.
            if ("com.dalromex.whizxpress.SIP_INFO_MSG".equals(intent.getAction())) {
                final String info = intent.getStringExtra("EXTRA_SIP_INFO_BODY");
                SipUri sipUri = SipUri.parse(intent.getStringExtra("EXTRA_URI"));

                String xml = getXmlFromSipInfo(info);
                if (!"".equals(xml)) {
                    VippieApplication.getSipManager().getMassagesManager()
                            .notifyOnSipInfo(sipUri, xml);
                }
            }
        }
    }

    @Override
    public void addInfoListener(IOnSipInfoListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeInfoListener(IOnSipInfoListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void notifyOnSipInfo(SipUri from, String info) {
        for (IOnSipInfoListener listener : mListeners) {
            listener.onSipInfo(from, info);
        }
    }

    @Override
    public void addTypingUser(SipUri from, String accountId, Handler typingHandler) {
        // With accountId "-1", the key is the user part and the value is "-1". Otherwise the key
        // is the account id and the value is the display name.
        if (accountId.equals("-1")) {
            typingUsers.put(from.getUser(), accountId);
        } else {
            typingUsers.put(accountId, from.getDisplayName());
        }
        // The queued message has what 10; an earlier one for the same user is found by the
        // SipUri object it carries.
        Message fileMsg = new Message();
        fileMsg.what = 10;
        fileMsg.obj = from;
        // Both accountId and the user part must be numeric, or parseInt throws. The first seven
        // characters of the user at most are used, e.g. user 123456789 gives 1234567, and pending
        // messages with that what are removed.
        fileMsg.arg1 = Integer.parseInt(accountId);
        String user = from.getUser();
        int intUri = Integer.parseInt(user.length() > 7 ? user.substring(0, 7) : user);
        typingHandler.removeMessages(intUri);
        SipUri previousUri = pendingTypingUris.put(user, from);
        if (previousUri != null) {
            typingHandler.removeMessages(10, previousUri);
        }
        typingHandler.sendMessageDelayed(fileMsg,
                SipMessagesManager.EXPIRE_TIME + 1000);
    }

    /**
     * Only updates the map; queued expiry messages stay, unlike with the overload that takes a
     * Handler.
     */
    @Override
    public void removeTypingUser(SipUri from, String accountId) {
        if (accountId.equals("-1")) {
            typingUsers.remove(from.getUser());
        } else {
            typingUsers.remove(accountId);
        }
    }

    @Override
    public void removeTypingUser(SipUri from, String accountId, Handler typingHandler) {
        if (accountId.equals("-1")) {
            typingUsers.remove(from.getUser());
        } else {
            typingUsers.remove(accountId);
        }
        String user = from.getUser();
        int intUri = Integer.parseInt(user.length() > 7 ? user.substring(0, 7) : user);
        typingHandler.removeMessages(intUri);
        SipUri previousUri = pendingTypingUris.remove(user);
        if (previousUri != null) {
            typingHandler.removeMessages(10, previousUri);
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    @Override
    public HashMap<String, String> getTypingUsers() {
        return typingUsers;
    }

    /**
     * Returns the text from "<?xml" through the end of the first "</info>" after it, or "" when
     * there is no "<?xml" or on any exception. For "X<?xml v?><info>1</info>Y", start is 1 and
     * "</info>" is at 17, so end is 24, giving "<?xml v?><info>1</info>".
     */
    public static String getXmlFromSipInfo(String info) {
        try {
            int xmlStartIndex = info.indexOf("<?xml");
            int xmlEndIndex = info.indexOf("</info>", xmlStartIndex) + 7;
            if (xmlStartIndex >= 0 && xmlEndIndex > 0) {
                return info.substring(xmlStartIndex, xmlEndIndex);
            }
        } catch (Exception e) {
            Log.e("SipMessagesManager: error parsing sipinfo: " + info, e);
        }
        return "";
    }
}
