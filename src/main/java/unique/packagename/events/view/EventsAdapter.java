/*
 * Adapts an events cursor to list rows by delegating each row to an EventEntry chosen from the
 * integers in cursor columns 6 and 7. The adapter starts with no cursor. It owns one shared
 * adapter-scope cache, which is handed to every newView. It also owns one cache for each entry
 * type that asks for one, handed to that entry's bind, click and select calls. destroy releases
 * all of these caches.
 */
package unique.packagename.events.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.cache.AdapterScopeCache;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;

public class EventsAdapter extends CursorAdapter {

    private IEntryTypeProvider mEntryProvider;
    private IEntryCache mAdapterCache;
    /**
     * Filled once in the constructor. An entry whose initCache returns null has no key here, so
     * calls for it receive a null cache. A lookup succeeds only when getEntryByType returns an
     * entry equal to one iterated from getEventTypeMap.
     */
    private Map<EventEntry, IEntryCache> mCacheForEntryMap = new HashMap<EventEntry, IEntryCache>();
    private LayoutInflater mLayoutInflater;
    /**
     * Null when the adapter is built with the two-argument constructor; it is passed to every
     * bindView either way.
     */
    private final EventsSearchQuery mSearchQuery;

    public EventsAdapter(final Context context, IEntryTypeProvider entryProvider) {
        this(context, entryProvider, null);
    }

    public EventsAdapter(final Context context, IEntryTypeProvider entryProvider, final EventsSearchQuery searchQuery) {
        // Passes no cursor and flags 0, so the cursor must be supplied later and neither
        // auto-requery nor a content observer is registered.
        super(context, null, 0);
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
        return mEntryProvider.getEntryByType(cursor.getInt(6),
                        cursor.getInt(7))
                        .newView(mLayoutInflater, parent, cursor, mEntryProvider.getViewMode(), mAdapterCache);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final EventEntry entry = mEntryProvider.getEntryByType(cursor.getInt(6),
                        cursor.getInt(7));
        entry.bindView(view, context, cursor, mSearchQuery, mCacheForEntryMap.get(entry));
    }

    public void onItemClick(final int position, final View view, Activity activity) {
        final Cursor cursor = (Cursor) getItem(position);
        final EventEntry entry = mEntryProvider.getEntryByType(cursor.getInt(6),
                        cursor.getInt(7));
        entry.onItemClick(view, activity, mCacheForEntryMap.get(entry));
    }
    
    public void onItemSelected(final int position, final View view, Activity activity) {
        final Cursor cursor = (Cursor) getItem(position);
        final EventEntry entry = mEntryProvider.getEntryByType(cursor.getInt(6),
                        cursor.getInt(7));
        entry.onItemSelected(view, activity, mCacheForEntryMap.get(entry));
    }

    private int getItemViewType(final Cursor cursor) {
        // The provider also receives the whole cursor, so the type may depend on more than the two
        // columns. Android adapters require the result to lie between 0 and getViewTypeCount()
        // minus 1.
        return mEntryProvider.getIndexOfType(cursor.getInt(6),
                        cursor.getInt(7), cursor);
    }

    @Override
    public int getItemViewType(final int position) {
        return getItemViewType((Cursor) getItem(position));
    }

    @Override
    public int getViewTypeCount() {
        return mEntryProvider.getViewTypeCount();
    }

    /**
     * Call once the adapter is no longer used; it destroys every per-entry cache first and then
     * the shared adapter cache.
     */
    public void destroy() {
        for (IEntryCache cache : mCacheForEntryMap.values()) {
            cache.destroy();
        }
        mAdapterCache.destroy();
    }
}
