/*
 * Delegates rows to EventEntry objects chosen from cursor columns 6 and 7, while
 * SectionCursorAdapter adds header rows whose groups are formatted as dates. Each entry gets the
 * shared adapter cache when a view is created and its own cache on bind and select. View type 0 is
 * reserved for headers, so entry types are shifted up by one. Progress updates go to the cache of
 * the entry that matches the progress's type and subtype.
 */
package unique.packagename.events.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.R;
import unique.packagename.attachement.Progress;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.cache.AdapterScopeCache;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.events.entry.cache.IProgressEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.SectionCursorAdapter;

public class EventsWithSectionAdapter extends SectionCursorAdapter {

    private IEntryTypeProvider mEntryProvider;
    private IEntryCache mAdapterCache;
    /**
     * Only entries whose initCache returns non-null get a cache. Bind and select calls for any
     * other entry pass null, and onProgressChanged returns false for them.
     */
    private Map<EventEntry, IEntryCache> mCacheForEntryMap = new HashMap<EventEntry, IEntryCache>();
    private LayoutInflater mLayoutInflater;
    /**
     * Formats header groups with the full month name, a two-digit day and a four-digit year in the
     * default locale.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM dd, yyyy");
    private final EventsSearchQuery mSearchQuery;
    /**
     * Passed to the row's entry on every newView, so an entry sees a new value only after another
     * view of its type is created.
     */
    private EventEntry.OnClickReplayListener onClickReplayListener;

    public EventsWithSectionAdapter(final Context context, IEntryTypeProvider entryProvider) {
        this(context, entryProvider, null);
    }

    public EventsWithSectionAdapter(final Context context, IEntryTypeProvider entryProvider, final EventsSearchQuery searchQuery) {
        super(context, null, R.layout.header_section_row, 9);
        mAdapterCache = new AdapterScopeCache();
        mEntryProvider = entryProvider;
        mSearchQuery = searchQuery;
        for (EventEntry entry : mEntryProvider.getEventTypeMap()) {
            IEntryCache cache = entry.initCache();
            if (cache != null) {
                mCacheForEntryMap.put(entry, cache);
            }
        }
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
    	final EventEntry eventEntry = mEntryProvider.getEntryByType(cursor.getInt(6),
                cursor.getInt(7));
    	eventEntry.setOnClickReplayListener(onClickReplayListener);
    	
        return eventEntry.newView(mLayoutInflater, parent, cursor, mEntryProvider.getViewMode(), mAdapterCache);
    }
    
    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final EventEntry entry = mEntryProvider.getEntryByType(cursor.getInt(6),
                        cursor.getInt(7));
        entry.bindView(view, context, cursor, mSearchQuery, mCacheForEntryMap.get(entry));
    }

    public void onItemSelected(final int position, final View view, Activity activity) {
        final Cursor cursor = (Cursor) getItem(position);
        final EventEntry entry = mEntryProvider.getEntryByType(cursor.getInt(6),
                        cursor.getInt(7));
        entry.onItemClick(view, activity, mCacheForEntryMap.get(entry));
    }

    private int getItemViewType(final Cursor cursor) {
        return mEntryProvider.getIndexOfType(cursor.getInt(6),
                        cursor.getInt(7), cursor);
    }

    /**
     * The group arrives as a string of epoch milliseconds. A non-numeric string makes parseLong
     * throw NumberFormatException, and a null group gives null.
     */
    @Override
    public String getGroupCustomFormat(final Object group) {
        if (group != null) {
            long timestamp = Long.parseLong((String) group);
            return dateFormatter.format(timestamp);
        }
        return null;
    }

    @Override
    public int getItemViewType(final int position) {
        // The superclass reports 0 for header rows. Entry rows shift the provider's index up by
        // one, so provider index 2 becomes type 3 and never collides with headers.
        if (super.getItemViewType(position) == 0) {
            return 0;
        }
        return getItemViewType((Cursor) getItem(position)) + 1;
    }

    @Override
    public int getViewTypeCount() {
        // Adds one extra type for the header row.
        return mEntryProvider.getViewTypeCount() + 1;
    }

    public void destroy() {
        for (IEntryCache cache : mCacheForEntryMap.values()) {
            cache.destroy();
        }
        mAdapterCache.destroy();
    }

	public void setOnClickReplayListener(EventEntry.OnClickReplayListener onClickReplayListener) {
		this.onClickReplayListener = onClickReplayListener;
	}

	/**
	 * Returns true once the matching entry's cache accepts the progress. Returns false when that
	 * entry has no cache or its cache does not track progress.
	 */
	public boolean onProgressChanged(Progress progress) {
		IEntryCache cache = mCacheForEntryMap.get(mEntryProvider.getEntryByType(progress.getEventType(), progress.getEventSubType()));
		if(cache instanceof IProgressEntryCache){
			((IProgressEntryCache)cache).setProgress(progress);
			return true;
		}else{
			return false;
		}
	}

}
