package com.dorvilor.example;

import android.app.Activity;

import com.dorvilor.incodeapi.ArtisanTrackingManager;
import com.dorvilor.trackevent.TrackEvent_GB;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.LinkedHashMap;
import java.util.Map;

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
    public void analytics() throws Exception {
        ExampleHost.startServer(CONFIGURATION);
        // The collector refuses uploads at first, so the stored rows stay to be shown.
        ExampleHost.server.setAnalyticsReply(500, null);
        try {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start();
            ExampleHost.deliverStartedServices();
            ExampleHost.await("configuration", 5000, () -> ExampleHost.service.getConfiguration().isAnalyticsAlwaysOn());
            // The screen may appear before the configuration allows page views: the user leaves and comes back.
            main.resume().pause().stop();
            ExampleHost.await("background", 5000, () -> !ExampleHost.rows("select * from ARAnalyticsEvent where Event='Backgrounded'").isEmpty());
            long back = System.currentTimeMillis();
            main.restart().resume();
            main.get().button.setOnClickListener(v -> TrackEvent_GB.onARViewClicked(v, "buy"));
            main.get().button.performClick();
            Map<String, String> parameters = new LinkedHashMap<>();
            parameters.put("item", "book");
            parameters.put("price", "9.99");
            ArtisanTrackingManager.trackEvent("purchase", parameters);
            ExampleHost.await("custom event", 5000, () -> !ExampleHost.rows("select * from ARAnalyticsEvent where Event='purchase'").isEmpty());
            System.out.println("== page views: " + ExampleHost.rows("select Session_ID, Location from ARAnalyticsEvent where Type='PAGEVIEW'"));
            System.out.println("== click: " + ExampleHost.rows("select Screen, Event, EventType, ViewType, Value from ARAnalyticsEvent where Event='buy'"));
            System.out.println("== custom event: " + ExampleHost.rows("select Screen, Event from ARAnalyticsEvent where Event='purchase'"));
            // The tracker's delayed dispatch (5 s) after coming back is refused too: the rows stay.
            ExampleHost.await("refused upload", 15000, () -> ExampleHost.lastUploadHolding("purchase") != null && System.currentTimeMillis() > back + 6000);
            System.out.println("== refused uploads: " + ExampleHost.server.getAnalyticsUploads().size()
                    + ", rows kept: " + ExampleHost.rows("select * from ARAnalyticsEvent").size());

            // Leaving the app stores Backgrounded and dispatches what was stored; now the collector takes it.
            ExampleHost.server.setAnalyticsReply(200, null);
            main.pause().stop();
            ExampleHost.await("upload", 10000, () -> ExampleHost.rows("select * from ARAnalyticsEvent").isEmpty());
            System.out.println("== upload the stand-in accepted:");
            for (JsonNode e : new ObjectMapper().readTree(ExampleHost.lastUploadHolding("purchase")).get("events")) {
                StringBuilder custom = new StringBuilder();
                for (JsonNode v : e.get("variables")) {
                    if (v.get("source").asText().equals("custom")) custom.append(' ').append(v.get("name").asText()).append('=').append(v.get("value").asText());
                }
                System.out.println("==   " + e.get("type").asText() + " " + e.get("category") + " " + e.get("action") + " " + e.get("location")
                        + " session=" + e.get("submitter").get("sessionId").asText().substring(0, 8)
                        + " variables=" + e.get("variables").size() + (custom.length() > 0 ? " custom:" + custom : ""));
            }
            System.out.println("== rows left after the upload: " + ExampleHost.rows("select * from ARAnalyticsEvent").size());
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
