/*
 * Supplies the data, row and parser objects of file events and drives them through sending and
 * receiving. Outgoing events are switched on their state. One value passes straight to the base
 * factory. Another uploads the file, or only sends the message once a source id exists. A third
 * adds the recipient to an already uploaded file. Any other state, like an incoming event, first
 * makes sure the file is on disk when it is wanted. The base factory from getBaseFactory does the
 * network and message work.
 */
package unique.packagename.events.factory;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.jalvatra.util.Log;

import java.io.File;
import java.io.IOException;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.data.parser.FileDataParser;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.FileEventEntry;
import unique.packagename.events.tiny.entry.FileTinyEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.util.StorageUtils;

/**
 * Handles shared documents. An outgoing file starts as a content URI (data4); it is copied into
 * the attachments folder, uploaded, and then kept under its source id. Received files are fetched
 * only when asked for or when the file auto-download setting allows it.
 */
class FileEventFactory extends SubEventFactory {

	private static final String TAG = "FileEventFactory";

	/**
	 * The same parser instance is returned on every getParser call.
	 */
	private static final FileDataParser NEW_INSTANCE_PARSER = new FileDataParser();

	@Override
	public EventData newData() {
		return new FileEventData();
	}

	@Override
	public EventData newData(Cursor c) {
		return new FileEventData(c);
	}

	@Override
	public EventData newData(EventData from) {
		return new FileEventData(from);
	}

	@Override
	public EventEntry getEntry() {
		return new FileEventEntry();
	}

	@Override
	public TinyEventEntry getTinyEventEntry() {
		return new FileTinyEventEntry();
	}

	@Override
	public ISipMessageEventParser getParser() {
		return NEW_INSTANCE_PARSER;
	}

	@Override
	public void dispatchIncomingEvent(Context context, EventData data) {
		FileEventData fdata = (FileEventData) data;
		// A failed download leaves the event saved with its error and not dispatched.
		if (fetchIfWanted(context, fdata)) {
			getBaseFactory(fdata).dispatchIncomingEvent(context, fdata);
		}
	}

	@Override
	public void dispatchOutgoingEvent(Context context, EventData data) {
		FileEventData fdata = (FileEventData) data;

		switch (fdata.getState()) {
		case -2:
			getBaseFactory(fdata).dispatchOutgoingEvent(context, fdata);
			return;
		// A source id already present means the file is on the server, so only the message is
		// sent.
		case 0:
			if (TextUtils.isEmpty(fdata.getAttachmentSourceId())) {
				upload(context, fdata);
			} else {
				getBaseFactory(fdata).sendMessage(fdata, context);
			}
			return;
		case -1: {
			// Without a source id the upload starts over on the next pass.
			if (TextUtils.isEmpty(fdata.getAttachmentSourceId())) {
				fdata.setState(0);
				fdata.saveForProcessing(context);
				return;
			}
			// The file already has a source id, so only the recipient is added to it. A 200 sends
			// the message; any other code, such as 403, is saved as the error text "403".
			int res = getBaseFactory(fdata).uploadParticipantsToServer(context, fdata.getAttachmentSourceId(),
					fdata.getNumber());
			if (res == 200) {
				getBaseFactory(fdata).sendMessage(fdata, context);
			} else {
				fdata.saveWithError(context, String.valueOf(res));
			}
			return;
		}
		default:
			break;
		}

		// Reached for every other state: the file is fetched when wanted before the base factory
		// dispatches the event.
		if (fetchIfWanted(context, fdata)) {
			getBaseFactory(fdata).dispatchOutgoingEvent(context, fdata);
		}
	}

	private void upload(Context context, FileEventData fdata) {
		// The picked document is first copied into the attachments folder, since the uploader
		// reads a local file; the copy then replaces the content URI.
		if (!TextUtils.isEmpty(fdata.getTemporaryUri())) {
			// A fresh local attachment id becomes the temporary file name before getTempOrigPath
			// is read as the copy target.
			fdata.setTemporaryFilemame(EventData.generateLocalAttId());
			try {
				StorageUtils.copyFromUriToFile(context, Uri.parse(fdata.getTemporaryUri()),
						new File(fdata.getTempOrigPath()));
			} catch (IOException e) {
				Log.e(TAG, e);
				// The document can no longer be read, so retrying would not help.
				fdata.saveWithErrorAndFinishProcessing(context, "404");
				return;
			}
			// Clearing the URI keeps a later pass from copying the document again; the local copy
			// is used from now on.
			fdata.setTemporaryUri("");
		}

		// The thumbnail argument is null, as documents send none.
		String sourceInfo = getBaseFactory(fdata).uploadToServer(context, fdata.getNumber(),
				fdata.getTempOrigPath(), fdata.getAttachmentContentType(), null, fdata);

		// More than three characters is the new source id; a shorter result is a status code and
		// is saved as the error.
		if (sourceInfo.length() > 3) {
			fdata.setAttSourceId(sourceInfo);
			// After a successful upload, the temporary file moves to its final path and the
			// temporary name is cleared, so the event now points at the kept file.
			StorageUtils.renameFile(fdata.getTempOrigPath(), fdata.getOrigPath());
			fdata.setTemporaryFilemame("");
			// Saved before sending so the source id persists; a later pass that still sees state 0
			// finds the id and only sends the message.
			fdata.saveForProcessing(context);

			getBaseFactory(fdata).sendMessage(fdata, context);
		} else {
			// A result such as "404", three characters, lands here and becomes the error text.
			fdata.saveWithError(context, sourceInfo);
		}
	}

	/**
	 * Downloads the file when it is missing and wanted. Returns false when the download failed;
	 * the event is then saved with the status code as its error.
	 */
	private boolean fetchIfWanted(Context context, FileEventData fdata) {
		// An existing original file, or a download that is not wanted, both count as success, so
		// the event is dispatched without a network call.
		if (new File(fdata.getOrigPath()).exists() || !hasDownloadFullContent(fdata)) {
			return true;
		}
		int code = downloadFileFromServer(context, fdata);
		if (200 == code) {
			return true;
		}
		fdata.saveWithError(context, Integer.toString(code));
		return false;
	}

	private boolean hasDownloadFullContent(FileEventData fdata) {
		// Wanted when the event itself asks for the full content, or when checkAutodownload
		// accepts the file auto-download setting.
		return fdata.hasDownloadFullContent()
				|| checkAutodownload(VippieApplication.getSettings().hasDownloadFileAutomatically());
	}
}
