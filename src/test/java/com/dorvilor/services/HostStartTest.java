package com.dorvilor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorvilor.example.ExampleArtisanService;
import com.dorvilor.example.ExampleHost;
import com.dorvilor.example.MainActivity;
import com.dorvilor.example.SecondActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A host activity starts the SDK: the service named by artisan_service_name is created, a session
 * and its Foregrounded event are stored, the last stop stores Backgrounded, and a later start
 * makes a new session.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStartTest {

    @After
    public void tearDown() {
        ExampleHost.destroyService();
    }

    private void startsAndBackgrounds(Class<? extends Activity> type) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).create().start();
        ArtisanService service = ExampleHost.deliverStartedServices();
        assertTrue(service instanceof ExampleArtisanService);
        ExampleHost.await("foreground event", 5000, () ->
                ExampleHost.rows("select * from ARAnalyticsEvent where Event='Foregrounded'").size() == 1);
        assertEquals(1, ExampleHost.rows("select * from ARAppSession").size());
        assertTrue(service.getSession() != null);

        controller.resume().pause().stop();
        ExampleHost.await("background event", 5000, () ->
                ExampleHost.rows("select * from ARAnalyticsEvent where Event='Backgrounded'").size() == 1);
        String session = service.getSession().getSessionId();
        assertEquals(2, ExampleHost.rows("select * from ARAnalyticsEvent where Session_ID=?", session).size());

        controller.start();
        ExampleHost.await("a new session", 5000, () -> ExampleHost.rows("select * from ARAppSession").size() == 2);
    }

    @Test
    public void artisanActivityStartsTheSdk() throws Exception {
        startsAndBackgrounds(MainActivity.class);
    }

    @Test
    public void artisanFragmentActivityStartsTheSdk() throws Exception {
        startsAndBackgrounds(SecondActivity.class);
    }
}
