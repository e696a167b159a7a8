/*
 * Circle variant of AvatarShape. The default, conference and group chat avatars are fixed
 * drawables. A contact photo is wrapped in a RoundedBitmapDrawable so it is drawn inside a circle.
 */
package unique.packagename.features.avatarshape;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import unique.packagename.R;

public class AvatarShapeCircle extends AvatarShape {
	@Override
	void displayDefault(ImageView avatarImage) {
		// The round placeholder carries its own shape, so no background colour is set behind it.
		avatarImage.setImageResource(R.drawable.ic_contact_round);
	}

	@Override
	void displayBitmap(ImageView avatarImage, Bitmap map) {
		Context context = avatarImage.getContext();
		RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), map);
		// The drawable takes the bitmap with the context's resources for density. setCircular
		// makes it draw as a circle rather than the full rectangle of the photo.
		drawable.setCircular(true);
		avatarImage.setImageDrawable(drawable);
	}

	@Override
	public void displayAvatarDefaultConference(ImageView avatarImage) {
		avatarImage.setImageResource(R.drawable.calling_conference_image);
	}

	@Override
	public void displayAvatarDefaultGroupChat(ImageView avatarImage) {
		avatarImage.setImageResource(R.drawable.ic_avatar_groupchat);
	}
}
