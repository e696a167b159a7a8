/*
 * Marks text for subpixel positioning by adding the flag to the paint both when measuring and when
 * drawing, so measured widths match the drawn text.
 */
package unique.packagename.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TypefaceSpan extends MetricAffectingSpan {
	
	private Typeface mTypeface;

	

	@Override
	public void updateMeasureState(TextPaint p) {
		// The OR keeps every flag the paint already has.
		p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);


	}

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);

	}
}
