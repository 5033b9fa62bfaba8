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

/**
 * The service fetches its remote configuration from the stand-in, and its four flags take effect.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigurationTest {

    @After
    public void tearDown() {
        ExampleHost.destroyService();
    }

    private ArtisanService start(String configuration) throws Exception {
        ExampleHost.startServer(configuration);
        Robolectric.buildActivity(MainActivity.class).create().start();
        ArtisanService service = ExampleHost.deliverStartedServices();
        ExampleHost.await("configuration", 5000, () -> ExampleHost.server.getRequestLog().contains("GET /api/2/apps/42/configuration"));
        ExampleHost.await("session", 5000, () -> service.getSession() != null);
        return service;
    }

    @Test
    public void activeConfigurationEnablesGesturesAndStoresPageViews() throws Exception {
        ArtisanService service = start("{\"active\":true,\"enable_gesture\":true,\"permanently_disabled\":false,\"analytics_always_on\":true}");
        ExampleHost.await("flags", 5000, () -> service.getState().shouldAddArtisanGesture());
        assertTrue(service.getState().shouldAddArtisanGesture());
        assertTrue(service.getConfiguration().isAnalyticsAlwaysOn());
        // A screen that appears once the configuration is known: the first one may come before it.
        service.getAnalyticsManager().queueActivityAppearedEvent("Screen");
        ExampleHost.await("page view", 5000, () -> ExampleHost.rows("select * from ARAnalyticsEvent where Type='PAGEVIEW' and Location='Screen'").size() == 1);
    }

    @Test
    public void inactiveConfigurationStopsPollingAndStoresNoPageViews() throws Exception {
        ArtisanService service = start("{\"active\":false,\"enable_gesture\":false,\"permanently_disabled\":true,\"analytics_always_on\":false}");
        ExampleHost.await("flags", 5000, () -> service.getState().isPermanentlyDisabled());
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
