package com.dorvilor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.dorvilor.analytics.ArtisanAnalyticsManager;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.stubs.BackendStandIn;
import com.dorvilor.trackevent.TrackEvent_GB;
import com.dorvilor.viewutils.ArtisanViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.function.UnaryOperator;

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
    public void editMode() throws Exception {
        BackendStandIn server = ExampleHost.startServer(CONFIGURATION);
        server.addAccount("designer@example.com", "secret", "user-7", "token-7", "org_qa_user");
        UnaryOperator<String> cut = text -> text.length() > 150 ? text.substring(0, 150) + "..." : text;
        String main = MainActivity.class.getName();
        try {
            ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
            ArtisanService service = ExampleHost.deliverStartedServices();
            ArtisanState state = service.getState();
            ExampleHost.await("gestures", 30000, state::shouldAddArtisanGesture);

            AlertDialog login = ExampleHost.drawLoginGesture(activity.get());
            System.out.println("== hold still, then the \"A\" stroke: dialog \"" + shadowOf(login).getTitle() + "\"");
            ExampleHost.submitLogin(login, "designer@example.com", "wrong");
            ExampleHost.await("error", 30000, () -> "Error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
            System.out.println("== wrong password: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            ExampleHost.submitLogin(ExampleHost.drawLoginGesture(activity.get()), "designer@example.com", "secret");
            ExampleHost.await("socket", 30000, server::isConnected);
            System.out.println("== logged in: editMode=" + state.isEditMode() + " qaMode=" + state.isQaMode()
                    + " analytics=" + ((ArtisanAnalyticsManager) service.getAnalyticsManager()).getState());
            System.out.println("== socket query: " + server.getWebSocketQueries().get(0));
            server.sendCommand("setState", "{\"temp_aws_url\":\"" + server.httpBase() + "/bucket\",\"canvasTargetScreen\":\"" + main + "\"}");
            ExampleHost.await("setState", 30000, () -> state.getCanvasTargetScreenName() != null);
            System.out.println("== device id kept from deviceIdConnected: " + state.getCanvasSocketId());
            ExampleHost.await("bucket upload", 30000, () -> !server.getBucketUploads().isEmpty());
            System.out.println("== setState temp_aws_url, bucket upload: " + server.getBucketUploads().get(0));

            server.sendCommand("setState", "{\"editingScreen\":\"1\"}");
            ExampleHost.await("reflector upload", 30000, () -> !server.getReflectorUploads().isEmpty());
            BackendStandIn.Upload reflected = server.getReflectorUploads().get(0);
            System.out.println("== setState editingScreen=1, reflector upload: " + reflected.fields().get("screenName")
                    + ", JPEG of " + reflected.fileBytes() + " bytes, " + cut.apply(reflected.fields().get("data")));
            System.out.println("== sent " + cut.apply(ExampleHost.awaitFrame("screenChange")));
            System.out.println("== sent " + cut.apply(ExampleHost.awaitFrame("triggerEvent")));
            TrackEvent_GB.onARViewClicked(activity.get().button, "onClick");
            System.out.println("== button clicked, sent " + ExampleHost.awaitFrame("eventActuated"));

            String tag = ArtisanViewUtils.getNameTagFromView(activity.get().title);
            server.sendCommand("updateCanvasPlaylist", "{\"draftId\":\"d1\",\"playlist\":{\"all_changes\":{\"" + main + "\":{\"" + tag
                    + "\":{\"view_changes\":{\"text\":{\"type\":\"java.lang.CharSequence\",\"value\":\"Edited\"}}}}}}}");
            ExampleHost.await("draft upload", 30000, () -> server.getBucketUploads().stream().anyMatch(u -> u.fields().get("key").endsWith("_d1.jpeg")));
            System.out.println("== updateCanvasPlaylist, draft " + service.getCanvasManager().getCurrentlyEditingDraftId() + " put on screen and uploaded: "
                    + server.getBucketUploads().stream().filter(u -> u.fields().get("key").endsWith("_d1.jpeg")).findFirst().get());
            server.sendCommand("getInCodeTests", "{\"deviceId\":\"dashboard\",\"callbackId\":\"c1\"}");
            System.out.println("== getInCodeTests, replied " + ExampleHost.awaitFrame("\"callbackId\":\"c1\""));
            server.sendCommand("retrieveConfigurations", "{\"deviceId\":\"dashboard\",\"callbackId\":\"c2\"}");
            System.out.println("== retrieveConfigurations, replied " + ExampleHost.awaitFrame("\"callbackId\":\"c2\""));

            server.sendCommand("notifyCloseConnection", null);
            server.sendCommand("notifyOpenConnection", null);
            server.sendCommand("setState", "{\"canvasTargetScreen\":\"reopened\"}");
            ExampleHost.await("reopened", 30000, () -> "reopened".equals(state.getCanvasTargetScreenName()));
            long screens = server.getWebSocketFrames().stream().filter(f -> f.contains("\"screenChange\"")).count();
            activity.pause().stop().restart().resume();
            ExampleHost.await("screen again", 30000, () -> server.getWebSocketFrames().stream().filter(f -> f.contains("\"screenChange\"")).count() > screens);
            System.out.println("== notifyCloseConnection: editingScreen=" + state.isEditingScreen()
                    + "; notifyOpenConnection: the screen appearing again is announced");

            server.dropConnections();
            ExampleHost.await("reconnect", 30000, () -> server.getWebSocketQueries().size() == 2 && server.isConnected());
            System.out.println("== dropped, reconnected in 5 s: " + server.getWebSocketQueries().get(1));
            server.sendCommand("setState", "{\"canvasTargetScreen\":\"reconnected\"}");
            ExampleHost.await("reconnected", 30000, () -> "reconnected".equals(state.getCanvasTargetScreenName()));

            NotificationManager notifications = (NotificationManager) activity.get().getSystemService(Context.NOTIFICATION_SERVICE);
            Notification shown = shadowOf(notifications).getNotification(2784726);
            shown.contentIntent.send();
            ExampleHost.deliverStartedServices();
            ExampleHost.await("logout", 30000, () -> !state.isEditMode() && !server.isConnected());
            System.out.println("== \"" + shadowOf(shown).getContentText() + "\" notification tapped: editMode=" + state.isEditMode()
                    + " socket open=" + server.isConnected());

            ExampleHost.submitLogin(ExampleHost.drawLoginGesture(activity.get()), "designer@example.com", "secret");
            ExampleHost.await("socket", 30000, () -> server.getWebSocketQueries().size() == 3 && server.isConnected());
            server.sendCommand("setState", "{\"canvasTargetScreen\":\"again\"}");
            ExampleHost.await("again", 30000, () -> "again".equals(state.getCanvasTargetScreenName()));
            activity.pause().stop();
            ExampleHost.await("background logout", 30000, () -> !state.isEditMode() && !server.isConnected());
            System.out.println("== logged in again, app in the background: editMode=" + state.isEditMode() + " socket open="
                    + server.isConnected() + " notification=" + shadowOf(notifications).getNotification(2784726));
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
