/*
 * Builds contact card event data and entries, and makes sure a card's photo is uploaded or present
 * on disk before the event goes to its base factory. Incoming cards with no photo id, or whose
 * photo file already exists, pass straight through; otherwise the photo is fetched synchronously
 * first. Outgoing cards are handled by state: -2 goes straight to base dispatch, -1 uploads
 * participants for an existing photo id, 0 uploads a temporary photo and sends, and other states
 * follow the incoming photo rules. Non-200 results are saved on the event as errors.
 */
package unique.packagename.events.factory;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;

import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.ContactVCardDataParser;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.entry.ContactVCardEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.tiny.entry.ContactVCardTinyEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.util.StorageUtils;

public class ContactVCardEventFactory extends SubEventFactory {

	/**
	 * One parser instance is shared by every instance of this factory through getParser.
	 */
	private static final ContactVCardDataParser NEW_INSTANCE_PARSER = new ContactVCardDataParser();

	public ContactVCardEventFactory() {
		super();
	}

	@Override
	public EventData newData() {
		return new ContactVCardEventData();
	}

	@Override
	public EventData newData(Cursor cursor) {
		return new ContactVCardEventData(cursor);
	}

	@Override
	public EventData newData(EventData eventData) {
		return new ContactVCardEventData(eventData);
	}

	@Override
	public EventEntry getEntry() {
		return new ContactVCardEventEntry();
	}

	@Override
	public TinyEventEntry getTinyEventEntry() {
		return new ContactVCardTinyEventEntry();
	}

	@Override
	public ISipMessageEventParser getParser() {
		return NEW_INSTANCE_PARSER;
	}

	@Override
	public void dispatchIncomingEvent(Context context, EventData eventData) {
		ContactVCardEventData cved = (ContactVCardEventData) eventData;

		// A card without a photo id has nothing to fetch.
		if (TextUtils.isEmpty(cved.getPhotoId())) {
			getBaseFactory(cved).dispatchIncomingEvent(context, eventData);
			return;
		}

		// If a file already exists at the photo path, no fetch is made.
		File possibleEmptyDir = new File(cved.getPhotoPath());
		if (possibleEmptyDir.exists()) {
			getBaseFactory(cved).dispatchIncomingEvent(context, eventData);
			return;
		}

		int ret = downloadPhoto(context, cved);
		if (200 == ret) {
			getBaseFactory(cved).dispatchIncomingEvent(context, eventData);
		} else {
			eventData.saveWithError(context, Integer.toString(ret));
		}
	}

	/**
	 * Downloads the original photo to the photo path synchronously, adds the bytes received to the
	 * event's transferred count, and returns the result's status code, where 200 counts as
	 * success.
	 */
	private int downloadPhoto(Context context, ContactVCardEventData cved) {
		AttachmentDownloader att = new AttachmentDownloader(context, AttachmentDownloader.Type.ORIG,
				cved.getPhotoPath(), cved.getPhotoId(), null);
		AttachmentDownloader.Result res = att.runInSyncMode();

		cved.setTransferredBytes(cved.getTransferredBytes() + res.size);

		return res.statusCode;
	}

	@Override
	public void dispatchOutgoingEvent(Context context, EventData eventData) {
		ContactVCardEventData cved = (ContactVCardEventData) eventData;

		switch (cved.getState()) {
		case -2:
			getBaseFactory(cved).dispatchOutgoingEvent(context, cved);
			return;
		// With no photo id yet, the card is reset to state 0 and saved, so that a later pass
		// uploads the temporary photo.
		case -1: {
			if (TextUtils.isEmpty(cved.getPhotoId())) {
				cved.setState(0);
				cved.saveForProcessing(context);
				return;
			}
			int res = getBaseFactory(cved).uploadParticipantsToServer(context, cved.getPhotoId(), cved.getNumber());
			if (res == 200) {
				getBaseFactory(cved).sendMessage(cved, context);
			} else {
				cved.saveWithError(context, String.valueOf(res));
			}
			return;
		}
		case 0: {
			// Nothing is uploaded when there is no temporary photo, or when a photo id already
			// exists from an earlier upload.
			if (TextUtils.isEmpty(cved.getPhotoTempId()) || !TextUtils.isEmpty(cved.getPhotoId())) {
				getBaseFactory(cved).sendMessage(cved, context);
				return;
			}

			String sourceInfo = getBaseFactory(cved).uploadToServer(context, cved.getNumber(), cved.getPhotoTempPath(),
					cved.getPhotoContentType(), null, cved);

			// A result longer than three characters becomes the photo id, while a shorter one such
			// as "404" is saved as the error.
			if (sourceInfo.length() > 3) {
				// The temporary id is replaced by the returned id, the temporary file is moved to
				// the final photo path, and the temporary id is cleared, so a retry in state 0
				// goes straight to sendMessage.
				cved.replaceTempPhotoId(sourceInfo);
				cved.setPhotoId(sourceInfo);
				StorageUtils.renameFile(cved.getPhotoTempPath(), cved.getPhotoPath());
				cved.setPhotoTempId("");
				cved.saveForProcessing(context);

				getBaseFactory(cved).sendMessage(cved, context);

			} else {
				cved.saveWithError(context, sourceInfo);
			}

			return;
		}
		default:
			break;
		}

		if (TextUtils.isEmpty(cved.getPhotoId())) {
			getBaseFactory(cved).dispatchOutgoingEvent(context, eventData);
			return;
		}

		// In states other than -2, -1 and 0, a missing photo is downloaded before dispatch, and
		// only status 200 continues.
		File possibleEmptyDir = new File(cved.getPhotoPath());
		if (!possibleEmptyDir.exists()) {
			int ret = downloadPhoto(context, cved);
			if (200 == ret) {
				getBaseFactory(cved).dispatchOutgoingEvent(context, eventData);
			} else {
				cved.saveWithError(context, Integer.toString(ret));
			}
		} else {
			// When the photo file already exists, the event is dispatched without a download.
			getBaseFactory(cved).dispatchOutgoingEvent(context, eventData);
		}
	}

}
