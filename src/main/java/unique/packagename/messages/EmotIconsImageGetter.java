/*
 * Implements Html.ImageGetter so that image sources in HTML text are treated as emoticon strings,
 * resolved through EmotIcons to drawables, and sized to fixed pixel bounds taken from dimension
 * resources.
 */
package unique.packagename.messages;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.jalvatra.util.Log;

import unique.packagename.R;

public class EmotIconsImageGetter implements Html.ImageGetter {
	private Context mContext;
	private int mIconWidth;
	private int mIconHeight;
	
	public EmotIconsImageGetter(Context ctx) {
		mContext = ctx;
		// The default constructor uses the message-sized emoticon dimensions. The other
		// constructor lets callers pass their own width and height resources.
		mIconWidth = mContext.getResources().getDimensionPixelSize(R.dimen.emot_icons_message_icon_width);
		mIconHeight = mContext.getResources().getDimensionPixelSize(R.dimen.emot_icons_message_icon_height);
	}
	
	public EmotIconsImageGetter(Context ctx, int iconWidthDimenId, int iconHeightDimenId) {
		mContext = ctx;
		mIconWidth = mContext.getResources().getDimensionPixelSize(iconWidthDimenId);
		mIconHeight = mContext.getResources().getDimensionPixelSize(iconHeightDimenId);
	}
	
	@Override
	public Drawable getDrawable(String emotString) {
		Drawable retD = null;
		try {
			int iResId = EmotIcons.getEmotIconResId(emotString);
			retD = mContext.getResources().getDrawable(iResId);
			// Html needs drawables with bounds set, and every emoticon is scaled to the same width
			// and height whatever its intrinsic size.
			retD.setBounds(0, 0, mIconWidth, mIconHeight);
		} catch (Exception e) {
			retD = null;
			Log.w("EmotIconsImageGetter error: " + e);
			return retD;
		}
		return retD;
	}

}
