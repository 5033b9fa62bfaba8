/*
 * Runs the example host end to end under Robolectric, one scenario per test: sessions and
 * backgrounding, push notifications, purchases and shares, the Crosswalk JavaScript bridge, an
 * activity woven with tracking, analytics uploads, playlists and edit mode. Each test starts
 * BackendStandIn with CONFIGURATION and builds activities whose start queues the SDK's service. It
 * then takes over that service through ExampleHost.deliverStartedServices and waits on the
 * service's state, the SDK's database or what the server received. Results are printed on lines
 * starting with "== " rather than asserted. Every test ends with destroyService in a finally
 * block, so the next one begins with no service, server or collected events left over.
 */
package com.dorvilor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvilor.analytics.ArtisanAnalyticsManager;
import com.dorvilor.hybrid.ArtisanCrosswalkJavascriptBridge;
import com.dorvilor.incodeapi.ArtisanConfigManager;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.incodeapi.ArtisanProfileManager;
import com.dorvilor.incodeapi.ArtisanPurchaseWorkflowManager;
import com.dorvilor.incodeapi.ArtisanSocialSharingManager;
import com.dorvilor.incodeapi.ArtisanTrackingManager;
import com.dorvilor.otto.event.ArtisanPushClearedEvent;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.push.PushPreferences;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.stubs.BackendStandIn;
import com.dorvilor.trackevent.TrackEvent_GB;
import com.dorvilor.viewutils.ArtisanViewUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.xwalk.core.XWalkView;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Starts the example host under Robolectric with the backend stand-in, as the README's start
 * command does: it prints the SDK's own log lines and, at the end, the rows the SDK stored.
 */
@RunWith(RobolectricTestRunner.class)
public class HostApp {
    static {
        // Sends what Robolectric captures from android.util.Log to standard output, so the SDK's
        // log lines print alongside the "== " result lines.
        ShadowLog.stream = System.out;
    }

    /**
     * Turns the SDK on, with gestures allowed and analytics always on. Several tests wait for
     * isAnalyticsAlwaysOn to read true as the sign that this configuration has been applied.
     */
    static final String CONFIGURATION =
            "{\"active\":true,\"enable_gesture\":true,\"permanently_disabled\":false,\"analytics_always_on\":true}";

    @Test
    public void run() throws Exception {
        ExampleHost.startServer(CONFIGURATION);
        // The collector refuses uploads at first, so the stored rows stay to be shown.
        ExampleHost.server.setAnalyticsReply(500, null);
        try {
            // Creating and starting the activity queues the service intent that
            // deliverStartedServices then turns into the running service.
            ActivityController<? extends Activity> main = Robolectric.buildActivity(MainActivity.class).create().start();
            ExampleHost.deliverStartedServices();
            ExampleHost.await("configuration", 5000, () -> ExampleHost.service.getConfiguration().isAnalyticsAlwaysOn());
            // Configuration and session are awaited one after the other, and both must hold before
            // the state is printed.
            ExampleHost.await("session", 5000, () -> ExampleHost.service.getSession() != null);
            System.out.println("== configuration from the stand-in: active=" + ExampleHost.service.getState().isActive()
                    + " gestures=" + ExampleHost.service.getState().shouldAddArtisanGesture()
                    + " analytics_always_on=" + ExampleHost.service.getConfiguration().isAnalyticsAlwaysOn());
            // Running the only activity through resume, pause and stop sends the app to the
            // background, which the wait below sees as a Backgrounded event row.
            main.resume().pause().stop();
            ExampleHost.await("background", 5000, () -> !ExampleHost.rows("select * from ARAnalyticsEvent where Event='Backgrounded'").isEmpty());

            // A second activity after the first has stopped: its intent goes to the existing
            // service, and the wait below expects a second ARAppSession row.
            ActivityController<? extends Activity> second = Robolectric.buildActivity(SecondActivity.class).create().start();
            ExampleHost.deliverStartedServices();
            ExampleHost.await("second session", 5000, () -> ExampleHost.rows("select * from ARAppSession").size() == 2);
            second.resume().pause().stop();
            // size() == 2 waits for the second Backgrounded row, one for each session.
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
            // The controller isn't kept, because starting the activity is only needed to queue the
            // service.
            Robolectric.buildActivity(MainActivity.class).create().start();
            ExampleHost.deliverStartedServices();
            ExampleHost.await("session", 5000, () -> ExampleHost.service.getSession() != null);
            ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE));

