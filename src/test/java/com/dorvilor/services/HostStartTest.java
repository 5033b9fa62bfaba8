/*
 * Drives one host activity under Robolectric through three steps: create and start, then resume,
 * pause and stop, then start again. After each step it checks the service ExampleHost delivers,
 * the analytics and session rows read back through ExampleHost, and the events recorded as posted.
 * Both tests run this same script and differ only in the activity class.
 */
package com.dorvilor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorvilor.example.ExampleArtisanService;
import com.dorvilor.example.ExampleHost;
import com.dorvilor.example.MainActivity;
import com.dorvilor.example.SecondActivity;
import com.dorvilor.otto.event.ArtisanAppForegroundEvent;
import com.dorvilor.trackevent.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * A host activity starts the SDK: the service named by artisan_service_name is created, a session
 * and its Foregrounded event are stored, the last stop stores Backgrounded, and a later start
 * makes a new session; each session is posted on the bus.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStartTest {

    @After
    public void tearDown() {
        ExampleHost.destroyService();
    }

    private void startsAndBackgrounds(Class<? extends Activity> type) throws Exception {
        // The activity is only created and started, not resumed, so start alone must bring up the
        // service and write the Foregrounded row asserted below.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).create().start();
        ArtisanService service = ExampleHost.deliverStartedServices();
        assertTrue(service instanceof ExampleArtisanService);
        assertTrue(service.getState().isArtisanManagerStarted());
        // Each wait allows up to 5000 ms, because the rows are checked once they appear rather
        // than right after the lifecycle call returns.
        ExampleHost.await("foreground event", 5000, () ->
                ExampleHost.rows("select * from ARAnalyticsEvent where Event='Foregrounded'").size() == 1);
        // There is exactly one session row before any stop.
        assertEquals(1, ExampleHost.rows("select * from ARAppSession").size());
        Session first = service.getSession();
        assertTrue(first != null);

        controller.resume().pause().stop();
        ExampleHost.await("background event", 5000, () ->
                ExampleHost.rows("select * from ARAnalyticsEvent where Event='Backgrounded'").size() == 1);
        // The Foregrounded and Backgrounded rows both carry this session's id, so the stop records
        // into the same session as the start.
        String session = service.getSession().getSessionId();
        assertEquals(2, ExampleHost.rows("select * from ARAnalyticsEvent where Session_ID=?", session).size());

        // Starting the stopped controller again is what must create the second session row.
        controller.start();
        ExampleHost.await("a new session", 5000, () -> ExampleHost.rows("select * from ARAppSession").size() == 2);
        // Each new session is posted to the host's subscribers.
        ExampleHost.await("foreground events", 5000, () -> ExampleHost.posted(ArtisanAppForegroundEvent.class).size() == 2);
        List<ArtisanAppForegroundEvent> foregrounds = ExampleHost.posted(ArtisanAppForegroundEvent.class);
        // assertSame compares identity, not equality. The first post carries the same Session
        // object read before the stop, and the second carries the service's current one, which
        // assertNotSame shows was replaced.
        assertSame(first, foregrounds.get(0).getSession());
        assertSame(service.getSession(), foregrounds.get(1).getSession());
        assertNotSame(first, service.getSession());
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
