/*
 * Builds a map from list positions to cursor positions. buildSections walks every row once, adds a
 * header slot wherever the group column's value changes, and records each row's cursor position.
 * Every adapter method then translates its list position through this map before calling
 * CursorAdapter. The map is rebuilt on a cursor swap and on a data change, so it follows the
 * current cursor.
 */
package unique.packagename.util;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * CursorAdapter that puts a header row before each run of rows sharing the value of the group
 * column. Headers have view type 0 and rows view type 1; a header's item is the cursor at the first
 * row of its section, and its text is getGroupCustomFormat of its group value, shown in the header
 * layout's android:id/text1.
 * Headers cannot be clicked.
 */
public abstract class SectionCursorAdapter extends CursorAdapter {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;

	private final LayoutInflater mInflater;
	private final int mHeaderLayout;
	private final int mGroupColumn;

	/** Group value of each header, by list position. */
	private final SparseArray<Object> mHeaders = new SparseArray<Object>();
	/** Cursor position of each list position; -1 at headers. */
	private int[] mCursorPositions = new int[0];

	public SectionCursorAdapter(Context context, Cursor cursor, int headerLayout, int groupColumn) {
		super(context, cursor, 0);
		mInflater = LayoutInflater.from(context);
		mHeaderLayout = headerLayout;
		mGroupColumn = groupColumn;
		// Built here because a cursor given to the constructor never goes through swapCursor.
		buildSections();
	}

	/**
	 * The header text for a group value.
	 */
	public String getGroupCustomFormat(Object group) {
		return String.valueOf(group);
	}

	private void buildSections() {
		mHeaders.clear();
		Cursor cursor = getCursor();
		if (cursor == null || cursor.isClosed()) {
			mCursorPositions = new int[0];
			return;
		}
		int count = cursor.getCount();
		// Sized for the worst case, where every row starts a new group, then trimmed. E.g. groups
		// A, A, B give [-1, 0, 1, -1, 2], with headers at list positions 0 and 3.
		int[] positions = new int[count * 2];
		int listPosition = 0;
		String previousGroup = null;
		for (int i = 0; i < count; i++) {
			cursor.moveToPosition(i);
			String group = cursor.getString(mGroupColumn);
			// The first row always opens a section, even when its group is null. Null matches
			// null, so consecutive null rows share one header.
			if (i == 0 || (group == null ? previousGroup != null : !group.equals(previousGroup))) {
				mHeaders.put(listPosition, group);
				positions[listPosition++] = -1;
			}
			positions[listPosition++] = i;
			previousGroup = group;
		}
		mCursorPositions = new int[listPosition];
		System.arraycopy(positions, 0, mCursorPositions, 0, listPosition);
	}

	private boolean isHeader(int position) {
		return mCursorPositions[position] < 0;
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		Cursor old = super.swapCursor(newCursor);
		buildSections();
		return old;
	}

	@Override
	public void notifyDataSetChanged() {
		// Rebuilt before notifying, so observers that call getCount see the new section layout.
		buildSections();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// No cursor means no rows and no headers.
		return getCursor() == null ? 0 : mCursorPositions.length;
	}

	@Override
	public Object getItem(int position) {
		if (isHeader(position)) {
			// A header is always followed by the first row of its section, so position + 1 is in
			// range and gives that row.
			return super.getItem(mCursorPositions[position + 1]);
		}
		return super.getItem(mCursorPositions[position]);
	}

	@Override
	public long getItemId(int position) {
		if (isHeader(position)) {
			// Headers get negative ids that differ from each other: -1 for the first header, -2
			// for the second, and so on.
			return -1 - mHeaders.indexOfKey(position);
		}
		return super.getItemId(mCursorPositions[position]);
	}

	@Override
	public int getItemViewType(int position) {
		return isHeader(position) ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isHeader(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isHeader(position)) {
			return super.getView(mCursorPositions[position], convertView, parent);
		}
		// The list recycles views by view type, so a convertView at a header position is a header
		// view inflated from mHeaderLayout.
		View header = convertView != null ? convertView : mInflater.inflate(mHeaderLayout, parent, false);
		TextView text = (TextView) header.findViewById(android.R.id.text1);
		if (text != null) {
			text.setText(getGroupCustomFormat(mHeaders.get(position)));
		}
		return header;
	}
}
