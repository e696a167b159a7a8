/*
 * Builds a ContactUploadHttpAction over one phone-book contact, decodes its form-encoded request
 * body back into name and value pairs, and checks the fields and the JSON inside them. The login
 * sent as "l" comes from WebApiAccounts.useAccount, so that call must run before getRequestBody. A
 * second test feeds short replies to getActionResponse and checks which are tokens and which are
 * error codes.
 */
package unique.packagename.contacts.sync.provider;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.http.HttpActionResponse;
import unique.packagename.registration.signup.action.WebApiAccounts;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ContactUploadHttpActionTest {

    /** Digit-only keys of 8 to 14 digits go up as numbers, anything else as e-mails; synced ones are marked 1. */
    @Test
    public void phoneBookIsSentAsNumbersAndEmailsWithTheirMarks() throws Exception {
        WebApiAccounts.useAccount("ada", "secret");
        PhoneBookContact contact = new PhoneBookContact(7, "Bob");
        // Seven digits is one short of the lower bound, so this key is expected under "emails",
        // not "numbers".
        contact.getPhonesMap().put("1234567", ids(11, -1));
        contact.getPhonesMap().put("12345678", ids(12, -1));
        // Fourteen digits is the upper bound, so this key still counts as a number; its ourId of
        // 40 gives mark 1.
        contact.getPhonesMap().put("12345678901234", ids(13, 40));
        // Fifteen digits is over the bound, so this key also falls back to "emails".
        contact.getPhonesMap().put("123456789012345", ids(14, -1));
        // Keys whose ourId is -1 come out with mark 0, while this one and the 14-digit key, with
        // ids 41 and 40, come out with mark 1.
        contact.getPhonesMap().put("bob@example.com", ids(15, 41));

        Map<String, String> form = new HashMap<>();
        // The body is parsed as UTF-8 into a map; each field name appears once, so no value is
        // overwritten.
        for (NameValuePair pair : URLEncodedUtils.parse(EntityUtils.toString(
                new ContactUploadHttpAction("full", Arrays.asList(contact)).getRequestBody()), java.nio.charset.StandardCharsets.UTF_8)) {
            form.put(pair.getName(), pair.getValue());
        }
        assertEquals("ada", form.get("l"));
        assertEquals("full", form.get("sm"));
        // "cl" holds a JSON array with one object per contact; a single contact was given, so it
        // sits at index 0.
        JSONObject sent = new JSONArray(form.get("cl")).getJSONObject(0);
        assertEquals(7, sent.getInt("id"));
        assertEquals("Bob", sent.getString("name"));
        Map<String, Integer> numbers = marks(sent.getJSONArray("numbers"), "number");
        // Of the five keys, only the 8-digit and 14-digit ones qualify as numbers, so two rows are
        // expected here and three under emails.
        assertEquals(2, numbers.size());
        assertEquals(0, (int) numbers.get("12345678"));
        assertEquals(1, (int) numbers.get("12345678901234"));
        Map<String, Integer> emails = marks(sent.getJSONArray("emails"), "email");
        assertEquals(3, emails.size());
        assertEquals(0, (int) emails.get("1234567"));
        assertEquals(0, (int) emails.get("123456789012345"));
        assertEquals(1, (int) emails.get("bob@example.com"));
    }

    @Test
    public void shortRepliesAreErrorCodes() {
        // A null contact list is enough here because only the reply parsing runs, not the request
        // body.
        ContactUploadHttpAction action = new ContactUploadHttpAction("full", null);
        // An alphanumeric reply is taken as a token: OK status, with the text itself as the
        // object.
        HttpActionResponse token = action.getActionResponse("a1b2c3d4", null);
        assertEquals(HttpActionResponse.Status.OK, token.getStatus());
        assertEquals("a1b2c3d4", token.getObj());
        // An all-digit reply such as 453 is read as an error code, not as a token.
        HttpActionResponse expired = action.getActionResponse("453", null);
        assertEquals(HttpActionResponse.Status.FAIL, expired.getStatus());
        assertEquals(453, expired.getStatusCode());
        // A short reply that is neither a token nor a number ends up as code 999.
        assertEquals(999, action.getActionResponse("nok", null).getStatusCode());
    }

    /**
     * Builds the foreign and own id pair stored per key in the contact's phones map.
     */
    private static PhoneBookContact.PhoneIds ids(long foreignId, long ourId) {
        PhoneBookContact.PhoneIds ids = new PhoneBookContact.PhoneIds();
        ids.setForeignId(foreignId);
        ids.setOurId(ourId);
        return ids;
    }

    /**
     * Maps each item's field value to its mark and asserts on the way that every item carries os
     * "and"; a repeated value would overwrite an earlier one, so the size checks also prove the
     * values are distinct.
     */
    private static Map<String, Integer> marks(JSONArray array, String field) throws Exception {
        Map<String, Integer> marks = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            assertEquals("and", item.getString("os"));
            marks.put(item.getString(field), item.getInt("mark"));
        }
        return marks;
    }
}
