/*
 * Holds the state shared by SIP calls: numeric type and state codes, hold and video flags, start,
 * confirm and end timestamps, and byte counters that survive counter resets, plus Parcel writing
 * and reading in one fixed field order. Subclasses implement the signalling actions and report
 * progress through setState, which stamps times and forwards each real change to the registered
 * SipCallListener. DTMF sends and remote video offers go to the same listener; with no listener
 * set, these notifications are dropped.
 */
package com.jalvatra.calling;

import android.os.Parcel;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Calendar;

public abstract class AbstractSipCall implements ISipCall {
    private long allReceivedBytes;
    private long allSentBytes;
    private boolean mConfirmed;
    private long mConfirmTime;
    private long mEndTime;
    private boolean mHold;
    private int mId;
    private SipCallListener mListener;
    private int mState;
    private long mStartTime;
    protected int mLastStatus;
    private int mType;
    private SipFormattedUri mUri;
    private boolean mIsVideoRequested;
    private boolean mIsVideoRemoteEnable;
    private boolean mIsVideoLocalEnable;
    private long lastSentBytes = 0;
    private long lastReceivedBytes = 0;

    /**
     * Callback installed by subclasses through setListener; each method receives the call it
     * concerns.
     */
    protected interface SipCallListener {
        void onDTMFSend(AbstractSipCall call, String value);

        void onNotifyRemoteVideoOffer(AbstractSipCall call);

        void onStateChanged(AbstractSipCall call, int oldState, int newState);
    }

    public abstract int make() throws SipCallException;

    public abstract void transfer(AbstractSipCall call);

    protected abstract int accept(boolean withVideo);

    protected abstract void end();

    abstract void reinvite() throws SipCallException;

    abstract void sendInfo(String contentType, String body);

    abstract void transfer(SipFormattedUri uri) throws SipCallException;

    /**
     * Type 0 starts in state 3 (EARLY in getStateDescription) and any other type in state 0
     * (IDLE); the start time is taken now, while confirm and end times stay 0 until setState
     * reaches states 5 and 6.
     */
    protected AbstractSipCall(int type) {
        if (type == 0) {
            this.mState = 3;
        } else {
            this.mState = 0;
        }
        this.mType = type;
        this.mHold = false;
        this.mStartTime = Calendar.getInstance().getTimeInMillis();
        this.mConfirmTime = 0L;
        this.mEndTime = 0L;
    }

    @Override
    public int getType() {
        return this.mType;
    }

    @Override
    public int getState() {
        return this.mState;
    }

    @Override
    public void setLastStatus(int lastStatus) {
        this.mLastStatus = lastStatus;
    }

    @Override
    public int getLastError() {
        // Only status codes from 400 up count as errors: a last status of 486 returns 486, while
        // 180 or 200 returns 0.
        if (this.mLastStatus >= 400) {
            return this.mLastStatus;
        }
        return 0;
    }

    @Override
    public boolean isLocalHeld() {
        return this.mHold;
    }

    @Override
    public boolean hasBeenConfimed() {
        return this.mConfirmed;
    }

    @Override
    public long getConfirmTime() {
        return this.mConfirmTime;
    }

    @Override
    public int getCallDuration() {
        // Whole seconds from confirmation to end, or to now while the call is still up; integer
        // division drops the remainder, so confirm at 10,000 ms and end at 75,500 ms gives 65. A
        // call never confirmed reports 0.
        if (this.mConfirmTime != 0) {
            if (this.mEndTime != 0) {
                return (int) ((this.mEndTime - this.mConfirmTime) / 1000);
            }
            return (int) ((Calendar.getInstance().getTimeInMillis() - this.mConfirmTime) / 1000);
        }
        return 0;
    }

    @Override
    public boolean isIncoming() {
        return this.mState == 2;
    }

    @Override
    public boolean isDialing() {
        return this.mState == 1;
    }

    @Override
    public boolean isRinging() {
        return this.mState == 3;
    }

    @Override
    public boolean isConfirmed() {
        return this.mState == 5;
    }

    @Override
    public boolean isEnded() {
        return this.mState == 6;
    }

