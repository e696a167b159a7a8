/*
 * Voicemail event reported as type 2 and stored through the voicemail content URI. Call duration
 * and voicemail id are kept as integers in the generic "data1" and "data2" slots through the
 * inherited setData and getDataInt. Parceling, cursor loading and copying all defer to EventData,
 * and getNewData returns an empty instance of this same class.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import unique.packagename.events.EventsContract;

public class VoicemailEventData extends EventData {

    public static final Parcelable.Creator<VoicemailEventData> CREATOR = new Parcelable.Creator<VoicemailEventData>() {
        public VoicemailEventData createFromParcel(Parcel source) {
            return new VoicemailEventData(source);
        }

        public VoicemailEventData[] newArray(int size) {
            return new VoicemailEventData[size];
        }
    };

    public VoicemailEventData() {
        super();
    }

    public VoicemailEventData(EventData e) {
        super(e);
    }

    public VoicemailEventData(Cursor c) {
        super(c);
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public EventData getNewData() {
        return new VoicemailEventData();
    }

    @Override
    protected Uri getContentUri() {
        return EventsContract.VoiceMail.CONTENT_URI;
    }

    /**
     * Shares the "data1" key with setCallDuration, so the two must stay on the same slot.
     */
    public int getCallDuration() {
        return getDataInt("data1");
    }

    public void setCallDuration(int duration) {
        setData("data1", duration);
    }

    public void setVoiceMailId(int vid) {
        setData("data2", vid);
    }

    public int getVoiceMailId() {
        return getDataInt("data2");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected VoicemailEventData(Parcel in) {
        super(in);
    }

}
