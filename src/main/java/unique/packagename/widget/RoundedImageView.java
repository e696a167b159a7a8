package unique.packagename.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that draws a colored, rounded outline over the image.
 */
public class RoundedImageView extends ImageView {
	private int mRadius = 30;
	private int mColorId;

	public RoundedImageView(Context context) {
		super(context);
	}
	
	public RoundedImageView(Context context, AttributeSet attrs) {
	  super(context, attrs);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// A colour id of 0 or below means no outline is drawn, only the plain image.
		if(mColorId>0) {
			// Stroke width is a third of the radius
			int strokeWidth = mRadius/3;
			// Adjust size to maintain thickness
			int ofs = strokeWidth/2;

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(getResources().getColor(mColorId));
			// Growing the rect by half the stroke pushes the inner half of the stroke outside the
			// canvas, so only the inner half shows.
			RectF rec = new RectF(0-ofs, 0-ofs, canvas.getWidth()+ofs, canvas.getHeight()+ofs);

			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);

			canvas.drawRoundRect(rec, mRadius, mRadius, paint);	
		}
	}

	/**
	 * The second argument sets the corner radius; stroke width follows as a third of it.
	 */
	public void setRoundedCorners(int colorId, int tickness) {
		mColorId = colorId;
		mRadius = tickness;
	}
}
