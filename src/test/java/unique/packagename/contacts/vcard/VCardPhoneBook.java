/*
 * Extends PhoneBookProvider with vCard export. It registers itself under the contacts authority
 * and builds each vCard file on demand from its own query results. openAssetFile finds the contact
 * by lookup key, takes its display name and every phone number as a CELL entry, writes a vCard 3.0
 * to a temporary file and returns a read-only descriptor over it. installWithVCards must run
 * before any content resolver call that should reach this provider.
 */
package unique.packagename.contacts.vcard;

import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.TelephoneType;
import unique.packagename.contacts.PhoneBookProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone book with the export the contacts provider offers as well: contacts/as_vcard/<lookup key> opens the
 * contact as a vCard file (name and numbers).
 */
public class VCardPhoneBook extends PhoneBookProvider {

    /**
     * Grants read and write contacts permissions, then creates the provider under
     * ContactsContract.AUTHORITY, so resolver queries for that authority are served here.
     */
    public static void installWithVCards() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS",
                "android.permission.WRITE_CONTACTS");
        Robolectric.buildContentProvider(VCardPhoneBook.class).create(info);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Any path without "/as_vcard/" is refused with FileNotFoundException, and the mode
        // argument is never consulted.
        if (!uri.getPath().contains("/as_vcard/")) {
            throw new FileNotFoundException(uri.toString());
        }
        // The last path segment is taken as the lookup key; a key that matches no contact gives
        // FileNotFoundException just below.
        String lookupKey = uri.getLastPathSegment();
        VCard card = new VCard();
        long contactId;
        try (Cursor contact = query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey),
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
            if (!contact.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            contactId = contact.getLong(0);
            card.setFormattedName(contact.getString(1));
        }
        // Phones are filtered by the id found above; a contact with no numbers still yields a card
        // holding only its name.
        try (Cursor phones = query(Phone.CONTENT_URI, new String[]{Phone.NUMBER}, Phone.CONTACT_ID + " = ?",
                new String[]{String.valueOf(contactId)}, null)) {
            while (phones.moveToNext()) {
                card.addTelephoneNumber(phones.getString(0), TelephoneType.CELL);
            }
        }
        try {
            // Each call writes a new temporary file, so repeated opens never share a file.
            File file = File.createTempFile("contact", ".vcf");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(Ezvcard.write(card).version(VCardVersion.V3_0).go().getBytes(StandardCharsets.UTF_8));
            }
            // The descriptor covers the whole file, from offset 0 to its length.
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                    file.length());
        } catch (IOException e) {
            // openAssetFile may only throw FileNotFoundException, so write errors are rethrown as
            // one, keeping their message.
            throw new FileNotFoundException(e.getMessage());
        }
    }
}
