/*
 * Drives the map attachment flow inside a Robolectric chat. It covers picking the current GPS fix
 * or a nearby place, saving the pick as a location message, parsing a received body into a chat
 * row and a view-only map, and gathering all of one number's locations onto a multi-marker map.
 * Each picking test opens a chat through MediaHost and starts MapActivity from the intent the
 * attachment picker returns. It then hands the finished activity's result back with
 * MediaHost.deliverResult and rebuilds the stored row with dataOf. setUp must run first so
 * permissions and providers are in place before any MapActivity starts.
 */
package unique.packagename.features.geolocation;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalvatra.sip.SipUri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unique.packagename.R;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.events.data.parser.LocationDataParser;
import unique.packagename.features.MediaHost;
import unique.packagename.features.PlayServicesShadow;
import unique.packagename.messages.BaseMessagesFragment;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.widget.PolicyOptionsChatFragment;
import unique.packagename.MainLooperWait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesShadow.class)
public class MapActivityTest {

    /**
     * Number of the chat peer; stored rows are filtered by it, and the multi-marker test saves one
     * extra location under a different number to check that it is left out.
     */
    private static final String PEER = "48600100200";

    private Application app;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted up front so MapActivity can listen for fixes
        // without asking, and both providers are enabled so the activity finds them on when it
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @Test
    public void myPositionPickedOnTheMapIsSentAsLocationMessage() throws Exception {
        MessagesFragmentActivity chat = MediaHost.openChat(PEER);
        Intent pick = MediaHost.pickAttachment(chat, MediaHost.LOCATION);
        // The picker must route the location choice to MapActivity; this same intent later builds
        // the activity and is passed back when its result is delivered.
        assertEquals(MapActivity.class.getName(), pick.getComponent().getClassName());

        MapActivity map = Robolectric.buildActivity(MapActivity.class, pick).setup().get();
        // The fix at 52.2297, 21.0122 is simulated only after setup, so the coordinates asserted
        // on the sent message can only come from it.
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 52.2297, 21.0122));
        // Advances the main looper clock by four seconds so work posted or delayed in reaction to
        // the fix runs before the go button is checked.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(map.findViewById(R.id.map_goButton).isEnabled());
        map.findViewById(R.id.map_goButton).performClick();
        // Clicking go finishes the activity; only a finishing activity has a result ready to hand
        // back to the chat.
        assertTrue(map.isFinishing());

        MediaHost.deliverResult(chat, pick, map);
        // Rows of this peer with subtype 1 are read; exactly one is expected, so a duplicate send
        // would fail here.
        List<ContentValues> rows = MediaHost.rows(EventsContract.Message.CONTENT_URI, "number=? AND subtype=1", PEER);
        assertEquals(1, rows.size());
        LocationEventData sent = (LocationEventData) dataOf(rows.get(0));
        assertEquals(52.2297, sent.getLatitude(), 1e-6);
        assertEquals(21.0122, sent.getLongitude(), 1e-6);
        // Nothing on the map changed the zoom, so the message carries
        // MapActivity.DEFAULT_ZOOM_LEVEL.
        assertEquals(MapActivity.DEFAULT_ZOOM_LEVEL, sent.getZoomLevel(), 0.01);

        // what goes out over SIP reads back as the same place
        String body = sent.getPropertiesSection();
        // After the asserted prefix check, the body is parsed into a fresh event; the parser puts
        // latitude in data2 and longitude in data1, so 52.2297 must land in data2.
        assertTrue(body, body.startsWith("~[LOC J:'"));
        EventData received = new LocationEventData();
        new LocationDataParser().parseBody(received, body, new SipUri(PEER), false);
        assertEquals("52.2297", received.getData("data2"));
        assertEquals("21.0122", received.getData("data1"));
    }

    @Test
    public void chosenNearbyPlaceIsSentWithItsNameAndAddress() throws Exception {
        MessagesFragmentActivity chat = MediaHost.openChat(PEER);
        Intent pick = MediaHost.pickAttachment(chat, MediaHost.LOCATION);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, pick).setup().get();

        // the places web service answers with one place near the map's centre
        map.onPlaces(Collections.singletonList(new PlaceItem("p1", "Cafe Nowy", "Nowy Swiat 1, Warszawa", null, 52.23, 21.02)));
        // Lets the nearby list's adapter pick up the place from onPlaces before its count is read.
        ShadowLooper.idleMainLooper();
        ListView nearby = (ListView) map.findViewById(R.id.map_nearby_locations);
        assertEquals(1, nearby.getAdapter().getCount());
        // Tapping the only row picks that place and finishes the map; the message then carries the
        // place's name and address and its own latitude 52.23, not a device fix.
        nearby.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(map.isFinishing());

        MediaHost.deliverResult(chat, pick, map);
        List<ContentValues> rows = MediaHost.rows(EventsContract.Message.CONTENT_URI, "number=? AND subtype=1", PEER);
        assertEquals(1, rows.size());
        LocationEventData sent = (LocationEventData) dataOf(rows.get(0));
        assertEquals("Cafe Nowy", sent.getPlaceName());
        assertEquals("Nowy Swiat 1, Warszawa", sent.getPlaceAdress());
        assertEquals(52.23, sent.getLatitude(), 1e-6);
    }

    @Test
    public void receivedLocationShowsItsPlaceInTheChatAndOpensOnTheMap() throws Exception {
        // The mark takes longitude first, then latitude, so this is the point at latitude 52.2297
        // and longitude 21.0122.
        List<VippieMark> marks = Collections.singletonList(new VippieMark(21.0122, 52.2297, "Tu jestem"));
        // The body is built with zoom 15, a link, a place name and an address, then parsed into an
        // incoming event for the peer and saved before the chat opens, so it becomes the chat's
        // newest row.
        String body = GeolocationManager.buildLocationMessage(
                GeolocationManager.createLocationInJsonFormat(marks, 15f, "http://zamek.example", "Zamek", "plac Zamkowy 4"));
        LocationEventData received = new LocationEventData(new SipUri(PEER).buildFormattedUri(), System.currentTimeMillis(), 1);
        new LocationDataParser().parseBody(received, body, new SipUri(PEER), false);
        received.setType(3);
        received.saveAndFinishProcessing(app);

        MessagesFragmentActivity chat = MediaHost.openChat(PEER);
        ListView messages = null;
        // The messages list comes from whichever BaseMessagesFragment the chat holds; if there are
        // several, the last one found wins.
        for (android.support.v4.app.Fragment fragment : chat.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseMessagesFragment) {
                messages = ((BaseMessagesFragment) fragment).getListView();
            }
        }
        final ListView list = messages;
        // The list fills asynchronously, so the test waits for at least one row before building
        // the last row's view.
        MainLooperWait.until("message row", () -> list.getAdapter().getCount() > 0);
        int position = list.getAdapter().getCount() - 1;
        View row = list.getAdapter().getView(position, null, list);
        // The row shows the address, a newline, then the place name.
        assertEquals("plac Zamkowy 4\nZamek", ((TextView) row.findViewById(R.id.messages_list_row_text)).getText().toString());

        // Tapping the row opens MapActivity for viewing: one received marker at the sent point
        // titled with the mark's text, the camera at the sent zoom 15, and the go button hidden.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Intent show = shadowOf(chat).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), show.getComponent().getClassName());
        MapActivity map = Robolectric.buildActivity(MapActivity.class, show).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, map.receivedMarkers.size());
        assertEquals(52.2297, map.receivedMarkers.get(0).getPosition().latitude, 1e-6);
        assertEquals("Tu jestem", map.receivedMarkers.get(0).getTitle());
        assertEquals(15f, map.mMap.getCameraPosition().zoom, 0.01);
        assertEquals(View.GONE, map.findViewById(R.id.map_goButton).getVisibility());
    }

    @Test
    public void everyLocationOfAChatIsMarkedOnOneMap() throws Exception {
        // Two locations are saved for the peer, one with empty text, and one for another number;
        // only the peer's two are expected as markers.
        saveLocation(PEER, 50.06, 19.94, "Rynek");
        saveLocation(PEER, 54.35, 18.65, "");
        saveLocation("48600999888", 10.0, 10.0, "elsewhere");

        Intent intent = new Intent(app, MapActivityMultiMarkers.class);
        intent.putExtra("contactnumber", PEER);
        intent.putExtra("chattype", PolicyOptionsChatFragment.ChatType.FREE_CHAT);
        MapActivityMultiMarkers map = Robolectric.buildActivity(MapActivityMultiMarkers.class, intent).setup().get();
        // Markers load asynchronously and receivedMarkers stays null until then, hence the null
        // check before the size.
        MainLooperWait.until("markers", () -> map.receivedMarkers != null && map.receivedMarkers.size() == 2);

        List<LatLng> positions = new ArrayList<>();
        for (Marker marker : map.receivedMarkers) {
            positions.add(marker.getPosition());
        }
        // Markers follow the save order: the first is the 50.06, 19.94 location titled Rynek.
        assertEquals(50.06, positions.get(0).latitude, 1e-6);
        assertEquals(19.94, positions.get(0).longitude, 1e-6);
        assertEquals("Rynek", map.receivedMarkers.get(0).getTitle());
        assertEquals(54.35, positions.get(1).latitude, 1e-6);
        // An empty mark text becomes a single-space title.
        assertEquals(" ", map.receivedMarkers.get(1).getTitle());
    }

    // ------------------------------------------------------------------

    private static Location fix(String provider, double latitude, double longitude) {
        // Besides the coordinates, sets the provider, a 5 m accuracy, the wall-clock time and the
        // elapsed-realtime stamp, which Android requires of a complete Location.
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Saves an outgoing location message for number with zoom 12 and no link, name or address; the
     * mark again takes longitude before latitude.
     */
    private void saveLocation(String number, double latitude, double longitude, String text) throws Exception {
        List<VippieMark> marks = Collections.singletonList(new VippieMark(longitude, latitude, text));
        String body = GeolocationManager.buildLocationMessage(GeolocationManager.createLocationInJsonFormat(marks, 12f, null, null, null));
        EventData data = LocationEventData.newOutgoingMessage(new SipUri(number).buildFormattedUri(), body);
        data.setType(3);
        data.saveAndFinishProcessing(app);
        // The 2 ms pause keeps consecutive saves from sharing a millisecond.
        Thread.sleep(2);
    }

    /**
     * Copies the seven data columns of a stored row into a fresh LocationEventData, whose getters
     * then read coordinates, zoom and place from those keys; a column missing from the row is
     * copied as null.
     */
    private static EventData dataOf(ContentValues row) {
        LocationEventData data = new LocationEventData();
        for (String key : new String[]{"data1", "data2", "data3", "data4", "data5", "data6", "data7"}) {
            data.setData(key, row.getAsString(key));
        }
        return data;
    }
}
