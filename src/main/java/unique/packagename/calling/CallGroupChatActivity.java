/*
 * Specialises the call screen for a group chat conference. The intent factories store the group
 * chat id in an extra; getGroupChat reads it back lazily and caches the group record, which the
 * toolbar title, getName and the conference status handler all use. Outgoing joins carry the full
 * set of call extras, while the incoming factory carries only the id and leaves the rest to the
 * caller. Automatic answering and conference status updates both hop to the UI thread before
 * touching views or the call.
 */
package unique.packagename.calling;

import android.content.Context;
import android.content.Intent;

import com.jalvatra.calling.AppRTCClient;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.util.VersionManager;

/**
 * Call screen of a group chat's conference. The call goes to the chat's conference number (the group chat call prefix
 * followed by the chat id) and shows in the call bar; the conference status the server sends by SIP INFO updates the
 * group chat and the screen's header (subject, who is speaking).
 */
public class CallGroupChatActivity extends CallActivity {

    /**
     * Key of the extra holding the group chat id; getGroupChat reads it to find the group record.
     */
    private static final String EXTRA_GC_ID = "calling.extraGroupChatId";

    private GroupChatThreadData mGroupChat;

    /**
     * Joins the conference of the group chat gcId.
     */
    public static Intent newGroupChatCall(Context context, String gcId, boolean videoCall) {
        // The SIP user is the prefix followed by the id unchanged, which is what lets
        // newIncomingGroupChatCall recover the id by cutting off the prefix's length.
        String user = VersionManager.PREFIX_GROUP_CHAT_CALL + gcId;
        GroupChatThreadData groupChat = GroupEntityImpl.getInstance().fetchGroup(context, gcId);

        Intent intent = new Intent(context, CallGroupChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(EXTRA_CALL_HOST, VippieApplication.getSettings().getSipServer());
        intent.putExtra(EXTRA_CALL_EXTERNAL, false);
        // Falls back to the SIP user as display name when the group is not known locally, so there
        // is still a name to show.
        intent.putExtra(EXTRA_CALL_DISPLAYNAME, groupChat != null ? groupChat.getSubject() : user);
        intent.putExtra(EXTRA_CALL_NORMALIZEDNUMBER, user);
        intent.putExtra(EXTRA_CALL_USER, user);
        intent.putExtra(EXTRA_CALL_VIDEO, videoCall);
        intent.putExtra(EXTRA_CALL_TYPE, 1);
        intent.putExtra(EXTRA_GC_ID, gcId);
        return intent;
    }

    /**
     * The screen for a conference calling in from uri; the caller adds the call's extras.
     */
    public static Intent newIncomingGroupChatCall(Context context, SipUri uri) {
        Intent intent = new Intent(context, CallGroupChatActivity.class);
        // The user must start with the group chat call prefix; everything after the prefix's
        // length is taken as the id.
        intent.putExtra(EXTRA_GC_ID, uri.getUser().substring(VersionManager.PREFIX_GROUP_CHAT_CALL.length()));
        return intent;
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        GroupChatThreadData groupChat = getGroupChat();
        if (groupChat != null && mToolbarHeader != null) {
            mToolbarHeader.bindTittle(groupChat.getSubject());
        }
    }

    @Override
    protected void initFragments(ISipCall icall) {
        // The passed call is not used: the call bar gets a call built from this activity's own
        // intent.
        callFragment = CallBarFragment.newInstance(createSipCallFromIntent(getIntent(), true));
    }

    /**
     * The conference calling in is the group chat's call this screen was opened for; the call bar has no answer
     * control for it, so the screen takes it as soon as its connection is set up.
     */
    @Override
    public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {
        super.onConnectedToRoom(params);
        // Answered only when we did not initiate and the connection's call id equals the intent's
        // "EXTRA_CALL_ID" extra; an intent without that extra yields -1.
        if (!params.initiator && params.callId == getIntent().getIntExtra("EXTRA_CALL_ID", -1)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the UI thread because the peer connection client may be
                    // gone by the time the runnable runs.
                    if (peerConnectionClient != null) {
                        onCallAccept(params.callId, params.videoRequested);
                    }
                }
            });
        }
    }

    @Override
    public void onConferenceStatusChanged(final JSONObject status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GroupChatThreadData groupChat = getGroupChat();
                if (groupChat == null) {
                    return;
                }
                // The server's status is applied to the group record first, so the subtitle and
                // the call bar read the updated speaker.
                groupChat.updateViaSipInfo(status);
                if (mToolbarHeader != null) {
                    mToolbarHeader.bindSubtitle(groupChat.getCurrentSpeakingDN());
                }
                // isAdded keeps the update away from a fragment that is not attached to the
                // activity.
                if (callFragment != null && callFragment.isAdded()) {
                    callFragment.onConferenceStatusChanged(callFragment.getActiveCall());
                }
            }
        });
    }

    @Override
    public String getName() {
        GroupChatThreadData groupChat = getGroupChat();
        return groupChat != null ? groupChat.getSubject() : null;
    }

    private GroupChatThreadData getGroupChat() {
        // The lookup result is cached once found; a null result is not, so later calls retry until
        // the group exists.
        if (mGroupChat == null) {
            String gcId = getIntent().getStringExtra(EXTRA_GC_ID);
            if (gcId != null) {
                mGroupChat = GroupEntityImpl.getInstance().fetchGroup(this, gcId);
            }
        }
        return mGroupChat;
    }
}
