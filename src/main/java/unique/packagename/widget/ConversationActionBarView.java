package unique.packagename.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.jalvatra.contacts.Contact;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * ConversationActionBarView class
 * Action bar view that shows contact details and typing status of a conversation.
 * {@link ActionBarView}. contains avatars, names, status.
 */
public class ConversationActionBarView extends ActionBarView {

    public ConversationActionBarView(Context context) {
        super(context);
    }

    /**
     * Unlike the other constructors, the one-argument form does not call init.
     */
    public ConversationActionBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ConversationActionBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public ConversationActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * This method loads the photo and name of the contact in the toolbar
     *
     * @param contact     The contact to load, may be null
     * @param defaultName default name used when there is no contact
     */
    public void loadContact(Contact contact, String defaultName) {
        if (contact != null) {
            // The display name is used both as the title and as the fallback label for the photo.
            AppImageLoader.getInstance().displayPhoto(contact.getThumbnailUri(), avatar, contact.getDisplayName());
            loadTitle(contact.getDisplayName());
        } else {
            AppImageLoader.getInstance().displayPhoto(null, avatar, defaultName, true);
            // Without a contact the title comes from the hosting activity; any other context
            // leaves the title unchanged.
            loadTitle();
        }
    }

    /**
     * This method loads the name provided by the hosting activity
     */
    private void loadTitle() {
        Context context = getContext();
        if (context instanceof VippieActionBarActivity) {
            title.setText(((VippieActionBarActivity) context).getName());
        }
    }


    /**
     * This method sets the title
     *
     * @param name name to show
     */
    private void loadTitle(String name) {
        title.setText(name);
    }


    /**
     * This method displays the status: the text to show
     *
     * @param text String status
     */
    public void setPresenceText(String text) {
        subTittle.setText(text);
        // Hidden when empty or while the typing indicator is on screen, so the typing state wins
        // over presence text.
        subTittle.setVisibility(!TextUtils.isEmpty(text) && !typingContainer.isShown() ? View.VISIBLE : View.GONE);
    }

    /**
     * This method loads animation Typing
     */
    public void startTyping() {
        typingContainer.setVisibility(View.VISIBLE);
        subTittle.setVisibility(View.GONE);
        typing.start();
    }

    /**
     * This method Stop animation Typing
     */
    public void stopTyping() {
        typingContainer.setVisibility(View.GONE);
        // The subtitle is shown even if its text is empty, unlike setPresenceText.
        subTittle.setVisibility(View.VISIBLE);
        typing.stop();
    }
}
