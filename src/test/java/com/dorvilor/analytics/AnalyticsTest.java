/*
 * Drives the SDK end to end inside Robolectric. Each test starts ExampleHost's server with
 * analytics always on, builds MainActivity, and waits until the service has taken that
 * configuration and stored a session. It then acts and polls the SDK's SQLite tables through
 * ExampleHost.rows. Rows come back as "Column=value, ..." strings, which the assertions compare
 * verbatim. tearDown destroys the service after every test.
 */
package com.dorvilor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;

import com.dorvilor.example.ExampleHost;
import com.dorvilor.example.MainActivity;
import com.dorvilor.example.SecondActivity;
import com.dorvilor.incodeapi.ArtisanTrackingManager;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.trackevent.TrackEvent_GB;
import com.dorvilor.trackevent.TrackEvent_HC;
import com.dorvilor.trackevent.TrackEvent_ICS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Analytics through the example host: page views, UI events, custom events, the upload to the
 * stand-in's collector, and location.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * Stored Screen values are this activity name followed by "::" and a suffix that differs per
     * event, as the assertions in uiEventsStoreWhatTheTrackEventCallsBuild show.
     */
    static final String MAIN = "com.dorvilor.example.MainActivity";
    /**
     * Joins events through the link table ARAnalyticsVariable to their context variables. The
     * result is the name, value, scope and source of every variable stored with events of one
     * action name.
     */
    static final String VARIABLES = "select v.Name, v.Value, v.Scope, v.Source from ARAnalyticsEvent e join ARAnalyticsVariable l"
            + " on l.Event_ID = e._ID join ARAnalyticsContextVariable v on v._ID = l.Variable_ID where e.Event = ?";

    /**
     * Set by start and read by the tests' wait conditions and assertions.
     */
    ArtisanService service;

    @After
    public void tearDown() {
        ExampleHost.destroyService();
    }

    private ActivityController<MainActivity> start() throws Exception {
        // The configuration sets analytics_always_on, which the first wait below checks, so the
        // service is known to have taken this configuration before any test acts.
        ExampleHost.startServer("{\"active\":true,\"enable_gesture\":true,\"permanently_disabled\":false,\"analytics_always_on\":true}");
        // The activity is only created and started, not resumed; tests that need later lifecycle
        // steps drive them through the returned controller.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start();
        service = ExampleHost.deliverStartedServices();
        ExampleHost.await("configuration", 5000, () -> service.getConfiguration().isAnalyticsAlwaysOn());
        // A database key above zero is taken as the session's row being stored. Tests begin
        // tracking only after this point.
        ExampleHost.await("session key", 5000, () -> service.getSession() != null && service.getSession().getSessionDBKey() > 0);
        return main;
    }

    private static List<String> rows(String sql, String... args) {
        return ExampleHost.rows(sql, args);
    }

    private static void awaitEvent(String action) {
        // Polls for up to 5 seconds for any stored event with this action name, because storage
        // happens after the triggering call returns.
        ExampleHost.await(action, 5000, () -> !rows("select * from ARAnalyticsEvent where Event = ?", action).isEmpty());
    }

    /** The event's stored variables, once they are all linked. */
    private static List<String> variables(String action) {
        // Waiting for the event row is not enough, because its variables are linked afterwards.
        // The count of 1 and the where clause pick the one event to wait for.
        ExampleHost.awaitLinkedEvents(1, "e.Event = ?", action);
        return rows(VARIABLES, action);
    }

    @Test
    public void aScreenThatAppearsStoresAPageViewAtItsActivity() throws Exception {
        start();
        // Creating and starting a second activity is enough for its page view. The row carries the
        // current session's id and the activity's class name as Location.
        Robolectric.buildActivity(SecondActivity.class).create().start();
        ExampleHost.await("page view", 5000, () -> rows("select Session_ID from ARAnalyticsEvent where Type = 'PAGEVIEW' and Location = ?",
                SecondActivity.class.getName()).equals(List.of("Session_ID=" + service.getSession().getSessionId())));
    }

    @Test
    public void uiEventsStoreWhatTheTrackEventCallsBuild() throws Exception {
        MainActivity main = start().get();
        // The test's own listener calls the GB track method with the action "buy", so the button's
        // name tag appears after "::" in Screen.
        main.button.setOnClickListener(v -> TrackEvent_GB.onARViewClicked(v, "buy"));
        main.button.performClick();
        Switch toggle = new Switch(main);
        toggle.setTextOn("On");
        toggle.setChecked(true);
        // Track methods are called directly here, as host code would call them from its own
        // listeners.
        TrackEvent_ICS.onARCheckedChangedCompoundButtonForICS(toggle);
        SeekBar seekBar = new SeekBar(main);
        // The progress of 42 is stored as Value "42".
        seekBar.setProgress(42);
        TrackEvent_GB.onARStopTrackingTouch(seekBar);
        // The menu item id 7 becomes the Screen suffix, and its title becomes the Value.
        TrackEvent_HC.onARContextMenuItemSelected(new RoboMenuItem(7).setTitle("Share"));
        // A cleared radio group reports no button: nothing is stored, and nothing throws.
        RadioGroup group = new RadioGroup(main);
        group.setOnCheckedChangeListener(TrackEvent_GB::onARCheckedChangedRadioGroup);
        group.clearCheck();

        String query = "select Screen, Event, EventType, ViewType, Value from ARAnalyticsEvent where Event = ?";
        // Each action is awaited separately, since the events are stored asynchronously and in no
        // guaranteed order.
        for (String action : new String[] {"buy", "onCheckedChanged", "onStopTrackingTouch", "onContextItemSelected"}) {
            awaitEvent(action);
        }
        assertEquals(List.of("Screen=" + MAIN + "::" + TrackEvent_GB.getArtisanNameTag(main.button)
                + ", Event=buy, EventType=OnClickListener, ViewType=Button, Value=Buy"), rows(query, "buy"));
        // Views built in code have no name tag, so their Screen ends in "::null".
        assertEquals(List.of("Screen=" + MAIN + "::null, Event=onCheckedChanged, EventType=OnCheckedChangeListener, ViewType=Switch, Value=On"),
                rows(query, "onCheckedChanged"));
        assertEquals(List.of("Screen=" + MAIN + "::null, Event=onStopTrackingTouch, EventType=OnSeekBarChangeListener, ViewType=SeekBar, Value=42"),
                rows(query, "onStopTrackingTouch"));
        assertEquals(List.of("Screen=" + MAIN + "::7, Event=onContextItemSelected, EventType=OnMenuItemClickListener, ViewType=RoboMenuItem, Value=Share"),
                rows(query, "onContextItemSelected"));
    }

    @Test
    public void customEventsCarryTheirParametersAsEventVariablesOfTheirOwn() throws Exception {
        start();
        // Map.of has no fixed order, so the variables below are checked with contains rather than
        // by position.
        ArtisanTrackingManager.trackEvent("purchase", Map.of("item", "book", "price", "9"));
        List<String> variables = variables("purchase");
        // Custom events are stored with the fixed screen name "Custom".
        assertEquals(List.of("Screen=Custom"), rows("select Screen from ARAnalyticsEvent where Event = 'purchase'"));
        assertTrue(variables.toString(), variables.contains("Name=item, Value=book, Scope=EVENT, Source=custom"));
        assertTrue(variables.toString(), variables.contains("Name=price, Value=9, Scope=EVENT, Source=custom"));
        // Event variables stay with their event: none is registered for the whole session.
        assertEquals(Collections.emptyList(), rows("select * from ARAnalyticsContextVariable where SessionID is not null and Scope = 'EVENT'"));
    }

    @Test
    public void failedUploadsKeepTheRowsAndASuccessfulOneDeletesThemAndHandsOnThePlaylist() throws Exception {
        // Recorded before start, so the 6-second condition below counts from the test's own
        // beginning.
        long started = System.currentTimeMillis();
        ActivityController<MainActivity> main = start();
        // With status 500 and no playlist, every upload fails until the reply changes.
        ExampleHost.server.setAnalyticsReply(500, null);
        ArtisanTrackingManager.trackEvent("checkout", Map.of("step", "1"));
        awaitEvent("checkout");
        // The first session's id, used to find its rows after a new session has begun.
        String first = service.getSession().getSessionId();
        // Resuming, pausing and stopping backgrounds the app and stores a Backgrounded event; the
        // wait below looks for the upload that carries it.
        main.resume().pause().stop();
        // Refused, and past the start's delayed tracer dispatch (5 s): only the restarted tracker can send the rows again.
        ExampleHost.await("refused upload", 15000, () -> !uploadsWith("Backgrounded").isEmpty() && System.currentTimeMillis() > started + 6000);
        // After the refused upload, both the custom event and the Backgrounded event are still
        // stored under the first session.
        assertEquals(2, rows("select * from ARAnalyticsEvent where Session_ID = ? and Event in ('checkout', 'Backgrounded')", first).size());

        String playlist = ExampleHost.server.httpBase() + "/playlists/device.json";
        // From now on the collector answers success with this playlist URL, and the next wait
        // expects the SDK to fetch it.
        ExampleHost.server.setAnalyticsReply(200, playlist);
        main.start();
        // Coming back starts a new session and the tracker again, whose first dispatch sends the kept rows.
        ExampleHost.await("playlist fetch", 10000, () -> ExampleHost.server.getRequestLog().contains("GET /playlists/device.json"));
        // The first session's rows disappear only after a successful upload.
        ExampleHost.await("deleted rows", 5000, () -> rows("select * from ARAnalyticsEvent where Session_ID = ?", first).isEmpty());
        // The first upload carrying the new session's id. The asserts below show it also carries
        // the checkout event kept from the first session.
        String json = uploadsWith("\"sessionId\":\"" + service.getSession().getSessionId()).get(0);
        // Event parameters are sent as objects whose keys begin with name, scope and value in that
        // order.
        assertTrue(json, json.contains("\"action\":\"checkout\"") && json.contains("{\"name\":\"step\",\"scope\":\"EVENT\",\"value\":\"1\","));
        // A TRACER event and the appVersion session variable are sent in the same upload.
        assertTrue(json, json.contains("\"type\":\"TRACER\"") && json.contains("\"name\":\"appVersion\",\"scope\":\"SESSION\""));
    }

    private static List<String> uploadsWith(String text) {
        // Takes every analytics upload the server has logged and keeps those whose JSON body
        // contains the text.
        return ExampleHost.server.getAnalyticsUploads().stream().map(u -> u.json()).filter(j -> j.contains(text)).toList();
    }

    /** The device's geocoder: the SDK makes its own Geocoder, out of reach of ShadowGeocoder.setFromLocation. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Returns one fixed address for any coordinates, so the geo variables below have known
            // values.
            Address address = new Address(Locale.US);
            address.setCountryCode("US");
            address.setLocality("Springfield");
            address.setAdminArea("Illinois");
            return List.of(address);
        }
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void aLocationFixBecomesTheGeoSessionVariablesOfLaterEvents() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Coarse location permission is granted before start, so the listener can register for
        // updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        // The fix uses the network provider, which is the one the listener registers for.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.8);
        fix.setLongitude(-89.6);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Waits until the fix has been geocoded and kept as the last location.
        ExampleHost.await("geocoded fix", 5000, () -> service.getAnalyticsManager().getLocationListener().getLastLocation() != null);

        // Tracked after the location exists, so the event carries the geo variables.
        ArtisanTrackingManager.trackEvent("located");
        List<String> variables = variables("located");
        // The coordinate is written longitude first: latitude 39.8 and longitude -89.6 give
        // "-89.6,39.8".
        for (String geo : new String[] {"geo-coordinate, Value=-89.6,39.8", "geo-countryCode, Value=US",
                "geo-locality, Value=Springfield", "geo-administrativeArea, Value=Illinois"}) {
            assertTrue(variables.toString(), variables.contains("Name=" + geo + ", Scope=SESSION, Source=artisan"));
        }
        // Registered for the session under its key, so every event of the session is sent with them.
        assertEquals(1, rows("select * from ARAnalyticsContextVariable where Name = 'geo-locality' and SessionID = ?",
                String.valueOf(service.getSession().getSessionDBKey())).size());
    }
}
