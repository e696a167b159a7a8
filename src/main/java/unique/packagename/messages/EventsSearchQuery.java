/*
 * Holds the text of an event search plus optional style and background-color resource ids. The ids
 * are fixed at construction, while the text is set afterwards through the setter.
 */
package unique.packagename.messages;

import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;

public class EventsSearchQuery {

    /**
     * Stays null until setTextSearchQuery is called.
     */
    private String textSearchQuery;
    private Integer styleTextId;
    private Integer colorBackgroundId;

    /**
     * Either id may be null, and the getters return whatever was passed in here unchanged.
     */
    public EventsSearchQuery(@Nullable @StyleRes Integer styleTextId, @Nullable @ColorRes Integer colorBackgroundId) {
        this.styleTextId = styleTextId;
        this.colorBackgroundId = colorBackgroundId;
    }

    public String getTextSearchQuery() {
        return textSearchQuery;
    }

    public void setTextSearchQuery(String textSearchQuery) {
        this.textSearchQuery = textSearchQuery;
    }

    public Integer getStyleId() {
        return styleTextId;
    }

    public Integer getColorBackgroundId() {
        return colorBackgroundId;
    }
}
