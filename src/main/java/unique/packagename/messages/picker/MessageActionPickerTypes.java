/*
 * Kinds of picker action, each pairing a string resource for its label with a drawable for its
 * icon, which MessageActionPickerItem reads. EMPTY uses a transparent drawable and is what fills
 * out the grid's last row. CAMERA and PHOTO share the camera drawable but have different labels.
 */
package unique.packagename.messages.picker;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import unique.packagename.R;

public enum MessageActionPickerTypes {

    CAMERA(R.string.attachment_menu_camera, R.drawable.messages_camera),
    GALLERY(R.string.attachment_menu_gallery, R.drawable.messages_gallery),
    PHOTO(R.string.attachment_menu_camera_photo, R.drawable.messages_camera),
    VIDEO(R.string.attachment_menu_camera_video, R.drawable.messages_video),
    LOCATION(R.string.attachment_menu_location, R.drawable.messages_location),
    CONTACT(R.string.attachment_menu_contact, R.drawable.messages_share_contact),
    DOCUMENT(R.string.attachment_menu_document, R.drawable.messages_documents),
    EMPTY(R.string.attachment_menu_empty, R.drawable.transparent_bg);

    @StringRes
    int idName;
    @DrawableRes
    int idIcon;

    MessageActionPickerTypes(@StringRes int idName, @DrawableRes int idIcon) {
        this.idName = idName;
        this.idIcon = idIcon;
    }

    public final int getIdIcon() {
        return idIcon;
    }

    public final int getIdName() {
        return idName;
    }

}
