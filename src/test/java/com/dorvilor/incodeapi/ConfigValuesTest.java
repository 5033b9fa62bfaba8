/*
 * Registers two configuration values and overrides one locally. It then starts the host against a
 * configuration whose user_defined object carries a string, a number and an unregistered key, and
 * checks which of the values the server replaced.
 */
package com.dorvilor.incodeapi;

import static org.junit.Assert.assertEquals;

import com.dorvilor.example.ExampleHost;
import com.dorvilor.example.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Configuration values give their defaults until set, by the host or by the string values of the
 * remote configuration's user_defined object.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigValuesTest {

    @After
    public void tearDown() {
        ExampleHost.destroyService();
    }

    @Test
    public void valuesAreRegisteredSetAndFedByTheServer() throws Exception {
        ArtisanConfigManager.registerConfigurationWithId("theme", "light");
        ArtisanConfigManager.registerConfigurationWithId("columns", "2");
        // Until something sets it, a registered value reads as its default.
        assertEquals("light", ArtisanConfigManager.getValueForConfigurationById("theme"));
        // A local set replaces the default of "2" at once, before any server is running.
        ArtisanConfigManager.setValueForConfigurationById("columns", "3");
        assertEquals("3", ArtisanConfigManager.getValueForConfigurationById("columns"));

        ExampleHost.startServer("{\"active\":true,\"enable_gesture\":true,\"permanently_disabled\":false,\"analytics_always_on\":true,"
                + "\"user_defined\":{\"theme\":\"dark\",\"columns\":4,\"unknown\":\"x\"}}");
        Robolectric.buildActivity(MainActivity.class).create().start();
        ExampleHost.deliverStartedServices();
        // The server value arrives only after the service has fetched and applied the
        // configuration, hence the longer ten-second wait.
        ExampleHost.await("server-fed value", 10000, () -> "dark".equals(ArtisanConfigManager.getValueForConfigurationById("theme")));
        // The server sent columns as the number 4, not a string, so the locally set "3" stays.
        assertEquals("3", ArtisanConfigManager.getValueForConfigurationById("columns"));
        // A key that was never registered reads as the empty string, even though the server sent a
        // value for it.
        assertEquals("", ArtisanConfigManager.getValueForConfigurationById("unknown"));
    }
}
