/*
 * Declares how rows from an events cursor are matched to EventEntry renderers. A (mimeType,
 * subType) pair selects an entry, and the count and index methods give a list adapter its
 * view-type numbering. ViewMode supplies the font-size dimension for photo initials.
 */
package unique.packagename.events.entry;

import android.database.Cursor;
import android.support.annotation.DimenRes;

import java.util.Collection;

import unique.packagename.R;

public interface IEntryTypeProvider {

    /**
     * COMMON and IN_THREAD use the big initial font size, and STARRED uses the small one.
     */
    public enum ViewMode {
        COMMON(R.dimen.initial_font_size_big),
        IN_THREAD(R.dimen.initial_font_size_big),
        STARRED(R.dimen.initial_font_size_small);

        public final int getPhotoInitialFontSizeDimen() {
            return photoInitialFontSizeDimen;
        }

        @DimenRes
        private int photoInitialFontSizeDimen;

        private ViewMode(@DimenRes int photoInitialFontSizeDimen) {
            this.photoInitialFontSizeDimen = photoInitialFontSizeDimen;
        }
    }

    public Collection<EventEntry> getEventTypeMap();

    public EventEntry getEntryByType(Integer mimeType, Integer subType);

    public int getViewTypeCount();

    /**
     * The index must fall below getViewTypeCount() for the adapter to use it as a view type.
     */
    public int getIndexOfType(Integer mimeType, Integer subType, Cursor cursor);

    public ViewMode getViewMode();

}
