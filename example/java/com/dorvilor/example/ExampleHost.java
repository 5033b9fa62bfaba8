/*
 * Stands in for Android's side of the example host while tests run under Robolectric. startServer
 * starts BackendStandIn and repoints ExampleArtisanService's hosts at it. deliverStartedServices
 * then turns the intents the app queued into one running service, and await, idle and the gesture
 * helpers advance the main looper so the SDK's posted work runs. The static service, server and
 * busEvents are shared by every call and are reset together by destroyService, which must run
 * after each test so the next one builds a new service and server. rows reads the SDK's
 * Analytics.db directly, so callers can see what was stored before or after an upload.
 */
package com.dorvilor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanAppForegroundEvent;
import com.dorvilor.otto.event.ArtisanPlaylistUpdatedEvent;
import com.dorvilor.otto.event.ArtisanPushClearedEvent;
import com.dorvilor.otto.event.ArtisanStartEditModeEvent;
import com.dorvilor.push.ArtisanPushService;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.stubs.BackendStandIn;
import com.squareup.otto.Subscribe;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the example host under Robolectric: creates the services that the
 * activities started, runs the main looper, and reads back what the SDK stored.
 */
public class ExampleHost {
    public static ArtisanService service;
    public static BackendStandIn server;
    /** The SDK's bus events that the host's subscriber saw, until the service is destroyed. */
    private static final List<Object> busEvents = Collections.synchronizedList(new ArrayList<>());

    /** The host app's subscriber to the SDK's bus events. */
    public static class HostSubscriber {
        @Subscribe public void editMode(ArtisanStartEditModeEvent event) { busEvents.add(event); }
        @Subscribe public void foreground(ArtisanAppForegroundEvent event) { busEvents.add(event); }
        @Subscribe public void playlist(ArtisanPlaylistUpdatedEvent event) { busEvents.add(event); }
        @Subscribe public void pushCleared(ArtisanPushClearedEvent event) { busEvents.add(event); }
    }

    static {
        // Runs once per class load, so this one subscriber stays registered for every test;
        // destroyService clears the collected events instead of unregistering it.
        EventBus.register(new HostSubscriber());
    }

    /** The events of this type that the host's subscriber saw, in order. */
    public static <T> List<T> posted(Class<T> type) {
        synchronized (busEvents) {
            // toList gives a snapshot, so events added after this call don't show up in the
            // returned list.
            return busEvents.stream().filter(type::isInstance).map(type::cast).toList();
        }
    }

    /**
     * Starts the backend stand-in and points the host's options at it, with the given remote
     * configuration for the example app.
     */
    public static BackendStandIn startServer(String configuration) throws Exception {
        server = new BackendStandIn();
        server.start();
        server.setConfiguration(ExampleArtisanService.APP_ID, configuration);
        // Must run before deliverStartedServices, because ExampleArtisanService reads these fields
        // only when its manager starts.
        ExampleArtisanService.httpHost = server.httpBase();
        ExampleArtisanService.wsHost = server.wsBase();
        return server;
    }

