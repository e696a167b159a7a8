package unique.packagename.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import unique.packagename.ui.UIHelper;

/**
 * Textview with dynamically adjustable text size depending upon on its layout dimensions.
 *
 */
public class TextLengthDependantTextView extends MainTextView {
	protected int MAX_HEIGHT = 40;
	private Paint mTestPaint;
    private Context mContext;
    protected int mMaxTextSizePx = MAX_HEIGHT;
	protected int mMinTextSizePx = 8;

	public TextLengthDependantTextView(Context context) {
        super(context);
        mContext = context;
        initialise();
    }
 
    public TextLengthDependantTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;	
        initialise();
    }
     
    private void initialise() {
        mTestPaint = new Paint();
        mTestPaint.set(this.getPaint());
        mMaxTextSizePx = UIHelper.getDpAsPx(mContext, MAX_HEIGHT);
        mMinTextSizePx = UIHelper.getDpAsPx(mContext, 8);
    }
     
    /* Re size the font so the specified text fits in the text box assuming the text box is the specified width. */
    private void refitText(String text, int textWidth) {      
        // A zero width, before layout, leaves the current text size untouched.
        if (textWidth <= 0)
            return;          
        int targetWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
        mTestPaint.set(this.getPaint());
         
        mTestPaint.setTextSize(mMaxTextSizePx);
     
        // Not calling Layout because measure width is giving wrong result for multiline text.
        // It returns 1 line width instead of lines(i.e breaking point) as specified by TextView
        float textSize = mTestPaint.measureText(text);            
        // Binary search between the min and max pixel sizes until they are under one pixel apart.
        // For example, bounds of 16 and 80 take six steps.
        if (textSize > targetWidth ) {
        float hi = mMaxTextSizePx;
            float lo = mMinTextSizePx;
            while((hi-lo) > 1.0f) {
            float current =(hi + lo)/2.0f;
               mTestPaint.setTextSize(current);
               if (mTestPaint.measureText(text) >= targetWidth)
                     hi = current;
               else
                     lo = current;
            }
        // lo is the largest size tried that fitted; it equals the minimum when nothing fits.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
        } else {
          setTextSize(TypedValue.COMPLEX_UNIT_PX, mMaxTextSizePx);
        } 
    }
     
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);         
        int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = this.getMeasuredHeight();
        refitText(this.getText().toString(), parentWidth);
        // Width takes the full spec size even for wrap_content, so fitting uses the maximum width
        // available.
        this.setMeasuredDimension(parentWidth, height);
    }
 
    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        refitText(text.toString(), this.getWidth());
    }
     
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw) {
            refitText(this.getText().toString(), w);
        }
    }

	public void setMaxSizeInDP(int dpSize) {
		// Takes effect on the next refit, since no refit runs here.
		mMaxTextSizePx = UIHelper.getDpAsPx(mContext, dpSize);
	}
}