            Bundle extras = new Bundle();
            extras.putString("alert", "Spring sale: 20% off");
            extras.putString("ARTPID", "push-1");
            extras.putString("CAMPAIGN_ID", "spring");
            extras.putString("payload", "{\"ANA\":{\"D\":\"1\",\"PH\":\"banner\",\"PHP\":{\"message\":\"20% off\"},\"URL\":\"example://sale/spring\"}}");
            ExampleHost.deliverPush(extras);
            // The notification is looked up under the hash code of its ARTPID, so each push id is
            // checked in its own slot.
            Notification shown = notifications.getNotification("push-1".hashCode());
            System.out.println("== push with a power hook and a deep link: notification posted=" + (shown != null)
                    + " title=" + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " text=" + shown.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " autoCancel=" + ((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0));
            // The user taps it: its content intent starts the host's ArtisanService.
            shown.contentIntent.send();
            // A service already exists, so the tap's intent is passed to it through
            // onStartCommand.
            ExampleHost.deliverStartedServices();
            System.out.println("== tapped: banner block ran with extra data " + ExampleArtisanService.bannerExtra
                    + ", opened " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

            // The same extras are reused and only the push id changes, so push-2 gets its own
            // notification to dismiss.
            extras.putString("ARTPID", "push-2");
            ExampleHost.deliverPush(extras);
            // Sending the delete intent plays the user swiping the notification away. The service
            // intent it starts is delivered next, and the cleared events are read back from the
            // host's bus subscriber.
            notifications.getNotification("push-2".hashCode()).deleteIntent.send();
            ExampleHost.deliverStartedServices();
            System.out.println("== dismissed: cleared events posted for "
                    + ExampleHost.posted(ArtisanPushClearedEvent.class).stream().map(e -> e.getMessage().getArtisanPushId()).toList());

            // With push turned off, push-3 is still delivered but is checked for having posted
            // nothing; size() counts what the earlier pushes left.
            PushPreferences.setEnabled(false);
            extras.putString("ARTPID", "push-3");
            ExampleHost.deliverPush(extras);
            System.out.println("== push while opted out: notification posted=" + (notifications.getNotification("push-3".hashCode()) != null)
                    + " (notifications shown: " + notifications.size() + ")");
        } finally {
            // Restored in finally, so a failure partway through cannot leave push turned off for
            // the tests that follow.
            PushPreferences.setEnabled(true);
            ExampleHost.destroyService();
        }
    }

