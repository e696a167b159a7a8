/*
 * Shows the codecs of one type as a drag-sortable list with an enable checkbox per row, and saves
 * the result when the screen is destroyed. startActivity passes the type name as an extra.
 * onCreate reads it and has CodecsLoader load every codec from CodecStorage in priority order,
 * keep only that type, and wrap them in a CodecSection that a SectionAdapter binds to the list.
 * Drops reorder the section and rewrite priorities on the shared Codec constants, checkboxes set
 * their enabled flag, and onDestroy stores every codec of both types.
 */
package unique.packagename.codec;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.widget.draglist.DragSortController;
import unique.packagename.widget.draglist.DragSortListView;

public class CodecActivity extends InnerActivity {

    @SuppressWarnings("unused")
    private static final String TAG = CodecActivity.class.getSimpleName();

    private CodecStorage mCodecStorage;

    private static final String CODECS_TYPE = "codecs_type";

    /**
     * Open the screen through this method: onCreate needs the extra to hold a TYPE name, because
     * valueOf rejects a missing or unknown one.
     */
    public static void startActivity(Context context, Codec.TYPE type) {
        Intent intent = new Intent(context, CodecActivity.class);
        intent.putExtra(CODECS_TYPE, type.name());
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.codecs_list);

        DragSortListView dslv = getListView();

        DragSortController controller = new SectionController(dslv);
        controller.setDragHandleId(R.id.codec_drag_handle);

        dslv.setFloatViewManager(controller);
        dslv.setOnTouchListener(controller);
        // The storage must exist before the loader runs, since loadCodecs reads through
        // mCodecStorage and commit later writes through the same instance.
        mCodecStorage = new CodecStorage();

        CodecsLoader loader = new CodecsLoader();
        Codec.TYPE type = Codec.TYPE.valueOf(this.getIntent().getStringExtra(CODECS_TYPE));
        loader.loadCodecs(type);

        switch (type) {
            case AUDIO:
                this.setTitle(R.string.settings_key_audio_codecs);
                break;
            case VIDEO:
                this.setTitle(R.string.settings_key_video_codecs);
                break;
        }
    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    class SectionController extends DragSortController {

        DragSortListView mDslv;

        public SectionController(DragSortListView dslv) {
            super(dslv, 0, 0, 0);
            setRemoveEnabled(false);
            mDslv = dslv;
        }

        @Override
        public int startDragPosition(MotionEvent ev) {
            // res is the row whose drag handle was hit. On a 900-pixel-wide list a touch at x=250
            // gives -1, while one at x=400 gives res.
            int res = super.dragHandleHitPosition(ev);
            int width = mDslv.getWidth();
            // Dragging starts only outside the left third of the row
            if ((int) ev.getX() > width / 3) {
                return res;
            }
            return -1;
        }
    }

    /**
     * Holds one type's codecs in display order, together with the priorities they had when loaded,
     * so priorities stay tied to list positions rather than to codecs.
     */
    static class CodecSection {

        private List<Codec> mCodecs;
        private int[] mCodecPriorities;

        public CodecSection(List<Codec> codecs) {
            mCodecs = codecs;

            storeInitialCodecPriorities();
        }

        private void storeInitialCodecPriorities() {
            mCodecPriorities = new int[mCodecs.size()];
            for (int i = 0; i < mCodecPriorities.length; i++) {
                mCodecPriorities[i] = mCodecs.get(i).getPriority();
            }
        }

        public int size() {
            return mCodecs.size();
        }

        private void updatePriorities() {
            for (int i = 0; i < mCodecPriorities.length; i++) {
                mCodecs.get(i).setPriority(mCodecPriorities[i]);
            }
        }

        /**
         * After the move, each position i gets back snapshot value i, so the moved codec takes the
         * priority of its new slot. Example: audio loaded as OPUS 1, G729 2, G722 3; moveCodec(0,
         * 2) gives G729 1, G722 2, OPUS 3. Codecs of the other type are untouched. from and to
         * must be valid indexes.
         */
        public void moveCodec(int from, int to) {
            mCodecs.add(to, mCodecs.remove(from));

            updatePriorities();
        }

