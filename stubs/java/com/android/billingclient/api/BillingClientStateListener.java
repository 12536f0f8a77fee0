package com.android.billingclient.api;

/**
 * Stand-in for the billing library's connection listener (com.android.billingclient, not served).
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
