/*
 * Renders a message row that carries an image attachment. newView inflates the wrapped layout,
 * caches the child views in the holder, colours the rounded corners by direction and sizes the
 * image as a square tied to the screen width. bindView then loads the thumbnail from disk, shows
 * upload or download progress and shows the optional caption. Progress comes from the
 * ProgressEntryCache that initCache creates and that comes back into bindView. The same cache also
 * flags which events are running the completion animation. A click opens AttachmentViewerActivity
 * with the event data.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

import unique.packagename.R;
import unique.packagename.attachement.Progress;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.MessageHtmlFormater;
import unique.packagename.messages.StringDecorator;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.RoundedImageView;

public class ImageAttachmentEventEntry extends EventEntry {

    /**
     * Fraction of the default display width used as both the width and the height of the image.
     */
    private static final float VERTICAL_FIXED_WIDTH_OF_IMAGE_PROPORTIONALLY_TO_WIDTH_OF_SCREEN = 0.75f;

    public ImageAttachmentEventEntry() {
    }

    /**
     * newView casts the view tag to this subclass holder, so the holder returned here must be of
     * the same type.
     */
    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache iEntryCache) {
        return new ViewHolder(iEntryCache);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode, IEntryCache eventsCache) {
        View retView = inflateWrappedView(inflater, parent, cursor, R.layout.image_attachement_item, viewMode, eventsCache);
        final ViewHolder holder = (ViewHolder) retView.getTag();
        holder.image = (RoundedImageView) retView.findViewById(R.id.body_image);
        holder.tinyComponent = (FrameLayout) retView.findViewById(R.id.tiny_component);
        holder.caption = (TextView) retView.findViewById(R.id.caption);

        // column 12 holds the incoming flag
        if (cursor.getInt(12) == 1) {
            holder.image.setRoundedCorners(R.color.messages_incoming_row_bg, 30);
        } else {
            holder.image.setRoundedCorners(R.color.messages_outgoing_row_bg, 30);
        }

        setScreenProportionalSquareImageView(parent, holder.image);
        holder.loading = (ProgressBar) retView.findViewById(R.id.loading);

        holder.progressUploadDownload = (DonutProgress) retView.findViewById(R.id.progress_uploader_downloader);

        return retView;
    }

    /**
     * Edits the image's current LayoutParams object in place, so the inflated layout must already
     * have given the view its params.
     */
    private void setScreenProportionalSquareImageView(ViewGroup parent, RoundedImageView imgView) {
        WindowManager wm = (WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        ViewGroup.LayoutParams params = imgView.getLayoutParams();
        // The int cast truncates. A 1081 px wide display gives 1081 * 0.75 = 810.75, so the width
        // becomes 810 px.
        params.width = (int) (display.getWidth() * VERTICAL_FIXED_WIDTH_OF_IMAGE_PROPORTIONALLY_TO_WIDTH_OF_SCREEN);
        // The height copies the width, so the box is square whatever the bitmap's aspect ratio.
        params.height = params.width;
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery searchQuery, IEntryCache eventsCache) {
        // holder.data and holder.searchQuery, read below, are not assigned in this class, so the
        // base bind runs first.
        super.bindView(view, context, cursor, searchQuery, eventsCache);

        final ViewHolder holder = (ViewHolder) view.getTag();
        setImage(holder, context);

        // The cast throws ClassCastException unless the cache is the one initCache made. Progress
        // is looked up by event id, and null means no transfer is tracked for this row.
        ProgressEntryCache progressEntryCache = (ProgressEntryCache) eventsCache;
        setProgress(holder, progressEntryCache.getProgress(holder.data.getId()), progressEntryCache);

        // findViewById returns null when the layout has no caption view, so the caption step is
        // skipped in that case.
        if (holder.caption != null) {
            setCaption(holder);
        }
    }

    /**
     * Loads only a thumbnail that exists on disk. A path that is set but whose file is missing
     * queues the event through saveForProcessing. An empty path does nothing.
     */
    private void setImage(final ViewHolder holder, Context context) {

        ImageAttachmentEventData eventData = (ImageAttachmentEventData) holder.data;
        String path = eventData.resolveThumpPath();

        if (!TextUtils.isEmpty(path)) {
            if (new File(path).exists()) {
                // The listener hides the spinner after completion, failure and cancellation alike,
                // so no outcome leaves it spinning.
                holder.imageLoader.displayImage(path, holder.image,
                        AppImageLoader.OPTIONS_IMAGE_ATTACHMENT, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {
                                holder.loading.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                holder.loading.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                holder.loading.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {
                                holder.loading.setVisibility(View.GONE);
                            }
                        });
            } else {
                // A pending transaction or an error state stops each rebind from queuing the same
                // event again.
                if (!eventData.isPendingTransaction() && !eventData.isError()) {
                    eventData.saveForProcessing(context);
                }
            }
        }
    }

    @Override
    public void onItemClick(View view, Activity activity, Object o) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        ImageAttachmentEventData eventData = (ImageAttachmentEventData) viewHolder.data;
        Intent intent = new Intent(activity, AttachmentViewerActivity.class);
        AttachmentViewerActivity.addExtraDataToIntent(intent, eventData);
        activity.startActivity(intent);
    }

    @Override
    public IEntryCache initCache() {
        return new ProgressEntryCache();
    }

    /**
     * Has four cases. With no progress the ring is hidden. UPDATE shows the current percent.
     * SUCCESSFUL shows the final percent, drops the stored progress, flags the event as animating
     * and starts the animation. Any other state hides the ring.
     */
    private void setProgress(final ViewHolder holder, Progress progress, final ProgressEntryCache progressEntryCache) {
        if (progress == null) {
            // With no progress, the animation is cleared only when the event is not flagged as
            // animating. A completion animation started on an earlier bind therefore survives the
            // rebind that follows its deleted progress.
            if (!progressEntryCache.hasAnimateProgressBar(holder.data.getId())) {
                holder.progressUploadDownload.clearAnimation();
            }
            holder.progressUploadDownload.setVisibility(View.GONE);
        } else if (progress.getState() == Progress.State.UPDATE) {
            holder.progressUploadDownload.setProgress(progress.getPercentProgress());
            holder.progressUploadDownload.setVisibility(View.VISIBLE);
        } else if (progress.getState() == Progress.State.SUCCESSFUL) {
            holder.progressUploadDownload.setProgress(progress.getPercentProgress());
            holder.progressUploadDownload.setVisibility(View.VISIBLE);
            // After the delete, the next bind for this id takes the null branch. The animating
            // flag set next stays until the animation's end listener resets it.
            progressEntryCache.deleteProgress(holder.data.getId());
            progressEntryCache.updateAnimateProgressBar(holder.data.getId(), true);
            animateProgressUploadDownload(holder, progressEntryCache);
        } else {
            if (progressEntryCache.hasAnimateProgressBar(holder.data.getId())) {
                holder.progressUploadDownload.clearAnimation();
            }
            holder.progressUploadDownload.setVisibility(View.GONE);
        }
    }

    private void setCaption(ViewHolder holder) {
        String caption = ((ImageAttachmentEventData) holder.data).getCaption();
        if (!TextUtils.isEmpty(caption)) {
            setFormattedAndDecoratedText(holder, caption);
            holder.caption.setVisibility(View.VISIBLE);
            // Keeps the caption from taking focus inside the list row.
            holder.caption.setFocusable(false);
        } else {
            holder.caption.setVisibility(View.GONE);
        }
    }

    /**
     * The text is turned into HTML by MessageHtmlFormater, parsed by Html.fromHtml with no image
     * getter, decorated by StringDecorator and then highlighted against the holder's search query.
     */
    private void setFormattedAndDecoratedText(ViewHolder holder, String text) {

        Spanned formatted = Html.fromHtml(MessageHtmlFormater.formatAsHtml(text));
        CharSequence decoratedFormattedMessage = StringDecorator.getDecoratedString(formatted);
        highlightText(holder.caption, decoratedFormattedMessage, holder.searchQuery);
    }

    private void animateProgressUploadDownload(final ViewHolder holder, final ProgressEntryCache progressEntryCache) {
        // The id is captured before the animation starts, so the end callback resets the flag of
        // the event that started it even if the holder has since been rebound to another row.
        final long idEventEntry = holder.data.getId();
        Animation animation = AnimationUtils.loadAnimation(holder.progressUploadDownload.getContext().getApplicationContext(), R.anim.progress);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                progressEntryCache.updateAnimateProgressBar(idEventEntry, false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        holder.progressUploadDownload.startAnimation(animation);
    }

    /**
     * Holds the child views that newView looks up once per inflated view. bindView fills them for
     * each row.
     */
    public static class ViewHolder extends EventEntry.ViewHolder {

        RoundedImageView image;
        ProgressBar loading;
        TextView caption;
        LinearLayout statusContainer;
        DonutProgress progressUploadDownload;

        public ViewHolder(IEntryCache eventsCache) {
            super(eventsCache);
        }

    }
}
