/*
 * Feeds raw reply strings to ContactCheckHttpAction.getActionResponse and checks how each one
 * becomes an HttpActionResponse. A JSON object becomes an OK response whose object is a list of
 * PhoneDelta. A bare number becomes a FAIL carrying that number as its status code. Any other
 * text, or a delta missing its number, becomes a failure code. Each call passes null as the second
 * argument.
 */
package unique.packagename.contacts.sync.provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import unique.packagename.http.HttpActionResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactCheckHttpActionTest {

    /**
     * One action, built with a fixed token, serves every call in a test; JUnit makes a new test
     * instance, and so a new action, for each test method.
     */
    private final ContactCheckHttpAction mAction = new ContactCheckHttpAction("token");

    @Test
    @SuppressWarnings("unchecked")
    public void deltasAddsFirstThenDeletesWithEmailsAfterPhones() {
        // The reply lists "del" before "add" and e-mails before phones, yet the expected order is
        // phone adds, then e-mail adds, then deletes, so the order comes from the action and not
        // from the JSON.
        HttpActionResponse response = mAction.getActionResponse("{\"del\":{\"phones\":[{\"id\":4,\"n\":\"4479\",\"l\":\"carol\"}]},"
                + "\"add\":{\"emails\":[{\"id\":3,\"e\":\"bob@example.com\",\"l\":\"bob\"}],"
                + "\"phones\":[{\"id\":3,\"n\":\"4470\"}]}}", null);
        assertEquals(HttpActionResponse.Status.OK, response.getStatus());
        // getObj returns Object, so the list is cast unchecked; the annotation on the method
        // silences that warning.
        List<PhoneBookContact.PhoneDelta> deltas = (List<PhoneBookContact.PhoneDelta>) response.getObj();
        assertEquals(3, deltas.size());
        // The phone entry has no "l" key, so its login comes back as an empty string rather than
        // null.
        assertDelta(deltas.get(0), PhoneBookContact.PhoneDelta.Type.ADD, 3, "4470", "");
        assertDelta(deltas.get(1), PhoneBookContact.PhoneDelta.Type.ADD, 3, "bob@example.com", "bob");
        assertDelta(deltas.get(2), PhoneBookContact.PhoneDelta.Type.DEL, 4, "4479", "carol");
    }

    @Test
    public void pendingEmptyAndBrokenReplies() {
        // A reply made only of digits is read as a status code, so 454 is reported as FAIL with
        // code 454.
        HttpActionResponse pending = mAction.getActionResponse("454", null);
        assertEquals(HttpActionResponse.Status.FAIL, pending.getStatus());
        assertEquals(454, pending.getStatusCode());
        HttpActionResponse empty = mAction.getActionResponse("{}", null);
        assertEquals(HttpActionResponse.Status.OK, empty.getStatus());
        // An object with neither "add" nor "del" still succeeds, with an empty list.
        assertTrue(((List<?>) empty.getObj()).isEmpty());
        // a delta without its number is no answer at all
        assertEquals(996, mAction.getActionResponse("{\"add\":{\"phones\":[{\"id\":1}]}}", null).getStatusCode());
        // Text that is neither JSON nor a number ends up as code 999.
        assertEquals(999, mAction.getActionResponse("err", null).getStatusCode());
    }

    /**
     * Compares all four fields of one delta, so each expected row can be written on a single line.
     */
    private static void assertDelta(PhoneBookContact.PhoneDelta delta, PhoneBookContact.PhoneDelta.Type type, int id,
                                    String number, String login) {
        assertEquals(type, delta.getType());
        assertEquals(id, delta.getContactId());
        assertEquals(number, delta.getNumber());
        assertEquals(login, delta.getLogin());
    }
}
