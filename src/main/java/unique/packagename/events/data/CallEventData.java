/*
 * Call log event: EventData built from a number, the current time and a call type, with the call
 * length kept in "data1". It also carries a row count read from an optional "count" cursor column.
 * That count is not stored as event data; it travels through the parcel after the base fields.
 * getType always returns 1.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.sip.SipFormattedUri;

import java.util.Date;

import unique.packagename.events.EventsContract;

public class CallEventData extends EventData {
    private int rowCount;

    public CallEventData(SipFormattedUri number, int callType, int callLength, boolean isNew) {
        // The event time is the moment of construction, not a time supplied by the caller.
        super(number, new Date().getTime(), callType);
        setAndFormatDisplayName(number.getDisplayName());
        setIsNew(isNew);
        setCallDuration(callLength);
    }

    @Override
    public EventData getNewData() {
        return new CallEventData();
    }

    public CallEventData(EventData eventData) {
        super(eventData);
    }

    @Override
    protected Uri getContentUri() {
        return EventsContract.Call.CONTENT_URI;
    }

    public CallEventData(Cursor cursor) {
        super(cursor);
        // getColumnIndex returns -1 when the query has no "count" column, leaving rowCount at its
        // default 0.
        int countIndex = cursor.getColumnIndex("count");
        if(countIndex >= 0) {
            rowCount = cursor.getInt(countIndex);
        }
    }

    public CallEventData() {

    }

    public int getRowCount(){
        return  rowCount;
    }

    public int getCallDuration(){
        return getDataInt("data1");
    }

    public void setCallDuration(int callDuration){
        setData("data1",callDuration);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields, so CallEventData(Parcel) must read it last, after
        // super(in).
        dest.writeInt(rowCount);
    }

    protected CallEventData(Parcel in) {
        super(in);
        // Must mirror writeToParcel: base fields first, then this int.
        rowCount = in.readInt();
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CallEventData> CREATOR = new Parcelable.Creator<CallEventData>() {
        @Override
        public CallEventData createFromParcel(Parcel source) {
            return new CallEventData(source);
        }

        @Override
        public CallEventData[] newArray(int size) {
            return new CallEventData[size];
        }
    };

}
