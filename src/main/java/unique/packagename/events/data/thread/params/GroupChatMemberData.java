/*
 * Models one member of a group chat thread as a thread parameter row. Login, display name, invite
 * timestamp, status ordinal and admin flag live in the inherited string map under th_pa_data1 to
 * th_pa_data5. Media type, member type, connection status, process id and the bound contact exist
 * only in memory and in the parcel. Instances come from a cursor, from invite or status JSON
 * through updateData, or from call status JSON through newInstanceFromConfStatus, which sets the
 * login, then calls updateConfStatus, then bindContact. save writes the map to the thread params
 * provider, either by known id or by first looking up a row with the same thread, mime type and
 * login.
 */
package unique.packagename.events.data.thread.params;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;

import java.util.Map;

import org.json.JSONObject;

import unique.packagename.contacts.ContactsDAO;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.ThreadsContract;

public class GroupChatMemberData extends ThreadParamData
{
    /**
     * Short JSON keys read by updateData from invite and status events.
     */
    public final static String LOGIN_PARAM = "l";
    public final static String DISPLAY_NAME_PARAM = "dn";
    private final static String STATUS_PARAM = "s";
    /**
     * Timestamp of invitation sending.
     */
    private final static String TIMESTAMP_PARAM = "ts";

    /**
     * The same "a" key is read as an audio flag in updateConfStatus, where it comes from a
     * different JSON shape.
     */
    private final static String ADMIN_PARAM = "a";

    /**
     * Login key param in conf status
     */
    public final static String LOGIN_LONG_PARAM = "login";
    /**
     * Fallback key used by newInstanceFromConfStatus when the JSON has no "login".
     */
    public final static String GUEST_LONG_PARAM = "guest";

    /**
     * JSON carries the short codes, but setStatus stores the ordinal, so reordering these
     * constants changes the meaning of rows already saved.
     */
    public enum Status
    {
        JOINED("j"), WAITING("w"), LEFT("l"), DELETED("d");

        private String status;

        private Status(final String status)
        {
            this.status = status;
        }

        public final String getStatusText()
        {
            return status;
        }

        /**
         * Matches the code case-insensitively, so "J" gives JOINED, while null or an unknown code
         * such as "x" gives null.
         */
        public static final Status fromString(String status)
        {
            if (status != null)
            {
                for (Status candidate : Status.values())
                {
                    if (status.equalsIgnoreCase(candidate.status))
                    {
                        return candidate;
                    }
                }
            }
            return null;
        }
    }

    public enum Type
    {
        MEMBER,
        GUEST
    }

    public static final Creator<GroupChatMemberData> CREATOR = new Creator<GroupChatMemberData>()
    {
        public final GroupChatMemberData createFromParcel(android.os.Parcel parcel)
        {
            return new GroupChatMemberData(parcel);
        }

        public final GroupChatMemberData[] newArray(int size)
        {
            return new GroupChatMemberData[size];
        }
    };

    /**
     * This fields are not saving in DB
     */
    public enum MediaType
    {
        AUDIO, VIDEO, NONE;
    }

    // TODO: maybe it's reasonable to store it in Db
    private MediaType mediaType;

    // TODO: maybe it's reasonable to store it in Db
    private Type mMemberType;
    /**
     * Raw "status" value from the last conf status; 0 when none was received.
     */
    private int connectionStatus = 0;

    private String processId;
    private Contact mContact;

    public GroupChatMemberData()
    {
    }

    public GroupChatMemberData(Cursor cursor, int offset)
    {
        super(cursor, offset);
    }

    /**
     * A new member starts as WAITING with mime type 1; admin is left unset, so isAdmin reads
     * false.
     */
    protected GroupChatMemberData(String login, String displayName, String timeStamp)
    {
        super();
        setData("th_pa_data1", login);
        setData("th_pa_data2", displayName);
        setData("th_pa_data3", timeStamp);
        setStatus(Status.WAITING);
        setMimeType(1L);
    }

    /**
     * updateData also sets the mime type, so no separate setMimeType call is needed here.
     */
    protected GroupChatMemberData(JSONObject jsonObject, Type type)
    {
        updateData(jsonObject, type);
    }

    public static GroupChatMemberData newInstance(final String login, final String displayName,
            final String timeStamp)
    {
        return new GroupChatMemberData(login, displayName, timeStamp);
    }

    public static GroupChatMemberData newInstance(final String login, final String displayName,
            final String timeStamp, final Status status, final boolean isAdmin)
    {
        return new GroupChatMemberData(login, displayName, timeStamp, status, isAdmin);
    }

