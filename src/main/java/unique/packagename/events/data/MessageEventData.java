/*
 * Represents a plain text message event, with its body in data1 and a delivery status in the state
 * field. The outgoing factory stamps the current time, a six-character conf id and a thread. The
 * thread is taken from the contact when one is given, or else from the event's display name.
 * Equality compares only the number, which affects any collection or lookup that relies on equals.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import java.util.Date;
import java.util.UUID;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.thread.ThreadData;

public class MessageEventData extends EventData {
    /**
     * The empty and field constructors set type 3; the Cursor, copy and Parcel constructors do not
     * set it themselves.
     */
    public MessageEventData() {
        super();
        this.setType(3);
    }

    public MessageEventData(EventData ed) {
        super(ed);
    }

    public MessageEventData(Cursor cursor) {
        super(cursor);
    }

    public MessageEventData(SipFormattedUri sipUri, long dateSent, int state, String messageBody) {
        super(sipUri, dateSent, state);
        this.setType(3);
        setMessageBody(messageBody);
    }

    @Override
    public EventData getNewData() {
        return new MessageEventData();
    }

    /**
     * With no contact, the thread is named by getDisplayName, read from the instance after it has
     * been constructed.
     */
    public static MessageEventData newOutgoingMessage(SipFormattedUri sipUri, String messageBody, @Nullable Contact contact) {

        long dateSent = new Date().getTime();
        MessageEventData instance = new MessageEventData(sipUri, dateSent, 0, messageBody);
        String confid =  UUID.randomUUID().toString().substring(2, 8);
        instance.setConfId(confid);

        if (contact != null)
            instance.setThread(ThreadData.newInstanceFromContact(instance, contact));
        else
            instance.setThread(new ThreadData(instance, instance.getDisplayName()));

        return instance;
    }


    @Override
    protected Uri getContentUri() {
        return EventsContract.Message.CONTENT_URI;
    }

    @Override
    public String getMessageBody() {
        return getData("data1");
    }

    @Override
    public String getEmailString() {
        return getMessageBody();
    }

    public void setMessageBody(String messageBody) {
        setData("data1", messageBody);
    }

    /**
     * getStatus and setStatus use the state field rather than a data slot.
     */
    public int getStatus() {
        return getDataInt("state");
    }

    public void setStatus(int status) {
        setData("state", status);
    }


    /**
     * Two messages are equal whenever their numbers match, whatever their bodies, as EventData's
     * hashCode has it; two null numbers match too.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof MessageEventData) {
            MessageEventData messageEventData = (MessageEventData)o;
            if (TextUtils.equals(getNumber(), messageEventData.getNumber())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Adds no fields of its own, so parcelling and CREATOR defer entirely to EventData.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected MessageEventData(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<MessageEventData> CREATOR = new Parcelable.Creator<MessageEventData>() {
        @Override
        public MessageEventData createFromParcel(Parcel in) {
            return new MessageEventData(in);
        }

        @Override
        public MessageEventData[] newArray(int size) {
            return new MessageEventData[size];
        }
    };
}
