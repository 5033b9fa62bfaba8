/*
 * Runs one ordered scenario on WovenActivity, whose methods carry the SDK's aspects: startup,
 * overlay, click, options menu and stop. Each step waits on the state the previous step produced.
 * The same ExampleHost server and SQLite polling as AnalyticsTest back the checks.
 */
package com.dorvilor.aspectj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.view.Window;

import com.dorvilor.example.ExampleArtisanService;
import com.dorvilor.example.ExampleHost;
import com.dorvilor.example.WovenActivity;
import com.dorvilor.gesture.ArtisanGestureOverlayView;
import com.dorvilor.services.ArtisanService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

/**
 * A plain host activity woven with the SDK's aspects starts the SDK, gets the gesture overlay around
 * its content view, its button's clicks and options menu selections are stored as events, and its
 * stop unbinds it.
 */
@RunWith(RobolectricTestRunner.class)
public class WovenActivityTest {

    @After
    public void tearDown() {
        ExampleHost.destroyService();
    }

    @Test
    public void wovenActivityStartsTheSdkAndTracksClicks() throws Exception {
        // The configuration wait below confirms that this always-on configuration was loaded.
        ExampleHost.startServer("{\"active\":true,\"enable_gesture\":true,\"permanently_disabled\":false,\"analytics_always_on\":true}");
        // The collector refuses uploads, so the stored rows stay to be read.
        ExampleHost.server.setAnalyticsReply(500, null);
        // Unlike AnalyticsTest, the activity is also resumed before the service is obtained.
        ActivityController<WovenActivity> controller = Robolectric.buildActivity(WovenActivity.class).create().start().resume();
        WovenActivity activity = controller.get();
        ArtisanService service = ExampleHost.deliverStartedServices();
        // The woven activity starts the example host's own ArtisanService subclass.
        assertTrue(service instanceof ExampleArtisanService);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay sits as the first child of the content frame, wrapping the activity's own
        // views.
        assertTrue(content.getChildAt(0) instanceof ArtisanGestureOverlayView);
        ExampleHost.await("configuration", 10000, () -> service.getConfiguration().isAnalyticsAlwaysOn());
        ExampleHost.await("session", 10000, () -> service.getSession() != null);

        // A button that also takes long clicks: its click is still a click.
        activity.button.setLongClickable(true);
        activity.button.performClick();
        ExampleHost.await("click event", 10000, () -> !ExampleHost.rows("select * from ARAnalyticsEvent where Event='onClick'").isEmpty());
        // A woven click is stored with the generic action onClick, whereas an explicit TrackEvent
        // call can name its own action.
        assertEquals(List.of("EventType=OnClickListener, ViewType=Button, Value=Order"),
                ExampleHost.rows("select EventType, ViewType, Value from ARAnalyticsEvent where Event='onClick'"));
        // Called directly with the options-panel feature id, so the woven menu hook stores
        // onOptionsItemSelected with the item's title as Value.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(5).setTitle("Help"));
        ExampleHost.await("options menu event", 10000, () ->
                !ExampleHost.rows("select * from ARAnalyticsEvent where Event='onOptionsItemSelected' and Value='Help'").isEmpty());

        // The woven onStop unbinds the activity, so the app goes to the background.
        controller.pause().stop();
        // The Backgrounded event appears only after stop, not after pause.
        ExampleHost.await("background event", 10000, () -> !ExampleHost.rows("select * from ARAnalyticsEvent where Event='Backgrounded'").isEmpty());
    }
}
