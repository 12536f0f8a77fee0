/*
 * Unlike the library, which binds to the Play Store's billing service, this stub decides readiness
 * from the active network alone. It sells only the products given to addProduct.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Play billing library (com.android.billingclient, not served) and the store
 * behind it. It connects while the device has a connected network, else it answers
 * SERVICE_UNAVAILABLE. It knows the products that the host adds with addProduct and leaves other
 * IDs out of its answers. Every purchase comes back unpaid (USER_CANCELED). Only a test's own
 * code, kept in src/test, may set sPayNextPurchase to make the next one paid; a paid product stays
 * owned until it is consumed. Answers arrive on the main thread, as the library gives them.
 */
public class BillingClient {
    private static final Map<String, SkuDetails> sProducts = new LinkedHashMap<String, SkuDetails>();
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();
    static boolean sPayNextPurchase = false;
    private static int sOrderCount = 0;

    private final Context mContext;
    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mReady = false;

    public static final class BillingResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * The host's part: a product on sale in the store.
     */
    public static synchronized void addProduct(String sku, String price, long priceAmountMicros, String priceCurrencyCode) {
        sProducts.put(sku, new SkuDetails(sku, price, priceAmountMicros, priceCurrencyCode));
    }

    public void startConnection(final BillingClientStateListener listener) {
        ConnectivityManager connectivity = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        mReady = network != null && network.isConnected();
        final int responseCode = mReady ? BillingResponse.OK : BillingResponse.SERVICE_UNAVAILABLE;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(responseCode);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<SkuDetails>();
        synchronized (BillingClient.class) {
            for (String sku : params.getSkusList()) {
                if (sProducts.containsKey(sku)) {
                    found.add(sProducts.get(sku));
                }
            }
        }
        final boolean ready = mReady;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ready) {
                    listener.onSkuDetailsResponse(BillingResponse.OK, found);
                } else {
                    listener.onSkuDetailsResponse(BillingResponse.SERVICE_DISCONNECTED, null);
                }
            }
        });
    }

    /**
     * The activity is ignored and no purchase screen opens, unlike the library, which starts
     * Google Play's purchase flow. The answer is decided at once: USER_CANCELED unless the next
     * purchase was marked paid.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSku();
        List<Purchase> purchases = null;
        int responseCode;
        synchronized (BillingClient.class) {
            if (!mReady) {
                responseCode = BillingResponse.SERVICE_DISCONNECTED;
            } else if (!sProducts.containsKey(sku)) {
                responseCode = BillingResponse.ITEM_UNAVAILABLE;
            } else if (sOwned.containsKey(sku)) {
                responseCode = BillingResponse.ITEM_ALREADY_OWNED;
            } else if (!sPayNextPurchase) {
                responseCode = BillingResponse.USER_CANCELED;
            } else {
                sPayNextPurchase = false;
                Purchase purchase = newPurchase(sku);
                sOwned.put(sku, purchase);
                purchases = new ArrayList<Purchase>();
                purchases.add(purchase);
                responseCode = BillingResponse.OK;
            }
        }
        final int answer = responseCode;
        final List<Purchase> answerPurchases = purchases;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchasesUpdated(answer, answerPurchases);
            }
        });
        return responseCode;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        int responseCode = BillingResponse.SERVICE_DISCONNECTED;
        if (mReady) {
            synchronized (BillingClient.class) {
                boolean owned = sOwned.values().removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
                responseCode = owned ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
            }
        }
        final int answer = responseCode;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(answer, purchaseToken);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!mReady) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<Purchase>(sOwned.values()));
        }
    }

    private Purchase newPurchase(String sku) {
        String orderId = "GPA.0000-" + (++sOrderCount);
        String token = UUID.randomUUID().toString();
        String json;
        try {
            json = new JSONObject()
                    .put("orderId", orderId)
                    .put("packageName", mContext.getPackageName())
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", token)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        try {
            // The signature is a Base64 SHA-256 digest of the JSON, unlike Google Play's
            // signature, which is an RSA signature that the app's public key verifies.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return new Purchase(sku, orderId, token, json, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * A null listener is accepted here, unlike the library, whose build throws
         * IllegalArgumentException when no purchases-updated listener is set.
         */
        public BillingClient build() {
            return new BillingClient(mContext, mListener);
        }
    }
}
