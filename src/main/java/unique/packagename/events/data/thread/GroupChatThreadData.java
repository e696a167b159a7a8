/*
 * Holds one group chat thread: subject, owner login, timestamps, avatar and video info in the
 * inherited th_data slots, plus a login-keyed map of members and guests. Instances come from a
 * database cursor (thread columns followed by joined member rows), a Parcel, or server JSON
 * through updateData, which merges the member lists and drops logins no longer listed. save writes
 * the thread, then either deletes its member rows or reconciles them against the stored copy. Live
 * conference updates arrive as JSON through updateViaSipInfo and the HTTP refresh path, changing
 * member status and the current speaker.
 */
package unique.packagename.events.data.thread;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.events.data.thread.params.ThreadParamData;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.messages.groupchat.GroupVideoSeenHashSet;
import unique.packagename.messages.groupchat.action.GcGetConferenceStatusAction;
import unique.packagename.messages.groupchat.action.GcGetStatusAction;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.StringUtils;
import unique.packagename.util.VersionManager;

public class GroupChatThreadData extends ThreadData {
    public static final String TAG = "GroupChatThreadData";

    private static final String SUBJECT_PARAM = "gs";
    private static final String OWNER_PARAM = "go";
    private static final String TIME_STAMP_PARAM = "ts";
    private static final String PHOTO_TIME_STAMP_PARAM = "at";
    private static final String PHOTO_EXIST_PARAM = "ae";
    private static final String GROUP_CHAT_MEMBER = "gm";
    private static final String GROUP_CHAT_GUEST = "gg";

    private static final String VIDEO_TIMESTAMP_PARAM = "vt";

    public static final String CONFERENCE_STATUS_PARAM = "conference-status";
    private static final String CONFERENCE_SPEAKING_INFO_PARAM = "conference-speaking-info";

    /**
     * Keyed by login; null until updateData, the Parcel or gcId constructors, or a cursor parse
     * that finds member columns creates it.
     */
    private ConcurrentHashMap<String, GroupChatMemberData> mMembersMap;

    /**
     * Set from conference-speaking-info messages; both fields are empty strings when nobody is
     * speaking.
     */
    private String currentSpeakingLogin = "";
    private String currentSpeakingDN = "";

    public GroupChatThreadData(Cursor cursor) {
        this(cursor, 0);
    }

    public GroupChatThreadData(Cursor cursor, int offset) {
        super(cursor, offset);
    }

    /**
     * Reads in the order writeToParcel wrote: the base fields, a count, then that many login and
     * member pairs.
     */
    protected GroupChatThreadData(Parcel in) {
        super(in);
        int count = in.readInt();
        mMembersMap = new ConcurrentHashMap<String, GroupChatMemberData>(count);
        for (int i = 0; i < count; i++) {
            String l = in.readString();
            GroupChatMemberData m = in.readParcelable(GroupChatMemberData.class.getClassLoader());
            mMembersMap.put(l, m);
        }
    }

    public GroupChatThreadData(String gcId) {
        setNumber(gcId);
        if (mMembersMap == null) {
            mMembersMap = new ConcurrentHashMap<String, GroupChatMemberData>();
        }
    }

    /**
     * Keeps the given map itself as the member map, so later changes through either reference are
     * shared; the thread type is fixed at 4.
     */
    private GroupChatThreadData(String gcId, String name, String owner, long photoTime, ConcurrentHashMap<String, GroupChatMemberData> members) {
        setNumber(gcId);
        setData("th_data1", name);
        setData("th_data2", owner);
        setPhotoTimeStamp(photoTime);
        mMembersMap = members;
        setType(4);
    }

    private GroupChatThreadData(String gcId, JSONObject jsonObject) throws JSONException {
        setNumber(gcId);
        updateData(jsonObject);
    }

