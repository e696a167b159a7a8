/*
 * Tests DidOfferProvider: the parsing of its replies on its own, and requests for offers, areas,
 * buying, listing and removal against a WebApiServer started by WebApiAccounts. Results come back
 * as IDidOfferProvider callbacks on the provider's threads. Calls queues them, so each step awaits
 * its callback by name in order. tearDown stops the server after every test, including those that
 * never started it.
 */
package unique.packagename.features.did;

import android.app.Application;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import unique.packagename.registration.signup.action.WebApiAccounts;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The DID offers, buying and removal against /did.ashx, and the parsing of its replies. */
@RunWith(RobolectricTestRunner.class)
public class DidOfferProviderTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void countryOffersAreGroupedByIsoInSortedOrder() throws Exception {
        // Parses a literal reply directly, with no server involved.
        TreeMap<String, CountryOffer[]> map = new DidOfferProvider(mApp, new Calls().provider()).parseCountriesResponse(
                "[{\"id\":7,\"cc\":\"48\",\"co\":\"PL\",\"pn\":1,\"pc\":1.2},"
                        + "{\"id\":3,\"cc\":\"44\",\"co\":\"GB\",\"pn\":1,\"pc\":1.5},"
                        + "{\"id\":4,\"cc\":\"44\",\"co\":\"GB\",\"pn\":12,\"pc\":15},"
                        + "{\"id\":9,\"cc\":\"1\"}]");
        // TreeMap keys sort as strings: the offer that stops after "cc" has an empty country key,
        // which sorts before GB and PL.
        assertEquals(Arrays.asList("", "GB", "PL"), new ArrayList<>(map.keySet()));
        assertEquals(2, map.get("GB").length);
        // Within GB the offers keep the reply's order: id 3 first, then id 4 with a period number
        // of 12 and a cost of 15.
        assertEquals(3, map.get("GB")[0].id);
        assertEquals(12, map.get("GB")[1].periodNumber);
        assertEquals(15.0, map.get("GB")[1].periodCost, 0);
        // An offer cut short keeps what it had up to the missing field.
        assertEquals("1", map.get("")[0].countryCode);

