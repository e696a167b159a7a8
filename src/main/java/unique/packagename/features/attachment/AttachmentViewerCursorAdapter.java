/*
 * Backs a swipeable attachment viewer with rows from a cursor, showing image rows as zoomable
 * pictures and other rows as video thumbnails that open an external player. The page count is a
 * multiple of the row count, and every position is folded back onto a row with a modulo, so the
 * pager runs past the last row. Building a page moves the shared cursor to its row, reads event
 * data from it, shows whatever local file exists and asks for a full download when the original is
 * missing. Download state per event id lives in a map that onProgressChanged keeps current and
 * startDownloadFullContent reads when a page is rebuilt.
 */
package unique.packagename.features.attachment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.util.HashMap;

import unique.packagename.R;
import unique.packagename.attachement.Progress;
import unique.packagename.attachement.ProgressStateChange;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.util.imageloader.AppImageLoader;

public class AttachmentViewerCursorAdapter extends PagerAdapter {
    private Cursor cursor;
    private Context context;
    private LayoutInflater inflater;
    private AppImageLoader imageLoader = AppImageLoader.getInstance();
    /**
     * Last known full-size download state per event id. It is filled when a download is requested
     * and replaced by onProgressChanged, so rebuilt pages can restore their progress views.
     */
    private HashMap<Long, Progress> progressHashMap = new HashMap<>();
    /**
     * Minimum growth, in the KB reported by getSentKBytes, between stored UPDATE states before a
     * new one is stored and reported.
     */
    private final int UPDATE_PROGRESS_THRESHOLD = 100;

