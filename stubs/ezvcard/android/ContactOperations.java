// Stand-in for ez-vcard's Android mapper (vcard-androidParser is not served): writes a VCard into the contacts
// provider as one raw contact of the given account, in a single ContentProviderOperation batch.
package ezvcard.android;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.Note;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Title;
import ezvcard.property.Url;

public class ContactOperations {

    private static final String[] DATA_COLUMNS = {
            Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8,
            Data.DATA9, Data.DATA10, Data.DATA11, Data.DATA12, Data.DATA13, Data.DATA14, Data.DATA15 };

    private final Context mContext;
    private final String mAccountName;
    private final String mAccountType;

    public ContactOperations(Context context, String accountName, String accountType) {
        mContext = context;
        mAccountName = accountName;
        mAccountType = accountType;
    }

    /** Inserts the card's name, nickname, phones, e-mails, addresses, organization, notes, web sites, birthday, photo and X-ANDROID-CUSTOM rows. */
    public void insertContact(VCard vcard) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, mAccountType)
                .withValue(RawContacts.ACCOUNT_NAME, mAccountName)
                .build());

        StructuredName name = vcard.getStructuredName();
        FormattedName formattedName = vcard.getFormattedName();
        if (name != null || formattedName != null) {
            ContentProviderOperation.Builder row = data(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            if (formattedName != null) {
                row.withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, formattedName.getValue());
            }
            if (name != null) {
                row.withValue(CommonDataKinds.StructuredName.GIVEN_NAME, name.getGiven())
                        .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, name.getFamily())
                        .withValue(CommonDataKinds.StructuredName.MIDDLE_NAME, join(name.getAdditional()))
                        .withValue(CommonDataKinds.StructuredName.PREFIX, join(name.getPrefixes()))
                        .withValue(CommonDataKinds.StructuredName.SUFFIX, join(name.getSuffixes()));
            }
            ops.add(row.build());
        }

        if (vcard.getNickname() != null) {
            for (String nickname : vcard.getNickname().getValues()) {
                ops.add(data(CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Nickname.NAME, nickname).build());
            }
        }

        for (Telephone telephone : vcard.getTelephoneNumbers()) {
            String number = telephone.getText() != null ? telephone.getText()
                    : telephone.getUri() != null ? telephone.getUri().getNumber() : null;
            if (!TextUtils.isEmpty(number)) {
                ops.add(data(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Phone.NUMBER, number)
                        .withValue(CommonDataKinds.Phone.TYPE, phoneType(telephone.getTypes())).build());
            }
        }

        for (Email email : vcard.getEmails()) {
            Set<EmailType> types = email.getTypes();
            int type = types.contains(EmailType.HOME) ? CommonDataKinds.Email.TYPE_HOME
                    : types.contains(EmailType.WORK) ? CommonDataKinds.Email.TYPE_WORK : CommonDataKinds.Email.TYPE_OTHER;
            ops.add(data(CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Email.ADDRESS, email.getValue())
                    .withValue(CommonDataKinds.Email.TYPE, type).build());
        }

        for (Address address : vcard.getAddresses()) {
            Set<AddressType> types = address.getTypes();
            int type = types.contains(AddressType.HOME) ? CommonDataKinds.StructuredPostal.TYPE_HOME
                    : types.contains(AddressType.WORK) ? CommonDataKinds.StructuredPostal.TYPE_WORK
                    : CommonDataKinds.StructuredPostal.TYPE_OTHER;
            ops.add(data(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.StructuredPostal.POBOX, address.getPoBox())
                    .withValue(CommonDataKinds.StructuredPostal.NEIGHBORHOOD, address.getExtendedAddress())
                    .withValue(CommonDataKinds.StructuredPostal.STREET, address.getStreetAddress())
                    .withValue(CommonDataKinds.StructuredPostal.CITY, address.getLocality())
                    .withValue(CommonDataKinds.StructuredPostal.REGION, address.getRegion())
                    .withValue(CommonDataKinds.StructuredPostal.POSTCODE, address.getPostalCode())
                    .withValue(CommonDataKinds.StructuredPostal.COUNTRY, address.getCountry())
                    .withValue(CommonDataKinds.StructuredPostal.TYPE, type).build());
        }

        Organization organization = vcard.getOrganization();
        List<Title> titles = vcard.getTitles();
        if (organization != null || !titles.isEmpty()) {
            ContentProviderOperation.Builder row = data(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Organization.TYPE, CommonDataKinds.Organization.TYPE_WORK);
            if (organization != null && !organization.getValues().isEmpty()) {
                List<String> units = organization.getValues();
                row.withValue(CommonDataKinds.Organization.COMPANY, units.get(0));
                if (units.size() > 1) {
                    row.withValue(CommonDataKinds.Organization.DEPARTMENT, units.get(1));
                }
            }
            if (!titles.isEmpty()) {
                row.withValue(CommonDataKinds.Organization.TITLE, titles.get(0).getValue());
            }
            ops.add(row.build());
        }

        for (Note note : vcard.getNotes()) {
            ops.add(data(CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Note.NOTE, note.getValue()).build());
        }

        for (Url url : vcard.getUrls()) {
            ops.add(data(CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Website.URL, url.getValue())
                    .withValue(CommonDataKinds.Website.TYPE, CommonDataKinds.Website.TYPE_OTHER).build());
        }

        Birthday birthday = vcard.getBirthday();
        if (birthday != null) {
            String date = birthday.getDate() != null
                    ? new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birthday.getDate())
                    : birthday.getPartialDate() != null ? birthday.getPartialDate().toDateAndOrTime(true) : birthday.getText();
            if (!TextUtils.isEmpty(date)) {
                ops.add(data(CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Event.START_DATE, date)
                        .withValue(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY).build());
            }
        }

        for (Photo photo : vcard.getPhotos()) {
            if (photo.getData() != null) {
                ops.add(data(CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Photo.PHOTO, photo.getData()).build());
                break;
            }
        }

        for (AndroidCustomField field : vcard.getProperties(AndroidCustomField.class)) {
            ContentProviderOperation.Builder row = data(field.getMimeType());
            List<String> values = field.getValues();
            for (int i = 0; i < values.size() && i < DATA_COLUMNS.length; i++) {
                if (!TextUtils.isEmpty(values.get(i))) {
                    row.withValue(DATA_COLUMNS[i], values.get(i));
                }
            }
            ops.add(row.build());
        }

        // IMPP instant-messaging handles get no data row in this stub, unlike the library's
        // ContactOperations, which also writes them as Im rows.
        mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /** A data row of the raw contact inserted first in the batch. */
    private static ContentProviderOperation.Builder data(String mimeType) {
        return ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, mimeType);
    }

    private static int phoneType(Set<TelephoneType> types) {
        if (types.contains(TelephoneType.FAX)) {
            return types.contains(TelephoneType.HOME) ? CommonDataKinds.Phone.TYPE_FAX_HOME
                    : types.contains(TelephoneType.WORK) ? CommonDataKinds.Phone.TYPE_FAX_WORK
                    : CommonDataKinds.Phone.TYPE_OTHER_FAX;
        }
        if (types.contains(TelephoneType.CELL)) return CommonDataKinds.Phone.TYPE_MOBILE;
        if (types.contains(TelephoneType.PAGER)) return CommonDataKinds.Phone.TYPE_PAGER;
        if (types.contains(TelephoneType.HOME)) return CommonDataKinds.Phone.TYPE_HOME;
        if (types.contains(TelephoneType.WORK)) return CommonDataKinds.Phone.TYPE_WORK;
        return CommonDataKinds.Phone.TYPE_OTHER;
    }

    private static String join(List<String> parts) {
        return parts == null || parts.isEmpty() ? null : TextUtils.join(" ", parts);
    }
}