    /** A purchase, a share and a profile variable, as the stand-in receives them. */
    @Test
    public void purchaseShareAndProfile() throws Exception {
        ExampleHost.startServer(CONFIGURATION);
        try {
            ActivityController<? extends Activity> main = Robolectric.buildActivity(MainActivity.class).create().start();
            ExampleHost.deliverStartedServices();
            ExampleHost.await("session", 5000, () -> ExampleHost.service.getSession() != null);
            ExampleHost.await("configuration", 5000, () -> ExampleHost.service.getConfiguration().isAnalyticsAlwaysOn());
            // The uploads at the tracker's start and after its tracer delay, so the last one, on background, has the lock.
            ExampleHost.await("first uploads", 15000, () -> ExampleHost.server.getAnalyticsUploads().size() >= 2);

            // Set before the events below, so the printing loop can look for it among their
            // INSTALL-scoped variables.
            ArtisanProfileManager.setUserFirstName("Ada");
            // Between them, these four calls are awaited as five stored TRANSACTION or
            // SOCIAL_SHARING events, each with its variables linked.
            ArtisanPurchaseWorkflowManager.productViewed("mug", 10, "Mug", "Home", "Kitchen", "Mugs", null);
            ArtisanPurchaseWorkflowManager.addItemToCart("mug", 10, "Mug", "Home", "Kitchen", "Mugs", 2, null);
            ArtisanPurchaseWorkflowManager.cartCheckoutSucceededWithShippingAndTax(4, 10);
            ArtisanSocialSharingManager.shareOnServiceType("Twitter", true, Collections.singletonMap("post", "p1"));
            ExampleHost.awaitLinkedEvents(5, "e.Type in ('TRANSACTION', 'SOCIAL_SHARING')");
            // Backgrounding should bring an upload that carries the share; this wait watches what
            // the server received, not the database.
            main.resume().pause().stop();
            ExampleHost.await("upload on background", 15000, () -> ExampleHost.server.getAnalyticsUploads().stream()
                    .anyMatch(u -> u.json().contains("SOCIAL_SHARING")));

            ObjectMapper mapper = new ObjectMapper();
            // Every upload is walked, not only the last, because these events can arrive spread
            // over more than one upload.
            for (BackendStandIn.AnalyticsUpload upload : ExampleHost.server.getAnalyticsUploads()) {
                for (JsonNode event : mapper.readTree(upload.json()).path("events")) {
                    if (!event.path("type").asText().matches("TRANSACTION|SOCIAL_SHARING")) continue;
                    StringBuilder line = new StringBuilder("== stand-in received " + event.path("type").asText() + " "
                            + event.path("category").asText() + "/" + event.path("action").asText() + " label=" + event.path("label").asText());
                    StringBuilder profile = new StringBuilder(" | profile (INSTALL):");
                    for (JsonNode v : event.path("variables")) {
                        String pair = " " + v.path("name").asText() + "=" + v.path("value").asText();
                        // Variables with source custom are printed with the event. The other
                        // INSTALL-scoped ones go to the profile part, where the first name set
                        // above is looked for.
                        if (v.path("source").asText().equals("custom")) line.append(pair);
                        else if (v.path("scope").asText().equals("INSTALL")) profile.append(pair);
                    }
                    System.out.println(line.append(profile));
                }
            }
        } finally {
            ExampleHost.destroyService();
        }
    }

    /** A page script's calls through the Crosswalk view's "Artisan" object. */
    @Test
    public void javascriptBridge() throws Exception {
        ExampleHost.startServer(CONFIGURATION);
        // Refusing uploads keeps the custom events in the database until the test reads them.
        ExampleHost.server.setAnalyticsReply(500, null);
        try {
            Activity activity = Robolectric.buildActivity(MainActivity.class).create().start().get();
            ExampleHost.deliverStartedServices();
            ExampleHost.await("configuration", 5000, () -> ExampleHost.service.getConfiguration().isAnalyticsAlwaysOn());
            XWalkView view = new XWalkView();
            ArtisanCrosswalkJavascriptBridge.addArtisanJavascriptInterfaceToWebView(activity, view);
            // The bridge registers itself on the view under the name Artisan; fetching it back
            // lets the test call what a page script would.
            ArtisanCrosswalkJavascriptBridge artisan = (ArtisanCrosswalkJavascriptBridge) view.getJavascriptInterface("Artisan");
            // The variant is started and the cart filled first, so isCurrentVariant and
            // cartIsNotEmpty below have state to report.
            ArtisanExperimentManager.startExperiment("checkout", "oneTap");
            ArtisanPurchaseWorkflowManager.addItemToCart("mug", 10, "Mug", "Home", "Kitchen", "Mugs", 1, null);

            System.out.println("== syncVersions(\"1.0\") = " + artisan.syncVersions("1.0"));
            // The positional and dictionary forms of the same trackEvent call; both are awaited as
            // rows whose Screen is Custom.
            artisan.handleCall("trackEvent", new String[]{"signup", "plan", "pro"});
            artisan.handleCallWithDictionaryArguments("trackEvent", "{\"eventName\":\"share\",\"parameters\":{\"via\":\"mail\"}}");
            ExampleHost.await("custom events", 5000, () -> ExampleHost.rows("select * from ARAnalyticsEvent where Screen='Custom'").size() == 2);
            for (String row : ExampleHost.rows("select Screen, Event, Type from ARAnalyticsEvent where Screen='Custom'")) {
                System.out.println("== tracked from the page: " + row);
            }
            System.out.println("== getValueForHookById([greeting]) = " + artisan.getValueForHookById(new String[]{"greeting"}));
            System.out.println("== isCurrentVariant([checkout, oneTap]) = " + artisan.isCurrentVariant(new String[]{"checkout", "oneTap"}));
            System.out.println("== cartIsNotEmpty() = " + artisan.cartIsNotEmpty());
            // Empties the cart filled above before the service is destroyed.
            ArtisanPurchaseWorkflowManager.emptyCart();
        } finally {
            ExampleHost.destroyService();
        }
    }

