package com.dorvilor.example;

import android.app.Activity;
import android.widget.TextView;

import com.dorvilor.incodeapi.ArtisanConfigManager;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.powerhooks.PowerHookManager;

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

    static final String PLAYLIST = "{\"valid\":true,\"single_values\":{\"greeting\":\"Bonjour\"},"
            + "\"code_blocks\":{\"banner\":{\"message\":\"Sale today\"}},\"in_code\":{\"checkout\":{\"value\":\"oneTap\","
            + "\"variation_id\":\"v7\",\"start_date\":\"2000-01-01 00:00:00\",\"end_date\":\"2100-01-01 00:00:00\"}},"
            + "\"all_changes\":{\"com.dorvilor.example.MainActivity\":{\"AAAA\":{\"url\":\"BASE/changes/title.json\"}}}}";
    static final String TITLE = "{\"view_changes\":{\"text\":{\"type\":\"java.lang.CharSequence\",\"value\":\"Bonjour\"},"
            + "\"textColors\":{\"type\":\"android.content.res.ColorStateList\",\"value\":{\"focused\":\"#FFFF0000\","
            + "\"selected\":\"#FFFF0000\",\"pressed\":\"#FFFF0000\",\"normal\":\"#FFFF0000\"}}}}";

    /** Issue 6: a playlist from the stand-in changes hooks, starts a variant and changes a view. */
    @Test
    public void playlist() throws Exception {
        ExampleHost.startServer(CONFIGURATION.replace("}", ",\"user_defined\":{\"layout\":\"grid\"}}"));
        // No playlist header until the foreground check has run, so the playlist is fetched once.
        ExampleHost.server.setAnalyticsReply(500, null);
        ArtisanConfigManager.registerConfigurationWithId("layout", "list");
        try {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start();
            TextView title = main.get().title;
            String colour = Integer.toHexString(title.getCurrentTextColor());
            ExampleHost.deliverStartedServices();
            System.out.println("== before the playlist: greeting=" + PowerHookManager.getVariableValue("greeting")
                    + " checkout oneTap=" + ArtisanExperimentManager.isCurrentVariantForExperiment("oneTap", "checkout")
                    + " title=" + title.getText() + " colour=" + colour + " layout=" + ArtisanConfigManager.getValueForConfigurationById("layout"));
            ExampleHost.await("session", 10000, () -> ExampleHost.service.getSession() != null);
            ExampleHost.await("config value", 10000, () -> "grid".equals(ArtisanConfigManager.getValueForConfigurationById("layout")));
            System.out.println("== config value from the stand-in: layout=" + ArtisanConfigManager.getValueForConfigurationById("layout"));

            ExampleHost.servePlaylist(PLAYLIST, "/changes/title.json", TITLE);
            ExampleHost.await("playlist", 30000, () -> "Bonjour".contentEquals(title.getText())
                    && ExampleHost.service.getPlaylistManager().getVariants().contains("v7"));
            PowerHookManager.executeBlock("banner");
            System.out.println("== after the playlist: greeting=" + PowerHookManager.getVariableValue("greeting")
                    + " banner block ran with " + ExampleArtisanService.bannerShown
                    + " checkout oneTap=" + ArtisanExperimentManager.isCurrentVariantForExperiment("oneTap", "checkout")
                    + " title=" + title.getText() + " colour=" + Integer.toHexString(title.getCurrentTextColor()));
            ArtisanExperimentManager.setExperimentViewedForExperiment("checkout");
            ExampleHost.await("viewed event", 10000, () -> !ExampleHost.rows("select * from ARAnalyticsEvent where Event='checkout Viewed by User'").isEmpty());
            System.out.println("== variables of the viewed event: " + ExampleHost.rows("select v.Name, v.Value from ARAnalyticsEvent e"
                    + " join ARAnalyticsVariable l on l.Event_ID = e._ID join ARAnalyticsContextVariable v on v._ID = l.Variable_ID"
                    + " where e.Event='checkout Viewed by User' and v.Scope='EVENT'"));

            main.pause().stop();
            ExampleHost.await("unwound", 10000, () -> "Hello".contentEquals(title.getText()));
            System.out.println("== after disconnect: title=" + title.getText() + " colour=" + Integer.toHexString(title.getCurrentTextColor()));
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
