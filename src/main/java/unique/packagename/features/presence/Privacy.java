/*
 * Holds five visibility settings, one each for status, text status, last seen, avatar video and
 * avatar image, which Gson maps to and from JSON under short keys. The accessors only read and
 * replace fields, with no checks or defaults.
 */
package unique.packagename.features.presence;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import unique.packagename.settings.preference.PreferencePrivacy;

public class Privacy {

    @SerializedName("ss")
    @Expose
    private PreferencePrivacy.Type showStatus;
    @SerializedName("sts")
    @Expose
    private PreferencePrivacy.Type showTextStatus;
    @SerializedName("sls")
    @Expose
    private PreferencePrivacy.Type showLastSeen;
    @SerializedName("sav")
    @Expose
    private PreferencePrivacy.Type showAvatarVideo;
    @SerializedName("sai")
    @Expose
    private PreferencePrivacy.Type showAvatarImage;

    /**
     * @return The showStatus
     */
    public PreferencePrivacy.Type getShowStatus() {
        // Returns null when the setting was never set or its key was absent from parsed JSON.
        return showStatus;
    }

    /**
     * @param showStatus The showStatus
     */
    public void setShowStatus(PreferencePrivacy.Type showStatus) {
        // Passing null clears the setting, and a default Gson instance then leaves the key out
        // when serializing.
        this.showStatus = showStatus;
    }

    /**
     * @return The showTextStatus
     */
    public PreferencePrivacy.Type getShowTextStatus() {
        return showTextStatus;
    }

    /**
     * @param showTextStatus The showTextStatus
     */
    public void setShowTextStatus(PreferencePrivacy.Type showTextStatus) {
        this.showTextStatus = showTextStatus;
    }

    /**
     * @return The showLastSeen
     */
    public PreferencePrivacy.Type getShowLastSeen() {
        return showLastSeen;
    }

    /**
     * @param showLastSeen The showLastSeen
     */
    public void setShowLastSeen(PreferencePrivacy.Type showLastSeen) {
        this.showLastSeen = showLastSeen;
    }

    /**
     * @return The showAvatarVideo
     */
    public PreferencePrivacy.Type getShowAvatarVideo() {
        return showAvatarVideo;
    }

    /**
     * @param showAvatarVideo The showAvatarVideo
     */
    public void setShowAvatarVideo(PreferencePrivacy.Type showAvatarVideo) {
        this.showAvatarVideo = showAvatarVideo;
    }

    /**
     * @return The showAvatarImage
     */
    public PreferencePrivacy.Type getShowAvatarImage() {
        return showAvatarImage;
    }

    /**
     * @param showAvatarImage The showAvatarImage
     */
    public void setShowAvatarImage(PreferencePrivacy.Type showAvatarImage) {
        this.showAvatarImage = showAvatarImage;
    }
}
