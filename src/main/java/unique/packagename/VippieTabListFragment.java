/*
 * List-fragment version of the tab badge: it finds a TextView with id badge inside the tab at
 * getBadgeIndex and sets its text and visibility from a count.
 */
package unique.packagename;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import unique.packagename.tabs.TabsFragmentActivity;

public abstract class VippieTabListFragment extends VippieListFragment {

	private TextView mBadge;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setupBadge();

	}

	private void setupBadge() {
		// Other hosts leave mBadge null, so later badge updates are silently ignored instead of
		// failing.
		if (getActivity() instanceof TabsFragmentActivity) {
			LinearLayout tabContainer = ((TabsFragmentActivity) getActivity())
					.getTabsContainer();
			View child = tabContainer
					.getChildAt(getBadgeIndex());
			mBadge = (TextView) child.findViewById(R.id.badge);
		}
	}

	public void updateBadge(int count) {
		if (count > 0) {
			showBadge(String.valueOf(count));
		} else {
			hideBadge();
		}
	}

	protected void showBadge(String text) {
		if (mBadge != null) {
			mBadge.setText(text);
			mBadge.setVisibility(View.VISIBLE);
		}
	}

	protected void hideBadge() {
		if (mBadge != null) {
			// GONE rather than INVISIBLE, so the hidden badge takes no space in the tab.
			mBadge.setVisibility(View.GONE);
		}
	}

	protected abstract int getBadgeIndex();
}
