/*
 * Represents a message whose body contains a web link. The body is kept in data1 and the first URL
 * found in it in data2. Headline, description and icon fields in data3 to data5 are only read
 * here.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.jalvatra.sip.SipFormattedUri;

import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;

import unique.packagename.messages.MessageHtmlFormater;

public class LinkEventData extends EventData {

    public static EventData newOutgoingLink(SipFormattedUri sipUri, String messageBody) {

        long dateSent = new Date().getTime();
        LinkEventData instance = new LinkEventData(sipUri, dateSent, 0, messageBody);
        String confid =  UUID.randomUUID().toString().substring(2, 8);
        instance.setConfId(confid);

        return instance;
    }


    public LinkEventData() {
        super();
    }

    public LinkEventData(Cursor cursor) {
        super(cursor);
    }

    public LinkEventData(EventData ed) {
        super(ed);
    }

    /**
     * Subtype 7 marks link events. The URL is extracted once at creation and is null if the body
     * has none.
     */
    private LinkEventData(SipFormattedUri sipUri, long dateSent, int state, String messageBody) {
        super(sipUri, dateSent, state);
        this.setSubtype(7);
        setData("data1", messageBody);
        setData("data2", findHttpUrlString(messageBody));
    }

    @Override
    public String getMessageBody() {
        return getData("data1");
    }

    @Override
    public String getEmailString() {
        return getUrl();
    }

    public void setMessageBody(String messageBody) {
        setData("data1", messageBody);
    }

    public void findAndSetLink(String htmlText){
        setData("data2", findHttpUrlString(htmlText) );
    }

    /**
     * Uses the stored URL, or scans the body again when data2 is empty, so an event with no stored
     * URL can still return one.
     */
    public String getUrl() {
        if( TextUtils.isEmpty(getData("data2")) )
            return  findHttpUrlString(getData("data1"));

        return getData("data2");
    }

    /**
     * Returns capture group 1 of the first match of the shared web URL pattern, or null if nothing
     * matches.
     */
    private String findHttpUrlString(String htmlText) {
        Matcher matcher = MessageHtmlFormater.WEB_URL_PATTERN.matcher( htmlText );
        if (matcher.find())
            return matcher.group(1);

        return null;
    }

    public String getDescription() {
        return getData("data4");
    }

    public String getIconLink() {
        return getData("data5");
    }

    public String getHeadLine() {
        return getData("data3");
    }
}
