/*
 * Contact card event of subtype 5. It keeps vCard text in "data1" plus fields taken from it: the
 * formatted name in "data2", the login from an IdCustomField in "data3", and an avatar id in
 * "data4" (attachment id) or "data5" (temporary id). Parsing uses ezvcard's VCardReader with three
 * custom scribes registered, so the app's avatar and identifier properties are read as typed
 * objects. Photo paths are the attachments folder plus an id plus ".jpg", and the attachment id
 * wins over the temp id. When the event is forwarded, a photo that exists only under a temp id is
 * copied to a new temp id for the clone.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.sip.SipUri;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.android.AndroidCustomFieldScribe;
import ezvcard.io.text.VCardReader;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import unique.packagename.contacts.vcard.AvatarCustomField;
import unique.packagename.contacts.vcard.AvatarCustomFieldScribe;
import unique.packagename.contacts.vcard.IdCustomField;
import unique.packagename.contacts.vcard.IdentifierCustomFieldScribe;
import unique.packagename.events.EventsContract;
import unique.packagename.util.StorageUtils;

public class ContactVCardEventData extends EventData {
    private static final String TAG = "ContactVCardEventData";

    /**
     * Template for the properties section: attachment id, web API type, extension and read-only
     * flag, filled by getPropertiesSection.
     */
    private static final String AttFormat = "~[ATT RID:'%s' type:'%d' ext:'%s' or:'%d']";

    /*
     * Outgoing
     */
    public static ContactVCardEventData newOutgoingVCard(SipUri toAddress, String vcard) {
        // Conference id is six hex characters cut from a random UUID, as in the other outgoing
        // factories.
        ContactVCardEventData result = new ContactVCardEventData(toAddress, new Date().getTime(), 0, vcard);
        result.setConfId(UUID.randomUUID().toString().substring(2, 8));
        return result;
    }

    public ContactVCardEventData() {

    }

    private ContactVCardEventData(SipUri number, long timestamp, int direction, String contactVCardString) {
        super(number, timestamp, direction);
        parseVCard(contactVCardString);
        setSubtype(5);
    }

    /**
     * The raw text is stored before the derived fields. parseVCardFromText returns null when
     * reading fails, so the next steps need text that parses into a card with a formatted name.
     */
    public void parseVCard(String vcard) {
        setData("data1", vcard);
        VCard vcardObj = parseVCardFromText(vcard);
        setData("data2", vcardObj.getFormattedName().getValue());
        setData("data3", parseContactLogin(vcardObj));
        parseAvatarProperties(vcardObj);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected ContactVCardEventData(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ContactVCardEventData> CREATOR = new Parcelable.Creator<ContactVCardEventData>() {
        @Override
        public ContactVCardEventData createFromParcel(Parcel source) {
            return new ContactVCardEventData(source);
        }

        @Override
        public ContactVCardEventData[] newArray(int size) {
            return new ContactVCardEventData[size];
        }
    };

    /**
     * Only the ATT_ID and TEMP_ID avatar types are recorded; with no avatar property, or another
     * type, data4 and data5 are left as they were.
     */
    private void parseAvatarProperties(VCard vcardObj) {
        AvatarCustomField avatarCustomField = vcardObj.getProperty(AvatarCustomField.class);
        if (avatarCustomField != null) {
            if (AvatarCustomField.AvatarType.ATT_ID.equals(avatarCustomField.getType())) {
                setData("data4", avatarCustomField.getValue());
            } else if (AvatarCustomField.AvatarType.TEMP_ID.equals(avatarCustomField.getType())) {
                setData("data5", avatarCustomField.getValue());
            }
        }
    }

    /**
     * Yields an empty string when the card has no IdCustomField.
     */
    private String parseContactLogin(VCard vcardObj) {
        String result = "";
        IdCustomField customField = vcardObj.getProperty(IdCustomField.class);
        if (customField != null) {
            result = customField.getLogin();
        }
        return result;
    }

    public String getContactLogin() {
        return getData("data3");
    }

    /**
     * Strips the avatar properties, adds an ATT_ID avatar for the given id and writes the card
     * back to data1, registering the custom scribes so the app's properties can be written. Only
     * data1 is set here; data4 and data5 keep their earlier values.
     */
    public void replaceTempPhotoId(String photoId) {
        VCard vCard = getVCard();
        vCard.removeProperties(AvatarCustomField.class);
        Ezvcard.WriterChainText vCardText = Ezvcard.write(vCard);
        vCardText.register(new AndroidCustomFieldScribe());
        vCardText.register(new IdentifierCustomFieldScribe());
        vCardText.register(new AvatarCustomFieldScribe());
        vCard.addProperty(AvatarCustomField.item(AvatarCustomField.AvatarType.ATT_ID, photoId));
        setData("data1", vCardText.go());
    }

    /**
     * Reads only the first card in the text; returns null if reading throws IOException. The
     * reader is closed in the finally block either way.
     */
    private VCard parseVCardFromText(String vcard) {
        VCard result = null;
        VCardReader reader = new VCardReader(vcard);
        reader.registerScribe(new AndroidCustomFieldScribe());
        reader.registerScribe(new AvatarCustomFieldScribe());
        reader.registerScribe(new IdentifierCustomFieldScribe());
        try {
            result = reader.readNext();
        } catch (IOException e) {
            Log.e(TAG, "", e);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                Log.e(TAG, "", e);
            }
        }

        return result;
    }

    @Override
    public String getPropertiesSection() {
        // The values are fixed, so the result is always "~[ATT RID:'0' type:'5' ext:'.vcf'
        // or:'0']"; Locale.US keeps the digits in ASCII.
        long attId = 0;
        int webApiType = 5;
        String ext = ".vcf";
        int readOnly = 0;
        return String.format(Locale.US, AttFormat, attId, webApiType, ext, readOnly);
    }

    @Override
    public EventData getNewData() {
        return new ContactVCardEventData();
    }

    @Override
    public String getMessageBody() {
        return getData("data1");
    }

    @Override
    public String getEmailString() {
        // The file name is the contact name plus ".vcf", e.g. a name of "Team" gives "Team.vcf".
        return getContactName() + ".vcf";
    }

    public String getContactName() {
        return getData("data2");
    }

    /**
     * Extension for the avatar photo files used by getFilePath, not for the card itself, which
     * uses ".vcf".
     */
    public static String getExtension() {
        return ".jpg";
    }

    public ContactVCardEventData(Cursor cursor) {
        super(cursor);
    }

    public ContactVCardEventData(EventData eventData) {
        super(eventData);
    }

    /**
     * The copy happens only when there is no attachment photo id but there is a temp id. The clone
     * gets a temp id equal to the current time in milliseconds, and the file is copied under that
     * id; if copying throws, the clone's temp id is cleared.
     */
    @Override
    public EventData cloneDataToForward(final String address, final String displayAddress, final int type) {
        ContactVCardEventData eventData = (ContactVCardEventData) super.cloneDataToForward(address, displayAddress, type);
        //if VCard has only a temp photo id set
        if (TextUtils.isEmpty(getPhotoId()) && !TextUtils.isEmpty(getPhotoTempId())) {
           try {
                eventData.setPhotoTempId(Long.toString(new Date().getTime()));
                //save copy of the temp photo
                StorageUtils.copyFile(getPhotoTempPath(), eventData.getPhotoTempPath());
            } catch (IOException e) {
                eventData.setPhotoTempId("");
                Log.e(TAG, "", e);
            }
        }
        return eventData;
    }

    @Override
    protected Uri getContentUri() {
        return EventsContract.ContactVCard.CONTENT_URI;
    }

    public String getVCardString() {
        return getData("data1");
    }

    public VCard getVCard() {
        return parseVCardFromText(getData("data1"));
    }

    public String getPhotoId() {
        return getData("data4");
    }

    public void setPhotoId(String photoId) {
        setData("data4", photoId);
    }


    public String getPhotoTempId() {
        return getData("data5");
    }

    public String getPhotoPath() {
        return getFilePath(getPhotoId());
    }

    public String getPhotoTempPath() {
        return getFilePath(getPhotoTempId());
    }

    public void setPhotoTempId(String photoTempId) {
        setData("data5", photoTempId);
    }

    public String getPhotoContentType() {
        return "image/jpeg";
    }

    /**
     * Uses the attachment id when present; otherwise it falls back to the temp id, even if that is
     * empty too.
     */
    public String resolvePhotoPath() {
        String path;
        if (!TextUtils.isEmpty(getPhotoId())) {
            path = getFilePath(getPhotoId());
        } else {
            path = getFilePath(getPhotoTempId());
        }
        return path;
    }

    /**
     * Path is the attachments folder, then the id, then ".jpg".
     */
    private String getFilePath(String fileId) {
        return StorageUtils.getFolder("attachments/") + fileId + getExtension();
    }

}
