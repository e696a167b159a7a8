/*
 * Shows the app's bundled wallpapers in a four-column grid. Each file under the "wallpaper" assets
 * folder is copied once into the wallpaper storage folder and shown by its file URI. Tapping a
 * tile returns that URI under KEY_RESULT_URI with RESULT_OK and finishes the activity. The
 * fragment is also an ActionMode callback built on the adapter's selection set, with forward and
 * delete items shown only while something is selected. If no assets are listed, no adapter is set
 * and the gallery message stays visible.
 */
package unique.packagename.features.wallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.ui.UIHelper;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class WallpaperGalleryFragment extends VippieFragment implements ActionMode.Callback {

    public static final String KEY_RESULT_URI = "key_result_uri";
    private MediaGalleryAdapter mAdapter;

    /**
     * Used together by the grid layout, the margin decoration and the tile-size calculation, so
     * all three agree on columns.
     */
    private static final int SPAN_COUNT = 4;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.wallpaper_gallery_fragment, null);

        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.gallery_recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), SPAN_COUNT));
        recyclerView.addItemDecoration(new MarginDecoration(getActivity()));
        TextView gallery_message = (TextView) contentView.findViewById(R.id.gallery_message);

        ArrayList<String> wallpapers = loadUris();
        // With no wallpapers, mAdapter stays null and the empty-gallery message is left showing.
        if (!wallpapers.isEmpty()) {
            mAdapter = new MediaGalleryAdapter(this, wallpapers);
            recyclerView.setAdapter(mAdapter);
            gallery_message.setVisibility(View.GONE);
        }
        return contentView;
    }

    /**
     * An IOException stops the loop, and the URIs collected so far are returned. For example, if
     * the third copy fails, two URIs are shown.
     */
    private ArrayList<String> loadUris(){
        ArrayList<String> wallpaperUris = new ArrayList<>();
        try {
            // Each asset is copied once to the wallpaper folder under external storage, where the
            // chat reads its background as a file.
            String[] list = getContext().getAssets().list("wallpaper");
            if (list != null) {
                for (String aList : list) {
                   wallpaperUris.add(getWallpaperGalleryPath(aList));
                }
            }
        } catch (IOException e) {
            Log.e("StorageUtils", e);
        }
        return wallpaperUris;
    }


    private String getWallpaperGalleryPath(String fileName) throws IOException {
        File file = new File(StorageUtils.getFolder("wallpaper") + fileName);
        if (!file.exists()) {
            StorageUtils.copyAssetToFile(getContext(), "wallpaper/" + fileName, file);
        }
        return Uri.fromFile(file).toString();
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.media_links_docs);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    /**
     * Relies on mAdapter being set, which happens only when wallpapers were found.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        int selectedCount = mAdapter.getSelectedItemCount();
        Log.d("MediaGalleryFragment onPrepareActionMode() selectedcount: " + selectedCount);
        menu.clear();
        // With nothing selected, the menu is left empty and false is returned.
        if (selectedCount > 0) {
            menu.add(Menu.NONE, MENU_ITEM_FORWARD, 1, "");
            setParamsForActionMenu(menu, MENU_ITEM_FORWARD, R.drawable.ic_forward);
            mode.setTitle(getString(R.string.gallery_selected, String.valueOf(selectedCount)));
            // Delete uses order 0 and forward uses order 1, so delete is placed before forward.
            menu.add(Menu.NONE, MENU_ITEM_DELETE, MENU_ITEM_DELETE, "");
            setParamsForActionMenu(menu, MENU_ITEM_DELETE, R.drawable.ic_delete_w);
            return true;
        }
        return false;
    }

    private static final int MENU_ITEM_DELETE = 0;
    private static final int MENU_ITEM_FORWARD = 1;

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    /**
     * Any item click ends the action mode. Only delete walks the selected items.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == MENU_ITEM_DELETE) {
            for (Object itemToDelete : mAdapter.getSelectedItems()) {
                deleteItem(itemToDelete);
            }
        }
        mode.finish();
        return true;
    }

    private MenuItem setParamsForActionMenu(Menu menu, int id, int drawableId) {
        MenuItem item = menu.findItem(id).setIcon(drawableId);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return item;
    }

    private void deleteItem(Object o) {}

    /**
     * Each tile gets half the margin above and below. Tiles in the first column (positions 0, 4, 8
     * …) get no side margin, and every other tile gets a full margin on its right.
     */
    static class MarginDecoration extends RecyclerView.ItemDecoration {
        private final int margin;

        private MarginDecoration(Context context) {
            margin = context.getResources().getDimensionPixelSize(R.dimen.recycler_margin);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildLayoutPosition(view);
            if (position % SPAN_COUNT == 0) {
                outRect.set(0, margin / 2, 0, margin / 2);
            } else {
                outRect.set(0, margin / 2, margin, margin / 2);
            }
        }
    }

    /**
     * Keeps the bound wallpaper URI string and the tile's views for reuse.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private String item;
        private View view;
        private ImageView imageView;
        private LinearLayout checkmark;

        private ViewHolder(View view) {
            super(view);
            this.view = view;
            imageView = (ImageView) view.findViewById(R.id.image);
            checkmark = (LinearLayout) view.findViewById(R.id.gallery_check_selection);
        }
    }

    static class MediaGalleryAdapter extends RecyclerView.Adapter<ViewHolder> {

        private final WallpaperGalleryFragment fragment;
        private List<String> mList;
        private float mTileSize;

        /**
         * Selected adapter positions; a position is present only while it is selected.
         */
        private SparseBooleanArray selectedItems;
        /**
         * True while at least one item is selected; it decides whether a tap toggles selection or
         * picks the wallpaper.
         */
        boolean mSelectionMode = false;

        private MediaGalleryAdapter(WallpaperGalleryFragment fragment, List<String> list) {
            this.fragment = fragment;
            mList = list;
            selectedItems = new SparseBooleanArray(mList.size());
            mTileSize = getRecyclerViewItemSize(fragment.getActivity(), SPAN_COUNT);
        }

        /**
         * Returns the tapped URI to the calling activity and closes the gallery.
         */
        private void onItemClick(String item) {
            Intent intent = new Intent();
            intent.putExtra(WallpaperGalleryFragment.KEY_RESULT_URI, Uri.parse(item));
            fragment.getActivity().setResult(Activity.RESULT_OK, intent);
            fragment.getActivity().finish();
        }

        private void setThumbnail(ViewHolder holder, String item) {
            AppImageLoader.getInstance().displayImage(item, holder.imageView);
        }

        /**
         * Tile side in dp: the screen width in dp, minus one margin between each pair of columns,
         * divided by the column count. For example, 1080px at density 3 is 360dp, and a 24px
         * margin is 8dp, giving (360 − 8×3)/4 = 84dp.
         */
        private float getRecyclerViewItemSize(Activity activity, int spanCount) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            float dpHeight = displayMetrics.widthPixels / activity.getResources().getDisplayMetrics().density;
            float padding = activity.getResources().getDimension(R.dimen.recycler_margin) / activity.getResources().getDisplayMetrics().density;
            return (dpHeight -  padding * (spanCount - 1)) / spanCount;
        }

        /**
         * Adds or removes the position, updates mSelectionMode and redraws only that tile.
         */
        private void toggleSelection(int position) {
            if (selectedItems.get(position, false)) {
                selectedItems.delete(position);
            } else {
                selectedItems.put(position, true);
            }

            mSelectionMode = (getSelectedItemCount() > 0);
            notifyItemChanged(position);
        }

        private int getSelectedItemCount() {
            return selectedItems.size();
        }

        /**
         * SparseBooleanArray keeps its keys sorted, so items come back in ascending position
         * order.
         */
        private List<String> getSelectedItems() {
            List<String> items = new ArrayList<>(selectedItems.size());
            for (int i = 0; i < selectedItems.size(); i++) {
                items.add(getItem(selectedItems.keyAt(i)));
            }
            return items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.image_search_web_thumbnail, parent, false);
            ViewHolder viewHolder = new ViewHolder(v);
            // The dp size is truncated to an int before conversion to pixels, e.g. 84.7dp is
            // treated as 84dp. Image and checkmark share the same square params.
            int dpAsPx = UIHelper.getDpAsPx(parent.getContext(), (int) mTileSize);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dpAsPx, dpAsPx);
            viewHolder.imageView.setLayoutParams(params);
            if (viewHolder.checkmark != null) {
                viewHolder.checkmark.setLayoutParams(params);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            holder.item = getItem(position);
            // The background is reset on every bind because holders are recycled.
            holder.imageView.setBackgroundColor(holder.imageView.getContext().getResources().getColor(R.color.transparent));
            setThumbnail(holder, holder.item);
            // Positions not present in the array read as false, so the checkmark is hidden.
            if (selectedItems.get(position)) {
                holder.checkmark.setVisibility(View.VISIBLE);
            } else {
                holder.checkmark.setVisibility(View.GONE);
            }
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSelectionMode) {
                        toggleSelection(position);
                    } else {
                        onItemClick(holder.item);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        private String getItem(int position) {
            return mList.get(position);
        }
    }
}
