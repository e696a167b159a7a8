package unique.packagename.widget;

import android.content.Context;
import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import unique.packagename.R;

/**
 * Class that describes the behavior of ActionBarView when it scrolls.
 * It moves the view vertically and changes its left margin as the AppBarLayout collapses.
 */
public class CollapsingToolbarViewBehavior extends CoordinatorLayout.Behavior<ActionBarView> {

	private Context mContext;
	private int mStartMarginLeft;
	private int mEndMargintLeft;
	private int mStartMarginBottom;
	private int mMarginRight;
	private boolean isHide;

	/**
	 * Constructor used when the behavior is inflated from layout.
	 * @param context Context application
	 * @param attrs attributes
	 */
	public CollapsingToolbarViewBehavior(Context context, AttributeSet attrs) {
		// The attrs are ignored; the context is kept for reading dimensions and the theme later.
		this.mContext = context;
	}

	/**
	 * This method checks the dependency view
	 * @param parent CoordinatorLayout
	 * @param view ActionBarView
	 * @param dependency View
	 * @return true if the dependency is AppBarLayout
	 */
	@Override
	public boolean layoutDependsOn(CoordinatorLayout parent, ActionBarView view, View dependency) {
		return dependency instanceof AppBarLayout;
	}

	/**
	 * Called when the AppBarLayout scrolls; repositions the ActionBarView
	 * @param parent CoordinatorLayout
	 * @param view ActionBarView
	 * @param dependency View
	 * @return true
	 */
	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, ActionBarView view, View dependency) {
		shouldInitProperties(view, dependency);

		// If the AppBarLayout has no scroll range this is 0, and the division below gives NaN or
		// infinity.
		final int maxScroll = ((AppBarLayout) dependency).getTotalScrollRange();
		// Fraction collapsed: 0 when fully expanded, 1 when fully collapsed, e.g. y = -150 with
		// range 300 gives 0.5.
		float percentage = Math.abs(dependency.getY()) / (float) maxScroll;

		// Pins the view to the bottom edge of the app bar, then lifts it by half the gap to the
		// toolbar height and by the bottom margin, which shrinks to 0 as the bar collapses.
		float childPositionY = dependency.getHeight() + dependency.getY() - view.getHeight()
				- (getToolbarHeight() - view.getHeight()) * percentage / 2
				- (mStartMarginBottom * (1 - percentage));
		CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
		// Left margin grows from the start value by up to the end value, e.g. start 16, end 56,
		// percentage 0.5 gives 44.
		lp.leftMargin = (int) (percentage * (mEndMargintLeft)) + mStartMarginLeft;
		lp.rightMargin = mMarginRight;
		view.setLayoutParams(lp);
		view.setY(childPositionY);
		// Before Lollipop the view is hidden when fully collapsed; isHide avoids setting the
		// visibility again on every scroll step.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			if (isHide && percentage < 1) {
				view.setVisibility(View.VISIBLE);
				isHide = false;
			} else if (!isHide && percentage == 1) {
				view.setVisibility(View.GONE);
				isHide = true;
			}
		}
		return true;
	}

	/**
	 * This method stores the margin dimensions
	 * @param view ActionBarView
	 * @param dependency View
	 */
	private void shouldInitProperties(ActionBarView view, View dependency) {

		// Zero acts as "not loaded yet", so a dimension that really resolves to 0 is read again on
		// every call.
		if (mStartMarginLeft == 0)
			mStartMarginLeft = mContext.getResources().getDimensionPixelOffset(R.dimen.header_view_start_margin_left);

		if (mEndMargintLeft == 0)
			mEndMargintLeft = mContext.getResources().getDimensionPixelOffset(R.dimen.header_view_end_margin_left);

		if (mStartMarginBottom == 0)
			mStartMarginBottom = mContext.getResources().getDimensionPixelOffset(R.dimen.header_view_start_margin_bottom);

		if (mMarginRight == 0)
			mMarginRight = mContext.getResources().getDimensionPixelOffset(R.dimen.header_view_end_margin_right);
	}

	/**
	 * Resolves the action bar height from the theme
	 * @return int:
	 * <p> 0 if the attribute of the actionBarSize not found
	 * <p> otherwise, pixel value
	 */
	public int getToolbarHeight() {
		final TypedValue tv = new TypedValue();

		// Resolved on every call; returns 0 when the theme has no actionBarSize.
		return mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)
				? TypedValue.complexToDimensionPixelSize(tv.data, mContext.getResources().getDisplayMetrics())
				: 0;
	}
}
