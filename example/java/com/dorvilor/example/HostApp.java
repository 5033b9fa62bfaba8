package com.dorvilor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.dorvilor.push.PushPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Starts the example host under Robolectric with the backend stand-in, as the README's start
 * command does: it prints the SDK's own log lines and, at the end, the rows the SDK stored.
 */
@RunWith(RobolectricTestRunner.class)
public class HostApp {
    static {
        ShadowLog.stream = System.out;
    }

    static final String CONFIGURATION =
            "{\"active\":true,\"enable_gesture\":true,\"permanently_disabled\":false,\"analytics_always_on\":true}";

    @Test
    public void run() throws Exception {
        ExampleHost.startServer(CONFIGURATION);
        // The collector refuses uploads at first, so the stored rows stay to be shown.
        ExampleHost.server.setAnalyticsReply(500, null);
        try {
            ActivityController<? extends Activity> main = Robolectric.buildActivity(MainActivity.class).create().start();
            ExampleHost.deliverStartedServices();
            ExampleHost.await("configuration", 5000, () -> ExampleHost.service.getConfiguration().isAnalyticsAlwaysOn());
            ExampleHost.await("session", 5000, () -> ExampleHost.service.getSession() != null);
            System.out.println("== configuration from the stand-in: active=" + ExampleHost.service.getState().isActive()
                    + " gestures=" + ExampleHost.service.getState().shouldAddArtisanGesture()
                    + " analytics_always_on=" + ExampleHost.service.getConfiguration().isAnalyticsAlwaysOn());
            main.resume().pause().stop();
            ExampleHost.await("background", 5000, () -> !ExampleHost.rows("select * from ARAnalyticsEvent where Event='Backgrounded'").isEmpty());

            ActivityController<? extends Activity> second = Robolectric.buildActivity(SecondActivity.class).create().start();
            ExampleHost.deliverStartedServices();
            ExampleHost.await("second session", 5000, () -> ExampleHost.rows("select * from ARAppSession").size() == 2);
            second.resume().pause().stop();
            ExampleHost.await("background", 5000, () -> ExampleHost.rows("select * from ARAnalyticsEvent where Event='Backgrounded'").size() == 2);

            printTable("ARAppSession");
            printTable("ARAnalyticsEvent");
            printTable("ARAnalyticsContextVariable");
        } finally {
            ExampleHost.destroyService();
        }
    }

    @Test
    public void push() throws Exception {
        ExampleHost.startServer(CONFIGURATION);
        try {
            Robolectric.buildActivity(MainActivity.class).create().start();
            ExampleHost.deliverStartedServices();
            ExampleHost.await("session", 5000, () -> ExampleHost.service.getSession() != null);
            ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE));

            Bundle extras = new Bundle();
            extras.putString("alert", "Spring sale: 20% off");
            extras.putString("ARTPID", "push-1");
            extras.putString("CAMPAIGN_ID", "spring");
            extras.putString("payload", "{\"ANA\":{\"D\":\"1\",\"URL\":\"example://sale/spring\"}}");
            ExampleHost.deliverPush(extras);
            Notification shown = notifications.getNotification("push-1".hashCode());
            System.out.println("== push with a deep link: notification posted=" + (shown != null)
                    + " title=" + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " text=" + shown.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " autoCancel=" + ((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                    + " opens=" + shadowOf(shown.contentIntent).getSavedIntent().getDataString());

            PushPreferences.setEnabled(false);
            extras.putString("ARTPID", "push-2");
            ExampleHost.deliverPush(extras);
            System.out.println("== push while opted out: notification posted=" + (notifications.getNotification("push-2".hashCode()) != null)
                    + " (notifications shown: " + notifications.size() + ")");
        } finally {
            PushPreferences.setEnabled(true);
            ExampleHost.destroyService();
        }
    }

    static void printTable(String table) {
        System.out.println("== " + table);
        for (String row : ExampleHost.rows("select * from " + table)) {
            System.out.println("   " + row);
        }
    }
}
