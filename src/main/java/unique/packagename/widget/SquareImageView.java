package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * SquareImageView class implements a simple Image View with square dimensions.
 * The height will be equal to its width.
 */
public class SquareImageView extends ImageView {
	
	 public SquareImageView(Context context) {
	        super(context);
	    }

	    public SquareImageView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }

	    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	    }
	    
	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    	 // The parent measure must run first so the measured width is available for copying.
	    	 super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	         
	         int width = this.getMeasuredWidth();
	         // Height is forced to the width, ignoring the height spec.
	         int height = width;
	         
	         this.setMeasuredDimension(width, height);
	    }
}
