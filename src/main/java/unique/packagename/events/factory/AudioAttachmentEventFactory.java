/*
 * Builds audio attachment event data, entries and tiny entries, and moves audio files through
 * download or upload before handing the event to the base factory chosen for it. Incoming events
 * download the file only when it is missing and either full content is requested or auto-download
 * is on. Outgoing events are handled by state: state 0 uploads the local temporary file, state -1
 * uploads participants for an existing source id, and other states make sure the file is present.
 * Failures are saved on the event, with the status code or upload result as the error.
 */
package unique.packagename.events.factory;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.parser.AudioAttachmentDataParser;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.entry.AudioAttachmentEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.tiny.entry.AudioTinyEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.util.StorageUtils;

class AudioAttachmentEventFactory extends SubEventFactory {

	/**
	 * One parser instance is shared by every instance of this factory through getParser.
	 */
	private static final AudioAttachmentDataParser NEW_INSTANCE_PARSER = new AudioAttachmentDataParser();

	AudioAttachmentEventFactory() {
		super();
	}

	@Override
	public EventData newData() {
		return new AudioAttachmentEventData();
	}

	@Override
	public EventData newData(Cursor cursor) {
		return new AudioAttachmentEventData(cursor);
	}

	@Override
	public EventData newData(EventData eventData) {
		return new AudioAttachmentEventData(eventData);
	}

	@Override
	public EventEntry getEntry() {
		return new AudioAttachmentEventEntry();
	}

	@Override
	public TinyEventEntry getTinyEventEntry() {
		return new AudioTinyEventEntry();
	}

	@Override
	public void dispatchIncomingEvent(Context context, final EventData eventData) {
		final AudioAttachmentEventData aaed = (AudioAttachmentEventData) eventData;

		File file = new File(aaed.getOrigPath());
		if (!file.exists()) {
			// A missing file is downloaded only when needed; if no download is wanted, the event
			// still goes to the base factory without the file.
			if (hasDownloadFullContent(aaed)) {
				int code = downloadFileFromServer(context, aaed);
				// Only status 200 lets dispatch continue; any other code is saved as the error and
				// the base factory is skipped.
				if (200 == code) {
				} else {
					aaed.saveWithError(context, Integer.toString(code));
					return;
				}
			}
		}

		getBaseFactory(aaed).dispatchIncomingEvent(context, eventData);
	}

	private boolean hasDownloadFullContent(AudioAttachmentEventData aaed) {
		if (aaed.hasDownloadFullContent()) {
			return true;
		}

		// Falls back to the user's automatic audio download setting, passed through
		// checkAutodownload.
		return checkAutodownload(VippieApplication.getSettings().hasDownloadAudioAutomatically());
	}

	@Override
	public void dispatchOutgoingEvent(Context context, EventData eventData) {
		ImageAttachmentEventData aaed = (ImageAttachmentEventData) eventData;

		switch (aaed.getState()) {
		case 0:
			if (TextUtils.isEmpty(aaed.getAttachmentSourceId())) {
				String sourceInfo = getBaseFactory(eventData).uploadToServer(context, aaed.getNumber(),
						aaed.getTempOrigPath(), aaed.getAttachmentContentType(), null, aaed);

				// A result longer than three characters is taken as the new source id, while a
				// shorter one such as "500" is saved as the error.
				if (sourceInfo.length() > 3) {
					aaed.setAttSourceId(sourceInfo);
					// The file is renamed to its final path and the temporary name is cleared
					// before saving, so a later state-0 pass sees a source id and goes straight to
					// sendMessage.
					StorageUtils.renameFile(aaed.getTempOrigPath(), aaed.getOrigPath());
					aaed.setTemporaryFilemame("");
					aaed.saveForProcessing(context);

					getBaseFactory(eventData).sendMessage(aaed, context);

				} else {
					aaed.saveWithError(context, sourceInfo);
				}

				return;
			}
			getBaseFactory(eventData).sendMessage(aaed, context);
			return;
		case -1: {
			if (TextUtils.isEmpty(aaed.getAttachmentSourceId())) {
				// With no source id yet, the event is reset to state 0 and saved, so that a later
				// pass uploads it.
				aaed.setState(0);
				aaed.saveForProcessing(context);
				return;
			}

			int res = getBaseFactory(eventData).uploadParticipantsToServer(context, aaed.getAttachmentSourceId(),
					aaed.getNumber());
			if (res == 200) {
				getBaseFactory(eventData).sendMessage(aaed, context);
			} else {
				aaed.saveWithError(context, String.valueOf(res));
			}
			return;
		}
		default:
			break;
		}

		// Other states only need the file locally; a missing file is downloaded first, and
		// dispatch continues only on status 200.
		File file = new File(aaed.getOrigPath());
		if (!file.exists()) {
			int code = downloadFileFromServer(context, aaed);
			if (200 == code) {
				getBaseFactory(eventData).dispatchOutgoingEvent(context, aaed);
			} else {
				aaed.saveWithError(context, Integer.toString(code));
			}
		} else {
			getBaseFactory(eventData).dispatchOutgoingEvent(context, aaed);
		}
	}

	@Override
	public ISipMessageEventParser getParser() {
		return NEW_INSTANCE_PARSER;
	}
}
