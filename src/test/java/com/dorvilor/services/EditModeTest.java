/*
 * Runs the whole edit-mode path against a local server holding a QA account. Drawing the login
 * gesture opens a dialog, and a login opens a websocket whose dashboard commands the tests send
 * with sendCommand. The SDK answers with websocket frames and with bucket and reflector uploads,
 * which the tests wait on. setUp starts the service and waits for gestures to be enabled, and
 * logIn adds a setState that gives the bucket URL and shows the session is settled. tearDown shuts
 * the socket synchronously and logs out before destroying the service.
 */
package com.dorvilor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dorvilor.analytics.AnalyticsManagerState;
import com.dorvilor.analytics.ArtisanAnalyticsManager;
import com.dorvilor.authentication.AuthUtils;
import com.dorvilor.example.ExampleHost;
import com.dorvilor.example.MainActivity;
import com.dorvilor.example.SecondActivity;
import com.dorvilor.otto.event.ArtisanStartEditModeEvent;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.stubs.BackendStandIn;
import com.dorvilor.trackevent.TrackEvent_GB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Edit mode as the example host joins it: the login gesture, the websocket session with the
 * stand-in's dashboard commands, screenshots with their view trees, and logout.
 */
@RunWith(RobolectricTestRunner.class)
public class EditModeTest {
    /**
     * The limit for every wait in this class, in milliseconds; socket and upload work finish on
     * other threads.
     */
    private static final long T = 30000;
    /**
     * Screen name of the example's main activity, used in upload keys, playlist JSON and frame
     * checks.
     */
    private static final String MAIN = "com.dorvilor.example.MainActivity";
    private BackendStandIn server;
    private ActivityController<MainActivity> main;
    private ArtisanService service;
    private ArtisanState state;

    @Before
    public void setUp() throws Exception {
        server = ExampleHost.startServer("{\"active\":true,\"enable_gesture\":true,\"permanently_disabled\":false,\"analytics_always_on\":true}");
        // The last argument gives this account a role, and logging in with it is expected to enter
        // QA mode, unlike an account added without one.
        server.addAccount("qa@example.com", "secret", "user-7", "token-7", "org_qa_user");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        service = ExampleHost.deliverStartedServices();
        state = service.getState();
        // The gesture is drawn only after this wait, because enable_gesture takes effect only once
        // the configuration has been applied.
        ExampleHost.await("gestures enabled", T, () -> state.shouldAddArtisanGesture());
    }

    @After
    public void tearDown() {
        // Ends the session, so neither the canvas timer nor socket retries outlive the test.
        if (service == null) return;
        // Returns only once the socket is closed, which is why it comes before logout and
        // destroyService.
        service.getMessageManager().shutdownWebSocketSynchronous();
        AuthUtils.logout(state);
        ExampleHost.destroyService();
    }

    /**
     * Logs in through the gesture; the dashboard's first setState then gives the bucket URL. It
     * runs after deviceIdConnected, so once it took effect the session is settled.
     */
    private void logIn() {
        // The query count before login, so the wait needs a new session; it also makes the target
        // name unique, for example "s0" on a first login or "s1" after one earlier session.
        int sessions = server.getWebSocketQueries().size();
        ExampleHost.submitLogin(ExampleHost.drawLoginGesture(main.get()), "qa@example.com", "secret");
        ExampleHost.await("socket", T, () -> server.getWebSocketQueries().size() > sessions && server.isConnected());
        // The bucket URL points back at the same server, so screenshot uploads land in
        // getBucketUploads.
        server.sendCommand("setState", "{\"temp_aws_url\":\"" + server.httpBase() + "/bucket\",\"canvasTargetScreen\":\"s" + sessions + "\"}");
        ExampleHost.await("setState", T, () -> ("s" + sessions).equals(state.getCanvasTargetScreenName()));
    }

