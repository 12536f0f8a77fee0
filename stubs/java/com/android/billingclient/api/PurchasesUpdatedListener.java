package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the billing library's purchase listener (com.android.billingclient, not served).
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