    public static GroupChatMemberData newInstance(final JSONObject jsonObject, final Type type)
    {
        return new GroupChatMemberData(jsonObject, type);
    }

    /**
     * Parses data from config status message.
     */
    public static GroupChatMemberData newInstanceFromConfStatus(final JSONObject jsonObject,
            final Type type)
    {
        final GroupChatMemberData data = new GroupChatMemberData();

        // Prefers "login" and falls back to "guest"; optString yields an empty string when neither
        // key exists.
        String login = jsonObject.has(GroupChatMemberData.LOGIN_LONG_PARAM) ? jsonObject
                .optString(GroupChatMemberData.LOGIN_LONG_PARAM)
                : jsonObject.optString(GroupChatMemberData.GUEST_LONG_PARAM);

        data.setData("th_pa_data1", login);

        data.updateConfStatus(jsonObject, type);
        // Runs after the login is stored because the contact lookup is keyed on getLogin().
        data.bindContact();

        return data;
    }

    /**
     * Data that are saving in DB
     */
    protected GroupChatMemberData(String login, String displayName, String timeStamp,
            Status status, boolean isAdmin)
    {
        // The delegated constructor sets WAITING, which the given status then overrides.
        this(login, displayName, timeStamp);
        setStatus(status);
        setAdmin(isAdmin);
        setMimeType(1L);

    }

    public void updateData(JSONObject jsonObject, Type type)
    {
        setMemberType(type);
        updateData(jsonObject);
    }

    /**
     * Call this method to update data in DB(new member, changed s or a values)
     * For call status event use updateConfStatus instead
     *
     * @param jsonObject json from invite or status event
     */
    public void updateData(JSONObject jsonObject)
    {
        // Missing keys overwrite the login, name and timestamp with empty strings from optString.
        // Status changes only for a known code. Admin falls back to false when "a" is absent.
        setData("th_pa_data1", jsonObject.optString(LOGIN_PARAM));
        setData("th_pa_data2", jsonObject.optString(DISPLAY_NAME_PARAM));
        setData("th_pa_data3", jsonObject.optString(TIMESTAMP_PARAM));

        final String statusStr = jsonObject.optString(STATUS_PARAM);

        if (!TextUtils.isEmpty(statusStr))
        {
            final Status status = Status.fromString(statusStr);
            if (status != null)
            {
                setStatus(status);
            }
        }

        setAdmin(jsonObject.optBoolean(ADMIN_PARAM));
        setMimeType(1L);
    }

    public void updateConfStatus(JSONObject jsonObject, Type type)
    {
        setMemberType(type);

        if (jsonObject.has("display_name"))
        {
            setData("th_pa_data2",
                    jsonObject.optString("display_name"));
        }

        // Video wins over audio, and either the short or the long key counts, so {"a":1,"v":1}
        // gives VIDEO.
        if (jsonObject.optInt("v") == 1 || jsonObject.optInt("video") == 1)
        {
            this.mediaType = MediaType.VIDEO;

        }
        else if (jsonObject.optInt("a") == 1 || jsonObject.optInt("audio") == 1)
        {
            this.mediaType = MediaType.AUDIO;
        }
        else
        {
            this.mediaType = MediaType.NONE;
        }

        // optInt gives 0 when "status" is missing.
        connectionStatus = jsonObject.optInt("status");
    }

    public void updateCallIdStatus(JSONObject jsonObject)
    {
        // Becomes an empty string when "pid" is absent.
        processId = jsonObject.optString("pid");
    }

    public String getLogin()
    {
        return getData("th_pa_data1");
    }

    public String getDisplayName()
    {
        // A bound contact's name takes precedence over the name stored in the map.
        return mContact != null ? mContact.getDisplayName() : getData("th_pa_data2");
    }

    public void setMediaType(MediaType mediaType)
    {
        this.mediaType = mediaType;
    }

    public MediaType getMediaType()
    {
        return mediaType;
    }

    private void setMemberType(Type type)
    {
        this.mMemberType = type;
    }

    public int getConnectionStatus()
    {
        return connectionStatus;
    }

    public String getProcessId()
    {
        return processId;
    }

    public Contact getContact()
    {
        return mContact;
    }

    public GroupChatMemberData bindContact()
    {
        // Fetches at most once per instance; the login is evicted from the DAO cache before the
        // fetch. The cast throws if the provider is not a ContactsDAO.
        if (mContact == null)
        {
            ((ContactsDAO) ContactsDAOProvider.getProvider()).removeContactFromCache(getLogin());
            mContact = ContactsDAOProvider.getProvider().fetchByLoginOrPhoneNumber(getLogin(), null,
                    false);
        }
        return this;
    }

    public String getTimestamp()
    {
        return getData("th_pa_data3");
    }

