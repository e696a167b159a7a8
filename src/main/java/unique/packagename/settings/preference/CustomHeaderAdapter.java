/*
 * ArrayAdapter that draws settings headers in a row layout chosen by the caller. A row view is
 * inflated once, and its icon, title and summary views are cached in a holder kept as the view's
 * tag. Each getView then refills those views from the header at that position, setting visibility
 * every time, because recycled rows keep the state of the header they showed before.
 */
package unique.packagename.settings.preference;

import android.content.Context;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter of the settings header list, drawing each header in the given row layout: the row holds
 * android:id/title and may hold android:id/summary and android:id/icon, as the platform's own header
 * rows do. A header without summary hides the summary line.
 */
public class CustomHeaderAdapter extends ArrayAdapter<PreferenceActivity.Header> {

    /**
     * Caches the three lookups per row view, so findViewById runs only when a row is inflated. The
     * icon and summary may be null.
     */
    private static class HeaderViewHolder {
        ImageView icon;
        TextView title;
        TextView summary;
    }

    private final LayoutInflater mInflater;
    private final int mLayoutResId;
    private final boolean mRemoveIconIfEmpty;

    /**
     * @param removeIconIfEmpty when true a header without icon gives its icon room to the title;
     *                          otherwise the empty icon keeps its place so titles line up
     */
    public CustomHeaderAdapter(Context context, List<PreferenceActivity.Header> headers, int layoutResId,
                               boolean removeIconIfEmpty) {
        // The base gets resource 0 because getView is overridden and never uses the base's own
        // layout.
        super(context, 0, headers);
        mInflater = LayoutInflater.from(context);
        mLayoutResId = layoutResId;
        mRemoveIconIfEmpty = removeIconIfEmpty;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        HeaderViewHolder holder;
        // A recycled view is expected to have been inflated here, since only such views carry this
        // holder as their tag.
        if (convertView == null) {
            view = mInflater.inflate(mLayoutResId, parent, false);
            holder = new HeaderViewHolder();
            holder.icon = (ImageView) view.findViewById(android.R.id.icon);
            holder.title = (TextView) view.findViewById(android.R.id.title);
            holder.summary = (TextView) view.findViewById(android.R.id.summary);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (HeaderViewHolder) view.getTag();
        }

        PreferenceActivity.Header header = getItem(position);
        if (holder.icon != null) {
            // iconRes 0 means the header has no icon; it is hidden only when removeIconIfEmpty is
            // set.
            if (header.iconRes == 0 && mRemoveIconIfEmpty) {
                holder.icon.setVisibility(View.GONE);
            } else {
                // Set back to VISIBLE because this row may have been hidden for an earlier header.
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(header.iconRes);
            }
        }
        // The title view is required: a layout without android:id/title leaves holder.title null
        // and this call throws.
        holder.title.setText(header.getTitle(getContext().getResources()));
        if (holder.summary != null) {
            // The header resolves its summary from a resource id or from its text.
            CharSequence summary = header.getSummary(getContext().getResources());
            if (TextUtils.isEmpty(summary)) {
                holder.summary.setVisibility(View.GONE);
            } else {
                holder.summary.setVisibility(View.VISIBLE);
                holder.summary.setText(summary);
            }
        }
        return view;
    }
}
