/*
 * Adds per-event-id transfer progress records and a per-id flag for whether a progress bar
 * animates.
 */
package unique.packagename.events.entry.cache;

import unique.packagename.attachement.Progress;

public interface IProgressEntryCache extends IEntryCache {

	Progress getProgress(long id);

	boolean hasAnimateProgressBar(long id);

	void setProgress(Progress progress);

	void deleteProgress(long id);

	void updateAnimateProgressBar(long id, boolean b);

}
