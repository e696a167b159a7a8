/*
 * Shows a data usage figure in a list row, either a message count or a message size, fixed by the
 * mode given to the constructor. newView takes the holder that inflateWrappedView put on the view
 * and adds the value TextView to it. bindView runs the base binding and then writes the count or
 * the formatted size into that TextView.
 */
package unique.packagename.events.entry;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.StorageUtils;

public class MessageDataUsageEventEntry extends EventEntry {

    public static final int MODE_MESSAGES_COUNT = 0;
    public static final int MODE_MESSAGES_SIZE = 1;
    /**
     * Any value other than MODE_MESSAGES_COUNT, not just MODE_MESSAGES_SIZE, makes bindView show
     * the size.
     */
    private int mMode = MODE_MESSAGES_COUNT;

    public MessageDataUsageEventEntry(int mode) {
        mMode = mode;
    }

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache cache) {
        return new ViewHolder(cache);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor c, IEntryTypeProvider.ViewMode viewMode, IEntryCache cache) {

        View v = inflateWrappedView(inflater, parent, c, R.layout.data_usage_list_row, viewMode, cache);
        // Expects the view from inflateWrappedView to carry this class's ViewHolder as its tag; a
        // different holder type would fail this cast.
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.dataUsage = (TextView) v.findViewById(R.id.data_usage_value);

        return v;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor, EventsSearchQuery searchQuery, IEntryCache cache) {
        super.bindView(view, context, cursor, searchQuery, cache);
        ViewHolder holder = (ViewHolder) view.getTag();

        if (mMode == MODE_MESSAGES_COUNT) {
            setCount(holder, cursor);
        } else {
            setSize(holder, cursor);
        }
    }

    private void setCount(ViewHolder holder, Cursor cursor) {
        // When the cursor has no column named count, getColumnIndex returns -1 and the text is
        // left as it was.
        int countColIndex = cursor.getColumnIndex("count");
        if (countColIndex >= 0) {
            int count = cursor.getInt(countColIndex);
            holder.dataUsage.setText(String.valueOf(count));
        }
    }

    private void setSize(ViewHolder holder, Cursor cursor) {
        // column 25 holds the message size in bytes
        long size = cursor.getLong(25);
        holder.dataUsage.setText(StorageUtils.humanReadableByteCount(size, true));
    }

    public static class ViewHolder extends EventEntry.ViewHolder {

        public TextView dataUsage;

        public ViewHolder(IEntryCache cache) {
            super(cache);
        }
    }
}
