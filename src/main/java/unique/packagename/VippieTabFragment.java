/*
 * Tab fragment base that, once its view exists, attaches a badge to the tab at getBadgeIndex in
 * the host's tab container. Subclasses then show or hide a count on that badge.
 */
package unique.packagename;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.readystatesoftware.viewbadger.BadgeView;

import unique.packagename.tabs.TabsFragmentActivity;

public abstract class VippieTabFragment extends VippieFragment {

	private BadgeView mBadge;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (badgeEnabled()) {
			setupBadge();
		}
	}

	private void setupBadge() {
		if (getActivity() instanceof TabsFragmentActivity) {
			LinearLayout tabContainer = ((TabsFragmentActivity) getActivity())
					.getTabsContainer();
			// The badge sits on the tab child given by getBadgeIndex().
			mBadge = new BadgeView(getActivity(), tabContainer
					.getChildAt(getBadgeIndex()));
		} else {
			// Hosts other than TabsFragmentActivity are rejected here, so a subclass used
			// elsewhere must override badgeEnabled to return false.
			throw new ClassCastException(
					"If parent of this fragment is not a TabsFragmentActivity use VippieFragment instead");
		}
	}

	protected void updateBadge(int count) {
		// A count of 3 shows "3", and zero or a negative count hides the badge. When the badge is
		// disabled, mBadge stays null and both paths do nothing.
		if (count > 0) {
			showBadge(String.valueOf(count));
		} else {
			hideBadge();
		}
	}

	protected void showBadge(String text) {
		if (mBadge != null) {
			mBadge.setText(text);
			mBadge.show();
		}
	}

	protected void hideBadge() {
		if (mBadge != null) {
			mBadge.hide();
		}
	}

	protected abstract int getBadgeIndex();

	protected boolean badgeEnabled() {
		return true;
	}

}
