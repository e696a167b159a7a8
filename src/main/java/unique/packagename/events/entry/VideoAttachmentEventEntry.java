/*
 * Renders a chat row for a video attachment and opens the video when the row is tapped. newView
 * inflates the row, looks up its child views once into the ViewHolder and sizes the thumbnail as a
 * square. bindView then fills those views from holder.data and from the ProgressEntryCache that
 * initCache supplies. Transfer state flows from that cache into the donut progress bar and the
 * play icon. A finished transfer leaves an animation flag in the cache until its closing animation
 * ends. A tap hands the file to an external player when it is readable, or to the in-app
 * attachment viewer otherwise.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.Html;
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

import java.io.File;

import unique.packagename.R;
import unique.packagename.attachement.Progress;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.MessageHtmlFormater;
import unique.packagename.messages.StringDecorator;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.RoundedImageView;

public class VideoAttachmentEventEntry extends EventEntry {

    /**
     * Fraction of the display width used for the square thumbnail; on a 1080 px wide display the
     * image becomes 810 by 810 px.
     */
    private static final float VERTICAL_FIXED_WIDTH_OF_IMAGE_PROPORTIONALLY_TO_WIDTH_OF_SCREEN = 0.75f;

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache entryCache) {
        return new ViewHolder(entryCache);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode mode, IEntryCache entryCache) {
        View v = inflateWrappedView(inflater, parent, cursor, R.layout.message_video_item, mode, entryCache);
        // The cast relies on inflateWrappedView having stored the ViewHolder built by
        // getViewHolderInstance as the view's tag.
        ViewHolder holder = (ViewHolder) v.getTag();

        holder.videoPicture = (RoundedImageView) v.findViewById(R.id.video_image);
        holder.videoDuration = (TextView) v.findViewById(R.id.video_duration);

        holder.caption = (TextView) v.findViewById(R.id.caption);

        // column 12 holds the message direction; 1 marks an incoming message
        final int status = cursor.getInt(12);
        if (status == 1) {
            // The corners are painted in the row background colour of the message's direction,
            // with radius 30 either way.
            holder.videoPicture.setRoundedCorners(R.color.messages_incoming_row_bg, 30);
        } else {
            holder.videoPicture.setRoundedCorners(R.color.messages_outgoing_row_bg, 30);
        }

        // Sized once when the row is created, since the result depends only on the display width
        // and not on the bound item.
        setScreenProportionalSquareImageView(parent, holder.videoPicture);

        holder.loading = (ProgressBar) v.findViewById(R.id.loading);
        holder.tinyComponent = (FrameLayout) v.findViewById(R.id.tiny_component);

        holder.progressUploadDownload = (DonutProgress) v.findViewById(R.id.progress_uploader_downloader);
        holder.videoPlayer = v.findViewById(R.id.video_play);

        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor, EventsSearchQuery searchQuery, IEntryCache entryCache) {
        super.bindView(v, context, cursor, searchQuery, entryCache);
        final ViewHolder holder = (ViewHolder) v.getTag();
        // Thumbnail and duration depend only on holder.data; the progress bar and play icon also
        // depend on the cached transfer state read below.
        setVideoImage(context, holder);
        setVideoDuration(holder);
        // The cast holds only when the adapter passes in the cache built by initCache; any other
        // IEntryCache type throws ClassCastException here.
        final ProgressEntryCache progressEntryCache = (ProgressEntryCache) entryCache;
        final Progress progress = progressEntryCache.getProgress(holder.data.getId());

        setProgress(holder, progress, progressEntryCache);
        setVideoPlayer(holder, progress);

        // The layout may have no caption view, in which case findViewById left the field null and
        // the caption is skipped.
        if (holder.caption != null) {
            setCaption(holder);
        }
    }

    private void setScreenProportionalSquareImageView(ViewGroup parent, RoundedImageView videoImageView) {
        // getDefaultDisplay and getWidth give the full display width in pixels, not the width of
        // the parent list.
        WindowManager windowManager = ((WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE));
        Display display = windowManager.getDefaultDisplay();

        ViewGroup.LayoutParams layoutParams = videoImageView.getLayoutParams();
        layoutParams.width = (int) (display.getWidth() * VERTICAL_FIXED_WIDTH_OF_IMAGE_PROPORTIONALLY_TO_WIDTH_OF_SCREEN);
        // Height copies width to make the view square. The existing LayoutParams object is changed
        // in place rather than replaced.
        layoutParams.height = layoutParams.width;
    }

    /**
     * Shows the thumbnail if its file is on disk; otherwise queues the event for processing and
     * clears the view for this bind.
     */
    private void setVideoImage(Context context, ViewHolder holder) {
        // holder.data is cast to ImageAttachmentEventData here and to VideoAttachmentEventData
        // elsewhere, so the bound data must satisfy both casts.
        ImageAttachmentEventData imageAttachmentEventData = (ImageAttachmentEventData) holder.data;
        String path = imageAttachmentEventData.resolveThumpPath();

        File file = new File(path);
        if (!file.exists()) {
            // An event that is already pending or has failed is not queued again, so rebinding the
            // same row does not resubmit it each time.
            if (!imageAttachmentEventData.isPendingTransaction() && !imageAttachmentEventData.isError()) {
                imageAttachmentEventData.saveForProcessing(context);
            }
            // Clearing the drawable stops a reused row from still showing the thumbnail of the
            // item it was bound to before.
            holder.videoPicture.setImageDrawable(null);
            return;
        }

        holder.imageLoader.displayImage(path, holder.videoPicture, AppImageLoader.OPTIONS_IMAGE_ATTACHMENT, null);
    }

    private void setVideoDuration(ViewHolder holder) {
        final VideoAttachmentEventData eventEntryData = (VideoAttachmentEventData) holder.data;
        final String durationString = getDurationString(eventEntryData);

        holder.videoDuration.setText(durationString);
    }

    private String getDurationString(VideoAttachmentEventData eventEntryData) {
        final int duration = eventEntryData.getDuration();
        // The duration is in milliseconds; zero or a negative value gives an empty label instead
        // of a formatted time.
        if (duration > 0) {
            return DateAndTimeFormater.formatDurationMilisec(duration);
        }

        return "";
    }

    @Override
    public void onItemClick(View view, Activity context, Object params) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        VideoAttachmentEventData eventEntryData = (VideoAttachmentEventData) holder.data;
        // resolveOrigPath gives the full video file, as opposed to the thumbnail path used for the
        // row image.
        File videoFile = new File(eventEntryData.resolveOrigPath());

        Intent openInPlayerIntent = null;
        if (videoFile.exists() && videoFile.canRead()) {
            File file = new File(videoFile.toString());
            // FileProvider wraps the file in a content URI, and the read grant below lets the
            // receiving player open it without direct file access.
            Uri uri = FileProvider.getUriForFile(context, "com.dalromex.whizxpress.provider", file);
            openInPlayerIntent = new Intent(Intent.ACTION_VIEW);
            openInPlayerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openInPlayerIntent.setDataAndType(uri, "video/mp4");
            openInPlayerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // The viewer intent is always built but only started when no readable local file was
        // found.
        Intent intent = new Intent(context, AttachmentViewerActivity.class);
        AttachmentViewerActivity.addExtraDataToIntent(intent, eventEntryData);

        // The player opens when the file is readable; otherwise the viewer opens.
        if (openInPlayerIntent != null) {
            context.startActivity(openInPlayerIntent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Child views looked up once in newView and reused on every bind. data, searchQuery and
     * imageLoader come from the base holder.
     */
    public static class ViewHolder extends EventEntry.ViewHolder {

        RoundedImageView videoPicture;
        TextView videoDuration;
        ProgressBar loading;
        LinearLayout statusContainer;
        DonutProgress progressUploadDownload;
        View videoPlayer;
        TextView caption;

        public ViewHolder(IEntryCache entryCache) {
            super(entryCache);
        }
    }

    @Override
    public IEntryCache initCache() {
        // bindView casts the cache it receives to ProgressEntryCache, so this factory and that
        // cast must stay matched.
        return new ProgressEntryCache();
    }

    private void setProgress(ViewHolder holder, Progress progress, ProgressEntryCache progressEntryCache) {
        // With no progress record, the animation is cleared only when no closing animation is
        // flagged, so one that is still running is left alone.
        if (progress == null) {
            if (!progressEntryCache.hasAnimateProgressBar(holder.data.getId())) {
                holder.progressUploadDownload.clearAnimation();
            }
            holder.progressUploadDownload.setVisibility(View.GONE);
            return;
        }
        // UPDATE means a transfer is in progress; the bar shows its current percentage.
        if (progress.getState() == Progress.State.UPDATE) {
            holder.progressUploadDownload.setProgress(progress.getPercentProgress());
            holder.progressUploadDownload.setVisibility(View.VISIBLE);
            return;
        }

        // On success the record is removed, so the next bind sees null. The animation flag is set
        // before the animation starts and is cleared by its end listener.
        if (progress.getState() == Progress.State.SUCCESSFUL) {
            holder.progressUploadDownload.setProgress(progress.getPercentProgress());
            holder.progressUploadDownload.setVisibility(View.VISIBLE);
            progressEntryCache.deleteProgress(holder.data.getId());
            progressEntryCache.updateAnimateProgressBar(holder.data.getId(), true);
            animateProgressUploadDownload(holder, progressEntryCache);
            return;
        }
        // Any other state hides the bar and stops a flagged animation.
        if (progressEntryCache.hasAnimateProgressBar(holder.data.getId())) {
            holder.progressUploadDownload.clearAnimation();
        }
        holder.progressUploadDownload.setVisibility(View.GONE);
    }

    private void setVideoPlayer(ViewHolder holder, Progress progress) {
        // The play icon is hidden only while a transfer is running, and shown with no record or
        // after success.
        if (progress == null) {
            holder.videoPlayer.setVisibility(View.VISIBLE);
            return;
        }
        if (progress.getState() == Progress.State.UPDATE) {
            holder.videoPlayer.setVisibility(View.GONE);
            return;
        }
        holder.videoPlayer.setVisibility(View.VISIBLE);
    }

    private void setCaption(ViewHolder holder) {
        String caption = ((VideoAttachmentEventData) holder.data).getCaption();
        // TextUtils.isEmpty treats both null and "" as no caption, which hides the view.
        if (!TextUtils.isEmpty(caption)) {
            setFormattedAndDecoratedText(holder, caption);
            holder.caption.setVisibility(View.VISIBLE);
            // Keeping the caption from taking focus leaves focus handling to the list row.
            holder.caption.setFocusable(false);
        } else {
            holder.caption.setVisibility(View.GONE);
        }
    }

    private void setFormattedAndDecoratedText(ViewHolder holder, String text) {
        // The plain caption is converted to HTML, parsed into spans, decorated, and finally
        // highlighted against the current search query.
        final Spanned contentHtml = Html.fromHtml(MessageHtmlFormater.formatAsHtml(text));
        final CharSequence decoratedText = StringDecorator.getDecoratedString(contentHtml);
        highlightText(holder.caption, decoratedText, holder.searchQuery);
    }

    private void animateProgressUploadDownload(final ViewHolder holder, final ProgressEntryCache progressEntryCache) {
        // The id is captured now, so the end callback clears the flag for this event even if the
        // holder is rebound to another item meanwhile.
        final long idEventEntry = holder.data.getId();
        // Loading the animation with the application context keeps a long-lived listener from
        // holding on to an activity context.
        Animation anim = AnimationUtils.loadAnimation(holder.progressUploadDownload.getContext().getApplicationContext(), R.anim.progress);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                progressEntryCache.updateAnimateProgressBar(idEventEntry, false);
            }
        });
        holder.progressUploadDownload.startAnimation(anim);
    }
}
