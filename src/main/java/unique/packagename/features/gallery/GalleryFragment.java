/*
 * Provides an abstract grid gallery screen; subclasses supply the adapter, thumbnail loading, tap
 * handling and the delete and forward actions. onCreateView inflates the layout and sets a grid of
 * getSpanCount() columns, and showGallery then attaches the subclass adapter only when it has
 * items. The inner GalleryAdapter keeps the selected positions; each toggle starts, refreshes or
 * finishes the contextual ActionMode, whose callbacks here build the menu from the selection count
 * and hand the selected items to deleteItem or forwardItems. mActionMode is shared by fragment and
 * adapter and is set back to null whenever the mode ends.
 */
package unique.packagename.features.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.ui.UIHelper;

public abstract class GalleryFragment extends VippieFragment implements ActionMode.Callback
{
	private static final int MENU_ITEM_DELETE = 0;
	private static final int MENU_ITEM_FORWARD = 1;
	/**
	 * Default column count returned by getSpanCount; subclasses change the grid by overriding
	 * getSpanCount.
	 */
	public static final int SPAN_COUNT = 4;
	protected Handler mHandler = new Handler();
	protected RecyclerView mGalleryRecycler;
	protected TextView mEmptyMessage;
	protected GalleryAdapter mAdapter;
	/**
	 * The open contextual mode, or null when none is shown; the adapter's handleActionMode creates
	 * it and every path that ends the mode clears it.
	 */
	protected ActionMode mActionMode;

	/**
	 * Holds the views of one grid cell plus the item bound to it; findViewById returns null for
	 * ids the inflated layout lacks, which is why makeImageViewSquare checks checkmark before use.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		/**
		 * Set in onBindViewHolder to the list element at the bound position, and read back by the
		 * tap listener.
		 */
		public Object item;
		public ImageView imageView;
		public LinearLayout checkmark;
		public View view;
		public TextView label;
		public ImageView smallIcon;
		public ImageView icon;
		public LinearLayout infoSection;

