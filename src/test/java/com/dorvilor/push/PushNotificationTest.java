/*
 * Delivers push extras through ExampleHost and reads the notifications shown from Robolectric's
 * shadow NotificationManager. push builds the extras with a fixed alert, the ARTPID id and an
 * optional payload JSON. Each notification is looked up under its id's hashCode, which the tests
 * expect as the notification id. tearDown turns push back on, since one test turns it off and the
 * preference would otherwise carry into later tests.
 */
package com.dorvilor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.dorvilor.example.ExampleArtisanService;
import com.dorvilor.example.ExampleHost;
import com.dorvilor.otto.event.ArtisanPushClearedEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.Map;

/**
 * A push delivered to the app's receiver is shown as a notification with the app's name, the
 * alert and the auto-cancel the message gives, and is not shown once the user opted out of push.
 * A tap runs the message's power hook block and opens its deep link; a dismissal is posted.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @After
    public void tearDown() {
        // Restored before the service is destroyed, so a test that opted out cannot silence pushes
        // in the tests after it.
        PushPreferences.setEnabled(true);
        ExampleHost.destroyService();
    }

    private static Bundle push(String id, String payload) {
        Bundle extras = new Bundle();
        extras.putString("alert", "Sale starts now");
        extras.putString("ARTPID", id);
        extras.putString("payload", payload);
        return extras;
    }

    private static ShadowNotificationManager notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void pushShowsNotificationUnlessOptedOut() {
        ExampleHost.deliverPush(push("p1", "{\"ANA\":{\"URL\":\"example://sale\"}}"));
        // The payload here only gives a URL under ANA, and the shown notification is expected to
        // auto-cancel.
        assertEquals(1, notifications().size());
        Notification shown = notifications().getNotification("p1".hashCode());
        assertEquals("Artisan Example", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Sale starts now", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // After opting out, p2 is delivered but not shown, so the count stays at 1.
        PushPreferences.setEnabled(false);
        ExampleHost.deliverPush(push("p2", null));
        assertEquals(1, notifications().size());
    }

    @Test
    public void tapRunsTheBlockWithItsParametersAndOpensTheDeepLinkAndADismissalIsPosted() throws Exception {
        // A server is needed here because the tap starts the service, which fetches its
        // configuration.
        ExampleHost.startServer("{\"active\":true,\"enable_gesture\":true,\"permanently_disabled\":false,\"analytics_always_on\":true}");
        ExampleHost.deliverPush(push("p4", "{\"ANA\":{\"PH\":\"banner\",\"PHP\":{\"message\":\"Sale\"},\"URL\":\"example://sale\"}}"));
        // Sending the content intent starts services, which deliverStartedServices runs; the block
        // named by PH then runs with the PHP map as its parameters.
        notifications().getNotification("p4".hashCode()).contentIntent.send();
        ExampleHost.deliverStartedServices();
        assertEquals(Map.of("message", "Sale"), ExampleArtisanService.bannerExtra);
        // The deep link from URL is the next activity started on the application.
        assertEquals("example://sale", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        ExampleHost.deliverPush(push("p5", null));
        // Sending the delete intent posts a cleared event, and the list holds p5 alone.
        notifications().getNotification("p5".hashCode()).deleteIntent.send();
        ExampleHost.deliverStartedServices();
        assertEquals(List.of("p5"), ExampleHost.posted(ArtisanPushClearedEvent.class).stream().map(e -> e.getMessage().getArtisanPushId()).toList());
    }

    @Test
    public void forcedActionWithoutAutoCancelFlagKeepsTheNotification() {
        // With an ANAF payload whose D is "0", the notification is shown without the auto-cancel
        // flag.
        ExampleHost.deliverPush(push("p3", "{\"ANAF\":{\"D\":\"0\"}}"));
        assertEquals(0, notifications().getNotification("p3".hashCode()).flags & Notification.FLAG_AUTO_CANCEL);
    }
}
