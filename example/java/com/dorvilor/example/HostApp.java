package com.dorvilor.example;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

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
    public void wovenActivity() throws Exception {
        ExampleHost.startServer(CONFIGURATION);
        ExampleHost.server.setAnalyticsReply(500, null);
        try {
            ActivityController<WovenActivity> woven = Robolectric.buildActivity(WovenActivity.class).create().start().resume();
            ExampleHost.deliverStartedServices();
            ExampleHost.await("session", 10000, () -> ExampleHost.service.getSession() != null
                    && ExampleHost.service.getConfiguration().isAnalyticsAlwaysOn());
            ViewGroup content = woven.get().findViewById(android.R.id.content);
            System.out.println("== woven WovenActivity started " + ExampleHost.service.getClass().getSimpleName()
                    + "; its content view is wrapped in " + content.getChildAt(0).getClass().getSimpleName());
            woven.get().button.performClick();
            ExampleHost.await("click event", 10000, () -> !ExampleHost.rows("select * from ARAnalyticsEvent where Event='onClick'").isEmpty());
            System.out.println("== click on its button, stored as: "
                    + ExampleHost.rows("select Screen, Event, EventType, ViewType, Value from ARAnalyticsEvent where Event='onClick'"));
        } finally {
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
