/*
 * Starts the host with uploads refused, so events stay stored, and drives the purchase, social
 * sharing and profile managers. It then checks the stored ARAnalyticsEvent rows and their linked
 * context variables. Two helpers read the rows: events waits for a count of events of one type and
 * returns them sorted, and variable returns one variable's values and scopes for events with a
 * given action and label. The before method waits for the always-on configuration and a session,
 * so every call a test makes is tracked. The profile test swaps in ProfileApp, so a profile
 * variable exists from application start.
 */
package com.dorvilor.incodeapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dorvilor.application.ArtisanApplication;
import com.dorvilor.example.ExampleHost;
import com.dorvilor.example.MainActivity;
import com.dorvilor.push.PushPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

/**
 * The host's purchase, social sharing and profile calls reach the stored analytics: commerce and
 * sharing events through the bus, the profile as INSTALL variables on every event.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseSharingProfileTest {

    /** A host Application that registers a profile variable at start. */
    public static class ProfileApp extends ArtisanApplication {
        @Override
        public void registerUserProfileVariables() {
            // Registered with the default "free", which the first tracked event later shows as an
            // INSTALL variable.
            ArtisanProfileManager.registerString("plan", "free");
        }
    }

    @Before
    public void start() throws Exception {
        ExampleHost.startServer("{\"active\":true,\"enable_gesture\":true,\"permanently_disabled\":false,\"analytics_always_on\":true}");
        // A 500 reply leaves every event in the table for the queries below.
        ExampleHost.server.setAnalyticsReply(500, null);
        Robolectric.buildActivity(MainActivity.class).create().start();
        ExampleHost.deliverStartedServices();
        ExampleHost.await("configuration", 5000, () -> ExampleHost.service.getConfiguration().isAnalyticsAlwaysOn());
        ExampleHost.await("session", 5000, () -> ExampleHost.service.getSession() != null);
    }

    @After
    public void tearDown() {
        ExampleHost.destroyService();
    }

    /** The stored events of a type as "Screen, Event, label", sorted: the executor stores them in any order. */
    private static List<String> events(String type, int count) {
        // Waits on the host's linked-event check for the expected count first, so the sorted list
        // includes every row the test expects.
        ExampleHost.awaitLinkedEvents(count, "e.Type = ?", type);
        // coalesce turns a null Value into an empty label, so unlabelled events sort and compare
        // as "Label=" with nothing after it.
        return ExampleHost.rows("select Screen, Event, coalesce(Value, '') as Label from ARAnalyticsEvent where Type=? order by Screen, Event, Label", type);
    }

    /** The values and scopes of a variable on the stored events with this action and label, sorted. */
    private static List<String> variable(String action, String label, String name) {
        // The label is matched through the same coalesce, so passing "" selects the events that
        // have no label.
        return ExampleHost.rows("select v.Value, v.Scope from ARAnalyticsEvent e join ARAnalyticsVariable l on l.Event_ID = e._ID"
                + " join ARAnalyticsContextVariable v on v._ID = l.Variable_ID"
                + " where e.Event=? and coalesce(e.Value, '')=? and v.Name=? order by v.Value", action, label, name);
    }

    @Test
    public void purchaseWorkflowStoresProductAndTransactionEvents() {
        ArtisanPurchaseWorkflowManager.productViewed("mug", 10, "Mug", "Home", "Kitchen", "Mugs", Collections.singletonMap("color", "red"));
        ArtisanPurchaseWorkflowManager.addItemToCart("mug", 10, "Mug", "Home", "Kitchen", "Mugs", 2, null);
        ArtisanPurchaseWorkflowManager.addItemToCart("tea", 5.5, "Tea", "Home", "Kitchen", "Tea", 1, null);
        // Removing the tea leaves only the mug, so the failed checkout and the first purchase
        // below carry per-item rows for the mug alone.
        ArtisanPurchaseWorkflowManager.removeItemFromCart("tea", 5.5, "Tea", 1);
        // A failed checkout stores one unlabelled Failed row and one per item, and leaves the cart
        // filled, as the next line asserts.
        ArtisanPurchaseWorkflowManager.cartCheckoutFailed();
        assertFalse(ArtisanPurchaseWorkflowManager.cartIsEmpty());
        // The purchase stores an unlabelled Purchased row plus one for the mug, and empties the
        // cart.
        ArtisanPurchaseWorkflowManager.cartCheckoutSucceededWithShippingAndTax(4, 10);
        assertTrue(ArtisanPurchaseWorkflowManager.cartIsEmpty());
        ArtisanPurchaseWorkflowManager.addItemToCart("tea", 5.5, "Tea", "Home", "Kitchen", "Tea", 1, null);
        // Emptying a cart that holds the tea stores a second PRODUCT_REMOVED_FROM_CART row for it.
        ArtisanPurchaseWorkflowManager.emptyCart();
        assertTrue(ArtisanPurchaseWorkflowManager.cartIsEmpty());
        // Abandoning a cart that is already empty adds no TRANSACTION row; the expected count of
        // thirteen leaves no room for one.
        ArtisanPurchaseWorkflowManager.cartWasAbandoned();
        ArtisanPurchaseWorkflowManager.addItemToCart("tea", 5.5, "Tea", "Home", "Kitchen", "Tea", 1, null);
        ArtisanPurchaseWorkflowManager.cartCheckoutSucceededWithShippingAndTax(0, 0);
        ExampleHost.idle();

        // Thirteen rows in all: one view, three tea adds and one mug add, two removals, two Failed
        // rows, and two Purchased rows for each of the two checkouts.
        assertEquals(List.of(
                "Screen=MobilePayment, Event=Failed, Label=",
                "Screen=MobilePayment, Event=Failed, Label=mug",
                "Screen=MobilePayment, Event=PRODUCT_ADDED_TO_CART, Label=mug",
                "Screen=MobilePayment, Event=PRODUCT_ADDED_TO_CART, Label=tea",
                "Screen=MobilePayment, Event=PRODUCT_ADDED_TO_CART, Label=tea",
                "Screen=MobilePayment, Event=PRODUCT_ADDED_TO_CART, Label=tea",
                "Screen=MobilePayment, Event=PRODUCT_REMOVED_FROM_CART, Label=tea",
                "Screen=MobilePayment, Event=PRODUCT_REMOVED_FROM_CART, Label=tea",
                "Screen=MobilePayment, Event=PRODUCT_VIEWED, Label=mug",
                "Screen=MobilePayment, Event=Purchased, Label=",
                "Screen=MobilePayment, Event=Purchased, Label=",
                "Screen=MobilePayment, Event=Purchased, Label=mug",
                "Screen=MobilePayment, Event=Purchased, Label=tea"), events("TRANSACTION", 13));
        // Properties passed to productViewed are stored as EVENT-scoped variables on that event.
        assertEquals(List.of("Value=red, Scope=EVENT"), variable("PRODUCT_VIEWED", "mug", "color"));
        // The per-item row carries its quantity of 2 from when the mug was added.
        assertEquals(List.of("Value=2, Scope=EVENT"), variable("Purchased", "mug", "quantity"));
        // 2 mugs at 10, 10% tax, 4 shipping; then one tea with neither.
        assertEquals(List.of("Value=26.0, Scope=EVENT", "Value=5.5, Scope=EVENT"), variable("Purchased", "", "total"));
        // Shipping and tax read back as the integers given, 4 and 10 or 0 and 0, while total reads
        // with a decimal part.
        assertEquals(List.of("Value=0, Scope=EVENT", "Value=4, Scope=EVENT"), variable("Purchased", "", "shipping"));
        assertEquals(List.of("Value=0, Scope=EVENT", "Value=10, Scope=EVENT"), variable("Purchased", "", "tax"));
        // No call passes a currency, yet each unlabelled purchase carries USD.
        assertEquals(List.of("Value=USD, Scope=EVENT", "Value=USD, Scope=EVENT"), variable("Purchased", "", "currency-code"));
        // A failed checkout keeps the transaction id; a purchase starts a new one.
        List<String> firstId = variable("Failed", "", "transaction-id");
        assertEquals(firstId, variable("Failed", "mug", "transaction-id"));
        assertEquals(firstId, variable("Purchased", "mug", "transaction-id"));
        assertNotEquals(firstId, variable("Purchased", "tea", "transaction-id"));
    }

    @Test
    public void sharingStoresItsResultAndProperties() {
        // The Screen column holds the service name and the Event column the result, Success or
        // Failed.
        ArtisanSocialSharingManager.shareOnServiceType("Twitter", true, Collections.singletonMap("post", "p1"));
        ArtisanSocialSharingManager.shareOnServiceType("Facebook", false);
        ExampleHost.idle();
        assertEquals(List.of("Screen=Facebook, Event=Failed, Label=", "Screen=Twitter, Event=Success, Label="),
                events("SOCIAL_SHARING", 2));
        // Only the Twitter share passed properties, so only its Success row carries post.
        assertEquals(List.of("Value=p1, Scope=EVENT"), variable("Success", "", "post"));
    }

    @Test
    @Config(application = ProfileApp.class)
    public void profileGoesWithTheAnalyticsOnceTheServiceIsSet() {
        ArtisanProfileManager.setUserFirstName("Ada");
        ArtisanProfileManager.registerNumber("visits", 3);
        // Registering visits again without a value keeps the earlier 3, as the first event shows.
        ArtisanProfileManager.registerNumber("visits");
        // The space in the name is dropped when stored: the second event's query asks for
        // hometown.
        ArtisanProfileManager.setStringValue("home town", "Paris");
        // Opting out also turns PushPreferences off, and the opted-out flag is stored as 1; push
        // is turned back on before the test ends so later tests start with it enabled.
        ArtisanProfileManager.setOptedOutOfPush(true);
        assertFalse(PushPreferences.isEnabled());
        ArtisanTrackingManager.trackEvent("first");
        ExampleHost.idle();
        // Cleared values are not dropped from the next event: they are stored as the text null.
        ArtisanProfileManager.clearVariableValue("visits");
        ArtisanProfileManager.clearVariableValue("home town");
        ArtisanTrackingManager.trackEvent("second");
        ExampleHost.idle();
        // After clearProfile, the third event carries no firstName row at all, as the empty list
        // below asserts.
        ArtisanProfileManager.clearProfile();
        ArtisanTrackingManager.trackEvent("third");
        ExampleHost.idle();
        ArtisanProfileManager.setOptedOutOfPush(false);
        assertTrue(PushPreferences.isEnabled());
        // One wait covers all three events before any variable query reads them.
        ExampleHost.awaitLinkedEvents(3, "e.Event in ('first', 'second', 'third')");

        assertEquals(List.of("Value=Ada, Scope=INSTALL"), variable("first", "", "firstName"));
        assertEquals(List.of("Value=free, Scope=INSTALL"), variable("first", "", "plan"));
        assertEquals(List.of("Value=3, Scope=INSTALL"), variable("first", "", "visits"));
        assertEquals(List.of("Value=1, Scope=INSTALL"), variable("first", "", "optedOutOfPush"));
        assertEquals(List.of("Value=null, Scope=INSTALL"), variable("second", "", "visits"));
        assertEquals(List.of("Value=null, Scope=INSTALL"), variable("second", "", "hometown"));
        assertEquals(List.of(), variable("third", "", "firstName"));
    }
}
