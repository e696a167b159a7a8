/*
 * Renders one cell of a media gallery grid from a cursor row and opens a viewer when the cell is
 * tapped. newView inflates the layout, builds a ViewHolder and sizes the image and selection
 * overlay as a square about a quarter of the screen width, less margins. bindView runs the base
 * binding and then branches on the event subtype. Images load their thumbnail asynchronously with
 * a spinner, videos load a thumbnail under a play icon, and audio shows a solid colour under a
 * music icon. onItemClick uses the same subtype split to choose which activity to start.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

import unique.packagename.R;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.features.player.GalleryAudioPlayerActivity;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.ui.UIHelper;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.SquareImageView;

public class MediaGalleryEventEntry extends EventEntry {

	public MediaGalleryEventEntry() {		
	}

	@Override
	protected ViewHolder getViewHolderInstance(IEntryCache cache) {
		return new ViewHolder(cache);
	}

	

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent, Cursor c,
			IEntryTypeProvider.ViewMode viewMode, IEntryCache cache) {

		View v = inflateWrappedView(inflater, parent, c,
				R.layout.media_event_entry, viewMode, cache);

		// The holder is tagged onto the view below, and bindView and onItemClick read it back
		// through getTag, so every view made here carries it.
		ViewHolder holder = new ViewHolder(cache);

		holder.imageLoader = AppImageLoader.getInstance();

		holder.image = (SquareImageView) v.findViewById(R.id.image);		

		holder.loading = (ProgressBar) v.findViewById(R.id.loading);
		holder.playButton = (ImageView)v.findViewById(R.id.play_button);
		holder.checkSection = (LinearLayout) v.findViewById(R.id.gallery_check_selection);
		// The square side is computed for four columns; the cast to int drops the fractional dp
		// before conversion to pixels.
		makeImageViewSquare(parent, holder,  (int)getRecyclerViewItemSize(parent.getContext(), 4 ));
		
		v.setTag(holder);
		return v;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor,
			EventsSearchQuery searchQuery, IEntryCache cache) {
		super.bindView(view, context, cursor, searchQuery, cache);

		// Any subtype other than 2, 3 or 4 leaves the image and play button exactly as they were.
		final ViewHolder holder = (ViewHolder) view.getTag();
			// subtypes: 2 = image, 3 = video, 4 = audio
			if(holder.data.getSubtype() == 2 ){
				holder.playButton.setVisibility(View.GONE);
				setImage(holder, context);
			}else if(holder.data.getSubtype() == 3 ){
				setVideoImage(context, holder);
				holder.playButton.setVisibility(View.VISIBLE);
				holder.playButton.setBackgroundResource(R.drawable.button_attachments_play);
			}else if(holder.data.getSubtype() == 4){
				holder.playButton.setVisibility(View.VISIBLE);
				holder.playButton.setBackgroundResource(R.drawable.music);
				setAudioImage(holder);
			}			
	}

	private void setImage(ViewHolder holder, Context context) {
		ImageAttachmentEventData attachmentData = (ImageAttachmentEventData) holder.data;
		String path = attachmentData.resolveThumpPath();
		// An empty or null thumbnail path skips loading and processing alike, leaving the image
		// view untouched.
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.exists()) {
				// The spinner is shown only while the loader works and is hidden on every outcome:
				// failure, completion or cancellation.
				ImageLoadingListener listener = new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View loadingView) {
						holder.loading.setVisibility(View.VISIBLE);						
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View loadingView, FailReason failReason) {
						holder.loading.setVisibility(View.GONE);						
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View loadingView, Bitmap loadedImage) {
						holder.loading.setVisibility(View.GONE);
						
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View loadingView) {
						holder.loading.setVisibility(View.GONE);
						
					}
				};
				
				holder.imageLoader.displayImage(path, holder.image,
						AppImageLoader.OPTIONS_GALLERY, listener);
			} else {
				// A missing thumbnail is queued for processing only when no transaction is pending
				// and no earlier error was recorded, so repeated binds don't queue it again.
				if (!attachmentData.isPendingTransaction()
						&& !attachmentData.isError()) {
					attachmentData.saveForProcessing(context);
				}
			}
		}
	}
	
	private void setVideoImage(Context context, ViewHolder holder) {
		ImageAttachmentEventData attachmentData = (ImageAttachmentEventData) holder.data;
		String path = attachmentData.resolveThumpPath();
		File file = new File(path);
		if (file.exists()) {
			holder.imageLoader.displayImage(path, holder.image,
					AppImageLoader.OPTIONS_GALLERY,  null);			
		} else {
			// Same guard as for images: processing is requested only once, and never for an
			// attachment already marked as failed.
			if (!attachmentData.isPendingTransaction()
					&& !attachmentData.isError()) {
				attachmentData.saveForProcessing(context);
			}
		}
	}
	
	private void setAudioImage(ViewHolder holder) {		
		holder.image.setImageResource(R.color.vippie_violet);	
	}
	
	@Override
	public void onItemClick(View v, Activity activity, Object attachments) {		
		final ViewHolder holder = (ViewHolder) v.getTag();
		
		
		if(holder.data.getSubtype() == 2 ){
			ImageAttachmentEventData data = (ImageAttachmentEventData)holder.data;
			Intent i = new Intent(activity, AttachmentViewerActivity.class);
			AttachmentViewerActivity.addExtraDataToIntent(i, data);
			activity.startActivity(i);
		}else if(holder.data.getSubtype() == 3){
			
			VideoAttachmentEventData data = (VideoAttachmentEventData)holder.data;
			Intent i = new Intent(activity, AttachmentViewerActivity.class);
			AttachmentViewerActivity.addExtraDataToIntent(i, data);			
			activity.startActivity(i);
		}else{
			// Every subtype other than 2 or 3 lands here, not just audio, and the event's number
			// and the event data itself go in as extras.
			Intent i = new Intent(activity, GalleryAudioPlayerActivity.class);	
			i.putExtra("number", holder.data.getNumber());
			i.putExtra("data", holder.data);
			
			activity.startActivity(i);
		}
	}

	/**
	 * Width in dp, minus the margin between columns, split evenly. For example, 1080 px at density
	 * 3 gives 360 dp; a 12 px margin is 4 dp; with 4 columns, (360 - 4 * 3) / 4 = 87 dp.
	 */
	private float getRecyclerViewItemSize(Context context, int spanCount) {
		// The context must be an Activity, or this cast throws ClassCastException.
		Activity activity = (Activity) context;
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density = activity.getResources().getDisplayMetrics().density;
		float dpWidth = outMetrics.widthPixels / density;
		// getDimension returns pixels, so dividing by density brings the margin into the same dp
		// units as dpWidth.
		float recyclerViewMarginDp = activity.getResources().getDimension(
				R.dimen.recycler_margin) / density;
		float itemSize = ((dpWidth) - recyclerViewMarginDp * (spanCount - 1))
				/ spanCount;
		return itemSize;
	}

	private void makeImageViewSquare(View parent, ViewHolder holder,
			int inDips) {
		// The dp side goes through UIHelper.getDpAsPx, and the result is used for both width and
		// height.
		int pixels = UIHelper.getDpAsPx(parent.getContext(), inDips);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				pixels, pixels);
		holder.image.setLayoutParams(layoutParams);
		// The same params object is shared, so the selection overlay always matches the image's
		// square size.
		holder.checkSection.setLayoutParams(layoutParams);
	}
	
	public static class ViewHolder extends EventEntry.ViewHolder {

		/*
		 * Custom attributes for attachment
		 */
		
		LinearLayout checkSection;
		SquareImageView image;
		ProgressBar loading;
		ImageView playButton;
		
		
		public ViewHolder(IEntryCache cache) {
			super(cache);
		}
	}
}
