package com.dorvilor.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvilor.example.ExampleHost;
import com.dorvilor.example.MainActivity;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.state.ArtisanState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.Predicate;

/**
 * The service fetches its remote configuration from the stand-in, and its four flags take effect.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigurationTest {

    @After
    public void tearDown() {
        ExampleHost.destroyService();
    }

    private ArtisanService start(String configuration, Predicate<ArtisanService> applied) throws Exception {
        ExampleHost.startServer(configuration);
        // The activity starts (and its page view is queued) only once the configuration is applied.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        ArtisanService service = ExampleHost.deliverStartedServices();
        ExampleHost.await("configuration", 5000, () -> applied.test(service));
        main.start();
        ExampleHost.await("session", 5000, () -> service.getSession() != null);
        return service;
    }

    @Test
    public void activeConfigurationEnablesGesturesAndStoresPageViews() throws Exception {
        ArtisanService service = start("{\"active\":true,\"enable_gesture\":true,\"permanently_disabled\":false,\"analytics_always_on\":true}",
                s -> s.getConfiguration().isAnalyticsAlwaysOn());
        assertTrue(service.getState().isActive());
        assertTrue(service.getState().shouldAddArtisanGesture());
        assertTrue(service.getConfiguration().isAnalyticsAlwaysOn());
        ExampleHost.await("page view", 5000, () -> ExampleHost.rows("select * from ARAnalyticsEvent where Type='PAGEVIEW'").size() == 1);
    }

    @Test
    public void inactiveConfigurationStopsPollingAndStoresNoPageViews() throws Exception {
        ArtisanService service = start("{\"active\":false,\"enable_gesture\":false,\"permanently_disabled\":true,\"analytics_always_on\":false}",
                s -> s.getState().isPermanentlyDisabled());
        ArtisanState state = service.getState();
        assertFalse(state.isActive());
        assertFalse(state.shouldAddArtisanGesture());
        assertFalse(service.getConfiguration().isAnalyticsAlwaysOn());
        service.getAnalyticsManager().queueActivityAppearedEvent("Screen");
        ExampleHost.await("foreground", 5000, () -> !ExampleHost.rows("select * from ARAnalyticsEvent where Event='Foregrounded'").isEmpty());
        assertEquals(0, ExampleHost.rows("select * from ARAnalyticsEvent where Type='PAGEVIEW'").size());
        new ArtisanConfigurationManager(service).checkForUpdates();
        ExampleHost.idle();
        assertEquals(1, ExampleHost.server.getRequestLog().stream().filter(r -> r.endsWith("/configuration")).count());
    }
}
