/*
 * Declares lookups of a Contact by event, contact id, SIP URI, login or phone number, lookup key
 * and phone number. Most lookups come in two forms: one returns the Contact directly, the other
 * hands the result to an IContactLoaderCallback. It also declares setting a contact's favorite
 * flag and reading a contact id and a string from a contact Uri.
 */
package unique.packagename.contacts;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import unique.packagename.events.data.EventData;

public interface IContactsDAO {
    @Nullable
    Contact fetchByEvent(EventData data, boolean withPhones);
    @Nullable
    void fetchByEvent(EventData data, boolean withPhones, IContactLoaderCallback callback);
    Contact fetchByContactId(Long id);
    void fetchByContactId(Long id, IContactLoaderCallback callback);
    Contact fetchBySipUri(SipFormattedUri uri);

    void fetchByLoginOrPhoneNumber(String number, boolean withPhones, IContactLoaderCallback callback);
    /**
     * Takes a separate sip string alongside the number, unlike the callback overload above, which
     * takes only the number.
     */
    Contact fetchByLoginOrPhoneNumber(String number, String sip, boolean withPhones);
    Contact fetchByLoginOrPhoneNumberWithoutCache(String number, String sip, boolean withPhones);

    Contact fetchByLookupKey(String lookupKey);
    void fetchByLookupKey(String lookupKey, IContactLoaderCallback callback);

    Contact fetchByPhoneNumber(String phoneNumber, boolean withPhones);
    void fetchByPhoneNumber(String phoneNumber, boolean withPhones, IContactLoaderCallback callback);

    void setContactFavorite(Context context, long contactId, boolean favorite);

    Pair<Long, String> fetchContactIdFromUri(Uri contactUri);
    /**
     * Callback with two methods, one receiving a phone number and one receiving a contact id.
     */
    interface IExternalIntentInfoCallback {
        void getNumber(String phoneNumber);
        void getContactId(long contactId);
    }
}