    /**
     * Used when a group is first learned from an event: besides updateData it sets type 4 and
     * marks sync unfinished, and when the JSON lacks "sdt" it formats the event's timestamp as a
     * local date-time string instead.
     */
    private GroupChatThreadData(String gcId, JSONObject jsonObject, EventData eventData) throws JSONException {
        setNumber(gcId);
        updateData(jsonObject);
        setType(4);
        setSyncFinished(false);

        String sdt = jsonObject.optString("sdt");
        if (TextUtils.isEmpty(sdt)) {
            Calendar calendar = Calendar.getInstance();
            // The timestamp goes through a string and back to a long, giving the millisecond value
            // the calendar needs.
            calendar.setTimeInMillis(Long.parseLong(String.valueOf(eventData.getTimestamp())));
            // A three-letter year field prints the full year, as yyyy would, so the result reads
            // like year-MM-ddTHH:mm:ss.
            SimpleDateFormat format = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss");
            sdt = format.format(calendar.getTime());
            setLastModifyDate(sdt);
        } else {
            setLastModifyDate(sdt);
        }
    }

    public static GroupChatThreadData newInstance(String gcId) {
        return new GroupChatThreadData(gcId);
    }

    /**
     * Passes an empty owner and photo time 0; the given map becomes the member map directly.
     */
    public static GroupChatThreadData newInstance(String gcId, String name, ConcurrentHashMap<String, GroupChatMemberData> members) {
        return new GroupChatThreadData(gcId, name, "", 0, members);
    }

    public static GroupChatThreadData newInstance(String gcId, JSONObject jsonObject) throws JSONException {
        return new GroupChatThreadData(gcId, jsonObject);
    }

    public static GroupChatThreadData newInstance(String gcId, JSONObject jsonObject, EventData eventData) throws JSONException {
        return new GroupChatThreadData(gcId, jsonObject, eventData);
    }

    /**
     * Applies a server JSON snapshot. Absent string fields become empty strings. Members are
     * merged: existing member objects are updated in place, new logins are added, and logins
     * absent from both "gm" and "gg" are removed.
     */
    public GroupChatThreadData updateData(JSONObject jsonObject) throws JSONException {
        setName(jsonObject.optString(SUBJECT_PARAM));
        setData("th_data1", jsonObject.optString(OWNER_PARAM));
        setData("th_data2", jsonObject.optString(TIME_STAMP_PARAM));

        String avatarTimeString = jsonObject.optString(PHOTO_TIME_STAMP_PARAM);
        // A missing avatar time stores "0"; an unparsable one is logged and leaves the previous
        // value in place.
        if (TextUtils.isEmpty(avatarTimeString)) {
            setData("th_data3", "0");
        } else {
            try {
                Date photoTime = VersionManager.SDF.parse(avatarTimeString);
                setPhotoTimeStamp(photoTime.getTime());
            } catch (ParseException e) {
                Log.e("GroupChatData", "cannot parse date", e);
            }
        }
        // "ae" must be exactly 1 for the photo to count as existing; absent means 0.
        setData("th_data4", jsonObject.optInt(PHOTO_EXIST_PARAM) == 1);

        String videoTimeStamp = jsonObject.optString(VIDEO_TIMESTAMP_PARAM, "-1");
        // A missing, empty or "-1" value means no video. Any other value makes the video id the
        // group id itself, e.g. group abc gets video id abc.
        videoTimeStamp = StringUtils.isNullOrEmpty(videoTimeStamp) ? "-1" : videoTimeStamp;
        if (!videoTimeStamp.equals("-1")) {
            setVideoFileId(getGcId());
        } else {
            setVideoFileId("");
        }

        if (mMembersMap == null) {
            mMembersMap = new ConcurrentHashMap<String, GroupChatMemberData>();
        }
        // Copy of the current logins. updateMembers removes each login it sees, so whatever
        // remains belongs to members that must be dropped.
        Set<String> keys = new HashSet<String>(mMembersMap.keySet());

        // Members are processed before guests; a login found in both lists is handled twice, with
        // the guest entry applied last.
        updateMembers(jsonObject.optJSONArray(GROUP_CHAT_MEMBER), GroupChatMemberData.Type.MEMBER, keys);
        updateMembers(jsonObject.optJSONArray(GROUP_CHAT_GUEST), GroupChatMemberData.Type.GUEST, keys);

        for (String key : keys) {
            mMembersMap.remove(key);
        }

        return this;
    }

