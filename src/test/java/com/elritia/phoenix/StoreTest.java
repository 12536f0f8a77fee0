/*
 * Checks DDStore against the billing client: prices after setup, purchases and restores reaching
 * the game, retries while the network is down, and its state flags and outgoing queue. Billing
 * answers are posted to the main looper, and results reach the game only on a frame. Each step is
 * therefore followed by GameNative.idle or GameNative.update.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingTestSupport;
import com.elritia.game.GameNative;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class StoreTest extends PhoenixTestCase {
    /**
     * Index 0 is a product the store does not sell, and index 1 is the stocked gems.
     */
    private static final String[] PRODUCTS = { "com.elritia.phoenix.unknown", "com.elritia.phoenix.gems" };

    @Before
    public void stockTheStore() {
        BillingClient.addProduct("com.elritia.phoenix.gems", "$1.99", 1990000, "USD");
    }

    private static DDStore startStore() throws Exception {
        DDStore store = GameNative.component(DDStore.class);
        store.setupProducts(3, PRODUCTS);
        GameNative.update();
        return store;
    }

    private static List<Object[]> calls(String name) {
        return GameNative.calls(name);
    }

    private static void waitForRetry() {
        // Ten seconds of main-looper time are treated as enough for a scheduled retry to come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void setupFillsInThePricesOfKnownProducts() throws Exception {
        start();
        DDStore store = startStore();

        assertArrayEquals(new Object[]{ true }, calls("nativeEnableIAP").get(0));
        assertEquals("$1.99", store.getProductPrice(1));
        assertEquals("$1.99", store.getProductPrice("com.elritia.phoenix.gems"));
        assertEquals("USD", store.getProductPriceCurrencyName(1));
        assertEquals(1.99, store.getProductPriceCurrencyValue(1), 1e-9);
        // The unknown product at index 0 has no price or currency name, and index 5, past the end,
        // gives a value of 0.
        assertNull(store.getProductPrice(0));
        assertNull(store.getProductPriceCurrencyName(0));
        assertEquals(0, store.getProductPriceCurrencyValue(5), 0);
        assertEquals("$2.50", store.getPrice(2.5));
    }

    @Test
    public void purchasesReachTheGameOnUpdate() throws Exception {
        addGoogleAccount("buyer@example.com");
        installPlayServices();
        start();
        DDStore store = startStore();

        store.buy(1);
        // The USER_CANCELED answer for the unpaid purchase runs on idle, but the error reaches the
        // game only on the next frame.
        GameNative.idle();
        assertTrue(calls("nativePurchaseError").isEmpty());
        GameNative.update();
        assertArrayEquals(new Object[]{ "com.elritia.phoenix.gems", BillingClient.BillingResponse.USER_CANCELED }, calls("nativePurchaseError").get(0));

        BillingTestSupport.payNextPurchase();
        store.buy(1);
        GameNative.update();
        Object[] purchase = calls("nativeValidatePurchase").get(0);
        assertEquals(Arrays.asList("buyer@example.com", "com.elritia.phoenix.gems"), Arrays.asList(purchase[0], purchase[1]));
        // Argument 3 is the purchase JSON and argument 4 its token, so the JSON must carry the
        // same token.
        assertTrue(((String)purchase[3]).contains("\"purchaseToken\":\"" + purchase[4] + "\""));
        // The price comes in the currency's smallest unit, so 1990000 micros arrive as 199 cents.
        // False in argument 9 marks a fresh purchase, not a restore.
        assertEquals(Arrays.asList("USD", 199, false), Arrays.asList(purchase[5], purchase[6], purchase[9]));

        store.restore();
        GameNative.update();
        Object[] restored = calls("nativeValidatePurchase").get(1);
        // A restore re-sends the owned purchase with the same token and with the restore flag
        // true.
        assertEquals(Arrays.asList(purchase[4], true), Arrays.asList(restored[4], restored[9]));

        store.consume(1);
        GameNative.idle();
        store.restore();
        GameNative.update();
        // Consuming removes the purchase from what the billing client owns, so the next restore
        // adds nothing.
        assertEquals(2, calls("nativeValidatePurchase").size());
    }

    @Test
    public void unreachableStoreRetriesUntilTheNetworkIsBack() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager)context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the billing client refuses the connection, so the game is told
        // IAP is off.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start();
        DDStore store = startStore();
        assertArrayEquals(new Object[]{ false }, calls("nativeEnableIAP").get(0));

        waitForRetry();
        GameNative.update();
        assertNull(store.getProductPrice(1));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        waitForRetry();
        GameNative.update();
        // The extra idle runs what that frame posted before the price is read.
        GameNative.idle();
        assertEquals("$1.99", store.getProductPrice(1));
        assertTrue(store.isSetupComplete());
    }

    @Test
    public void stateAndQueueRules() throws Exception {
        // USD has two minor digits, so 1990000 micros divided by 10^4 gives 199. JPY has none, so
        // 120000000 divided by 10^6 gives 120. For XTS the micros come back unchanged.
        assertEquals(199, DDStore.convertMicrosToLeastSignificant("USD", 1990000));
        assertEquals(120, DDStore.convertMicrosToLeastSignificant("JPY", 120000000));
        assertEquals(1990000, DDStore.convertMicrosToLeastSignificant("XTS", 1990000));

        start();
        DDStore store = startStore();
        assertTrue(store.canPurchase());
        assertTrue(store.isSetupComplete());
        store.applyStateFlag(DDStore.STORE_UNREACHABLE);
        assertFalse(store.canPurchase());
        assertFalse(store.isSetupComplete());

        store.doValidatePurchase("u", "a", "t", "p", "k", "USD", 1, "c1", "c2", false);
        store.doValidatePurchase("u", "b", "t", "p", "k", "USD", 1, "c1", "c2", false);
        store.doPurchaseError("a", 6);
        // The due retry takes the whole tick; each later tick hands on one of each.
        waitForRetry();
        GameNative.update();
        assertTrue(calls("nativeValidatePurchase").isEmpty());
        GameNative.update();
        assertEquals(1, calls("nativeValidatePurchase").size());
        assertEquals(1, calls("nativePurchaseError").size());
        // With validations a and b and the error queued, the counts over three frames go 0/0, then
        // 1/1, then 2/1.
        GameNative.update();
        assertEquals(2, calls("nativeValidatePurchase").size());
        assertEquals(1, calls("nativePurchaseError").size());
    }
}
