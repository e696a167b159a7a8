/*
 * Enumerates the audio and video codecs, each carrying its type, a string resource id for its
 * title, and a mutable priority and enabled flag. Enum constants are single per process, so these
 * settings are shared by every caller. Storage code loads saved values into the constants and
 * writes them back from there.
 */
package unique.packagename.codec;

import unique.packagename.R;

public enum Codec {

    OPUS(TYPE.AUDIO, R.string.settings_key_OPUS),
    G729(TYPE.AUDIO, R.string.settings_key_G729),
    G722(TYPE.AUDIO, R.string.settings_key_G722),
    PCMU(TYPE.AUDIO, R.string.settings_key_PCMU_8000),
    PCMA(TYPE.AUDIO, R.string.settings_key_PCMA_8000),
    ISAC(TYPE.AUDIO, R.string.settings_key_ISAC),

    VP8(TYPE.VIDEO, R.string.settings_key_VP8),
    H264(TYPE.VIDEO, R.string.settings_key_H264_90000);

    public static enum TYPE {
        AUDIO, VIDEO;
    }

    private TYPE mType;
    /**
     * Default priority follows declaration order, so OPUS starts at 1 and H264 at 8; lower values
     * sort first.
     */
    private int mPriority = ordinal() + 1;
    private boolean mIsEnable = true;
    private int mTitleId;

    private Codec(TYPE type, int titleId) {
        mType = type;
        mTitleId = titleId;
    }

    public final TYPE getType() {
        return mType;
    }

    public final void setPriority(int priority) {
        mPriority = priority;
    }

    public final int getPriority() {
        return mPriority;
    }

    public final int getTitleId() {
        return mTitleId;
    }

    public final void setEnable(boolean isEnable) {
        mIsEnable = isEnable;
    }

    public final boolean isEnable() {
        return mIsEnable;
    }

    @Override
    public final String toString() {
        return String.format("Codec %s: %s  enable:%b priority:%d", mType, this.name(), mIsEnable, mPriority);
    }

}
