/*
 * Group chat message event: EventData with its text body in "data1" and its chat id taken from the
 * event's number. Constructors that build from scratch call setType(4), while those built from a
 * cursor, a parcel or another event leave the type to the base constructor. No extra fields are
 * parceled beyond the base ones.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.sip.SipUri;

import java.util.Date;

import unique.packagename.events.EventsContract;

public class GroupChatEventData extends EventData {

    public static GroupChatEventData newOutgoingMessage(SipUri from, String text) {
        // The sender URI's user part becomes the endpoint, so it also becomes what getChatId
        // returns; direction is 0.
        GroupChatEventData result = new GroupChatEventData(from.getUser(), new Date().getTime(), 0, text);
        return result;
    }

    public GroupChatEventData() {
        setType(4);
    }

    public GroupChatEventData(EventData eventData) {
        super(eventData);
    }

    @Override
    public EventData getNewData() {
        return new GroupChatEventData();
    }

    public GroupChatEventData(Cursor cursor) {
        super(cursor);
    }

    public GroupChatEventData(String endpoint, long timestamp, int direction, String text) {
        super(endpoint, timestamp, direction);
        setType(4);
        setMessageBody(text);
    }

    public GroupChatEventData(String endpoint, long timestamp, int direction) {
        super(endpoint, timestamp, direction);
        setType(4);
    }

    protected void setMessageBody(String text) {
        setData("data1", text);
    }

    @Override
    public String getMessageBody() {
        return getData("data1");
    }

    @Override
    public String getEmailString() {
        // The email text is just the message body, with nothing added.
        return getMessageBody();
    }

    @Override
    protected Uri getContentUri() {
        return EventsContract.GroupChat.CONTENT_URI;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected GroupChatEventData(Parcel in) {
        super(in);
    }

    public String getChatId() {
        // The number field doubles as the chat id; there is no separate field for it.
        return getNumber();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<GroupChatEventData> CREATOR = new Parcelable.Creator<GroupChatEventData>() {
        @Override
        public GroupChatEventData createFromParcel(Parcel source) {
            return new GroupChatEventData(source);
        }

        @Override
        public GroupChatEventData[] newArray(int size) {
            return new GroupChatEventData[size];
        }
    };
}
