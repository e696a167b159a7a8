// Stand-in for SimpleCropView's CropImageView (com.isseiaoki, not served): an ImageView that, with cropping enabled,
// draws a crop frame over its image which a drag moves or resizes by a corner, and returns the framed part of the bitmap.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    /**
     * Only free mode here; the library's CropMode also has fixed ratios, a fitted-image mode and a
     * circle.
     */
    public enum CropMode {
        /** The frame takes any width and height. */
        RATIO_FREE
    }

    private static final int HANDLE_NONE = 0;
    private static final int HANDLE_MOVE = 1;
    private static final int HANDLE_LEFT_TOP = 2;
    private static final int HANDLE_RIGHT_TOP = 3;
    private static final int HANDLE_LEFT_BOTTOM = 4;
    private static final int HANDLE_RIGHT_BOTTOM = 5;

    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOverlayPaint = new Paint();
    private final float mHandleSize;
    private final float mMinFrameSize;
    private RectF mFrame;
    private boolean mCropEnabled = true;
    private CropMode mCropMode = CropMode.RATIO_FREE;
    private int mHandle = HANDLE_NONE;
    private float mLastX;
    private float mLastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.FIT_CENTER);
        float density = getResources().getDisplayMetrics().density;
        mHandleSize = 24 * density;
        mMinFrameSize = 50 * density;
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        mOverlayPaint.setColor(0xBB000000);
    }

    public void setCropEnabled(boolean enabled) {
        mCropEnabled = enabled;
        invalidate();
    }

    public void setCropMode(CropMode mode) {
        mCropMode = mode;
        mFrame = null;
        invalidate();
    }

    public CropMode getCropMode() {
        return mCropMode;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        mFrame = null;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        mFrame = null;
    }

    /** The part of the image under the crop frame, at the bitmap's own resolution; null without a bitmap. */
    public Bitmap getCroppedBitmap() {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            return null;
        }
        Bitmap source = ((BitmapDrawable) drawable).getBitmap();
        RectF frame = new RectF(frame());
        Matrix toBitmap = new Matrix();
        getImageMatrix().invert(toBitmap);
        frame.offset(-getPaddingLeft(), -getPaddingTop());
        toBitmap.mapRect(frame);
        float sx = (float) source.getWidth() / drawable.getIntrinsicWidth();
        float sy = (float) source.getHeight() / drawable.getIntrinsicHeight();
        int left = clamp(Math.round(frame.left * sx), 0, source.getWidth() - 1);
        int top = clamp(Math.round(frame.top * sy), 0, source.getHeight() - 1);
        int right = clamp(Math.round(frame.right * sx), left + 1, source.getWidth());
        int bottom = clamp(Math.round(frame.bottom * sy), top + 1, source.getHeight());
        return Bitmap.createBitmap(source, left, top, right - left, bottom - top);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Where the image is shown, in view coordinates. */
    private RectF imageRect() {
        Drawable drawable = getDrawable();
        RectF rect = drawable == null ? new RectF(0, 0, getWidth(), getHeight())
                : new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        if (drawable != null) {
            getImageMatrix().mapRect(rect);
            rect.offset(getPaddingLeft(), getPaddingTop());
        }
        return rect;
    }

    /** The crop frame; it starts as the whole shown image. */
    private RectF frame() {
        if (mFrame == null) {
            mFrame = imageRect();
        }
        return mFrame;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mFrame = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mCropEnabled || getDrawable() == null) {
            return;
        }
        RectF frame = frame();
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(imageRect(), Path.Direction.CW);
        outside.addRect(frame, Path.Direction.CW);
        canvas.drawPath(outside, mOverlayPaint);
        // Only the shade and the frame are drawn; the library also draws corner handles and
        // guidelines.
        canvas.drawRect(frame, mFramePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mCropEnabled || getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        RectF frame = frame();
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mHandle = near(x, y, frame.left, frame.top) ? HANDLE_LEFT_TOP
                        : near(x, y, frame.right, frame.top) ? HANDLE_RIGHT_TOP
                        : near(x, y, frame.left, frame.bottom) ? HANDLE_LEFT_BOTTOM
                        : near(x, y, frame.right, frame.bottom) ? HANDLE_RIGHT_BOTTOM
                        : frame.contains(x, y) ? HANDLE_MOVE : HANDLE_NONE;
                mLastX = x;
                mLastY = y;
                getParent().requestDisallowInterceptTouchEvent(mHandle != HANDLE_NONE);
                return mHandle != HANDLE_NONE;
            case MotionEvent.ACTION_MOVE:
                drag(frame, x - mLastX, y - mLastY);
                mLastX = x;
                mLastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mHandle = HANDLE_NONE;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return true;
        }
    }

    private boolean near(float x, float y, float px, float py) {
        return Math.abs(x - px) <= mHandleSize && Math.abs(y - py) <= mHandleSize;
    }

    /** Moves the frame or one corner by (dx, dy), keeping it inside the image and no smaller than the minimum. */
    private void drag(RectF frame, float dx, float dy) {
        RectF bounds = imageRect();
        float min = Math.min(mMinFrameSize, Math.min(bounds.width(), bounds.height()));
        switch (mHandle) {
            case HANDLE_MOVE:
                dx = Math.max(bounds.left - frame.left, Math.min(bounds.right - frame.right, dx));
                dy = Math.max(bounds.top - frame.top, Math.min(bounds.bottom - frame.bottom, dy));
                frame.offset(dx, dy);
                break;
            case HANDLE_LEFT_TOP:
                frame.left = Math.max(bounds.left, Math.min(frame.right - min, frame.left + dx));
                frame.top = Math.max(bounds.top, Math.min(frame.bottom - min, frame.top + dy));
                break;
            case HANDLE_RIGHT_TOP:
                frame.right = Math.min(bounds.right, Math.max(frame.left + min, frame.right + dx));
                frame.top = Math.max(bounds.top, Math.min(frame.bottom - min, frame.top + dy));
                break;
            case HANDLE_LEFT_BOTTOM:
                frame.left = Math.max(bounds.left, Math.min(frame.right - min, frame.left + dx));
                frame.bottom = Math.min(bounds.bottom, Math.max(frame.top + min, frame.bottom + dy));
                break;
            case HANDLE_RIGHT_BOTTOM:
                frame.right = Math.min(bounds.right, Math.max(frame.left + min, frame.right + dx));
                frame.bottom = Math.min(bounds.bottom, Math.max(frame.top + min, frame.bottom + dy));
                break;
            default:
                break;
        }
    }
}
