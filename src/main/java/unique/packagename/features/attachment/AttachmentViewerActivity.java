/*
 * addExtraDataToIntent stores the conversation (number, event type, pay flag) and the tapped
 * event, and onCreate starts a CursorLoader whose query depends on that type. onLoadFinished
 * builds or refreshes the adapter and puts the pager on the tapped event once; after that it only
 * keeps the page in range. The title follows the page that is shown. Progress events are taken
 * only between onStart and onStop and passed to the adapter, which tells whether a redraw is
 * needed.
 */
package unique.packagename.features.attachment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateFormat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Date;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.attachement.Progress;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;

/**
 * Full-screen pager over every image and video of one conversation, opened on the attachment the
 * user tapped. Pages are drawn by AttachmentViewerCursorAdapter, which also starts the download of
 * full-size content; download progress arrives through EventBus.
 */
public class AttachmentViewerActivity extends VippieActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String EXTRA_EVENT_ID = "attachment_viewer_event_id";
    private static final String EXTRA_NUMBER = "attachment_viewer_number";
    private static final String EXTRA_TYPE = "attachment_viewer_type";
    private static final String EXTRA_PAY = "attachment_viewer_pay";

    private static final int ATTACHMENTS_LOADER = 0;
    /**
     * Both queries keep the rows of subtypes 2 and 3 for one number, sorted by timestamp. A chat
     * adds the pay flag as a further filter.
     */
    private static final String SELECTION = "number=? AND subtype in (2,3)";
    private static final String SELECTION_CHAT = SELECTION + " AND pay=?";

    private ViewPager mPager;
    private AttachmentViewerCursorAdapter mAdapter;
    private long mEventId;
    /**
     * Set after the first load, so later reloads keep the user's page instead of jumping back to
     * the tapped event.
     */
    private boolean mPositioned = false;

    /**
     * Puts what the viewer needs to find the conversation's attachments and the one to start on.
     */
    public static void addExtraDataToIntent(Intent intent, EventData data) {
        intent.putExtra(EXTRA_EVENT_ID, data.getId());
        intent.putExtra(EXTRA_NUMBER, data.getNumber());
        intent.putExtra(EXTRA_TYPE, data.getType());
        intent.putExtra(EXTRA_PAY, data.isPay());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attachment_viewer);
        // This is -1 when the extra is missing; findRow then finds no row and the pager starts on
        // the first attachment.
        mEventId = getIntent().getLongExtra(EXTRA_EVENT_ID, -1);
        // No query can be built without a number, so the viewer closes at once.
        if (TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_NUMBER))) {
            finish();
            return;
        }

        mPager = (ViewPager) findViewById(R.id.attachment_viewer_pager);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle(position);
            }
        });
        getSupportLoaderManager().initLoader(ATTACHMENTS_LOADER, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop so progress is handled only while the activity is visible and the bus
        // holds no stopped activity.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressChanged(Progress progress) {
        // The adapter returns true only when the progress concerns content it shows, so other
        // progress causes no redraw.
        if (mAdapter != null && mAdapter.onProgressChanged(progress)) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Intent intent = getIntent();
        String number = intent.getStringExtra(EXTRA_NUMBER);
        // Type 4 reads the group chat table without the pay filter. Any other type, including a
        // missing extra that defaults to 3, reads the message table and filters on pay as "1" or
        // "0".
        if (intent.getIntExtra(EXTRA_TYPE, 3) == 4) {
            return new CursorLoader(this, EventsContract.GroupChat.CONTENT_URI, EventsContract.DataColumns.PROJECTION,
                    SELECTION, new String[]{number}, "timestamp");
        }
        Uri uri = EventsContract.Message.CONTENT_URI;
        String pay = intent.getBooleanExtra(EXTRA_PAY, false) ? "1" : "0";
        return new CursorLoader(this, uri, EventsContract.DataColumns.PROJECTION, SELECTION_CHAT,
                new String[]{number, pay}, "timestamp");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A conversation without attachment rows leaves nothing to show, so the viewer closes.
        if (cursor == null || cursor.getCount() == 0) {
            finish();
            return;
        }
        // Read before the cursor is swapped, because the swap can change the page count.
        int current = mPager.getCurrentItem();
        if (mAdapter == null) {
            mAdapter = new AttachmentViewerCursorAdapter(this, cursor);
            mPager.setAdapter(mAdapter);
        } else {
            mAdapter.swapCursor(cursor);
            mAdapter.notifyDataSetChanged();
        }

        if (!mPositioned) {
            mPositioned = true;
            // The adapter repeats the rows five times; starting in the middle copy lets the user
            // swipe both ways.
            int start = mAdapter.getCursorCount() * 2 + findRow(cursor, mEventId);
            // With 4 rows and the tapped event in row 1, the pager opens on item 9. The false
            // turns off the scroll animation.
            mPager.setCurrentItem(start, false);
            showTitle(start);
        } else {
            // A smaller cursor can leave the old index past the end, so it is clamped; for
            // example, page 19 with 15 pages left becomes page 14.
            mPager.setCurrentItem(Math.min(current, mAdapter.getCount() - 1), false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The pages hold the cursor's rows until the activity is gone; nothing to release here.
    }

    private static int findRow(Cursor cursor, long eventId) {
        // moveToPosition returns false past the last row, which ends the scan.
        for (int row = 0; cursor.moveToPosition(row); row++) {
            if (cursor.getLong(EventsContract.DataColumns.ID_CURSOR_INDEX) == eventId) {
                return row;
            }
        }
        // An id that is not in the result falls back to the first row.
        return 0;
    }

    private void showTitle(int position) {
        // The page listener can call this before the first load, so a missing adapter or row just
        // leaves the title unchanged.
        EventData data = mAdapter != null ? mAdapter.getDataFromPosition(position) : null;
        if (data == null || getSupportActionBar() == null) {
            return;
        }
        // An incoming item is titled with the sender's display name, or the number when there is
        // no name; the user's own items get gc_me_text. The subtitle joins the device's date and
        // time formats.
        String name = TextUtils.isEmpty(data.getDisplayName()) ? data.getNumber() : data.getDisplayName();
        getSupportActionBar().setTitle(data.isIncoming() ? name : getString(R.string.gc_me_text));
        getSupportActionBar().setSubtitle(DateFormat.getDateFormat(this).format(new Date(data.getTimestamp()))
                + " " + DateFormat.getTimeFormat(this).format(new Date(data.getTimestamp())));
    }
}
