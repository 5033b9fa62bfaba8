/*
 * Serves a playlist with single_values and code_blocks entries and checks the hooks' default
 * values before it applies and the changed ones after. It then restarts without serving to check
 * that the saved playlist supplies the values. Block data is read through
 * ExampleArtisanService.bannerShown, where the example's banner block leaves the message it ran
 * with.
 */
package com.dorvilor.powerhooks;

import static org.junit.Assert.assertEquals;

import com.dorvilor.example.ExampleArtisanService;
import com.dorvilor.example.ExampleHost;
import com.dorvilor.example.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's hooks, registered from the service's registration hook, give their defaults until a
 * playlist's single_values and code_blocks change them, also from the saved playlist at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerHooksTest {
    static final String CONFIGURATION =
            "{\"active\":true,\"enable_gesture\":true,\"permanently_disabled\":false,\"analytics_always_on\":true}";

    @After
    public void tearDown() {
        ExampleHost.destroyService();
    }

    @Test
    public void playlistChangesHookValueAndBlockData() throws Exception {
        ExampleHost.startServer(CONFIGURATION);
        ExampleHost.servePlaylist("{\"valid\":true,\"single_values\":{\"greeting\":\"Bonjour\"},\"code_blocks\":{\"banner\":{\"message\":\"Sale\"}}}");
        Robolectric.buildActivity(MainActivity.class).create().start();
        ExampleHost.deliverStartedServices();
        // Right after start the playlist has not been applied yet, so the hook gives its default
        // "Hello" and the block its default "Welcome".
        assertEquals("Hello", PowerHookManager.getVariableValue("greeting"));
        PowerHookManager.executeBlock("banner");
        assertEquals("Welcome", ExampleArtisanService.bannerShown.get("message"));

        // Twenty seconds covers the playlist fetch; the block is run again only after the hook
        // value has changed.
        ExampleHost.await("hook value", 20000, () -> "Bonjour".equals(PowerHookManager.getVariableValue("greeting")));
        PowerHookManager.executeBlock("banner");
        assertEquals("Sale", ExampleArtisanService.bannerShown.get("message"));

        // At the next start the hooks are registered before the saved playlist gives them its values.
        ExampleHost.destroyService();
        ExampleHost.startServer(CONFIGURATION);
        Robolectric.buildActivity(MainActivity.class).create().start();
        ExampleHost.deliverStartedServices();
        // No wait is needed: at the next start the saved value is in place as soon as the started
        // services are delivered.
        assertEquals("Bonjour", PowerHookManager.getVariableValue("greeting"));
    }
}
