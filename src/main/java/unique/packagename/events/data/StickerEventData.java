/*
 * Represents a sticker event: the sticker value lives in data1 and is returned as both the message
 * body and the email text.
 */
package unique.packagename.events.data;

import android.database.Cursor;

import com.jalvatra.sip.SipFormattedUri;

import java.util.Date;
import java.util.UUID;

public class StickerEventData extends EventData {

    /**
     * Stamps the current time and a six-character conf id cut from a random UUID, as the other
     * outgoing factories do.
     */
    public static EventData newOutgoingSticker(SipFormattedUri sipUri, String sticker) {

        long dateSent = new Date().getTime();
        StickerEventData instance = new StickerEventData(sipUri, dateSent, 0, sticker);
        String confid =  UUID.randomUUID().toString().substring(2, 8);
        instance.setConfId( confid);

        return instance;
    }


    public StickerEventData() {
        super();
    }

    public StickerEventData(Cursor cursor) {
        super(cursor);
    }

    public StickerEventData(EventData ed) {
        super(ed);
    }

    /**
     * Subtype 8 marks stickers; the sticker string is stored unchanged.
     */
    private StickerEventData(SipFormattedUri sipUri, long dateSent, int state, String messageBody) {
        super(sipUri, dateSent, state);
        this.setSubtype(8);
        setData("data1", messageBody);
    }

    @Override
    public EventData getNewData() {
        return new StickerEventData();
    }

    @Override
    public String getMessageBody() {
        return getData("data1");
    }

    @Override
    public String getEmailString() {
        return getMessageBody();
    }

    public void setMessageBody(String messageBody) {
        setData("data1", messageBody);
    }
}
