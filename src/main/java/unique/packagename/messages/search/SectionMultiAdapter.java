/*
 * Joins several flat adapters into one expandable list, with one group per adapter and a
 * HeaderData title above its rows. Adapters, headers and optional fixed view types are stored
 * under the header's type key. Lookups by group position use the position itself as that key, so
 * the keys are expected to run from 0 to n-1 with no gaps. A shared observer relays each child
 * adapter's changes as changes of the whole list, and changeCursor routes a new cursor to the
 * cursor adapter under a given key.
 */
package unique.packagename.messages.search;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import unique.packagename.R;

public class SectionMultiAdapter extends BaseExpandableListAdapter {

    private SparseArray<BaseAdapter> mAdapters;
    private CascadeDataSetObserver dataSetObserver;
    private SparseArray<HeaderData> mHeaders;
    /**
     * A fixed child view type per key, or -1 to ask the child adapter for each row.
     */
    private SparseIntArray mViewTypes;

    public SectionMultiAdapter() {
        mAdapters = new SparseArray<>();
        mViewTypes = new SparseIntArray();
        mHeaders = new SparseArray<>();
        dataSetObserver = new CascadeDataSetObserver();
    }

    public void addAdapter(HeaderData headerData, BaseAdapter adapter) {
        addAdapter(headerData, adapter, -1);
    }


    /**
     * Registering the shared observer here is what makes later cursor swaps in a child adapter
     * refresh the whole list.
     */
    public void addAdapter(HeaderData headerData, BaseAdapter adapter, int type) {
        int key = headerData.getType();
        mHeaders.put(key, headerData);
        mViewTypes.put(key, type);
        mAdapters.put(key, adapter);
        adapter.registerDataSetObserver(dataSetObserver);
    }

    public BaseAdapter getAdapter(int type) {
        return mAdapters.get(type);
    }

    @Override
    public int getGroupCount() {
        // One group per stored adapter, empty ones included; getGroupView hides those rather than
        // removing them.
        return mAdapters.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The position is read directly as the key.
        BaseAdapter ad = mAdapters.get(groupPosition);
        return ad.getCount();
    }

    @Override
    public HeaderData getGroup(int groupPosition) {
        return mHeaders.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        HeaderData headerData = getGroup(groupPosition);
        BaseAdapter ad = mAdapters.get(headerData.getType());
        return ad.getItem(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        BaseAdapter ad = mAdapters.get(getGroup(groupPosition).getType());
        return ad.getItemId(childPosition);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Every group is expanded each time its header is drawn, so no section stays collapsed.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // A section with no rows gets a zero-height view, so its header vanishes; otherwise the
        // title from its HeaderData is shown. A fresh view is inflated on every call.
        if (mAdapters.get(getGroup(groupPosition).getType()).getCount() != 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_list_header_row,null);
            TextView textHeader = (TextView) view.findViewById(R.id.text_header);
            textHeader.setText(getGroup(groupPosition).getTitleResId());
            convertView = view;
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.zero_height_view,null);
            convertView = view;
        }

        ((ExpandableListView) parent).expandGroup(groupPosition);
        return convertView;

    }


    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // Delegates to the child adapter and passes convertView through; getChildType keeps the
        // recycled views within matching types.
        View view = mAdapters.get(mHeaders.get(groupPosition).getType()).getView(childPosition, convertView, parent);
        return view;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every row is selectable, so the fragment's child click listener receives each tap.
        return true;
    }

    @Override
    public int getChildTypeCount() {
        // Sums the view type counts of all child adapters; here too, indexes 0 to size-1 are read
        // as keys.
        int childTypeCount = 0;
        for (int i = 0; i < mAdapters.size(); i++) {
            childTypeCount += mAdapters.get(i).getViewTypeCount();
        }
        return childTypeCount;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // A fixed type set in addAdapter wins, and -1, the default of the two-argument addAdapter,
        // defers to the child adapter's type for that row. For example, contacts were added with
        // 5, so every contact row reports 5.
        if (mViewTypes.get(getGroup(groupPosition).getType()) != -1) {
            return mViewTypes.get(getGroup(groupPosition).getType());
        }
        BaseAdapter ad = mAdapters.get(getGroup(groupPosition).getType());
        return ad.getItemViewType(childPosition);
    }

    /**
     * Forwards each child adapter's change or invalidation to this adapter's own observers, so the
     * expandable list redraws all sections.
     */
    class CascadeDataSetObserver extends DataSetObserver {

        private CascadeDataSetObserver() {
        }

        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    }

    /**
     * The loader id serves as the key, which works because section loader ids equal header types;
     * a missing key or an adapter that is not a CursorAdapter is ignored.
     */
    public void changeCursor(int loaderId, Cursor cursor) {
        BaseAdapter ba = mAdapters.get(loaderId);
        if (ba instanceof CursorAdapter) {
            ((CursorAdapter) ba).changeCursor(cursor);
        }
    }

}
