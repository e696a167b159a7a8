/*
 * Keeps one process-wide record of video file ids, shared through getInstance, and posts a
 * ContactVideoSeenChange on the default EventBus whenever an id's seen state flips. Empty ids and
 * unchanged states are ignored, so no event is posted for them.
 */
package com.jalvatra.contacts;

import android.text.TextUtils;

import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;

public class ContactVideoSeenHashSet {

	/**
	 * Holds the ids marked unseen; any id absent from the set reads as seen.
	 */
	private HashSet<String> seenVideoFileIdsSet = new HashSet<String>();

	private static ContactVideoSeenHashSet instance;

	public static ContactVideoSeenHashSet getInstance() {
		if (ContactVideoSeenHashSet.instance == null) {
			ContactVideoSeenHashSet.instance = new ContactVideoSeenHashSet();
		}
		return ContactVideoSeenHashSet.instance;
	}

	private ContactVideoSeenHashSet() {
	}

	public void setVideoSeenAndPublish(String fileId, boolean seen){
		if (TextUtils.isEmpty(fileId)){
			return;
		}

		// The event is posted after the set is updated, so subscribers that query at once see the
		// new state.
		if (isVideoSeen(fileId) != seen){
			if (seen){
				this.seenVideoFileIdsSet.remove(fileId);
			} else {
				this.seenVideoFileIdsSet.add(fileId);
			}

			publish(fileId);
		}
	}

	public boolean isVideoSeen(String fileId) {
		return !seenVideoFileIdsSet.contains(fileId);
	}

	public void publish(String fileId){
		ContactVideoSeenChange contactVideoSeenChange = new ContactVideoSeenChange(fileId);
		EventBus.getDefault().post(contactVideoSeenChange);
	}
}