    @Override
    public SipFormattedUri getUri() {
        return this.mUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean isOutgoingCall() {
        return this.mType == 1;
    }

    @Override
    public boolean isIncomingCall() {
        // Both type 0 and type 2 count as incoming; only type 1 counts as outgoing.
        return this.mType == 0 || this.mType == 2;
    }

    protected void setListener(SipCallListener listener) {
        this.mListener = listener;
    }

    @Override
    public void setState(int state) {
        int oldState = this.mState;
        // Setting the current state again does nothing: no timestamp changes and no listener call.
        if (oldState != state) {
            this.mState = state;
            // Each move into state 5 stamps the confirm time and marks the call confirmed; a move
            // into state 6 stamps the end time that getCallDuration uses.
            if (this.mState == 5) {
                this.mConfirmTime = Calendar.getInstance().getTimeInMillis();
                this.mConfirmed = true;
            } else if (this.mState == 6) {
                this.mEndTime = Calendar.getInstance().getTimeInMillis();
            }
            onStateChanged(oldState, this.mState);
        }
    }

    public void setHold(boolean hold) throws SipCallException {
        if (this.mHold != hold) {
            this.mHold = hold;
        }
    }

    protected void notifyRemoteVideoOffer() {
        onNotifyRemoteVideoOffer();
    }

    protected void setUri(SipUri uri) {
        // The formatted URI takes its external flag from the given SipUri.
        this.mUri = new SipFormattedUri(uri, uri.isExternal());
    }

    public void sendDTMF(String key) throws SipCallException {
        onDTMFSend(key);
    }

    protected void onStateChanged(int old, int _new) {
        Log.d(String.format("AbstractSipCall onStateChanged %s->%s", getStateDescription(old), getStateDescription(_new)));
        if (this.mListener != null) {
            this.mListener.onStateChanged(this, old, _new);
        }
    }

    protected void onNotifyRemoteVideoOffer() {
        if (this.mListener != null) {
            this.mListener.onNotifyRemoteVideoOffer(this);
        }
    }

    protected void onDTMFSend(String key) {
        if (this.mListener != null) {
            this.mListener.onDTMFSend(this, key);
        }
    }

    @Override
    public String toString() {
        return "SipCall(number=" + this.mUri + " state=" + getStateDescription(this.mState) + ")";
    }

    @Override
    public boolean isVideoRequested() {
        return this.mIsVideoRequested;
    }

    protected void setVideoRequested(boolean isVideoRequested) {
        this.mIsVideoRequested = isVideoRequested;
    }

    @Override
    public int getId() {
        return this.mId;
    }

    protected void setId(int id) {
        this.mId = id;
    }

    void setConfirmed(boolean confirmed) {
        this.mConfirmed = confirmed;
    }

    @Override
    public void setVideoRemoteEnable(boolean is_enable) {
        this.mIsVideoRemoteEnable = is_enable;
    }

    @Override
    public boolean isVideoRemoteEnable() {
        return this.mIsVideoRemoteEnable;
    }

    @Override
    public void setVideoLocalEnable(boolean is_enable) {
        this.mIsVideoLocalEnable = is_enable;
    }

    @Override
    public boolean isVideoLocalEnable() {
        return this.mIsVideoLocalEnable;
    }

    // A value lower than the last one means the counter was reset; keep what was counted so far.
    @Override
    public void setSentBytes(long bytes) {
        // Example: reports of 100, then 250, then 30 leave allSentBytes at 250 and lastSentBytes
        // at 30, so getSentBytes returns 280; received bytes follow the same rule.
        if (bytes < this.lastSentBytes) {
            this.allSentBytes += this.lastSentBytes;
        }
        this.lastSentBytes = bytes;
    }

    @Override
    public void setReceivedBytes(long bytes) {
        if (bytes < this.lastReceivedBytes) {
            this.allReceivedBytes += this.lastReceivedBytes;
        }
        this.lastReceivedBytes = bytes;
    }

    @Override
    public long getSentBytes() {
        return this.allSentBytes + this.lastSentBytes;
    }

    @Override
    public long getReceivedBytes() {
        return this.allReceivedBytes + this.lastReceivedBytes;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order exactly: id, state, URI,
        // type, then the video flag as one byte.
        dest.writeInt(this.mId);
        dest.writeInt(this.mState);
        dest.writeParcelable(this.mUri, flags);
        dest.writeInt(this.mType);
        dest.writeByte(this.mIsVideoRequested ? (byte) 1 : (byte) 0);
    }

    /**
     * Only the five parceled fields are restored; the listener, hold and video enable flags,
     * timestamps and byte counters start at their defaults.
     */
    protected AbstractSipCall(Parcel in) {
        this.mId = in.readInt();
        this.mState = in.readInt();
        this.mUri = (SipFormattedUri) in.readParcelable(SipFormattedUri.class.getClassLoader());
        this.mType = in.readInt();
        this.mIsVideoRequested = in.readByte() != 0;
    }

    /**
     * Maps state codes 0 to 7 to names used in logs and toString; any other value yields
     * INVALID!!!.
     */
    public static String getStateDescription(int state) {
        switch (state) {
            case 0:
                return "IDLE";
            case 1:
                return "CALLING";
            case 2:
                return "INCOMING";
            case 3:
                return "EARLY";
            case 4:
                return "CONNECTING";
            case 5:
                return "CONFIRMED";
            case 6:
                return "DISCONNECTED";
            case 7:
                return "TRANSFERING";
            default:
                break;
        }
        return "INVALID!!!";
    }
}
