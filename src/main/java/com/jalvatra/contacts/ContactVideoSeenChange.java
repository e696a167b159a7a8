/*
 * Event posted by ContactVideoSeenHashSet, naming the video file id whose seen state has changed.
 */
package com.jalvatra.contacts;

public class ContactVideoSeenChange {
	private String filleId = "";

	public ContactVideoSeenChange(String filleId) {
		this.filleId = filleId;
	}

	public String getFilleId() {
		return filleId;
	}
}
