/*
 * Common contract for caches that must release their state when they are discarded.
 */
package unique.packagename.events.entry.cache;

public interface IEntryCache {

	void destroy();

}
