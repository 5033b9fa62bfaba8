/*
 * Registers experiments with variants and serves a playlist whose in_code dates decide which
 * entries may start. It then checks the running variant, the playlist manager's variant list, and
 * the variation_id stored on experiment events. The second test needs no service at all:
 * registration and a start decide the current variant on their own.
 */
package com.dorvilor.incodeapi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvilor.example.ExampleHost;
import com.dorvilor.example.MainActivity;
import com.dorvilor.services.ArtisanService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A playlist's in_code entry inside its dates starts the host's variant, and its variation id goes
 * on the experiment events stored after; an entry outside its dates starts nothing. The host starts
 * an experiment under the name it registered it with.
 */
@RunWith(RobolectricTestRunner.class)
public class InCodeExperimentTest {
    /**
     * Follows ARAnalyticsVariable links from the stored events with the given name to their
     * variation_id context variable, and returns each match as "Value=...".
     */
    static final String EVENT_VARIATION = "select v.Value from ARAnalyticsEvent e join ARAnalyticsVariable l on l.Event_ID = e._ID"
            + " join ARAnalyticsContextVariable v on v._ID = l.Variable_ID where e.Event = ? and v.Name = 'variation_id'";

    @After
    public void tearDown() {
        ExampleHost.destroyService();
    }

    @Test
    public void playlistEntryInsideItsDatesStartsTheVariant() throws Exception {
        ArtisanExperimentManager.registerExperiment("onboarding");
        ArtisanExperimentManager.addVariantForExperiment("short", "onboarding", true);
        ArtisanExperimentManager.addVariantForExperiment("long", "onboarding");
        // Stopping everything first makes the later assertion that onboarding is not on "long"
        // depend only on the served playlist.
        ArtisanExperimentManager.stopAllExperiments(); // left running by other tests in this JVM
        ExampleHost.startServer("{\"active\":true,\"enable_gesture\":true,\"permanently_disabled\":false,\"analytics_always_on\":true}");
        // The playlist URL comes with the upload after the foreground check, so it is fetched once.
        ExampleHost.server.setAnalyticsReply(500, null);
        Robolectric.buildActivity(MainActivity.class).create().start();
        ArtisanService service = ExampleHost.deliverStartedServices();
        ExampleHost.await("session", 10000, () -> service.getSession() != null);
        // Before the playlist is served, checkout has no running variant, so the later pass is the
        // playlist's doing; checkout is never registered in this test.
        assertFalse(ArtisanExperimentManager.isCurrentVariantForExperiment("oneTap", "checkout"));
        // checkout's window spans the present, while onboarding's window ended in 2001, so only
        // checkout, with variation v7, may start.
        ExampleHost.servePlaylist("{\"valid\":true,\"in_code\":{"
                + "\"checkout\":{\"value\":\"oneTap\",\"variation_id\":\"v7\",\"start_date\":\"2000-01-01 00:00:00\",\"end_date\":\"2100-01-01 00:00:00\"},"
                + "\"onboarding\":{\"value\":\"long\",\"variation_id\":\"v8\",\"start_date\":\"2000-01-01 00:00:00\",\"end_date\":\"2001-01-01 00:00:00\"}}}");

        // Thirty seconds, because the playlist is fetched only after the first upload hands over
        // its URL.
        ExampleHost.await("running variant", 30000, () -> ArtisanExperimentManager.isCurrentVariantForExperiment("oneTap", "checkout")
                && service.getPlaylistManager().getVariants().contains("v7"));
        // The onboarding entry is outside its dates, so it is not moved to "long".
        assertFalse(ArtisanExperimentManager.isCurrentVariantForExperiment("long", "onboarding"));
        ArtisanExperimentManager.setExperimentViewedForExperiment("checkout");
        ArtisanExperimentManager.setTargetReachedForExperiment("checkout");
        // The viewed event and the target-reached event must each carry the running variation id
        // v7.
        ExampleHost.await("viewed event", 10000, () -> ExampleHost.rows(EVENT_VARIATION, "checkout Viewed by User").contains("Value=v7"));
        ExampleHost.await("target event", 10000, () -> ExampleHost.rows(EVENT_VARIATION, "Target Reached for checkout").contains("Value=v7"));
        // The out-of-date entry's variation v8 never enters the manager's variant list.
        assertFalse(service.getPlaylistManager().getVariants().contains("v8"));
    }

    @Test
    public void anExperimentStartsUnderTheNameItWasRegisteredWith() {
        // A name containing a dot is stored, started and looked up by exactly the string
        // registered.
        ArtisanExperimentManager.registerExperiment("promo.banner");
        ArtisanExperimentManager.addVariantForExperiment("narrow", "promo.banner", true);
        ArtisanExperimentManager.addVariantForExperiment("wide", "promo.banner");
        ArtisanExperimentManager.startExperiment("promo.banner", "wide");
        assertTrue(ArtisanExperimentManager.isCurrentVariantForExperiment("wide", "promo.banner"));
    }
}
