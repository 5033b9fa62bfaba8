/*
 * Serves a playlist whose all_changes entry for MainActivity points the view tagged AAAA at a
 * change document. It then starts the host and waits for the title to take the new text and
 * colour. startChanged records the title colour before anything changes, so the test can check it
 * is restored after the screen disconnects. It is used again after a restart to show that the
 * saved playlist is applied without being served. The second test hands the playlist manager a
 * default playlist URL and checks that the device's own URL stays current.
 */
package com.dorvilor.playlistmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.dorvilor.example.ExampleHost;
import com.dorvilor.example.MainActivity;
import com.dorvilor.otto.event.ArtisanPlaylistUpdatedEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * A playlist handed in the analytics reply is downloaded with its change sets, saved, posted as
 * updated, applied to the connected screen, unwound when the screen disconnects, and loaded again
 * at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    static final String CONFIGURATION =
            "{\"active\":true,\"enable_gesture\":true,\"permanently_disabled\":false,\"analytics_always_on\":true}";
    /**
     * The change set under AAAA is the one the test expects to land on MainActivity's title.
     */
    static final String PLAYLIST = "{\"valid\":true,\"all_changes\":{\"com.dorvilor.example.MainActivity\":"
            + "{\"AAAA\":{\"url\":\"BASE/changes/title.json\"}}}}";
    // An empty value is skipped and must not stop the playlist from being saved. The text is
    // non-ASCII in a document served with no charset: it is UTF-8.
    static final String TITLE = "{\"view_changes\":{\"visibility\":{\"type\":\"int\",\"value\":\"\"},\"text\":{\"type\":\"java.lang.CharSequence\",\"value\":\"Bonjour \u00e0 tous\"},"
            + "\"textColors\":{\"type\":\"android.content.res.ColorStateList\",\"value\":{\"focused\":\"#FFFF0000\","
            + "\"selected\":\"#FFFF0000\",\"pressed\":\"#FFFF0000\",\"normal\":\"#FFFF0000\"}}}}";

    /**
     * Set by startChanged and compared after the disconnect to check the colour was unwound.
     */
    private int original;

    @After
    public void tearDown() {
        ExampleHost.destroyService();
    }

    private ActivityController<MainActivity> startChanged() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start();
        // Read before the services are delivered, so this is the title's colour before any change.
        original = main.get().title.getCurrentTextColor();
        ExampleHost.deliverStartedServices();
        // Twenty seconds covers fetching the playlist and then its change set.
        ExampleHost.await("changed title", 20000, () -> "Bonjour \u00e0 tous".contentEquals(main.get().title.getText()));
        assertEquals(Color.RED, main.get().title.getCurrentTextColor());
        return main;
    }

    @Test
    public void playlistChangesTheScreenUntilItDisconnectsAndIsLoadedAtTheNextStart() throws Exception {
        ExampleHost.startServer(CONFIGURATION);
        ExampleHost.servePlaylist(PLAYLIST, "/changes/title.json", TITLE);
        ActivityController<MainActivity> main = startChanged();
        // The saved copy lives under a folder named from the app id and version, 42 and 1.0 here.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "artisan_library/playlists/42-1.0/playlist.json").exists());
        ExampleHost.await("playlist updated event", 5000, () -> !ExampleHost.posted(ArtisanPlaylistUpdatedEvent.class).isEmpty());

        // Pausing and stopping the only screen disconnects it, and both the text and the colour
        // must return to what they were.
        main.pause().stop();
        ExampleHost.await("restored title", 10000, () -> "Hello".contentEquals(main.get().title.getText()));
        assertEquals(original, main.get().title.getCurrentTextColor());

        // The next start, with no playlist served, applies the saved one.
        ExampleHost.destroyService();
        // No servePlaylist this time, so the title can change only through the copy saved by the
        // first start.
        ExampleHost.startServer(CONFIGURATION);
        startChanged();
    }

    @Test
    public void everybodyPlaylistLeavesTheDevicePlaylistUrl() throws Exception {
        ExampleHost.startServer(CONFIGURATION);
        ExampleHost.servePlaylist(PLAYLIST, "/changes/title.json", TITLE);
        // The address the device playlist was served from; it must still be current after the
        // default URL arrives.
        String deviceUrl = ExampleHost.server.httpBase() + "/playlist.json";
        // A valid playlist with no changes, so fetching it leaves the changed title as it is.
        ExampleHost.server.putDocument("/everybody.json", "{\"valid\":true}");
        startChanged();
        ExampleHost.service.getPlaylistManager().handleGotDefaultPlaylistUrl(ExampleHost.server.httpBase() + "/everybody.json");
        // Waiting for the GET means the everybody playlist has been fetched and handled before the
        // current URL is compared.
        ExampleHost.await("everybody playlist", 10000, () -> ExampleHost.server.getRequestLog().contains("GET /everybody.json"));
        assertEquals(deviceUrl, ExampleHost.service.getPlaylistManager().getCurrentPlaylistURL());
    }
}