    @Test
    public void gestureLogsInAfterAWrongPassword() {
        // A quick stroke of ten points, fewer than the recognizer's sixteen samples.
        AlertDialog login = ExampleHost.drawLoginGesture(main.get(), 8);
        assertEquals("Artisan Login", shadowOf(login).getTitle());
        EditText userName = (EditText) ((ViewGroup) shadowOf(login).getView()).getChildAt(0);
        // The user name field must use the plain text input class.
        assertEquals(InputType.TYPE_CLASS_TEXT, userName.getInputType() & InputType.TYPE_MASK_CLASS);
        ExampleHost.submitLogin(login, "qa@example.com", "wrong");
        ExampleHost.await("error dialog", T, () -> "Error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The error dialog shows the server's reason after a fixed prefix; a wrong password must
        // leave edit mode off and post no start event.
        assertEquals("Unable to sign you in: Invalid email or password", shadowOf(error).getMessage());
        assertFalse(state.isEditMode());
        assertTrue(ExampleHost.posted(ArtisanStartEditModeEvent.class).isEmpty());

        // The neutral button reopens the login dialog, which the next submitLogin fills from the
        // latest dialog.
        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ExampleHost.idle();
        ExampleHost.submitLogin(ShadowAlertDialog.getLatestAlertDialog(), "qa@example.com", "secret");
        ExampleHost.await("socket", T, () -> service.getMessageManager().isSocketConnected());
        assertTrue(state.isEditMode());
        assertEquals(1, ExampleHost.posted(ArtisanStartEditModeEvent.class).size());
        assertTrue(state.isQaMode());
        // Index 1 is the second login attempt, the successful one, and it must send app id 42.
        assertEquals("42", server.getLoginAttempts().get(1).appId());
        // While in edit mode the analytics manager is expected not to track.
        assertEquals(AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING,
                ((ArtisanAnalyticsManager) service.getAnalyticsManager()).getState());
    }

    @Test
    public void aUserWithoutRolesAndANonAsciiPasswordLogsInOutOfQaMode() {
        // An account with no role, whose password has a non-ASCII character, must still match on
        // login.
        server.addAccount("designer@example.com", "s\u00e9same", "user-8", "token-8");
        ExampleHost.submitLogin(ExampleHost.drawLoginGesture(main.get()), "designer@example.com", "s\u00e9same");
        ExampleHost.await("socket", T, () -> service.getMessageManager().isSocketConnected());
        assertTrue(state.isEditMode());
        assertFalse(state.isQaMode());
    }

    @Test
    public void socketRunsTheDashboardCommandsAndReconnects() throws Exception {
        logIn();
        String id = state.getCanvasSocketId();
        // The first socket query starts with user, app, app version, SDK version and type; the ns
        // value after it is not checked.
        assertTrue(server.getWebSocketQueries().get(0).startsWith(
                "userId=user-7&appId=42&version=1.0&deviceSdkVersion=2.0.10.1&type=APP-Android&ns="));
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "artisan_library/DeviceInfo.json");
        // The saved device info is read as UTF-16 and must contain the canvas socket id the
        // session was given.
        assertTrue(Files.readString(saved.toPath(), StandardCharsets.UTF_16).contains(id));

        // "1" is read as true for selectingScreen, and the selected tag and target screen are set
        // from the same command.
        server.sendCommand("setState", "{\"selectingScreen\":\"1\",\"canvasTargetScreen\":\"Main\",\"canvasSelectedView\":\"AAAB\"}");
        ExampleHost.await("state", T, () -> "AAAB".equals(state.getSelectedNameTag()));
        assertTrue(state.isSelectingScreen());
        assertEquals("Main", state.getCanvasTargetScreenName());
        // A draft playlist makes the SDK upload a screenshot whose key ends with the draftId.
        server.sendCommand("updateCanvasPlaylist", "{\"draftId\":\"d1\",\"playlist\":{\"all_changes\":{\"" + MAIN
                + "\":{\"AAAA\":{\"view_changes\":{\"text\":{\"type\":\"java.lang.CharSequence\",\"value\":\"Hi\"}}}}}}}");
        ExampleHost.await("draft upload", T, () -> server.getBucketUploads().stream()
                .anyMatch(u -> u.fields().get("key").equals("apps/42/" + MAIN + "/screenshot_d1.jpeg")));
        // The answer frame is matched by its callbackId and must list an experiment named
        // checkout.
        server.sendCommand("getInCodeTests", "{\"deviceId\":\"dash\",\"callbackId\":\"c1\"}");
        assertTrue(ExampleHost.awaitFrame("messageCallback", "\"callbackId\":\"c1\"", "\"experiments\":[").contains("checkout"));
        server.sendCommand("retrieveConfigurations", "{\"deviceId\":\"dash\",\"callbackId\":\"c2\"}");
        assertTrue(ExampleHost.awaitFrame("messageCallback", "\"callbackId\":\"c2\"").contains("\"status\":\"ok\""));
        // A tracked click is reported with the button's name Buy, the action, and the screen::tag
        // path of the view.
        TrackEvent_GB.onARViewClicked(main.get().button, "onClick");
        ExampleHost.awaitFrame("eventActuated", "\"name\":\"Buy\"", "\"action\":\"onClick\"", MAIN + "::AAAB");

        server.dropConnections();
        // The drop must lead to exactly one new session.
        ExampleHost.await("reconnect", T, () -> server.getWebSocketQueries().size() == 2);
        // The reconnect sends the deviceId from the first session, so the dashboard sees the same
        // device.
        assertTrue(server.getWebSocketQueries().get(1).contains("deviceId=" + id));
    }

