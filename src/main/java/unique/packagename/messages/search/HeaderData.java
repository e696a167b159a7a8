/*
 * Holds a section header's type key and its title string resource; SectionMultiAdapter stores each
 * section under that type.
 */
package unique.packagename.messages.search;

public class HeaderData {
    private int titleResId;
    private int type;

    public HeaderData(int type, int titleResId) {
        this.titleResId = titleResId;
        this.type = type;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getType() {
        return type;
    }
}