		public ViewHolder(View v)
		{
			super(v);
			this.view = v;
			imageView = (ImageView) v.findViewById(R.id.image);
			infoSection = (LinearLayout) v.findViewById(R.id.gallery_info_section);
			label = (TextView) v.findViewById(R.id.gallery_info_label);
			smallIcon = (ImageView) v.findViewById(R.id.gallery_info_icon_small);
			icon = (ImageView) v.findViewById(R.id.gallery_icon);
			checkmark = (LinearLayout) v.findViewById(R.id.gallery_check_selection);
		}
	}

	/**
	 * Both the layout manager and MarginDecoration read this, so overriding it keeps the column
	 * count and the column margins in step.
	 */
	protected int getSpanCount()
	{
		return SPAN_COUNT;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.gallery_fragment_media_pick, null);
		mGalleryRecycler = (RecyclerView) v.findViewById(R.id.gallery_recycler);
		mGalleryRecycler.setLayoutManager(getLayoutManager());

		mEmptyMessage = (TextView) v.findViewById(R.id.gallery_message);

		// A mode still open from an earlier view is finished and cleared, so the next selection
		// starts a fresh one through handleActionMode.
		if (mActionMode != null)
		{
			mActionMode.finish();
			mActionMode = null;
		}

		return v;
	}

	@NonNull
	protected RecyclerView.LayoutManager getLayoutManager()
	{
		final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getSpanCount());
		return layoutManager;
	}

	protected abstract GalleryAdapter getAdapter();

	/**
	 * A new adapter is requested on every call, so selections held by the previous adapter are
	 * dropped; with a null or empty adapter the recycler and the empty message are left as they
	 * were.
	 */
	protected void showGallery()
	{
		mAdapter = getAdapter();

		if (mAdapter != null && mAdapter.getItemCount() > 0)
		{
			mGalleryRecycler.setAdapter(mAdapter);
			mEmptyMessage.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		int count = mAdapter.getSelectedItemCount();
		Log.d("GalleryFragment onPrepareActionMode() selectedcount: " + String.valueOf(count));
		MenuItem item;

		// Clearing first lets repeated invalidates rebuild the menu without piling up duplicate
		// items.
		menu.clear();

		// Delete gets order 0 and forward order 1, so delete is placed first.
		if (count > 0)
		{
			// forward
			item = menu.add(Menu.NONE, MENU_ITEM_FORWARD, 1, "");
			setParamsForActionMenu(menu, MENU_ITEM_FORWARD, R.drawable.ic_forward);

			// With three items selected the title is gallery_selected formatted with the text "3".
			mode.setTitle(getString(R.string.gallery_selected, String.valueOf(count)));

			// delete
			item = menu.add(Menu.NONE, MENU_ITEM_DELETE, 0, "");
			setParamsForActionMenu(menu, MENU_ITEM_DELETE, R.drawable.ic_delete_w);

			return true;
		}

		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		List<Object> selected;
		// The selection is read before mode.finish, because finishing runs onDestroyActionMode,
		// which clears the selections.
		switch (item.getItemId())
		{
			case MENU_ITEM_DELETE:
				selected = mAdapter.getSelectedItems();
				for (Object obj : selected)
					deleteItem(obj);
				break;

			case MENU_ITEM_FORWARD:
				selected = mAdapter.getSelectedItems();
				forwardItems(selected);
				break;
		}

		// Finishing triggers onDestroyActionMode, which also resets the adapter's selection mode
		// and checkmarks.
		mode.finish();
		mActionMode = null;
		return true;
	}

	protected abstract void deleteItem(Object obj);

	protected abstract void forwardItems(List<Object> selected);

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		mActionMode = null;
		if (mAdapter != null)
		{
			mAdapter.mSelectionMode = false;
			mAdapter.clearSelections();
		}
	}

	/**
	 * The item with this id must already be in the menu, since findItem returns null otherwise;
	 * the item is forced onto the action bar as an icon.
	 */
	protected MenuItem setParamsForActionMenu(final Menu menu, final int menuItem, final int drawableRes_item)
	{
		final MenuItem item = menu.findItem(menuItem).setIcon(drawableRes_item);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return item;
	}

	/**
	 * Returns the tile edge in dp, not pixels. Example: 1080 px wide at density 3 is 360 dp; a
	 * recycler_margin of 6 px is 2 dp, times 3 gaps for 4 columns is 6 dp; the tile is (360 - 6) /
	 * 4 = 88.5 dp.
	 */
	public static float getRecyclerViewItemSize(Activity activity, int spanCount)
	{
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		float density = activity.getResources().getDisplayMetrics().density;
		// The width is the whole default display, not the recycler's measured width.
		float dpWidth = metrics.widthPixels / density;

		float dpSpace = (activity.getResources().getDimension(R.dimen.recycler_margin) / density) * (spanCount - 1);
		float dpTileSize = (dpWidth - dpSpace) / spanCount;
		return dpTileSize;
	}

	/**
	 * Gives each cell half a margin above and below, so neighbouring rows are a full margin apart,
	 * and a right margin on every column but the first.
	 */
	public class MarginDecoration extends RecyclerView.ItemDecoration
	{
		private int margin;

		public MarginDecoration(Context context)
		{
			margin = context.getResources().getDimensionPixelSize(R.dimen.recycler_margin);
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
		{
			int spanCount = getSpanCount();
			// With span 4, position 5 gives 5 % 4 = 1 and takes a right margin, while 0, 4 and 8
			// take none; a position of -1 gives -1 % 4 = -1 in Java and so also takes a right
			// margin.
			int position = parent.getChildLayoutPosition(view);
			// no right margin for the first column, margin right for the others
			if ((position % spanCount) == 0)
				outRect.set(0, margin / 2, 0, margin / 2);
			else
				outRect.set(0, margin / 2, margin, margin / 2);
		}
	}

	@Override
	public String getName(Context context)
	{
		return context.getString(R.string.gallery_title);
	}

	/**
	 * An inner class, so it uses the fragment's activity and mActionMode; the constructor calls
	 * getActivity, so it must be built while the fragment is attached.
	 */
	public abstract class GalleryAdapter<T> extends RecyclerView.Adapter<ViewHolder>
	{
		protected List<T> mList;
		protected SparseBooleanArray selectedItems;
		/**
		 * While true, taps toggle selection instead of calling onItemClick; onDestroyActionMode
		 * sets it back to false directly.
		 */
		boolean mSelectionMode = false;
		private int mSpan;
		private float mTileSize;

		public GalleryAdapter(List<T> list, int span)
		{
			mList = list;
			mSpan = span;
			// Only a capacity hint, but it calls size(), so the list must not be null.
			selectedItems = new SparseBooleanArray(mList.size());
			// Computed once per adapter, so later width changes leave cell sizes unchanged until a
			// new adapter is made.
			mTileSize = getRecyclerViewItemSize(getActivity(), mSpan);
		}

		/**
		 * Removing the key rather than storing false keeps size() equal to the number of selected
		 * positions, which getSelectedItemCount and getSelectedItems rely on.
		 */
		public void toggleSelection(int pos)
		{
			if (selectedItems.get(pos, false))
				selectedItems.delete(pos);
			else
				selectedItems.put(pos, true);

			// The flag is updated before handleActionMode, so the first pick opens the mode and
			// the last deselection finishes it; notifyItemChanged then rebinds the cell to show or
			// hide its checkmark.
			mSelectionMode = (getSelectedItemCount() > 0);
			handleActionMode();
			notifyItemChanged(pos);
		}

		/**
		 * startActionMode registers this fragment as the callback; invalidate reruns
		 * onPrepareActionMode to refresh the title and items. Finishing runs onDestroyActionMode,
		 * which also clears the selections.
		 */
		protected void handleActionMode()
		{
			if (mSelectionMode)
			{
				if (mActionMode == null)
					mActionMode = getActivity().startActionMode(GalleryFragment.this);

				mActionMode.invalidate();
			}
			else
			{
				if (mActionMode != null)
				{
					mActionMode.finish();
					mActionMode = null;
				}
			}
		}

		/**
		 * Does not reset mSelectionMode; rebinding every cell hides all checkmarks.
		 */
		public void clearSelections()
		{
			selectedItems.clear();
			notifyDataSetChanged();
		}

		public int getSelectedItemCount()
		{
			return selectedItems.size();
		}

		/**
		 * SparseBooleanArray keeps keys sorted ascending, so selecting position 7 and then 2
		 * yields the items at 2 and 7 in that order; positions are resolved against the current
		 * list when called.
		 */
		public List<T> getSelectedItems()
		{
			List<T> items = new ArrayList<T>(selectedItems.size());
			for (int i = 0; i < selectedItems.size(); i++)
				items.add(getItem(selectedItems.keyAt(i)));
			return items;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_search_web_thumbnail, parent, false);
			final ViewHolder viewHolder = new ViewHolder(v);
			// Sizing is applied once when the holder is created, and recycled holders keep it.
			makeImageViewSquare(parent, viewHolder);
			return viewHolder;
		}

		/**
		 * The dp tile size becomes one pixel value used for both width and height, giving a square
		 * image and a checkmark overlay of the same size.
		 */
		protected void makeImageViewSquare(ViewGroup parent, final ViewHolder viewHolder)
		{
			final int spanPx = UIHelper.getDpAsPx(parent.getContext(), this.mTileSize);
			final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(spanPx, spanPx);
			viewHolder.imageView.setLayoutParams(layoutParams);
			if (viewHolder.checkmark != null)
				viewHolder.checkmark.setLayoutParams(layoutParams);
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, final int position)
		{
			// Stored on the holder so the tap listener passes the item that was bound, without
			// reading the list again.
			holder.item = getItem(position);

			holder.imageView.setBackgroundColor(holder.imageView.getContext().getResources().getColor(R.color.transparent));
			setThumbnail(holder, (T) holder.item);

			// Both branches are needed because holders are recycled and could otherwise keep
			// another position's checkmark; a missing key reads as false.
			if (selectedItems.get(position))
				holder.checkmark.setVisibility(View.VISIBLE);
			else
				holder.checkmark.setVisibility(View.GONE);

			// The listener captures position at bind time, so a toggle acts on the position this
			// cell was last bound to.
			holder.view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Outside selection mode a tap goes straight to the subclass's onItemClick
					// with the bound item.
					if (mSelectionMode)
					{
						// In any other activity there is no limit, and every tap toggles.
						if (!(getActivity() instanceof MediaPickerActivity))
							toggleSelection(position);
						else
						{
							// Below getMaxItem() a tap toggles; at the limit only deselection
							// is accepted.
							if (selectedItems.size() < ((MediaPickerActivity) getActivity()).getMaxItem())
							{
								GalleryAdapter.this.toggleSelection(position);
							}
							else if (GalleryAdapter.this.selectedItems.get(position, false))
							{
								// over the limit only deselection is allowed
								GalleryAdapter.this.selectedItems.delete(position);
								// Repeats toggleSelection's removal steps without its add branch.
								// Example: with a limit of 3 and 3 selected, tapping an unselected
								// cell does nothing, while tapping a selected one leaves 2.
								GalleryAdapter.this.mSelectionMode = (GalleryAdapter.this.getSelectedItemCount() > 0);
								GalleryAdapter.this.handleActionMode();
								GalleryAdapter.this.notifyItemChanged(position);
							}
						}
					}
					else
						onItemClick((T) holder.item);
				}
			});
		}

		@Override
		public int getItemCount()
		{
			return mList.size();
		}

		/**
		 * Throws IndexOutOfBoundsException for a position outside the list.
		 */
		public T getItem(int i)
		{
			return (T) mList.get(i);
		}

		protected abstract void setThumbnail(final ViewHolder holder, T item);

		protected abstract void onItemClick(T item);

	}

}
