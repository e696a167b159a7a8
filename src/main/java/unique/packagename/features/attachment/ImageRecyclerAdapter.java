/*
 * Shows the picked attachments as square thumbnails followed by one add cell, capped at
 * MAX_ITEMS_COUNT cells in total. Taps go to the activity's listener: onItem with the position for
 * a thumbnail, onAdd for the add cell.
 */
package unique.packagename.features.attachment;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.ui.UIHelper;
import unique.packagename.util.imageloader.AppImageLoader;

public class ImageRecyclerAdapter extends RecyclerView.Adapter<ImageRecyclerAdapter.ViewHolder> {
    public static final int MAX_ITEMS_COUNT = 10;
    private static final int ADD_ONE_FOR_PLUS = 1;
    private MultiAttachmentsActivity.IOnOptionClicked mItemClickListener;
    private final float mImageWidth;
    private ArrayList<MultiAttachmentModel> attachmentPathsList;

    /**
     * Provide a reference to the type of views you're using
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public String path;

        public ViewHolder(View v) {
            super(v);
            imageView = (ImageView) v.findViewById(R.id.image);
        }
    }

    public void swapList(ArrayList<MultiAttachmentModel> list){
        this.attachmentPathsList = list;
        this.notifyDataSetChanged();
    }

    /**
     * Initialize the dataset of the Adapter.
     *
     */
    public ImageRecyclerAdapter(ArrayList<MultiAttachmentModel> attachmentsPathsList, float imageWidth , MultiAttachmentsActivity.IOnOptionClicked onItemClickListener) {
        this.attachmentPathsList = attachmentsPathsList;
        this.mItemClickListener = onItemClickListener;
        this.mImageWidth = imageWidth;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ImageRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.multi_attachment_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        // mImageWidth is taken as dp and converted to pixels, and using it for both sides makes
        // every cell square.
        int imageSizeInPx = UIHelper.getDpAsPx(parent.getContext(), (int) mImageWidth);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSizeInPx, imageSizeInPx);
        vh.imageView.setLayoutParams(params);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Positions past the list are the add cell, which getItemCount allows only while the list
        // is below the cap.
        if (position < attachmentPathsList.size()) {
            final AppImageLoader loader = AppImageLoader.getInstance();
            // Holders are recycled, so the add cell's framed background is cleared before a
            // thumbnail is shown.
            holder.imageView.setBackgroundColor(ContextCompat.getColor(holder.imageView.getContext(),R.color.transparent));
            loader.displayImage(attachmentPathsList.get(position).getFullPath().getPath(), holder.imageView);

            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is captured at bind time. A list change goes through swapList,
                    // whose full notify rebinds every cell.
                    mItemClickListener.onItem(position);
                }
            });

        } else {
            holder.imageView.setImageResource(R.drawable.btn_pick_1);
            holder.imageView.setBackgroundResource(R.drawable.frame_rounded_black_white_bg);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mItemClickListener.onAdd();
                }
            });
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        int numberOfItems = attachmentPathsList.size() + ADD_ONE_FOR_PLUS;
        // Adds one cell for add and caps the total. 4 items give 5 cells, and 9 give 10. 10 or
        // more also give 10 cells that are all thumbnails, so the add cell goes away and items
        // past the tenth are not shown.
        return numberOfItems >= MAX_ITEMS_COUNT ? MAX_ITEMS_COUNT : numberOfItems;
    }





}
