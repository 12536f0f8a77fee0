package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the billing library's purchase (com.android.billingclient, not served). The
 * original JSON is the purchase data; as no store key signs it here, the signature is a SHA-256
 * digest of that data, made by BillingClient.
 */
public class Purchase {
    private final String mSku;
    private final String mOrderId;
    private final String mPurchaseToken;
    private final String mOriginalJson;
    private final String mSignature;

    Purchase(String sku, String orderId, String purchaseToken, String originalJson, String signature) {
        mSku = sku;
        mOrderId = orderId;
        mPurchaseToken = purchaseToken;
        mOriginalJson = originalJson;
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getDeveloperPayload() {
        return "";
    }

    public static class PurchasesResult {
        private final int mResponseCode;
        private final List<Purchase> mPurchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            mResponseCode = responseCode;
            mPurchasesList = purchasesList;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchasesList;
        }
    }
}