    @Test
    public void wovenActivity() throws Exception {
        ExampleHost.startServer(CONFIGURATION);
        ExampleHost.server.setAnalyticsReply(500, null);
        try {
            // The activity is already resumed when the service is delivered, so the wait below
            // covers the session and the configuration together in one condition.
            ActivityController<WovenActivity> woven = Robolectric.buildActivity(WovenActivity.class).create().start().resume();
            ExampleHost.deliverStartedServices();
            ExampleHost.await("session", 10000, () -> ExampleHost.service.getSession() != null
                    && ExampleHost.service.getConfiguration().isAnalyticsAlwaysOn());
            // android.R.id.content is the frame that holds the activity's layout, so its first
            // child shows what the content view was wrapped in.
            ViewGroup content = woven.get().findViewById(android.R.id.content);
            System.out.println("== woven WovenActivity started " + ExampleHost.service.getClass().getSimpleName()
                    + "; its content view is wrapped in " + content.getChildAt(0).getClass().getSimpleName());
            // A plain performClick with no tracking call in the test, so the onClick row it waits
            // for must come from the woven activity itself.
            woven.get().button.performClick();
            ExampleHost.await("click event", 10000, () -> !ExampleHost.rows("select * from ARAnalyticsEvent where Event='onClick'").isEmpty());
            System.out.println("== click on its button, stored as: "
                    + ExampleHost.rows("select Screen, Event, EventType, ViewType, Value from ARAnalyticsEvent where Event='onClick'"));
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
            // Taken just before coming back, so the later wait can require more than 6 s after
            // this point, past the 5 s delayed dispatch.
            long back = System.currentTimeMillis();
            main.restart().resume();
            // The new listener calls onARViewClicked with the event name buy, the row the wait
            // below looks for.
            main.get().button.setOnClickListener(v -> TrackEvent_GB.onARViewClicked(v, "buy"));
            main.get().button.performClick();
            Map<String, String> parameters = new LinkedHashMap<>();
            parameters.put("item", "book");
            parameters.put("price", "9.99");
            ArtisanTrackingManager.trackEvent("purchase", parameters);
            // The cross join returns a row only once a buy event, a purchase event and a page view
            // in the same session as the purchase are all stored.
            ExampleHost.await("click, custom event and its session's page view", 5000, () -> !ExampleHost.rows("select p._ID from ARAnalyticsEvent p,"
                    + " ARAnalyticsEvent b, ARAnalyticsEvent c where b.Event='buy' and c.Event='purchase' and p.Type='PAGEVIEW' and p.Session_ID=c.Session_ID").isEmpty());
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
            // An empty event table is the sign that the accepted upload let the SDK delete what it
            // sent.
            ExampleHost.await("upload", 10000, () -> ExampleHost.rows("select * from ARAnalyticsEvent").isEmpty());
            System.out.println("== upload the stand-in accepted:");
            // The accepted upload is picked as the last one whose JSON holds purchase.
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

    /**
     * in_code picks oneTap for checkout under variation id v7 within its start and end dates.
     * all_changes maps MainActivity's view tagged AAAA to BASE/changes/title.json, which
     * servePlaylist rewrites to the server's address.
     */
    static final String PLAYLIST = "{\"valid\":true,\"single_values\":{\"greeting\":\"Bonjour\"},"
            + "\"code_blocks\":{\"banner\":{\"message\":\"Sale today\"}},\"in_code\":{\"checkout\":{\"value\":\"oneTap\","
            + "\"variation_id\":\"v7\",\"start_date\":\"2000-01-01 00:00:00\",\"end_date\":\"2100-01-01 00:00:00\"}},"
            + "\"all_changes\":{\"com.dorvilor.example.MainActivity\":{\"AAAA\":{\"url\":\"BASE/changes/title.json\"}}}}";
    /**
     * Sets the view's text to Bonjour and gives all four text-colour states the same colour.
     */
    static final String TITLE = "{\"view_changes\":{\"text\":{\"type\":\"java.lang.CharSequence\",\"value\":\"Bonjour\"},"
            + "\"textColors\":{\"type\":\"android.content.res.ColorStateList\",\"value\":{\"focused\":\"#FFFF0000\","
            + "\"selected\":\"#FFFF0000\",\"pressed\":\"#FFFF0000\",\"normal\":\"#FFFF0000\"}}}}";

    /** A playlist from the stand-in changes hooks, starts a variant and changes a view. */
    @Test
    public void playlist() throws Exception {
        // The replace puts a user_defined layout of grid before CONFIGURATION's only closing
        // brace, giving ...true,"user_defined":{"layout":"grid"}}.
        ExampleHost.startServer(CONFIGURATION.replace("}", ",\"user_defined\":{\"layout\":\"grid\"}}"));
        // No playlist header until the foreground check has run, so the playlist is fetched once.
        ExampleHost.server.setAnalyticsReply(500, null);
        // Registered before the service starts, so list is what the SDK reports until the server's
        // grid is applied.
        ArtisanConfigManager.registerConfigurationWithId("layout", "list");
        try {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start();
            TextView title = main.get().title;
            // Read before the service exists, as the value to compare with the colour printed
            // after the playlist.
            String colour = Integer.toHexString(title.getCurrentTextColor());
            ExampleHost.deliverStartedServices();
            System.out.println("== before the playlist: greeting=" + PowerHookManager.getVariableValue("greeting")
                    + " checkout oneTap=" + ArtisanExperimentManager.isCurrentVariantForExperiment("oneTap", "checkout")
                    + " title=" + title.getText() + " colour=" + colour + " layout=" + ArtisanConfigManager.getValueForConfigurationById("layout"));
            ExampleHost.await("session", 10000, () -> ExampleHost.service.getSession() != null);
            ExampleHost.await("config value", 10000, () -> "grid".equals(ArtisanConfigManager.getValueForConfigurationById("layout")));
            System.out.println("== config value from the stand-in: layout=" + ArtisanConfigManager.getValueForConfigurationById("layout"));

            ExampleHost.servePlaylist(PLAYLIST, "/changes/title.json", TITLE);
            // Waits for both effects of the playlist: the view change on the title and v7 among
            // the active variants.
            ExampleHost.await("playlist", 30000, () -> "Bonjour".contentEquals(title.getText())
                    && ExampleHost.service.getPlaylistManager().getVariants().contains("v7"));
            // Runs the block with the playlist's data, which the callback records in bannerShown.
            PowerHookManager.executeBlock("banner");
            System.out.println("== after the playlist: greeting=" + PowerHookManager.getVariableValue("greeting")
                    + " banner block ran with " + ExampleArtisanService.bannerShown
                    + " checkout oneTap=" + ArtisanExperimentManager.isCurrentVariantForExperiment("oneTap", "checkout")
                    + " title=" + title.getText() + " colour=" + Integer.toHexString(title.getCurrentTextColor()));
            // Marks the experiment viewed; the event named "checkout Viewed by User" is awaited
            // with its variables linked before they are read.
            ArtisanExperimentManager.setExperimentViewedForExperiment("checkout");
            ExampleHost.awaitLinkedEvents(1, "e.Event = 'checkout Viewed by User'");
            System.out.println("== variables of the viewed event: " + ExampleHost.rows("select v.Name, v.Value from ARAnalyticsEvent e"
                    + " join ARAnalyticsVariable l on l.Event_ID = e._ID join ARAnalyticsContextVariable v on v._ID = l.Variable_ID"
                    + " where e.Event='checkout Viewed by User' and v.Scope='EVENT'"));

            main.pause().stop();
            // Once the only activity has stopped, the wait watches for the title to return to
            // Hello, that is, for the view change to be undone.
            ExampleHost.await("unwound", 10000, () -> "Hello".contentEquals(title.getText()));
            System.out.println("== after disconnect: title=" + title.getText() + " colour=" + Integer.toHexString(title.getCurrentTextColor()));
        } finally {
            ExampleHost.destroyService();
        }
    }

    @Test
    public void editMode() throws Exception {
        BackendStandIn server = ExampleHost.startServer(CONFIGURATION);
        // The account a login succeeds with; the wrong password tried below is expected to bring
        // the Error dialog instead.
        server.addAccount("designer@example.com", "secret", "user-7", "token-7", "org_qa_user");
        // Shortens long text for printing; for example, a 400-character frame prints as its first
        // 150 characters followed by "...".
        UnaryOperator<String> cut = text -> text.length() > 150 ? text.substring(0, 150) + "..." : text;
        String main = MainActivity.class.getName();
        try {
            ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
            ArtisanService service = ExampleHost.deliverStartedServices();
            ArtisanState state = service.getState();
            // The login gesture is drawn only after the state reports that the gesture is added.
            ExampleHost.await("gestures", 30000, state::shouldAddArtisanGesture);

            AlertDialog login = ExampleHost.drawLoginGesture(activity.get());
            System.out.println("== hold still, then the \"A\" stroke: dialog \"" + shadowOf(login).getTitle() + "\"");
            ExampleHost.submitLogin(login, "designer@example.com", "wrong");
            // After the failed login, the latest dialog is the one titled Error, whose message is
            // printed next.
            ExampleHost.await("error", 30000, () -> "Error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
            System.out.println("== wrong password: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            // Each login needs a fresh gesture, because every stroke opens its own login dialog.
            ExampleHost.submitLogin(ExampleHost.drawLoginGesture(activity.get()), "designer@example.com", "secret");
            ExampleHost.await("socket", 30000, server::isConnected);
            System.out.println("== logged in: editMode=" + state.isEditMode() + " qaMode=" + state.isQaMode()
                    + " analytics=" + ((ArtisanAnalyticsManager) service.getAnalyticsManager()).getState());
            System.out.println("== socket query: " + server.getWebSocketQueries().get(0));
            // setState carries a bucket URL on the server and the target screen. The first wait
            // watches only the screen name; the bucket upload is awaited on its own.
            server.sendCommand("setState", "{\"temp_aws_url\":\"" + server.httpBase() + "/bucket\",\"canvasTargetScreen\":\"" + main + "\"}");
            ExampleHost.await("setState", 30000, () -> state.getCanvasTargetScreenName() != null);
            System.out.println("== device id kept from deviceIdConnected: " + state.getCanvasSocketId());
            ExampleHost.await("bucket upload", 30000, () -> !server.getBucketUploads().isEmpty());
            System.out.println("== setState temp_aws_url, bucket upload: " + server.getBucketUploads().get(0));

            server.sendCommand("setState", "{\"editingScreen\":\"1\"}");
            // editingScreen set to 1 is followed by a reflector upload, whose screen name, JPEG
            // size and data field are printed.
            ExampleHost.await("reflector upload", 30000, () -> !server.getReflectorUploads().isEmpty());
            BackendStandIn.Upload reflected = server.getReflectorUploads().get(0);
            System.out.println("== setState editingScreen=1, reflector upload: " + reflected.fields().get("screenName")
                    + ", JPEG of " + reflected.fileBytes() + " bytes, " + cut.apply(reflected.fields().get("data")));
            System.out.println("== sent " + cut.apply(ExampleHost.awaitFrame("screenChange")));
            System.out.println("== sent " + cut.apply(ExampleHost.awaitFrame("triggerEvent")));
            // Calls the tracking hook directly; while in edit mode, the wait below expects the
            // click as an eventActuated frame.
            TrackEvent_GB.onARViewClicked(activity.get().button, "onClick");
            System.out.println("== button clicked, sent " + ExampleHost.awaitFrame("eventActuated"));

            // The title's name tag is its key under MainActivity in the draft playlist, so the
            // edit targets that view.
            String tag = ArtisanViewUtils.getNameTagFromView(activity.get().title);
            server.sendCommand("updateCanvasPlaylist", "{\"draftId\":\"d1\",\"playlist\":{\"all_changes\":{\"" + main + "\":{\"" + tag
                    + "\":{\"view_changes\":{\"text\":{\"type\":\"java.lang.CharSequence\",\"value\":\"Edited\"}}}}}}}");
            // The draft counts as applied once a bucket upload arrives whose key ends in _d1.jpeg,
            // matching draft id d1.
            ExampleHost.await("draft upload", 30000, () -> server.getBucketUploads().stream().anyMatch(u -> u.fields().get("key").endsWith("_d1.jpeg")));
            System.out.println("== updateCanvasPlaylist, draft " + service.getCanvasManager().getCurrentlyEditingDraftId() + " put on screen and uploaded: "
                    + server.getBucketUploads().stream().filter(u -> u.fields().get("key").endsWith("_d1.jpeg")).findFirst().get());
            // Each command carries its own callbackId, so awaitFrame can match the reply to that
            // command.
            server.sendCommand("getInCodeTests", "{\"deviceId\":\"dashboard\",\"callbackId\":\"c1\"}");
            System.out.println("== getInCodeTests, replied " + ExampleHost.awaitFrame("\"callbackId\":\"c1\""));
            server.sendCommand("retrieveConfigurations", "{\"deviceId\":\"dashboard\",\"callbackId\":\"c2\"}");
            System.out.println("== retrieveConfigurations, replied " + ExampleHost.awaitFrame("\"callbackId\":\"c2\""));

            // Close, then open again, then a setState to confirm the connection still takes
            // commands.
            server.sendCommand("notifyCloseConnection", null);
            server.sendCommand("notifyOpenConnection", null);
            server.sendCommand("setState", "{\"canvasTargetScreen\":\"reopened\"}");
            ExampleHost.await("reopened", 30000, () -> "reopened".equals(state.getCanvasTargetScreenName()));
            // Counts the screenChange frames before the activity cycles, so only a new frame ends
            // the wait.
            long screens = server.getWebSocketFrames().stream().filter(f -> f.contains("\"screenChange\"")).count();
            activity.pause().stop().restart().resume();
            ExampleHost.await("screen again", 30000, () -> server.getWebSocketFrames().stream().filter(f -> f.contains("\"screenChange\"")).count() > screens);
            System.out.println("== notifyCloseConnection: editingScreen=" + state.isEditingScreen()
                    + "; notifyOpenConnection: the screen appearing again is announced");

            // Cutting the socket from the server side; a second websocket query together with a
            // live connection marks the reconnect.
            server.dropConnections();
            ExampleHost.await("reconnect", 30000, () -> server.getWebSocketQueries().size() == 2 && server.isConnected());
            System.out.println("== dropped, reconnected in 5 s: " + server.getWebSocketQueries().get(1));
            server.sendCommand("setState", "{\"canvasTargetScreen\":\"reconnected\"}");
            ExampleHost.await("reconnected", 30000, () -> "reconnected".equals(state.getCanvasTargetScreenName()));

            NotificationManager notifications = (NotificationManager) activity.get().getSystemService(Context.NOTIFICATION_SERVICE);
            // Looks up the notification the SDK posted under this id while in edit mode; sending
            // its content intent is played as the user tapping it.
            Notification shown = shadowOf(notifications).getNotification(2784726);
            shown.contentIntent.send();
            ExampleHost.deliverStartedServices();
            // Logging out is seen when edit mode is off and the server's socket is closed.
            ExampleHost.await("logout", 30000, () -> !state.isEditMode() && !server.isConnected());
            System.out.println("== \"" + shadowOf(shown).getContentText() + "\" notification tapped: editMode=" + state.isEditMode()
                    + " socket open=" + server.isConnected());

            ExampleHost.submitLogin(ExampleHost.drawLoginGesture(activity.get()), "designer@example.com", "secret");
            // A third websocket query marks the third connection made in this test.
            ExampleHost.await("socket", 30000, () -> server.getWebSocketQueries().size() == 3 && server.isConnected());
            server.sendCommand("setState", "{\"canvasTargetScreen\":\"again\"}");
            ExampleHost.await("again", 30000, () -> "again".equals(state.getCanvasTargetScreenName()));
            // This time only backgrounding is played; the wait expects logout without a tap, and
            // the notification lookup is printed afterwards.
            activity.pause().stop();
            ExampleHost.await("background logout", 30000, () -> !state.isEditMode() && !server.isConnected());
            System.out.println("== logged in again, app in the background: editMode=" + state.isEditMode() + " socket open="
                    + server.isConnected() + " notification=" + shadowOf(notifications).getNotification(2784726));
        } finally {
            ExampleHost.destroyService();
        }
    }

    /**
     * Prints every row of the named table. The name is joined into the SQL text, so it must be one
     * of the SDK's own table names.
     */
    static void printTable(String table) {
        System.out.println("== " + table);
        for (String row : ExampleHost.rows("select * from " + table)) {
            System.out.println("   " + row);
        }
    }
}
