/*
 * Deprecated base class for drawing an avatar into an ImageView. Each public display method shows
 * the given bitmap when it is non-null and otherwise falls back to a default picture for its
 * context: contact, group chat or conference. Subclasses supply the actual drawing, and every
 * display method returns true only when a bitmap was shown.
 */
package unique.packagename.features.avatarshape;

import android.graphics.Bitmap;
import android.widget.ImageView;

@Deprecated
public abstract class AvatarShape {
    public static enum type {RECTANGLE, CIRCLE };

    abstract void displayDefault(ImageView avatarImage);
    abstract void displayBitmap(ImageView avatarImage , Bitmap map);

    public boolean displayAvatar (ImageView  avatarImage, Bitmap map)
    {
        if (map == null)
        {
            displayDefault(avatarImage);
            return false;
        }
        displayBitmap(avatarImage, map) ;
        return true;
    }

    public boolean displayAvatarGroupChat (ImageView  avatarImage, Bitmap map)
    {
        if (map == null)
        {
            displayAvatarDefaultGroupChat(avatarImage);
            return false;
        }
        displayBitmap(avatarImage, map) ;
        return true;
    }


    /**
     * Follows the same pattern as displayAvatar and differs only in the fallback picture.
     */
    public boolean displayAvatarConference (ImageView  avatarImage, Bitmap map)
    {
        if (map == null)
        {
            displayAvatarDefaultConference(avatarImage);
            return false;
        }
        displayBitmap(avatarImage, map) ;
        return true;
    }

    protected abstract void displayAvatarDefaultConference(ImageView avatarImage);

    protected abstract void displayAvatarDefaultGroupChat(ImageView avatarImage);
}
