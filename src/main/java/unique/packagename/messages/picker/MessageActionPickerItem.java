/*
 * Parcelable wrapper around one picker type plus an enabled flag, so lists of items can travel in
 * a Bundle. The parcel holds the type's ordinal, or -1 for no type, and then the flag as one byte.
 * The reading constructor takes them back in that same order. Because ordinals are stored,
 * reordering the constants of MessageActionPickerTypes changes what existing parcels decode to.
 */
package unique.packagename.messages.picker;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageActionPickerItem implements Parcelable {

    public static final Creator<MessageActionPickerItem> CREATOR = new Creator<MessageActionPickerItem>() {
        @Override
        public final MessageActionPickerItem createFromParcel(Parcel source) {
            return new MessageActionPickerItem(source);
        }

        @Override
        public final MessageActionPickerItem[] newArray(int size) {
            return new MessageActionPickerItem[size];
        }
    };

    private boolean isEnabled = false;
    private MessageActionPickerTypes messageActionPickerType;

    protected MessageActionPickerItem(Parcel in) {
        int tmpMessageActionPickerType = in.readInt();
        // -1 stands for a null type; any other value indexes values() and so must be a valid
        // ordinal.
        messageActionPickerType = tmpMessageActionPickerType == -1 ?
                null : MessageActionPickerTypes.values()[tmpMessageActionPickerType];
        isEnabled = in.readByte() != 0;
    }

    public MessageActionPickerItem(MessageActionPickerTypes messageActionPickerType) {
        this.messageActionPickerType = messageActionPickerType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.messageActionPickerType == null ? -1 : this.messageActionPickerType.ordinal());
        dest.writeByte(this.isEnabled ? (byte) 1 : (byte) 0);
    }

    /**
     * Both resource getters delegate to the type and need it to be non-null.
     */
    public int getIdIcon() {
        return messageActionPickerType.getIdIcon();
    }

    public int getIdName() {
        return messageActionPickerType.getIdName();
    }

    /**
     * Private, and returns this for chaining; otherwise the flag keeps its default false or the
     * value read from a parcel.
     */
    private MessageActionPickerItem setEnabled(boolean enabled) {
        isEnabled = enabled;
        return this;
    }

    public MessageActionPickerTypes getMessageActionPickerType() {
        return messageActionPickerType;
    }

    public boolean isEnabled() {
        return isEnabled;
    }
}
