/*
 * Opens the conversation of one group chat from a group id passed as an intent extra, turning the
 * id into a GcUri before the base activity builds GroupChatFragment through getFragment. The
 * toolbar header opens GroupChatInfoActivity on tap and is refreshed from GroupEntityImpl on every
 * resume. getName falls back to a fixed title when the group has no subject. Typing changes come
 * back through sendTyping and go out via MessagesFragment.sendTypingInfo to the group's formatted
 * uri.
 */
package unique.packagename.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.messages.groupchat.GcUri;
import unique.packagename.messages.groupchat.GroupChatInfoActivity;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.widget.GroupChatActionBarView;

/**
 * Conversation screen of one group chat, hosting GroupChatFragment. The header shows the group's
 * avatar, subject and members and opens the group info; typing notifications of the fragment go
 * to the group. Without a group id the activity finishes in onCreate.
 */
public class GroupChatActivity extends InnerActivity {

    private static final String EXTRA_GC_ID = "EXTRA_GC_ID";

    private String mGcId;
    private GcUri mReceiverUri;
    private GroupChatActionBarView mToolbarHeader;

    /**
     * FLAG_ACTIVITY_CLEAR_TOP reuses a group chat screen already on the task stack.
     */
    public static Intent newInstance(Context context, String gcId) {
        Intent intent = new Intent(context, GroupChatActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_GC_ID, gcId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mGcId = getIntent().getStringExtra(EXTRA_GC_ID);
        if (TextUtils.isEmpty(mGcId)) {
            // super.onCreate still runs on this path because Android requires it even for an
            // activity that finishes at once; mReceiverUri is null here, so getFragment returns no
            // fragment.
            super.onCreate(savedInstanceState);
            Toast.makeText(this, "Cannot open Group Chat", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mReceiverUri = new GcUri(mGcId);

        // super.onCreate builds the fragment through getFragment(), which needs the group uri.
        super.onCreate(savedInstanceState);
        // The window resizes above the soft keyboard so the compose bar stays visible, and the
        // keyboard stays hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void setupContentView() {
        setContentView(R.layout.groupchat_frame);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mToolbarHeader = (GroupChatActionBarView) findViewById(R.id.toolbar_header_view);
        mToolbarHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(GroupChatInfoActivity.newInstance(GroupChatActivity.this, mGcId));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The subject, avatar or members may have changed on the info screen.
        if (mToolbarHeader != null && mGcId != null) {
            mToolbarHeader.refresh(mGcId, GroupEntityImpl.getInstance().fetchGroup(this, mGcId));
        }
    }

    @Override
    public Fragment getFragment() {
        if (mReceiverUri == null) {
            // Without a group uri no fragment is built; in onCreate that is the path where the id
            // was missing.
            return null;
        }
        GroupChatFragment fragment = new GroupChatFragment();
        Bundle args = new Bundle();
        // The group uri goes in under the key EXTRA_URI, the same key MessagesFragment uses for
        // its receiver.
        args.putParcelable("EXTRA_URI", mReceiverUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getName() {
        // The group is fetched fresh on each call, so a changed subject shows without restarting
        // the activity; with no group or an empty subject the generic group chat title is used.
        GroupChatThreadData group = mGcId != null ? GroupEntityImpl.getInstance().fetchGroup(this, mGcId) : null;
        if (group != null && !TextUtils.isEmpty(group.getSubject())) {
            return group.getSubject();
        }
        return getString(R.string.msg_threads_group_chat);
    }

    /**
     * Tells the group that the user started or stopped typing.
     */
    public void sendTyping(boolean active) {
        if (mReceiverUri != null) {
            MessagesFragment.sendTypingInfo(mReceiverUri.buildFormattedUri(), active);
        }
    }
}
