/*
 * Shows a grid with one image per distinct emoticon icon, and passes the tapped entry to a
 * listener if one is registered. The entries are read from EmotIcons.getEmotIcons() once, when the
 * adapter is built as a field, which happens before any constructor calls init. init inflates the
 * content layout into this view and hooks up the grid. Subclasses may supply another layout
 * through getContentLayoutId, but it must hold a GridView with id grid_emot_icons.
 */
package unique.packagename.messages.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashSet;

import unique.packagename.R;
import unique.packagename.messages.EmotIcons;

public class EmotIconsPicker extends RelativeLayout {

	private GridView mEmotsGrid;
	/**
	 * Field initializers run before the constructor bodies, so the adapter exists by the time init
	 * attaches it, even in edit mode.
	 */
	private EmotsAdapter mAdapter = new EmotsAdapter();

	private IEmotIconPickedListener mListener;

	public interface IEmotIconPickedListener {
		public void onEmotIconPicked(EmotIcons.Entry iconEntry);
	}

	public EmotIconsPicker(Context context) {
		super(context);
		init();
	}

	public EmotIconsPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EmotIconsPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {

		// In the layout editor nothing is inflated, so mEmotsGrid stays null and no click handling
		// is set up.
		if (isInEditMode()) {
			return;
		}

		// With this view as the root, the inflated children are attached here and the returned
		// view is this layout itself.
		View content = LayoutInflater.from(getContext()).inflate(getContentLayoutId(), this);
		mEmotsGrid = (GridView) content.findViewById(R.id.grid_emot_icons);
		mEmotsGrid.setAdapter(mAdapter);

		mEmotsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EmotIcons.Entry iconEntry = (EmotIcons.Entry) mAdapter.getItem(position);
				// The field is copied once, so the null check and the call see the same listener.
				IEmotIconPickedListener listener = mListener;
				if (listener != null) {
					listener.onEmotIconPicked(iconEntry);
				}
			}
		});
	}

	public void setEmotIconPickedListener(IEmotIconPickedListener listener) {
		mListener = listener;
	}

	/**
	 * Called from init while the object is being constructed, so an override runs before the
	 * subclass's own fields are set.
	 */
	protected int getContentLayoutId() {
		return R.layout.messages_emot_icons_picker;
	}

	class EmotsAdapter extends BaseAdapter {

		private EmotIcons.Entry[] mEmotIcons;

		public EmotsAdapter() {
			mEmotIcons = filterDuplicates(EmotIcons.getEmotIcons());
		}

		/**
		 * Keeps the first entry for each icon resource id and keeps the input order, so entries
		 * whose ids are A, B, A become A, B.
		 */
		private EmotIcons.Entry[] filterDuplicates(EmotIcons.Entry[] emotIcons) {

			HashSet<Integer> addedIcons = new HashSet<Integer>();
			ArrayList<EmotIcons.Entry> distinctIcons = new ArrayList<EmotIcons.Entry>();

			for (EmotIcons.Entry icon : emotIcons) {
				Integer resId = icon.iconResId();
				if (!addedIcons.contains(resId)) {
					addedIcons.add(resId);
					distinctIcons.add(icon);
				}
			}

			EmotIcons.Entry[] filtered = new EmotIcons.Entry[distinctIcons.size()];
			distinctIcons.toArray(filtered);

			return filtered;
		}

		@Override
		public int getCount() {
			return mEmotIcons.length;
		}

		@Override
		public Object getItem(int position) {
			return mEmotIcons[position];
		}

		@Override
		public long getItemId(int position) {
			// Every cell reports the same id, so the grid cannot tell cells apart by id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView view;
			// A recycled cell is assumed to be an ImageView made by this method.
			if (convertView != null) {
				view = (ImageView) convertView;
			} else {
				view = new ImageView(getContext());
			}

			EmotIcons.Entry entry = (EmotIcons.Entry) getItem(position);
			view.setImageResource(entry.iconResId());

			return view;
		}
	}
}
