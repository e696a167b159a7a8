/*
 * Pages through the picked attachments, showing images in a crop view with cropping turned off and
 * videos in a VideoView that starts playing at once. A media controller is attached to each video
 * only after its player is prepared. The one last shown by a tap is kept in lastUsedControler, so
 * building another page or calling disableMediaController can hide it. Each page is tagged with
 * TAG plus its position so a caller can find it and pass it to reloadCurrentItem.
 */
package unique.packagename.features.attachment;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.isseiaoki.simplecropview.CropImageView;

import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.util.imageloader.AppImageLoader;

public class ImagePagerAdapter extends PagerAdapter {

    public static final String TAG = "PagerAdapterItem";
    private ArrayList<MultiAttachmentModel> attachmentPathsList;
    private final LayoutInflater inflater;
    private final Context context;
    private MyMediaControler lastUsedControler;

    ImagePagerAdapter(Context context, ArrayList<MultiAttachmentModel> attachmentPathsList) {
        this.attachmentPathsList = attachmentPathsList;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public int getCount() {
        return this.attachmentPathsList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View contentView;
        // Hides a controller left visible by another page before this page is built.
        if(lastUsedControler != null) {
            lastUsedControler.hide();
        }
        // type 2 is an image attachment
        if(attachmentPathsList.get(position).getType() == 2){
            contentView = inflater.inflate(R.layout.multi_attachment_pager_image_item, container, false);
            CropImageView cimg = (CropImageView) contentView.findViewById(R.id.image);
            cimg.setCropEnabled(false);
            cimg.setCropMode(CropImageView.CropMode.RATIO_FREE);
            AppImageLoader.getInstance().displayImage(attachmentPathsList.get(position).getFullPath().getPath(), cimg);
        } else {
            contentView = inflater.inflate(R.layout.multi_attachment_pager_video_item, container, false);
            final VideoView videoView = (VideoView) contentView.findViewById(R.id.video);
            videoView.setVideoPath(attachmentPathsList.get(position).getFullPath().getPath());

            // Seeks 100 ms in and starts playback at once. The view is drawn on top until
            // onPrepared sets it back.
            videoView.seekTo(100);
            videoView.setZOrderOnTop(true);
            videoView.start();
            videoView.requestFocus();
            videoView.performClick();

            final View page = contentView;
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    final MyMediaControler mController =  new MyMediaControler(context);
                    videoView.setZOrderOnTop(false);

                    mController.setMediaPlayer(videoView);
                    mController.hide();
                    videoView.setMediaController(mController);


                    // A tap restarts the video from the beginning, shows this page's controller
                    // and records it as the one to hide later.
                    page.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            videoView.seekTo(0);
                            mController.showController();
                            lastUsedControler = mController;
                        }
                    });
                }
            });
        }
        container.addView(contentView);
        contentView.setTag(TAG + String.valueOf(position));
        return contentView;
    }

    public void swapList(ArrayList<MultiAttachmentModel> list){
        this.attachmentPathsList = list;
        // Because getItemPosition returns POSITION_NONE, this notify rebuilds every live page from
        // the new list.
        this.notifyDataSetChanged();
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
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void reloadCurrentItem(View contentView, int position) {
        AppImageLoader loader = AppImageLoader.getInstance();
        CropImageView cimg = (CropImageView) contentView.findViewById(R.id.image);
        final String path = attachmentPathsList.get(position).getFullPath().getPath();
        // Evicts the cached bitmap first, so a file rewritten at the same path is decoded again
        // instead of served from cache. The view must be an image page, since it looks up the crop
        // view.
        AppImageLoader.getInstance().removeFromCache(path);
        loader.displayImage(path, cimg);
    }

    public void disableMediaController() {
        if(lastUsedControler != null) {
            lastUsedControler.hide();
        }
    }
}
