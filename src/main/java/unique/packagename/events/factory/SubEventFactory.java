/*
 * Base for attachment-type factories: lookups and dispatch are forwarded to the base factory
 * chosen by the event's type, while subclasses supply data, entries and parsers. It also gives
 * subclasses a blocking download of the original file and a check of the auto-download setting
 * against the active connection.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;

import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.settings.preference.AutoDownloadPreference;

public abstract class SubEventFactory  implements IEventFactory {

	/**
	 * The base factory is chosen from data.getType() on every call, so one subclass can delegate
	 * to different base factories for different events.
	 */
	protected IBaseEventFactory getBaseFactory(EventData data) {
		return EventFactoryProvider.getBaseEventFactory(data.getType());
	}
	
	@Override
	public List<EventData> findMatched(ContentResolver cr, EventData data) {
		IBaseEventFactory f = getBaseFactory(data);
		return f.findMatched(cr, data);
	}

	@Override
	public EventData findReplayByConfirmationId(ContentResolver cr, EventData data) {
		IBaseEventFactory f = getBaseFactory(data);
		return f.findReplayByConfirmationId(cr, data);
	}

	@Override
	public void dispatchIncomingEvent(Context context, EventData data) {
		IBaseEventFactory f = getBaseFactory(data);
		f.dispatchIncomingEvent(context, data);
	}

	@Override
	public void dispatchOutgoingEvent(Context context, EventData data) {
		IBaseEventFactory f = getBaseFactory(data);
		f.dispatchOutgoingEvent(context, data);
	}

	@Override
	public void dispatchEventConf(Context context, EventData data,
			Status result, int serverResponse) {
		IBaseEventFactory f = getBaseFactory(data);
		f.dispatchEventConf(context, data, result, serverResponse);
	}
	
	/**
	 * Blocking download of the original file into getOrigPath, keyed by the attachment source id.
	 * The downloaded size is added to the running byte count, and the status code is returned.
	 */
	int downloadFileFromServer(Context context, ImageAttachmentEventData data) {
		AttachmentDownloader.Result res = new AttachmentDownloader(context
		, AttachmentDownloader.Type.ORIG
		, data.getOrigPath(), data.getAttachmentSourceId(), data).runInSyncMode();
		data.setTransferredBytes(data.getTransferredBytes() + res.size);
		return res.statusCode;
	}
	
	public TinyEventEntry getTinyEventEntry() {
		return new TinyEventEntry();
	}

	/**
	 * Wifi-and-3G allows either connection and wifi-only needs wifi. Never, or any value without a
	 * case, yields false.
	 */
	protected boolean checkAutodownload(AutoDownloadPreference.Type value) {
		boolean result = false;
		switch (value) {
		case AUTODOWNLOAD_WIFI_AND_3G:
			result = VippieApplication.isMobileConnectionActive() || VippieApplication.isWifiConectionActive();
			break;
		case AUTODOWNLOAD_WIFI:
			result = VippieApplication.isWifiConectionActive();
			break;
		case AUTODOWNLOAD_NEVER:
			break;
		}
		return result;
	}
}