        // A number object with only these two fields still parses, and its timestamp comes out
        // empty.
        DidNumber partial = new DidNumber(new JSONObject("{\"co\":\"GB\",\"pn\":\"442012345\"}"));
        assertEquals("442012345", partial.number);
        assertEquals("", partial.timestamp);
    }

    @Test
    public void buyingIsPaidFromTheBalanceAndNumbersGoNowOrAtPeriodEnd() throws Exception {
        WebApiAccounts.startServer();
        // Signs up an account for the test server and returns its credentials, which useAccount
        // applies to later requests.
        String[] account = WebApiAccounts.signUp(mApp, "GB", "44", "7700900222");
        WebApiAccounts.useAccount(account[0], account[1]);
        Calls calls = new Calls();
        DidOfferProvider provider = new DidOfferProvider(mApp, calls.provider());

        provider.getOffers();
        @SuppressWarnings("unchecked")
        TreeMap<String, CountryOffer[]> offers = (TreeMap<String, CountryOffer[]>) calls.await("onCountryList")[0];
        CountryOffer gb = offers.get("GB")[0];
        provider.getAreas(gb);
        @SuppressWarnings("unchecked")
        ArrayList<AreaOffer> areas = (ArrayList<AreaOffer>) calls.await("onAreaList")[0];
        assertEquals("London (20)", areas.get(0).toString());

        // An area code the server does not offer makes the purchase end in onBuyErrorUnknown.
        AreaOffer unknown = new AreaOffer(new JSONObject("{\"an\":\"Nowhere\",\"ac\":\"999\",\"la\":\"0\",\"vg\":\"1\"}"));
        provider.buyNumber(gb, unknown);
        calls.await("onBuyErrorUnknown");

        // 5.00 buys three numbers at 1.50; the fourth is refused for lack of funds.
        for (int i = 0; i < 3; i++) {
            provider.buyNumber(gb, areas.get(1));
            DidNumber bought = (DidNumber) calls.await("onBuyResponse")[0];
            // Each number bought must start with 44161; the assertion message shows the number on
            // failure.
            assertTrue(bought.number, bought.number.startsWith("44161"));
            assertEquals(DidNumber.STATUS_ACTIVE, bought.didStatus);
        }
        // After three purchases at 1.50, 0.50 is left, which is less than this area's price.
        provider.buyNumber(gb, areas.get(0));
        calls.await("onBuyErrorNoFounds");

        provider.getNumbers();
        @SuppressWarnings("unchecked")
        ArrayList<DidNumber> numbers = (ArrayList<DidNumber>) calls.await("onNumbersList")[0];
        assertEquals(3, numbers.size());
        // Of the two removals, one takes a number off the list at once and the other leaves it
        // marked canceled, so three numbers become two: the canceled one and the untouched third.
        provider.removeNumber(numbers.get(0).number, false);
        calls.await("onRemoveResponse");
        provider.removeNumber(numbers.get(1).number, true);
        calls.await("onRemoveResponse");
        provider.getNumbers();
        @SuppressWarnings("unchecked")
        ArrayList<DidNumber> left = (ArrayList<DidNumber>) calls.await("onNumbersList")[0];
        assertEquals(2, left.size());
        assertEquals(DidNumber.STATUS_CANCELED, left.get(0).didStatus);
        assertEquals(numbers.get(2).number, left.get(1).number);
    }

    @Test
    public void offersRequestThatFailsOnTheWayStillEnds() throws Exception {
        // Unlike Calls, this listener records every callback name, onRequestStart and onRequestEnd
        // included.
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        IDidOfferProvider listener = (IDidOfferProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IDidOfferProvider.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        // request throws an unchecked exception, and the test expects getOffers still to report
        // the end of the request.
        new DidOfferProvider(mApp, listener) {
            @Override
            public String request(ArrayList<NameValuePair> postParams) {
                throw new IllegalStateException("Target host must not be null");
            }
        }.getOffers();
        // poll returns null after 20 seconds, which then fails the equality check.
        assertEquals("onRequestStart", calls.poll(20, TimeUnit.SECONDS));
        assertEquals("onRequestEnd", calls.poll(20, TimeUnit.SECONDS));
    }

    /** Records the provider's callbacks, which come on its own threads; start/end are passed over. */
    public static final class Calls {
        /**
         * Each entry is {method name, arguments}, queued in the order the provider calls back.
         */
        private final BlockingQueue<Object[]> mCalls = new LinkedBlockingQueue<>();

        public IDidOfferProvider provider() {
            return (IDidOfferProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{IDidOfferProvider.class}, (proxy, method, args) -> {
                        // equals, hashCode and toString are answered here, so they are never
                        // queued; returning null for hashCode's int result would throw a
                        // NullPointerException.
                        if (method.getDeclaringClass() == Object.class) {
                            return "equals".equals(method.getName()) ? proxy == args[0]
                                    : "hashCode".equals(method.getName()) ? System.identityHashCode(proxy) : "Calls";
                        }
                        // onRequestStart and onRequestEnd are skipped, so await only sees result
                        // callbacks.
                        if (!method.getName().startsWith("onRequest")) {
                            // args is null for a method with no parameters, so an empty array
                            // takes its place.
                            mCalls.add(new Object[]{method.getName(), args == null ? new Object[0] : args});
                        }
                        return null;
                    });
        }

        public Object[] await(String name) throws InterruptedException {
            // Fails with the expected name if no callback comes within 20 seconds, or if the next
            // one queued has another name.
            Object[] call = mCalls.poll(20, TimeUnit.SECONDS);
            assertNotNull("no callback " + name, call);
            assertEquals(name, call[0]);
            return (Object[]) call[1];
        }
    }
}
