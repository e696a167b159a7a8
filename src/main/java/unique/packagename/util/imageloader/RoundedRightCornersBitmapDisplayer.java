/*
 * Shows a loaded bitmap in an ImageView with only its right-hand corners rounded. display() wraps
 * the bitmap in a RoundedDrawable, which works out its drawing rectangle in onBoundsChange, inset
 * by the margin. draw() then paints a rounded rectangle plus two square-cornered rectangles over
 * its left half, all with the same bitmap shader, so the left corners come out square.
 */
package unique.packagename.util.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class RoundedRightCornersBitmapDisplayer implements BitmapDisplayer {
    protected final int cornerRadius;
    protected final int margin;

    /**
     * @param cornerRadius The corner radius in pixels
     */
    public RoundedRightCornersBitmapDisplayer(int cornerRadius)
    {
        this(cornerRadius, 0);
    }

    /**
     * @param cornerRadius The corner radius in pixels
     * @param margin       The margin in pixels
     */
    public RoundedRightCornersBitmapDisplayer(int cornerRadius, int margin)
    {
        this.cornerRadius = cornerRadius;
        this.margin = margin;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom)
    {
        // Only an ImageViewAware target is accepted; any other ImageAware makes this throw
        // IllegalArgumentException instead of setting a drawable.
        if (!(imageAware instanceof ImageViewAware)) {
            throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
        }
        imageAware.setImageDrawable(new RoundedDrawable(bitmap, cornerRadius, margin));
    }

    protected static class RoundedDrawable extends Drawable
    {
        protected final float cornerRadius;
        protected final int margin;
        protected final RectF mRect = new RectF();
        protected final BitmapShader bitmapShader;
        protected final Paint paint;

        RoundedDrawable(Bitmap bitmap, int cornerRadius, int margin)
        {
            this.cornerRadius = cornerRadius;
            this.margin = margin;

            // CLAMP in both directions draws the bitmap at its own pixel size from the drawable's
            // origin, with no scaling, and repeats its edge pixels past its right and bottom
            // edges.
            bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(bitmapShader);
        }

        @Override
        protected void onBoundsChange(Rect bounds)
        {
            super.onBoundsChange(bounds);
            // Recomputed whenever the bounds change, because draw() reads only this cached
            // rectangle; for bounds 100x60 and margin 4 it becomes (4,4)-(96,56).
            mRect.set(margin, margin, bounds.width() - margin, bounds.height() - margin);
        }

        @Override
        public void draw(Canvas canvas)
        {
            canvas.drawRoundRect(mRect, cornerRadius, cornerRadius, paint);
            float mwidht = mRect.width();
            float mheight = mRect.height();

            float mw = mwidht / 2;
            float mh = mheight / 2;

            // The two rectangles cover the top and bottom quarters of the left half and hide the
            // rounded left corners; with mRect 100x60 at margin 0 they are (0,0)-(50,30) and
            // (0,30)-(50,60).
            float lt_x = 0;
            float lt_y = 0;
            float rb_x = mw;
            float rb_y = mh;

            canvas.drawRect(lt_x, lt_y, rb_x, rb_y, paint);

            lt_x = 0;
            lt_y = rb_y;
            rb_x = mw;
            rb_y = mheight;

            canvas.drawRect(lt_x, lt_y, rb_x, rb_y, paint);

        }

        @Override
        public void setAlpha(int alpha)
        {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf)
        {
            paint.setColorFilter(cf);
        }

        @Override
        public int getOpacity()
        {
            // Translucent because the rounded corners leave transparent pixels.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
