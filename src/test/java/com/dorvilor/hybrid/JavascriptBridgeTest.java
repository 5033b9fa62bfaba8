/*
 * Attaches the Crosswalk "Artisan" interface to an XWalkView once the service has applied an
 * always-on configuration, then calls the bridge methods a page script would call. Tracked events
 * are checked in the stored ARAnalyticsEvent rows. The hook value is checked against the default
 * the example registers, the variant after starting it through ArtisanExperimentManager, and the
 * cart through ArtisanPurchaseWorkflowManager.
 */
package com.dorvilor.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorvilor.example.ExampleHost;
import com.dorvilor.example.MainActivity;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.incodeapi.ArtisanPurchaseWorkflowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xwalk.core.XWalkView;

/**
 * A page script's calls on the "Artisan" object reach the SDK: tracked events, the example's hook
 * value and variant check, and the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class JavascriptBridgeTest {

    @After
    public void tearDown() {
        ExampleHost.destroyService();
    }

    @Test
    public void pageScriptCallsReachTheSdk() throws Exception {
        ExampleHost.startServer("{\"active\":true,\"enable_gesture\":true,\"permanently_disabled\":false,\"analytics_always_on\":true}");
        // Refused uploads keep the tracked events in the table, where the wait below counts them.
        ExampleHost.server.setAnalyticsReply(500, null);
        Activity activity = Robolectric.buildActivity(MainActivity.class).create().start().get();
        ExampleHost.deliverStartedServices();
        ExampleHost.await("configuration", 5000, () -> ExampleHost.service.getConfiguration().isAnalyticsAlwaysOn());

        XWalkView view = new XWalkView();
        ArtisanCrosswalkJavascriptBridge.addArtisanJavascriptInterfaceToWebView(activity, view);
        // The interface is read back under the same name page scripts use to reach it.
        ArtisanCrosswalkJavascriptBridge artisan = (ArtisanCrosswalkJavascriptBridge) view.getJavascriptInterface("Artisan");

        // The bridge answers with the SDK's own version string, whatever version the page reports.
        assertEquals("2.0.10.1", artisan.syncVersions("1.0"));
        // Both the positional form and the dictionary form store their event on the Custom screen,
        // and the wait expects exactly one row for each of the two names.
        artisan.handleCall("trackEvent", new String[]{"signup", "plan", "pro"});
        artisan.handleCallWithDictionaryArguments("trackEvent", "{\"eventName\":\"share\",\"parameters\":{\"via\":\"mail\"}}");
        ExampleHost.await("custom events", 5000, () ->
                ExampleHost.rows("select * from ARAnalyticsEvent where Screen='Custom' and Event in ('signup','share')").size() == 2);

        // No playlist is served here, so the greeting hook still gives its registered default.
        assertEquals("Hello", artisan.getValueForHookById(new String[]{"greeting"}));

        ArtisanExperimentManager.startExperiment("checkout", "oneTap");
        assertTrue(artisan.isCurrentVariant(new String[]{"checkout", "oneTap"}));

        // The cart is static, so it is emptied before the check in case earlier tests in the JVM
        // left items, and emptied again at the end for the tests that follow.
        ArtisanPurchaseWorkflowManager.emptyCart();
        assertFalse(artisan.cartIsNotEmpty());
        ArtisanPurchaseWorkflowManager.addItemToCart("mug", 10, "Mug", "Home", "Kitchen", "Mugs", 1, null);
        assertTrue(artisan.cartIsNotEmpty());
        ArtisanPurchaseWorkflowManager.emptyCart();
    }
}