        public Codec get(int position) {
            return mCodecs.get(position);
        }

        @Override
        public String toString() {
            return String.format("Section codecs:%d", mCodecs.size());
        }
    }

    /**
     * Feeds a CodecSection to the list instead of ArrayAdapter's own array, which stays empty
     * because the count and items are overridden. It also receives the list's drop events.
     */
    static class SectionAdapter extends ArrayAdapter<Codec> implements DragSortListView.DropListener{

        private CodecSection mSections;
        private LayoutInflater mInflater;
        private Context mContext;

        public SectionAdapter(Context context, CodecSection section) {
            super(context, R.layout.codecs_list_item);
            mContext = context;
            mSections = section;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void drop(int from, int to) {
            String.format("CodecsActivity drop %d->%d", from , to );
            if(from != to) {
                mSections.moveCodec(from, to);
                notifyDataSetChanged();
            }
        }
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Codec getItem(int position) {
            return mSections.get(position);
        }

        @Override
        public int getCount() {
            return mSections.size();
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            ViewHolder holder = null;

            // Recycled rows reuse the ViewHolder kept in their tag. New rows get a holder whose
            // checkbox listener is attached once.
            if (convertView != null) {
                v = convertView;
                holder = (ViewHolder)v.getTag();
            } else {
                holder = new ViewHolder();
                v = mInflater.inflate(R.layout.codecs_list_item, parent, false);
                holder.label = (TextView)v.findViewById(R.id.codec_name);
                holder.enabled = (CheckBox)v.findViewById(R.id.codec_enabled);
                holder.listener = new CodecCheckBoxListener();
                holder.enabled.setOnCheckedChangeListener(holder.listener);
                v.setTag(holder);
            }

            updateView(position, holder);
            return v;
        }

        private void updateView(int position, ViewHolder holder) {
            Codec codec = getItem(position);
            holder.label.setText(getCodecName(codec));

            // The listener is detached before setChecked and then reattached to the current codec.
            // This stops the check change caused by rebinding a recycled row from being written
            // into the codec that row showed before.
            holder.listener.setCodec(null);
            holder.enabled.setChecked(codec.isEnable());
            holder.listener.setCodec(codec);
        }

        private CharSequence getCodecName(Codec codec) {
            return mContext.getString(codec.getTitleId());
        }

        private static class ViewHolder {
            TextView label;
            CheckBox enabled;
            CodecCheckBoxListener listener;
        }

        static class CodecCheckBoxListener implements CompoundButton.OnCheckedChangeListener {

            private Codec mCodec;

            public void setCodec(Codec codec) {
                mCodec = codec;
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A null codec means the row is being rebound, so the change is ignored.
                if (mCodec != null) {
                    mCodec.setEnable(isChecked);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Saving happens only here, so edits reach preferences when the activity is destroyed.
        // Every Codec constant is written, not just this section.
        commit();

        super.onDestroy();
    }

    private void commit() {
        mCodecStorage.storeCodecs(this);
    }

    private DragSortListView getListView() {
        return (DragSortListView)findViewById(android.R.id.list);
    }

    class CodecsLoader {
        public void loadCodecs(Codec.TYPE type) {
            CodecSection sections = filterCodecs(type, mCodecStorage.loadSortedCodecs(CodecActivity.this));
            publishSections(sections);
        }

        /**
         * Keeps the input order, so the section starts out sorted by priority.
         */
        private CodecSection filterCodecs(Codec.TYPE type, List<Codec> codcs) {
            List<Codec> filteredCodcs = new ArrayList<Codec>(codcs.size());

            for (Codec codec : codcs) {
                if (codec.getType() == type) {
                    filteredCodcs.add(codec);
                }
            }
            return new CodecSection(filteredCodcs);
        }

        private void publishSections(CodecSection sections) {
            SectionAdapter adapter = new SectionAdapter(CodecActivity.this, sections);
            getListView().setAdapter(adapter);
        }
    }
}
