/*
 * Lists the device's media albums as a two-column grid and opens the picker for whichever album is
 * tapped. On every resume, loadImages queries MediaStore for the current display mode, newest
 * first, and groups the rows by bucket. mBucketMap maps each bucket name to its items, including
 * an all-files bucket that collects every row. mList holds one representative item per bucket for
 * the adapter. The inner adapter reads both structures: it shows each album's size from mBucketMap
 * and passes that bucket's list to the hosting MediaPickerActivity on click.
 */
package unique.packagename.features.gallery;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.camera.BitmapManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.R;
import unique.packagename.util.FileUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class AlbumsGalleryPickerFragment extends GalleryFragment {


    protected static final int SPAN_COUNT = 2;
    public static final String ALL_FILES_BUCKET_NAME = "ALL";
    /**
     * Works like a two-value enum: each instance supplies the MediaStore columns and the content
     * URI to query. Instances are compared with equals, which is identity here, so only IMAGE and
     * VIDEO are meaningful values.
     */
    protected abstract static class DisplayMode {
        protected abstract String[] getProjection();

        protected abstract Uri getContentUri();

        protected static final DisplayMode IMAGE = new DisplayMode() {
            String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.DATA
            };

            @Override
            protected final String[] getProjection() {
                return projection;
            }

            @Override
            protected final Uri getContentUri() {
                return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
        };

        protected static final DisplayMode VIDEO = new DisplayMode() {
            String[] projection = {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.Media.DATE_TAKEN,
                    MediaStore.Video.Media.DATA

            };

            @Override
            protected final String[] getProjection() {
                return projection;
            }

            @Override
            protected final Uri getContentUri() {
                return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
        };
    }

    /**
     * One entry per album, in first-seen order. Because the query sorts newest first, each entry
     * is the newest item in its bucket, and it doubles as that album's cover thumbnail.
     */
    protected List<MediaContent> mList = new ArrayList<>();
    private DisplayMode mDisplayMode = DisplayMode.IMAGE;

    /**
     * RGB_565 stores 2 bytes per pixel instead of 4. IN_SAMPLE_POWER_OF_2 decodes at a
     * power-of-two downsample. Together they keep grid thumbnails cheap; considerExifParams
     * applies EXIF orientation.
     */
    private final static DisplayImageOptions GALLERY_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true).build();
    /**
     * Created in onCreateView, which the fragment lifecycle runs before onResume, so it is
     * non-null by the time loadImages runs.
     */
    private Map<String, List<MediaContent>> mBucketMap;


    static AlbumsGalleryPickerFragment newInstance() {
        return new AlbumsGalleryPickerFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = super.onCreateView(layoutInflater, container, savedInstanceState);

        mBucketMap = new HashMap<>();
        return result;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reloads on every resume so albums reflect media added or removed while the fragment was in
     * the background.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadImages();
    }

    @Override
    protected GalleryAdapter getAdapter() {
        return new ImagePickerAdapter(mList, getSpanCount());
    }

    private void myToggleSelection(int pos) {
        mAdapter.toggleSelection(pos);

        mAdapter.getSelectedItemCount();
    }

    /**
     * Appends the row id to the mode's base URI, so id 42 in IMAGE mode gives EXTERNAL_CONTENT_URI
     * followed by /42.
     */
    protected Uri getMediaItemContentUri(MediaContent mediaContent) {
        return Uri.parse(new StringBuilder(mDisplayMode.getContentUri().toString()).append("/").append(mediaContent.getId()).toString());
    }

    protected void deleteItem(Object object) {

    }

    protected void forwardItems(List<Object> objects) {

    }

    protected int getSpanCount() {
        return SPAN_COUNT;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        mDisplayMode = displayMode;
    }


    /**
     * Both collections are cleared first so that repeated resumes rebuild them instead of adding
     * duplicate albums.
     */
    protected void loadImages() {
        mBucketMap.clear();
        mList.clear();

        String[] projection = mDisplayMode.getProjection();
        Uri contentUri = mDisplayMode.getContentUri();
        Cursor cursor = getActivity().getContentResolver().query(contentUri,
                projection, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
        Log.i("ListingImages  query count=" + cursor.getCount());

        // An empty result skips the loop and showGallery, leaving both collections empty.
        if (cursor.moveToFirst()) {
            // Column indexes are looked up by name once, before the loop, rather than per row.
            int bucketColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int dateColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);


            String bucketAll;

            List<MediaContent> bucketAllList = new ArrayList<>();
            String bucket, date, data, id;

            // The all-files bucket is keyed by a localized string, so a real album with the same
            // display name would share its map entry.
            bucketAll = getString(R.string.all_files);
            do {
                // Get the field values
                bucket = cursor.getString(bucketColumn);
                date = cursor.getString(dateColumn);
                data = cursor.getString(dataColumn);
                id = cursor.getString(idColumn);

                List<MediaContent> bucketList = mBucketMap.get(bucket);
                MediaContent item = new MediaContent(id, data, bucket);
                // Runs only on the first row. It inserts the all-files entry at mList position 0,
                // using the newest item's id and path as its cover.
                if (!mBucketMap.containsKey(bucketAll)) {
                    mBucketMap.put(bucketAll, bucketAllList);
                    mList.add(new MediaContent(id, data, bucketAll));
                }

                // The first time a bucket name appears, its list is created and that row becomes
                // the album's entry in mList.
                if (bucketList == null) {
                    bucketList = new ArrayList<>();
                    mBucketMap.put(bucket, bucketList);

                    mList.add(item);
                }

                // Every row goes both into the all-files list and into its own bucket's list, so
                // the all-files album's size equals the row count.
                bucketAllList.add(item);
                bucketList.add(item);

                Log.i("ListingImages id =" + id
                        + " bucket=" + bucket
                        + "  date_taken=" + date
                        + " DATA: " + data);
            } while (cursor.moveToNext());

            showGallery();

        }

        cursor.close();
    }


    public class ImagePickerAdapter extends GalleryAdapter<MediaContent> {

        private BitmapManager manager = BitmapManager.instance();
        AppImageLoader imageLoader = AppImageLoader.getInstance();

        public ImagePickerAdapter(List items, int spanCount) {
            super(items, spanCount);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_gallery_album_view_holder, parent, false);
            AlbumViewHolder viewHolder = new AlbumViewHolder(view);
            makeImageViewSquare(parent, viewHolder);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final MediaContent item = getItem(position);
            holder.item = item;
            AlbumViewHolder viewHolder = (AlbumViewHolder) holder;
            viewHolder.imageView.setBackgroundColor(holder.imageView.getContext().getResources().getColor(R.color.transparent));

            setThumbnail(holder, item);

            // Position 0 is always the all-files entry built in loadImages, so only it gets the
            // files icon.
            if (position == 0) {
                viewHolder.icon.setImageResource(R.drawable.files);
            }
            viewHolder.title.setText(item.bucket);
            // The count comes from mBucketMap, not mList, because mList holds just one item per
            // album.
            viewHolder.size.setText(Integer.toString(getBucketSize(item)));

            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onItemClick(item);
                }
            });
        }

        private int getBucketSize(MediaContent item) {
            return mBucketMap.get(item.bucket).size();
        }

        /**
         * Assumes the hosting activity is a MediaPickerActivity. It hands over the current mode
         * and every item in the tapped album.
         */
        protected void onItemClick(MediaContent obj) {
            ((MediaPickerActivity) getActivity()).showItemPickerFragment(mDisplayMode, mBucketMap.get(obj.getBucket()));

        }

        /**
         * In IMAGE mode the path is loaded through the image loader with the shared options.
         * Otherwise a micro thumbnail is fetched by the numeric MediaStore id, so the id must
         * parse as a long.
         */
        @Override
        protected void setThumbnail(ViewHolder holder, MediaContent item) {
            if (mDisplayMode.equals(DisplayMode.IMAGE))
                imageLoader.displayImage(FileUtils.fixImagePath(item.getPath()), holder.imageView, GALLERY_IMAGE_OPTIONS);
            else
                holder.imageView.setImageBitmap(manager.getThumbnail(getActivity().getContentResolver(), Long.parseLong(item.getId()), MediaStore.Images.Thumbnails.MICRO_KIND, null, true));

        }

        /**
         * Adds the album icon, title and size views to the base holder. They are looked up once
         * per inflated view and reused on every rebind.
         */
        class AlbumViewHolder extends ViewHolder {

            public ImageView icon;
            public TextView title;
            public TextView size;

            public AlbumViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.album_icon);
                title = (TextView) itemView.findViewById(R.id.album_title);
                size = (TextView) itemView.findViewById(R.id.album_size);
            }
        }

    }

}
