package unique.packagename.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unique.packagename.R;

/**
 * Class that describes the collapsible toolbar.
 *
 */
public class CollapseActionBarView extends LinearLayout {

	protected TextView subTittle;
	protected TextView tittle;
	private TextView contactStatus;
	private ImageView presenceIcon;


	/**
	 * This constructor inflates the layout like the other constructors, so the bind
	 * methods can be used.
	 */
	public CollapseActionBarView(Context context) {
		super(context);
		init();
	}

	public CollapseActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CollapseActionBarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CollapseActionBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	protected void init() {
		// The layout must contain subtitle, name, contact_status and presence_icon; any missing id
		// leaves that field null.
		inflate(getContext(), R.layout.collapsing_action_bar_view, this);
		subTittle = (TextView) findViewById(R.id.subtitle);
		tittle = (TextView) findViewById(R.id.name);
		contactStatus = (TextView) findViewById(R.id.contact_status);
		presenceIcon = (ImageView) findViewById(R.id.presence_icon);
	}

	/**
	 * Sets the title.
	 *
	 * @param title String title
	 */
	public void bindTitle(String title) {
		tittle.setText(title);
	}

	/**
	 * Sets the subtitle.
	 *
	 * @param subtitle String subtitle
	 */
	public void bindSubtitle(String subtitle) {
		subTittle.setText(subtitle);
	}

	/**
	 * Displays the contact status.
	 *
	 * @param status String status
	 */
	public void bindStatus(String status) {
		// Once shown, the status stays visible; nothing here hides it again.
		contactStatus.setText(status);
		contactStatus.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets the icon presence.
	 *
	 * @param resId Background resource id
	 */
	public void bindPresenceIcon(int resId) {
		presenceIcon.setBackgroundResource(resId);
		presenceIcon.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets the title text size.
	 *
	 * @param textSize Text size in pixels
	 */
	public void setTextSize(float textSize) {
		// Size is taken as raw pixels, not sp, so callers must convert scaled sizes themselves.
		tittle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	public TextView getTittleView() {
		return tittle;
	}

	public TextView getSubTittleView() {
		return subTittle;
	}

}
