/*
 * Handles video attachment events on top of the base factory chosen by event type. An incoming
 * event first needs its thumbnail locally, downloading it if absent. It then needs the full video
 * when the event asks for it or the auto-download setting allows it on the active connection. The
 * event is passed to the base factory only once the needed file is in place. Outgoing events
 * upload the attachment, or only its participant list when an attachment id exists, before the
 * base factory sends the message. Other outgoing states reuse the download path.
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
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.parser.VideoAttachmentDataParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.VideoAttachmentEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.events.tiny.entry.VideoTinyEventEntry;
import unique.packagename.util.StorageUtils;

class VideoAttachmentEventFactory extends SubEventFactory {
	
	private static final VideoAttachmentDataParser NEW_INSTANCE_PARSER = new VideoAttachmentDataParser();

	@Override
	public EventData newData() {
		return new VideoAttachmentEventData();
	}

	@Override
	public EventData newData(Cursor c) {
		return new VideoAttachmentEventData(c);
	}

	@Override
	public EventData newData(EventData from) {
		return new VideoAttachmentEventData(from);
	}

	@Override
	public EventEntry getEntry() {
		return new VideoAttachmentEventEntry();
	}
	
	@Override
	public TinyEventEntry getTinyEventEntry() {
		return new VideoTinyEventEntry();
	}

	@Override
	public ISipMessageEventParser getParser() {
		return NEW_INSTANCE_PARSER;
	}

	@Override
	public void dispatchIncomingEvent(final Context context, final EventData data) {
		VideoAttachmentEventData vdata = (VideoAttachmentEventData) data;
		int res;
		// With the thumbnail present, the base dispatch runs first and runs again inside
		// dispatchFullVideo when the full video is wanted.
		if((new File(vdata.getThumpPath())).exists()) {
			getBaseFactory(vdata).dispatchIncomingEvent(context, vdata);
			if (hasDownloadFullContent(vdata)) {
				dispatchFullVideo(context, vdata);
			}
		}
		else {
			res = downloadThumbImage(context, vdata);
			// Any status but 200 is saved as the error, and the event is not dispatched.
			if(res == 200) {
				if (hasDownloadFullContent(vdata)) {
					dispatchFullVideo(context, vdata);
				} 
				else {
					getBaseFactory(vdata).dispatchIncomingEvent(context, vdata);
				}
			}
			else {
				data.saveWithError(context, Integer.toString(res));
			}
		}
	}

	private boolean hasDownloadFullContent(VideoAttachmentEventData vdata) {
		// True when the event itself asks for the full video or the video auto-download setting
		// allows it on the active connection.
		boolean downloadFullVideo = vdata.hasDownloadFullContent() || checkAutodownload(VippieApplication.getSettings().hasDownloadVideoAutomatically());
		return downloadFullVideo;
	}

	private void dispatchFullVideo(final Context context, final VideoAttachmentEventData vdata) {
		int res;
		// An existing original file skips the download.
		if((new File(vdata.getOrigPath())).exists()) {
			getBaseFactory(vdata).dispatchIncomingEvent(context, vdata);
		}
		else { //download video
			res = downloadFullVideo(context, vdata);
			if(res == 200) {
				getBaseFactory(vdata).dispatchIncomingEvent(context, vdata);
			}
			else {
				vdata.saveWithError(context, Integer.toString(res));
			}
		}
	}
	
	private int downloadFullVideo(Context context, VideoAttachmentEventData vdata) {
		// Blocking download into getOrigPath, keyed by the data1 value. Its size is added to the
		// running byte count.
		AttachmentDownloader.Result res = new AttachmentDownloader(context
		, AttachmentDownloader.Type.ORIG
		, vdata.getOrigPath(), vdata.getData("data1"), vdata).runInSyncMode();
		vdata.setTransferredBytes(vdata.getTransferredBytes() + res.size);
		return res.statusCode;
	}

	private int downloadThumbImage(Context context, ImageAttachmentEventData data) {
		// Fetches the thumbnail into getThumpPath; unlike the full download, no event data is
		// handed to the downloader.
		AttachmentDownloader.Result res = new AttachmentDownloader(context
		, AttachmentDownloader.Type.THUMB
		, data.getThumpPath(), data.getData("data1"), null).runInSyncMode();
		data.setTransferredBytes(data.getTransferredBytes() + res.size);
		return res.statusCode;
	}

	@Override
	public void dispatchOutgoingEvent(Context context, EventData data) {
		VideoAttachmentEventData vdata = (VideoAttachmentEventData) data;
		int state = vdata.getState();
		int res;
		String error;
		switch (state) {
		case -2:
			getBaseFactory(data).dispatchOutgoingEvent(context, vdata);
			break;
		case 0:
			// Without an attachment id the temp files are uploaded. A result longer than three
			// characters is taken as the new id, while a short result such as "500" is saved as
			// the error.
			if(TextUtils.isEmpty(vdata.getAttachmentSourceId())) {
				error = getBaseFactory(data).uploadToServer(context, vdata.getNumber()
				, vdata.getTempOrigPath(), vdata.getAttachmentContentType(), vdata.getTempThumbPath(), vdata);
				if(error.length() > 3) {
					vdata.setAttSourceId(error);
					// The temp files move to their permanent paths and the temp name is cleared
					// before saving, so the stored event points at the final files before the
					// message is sent.
					StorageUtils.renameFile(vdata.getTempThumbPath(), vdata.getThumpPath());
					StorageUtils.renameFile(vdata.getTempOrigPath(), vdata.getOrigPath());
					vdata.setTemporaryFilemame("");
					vdata.saveForProcessing(context);
					getBaseFactory(data).sendMessage(vdata, context);
				}
				else {
					vdata.saveWithError(context, error);
				}
			}
			else { //skip upload
				getBaseFactory(vdata).sendMessage(vdata, context);
			}
			break;
		case -1:
			// State -1 with no attachment id drops back to 0 and is saved for processing, because
			// state 0 is the branch that does the full upload. With an id, only the participant
			// list is uploaded, and a 200 status lets the message go out.
			if(TextUtils.isEmpty(vdata.getAttachmentSourceId())) {
				vdata.setState(0);
				vdata.saveForProcessing(context);
				break;
			}
			res = getBaseFactory(data).uploadParticipantsToServer(context, vdata.getAttachmentSourceId(), vdata.getNumber());
			if(res == 200) {
				getBaseFactory(data).sendMessage(vdata, context);
			}
			else {
				vdata.saveWithError(context, String.valueOf(res));
			}
			break;
		default:
			// Other states follow the incoming thumbnail and full-video logic, but the base
			// factory gets an outgoing dispatch.
			if((new File(vdata.getThumpPath())).exists()) {
				getBaseFactory(vdata).dispatchOutgoingEvent(context, vdata);
				if (hasDownloadFullContent(vdata)) {
					dispatchFullVideo(context, vdata);
				}
			}
			else {
				res = downloadThumbImage(context, vdata);
				if(res == 200) {
					if (hasDownloadFullContent(vdata)) {
						dispatchFullVideo(context, vdata);
					}
					else {
						getBaseFactory(vdata).dispatchOutgoingEvent(context, vdata);
					}
				}
				else {
					vdata.saveWithError(context, Integer.toString(res));
				}
			}
			break;
		}
	}
}
