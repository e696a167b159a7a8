/*
 * Callback for a chosen picker item and for dismissing the picker.
 */
package unique.packagename.messages.picker;

public interface MessageActionPickerListener {

    void onMessageActionPicker(MessageActionPickerItem messageActionPickerItem);

    void onDismiss();

}