    public Status getStatus()
    {
        // getDataInt returns 0 for a missing key, so a row with no status reads as JOINED, which
        // has ordinal 0.
        final int statusValue = getDataInt("th_pa_data4");
        return Status.values()[statusValue];
    }

    public void setStatus(Status status)
    {
        // Stored as the ordinal string, so WAITING becomes "1".
        setData("th_pa_data4", status.ordinal());
    }

    public void setAdmin(boolean isAdmin)
    {
        setData("th_pa_data5", isAdmin);
    }

    public boolean isAdmin()
    {
        return getDataBoolean("th_pa_data5");
    }

    /**
     * threadId must be non-negative. It is set first because both the lookup and the content
     * values use it.
     */
    public void save(final Context context, final long threadId, final boolean isDelete)
    {
        if (threadId < 0)
        {
            throw new IllegalArgumentException("threadId should be >=0");
        }

        setThreadId(threadId);

        // A known id lets the row be deleted or updated directly through its item URI.
        if (getId() >= 0)
        {
            if (isDelete)
            {
                context.getContentResolver().delete(
                        Uri.withAppendedPath(getContentUri(), Long.toString(getId())), null, null);
            }
            else
            {
                context.getContentResolver().update(
                        Uri.withAppendedPath(getContentUri(), Long.toString(getId())),
                        createContentValues(), null, null);
            }
        }
        else
        {
            // Without an id, looks for an existing row for this thread, mime type and login, and
            // only the first match is used.
            Cursor cursor = context
                    .getContentResolver()
                    .query(ThreadsContract.ThreadsParamsColumns.CONTENT_URI,
                            ThreadsContract.ThreadsParamsColumns.PROJECTION,
                            "thread_id=? AND mime_type=? AND th_pa_data1=?",
                            new String[] {
                            String.valueOf(getThreadId()),
                            String.valueOf(getMimeType()),
                            String.valueOf(getLogin())
                    },
                            null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    GroupChatMemberData foundParamData = new GroupChatMemberData(cursor, 0);
                    if (isDelete)
                    {
                        context.getContentResolver().delete(
                                Uri.withAppendedPath(getContentUri(),
                                        Long.toString(foundParamData.getId())), null, null);
                    }
                    else
                    {
                        // Adopts the found id so later saves take the direct path. The update is
                        // skipped when equals holds, which compares thread id, mime type and data
                        // but not id.
                        setId(foundParamData.getId());
                        if (!foundParamData.equals(this))
                        {
                            context.getContentResolver().update(
                                    Uri.withAppendedPath(getContentUri(),
                                            Long.toString(foundParamData.getId())),
                                    createContentValues(threadId), null, null);
                        }
                    }
                }
                else
                {
                    // No matching row, so insert; the new id is parsed from the last path segment
                    // of the returned URI.
                    setId(Long.parseLong(context
                            .getContentResolver()
                            .insert(getContentUri(), createContentValues())
                            .getLastPathSegment()));
                }
                cursor.close();
            }
        }
    }

    /**
     * Same as the inherited createContentValues, except the thread id is passed in rather than
     * read from the field.
     */
    public ContentValues createContentValues(long threadId)
    {
        ContentValues cv = new ContentValues();

        cv.put("thread_id", threadId);
        cv.put("mime_type", getMimeType());

        for (Map.Entry<String, String> pairEntry : getAllData().entrySet())
        {
            cv.put(pairEntry.getKey(), pairEntry.getValue());
        }

        return cv;
    }

    /**
     * Hashes only the login, which stays consistent with equals because equal data maps hold the
     * same login.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getLogin() == null) ? 0 : getLogin().hashCode());
        return result;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Order after the base fields: contact, media type ordinal or -1, member type ordinal or -1,
     * process id, connection status. The Parcel constructor reads them back in this order.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        super.writeToParcel(out, flags);
        out.writeParcelable(mContact, flags);
        out.writeInt(mediaType == null ? -1 : mediaType.ordinal());
        out.writeInt(mMemberType != null ? mMemberType.ordinal()
                : -1);
        out.writeString(processId);
        out.writeInt(connectionStatus);
    }

    protected GroupChatMemberData(Parcel in)
    {
        super(in);
        mContact = in.readParcelable(Contact.class.getClassLoader());
        int tmpMediaType = in.readInt();
        mediaType = tmpMediaType == -1 ? null : MediaType.values()[tmpMediaType];
        int tmpMemberType = in.readInt();
        mMemberType = tmpMemberType != -1 ? Type
                .values()[tmpMemberType] : null;
        processId = in.readString();
        connectionStatus = in.readInt();
	}
}
