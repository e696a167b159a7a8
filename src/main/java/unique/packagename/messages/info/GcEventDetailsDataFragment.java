/*
 * Shows which members of a group chat have read a message and which have only received it.
 * onCreateView loads the group's login-to-member map and starts an HttpRequestAsyncTask with a
 * GcMessageInfoAction. When the reply is OK and the fragment is still added, the JSON array
 * becomes RemoteMemberInfo entries. These are split into a read list and a delivered-only list,
 * both limited to logins in the map, and each list fills its own card with inflated rows. Each row
 * gets dates, display name and avatar, plus a looked-up name for members without a contact; a
 * click on the row toggles which dates and labels are visible.
 */
package unique.packagename.messages.info;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.events.NonContactNameManager;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.messages.groupchat.action.GcMessageInfoAction;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.imageloader.AppImageLoader;

public class GcEventDetailsDataFragment extends Fragment {

    private static final String TAG = "GcEventDetailsDataFragm";

    private static final String P_EXTRA_MESSAGE = "msg";

    /**
     * Set in onCreateView before the download starts; the callback, the list filters and every row
     * builder read it.
     */
    private Map<String, GroupChatMemberData> mGroupChatMembersMap;

    /**
     * Kept so the callback can find the cards once the reply arrives.
     */
    private View inflatedView;

    public static GcEventDetailsDataFragment newInstance(EventData message) {
        GcEventDetailsDataFragment fragment = new GcEventDetailsDataFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(P_EXTRA_MESSAGE, message);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        inflatedView = inflater.inflate(R.layout.message_info_gc_data, container, false);
        EventData message = getArguments().getParcelable(P_EXTRA_MESSAGE);

        // Member lookup by login; the row builders later read it without a null check, so logins
        // in the reply that are absent here are left out of the lists.
        mGroupChatMembersMap = GroupEntityImpl.getInstance().fetchGroup(getContext(), message.getNumber()).getLoginMembersMap();

        downloadGcMessageInfo(message);

        return inflatedView;
    }

    private void downloadGcMessageInfo(EventData message) {
        // Argument order here is group number, then conf id.
        GcMessageInfoAction gcMessageInfoAction = new GcMessageInfoAction(message.getNumber(), message.getConfId());

        new HttpRequestAsyncTask(getContext()) {
            @Override
            public void onResponseResult(HttpActionResponse response) {
                if (response.getStatus() == HttpActionResponse.Status.OK && isAdded()) {
                    try {
                        // The reply object is cast to JSONArray. A parse error in any element
                        // drops the whole update and is only logged.
                        GroupMessageInfoResponse groupMessageInfoResponse = new GroupMessageInfoResponse((JSONArray) response.getObj());
                        // With an empty member map nothing is touched, so both cards keep their
                        // inflated visibility instead of being hidden as empty.
                        if (!mGroupChatMembersMap.isEmpty()) {
                            setupReadBy(groupMessageInfoResponse.getReadOnly());
                            setupDeliveredTo(groupMessageInfoResponse.getDeliveredOnly());
                        }
                    } catch (JSONException | ParseException e) {
                        Log.e(TAG, "Parse groupchat message info failed", e);
                    }
                }
            }
        }.execute(gcMessageInfoAction);
    }

    private void setupDeliveredTo(List<RemoteMemberInfo> onlyDelivered) {
        setupInfoList(onlyDelivered, R.id.messages_deliveredto_cardview, R.id.messages_gc_deliveredto_rows);
    }

    private void setupReadBy(List<RemoteMemberInfo> onlyRead) {
        setupInfoList(onlyRead, R.id.messages_readby_cardview, R.id.messages_gc_readby_rows);
    }

    /**
     * An empty list hides the card, otherwise the card is shown. removeAllViews runs first so a
     * repeated call does not stack rows. Rows are inflated with no parent, so layout_ attributes
     * on the row's root are not applied.
     */
    private void setupInfoList(List<RemoteMemberInfo> memberList, int cardViewId, int linearLayoutId) {
        final View cardViewReadBy = inflatedView.findViewById(cardViewId);
        cardViewReadBy.setVisibility(memberList.isEmpty() ? View.GONE : View.VISIBLE);
        LinearLayout llRows = (LinearLayout) cardViewReadBy.findViewById(linearLayoutId);
        llRows.removeAllViews();
        for (RemoteMemberInfo info : memberList) {
            View item = getLayoutInflater(null).inflate(R.layout.message_info_gc_row, null);
            updateSingleItem(info, item);
            llRows.addView(item);
        }
    }

    /**
     * Dates are written first. The read section then hides the read views of unread members,
     * before setupLayoutMorph collapses labels and attaches the click toggle.
     */
    private void updateSingleItem(RemoteMemberInfo remoteMemberInfo, View item) {
        updateSingleItemDeliveredSections(remoteMemberInfo, item);
        updateSingleItemReadSection(remoteMemberInfo, item);
        updateSingleItemDisplayName(remoteMemberInfo, item);
        updateSingleItemAvatar(remoteMemberInfo, item);
        setupLayoutMorph(remoteMemberInfo, item);
        updateSingleItemFirstLastName(remoteMemberInfo, item);
    }

