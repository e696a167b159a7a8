/*
 * A SipCall subtype that adds no state: its constructor passes every argument to SipCall, and its
 * Parcel support writes and reads exactly what the superclass does.
 */
package com.jalvatra.calling;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

public class ConferenceCall extends SipCall {
    /**
     * Android uses this creator to rebuild instances from a Parcel, so unparceling yields a
     * ConferenceCall rather than a plain SipCall.
     */
    public static final Parcelable.Creator<ConferenceCall> CREATOR = new Parcelable.Creator<ConferenceCall>() {
        @Override
        public final ConferenceCall createFromParcel(Parcel in) {
            return new ConferenceCall(in);
        }

        @Override
        public final ConferenceCall[] newArray(int size) {
            return new ConferenceCall[size];
        }
    };

    public ConferenceCall(int callId, SipUri callURI, Contact contact, int callType, boolean isVideoRequested) {
        super(callId, callURI, contact, callType, isVideoRequested);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected ConferenceCall(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