    /**
     * Throws JSONException if an array element is not an object; entries without "l" all share the
     * empty-string key.
     */
    private void updateMembers(JSONArray members, GroupChatMemberData.Type type, Collection<String> keys) throws JSONException {
        if (members != null) {
            for (int i = 0; i < members.length(); i++) {
                JSONObject groupMemberJson = members.getJSONObject(i);
                String key = groupMemberJson.optString("l");
                if (mMembersMap.containsKey(key)) {
                    mMembersMap.get(key).updateData(groupMemberJson);
                } else {
                    mMembersMap.put(key, GroupChatMemberData.newInstance(groupMemberJson, type));
                }
                keys.remove(key);
            }
        }
    }

    @Override
    protected void parse(Cursor cursor, int offset) {
        super.parse(cursor, offset);

        // Columns past the thread columns (offset plus 14) belong to a joined member row. With
        // no more columns than those there are no members to read.
        int columnCountWithoutGroupChatMembers = offset + 13 + 1;
        if (cursor.getColumnCount() <= columnCountWithoutGroupChatMembers) {
            return;
        }

        // Every row belongs to this thread and carries one joined member; rows whose member data
        // map is empty are skipped. A repeated login replaces the earlier entry, and the cursor
        // ends positioned after the last row.
        if (cursor.moveToFirst()) {
            if (mMembersMap == null) {
                mMembersMap = new ConcurrentHashMap<String, GroupChatMemberData>();
            }

            GroupChatMemberData member = new GroupChatMemberData(cursor, columnCountWithoutGroupChatMembers);
            if (!member.getAllData().isEmpty() && member.getAllData().size() != 0) {
                mMembersMap.put(member.getLogin(), member);
            }
            while (cursor.moveToNext()) {
                member = new GroupChatMemberData(cursor, columnCountWithoutGroupChatMembers);
                if (member.getAllData().size() == 0) {
                    continue;
                }
                mMembersMap.put(member.getLogin(), member);
            }
        }
    }

    /*GroupChat data getters*/

    public String getSubject() {
        return getName();
    }

    public String getOwnerLogin() {
        return getData("th_data1");
    }

    /**
     * Null when the owner's login is not in the member map.
     */
    public GroupChatMemberData getOwnerData() {
        return mMembersMap.get(getOwnerLogin());
    }

    public String getOwnerDisplayName() {
        GroupChatMemberData data = getOwnerData();
        if (data != null) {
            return data.bindContact().getDisplayName();
        }
        return "";
    }

    public String getTimeStamp() {
        return getData("th_data2");
    }

    /**
     * Holds milliseconds from setPhotoTimeStamp, or "0" when updateData saw no avatar time.
     */
    public long getPhotoTimeStamp() {
        return getDataLong("th_data3");
    }

    public boolean isPhotoExist() {
        return getDataBoolean("th_data4");
    }

    public void setVideoFileId(String videoFileId) {
        setData("th_data6", videoFileId);
    }

    public String getVideoFileId () {
        return getData("th_data6");
    }

    /**
     * The path is the "avatars/" storage folder followed by the group id and ".jpg", e.g. abc.jpg
     * for group abc.
     */
    public String getPhotoPath() {
        return StorageUtils.getFolder("avatars/") + getGcId() + ".jpg";
    }

    /**
     * True whenever updateData saw a video timestamp, because the video id is then the group id.
     */
    public boolean hasVideo() {
        String videoFileId = getVideoFileId();
        return !TextUtils.isEmpty(videoFileId);
    }