    public AttachmentViewerCursorAdapter(Context context, Cursor cursor) {
        this.cursor = cursor;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * Only replaces the reference: the pager is not notified here and the previous cursor is not
     * closed.
     */
    public void swapCursor(Cursor cursor){
        this.cursor = cursor;
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Five positions per row. For example, 3 rows give 15 positions, and positions 0, 3, 6, 9
        // and 12 all show row 0 after the modulo in instantiateItem.
        final int MULTIPLIER = 5;
        return cursor.getCount() * MULTIPLIER;
    }

    int getCursorCount(){
        return cursor.getCount();
    }

    EventData getDataFromPosition(int position) {
        // Maps a position onto a row the same way instantiateItem does, and returns null if the
        // cursor cannot move there. The cursor must hold at least one row because the modulo
        // divides by its count.
        if(cursor.moveToPosition(position % cursor.getCount())) {
            return new EventData(cursor);
        } else
            return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final int location =  position % cursor.getCount();
        // The helper methods build their event data from the cursor's current row, so the move
        // must come first.
        cursor.moveToPosition(location);
        View newView;
        // column 7 holds the attachment type, 2 is an image
        if (cursor.getInt(7) == 2) {
            newView = inflater.inflate(R.layout.image_viewer_item, container, false);
            ImageViewTouch imageView = (ImageViewTouch) newView.findViewById(R.id.image);
            imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
            instantiateItemForImage(imageView, (ProgressBar) newView.findViewById(R.id.empty_image_progress), (ProgressBar) newView.findViewById(R.id.progress), (TextView) newView.findViewById(R.id.progress_text));
        } else {
            newView = inflater.inflate(R.layout.video_viewer_item, container, false);
            instantiateItemForVideo((ImageView) newView.findViewById(R.id.image), (ProgressBar) newView.findViewById(R.id.empty_image_progress), (ProgressBar) newView.findViewById(R.id.progress), (TextView) newView.findViewById(R.id.progress_text));
        }

        container.addView(newView);
        return newView;
    }

    /**
     * Shows the thumbnail if it is already on disk and a spinner if not, and requests the full
     * video when the original file is missing.
     */
    private void instantiateItemForVideo(ImageView thumb, ProgressBar emptyImageProgress, ProgressBar progress, TextView progressText) {
        final VideoAttachmentEventData videoData = new VideoAttachmentEventData(cursor);

        String thumpPath = videoData.resolveThumpPath();
        if (new File(thumpPath).exists()) {
            emptyImageProgress.setVisibility(View.INVISIBLE);
            imageLoader.displayImage(thumpPath, thumb);
        } else {
            emptyImageProgress.setVisibility(View.VISIBLE);
        }

        final File videoFile = new File(videoData.resolveOrigPath());
        if (!videoFile.exists()) {
            startDownloadFullContent(progress, progressText, videoData);
        }

        thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Existence and readability are checked on each click rather than at build time,
                // so a video that finishes downloading later plays without a rebuild.
                if (videoFile.exists() && videoFile.canRead()) {
                    // Shares the file through a FileProvider content URI and grants read access so
                    // the external player can open it. NEW_TASK lets the start work even when
                    // context is not an Activity.
                    Uri videoURI = FileProvider.getUriForFile(context, "com.dalromex.whizxpress.provider", videoFile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(videoURI, "video/mp4");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
                }
            }
        });
    }


    /**
     * For local content, which has no source id, it shows the temp original, then the temp
     * thumbnail, else a spinner, and requests no download. For remote content a present original
     * ends the work; otherwise the thumbnail or a spinner is shown and a full download is
     * requested.
     */
    private void instantiateItemForImage(ImageViewTouch imageView, ProgressBar emptyImageProgress, ProgressBar progress, TextView progressText) {
        final ImageAttachmentEventData imageData = new ImageAttachmentEventData(cursor);

        if (TextUtils.isEmpty(imageData.getAttachmentSourceId())) { // if local content
            if (new File(imageData.getTempOrigPath()).exists()) {
                emptyImageProgress.setVisibility(View.INVISIBLE);
                imageLoader.displayImage(imageData.getTempOrigPath(), imageView, AppImageLoader.OPTIONS_ATTACHMENT_VIEWER);
            } else if (new File(imageData.getTempThumbPath()).exists()) {
                emptyImageProgress.setVisibility(View.INVISIBLE);
                imageLoader.displayImage(imageData.getTempThumbPath(), imageView);
            } else {
                emptyImageProgress.setVisibility(View.VISIBLE);
            }
            return;
        }

        if (new File(imageData.getOrigPath()).exists()) {
            emptyImageProgress.setVisibility(View.INVISIBLE);
            imageLoader.displayImage(imageData.getOrigPath(), imageView, AppImageLoader.OPTIONS_ATTACHMENT_VIEWER);
            return;
        } else if (new File(imageData.getThumpPath()).exists()) {
            emptyImageProgress.setVisibility(View.INVISIBLE);
            imageLoader.displayImage(imageData.getThumpPath(), imageView);
        } else {
            emptyImageProgress.setVisibility(View.VISIBLE);
        }

        startDownloadFullContent(progress, progressText, imageData);
    }

    /**
     * The first call for an event id creates and stores a FULL progress state and shows the
     * progress views. Unless a transaction is already pending, it also marks the event for full
     * download and saves it for processing. Later calls, made when the page is rebuilt, only copy
     * the stored state onto the fresh views.
     */
    private void startDownloadFullContent(ProgressBar progress, TextView progressText, ImageAttachmentEventData imageData) {
        Progress progressState = progressHashMap.get(imageData.getId());
        if (progressState == null) {
            progressState = ProgressStateChange.newInstance(Progress.AttachmentSizeType.FULL, imageData);
            progressHashMap.put(imageData.getId(), (ProgressStateChange) progressState);
            progressText.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
            if (!imageData.isPendingTransaction()) {
                imageData.setDownloadFullContent(true);
                imageData.setDirty(true);
                imageData.saveForProcessing(context);
            }
            return;
        }

        Progress.State state = progressState.getState();
        switch (state) {
            case SUCCESSFUL:
                progressText.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                break;
            case UNKNOWN:
                progressText.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
                break;
            case UPDATE:
                progressText.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
                // A fresh bar has max 0, so the total size is set once per view before the sent
                // bytes are applied.
                if (progress.getMax() == 0) {
                    progress.setMax((int) progressState.getSizeInBytes());
                    progress.setSecondaryProgress((int) progressState.getSizeInBytes());
                }
                progress.setProgress((int) progressState.getSentBytes());
                progressText.setText(context.getString(R.string.progress_in_kb, progressState.getSentKBytes(), progressState.getSizeInKBytes()));
                break;
            default:
                progressText.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
        }

    }

    /**
     * Handles only image and video events. It returns true when it stored a new full-size state,
     * or when a non-full transfer succeeded while the stored full state is UNKNOWN.
     */
    boolean onProgressChanged(Progress progressState) {
        // event sub types 2 and 3: image and video attachments
        if ((progressState.getEventSubType() == 2) || (progressState.getEventSubType() == 3)) {

            Progress savedProgress = progressHashMap.get(progressState.getEventId());
            // The first FULL event is always stored. An UPDATE is stored only after at least
            // UPDATE_PROGRESS_THRESHOLD more KB: stored 250 and new 340 gives 90 and is dropped,
            // while new 350 gives 100 and is kept. Other states are stored unless the stored one
            // is SUCCESSFUL.
            if (progressState.getAttachmentSizeType().equals(Progress.AttachmentSizeType.FULL)) {
                if (savedProgress == null) {
                    progressHashMap.put(progressState.getEventId(), progressState);
                    return true;
                } else if (progressState.getState().equals(Progress.State.UPDATE)) {
                    int progressDiff = progressState.getSentKBytes() - savedProgress.getSentKBytes();
                    if (progressDiff >= UPDATE_PROGRESS_THRESHOLD) {
                        progressHashMap.put(progressState.getEventId(), progressState);
                        return true;
                    }
                } else if (!savedProgress.getState().equals(Progress.State.SUCCESSFUL)) {
                    progressHashMap.put(progressState.getEventId(), progressState);
                    return true;
                }
                return false;
            } else {
                // The map holds only FULL entries, so savedProgress here is the full download's
                // state for the same event, and this branch never updates it.
                if (savedProgress != null && savedProgress.getState().equals(Progress.State.UNKNOWN) && progressState.getState().equals(Progress.State.SUCCESSFUL)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every data-set change destroys and rebuilds all live pages, so they re-read the cursor
        // and the progress map.
        return POSITION_NONE;
    }

}