    /** Creates (once) and starts the service named by each intent the app has started. */
    public static ArtisanService deliverStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // A device that has been up for a while: the SDK counts sessions from elapsed real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only the first queued intent creates the service. Every later intent, such as one
            // from a tapped notification, goes to that same instance through onStartCommand.
            if (service == null) {
                // The flag is static, so it is cleared before each new service is built; otherwise
                // the value left by the previous test's service would carry over.
                ArtisanManager.started = false;
                @SuppressWarnings("unchecked")
                Class<? extends ArtisanService> type = (Class<? extends ArtisanService>) Class.forName(intent.getComponent().getClassName());
                service = Robolectric.buildService(type, intent).create().get();
            }
            service.onStartCommand(intent, 0, 1);
        }
        return service;
    }

    /** Stops the service as Android would, and the stand-in, so the next run starts afresh. */
    public static void destroyService() {
        if (service != null) {
            service.onDestroy();
            service = null;
        }
        if (server != null) {
            server.stop();
            server = null;
        }
        // Running the looper after onDestroy lets work the service posted finish first. Only then
        // is the event list cleared, so no late event shows up in the next test.
        idle();
        busEvents.clear();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock following real time, until the condition holds. */
    public static void await(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            // Advances the looper's clock by the real time since the last pass, so delays the SDK
            // posts on the main thread fire at about their real moment; for example, a 5 s delay
            // fires after about 5 s of waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) return;
            // The condition is checked after each advance and before the deadline test, so a
            // condition that becomes true on the last pass still returns rather than timing out.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                // The 20 ms pause gives the SDK's background threads and the server time to make
                // progress between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits for count stored events that the condition on e (ARAnalyticsEvent) selects, each with
     * its variables linked: the service stores events on two threads, and links sessionLength last.
     */
    public static void awaitLinkedEvents(int count, String condition, String... args) {
        // The condition is spliced into the SQL text, while args bind its ? placeholders. distinct
        // keeps an event that has several matching variable links from counting more than once.
        await(count + " events where " + condition, 10000, () -> rows("select distinct e._ID from ARAnalyticsEvent e"
                + " join ARAnalyticsVariable l on l.Event_ID = e._ID join ARAnalyticsContextVariable v on v._ID = l.Variable_ID"
                + " where v.Name = 'sessionLength' and " + condition, args).size() >= count);
    }

    /** Each row of the query on the SDK's Analytics.db, as "column=value" pairs. */
    public static List<String> rows(String sql, String... args) {
        List<String> rows = new ArrayList<>();
        File file = RuntimeEnvironment.getApplication().getDatabasePath("Analytics.db");
        // Before the SDK has created its database there is nothing to read, so an empty list is
        // returned instead of trying to open a missing file.
        if (!file.exists()) return rows;
        // Opened read-only and closed after each query, so no handle is held open across the SDK's
        // own writes.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // For example, a row with _ID 3 and Event Backgrounded becomes "_ID=3,
                    // Event=Backgrounded". A SQL null is appended as the text null.
                    row.append(i == 0 ? "" : ", ").append(c.getColumnName(i)).append('=').append(c.getString(i));
                }
                rows.add(row.toString());
            }
        } finally {
            db.close();
        }
        return rows;
    }

    /**
     * Delivers a push message as Google Cloud Messaging would, a broadcast to the app, then runs
     * the push service that the receiver started until its worker has handled it.
     */
    public static void deliverPush(Bundle extras) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtras(extras), null);
        // idle runs the ordered broadcast through to its receiver; the next started service read
        // below is the push service that receiver queued.
        idle();
        Intent intent = shadowOf(app).getNextStartedService();
        ArtisanPushService push = Robolectric.buildService(ArtisanPushService.class, intent).create().get();
        push.onStartCommand(intent, 0, 1);
        // Completion is seen as the push service stopping itself, which its worker does once the
        // message is handled.
        await("push handled", 10000, () -> shadowOf(push).isStoppedBySelf());
    }

    /** The JSON of the last analytics upload the stand-in received that holds the text, or null. */
    public static String lastUploadHolding(String text) {
        // reduce keeps the later of each pair, so the result is the last matching upload in the
        // order the server recorded them.
        return server.getAnalyticsUploads().stream().map(u -> u.json()).filter(j -> j.contains(text)).reduce((a, b) -> b).orElse(null);
    }

    /**
     * Serves the playlist at /playlist.json and each (path, JSON) document after it, "BASE" in the
     * playlist standing for the stand-in's address, and hands the playlist URL in analytics replies.
     */
    public static void servePlaylist(String playlist, String... pathsAndDocuments) {
        // For example, BASE/changes/title.json becomes httpBase() followed by /changes/title.json.
        server.putDocument("/playlist.json", playlist.replace("BASE", server.httpBase()));
        // Pairs are read two at a time; the i + 1 bound skips a trailing path that has no document
        // after it.
        for (int i = 0; i + 1 < pathsAndDocuments.length; i += 2) {
            server.putDocument(pathsAndDocuments[i], pathsAndDocuments[i + 1]);
        }
        // Set last, once every document is in place, so the playlist URL is only handed out when
        // everything it points to can already be fetched.
        server.setAnalyticsReply(200, server.httpBase() + "/playlist.json");
    }

    /**
     * Plays the user's login gesture on the activity: a touch held still until the SDK's hold
     * toast shows, then the "A" stroke (up to a peak and down again). Returns the dialog it opens.
     */
    public static AlertDialog drawLoginGesture(Activity activity) {
        return drawLoginGesture(activity, 20);
    }

    /** The same stroke drawn with the given (even) number of moves between its ends. */
    public static AlertDialog drawLoginGesture(Activity activity, int moves) {
        // The toast count taken before the touch, so only a toast shown during this hold ends the
        // wait.
        int toasts = ShadowToast.shownToastCount();
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, 40, 300);
        await("hold", 30000, () -> ShadowToast.shownToastCount() > toasts);
        for (int i = 1; i <= moves; i++) {
            // x steps evenly from 40 to 240, while y falls from 300 to its lowest value at the
            // middle move and climbs back. With 20 moves, move 10 is at (140, 100), move 11 at
            // (150, 120) and move 20 at (240, 300); the ACTION_UP then lands on that same end
            // point.
            touch(activity, down, MotionEvent.ACTION_MOVE, 40 + 200 * i / moves, 2 * i <= moves ? 300 - 400 * i / moves : 400 * i / moves - 100);
        }
        touch(activity, down, MotionEvent.ACTION_UP, 240, 300);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Every event of one stroke carries the same down time, which ties them into one gesture; each
     * event is recycled after dispatch because obtain takes it from a pool.
     */
    private static void touch(Activity activity, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Types the credentials into the login dialog and presses its Ok button. */
    public static void submitLogin(AlertDialog dialog, String email, String password) {
        // The code expects the dialog's view to hold the email field at child 0 and the password
        // field at child 1.
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(email);
        ((EditText) fields.getChildAt(1)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits, running the main looper, for a websocket frame the stand-in received holding every part. */
    public static String awaitFrame(String... parts) {
        // The one-element array lets the lambda hand back the frame it matched. The first match in
        // received order wins, so an earlier frame with the same parts is returned again on later
        // calls.
        String[] found = new String[1];
        await("a frame with " + String.join(" ", parts), 30000, () -> (found[0] = server.getWebSocketFrames().stream()
                .filter(f -> Arrays.stream(parts).allMatch(f::contains)).findFirst().orElse(null)) != null);
        return found[0];
    }
}
