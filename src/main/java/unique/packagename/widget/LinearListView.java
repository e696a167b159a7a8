/*
 * Lays out a ListAdapter's views as direct children of this layout. setAdapter moves the single
 * observer to the new adapter and fills the layout, and the observer refills it on every change or
 * invalidation. Every row is created up front and none is recycled, so a long list costs one view
 * per row.
 */
package unique.packagename.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A vertical LinearLayout that shows every row of an adapter, for short lists placed inside a
 * scrolling screen where a ListView would scroll on its own. The rows are rebuilt whenever the
 * adapter reports a change.
 */
public class LinearListView extends LinearLayout {

	private ListAdapter mAdapter;

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			setupChildren();
		}

		@Override
		public void onInvalidated() {
			// Invalidation is handled like a change: all rows are rebuilt from the adapter.
			setupChildren();
		}
	};

	public LinearListView(Context context) {
		super(context);
		// Set after super, so it overrides any orientation given in XML.
		setOrientation(VERTICAL);
	}

	public LinearListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public LinearListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setOrientation(VERTICAL);
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Replaces the adapter; the observer moves from the old adapter to the new one, so only the
	 * current adapter's changes redraw the rows. A null adapter leaves the view empty.
	 */
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		setupChildren();
	}

	/**
	 * Rows are not recycled: each rebuild asks the adapter for fresh views.
	 */
	private void setupChildren() {
		removeAllViews();
		if (mAdapter == null) {
			return;
		}
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// getCount is read again on each pass, and a null convertView makes the adapter create
			// a new view for every row.
			View child = mAdapter.getView(i, null, this);
			addView(child);
		}
	}
}
