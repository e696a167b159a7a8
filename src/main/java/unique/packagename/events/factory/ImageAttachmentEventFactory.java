/*
 * Supplies the data, row and parser objects of image events and drives them through sending and
 * receiving. Outgoing events are switched on their state much like file events, but the upload
 * sends the thumbnail with the original and renames both on success. Incoming events, and outgoing
 * events in any other state, go through dispatchReceived. It downloads the thumbnail when absent
 * and the full image when wanted, then hands the event to the base factory in its original
 * direction.
 */
package unique.packagename.events.factory;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.parser.ImageAttachmentDataParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.ImageAttachmentEventEntry;
import unique.packagename.events.tiny.entry.ImageTinyEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.util.StorageUtils;

/**
 * Handles image attachments: the thumbnail always travels with the event, the full image is
 * fetched when asked for or when the image auto-download setting allows it.
 */
class ImageAttachmentEventFactory extends SubEventFactory {

	/**
	 * The same parser instance is returned on every getParser call.
	 */
	private static final ImageAttachmentDataParser NEW_INSTANCE_PARSER = new ImageAttachmentDataParser();

	@Override
	public EventData newData() {
		return new ImageAttachmentEventData();
	}

	@Override
	public EventData newData(Cursor c) {
		return new ImageAttachmentEventData(c);
	}

	@Override
	public EventData newData(EventData from) {
		return new ImageAttachmentEventData(from);
	}

	@Override
	public EventEntry getEntry() {
		return new ImageAttachmentEventEntry();
	}

	@Override
	public TinyEventEntry getTinyEventEntry() {
		return new ImageTinyEventEntry();
	}

	@Override
	public ISipMessageEventParser getParser() {
		return NEW_INSTANCE_PARSER;
	}

	@Override
	public void dispatchIncomingEvent(Context context, EventData data) {
		ImageAttachmentEventData idata = (ImageAttachmentEventData) data;
		// true keeps the incoming direction, so the base factory receives dispatchIncomingEvent.
		dispatchReceived(context, idata, true);
	}

	@Override
	public void dispatchOutgoingEvent(Context context, EventData data) {
		ImageAttachmentEventData idata = (ImageAttachmentEventData) data;
		int res;
		switch (idata.getState()) {
		case -2:
			getBaseFactory(idata).dispatchOutgoingEvent(context, idata);
			break;
		case 0:
			if(TextUtils.isEmpty(idata.getAttachmentSourceId())) {
				// Uploads the temporary original and thumbnail together; the result is either the
				// new source id or a status code.
				String sourceInfo = getBaseFactory(idata).uploadToServer(context, idata.getNumber()
				, idata.getTempOrigPath(), idata.getAttachmentContentType(), idata.getTempThumbPath(), idata);
				// More than three characters is the new source id; a shorter result is a status
				// code and is saved as the error.
				if(sourceInfo.length() > 3) {
					idata.setAttSourceId(sourceInfo);
					// Both temporary paths are read here, before setTemporaryFilemame clears the
					// temporary name.
					StorageUtils.renameFile(idata.getTempThumbPath(), idata.getThumpPath());
					StorageUtils.renameFile(idata.getTempOrigPath(), idata.getOrigPath());
					idata.setTemporaryFilemame("");
					// Saved before sending so the source id persists; a later pass that still sees
					// state 0 then only sends the message.
					idata.saveForProcessing(context);
					getBaseFactory(idata).sendMessage(idata, context);
				}
				else {
					idata.saveWithError(context, sourceInfo);
				}
			}
			else {
				// Already uploaded, so only the message is sent.
				getBaseFactory(idata).sendMessage(idata, context);
			}
			break;
		case -1:
			// Without a source id the upload starts over on the next pass.
			if(TextUtils.isEmpty(idata.getAttachmentSourceId())) {
				idata.setState(0);
				idata.saveForProcessing(context);
				break;
			}
			// Adds this recipient to the uploaded image. A 200 sends the message; any other code,
			// such as 500, is saved as the error text "500".
			res = getBaseFactory(idata).uploadParticipantsToServer(context, idata.getAttachmentSourceId(), idata.getNumber());
			if(res == 200) {
				getBaseFactory(idata).sendMessage(idata, context);
			}
			else {
				idata.saveWithError(context, String.valueOf(res));
			}
			break;
		default:
			// Any other state is handled like a received event, but dispatched outgoing.
			dispatchReceived(context, idata, false);
			break;
		}
	}

	/**
	 * Makes sure the thumbnail is on disk, then the full image when wanted, and passes the event to
	 * the base factory in the given direction.
	 */
	private void dispatchReceived(Context context, ImageAttachmentEventData idata, boolean incoming) {
		// The thumbnail is required: any status other than 200 stops here with the code saved as
		// the error, and the base factory is not called.
		if(!(new File(idata.getThumpPath())).exists()) {
			int res = downloadThumbImage(context, idata);
			if(res != 200) {
				idata.saveWithError(context, Integer.toString(res));
				return;
			}
		}
		// The full image is optional: it is skipped when not wanted or already on disk, but a
		// failed download also stops dispatch.
		if(hasDownloadFullContent(idata) && !(new File(idata.getOrigPath())).exists()) {
			int res = downloadFileFromServer(context, idata);
			if(res != 200) {
				idata.saveWithError(context, Integer.toString(res));
				return;
			}
		}
		if(incoming) {
			getBaseFactory(idata).dispatchIncomingEvent(context, idata);
		}
		else {
			getBaseFactory(idata).dispatchOutgoingEvent(context, idata);
		}
	}

	private boolean hasDownloadFullContent(ImageAttachmentEventData idata) {
		// Wanted when the event asks for the full content, or when checkAutodownload accepts the
		// image auto-download setting.
		return idata.hasDownloadFullContent()
				|| checkAutodownload(VippieApplication.getSettings().hasDownloadImageAutomatically());
	}

	private int downloadThumbImage(Context context, ImageAttachmentEventData data) {
		// Downloads into the final thumbnail path, keyed by the event's source id.
		AttachmentDownloader.Result res = new AttachmentDownloader(context
		, AttachmentDownloader.Type.THUMB
		, data.getThumpPath(), data.getAttachmentSourceId(), null).runInSyncMode();
		// The thumbnail's size is added to the bytes already counted: 1200 counted plus a
		// 3000-byte thumbnail gives 4200.
		data.setTransferredBytes(data.getTransferredBytes() + res.size);
		return res.statusCode;
	}
}
