/*
 * Spreads the distinct emoticons over swipeable pages of icon grids, sized so the whole set fits
 * in MAX_PAGES pages. On every measure pass the pager works out the columns from its width and the
 * rows per page from the icon count. It then forces its own height to fit those rows and pushes
 * that layout to IconPagesAdapter, which recounts its pages. Each page is a new GridView backed by
 * a PageAdapter, which is a window onto the shared entry array. Taps on any page are sent to the
 * one listener held by the pager adapter, and that listener is cleared when the view is detached.
 */
package unique.packagename.messages.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

import unique.packagename.R;
import unique.packagename.messages.EmotIcons;

public class HorizontalEmotIconsPicker extends ViewPager {

	private IconPagesAdapter mAdapter;
	public static final int MAX_PAGES = 2;

	public HorizontalEmotIconsPicker(Context context) {
		super(context);
		init(context);
	}

	public HorizontalEmotIconsPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mAdapter = new IconPagesAdapter(context);
		setAdapter(mAdapter);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// These dimensions are read again on every measure pass.
		int iconWidth = getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_icon_width);
		int iconHeight = getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_icon_height);
		int iconPadding = getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_icon_padding);
		int maxHeight = getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_max_height);

		// add reserved margins around icons
		int iconWidthWithPaddings = iconWidth + 2 * iconPadding;
		int iconHeightWithPaddings = iconHeight + 2 * iconPadding;

		// compute cols fitting width
		// cols -> icons per row
		int cols = width / iconWidthWithPaddings;

		// compute maximum used height
		int rows = countRowsPerPage(cols);
		// The incoming height spec is ignored. Example: width 320 with a 32px icon and 4px padding
		// gives 40px cells and 8 columns. 50 icons give 4 rows per page, so the height is
		// 4*40+8=168, and the next line makes it 176.
		height = rows * iconHeightWithPaddings + 2 * iconPadding;
		height = height + 2 * iconPadding;

		Log.v(String.format("EMOTS maxH:%d H:%d rows : %d iconSize:%d iconPadding:%d", maxHeight, height, rows, iconHeight, iconPadding));

		// EXACTLY makes the pager take the computed height whatever size the parent offers.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

		// This runs after every measure, so the page count and the grid geometry follow width
		// changes and notifyDataSetChanged fires each time.
		mAdapter.updatePages(rows, cols, iconWidth, iconHeight, iconPadding);
	}

	/**
	 * Example: 50 icons in 8 columns need ceil(50/8)=7 rows, which split over 2 pages gives
	 * ceil(7/2)=4 rows per page. If the width is narrower than one cell, cols is 0 and this
	 * returns 0, which later gives 0 icons per page and no pages.
	 */
	protected int countRowsPerPage(int cols) {
		
		double iconsCount = mAdapter.mEmots.length;
		if (cols <= 0) {
			return 0;
		}
		
		// total rows needed to show all icons
		double rows = (int) Math.ceil(iconsCount / (double) cols);
		// rows are split over MAX_PAGES pages
		rows = (int) Math.ceil(rows / MAX_PAGES);
		
		return (int) rows;
	}
	
	public void setEmotIconPickedListener(EmotIconsPicker.IEmotIconPickedListener listener) {
		mAdapter.setEmotIconPickedListener(listener);
	}
	
	@Override
	public void onDetachedFromWindow() {
	
		// The listener is not restored when the view is attached again, so callers must set it
		// again.
		mAdapter.setEmotIconPickedListener(null);
		
		super.onDetachedFromWindow();
	}

	private String specMode(int mode) {

		switch (mode) {
		case MeasureSpec.AT_MOST:
			return "AT_MOST";
		case MeasureSpec.UNSPECIFIED:
			return "UNSPECIFIED";
		case MeasureSpec.EXACTLY:
			return "EXACTLY";
		default:
			return "";
		}
	}

	/**
	 * Has zero pages until updatePages is first called from onMeasure.
	 */
	static class IconPagesAdapter extends PagerAdapter {

		private EmotIcons.Entry[] mEmots;
		private Context mContext;
		private int mPagesCount;
		private int mIconsPerPage;
		private EmotIconsPicker.IEmotIconPickedListener mListener;
		private int mCols;
		private int mIconWidth;
		private int mIconHeight;
		private int mIconPadding;

		public IconPagesAdapter(Context context) {
			mContext = context;
			// countRowsPerPage also reads this deduplicated array directly, so row and page counts
			// both use the filtered length.
			mEmots = filterDuplicates(EmotIcons.getEmotIcons());
		}

		private EmotIcons.Entry[] filterDuplicates(EmotIcons.Entry[] emotIcons) {

			HashSet<Integer> addedIcons = new HashSet<Integer>();
			ArrayList<EmotIcons.Entry> distinctIcons = new ArrayList<EmotIcons.Entry>();

			for (EmotIcons.Entry icon : emotIcons) {
				Integer resId = icon.iconResId();
				if (!addedIcons.contains(resId)) {
					addedIcons.add(resId);
					distinctIcons.add(icon);
				}
			}

			EmotIcons.Entry[] filtered = new EmotIcons.Entry[distinctIcons.size()];
			distinctIcons.toArray(filtered);

			return filtered;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page object returned by instantiateItem is the grid view itself.
			return view.equals(object);
		}

		@Override
		public int getCount() {
			return mPagesCount;
		}

		@Override
		public Object instantiateItem(View container, int position) {

			// A new grid and adapter are built for each page that is created, using the geometry
			// from the most recent updatePages call.
			GridView grid = new GridView(mContext);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			grid.setLayoutParams(layoutParams);
			grid.setHorizontalSpacing(0);
			grid.setVerticalSpacing(0);
			grid.setNumColumns(mCols);
			grid.setGravity(Gravity.CENTER);
			grid.setOnItemClickListener(new GridItemClickListener());
			// Only top padding is applied, and it is the same 4px-style padding that onMeasure
			// adds to the height.
			grid.setPadding(0, mContext.getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_icon_padding), 0, 0);

			// Example: with 32 icons per page, page 1 starts at entry 32.
			int offset = position * mIconsPerPage;
			PageAdapter adapter = new PageAdapter(mContext, mEmots, offset, mIconsPerPage, mIconWidth, mIconHeight, mIconPadding);
			grid.setAdapter(adapter);
			((ViewPager) container).addView(grid, 0);

			return grid;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((GridView) object);
		}

		public void updatePages(int rowsPerPage, int cols, int iconWidth, int iconHeight, int iconPadding) {
			
			mIconsPerPage = rowsPerPage * cols;
			mCols = cols;
			mIconWidth = iconWidth;
			mIconHeight = iconHeight;
			mIconPadding = iconPadding;
			
			calculatePagesCount();
			notifyDataSetChanged();
		}

		private void calculatePagesCount() {
			
			// Ceiling division. Example: 50 icons, 32 per page gives 2 pages. Zero icons per page
			// gives no pages.
			if (mIconsPerPage <= 0) {
				mPagesCount = 0;
				return;
			}
			mPagesCount = mEmots.length / mIconsPerPage;
			if (mEmots.length % mIconsPerPage > 0) {
				mPagesCount++;
			}
		}

		public void setEmotIconPickedListener(EmotIconsPicker.IEmotIconPickedListener listener) {
			mListener = listener;
		}

		class GridItemClickListener implements AdapterView.OnItemClickListener {

			private GridItemClickListener() {
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter of the clicked page is used, so the page-relative position has its
				// offset added in PageAdapter.getItem.
				EmotIcons.Entry iconEntry = (EmotIcons.Entry) parent.getAdapter().getItem(position);
				// The outer adapter's listener is read when the click happens, so a listener set
				// later also applies to pages that already exist.
				EmotIconsPicker.IEmotIconPickedListener listener = mListener;
				if (listener != null) {
					listener.onEmotIconPicked(iconEntry);
				}
			}

		}
	}

	/**
	 * Shows mCount entries of the shared array from mOffset on. The array is kept by reference,
	 * not copied.
	 */
	static class PageAdapter extends BaseAdapter {

		private EmotIcons.Entry[] mEmotIcons;
		private int mOffset;
		private int mCount;
		private Context mContext;
		private int mIconHeight;
		private int mIconWidth;
		private int mIconHeightWithPaddings;
		private int mIconWidthWithPaddings;
		private int mIconPadding;

		public PageAdapter(Context context, EmotIcons.Entry[] emotIcons, int offset, int count, int iconWidth, int iconHeight, int iconPadding) {
			mEmotIcons = emotIcons;
			mOffset = offset;
			mCount = count;
			mContext = context;
			mIconWidth = iconWidth;
			mIconHeight = iconHeight;
			mIconPadding = iconPadding;
			mIconWidthWithPaddings = mIconWidth + 2 * mIconPadding;
			mIconHeightWithPaddings = mIconHeight + 2 * mIconPadding;
		}

		@Override
		public int getCount() {
			// The last page may be shorter: with 50 icons, offset 32 and 32 per page, it shows 18.
			return Math.min(mCount, mEmotIcons.length - mOffset);
		}

		@Override
		public Object getItem(int position) {
			return mEmotIcons[mOffset + position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView view;
			if (convertView != null) {
				// A recycled cell is assumed to be an ImageView made below.
				view = (ImageView) convertView;
			} else {
				view = new ImageView(mContext);
			}

			EmotIcons.Entry entry = (EmotIcons.Entry) getItem(position);

			int iconWidth = mIconWidthWithPaddings;
			int iconHeight = mIconHeightWithPaddings;
			// The cell size includes the padding, so a 32px icon with 4px padding gets a 40px cell
			// with the padding inside it.
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(iconWidth, iconHeight);
			view.setLayoutParams(layoutParams);
			view.setImageResource(entry.iconResId());
			view.setAdjustViewBounds(true);
			// The image is scaled to fill the area inside the padding, and any overflow is
			// cropped.
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			view.setPadding(mIconPadding, mIconPadding, mIconPadding, mIconPadding);

			return view;
		}
	}
}
