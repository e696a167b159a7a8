/*
 * Holds one contact's presence snapshot: a SIP URI, a numeric status, free text, and change times
 * for the avatar, the video profile and the presence itself. Values come in through the
 * constructors or setters and are read back through getters, while equals and hashCode let
 * snapshots be compared or used as keys, with the presence timestamp left out of both.
 */
package unique.packagename.sip;

import com.jalvatra.sip.SipUri;

public class PresenceInfo {
    /**
     * Fields default to zero or null, which is all the no-argument constructor leaves them with.
     */
    private int mPresenceStatus = 0;
    private String mPresenceText = null;
    private long mAvatarLastChange = 0L;
    /**
     * Neither constructor takes this value, so it stays zero until its setter is called.
     */
    private long mVideoProfileLastChange = 0L;
    private long mPresenceLastChanged = 0L;

    /**
     * Only the argument constructors assign it and there is no setter, so an instance built with
     * the no-argument constructor keeps a null URI.
     */
    private SipUri mUri;

    public PresenceInfo() {
    }

    public PresenceInfo(SipUri uri, int presenceStatus, String presenceText, long avatarLastChange, long presenceTimestamp) {
        mUri = uri;
        mPresenceStatus = presenceStatus;
        mPresenceText = presenceText;
        mAvatarLastChange = avatarLastChange;
        mPresenceLastChanged = presenceTimestamp;
    }

    public PresenceInfo(SipUri uri, int presenceStatusQualifier, String presenceText, long avatarLastChange) {
        // Delegates with a presence timestamp of zero.
        this(uri, presenceStatusQualifier, presenceText, avatarLastChange, 0);
    }

    public int getPresenceStatus() {
        return mPresenceStatus;
    }

    public String getPresenceText() {
        return mPresenceText;
    }

    public long getAvatarLastChange() {
        return mAvatarLastChange;
    }

    public long getVideoProfileLastChange() {
        return mVideoProfileLastChange;
    }

    public void setPresenceStatus(int presenceStatus) {
        mPresenceStatus = presenceStatus;
    }

    public void setPresenceText(String presenceText) {
        mPresenceText = presenceText;
    }

    public void setAvatarLastChange(long avatarLastChange) {
        mAvatarLastChange = avatarLastChange;
    }

    public void setVideoProfileLastChange(long videoProfileLastChange) {
        mVideoProfileLastChange = videoProfileLastChange;
    }

    public void setPresenceTimestamp(long presenceTimestamp) {
        mPresenceLastChanged = presenceTimestamp;
    }

    public long getPresenceTimestamp() {
        return mPresenceLastChanged;
    }

    @Override
    public String toString() {
        // Leaves out the URI and the presence timestamp.
        return "PresenceInfo{" +
                "mPresenceStatus=" + mPresenceStatus +
                ", mPresenceText='" + mPresenceText + '\'' +
                ", mAvatarLastChange=" + mAvatarLastChange +
                ", mVideoProfileLastChange=" + mVideoProfileLastChange +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PresenceInfo that = (PresenceInfo) o;

        // The presence timestamp is not compared, so two snapshots that differ only in when
        // presence changed are equal.
        if (mPresenceStatus != that.mPresenceStatus) return false;
        if (mAvatarLastChange != that.mAvatarLastChange) return false;
        if (mVideoProfileLastChange != that.mVideoProfileLastChange) return false;
        if (mUri != null ? !mUri.equals(that.mUri) : that.mUri != null) return false;
        return !(mPresenceText != null ? !mPresenceText.equals(that.mPresenceText) : that.mPresenceText != null);

    }

    @Override
    public int hashCode() {
        // Covers the URI, status, text and avatar time, a subset of what equals compares, so equal
        // objects always hash alike; the video profile time affects equality but not the hash.
        int result = mUri != null ? mUri.hashCode() : 0;
        result = 31 * result + mPresenceStatus;
        result = 31 * result + (mPresenceText != null ? mPresenceText.hashCode() : 0);
        // Folds the 64-bit time into an int by XORing its high and low halves: for 0x100000005 the
        // high half 1 XOR the low half 5 gives 4.
        result = 31 * result + (int) (mAvatarLastChange ^ (mAvatarLastChange >>> 32));
        return result;
    }

    public SipUri getUri() {
        return mUri;
    }
}
