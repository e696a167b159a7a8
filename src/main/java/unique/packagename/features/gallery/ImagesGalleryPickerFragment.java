/*
 * Shows a list of MediaContent handed in through setExtraContent and returns the chosen items to
 * the calling activity as content URIs. A tap outside selection mode returns one URI at once; a
 * long press starts multi-selection, and the action mode's single pick item gathers every selected
 * URI and returns them together. Each URI is the DisplayMode's content URI with the item id
 * appended, and thumbnails come from the image loader in IMAGE mode or from MediaStore micro
 * thumbnails otherwise. setExtraContent has to run before the view is created, because
 * onCreateView shows the gallery only when the list is already non-empty, and the thumbnail and
 * URI code read the display mode.
 */
package unique.packagename.features.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.camera.BitmapManager;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.R;
import unique.packagename.util.FileUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class ImagesGalleryPickerFragment extends GalleryFragment
{
	protected static final int MENU_ITEM_PICK = 3;
	/**
	 * Hides the parent constant; getSpanCount is not overridden, so the grid still uses the
	 * parent's value, and this one only sets the adapter's tile size.
	 */
	protected static final int SPAN_COUNT = 4;
	protected List<MediaContent> mList = new ArrayList<MediaContent>();
	private Map<String, List<MediaContent>> mBucketMap;
	private GestureDetector mGestureDetector;
	private AlbumsGalleryPickerFragment.DisplayMode mDisplayMode;

	@Override
	@Nullable
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);
		mBucketMap = new HashMap<String, List<MediaContent>>();
		if (mList != null && !mList.isEmpty())
			showGallery();
		return v;
	}

	@Override
	public String getName(final Context context)
	{
		return getString(R.string.media_picker_title);
	}

	@Override
	public boolean onPrepareActionMode(final ActionMode mode, final Menu menu)
	{
		// Replaces the parent's forward and delete items with one pick item, so those actions
		// never appear here.
		int count = mAdapter.getSelectedItemCount();
		Log.d("GalleryFragment onPrepareActionMode() selectedcount: " + String.valueOf(count));
		MenuItem item;

		menu.clear();

		if (count > 0)
		{
			// pick
			item = menu.add(Menu.NONE, MENU_ITEM_PICK, 1, "");
			setParamsForActionMenu(menu, MENU_ITEM_PICK, R.drawable.ic_check_white);

			return true;
		}

		return false;
	}

	@Override
	public boolean onActionItemClicked(final ActionMode mode, final MenuItem item)
	{
		List<MediaContent> selected;
		switch (item.getItemId())
		{
			case MENU_ITEM_PICK:
				// The URIs follow ascending list position, as getSelectedItems returns them.
				selected = mAdapter.getSelectedItems();
				final ArrayList<Uri> uris = new ArrayList<Uri>();

				for (final MediaContent mediaContent : selected)
					uris.add(getMediaItemContentUri(mediaContent));

				sendResults(uris);
				break;
		}

		mode.finish();
		mActionMode = null;
		return true;
	}

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@NonNull
	@Override
	protected RecyclerView.LayoutManager getLayoutManager()
	{
		final GridLayoutManager layoutManager = (GridLayoutManager) super.getLayoutManager();
		return layoutManager;
	}

	@Override
	protected void deleteItem(final Object obj)
	{
		// nothing
	}

	@Override
	protected void forwardItems(final List<Object> selected)
	{
		// nothing
	}

	@Override
	protected GalleryAdapter getAdapter()
	{
		// Each showGallery call gets a fresh adapter over the current mList.
		return new ImagePickerAdapter(mList, SPAN_COUNT);
	}

	/**
	 * Long-press route into the adapter's toggle, which also opens the action mode on the first
	 * selection.
	 */
	private void myToggleSelection(final int pos)
	{
		mAdapter.toggleSelection(pos);

		mAdapter.getSelectedItemCount();
	}

	protected Uri getMediaItemContentUri(MediaContent content)
	{
		// Example: with the images content URI and id "42" this gives that URI followed by "/42";
		// it reads mDisplayMode, so setExtraContent must have run.
		return Uri.parse(mDisplayMode.getContentUri().toString() + "/" + content.getId());
	}

	protected Uri getContentUri()
	{
		return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}

	/**
	 * Replaces the list rather than filling it, and sets the mode used for both thumbnails and
	 * URIs.
	 */
	public void setExtraContent(final AlbumsGalleryPickerFragment.DisplayMode mode, final List<MediaContent> content)
	{
		mDisplayMode = mode;
		this.mList = content;
	}

	/**
	 * A null or empty list still yields RESULT_OK, only without the "multi_uris" extra; the
	 * activity is then finished.
	 */
	protected void sendResults(final ArrayList<Uri> result)
	{
		final Activity activity = getActivity();
		final Intent intent = new Intent();

		if (result != null && !result.isEmpty())
			intent.putParcelableArrayListExtra("multi_uris", result);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}

	/**
	 * A single URI is wrapped in a list so the caller reads the same "multi_uris" extra in both
	 * cases.
	 */
	protected void sendResult(final Uri result)
	{
		final ArrayList<Uri> list = new ArrayList<Uri>();
		list.add(result);
		sendResults(list);
	}

	public class ImagePickerAdapter extends GalleryAdapter<MediaContent>
	{
		private BitmapManager manager;
		private AppImageLoader imageLoader;

		ImagePickerAdapter(final List list, final int span)
		{
			super(list, span);
			manager = BitmapManager.instance();
			imageLoader = AppImageLoader.getInstance();
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position)
		{
			super.onBindViewHolder(holder, position);

			// One listener per adapter is reused on every bind; it finds the cell's position when
			// pressed rather than capturing it.
			holder.view.setOnLongClickListener(mOnLongClickListener);
		}

		View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener()
		{

			@Override
			public boolean onLongClick(final View v)
			{
				final int adapterPosition = mGalleryRecycler.getChildAdapterPosition(v);
				myToggleSelection(adapterPosition);
				return true;
			}
		};

		@Override
		protected void onItemClick(final MediaContent item)
		{
			// Returns the single item and finishes the activity.
			sendResult(getMediaItemContentUri(item));
		}

		@Override
		protected void setThumbnail(final ViewHolder holder, final MediaContent item)
		{
			// In IMAGE mode the file path, passed through FileUtils.fixImagePath, goes to the
			// image loader; otherwise the id is parsed as a long for a MediaStore micro thumbnail,
			// so a non-numeric id throws NumberFormatException.
			if (mDisplayMode.equals(AlbumsGalleryPickerFragment.DisplayMode.IMAGE))
			{
				imageLoader.displayImage(FileUtils.fixImagePath(item.getPath()), holder.imageView, AppImageLoader.GALLERY_IMAGE_OPTIONS);
			}
			else
			{
				Bitmap bm = manager.getThumbnail(getActivity().getContentResolver(), Long.parseLong(item.getId()), MediaStore.Images.Thumbnails.MICRO_KIND, null, true);
				holder.imageView.setImageBitmap(bm);
			}
		}
	}

}
