/*
 * Fills a group chat's action bar with an avatar, a title taken from the thread subject, and a
 * subtitle listing the active members with the current user last. refresh loads the avatar, title
 * and subtitle in that order from one GroupChatThreadData. The speaking indicator and the typing
 * list share one text slot, and each hides the member subtitle while it is shown, so whichever was
 * set last is what appears.
 */
package unique.packagename.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Action bar view for group chat
 */
public class GroupChatActionBarView extends ActionBarView {
    /**
     * Members currently typing, in the order they were added; the same member can appear more than
     * once, and only the first entry is displayed.
     */
    private ArrayList<GroupChatMemberData> typingMembers = new ArrayList<>();

    public GroupChatActionBarView(Context context) {
        super(context);
    }

    public GroupChatActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GroupChatActionBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GroupChatActionBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    public void refresh(String avatarName, GroupChatThreadData groupChatThreadData) {
        loadAvatar(avatarName, groupChatThreadData);
        loadTitle(groupChatThreadData);
        loadMembers(groupChatThreadData);
    }

    public void loadAvatar(String avatarName, GroupChatThreadData groupChatThreadData) {
        // The avatar is found by file name in the storage avatars folder, so a name of abc looks
        // for abc.jpg there; when the file is missing, a null path is passed along with the
        // subject.
        String lPathAvatar = StorageUtils.getFolder("avatars/") + avatarName + ".jpg";
        if (new File(lPathAvatar).exists()) {
            AppImageLoader.getInstance().displayPhoto(lPathAvatar, avatar, (groupChatThreadData != null) ? groupChatThreadData.getSubject() : "", true);
        } else if (groupChatThreadData != null) {
            AppImageLoader.getInstance().displayPhoto(null, avatar, groupChatThreadData.getSubject(), true);
        } else {
            AppImageLoader.getInstance().displayPhoto(null, avatar, "", true);
        }
    }

    private void loadMembers(GroupChatThreadData data) {
        // A null thread leaves the subtitle as it was.
        if (data != null) {
            // Only WAITING and JOINED members other than the signed-in login are listed, and names
            // that resolve to null are skipped. The names are sorted before the me label is
            // appended, so that label always ends the list: Zoe Smith and Adam Brown give Adam,
            // Zoe, then the me label.
            List<String> members = new ArrayList<>();
            String myLogin = VippieApplication.getSettings().getUserName();

            for (GroupChatMemberData memberData : data.getMembers()) {
                switch (memberData.getStatus()) {
                    case WAITING:
                    case JOINED:
                        if (!myLogin.equals(memberData.getLogin())) {
                            String text = getMemberDisplayName(memberData);

                            if (text != null)
                                members.add(text);
                        }
                        break;
                    default:
                        break;
                }
            }

            // Add me to this list
            Collections.sort(members);
            members.add(getContext().getString(R.string.gc_me_text));

            subTittle.setText(TextUtils.join(", ", members));
        }
    }

    /**
     * Returns the first word of the bound contact's name when it contains a space, so Anna Lee
     * gives Anna. A one-word contact name is replaced by the member's own display name, and an
     * empty or null contact name returns null.
     */
    private String getMemberDisplayName(GroupChatMemberData memberData) {
        String name = memberData.bindContact().getDisplayName();
        String text = null;

        if (!TextUtils.isEmpty(name)) {
            if (name.contains(" ")) {
                name = name.split(" ")[0];
            } else {
                name = memberData.getDisplayName();
            }

            text = name;
        }

        return text;
    }

    public void loadTitle(GroupChatThreadData data) {
        if (data != null) {
            // An empty or null subject falls back to a generic new-group-chat string.
            if (TextUtils.isEmpty(data.getSubject())) {
                title.setText(R.string.push_notyfication_new_gc);
            } else {
                title.setText(data.getSubject());
            }
        }
    }

    public void loadTitle(String name) {
        title.setText(name);
    }

    public void currentlySpeakingOn(GroupChatThreadData groupChatThreadData, String login, String displayName) {
        // The signed-in user gets the you text; otherwise groupChatThreadData must be non-null,
        // and a login not found in it falls back to the displayName argument.
        if (VippieApplication.getSettings().getUserName().equals(login)) {
            typingText.setText(R.string.conference_speaking_you);
        } else {
            GroupChatMemberData memberData = groupChatThreadData.getMember(login);

            if (memberData != null)
                typingText.setText(typingText.getContext().getString(R.string.conference_speaking, getMemberDisplayName(memberData)));
            else
                typingText.setText(typingText.getContext().getString(R.string.conference_speaking, displayName));

        }

        typingContainer.setVisibility(VISIBLE);
        subTittle.setVisibility(GONE);
        typing.start();
    }

    public void currentlySpeakingOff(GroupChatThreadData groupChatThreadData) {
        typingContainer.setVisibility(GONE);
        subTittle.setVisibility(VISIBLE);
        typing.stop();

        // Rebuilds the subtitle from the thread data as it becomes visible again.
        loadMembers(groupChatThreadData);
    }

    public void addTypingMember(GroupChatMemberData memberData) {
        typingMembers.add(memberData);
        typingRefresh();
    }

    public void removeTypingMember(GroupChatMemberData memberData) {
        // Removes only the first equal entry, so a member added twice stays listed after one
        // removal.
        typingMembers.remove(memberData);
        typingRefresh();
    }

    private void typingRefresh() {
        // An empty list hides the indicator; otherwise only the oldest remaining typist is named.
        if (typingMembers.isEmpty())
            stopTyping();
        else
            startTyping(typingMembers.get(0));
    }

    private void startTyping(GroupChatMemberData member) {
        // Uses the member's display name as is, not the shortened name the subtitle uses.
        String name = member.getDisplayName();
        typingText.setText(name + " " + getContext().getString(R.string.message_typing));
        typingContainer.setVisibility(VISIBLE);
        subTittle.setVisibility(GONE);
        typing.start();
    }

    private void stopTyping() {
        typingContainer.setVisibility(GONE);
        subTittle.setVisibility(VISIBLE);
        typing.stop();
    }
}
