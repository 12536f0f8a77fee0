package com.android.billingclient.api;

/**
 * A test's part of the billing stand-in: the one way to make a purchase paid, kept in the tests.
 */
public final class BillingTestSupport {
    private BillingTestSupport() {
    }

    /**
     * The next purchase is paid.
     */
    public static void payNextPurchase() {
        synchronized (BillingClient.class) {
            BillingClient.sPayNextPurchase = true;
        }
    }
}
