/*
 * Compound header that inflates title_bar into itself, makes its back button finish the hosting
 * Activity, and shows a label read from the first TitleBar styleable attribute. init must run
 * before setLabel because it assigns mTitle; the one-argument constructor sets no label.
 */
package unique.packagename.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import unique.packagename.R;

public class TitleBar extends RelativeLayout {

	TextView mTitle;
	
	public TitleBar(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
		// Index 0 is the first attribute declared in R.styleable.TitleBar; if it is absent,
		// getString returns null.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleBar);
		
		setLabel(a.getString(0));		
	}
	
	public TitleBar(final Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleBar);
		
		init(context);
		setLabel(a.getString(0));
	}

	public TitleBar(final Context context) {
		super(context);
		init(context);
	}
	
	private void init(final Context context) {		
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.title_bar, this);
        
        ImageView backBtn = (ImageView) findViewById(R.id.title_back_btn);
        mTitle = (TextView) findViewById(R.id.title_label);
        
        // The click casts the constructor's context to Activity, so the bar must be created with
        // an Activity context.
        backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) context).finish();
			}
		});
    }
	
	public void setLabel(String text) {
		mTitle.setText(text);
	}
	
	public String getLabel() {
		return mTitle.getText().toString();
	}
}
