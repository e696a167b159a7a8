/*
 * Rectangular avatar shape that draws bitmaps as they are and shows app drawables as defaults over
 * the avatar background colour.
 */
package unique.packagename.features.avatarshape;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import unique.packagename.R;

public class AvatarShapeRectangle extends AvatarShape {
	@Override
	void displayDefault(ImageView avatarImage) {

		Context context = avatarImage.getContext();

		avatarImage.setImageResource(R.drawable.ic_list_contact);
		avatarImage.setBackgroundColor(context.getResources().getColor(R.color.avatar_bg));
	}

	@Override
	void displayBitmap(ImageView avatarImage, Bitmap map) {
		// The bitmap replaces only the image, so a background set by an earlier default display
		// stays on the view.
		avatarImage.setImageBitmap(map);
	}

	@Override
	public void displayAvatarDefaultConference(ImageView avatarImage) {
		Context context = avatarImage.getContext();
		avatarImage.setImageResource(R.drawable.calling_conference_image);
		avatarImage.setBackgroundColor(context.getResources().getColor(R.color.avatar_bg));
	}

	@Override
	public void displayAvatarDefaultGroupChat(ImageView avatarImage)  {
		Context context = avatarImage.getContext();

		// Unlike the other defaults, this sets no background colour, so any earlier background
		// remains.
		avatarImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_avatar_groupchat));
	}
}
