/*
 * Maps an entry type to a compact reply renderer and reports how many view types exist.
 */
package unique.packagename.events.tiny.entry;

public interface ITinyEntryTypeProvider {

	public abstract TinyEventEntry getEntryByType(Integer entryType);
	
	public abstract int getViewTypeCount();
}
