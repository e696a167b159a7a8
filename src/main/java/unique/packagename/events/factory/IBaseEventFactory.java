/*
 * The calls the attachment factories make into a base factory: upload a file, add a recipient to
 * an uploaded file, and send the message that carries the attachment.
 */
package unique.packagename.events.factory;

import android.content.Context;

import unique.packagename.events.data.EventData;

/**
 * Factory of a base event type (message or group chat) that the attachment factories hand their
 * events to for sending and uploading.
 */
public interface IBaseEventFactory extends IEventFactory {

	/**
	 * Sends the event as a message; the attachment factories call it once the source id is known.
	 */
	void sendMessage(EventData data, Context context);

	/**
	 * Uploads a file for the given number; returns the new attachment source id, or the status
	 * code as a string when the upload failed.
	 */
	String uploadToServer(Context context, String number, String origFile, String contentType,
			String thumbFile, EventData data);

	/**
	 * Registers the given number as a participant of an already uploaded attachment; returns the
	 * HTTP status code.
	 */
	int uploadParticipantsToServer(Context context, String attachmentSourceId, String number);
}
