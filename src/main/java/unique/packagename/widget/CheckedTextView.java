/*
 * Extends the platform CheckedTextView so that each constructor runs init except in the layout
 * editor, and offers a typeface built from a bundled font asset that is kept in one static field
 * shared by all instances.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import unique.packagename.VippieApplication;

public class CheckedTextView extends android.widget.CheckedTextView {
	
	private static Typeface mTypeface;

	public CheckedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			init();
		}
	}

	public CheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			init();
		}
	}

	public CheckedTextView(Context context) {
		super(context);
		if (!isInEditMode()) {
			init();
		}
	}
	
	public void init(){
		setCustomFont(this);
	}
	
	public static void setCustomFont(TextView textView){
	}
	
	public static Typeface getCustomTypeface(){
		// The asset is read only on the first call; later calls return the same cached Typeface.
		if(mTypeface == null)
			mTypeface = Typeface.createFromAsset(VippieApplication.getAssetsManager(), "fonts/Roboto-Regular.ttf");
		return mTypeface;
	}

}