    @Test
    public void screensAndViewTreesGoToTheBucketOrTheReflector() {
        logIn();
        // After login, the main screen's screenshot goes to the bucket with a non-empty file.
        ExampleHost.await("bucket upload", T, () -> server.getBucketUploads().stream().anyMatch(u ->
                u.fields().get("key").equals("apps/42/" + MAIN + "/screenshot.jpeg") && u.fileBytes() > 0));

        // editingScreen switches the uploads to the reflector, which carries the view tree.
        server.sendCommand("setState", "{\"editingScreen\":\"1\"}");
        ExampleHost.await("reflector upload", T, () -> !server.getReflectorUploads().isEmpty());
        Map<String, String> fields = server.getReflectorUploads().get(0).fields();
        assertEquals(MAIN, fields.get("screenName"));
        // The tree JSON must describe the button by its tag AAAB and class; the message argument
        // prints the data if this fails.
        assertTrue(fields.get("data"), fields.get("data").contains("\"nameTag\":\"AAAB\",\"class\":\"android.widget.Button\""));
        ExampleHost.awaitFrame("triggerEvent", "screenDefinitionUpdate", "android.widget.Button");
        // The host changes its screen: the next upload carries the new tree.
        ((ViewGroup) main.get().button.getParent()).addView(new CheckBox(main.get()));
        ExampleHost.await("new tree", T, () -> server.getReflectorUploads().stream()
                .anyMatch(u -> u.fields().get("data").contains("android.widget.CheckBox")));
        // A new screen's definition carries its own tree, not the one the timer read before it.
        Robolectric.buildActivity(SecondActivity.class).setup();
        // Setting up SecondActivity must announce its own definition.
        String second = ExampleHost.awaitFrame("screenDefinitionUpdate", "\"screenName\":\"com.dorvilor.example.SecondActivity\"");
        // The new screen's definition must not hold MainActivity's button.
        assertFalse(second, second.contains("android.widget.Button"));

        // After the dashboard closes and reopens the connection, a screen that appears is still
        // announced. The empty setState runs after both and announces the current screen.
        long before = screenChanges();
        server.sendCommand("notifyCloseConnection", null);
        server.sendCommand("notifyOpenConnection", null);
        server.sendCommand("setState", "{}");
        // The empty setState leaves editing off, as asserted next, yet still announces the current
        // screen.
        ExampleHost.await("screenChange", T, () -> screenChanges() > before);
        assertFalse(state.isEditingScreen());
        long announced = screenChanges();
        // Restarting MainActivity counts as a screen appearing, so one more screenChange frame is
        // expected.
        main.pause().stop().restart().resume();
        ExampleHost.await("screenChange", T, () -> screenChanges() > announced);
    }

    private long screenChanges() {
        // Counts every frame sent so far that contains a screenChange message.
        return server.getWebSocketFrames().stream().filter(f -> f.contains("\"screenChange\"")).count();
    }

    @Test
    public void notificationOrBackgroundLogsOut() throws Exception {
        logIn();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // While logged in, a logout notification is shown under this id.
        Notification shown = shadowOf(notifications).getNotification(2784726);
        assertEquals("Click to Logout", shadowOf(shown).getContentText());
        // The connection drops (the notification is shown again) and the user logs out before the
        // reconnect five seconds later.
        server.dropConnections();
        // The check compares identity: a new Notification object means it was shown again after
        // the drop.
        ExampleHost.await("drop", T, () -> shadowOf(notifications).getNotification(2784726) != shown);
        int sessions = server.getWebSocketQueries().size();
        shadowOf(notifications).getNotification(2784726).contentIntent.send();
        ExampleHost.deliverStartedServices();
        ExampleHost.await("logout", T, () -> !state.isEditMode() && !server.isConnected());
        // Six seconds is past the five-second reconnect, so if no session has been added by then,
        // the logout stopped the retry.
        long retried = System.currentTimeMillis() + 6000;
        ExampleHost.await("reconnect delay", T, () -> System.currentTimeMillis() > retried);
        assertEquals(sessions, server.getWebSocketQueries().size());

        logIn();
        // Backgrounding the only screen logs out and closes the socket.
        main.pause().stop();
        ExampleHost.await("background logout", T, () -> !state.isEditMode() && !server.isConnected());
        // Logging out this way also removes the logout notification.
        assertNull(shadowOf(notifications).getNotification(2784726));
    }
}