    public String getVideoUri(){
        String videoFileId = getVideoFileId();
        if (TextUtils.isEmpty(videoFileId)) {
            return "";
        } else {
            return AvatarManager.getFileGroupVideoPath(videoFileId);
        }
    }

    public String getVideoThumbUri(){
        String videoFileId = getVideoFileId();
        if (TextUtils.isEmpty(videoFileId)) {
            return "";
        } else {
            return AvatarManager.getFileGroupChatVideoThumbPath(videoFileId);
        }
    }

    /*Other members methods*/

    public void setPhotoTimeStamp(long photoTime) {
        setData("th_data3", photoTime);
    }

    /**
     * Status belongs to the signed-in user's own member entry, looked up by the settings user
     * name; nothing happens when that user is not in the map.
     */
    public void setStatus(GroupChatMemberData.Status status) {
        GroupChatMemberData data = mMembersMap.get(VippieApplication.getSettings().getUserName());
        if (data != null) {
            data.setStatus(status);
        }
    }

    /**
     * Returns null when the signed-in user is not a member.
     */
    public GroupChatMemberData.Status getStatus() {
        GroupChatMemberData data = mMembersMap.get(VippieApplication.getSettings().getUserName());
        if (data != null) {
            return data.getStatus();
        }
        return null;
    }


    /**
     * A live view of the concurrent map, so it reflects later member changes.
     */
    public Collection<GroupChatMemberData> getMembers() {
        return mMembersMap.values();
    }

    /**
     * Returns the backing map itself; changes made through it alter this thread's members.
     */
    public Map<String, GroupChatMemberData> getLoginMembersMap() {
        return mMembersMap;
    }

    public GroupChatMemberData getMember(String key) {
        return mMembersMap.get(key);
    }

    public GroupChatMemberData removeMember(String key) {
        return mMembersMap.remove(key);
    }

    /**
     * Entries for logins already present are overwritten by the given ones.
     */
    public void addMembers(Map<String, GroupChatMemberData> members) {
        this.mMembersMap.putAll(members);
    }

    public void setSubject(String subject) {
        setName(subject);
    }

    public String getGcId() {
        return getNumber();
    }

    /**
     * Member rows are handled only when the map exists: an update deletes all stored member rows
     * and writes none back, while a non-update reconciles them through saveMembers.
     */
    @Override
    public void save(Context context, String number, int threadId, boolean update) {
        super.save(context, number, threadId, update);
        if (mMembersMap != null) {
            if (update) {
                deleteAllMembers(context);

            } else {
                saveMembers(context);
            }

        }
    }

    private void deleteAllMembers(Context context) {
        // Deletes only the parameter rows of this thread id whose mime_type is 1.
        context.getContentResolver().delete(ThreadParamData.getContentUri(),
                "thread_id=" + getId() + " AND mime_type=1", null);
    }

    private void saveMembers(Context context) {
        // Starts as every in-memory member; each login also found in the stored group is removed,
        // so what remains are members with no stored row.
        Map<String, GroupChatMemberData> membersToRemove = new HashMap<String, GroupChatMemberData>(mMembersMap);

        // Loads the stored copy of this group, whose members are matched to the in-memory ones by
        // login.
        GroupChatThreadData beforeChatThreadData = GroupEntityImpl.getInstance().fetchGroup(context, getGcId());
        for (GroupChatMemberData oldMember : beforeChatThreadData.getLoginMembersMap().values()) {
            GroupChatMemberData newMember = mMembersMap.get(oldMember.getLogin());
            if (newMember != null) {
                // A changed member reuses the stored row id before saving with false; an unchanged
                // member is not written.
                if (!oldMember.equals(newMember)) {
                    newMember.setId(oldMember.getId());
                    newMember.save(context, getId(), false);
                }
            } else {
                // A stored member missing from memory is the only case here that passes true to
                // save.
                oldMember.save(context, getId(), true);
            }
            membersToRemove.remove(oldMember.getLogin());
        }

        // Members with no stored counterpart are saved with false and no id copied.
        for (GroupChatMemberData member : membersToRemove.values()) {
            member.save(context, getId(), false);
        }
    }

