/*
 * Shapes a loaded bitmap to a heart: it keeps the source pixels only where a mask drawable is
 * opaque, then draws a frame drawable over them. AppImageLoader uses it as a preprocessor, so the
 * result is what gets cached.
 */
package unique.packagename.util.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import unique.packagename.R;

public class HeartBitmapProcessor implements BitmapProcessor {
    private Context context;

    public HeartBitmapProcessor(Context context) {
        this.context = context;
    }

    @SuppressWarnings("all")
    @Override
    public Bitmap process(Bitmap bitmap) {
        // All three layers share the source's width and height, so the mask and frame are
        // stretched to fit it.
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Drawable mask = context.getResources().getDrawable(R.drawable.ic_select_picture_contact_mask);
        mask.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());

        Canvas mCanvas = new Canvas(resultBitmap);
        mask.draw(mCanvas);

        Paint paint = new Paint();
        paint.setAntiAlias(false);
        // SRC_IN keeps the photo's pixels only where the mask already drew, taking the mask's
        // alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        mCanvas.drawBitmap(bitmap, rect, rect, paint);
        // The frame is drawn last with a default paint, so it sits on top of the masked photo.
        mCanvas.drawBitmap(getBitmapHert(context, bitmap.getWidth(), bitmap.getHeight()), rect, rect, new Paint());
        return resultBitmap;
    }

    /**
     * Renders the frame drawable into a new ARGB_8888 bitmap of the given size on each call.
     */
    private Bitmap getBitmapHert(Context context, int width, int height) {
        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_select_picture_contact_frame);
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return resultBitmap;
    }

}
