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
 * playlist's single_values and code_blocks change them.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerHooksTest {

    @After
    public void tearDown() {
        ExampleHost.destroyService();
    }

    @Test
    public void playlistChangesHookValueAndBlockData() throws Exception {
        ExampleHost.startServer("{\"active\":true,\"enable_gesture\":true,\"permanently_disabled\":false,\"analytics_always_on\":true}");
        ExampleHost.servePlaylist("{\"valid\":true,\"single_values\":{\"greeting\":\"Bonjour\"},\"code_blocks\":{\"banner\":{\"message\":\"Sale\"}}}");
        Robolectric.buildActivity(MainActivity.class).create().start();
        ExampleHost.deliverStartedServices();
        assertEquals("Hello", PowerHookManager.getVariableValue("greeting"));
        PowerHookManager.executeBlock("banner");
        assertEquals("Welcome", ExampleArtisanService.bannerShown.get("message"));

        ExampleHost.await("hook value", 20000, () -> "Bonjour".equals(PowerHookManager.getVariableValue("greeting")));
        PowerHookManager.executeBlock("banner");
        assertEquals("Sale", ExampleArtisanService.bannerShown.get("message"));
    }
}