    /**
     * Read rows start with only the read date visible. A click shows both dates with their labels,
     * or collapses them again, and the read label's visibility serves as the toggle state.
     * Delivered-only rows start with the date but no label, and a click toggles that label. A row
     * that is neither read nor confirmed gets no listener.
     */
    private void setupLayoutMorph(RemoteMemberInfo remoteMemberInfo, final View item) {
        if (remoteMemberInfo.isRead()) {
            hideDelivered(item);
            hideReadLabel(item);

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isReadLabelVisible(item)) {
                        hideDelivered(item);
                        hideReadLabel(item);
                    } else {
                        showRead(item);
                        showDelivered(item);
                    }
                }
            });
        } else if (remoteMemberInfo.isConfirmed()) {
            hideDeliveredLabel(item);

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isDeliveredLabelVisible(item)) {
                        hideDeliveredLabel(item);
                    } else {
                        showDelivered(item);
                    }
                }
            });
        }
    }

    private void updateSingleItemDeliveredSections(RemoteMemberInfo remoteMemberInfo, View item) {
        // Only confirmed members get a delivered date; otherwise the view keeps its layout text.
        if (remoteMemberInfo.isConfirmed()) {
            findTvAndSetDate(R.id.message_info_gc_delivered_date, remoteMemberInfo.confirmed, item);
        }
    }

    private void updateSingleItemReadSection(RemoteMemberInfo remoteMemberInfo, View item) {
        if (remoteMemberInfo.isRead()) {
            findTvAndSetDate(R.id.message_info_gc_read_date, remoteMemberInfo.read, item);
        } else {
            // Unread members lose both the read date and its label.
            hideRead(item);
        }
    }

    private void updateSingleItemFirstLastName(RemoteMemberInfo remoteMemberInfo, View item) {
        final TextView nameView = (TextView) item.findViewById(R.id.message_info_gc_name);
        // Map lookup by login; bindContact() is called on the result, so only logins present in
        // the map reach here.
        GroupChatMemberData memberData = mGroupChatMembersMap.get(remoteMemberInfo.login);
        memberData = memberData.bindContact();
        Contact contact = memberData.getContact();
        // When a contact is bound, the name view stays as inflated. Otherwise
        // NonContactNameManager is asked for a name, and its callback shows it with a "~ " prefix
        // and makes the view visible, but only when the name is non-empty.
        if (contact == null) {
            final NonContactNameManager nonContactNameManager = new NonContactNameManager(getContext(), new NonContactNameManager.IUnknownNumbers() {
                @Override
                public void onName(String number, String displayName) {
                    if (!TextUtils.isEmpty(displayName)) {
                        nameView.setText("~ ".concat(displayName));
                        nameView.setVisibility(View.VISIBLE);
                    }
                }
            });
            nonContactNameManager.loadName(memberData.getDisplayName(), remoteMemberInfo.login);
        }
    }

    private void updateSingleItemDisplayName(RemoteMemberInfo remoteMemberInfo, View item) {
        TextView displayNameTv = (TextView) item.findViewById(R.id.message_info_gc_displayname);
        // The lookup and bindContact are repeated here; the text is the member's display name
        // after binding.
        GroupChatMemberData memberData = mGroupChatMembersMap.get(remoteMemberInfo.login);
        memberData = memberData.bindContact();
        displayNameTv.setText(memberData.getDisplayName());
    }

    private void updateSingleItemAvatar(RemoteMemberInfo remoteMemberInfo, View item) {
        ImageView avatarImageView = (ImageView) item.findViewById(R.id.avatar_image);
        GroupChatMemberData memberData = mGroupChatMembersMap.get(remoteMemberInfo.login);
        memberData = memberData.bindContact();
        Contact contact = memberData.getContact();
        // A bound contact supplies the thumbnail URI and its own name. Otherwise a null URI is
        // passed along with the member's display name.
        if (contact != null) {
            AppImageLoader.getInstance().displayPhoto(contact.getThumbnailUri(), avatarImageView, contact.getDisplayName());
        } else {
            AppImageLoader.getInstance().displayPhoto(null, avatarImageView, memberData.getDisplayName());
        }
    }


    private void hideReadLabel(View item) {
        setReadLabelVisibility(item, false);
    }

    private void showReadLabel(View item) {
        setReadLabelVisibility(item, true);
    }

    private void setReadLabelVisibility(View item, boolean visible) {
        item.findViewById(R.id.message_info_gc_read_label).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private boolean isReadLabelVisible(View item) {
        return item.findViewById(R.id.message_info_gc_read_label).getVisibility() == View.VISIBLE;
    }

    private void hideRead(View item) {
        setReadVisibility(item, false);
    }

    private void showRead(View item) {
        setReadVisibility(item, true);
    }

    /**
     * The date and its label change together; setReadLabelVisibility alone changes only the label,
     * which is what the row toggle relies on.
     */
    private void setReadVisibility(View item, boolean isVisible) {
        item.findViewById(R.id.message_info_gc_read_date).setVisibility(isVisible ? View.VISIBLE : View.GONE);
        setReadLabelVisibility(item, isVisible);
    }

    private void hideDelivered(View item) {
        setDeliveredVisibility(item, false);
    }

    private void showDelivered(View item) {
        setDeliveredVisibility(item, true);
    }

    private void setDeliveredLabelVisibility(View item, boolean visible) {
        item.findViewById(R.id.message_info_gc_delivered_label).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private boolean isDeliveredLabelVisible(View item) {
        return item.findViewById(R.id.message_info_gc_delivered_label).getVisibility() == View.VISIBLE;
    }

    private void hideDeliveredLabel(View item) {
        setDeliveredLabelVisibility(item, false);
    }

    private void showDeliveredLabel(View item) {
        setDeliveredLabelVisibility(item, true);
    }

    /**
     * Same pairing for delivered: the date and its label together, unlike
     * setDeliveredLabelVisibility.
     */
    private void setDeliveredVisibility(View item, boolean isVisible) {
        item.findViewById(R.id.message_info_gc_delivered_date).setVisibility(isVisible ? View.VISIBLE : View.GONE);
        setDeliveredLabelVisibility(item, isVisible);
    }

    private void findTvAndSetDate(int textViewId, Date date, View item) {
        // Callers pass a date only after isConfirmed or isRead has returned true.
        if (item != null) {
            ((TextView) item.findViewById(textViewId)).setText(DateAndTimeFormater.formatDateAsDateAndTimeSingleLine(getContext(), date));
        }
    }

    /**
     * Holds every member entry in reply order, and a null array gives an empty list. getJSONObject
     * throws when an element is not an object, so one bad element fails the whole response.
     */
    class GroupMessageInfoResponse {
        public final List<RemoteMemberInfo> list = new ArrayList<>();

        GroupMessageInfoResponse(JSONArray responseObj) throws ParseException, JSONException {
            if (responseObj != null) {
                for (int i = 0; i < responseObj.length(); i++) {
                    JSONObject obj = responseObj.getJSONObject(i);
                    RemoteMemberInfo remoteMemberInfo = new RemoteMemberInfo(obj);
                    list.add(remoteMemberInfo);
                }
            }
        }

        /**
         * Confirmed, not read, and known in the member map. Read members are excluded so no one
         * appears in both cards: with cf set and rd empty a member is listed here, with both set
         * only in getReadOnly.
         */
        List<RemoteMemberInfo> getDeliveredOnly() {
            List<RemoteMemberInfo> res = new ArrayList<>();
            for (RemoteMemberInfo member : list) {
                if (member.isConfirmed() && !member.isRead() && mGroupChatMembersMap.get(member.login) != null) {
                    res.add(member);
                }
            }
            return res;
        }

        /**
         * Any member with a read time counts, whether or not cf is present, as long as the login
         * is in the member map.
         */
        List<RemoteMemberInfo> getReadOnly() {
            List<RemoteMemberInfo> res = new ArrayList<>();
            for (RemoteMemberInfo member : list) {
                if (member.isRead() && mGroupChatMembersMap.get(member.login) != null) {
                    res.add(member);
                }
            }
            return res;
        }

        @Override
        public String toString() {
            return "GroupMessageInfoResponse{" +
                    ", list=" + list +
                    '}';
        }
    }

    /**
     * One member's status. l is required, and getString throws JSONException when it is missing;
     * cf and rd become Dates, or null when absent or empty.
     */
    class RemoteMemberInfo {
        final String login;
        final Date confirmed;
        final Date read;

        RemoteMemberInfo(JSONObject responseObj) throws ParseException, JSONException {
            this.login = responseObj.getString("l");
            this.confirmed = extractDate(responseObj.optString("cf"));
            this.read = extractDate(responseObj.optString("rd"));
        }

        public boolean isConfirmed() {
            return confirmed != null;
        }

        public boolean isRead() {
            return read != null;
        }

        /**
         * The first T is replaced by a space and the result is parsed as UTC; a malformed value
         * throws ParseException, which fails the whole response.
         */
        private Date extractDate(String string) throws ParseException {
            if (!TextUtils.isEmpty(string)) {
                string = string.replaceFirst("T", " ");
                return DateAndTimeFormater.parseToDateFromUTC(string);
            }
            return null;
        }

        @Override
        public String toString() {
            return "MemberInfo{" +
                    "login='" + login + '\'' +
                    ", confirmed=" + confirmed +
                    ", read=" + read +
                    '}';
        }
    }
}
