// Stand-in for TextDrawable (com.amulyakhare, not served): a rectangle or circle of one colour with text (e.g. initials)
// drawn in its centre; the builder API as the code calls it.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

public class TextDrawable extends ShapeDrawable {

    private final Paint mTextPaint = new Paint();
    private final String mText;
    private final int mFontSize;

    private TextDrawable(Shape shape, String text, int color, int fontSize) {
        super(shape);
        mText = text;
        mFontSize = fontSize;
        getPaint().setColor(color);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Draws the shape over the bounds, then the text centred; without a font size the text takes half the smaller side. */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        int count = canvas.save();
        canvas.translate(r.left, r.top);
        int width = r.width();
        int height = r.height();
        mTextPaint.setTextSize(mFontSize < 0 ? Math.min(width, height) / 2 : mFontSize);
        canvas.drawText(mText, width / 2f, height / 2f - ((mTextPaint.descent() + mTextPaint.ascent()) / 2), mTextPaint);
        canvas.restoreToCount(count);
    }

    /**
     * Only the font size can be configured here; the library's config builder also sets text
     * colour, font, bold, upper case and a border, which in this stub stay fixed at white
     * sans-serif-light text with no border.
     */
    public static class Builder {
        private int mFontSize = -1;

        private Builder() {
        }

        public Builder beginConfig() {
            return this;
        }

        public Builder fontSize(int size) {
            mFontSize = size;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDrawable buildRect(String text, int color) {
            return new TextDrawable(new RectShape(), text, color, mFontSize);
        }

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(new OvalShape(), text, color, mFontSize);
        }
    }
}