    /**
     * Seen state lives in the shared GroupVideoSeenHashSet, keyed by the video file id, not in
     * this object.
     */
    public boolean isVideoSeen() {
        String gcId = getVideoFileId();
        return GroupVideoSeenHashSet.getInstance().isVideoSeen(gcId);
    }

    public void setVideoSeen(boolean isSeen) {
        String gcId = getVideoFileId();
        // Besides recording the flag, the shared set also publishes the change.
        GroupVideoSeenHashSet.getInstance().setVideoSeenAndPublish(gcId, isSeen);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Requires a non-null member map. The write order must match the Parcel constructor: base
     * fields, member count, then login and member pairs.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mMembersMap.size());
        for (Map.Entry<String, GroupChatMemberData> e : mMembersMap.entrySet()) {
            dest.writeString(e.getKey());
            dest.writeParcelable(e.getValue(), flags);
        }
    }

    public static final Parcelable.Creator<GroupChatThreadData> CREATOR = new Parcelable.Creator<GroupChatThreadData>() {
        @Override
        public GroupChatThreadData createFromParcel(Parcel in) {
            return new GroupChatThreadData(in);
        }

        @Override
        public GroupChatThreadData[] newArray(int size) {
            return new GroupChatThreadData[size];
        }
    };

    @Override
    public String toString() {
        return "GroupChatThreadData{" +
                "mMembersMap=" + mMembersMap +
                '}';
    }

    /**
     * Applies an HTTP conference-status entry to the member whose login is in "l". An unknown
     * login is only logged, unlike updateSipMemberStatus, which adds it.
     */
    public void updateHttpConfStatus(JSONObject memberJSON, GroupChatMemberData.Type type) {
        GroupChatMemberData member = getMember(memberJSON.optString("l"));

        if (member != null) {
            member.updateConfStatus(memberJSON, type);
        } else {
            Log.w(TAG, "Cannot found member to conf status:" + memberJSON.toString());
        }
    }

    /**
     * Same lookup by "l" as updateHttpConfStatus; an unknown login is only logged.
     */
    public void updateCallMember(JSONObject member) {
        GroupChatMemberData memberToUpdate = getMember(member.optString("l"));
        if (memberToUpdate != null) {
            memberToUpdate.updateCallIdStatus(member);
        } else {
            Log.w(TAG, "Cannot found member for updateCallMember:" + member.toString());
        }
    }

    /**
     * Runs a status request, a conference-status request, or both in one task. When isStatus is
     * false only the conference request runs, whatever isConference is. On OK the listener gets
     * the returned thread objects; otherwise onError gets the status code. A null listener only
     * skips the callbacks.
     */
    public void requestRefreshDataAsync(Context context, final boolean isStatus, final boolean isConference, final OnRefreshResponse listener) {
        GcGetStatusAction statusAction = new GcGetStatusAction(this);
        GcGetConferenceStatusAction conferenceAction = new GcGetConferenceStatusAction(this);
        HttpRequestAsyncTask task = new HttpRequestAsyncTask(context) {
            @Override
            public void onResponseResult(HttpActionResponse result) {
                super.onResponseResult(result);
                if (listener != null) {
                    if (HttpActionResponse.Status.OK.equals(result.getStatus())) {
                        // With both actions, response 0 is the status reply and response 1 the
                        // conference reply, matching the order passed to execute below.
                        if (isStatus && isConference) {
                            List<HttpActionResponse> responses = result.getResponses();
                            listener.onStatusResponse((GroupChatThreadData) responses.get(0).getObj());
                            listener.onConferenceStatusResponse((GroupChatThreadData) responses.get(1).getObj());
                        } else if (isStatus) {
                            listener.onStatusResponse((GroupChatThreadData) result.getObj());
                        } else {
                            listener.onConferenceStatusResponse((GroupChatThreadData) result.getObj());
                        }
                    } else {
                        listener.onError(result.getStatusCode());
                    }
                }
            }
        };
        if (isStatus && isConference) {
            task.execute(statusAction, conferenceAction);
        } else if (isStatus) {
            task.execute(statusAction);
        } else {
            task.execute(conferenceAction);
        }

    }

    /**
     * Ignores messages whose gid differs from this group's id. A missing gid or action, or a
     * missing field inside a handler, ends in the logged JSONException, possibly after part of the
     * update was applied.
     */
    public void updateViaSipInfo(JSONObject jsonObject) {
        try {
            String gcId = jsonObject.getString("gid");
            if (!gcId.equals(getGcId())) {
                Log.w(TAG, "Wrong group chat status:" + jsonObject);
                return;
            }
            String action = jsonObject.getString("action");
            switch (action) {
                case CONFERENCE_STATUS_PARAM:
                    updateSipMemberStatus(jsonObject);
                    break;
                case CONFERENCE_SPEAKING_INFO_PARAM:
                    updateSipSpeakingInfo(jsonObject);
                    break;
                default:
                    Log.w(TAG, "Cannot recognize SipInfo action:" + jsonObject.getString("action"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
    }


    private void updateSipSpeakingInfo(JSONObject jsonObject) throws JSONException {
        // A speaking value of 1 records the speaker's display name and login, or the guest id when
        // no login is given; any other value, including an absent one, clears both.
        if (jsonObject.optInt("speaking") == 1) {
            currentSpeakingDN = jsonObject.getString("display_name");
            if (jsonObject.has("login")) {
                currentSpeakingLogin = jsonObject.getString("login");
            } else {
                currentSpeakingLogin = jsonObject.getString("guest");
            }
        } else {
            currentSpeakingDN = "";
            currentSpeakingLogin = "";
        }
    }

    private void updateSipMemberStatus(JSONObject jsonObject) throws JSONException {
        String login;
        GroupChatMemberData.Type type;
        // The presence of "login" decides the type: MEMBER with that login, otherwise GUEST read
        // from "guest".
        if (jsonObject.has("login")) {
            login = jsonObject.getString("login");
            type = GroupChatMemberData.Type.MEMBER;
        } else {
            login = jsonObject.getString("guest");
            type = GroupChatMemberData.Type.GUEST;
        }
        GroupChatMemberData oldMember = mMembersMap.get(login);
        if (oldMember != null) {
            oldMember.updateConfStatus(jsonObject, type);
        } else {
            // Unlike the HTTP path, an unknown login is added as a new member built from the
            // status message.
            mMembersMap.put(login, GroupChatMemberData.newInstanceFromConfStatus(jsonObject, type));
        }
    }

    public String getCurrentSpeakingLogin() {
        return currentSpeakingLogin;
    }

    public String getCurrentSpeakingDN() {
        return currentSpeakingDN;
    }

    /**
     * Compares fullDisplayName with each member's display name and returns the first equal one, or
     * null. The concurrent map's iteration order is unspecified, so with duplicate names any one
     * of them may be returned.
     */
    public GroupChatMemberData getMemberByNumber(String fullDisplayName) {
        for (Map.Entry<String, GroupChatMemberData> stringGroupChatMemberDataEntry : mMembersMap.entrySet()) {
            String login = stringGroupChatMemberDataEntry.getKey();
            GroupChatMemberData member = stringGroupChatMemberDataEntry.getValue();
            if (member.getDisplayName().equals(fullDisplayName)) {
                return member;
            }
        }
        return null;
    }

    /**
     * Callbacks for requestRefreshDataAsync; for a combined request onStatusResponse is called
     * before onConferenceStatusResponse.
     */
    public interface OnRefreshResponse {

        void onStatusResponse(GroupChatThreadData threadData);
        void onConferenceStatusResponse(GroupChatThreadData threadData);
        void onError(int statusCode);
    }
}
