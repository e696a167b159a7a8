/*
 * Keeps in memory the latest Progress for each event id, plus the set of event ids whose progress
 * bar should animate.
 */
package unique.packagename.events.entry;

import java.util.HashMap;
import java.util.HashSet;

import unique.packagename.attachement.Progress;
import unique.packagename.events.entry.cache.IProgressEntryCache;

public class ProgressEntryCache implements IProgressEntryCache{
	
	private HashMap<Long, Progress> progressMap= new HashMap<Long, Progress>();
	private HashSet<Long> animateProgressBarSet= new HashSet<Long>();	
		
	@Override
	public void setProgress(Progress p) {
		// Keyed by the event id the Progress carries, so a newer Progress for the same event
		// replaces the earlier one.
		progressMap.put(p.getEventId(), p);		
	}

	@Override
	public Progress getProgress(long eventId) {
		// Returns null for an event id with no stored progress or one already deleted.
		Progress p = progressMap.get(eventId);					
		return p;
	}

	@Override
	public void deleteProgress(long eventId) {
		progressMap.remove(eventId);
	}

	@Override
	public void updateAnimateProgressBar(long eventId, boolean shouldAnimate) {
		if(shouldAnimate){
			// Adding or removing an id twice changes nothing, since the set holds each id at most
			// once.
			animateProgressBarSet.add(eventId);
		}else{
			animateProgressBarSet.remove(eventId);
		}
	}
	
	@Override
	public boolean hasAnimateProgressBar(long eventId) {
		return animateProgressBarSet.contains(eventId);
	}
	
	@Override
	public void destroy() {
		
	}
}
