/*
 * Builds the rows of the search result list from FoundUser entries, choosing one of three layouts
 * by a type fixed at construction. Each row reuses its child views through a ViewHolder stored as
 * the view's tag. It fills a first and a second text line and then sets an avatar. A user flagged
 * as having a file gets a thumbnail read from the temp folder under its login, and any other user
 * gets the image loader's default for its name. setEntries replaces the entries list by reference
 * and clearAdapter empties it in place.
 */
package unique.packagename.features.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.StringUtils;
import unique.packagename.util.imageloader.AppImageLoader;

class SearchListAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private ArrayList<FoundUser> mEntries;
    /**
     * Set once in the constructor; getView switches on it for every row, and any value other than
     * 1, 2 or 3 falls back to the mail layout.
     */
    private int adapterType;

    static final int TYPE_VIPPIE_ID = 1;
    private static final int TYPE_PHONE_NO = 2;
    private static final int TYPE_MAIL = 3;
    /**
     * Taken from a shared instance and used both for loaded thumbnails and for the default avatar.
     */
    private AppImageLoader imageLoader;

    public SearchListAdapter(Context context, int type) {
        adapterType = type;
        mLayoutInflater = LayoutInflater.from(context);
        imageLoader = AppImageLoader.getInstance();
    }

    public void setEntries(ArrayList<FoundUser> entries) {
        mEntries = entries;
    }

    /**
     * Returns 0 until setEntries is called, so the list does not ask getItem or getView for rows
     * while mEntries is null.
     */
    public int getCount() {
        if (mEntries != null)
            return mEntries.size();
        else
            return 0;
    }

    public Object getItem(int position) {
        return mEntries.get(position);
    }

    /**
     * Every row reports id 0, so click listeners must rely on the position, as the fragment's
     * listener does.
     */
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Empties the caller's list object in place and notifies only if a list was ever set; with a
     * null list getCount already returns 0.
     */
    public void clearAdapter() {
        if (mEntries != null) {
            mEntries.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with no parent, so the ListView supplies the row's layout parameters when
            // it attaches it.
            convertView = mLayoutInflater.inflate(R.layout.search_list_row, null);
            viewHolder = new ViewHolder();
            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.search_row_avatar);
            viewHolder.firstRow = (TextView) convertView.findViewById(R.id.search_first_row);
            viewHolder.secondRow = (TextView) convertView.findViewById(R.id.search_second_row);
            // Keeping the holder in the tag lets a recycled row skip the three findViewById
            // lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        FoundUser foundUser = mEntries.get(position);

        // The fragment builds this adapter with type 1, so its rows take the user-name layout.
        switch (adapterType) {
            case TYPE_VIPPIE_ID:
                return getVippieIDView(mEntries.get(position), convertView, viewHolder);
            case TYPE_PHONE_NO:
                return getPhoneNumberView(foundUser, convertView, viewHolder);
            case TYPE_MAIL:
                return getMailView(foundUser, convertView, viewHolder);
            default:
                return getMailView(foundUser, convertView, viewHolder);
        }
    }

    private View getMailView(FoundUser foundUser, View convertView, ViewHolder viewHolder) {
        // The email goes on the second line first; a name goes on the first line, and otherwise
        // the chain below may overwrite the second line.
        viewHolder.secondRow.setText(foundUser.getEmail());

        // The parts are joined with a space, so empty first and last names give " ", which is
        // blank after trimming and moves on to the next choice; the other two layouts use the same
        // test.
        String fName = foundUser.getFirstName() + " " + foundUser.getLastName();
        if (!StringUtils.isNullOrEmptyWhenTrimmed(fName)) {
            viewHolder.firstRow.setText(fName);
            viewHolder.firstRow.setVisibility(View.VISIBLE);
        } else if (!StringUtils.isNullOrEmpty(foundUser.getPhoneNumber())) {
            viewHolder.secondRow.setText(foundUser.getPhoneNumber());
            viewHolder.secondRow.setVisibility(View.VISIBLE);
        } else if (!StringUtils.isNullOrEmpty(foundUser.getEmail())) {
            viewHolder.secondRow.setText(foundUser.getEmail());
            viewHolder.secondRow.setVisibility(View.VISIBLE);
        } else {
            viewHolder.secondRow.setText(foundUser.getCountry());
            viewHolder.secondRow.setVisibility(View.VISIBLE);
        }

        if (foundUser.isFileExist()) {
            loadAvatarIfFound(foundUser.getLogin(), viewHolder.avatar, fName);
        } else {
            resetAvatarToDefault(viewHolder.avatar, fName);
        }
        return convertView;
    }

    private View getPhoneNumberView(FoundUser foundUser, View convertView, ViewHolder viewHolder) {
        // The phone number heads the row; the second line takes the first available of full name,
        // phone number, email and country, tested in that order.
        viewHolder.firstRow.setText(foundUser.getPhoneNumber());

        String fName = foundUser.getFirstName() + " " + foundUser.getLastName();
        if (!StringUtils.isNullOrEmptyWhenTrimmed(fName)) {
            viewHolder.secondRow.setText(fName);
            viewHolder.secondRow.setVisibility(View.VISIBLE);
        } else if (!StringUtils.isNullOrEmpty(foundUser.getPhoneNumber())) {
            viewHolder.secondRow.setText(foundUser.getPhoneNumber());
            viewHolder.secondRow.setVisibility(View.VISIBLE);
        } else if (!StringUtils.isNullOrEmpty(foundUser.getEmail())) {
            viewHolder.secondRow.setText(foundUser.getEmail());
            viewHolder.secondRow.setVisibility(View.VISIBLE);
        } else {
            viewHolder.secondRow.setText(foundUser.getCountry());
            viewHolder.secondRow.setVisibility(View.VISIBLE);
        }

        if (foundUser.isFileExist()) {
            loadAvatarIfFound(foundUser.getLogin(), viewHolder.avatar, fName);
        } else {
            resetAvatarToDefault(viewHolder.avatar, fName);
        }
        return convertView;
    }

    private View getVippieIDView(FoundUser foundUser, View convertView, ViewHolder viewHolder) {

        // The user name always heads the row and is made visible each time, because recycled rows
        // keep whatever state they had.
        viewHolder.firstRow.setText(foundUser.getUserName());
        viewHolder.firstRow.setVisibility(View.VISIBLE);

        String fName = foundUser.getFirstName() + " " + foundUser.getLastName();
        // Same fallback order as the phone layout: for example, a user with blank names, no phone
        // number and an email shows that email on the second line.
        if (!StringUtils.isNullOrEmptyWhenTrimmed(fName)) {
            viewHolder.secondRow.setText(fName);
            viewHolder.secondRow.setVisibility(View.VISIBLE);
        } else if (!StringUtils.isNullOrEmpty(foundUser.getPhoneNumber())) {
            viewHolder.secondRow.setText(foundUser.getPhoneNumber());
            viewHolder.secondRow.setVisibility(View.VISIBLE);
        } else if (!StringUtils.isNullOrEmpty(foundUser.getEmail())) {
            viewHolder.secondRow.setText(foundUser.getEmail());
            viewHolder.secondRow.setVisibility(View.VISIBLE);
        } else {
            viewHolder.secondRow.setText(foundUser.getCountry());
            viewHolder.secondRow.setVisibility(View.VISIBLE);
        }

        // Only users marked as having a file try the disk thumbnail; the rest get the default
        // avatar at once.
        if (foundUser.isFileExist()) {
            loadAvatarIfFound(foundUser.getLogin(), viewHolder.avatar, fName);
        } else {
            resetAvatarToDefault(viewHolder.avatar, fName);
        }

        return convertView;
    }

    private void loadAvatarIfFound(String avatarId, ImageView avatar, String fName) {
        // An empty login gives no file name, so no load is tried.
        if (!TextUtils.isEmpty(avatarId)) {
            loadAvatar(avatarId, avatar, fName);
        }
    }

    private void loadAvatar(String avatarId, ImageView iv, String fName) {
        try {
            // The path is the temp folder plus the login and "_thumbnail.jpg"; the login is the
            // same id UserSearch hands to the avatar manager for temp thumbnails.
            String pathName = StorageUtils.getFolder("temp/") + avatarId + "_thumbnail.jpg";
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(pathName));
            Bitmap bitmap;
            try {
                // The stream is closed in finally whether or not decoding throws; a close error is
                // ignored because the bitmap has already been read.
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            // A file that does not decode returns null and leaves the avatar view unchanged.
            if (bitmap != null) {
                iv.setImageBitmap(bitmap);
                // The decoded bitmap is shown at once, and the path and name are also passed to
                // the image loader.
                imageLoader.displayPhoto(pathName, iv, fName);
            }
        } catch (FileNotFoundException e) {
            // A missing file falls back to the default avatar; the next redraw, such as one after
            // an avatar download, reads the path again.
            resetAvatarToDefault(iv, fName);
            e.printStackTrace();
        }
    }

    private void resetAvatarToDefault(ImageView iv, String fName) {
        // Gives the image loader an empty path together with the name, leaving the choice of
        // placeholder to the loader.
        imageLoader.displayPhoto("", iv, fName);

    }

    /**
     * Holds the three child views of one inflated row, kept in that row's tag.
     */
    static class ViewHolder {
        private ImageView avatar;
        private TextView firstRow;
        private TextView secondRow;
    }
}
