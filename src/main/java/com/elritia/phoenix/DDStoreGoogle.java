/*
 * Drives Google Play billing for the in-app products that DDStore lists. setupIAB() connects and
 * sets the state flags, queryAllProducts() fills in the prices and then calls restore() to report
 * owned purchases, and buy() launches the purchase flow, whose answer comes back in
 * onPurchasesUpdated(). Each purchase, new or restored, passes through validatePurchase(). That
 * method stores the purchase token in m_purchaseTokens for consume() and hands the purchase to
 * doValidatePurchase.
 */
package com.elritia.phoenix;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The store on Google Play billing. Billing answers arrive on the main thread; purchases and
 * errors are queued by DDStore and handed to the game from update().
 */
public class DDStoreGoogle extends DDStore implements PurchasesUpdatedListener {
    private BillingClient m_billingClient;

    /**
     * Product ID being bought, for the error of an answer that carries no purchase.
     */
    private String m_buyingProductID = null;

    /**
     * Purchase token of each owned product, kept for consume().
     */
    private Map<String, String> m_purchaseTokens = new HashMap<String, String>();

    public DDStoreGoogle() {
        // DCCore must already hold an instance, since the application comes from it. The client is
        // built before setup() so the overrides below find it assigned.
        m_billingClient = BillingClient.newBuilder(DCCore.getInstance().getApplication()).setListener(this).build();
        setup();
    }

    @Override
    protected void setupIAB() {
        logMsg("DDStoreGoogle.setupIAB()");

        m_billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Only these two answers change the flags; any other setup result leaves the flags
                // as they were.
                if (responseCode == BillingClient.BillingResponse.OK) {
                    applyStateFlag(STORE_IAB_INITIALISED);
                } else if (responseCode == BillingClient.BillingResponse.SERVICE_UNAVAILABLE) {
                    applyStateFlag(STORE_UNREACHABLE);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The flag is cleared, but no reconnection is started here.
                removeStateFlag(STORE_IAB_INITIALISED);
            }
        });
    }

    @Override
    protected void queryAllProducts() {
        logMsg("DDStoreGoogle.queryAllProducts()");

        List<String> productIDs = new ArrayList<String>();
        for (Product product : m_products) {
            productIDs.add(product.m_productID);
        }

        // Products are queried as one-time in-app items, not subscriptions.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(productIDs).setType(BillingClient.SkuType.INAPP).build();
        m_billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                    for (SkuDetails details : skuDetailsList) {
                        // A SKU that the game has not listed gives no product and is skipped.
                        Product product = getProduct(details.getSku());
                        if (product != null) {
                            product.m_price = details.getPrice();
                            product.m_currencyCode = details.getPriceCurrencyCode();
                            // Play gives the micros amount as a long, and it is narrowed to an int
                            // here.
                            product.m_currencyMicros = (int)details.getPriceAmountMicros();
                        }
                    }

                    applyStateFlag(STORE_PRODUCT_PRICES_RETRIEVED);
                    // Restoring after the prices are stored means each restored purchase is
                    // reported with its price and currency. A failed answer or a null list sets no
                    // flag and restores nothing.
                    restore();
                }
            }
        });
    }

    @Override
    public void buy(int productIndex) {
        logMsg("DDStoreGoogle.buy(" + productIndex + ")");

        if (canPurchase()) {
            // The ID is kept so that a failed answer, which carries no purchase, can still be
            // reported against this product. Nothing is launched when canPurchase() is false.
            m_buyingProductID = getProductID(productIndex);
            BillingFlowParams params = BillingFlowParams.newBuilder().setSku(m_buyingProductID).setType(BillingClient.SkuType.INAPP).build();
            m_billingClient.launchBillingFlow(DCCore.getInstance().getActivity(), params);
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                validatePurchase(purchase, false);
            }
        } else {
            // Any other answer, including OK with a null list, is reported against the last
            // product passed to buy(). That is null if buy() never launched a flow.
            doPurchaseError(m_buyingProductID, responseCode);
        }
    }

    @Override
    public void consume(int productIndex) {
        logMsg("DDStoreGoogle.consume(" + productIndex + ")");

        final String productID = getProductID(productIndex);
        // A token exists only after validatePurchase has seen a purchase of this product; without
        // one the call does nothing and reports nothing.
        String token = m_purchaseTokens.get(productID);

        if (token != null) {
            m_billingClient.consumeAsync(token, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(int responseCode, String purchaseToken) {
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        // A failed consume keeps the token, so consume() can be called again for
                        // the same product.
                        m_purchaseTokens.remove(productID);
                    }
                }
            });
        }
    }

    @Override
    protected void restore() {
        logMsg("DDStoreGoogle.restore()");

        // Unlike the other billing calls here, this query answers synchronously on the calling
        // thread.
        Purchase.PurchasesResult result = m_billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
            for (Purchase purchase : result.getPurchasesList()) {
                // Restored purchases are passed with true, so doValidatePurchase can tell them
                // from new ones.
                validatePurchase(purchase, true);
            }
        }
    }

    /**
     * Keeps the token for consume() and queues the purchase for the game. A purchase of a product
     * that the game has not listed is left alone.
     */
    private void validatePurchase(Purchase purchase, boolean restore) {
        Product product = getProduct(purchase.getSku());
        if (product == null) {
            return;
        }

        // A later purchase of the same product replaces the earlier token.
        m_purchaseTokens.put(product.m_productID, purchase.getPurchaseToken());

        // The player ID that the social services component saved, or an empty string when none has
        // been saved.
        String userID = DCCore.getInstance().getSharedPreferences().getString(DMSocialServicesGoogle.LAST_ID_KEY_NAME, "");
        // Currency and price come from the product's stored fields, so they reflect the last
        // queryAllProducts answer.
        doValidatePurchase(userID, product.m_productID, purchase.getOrderId(), purchase.getOriginalJson(), purchase.getPurchaseToken(),
                product.m_currencyCode, convertMicrosToLeastSignificant(product.m_currencyCode, product.m_currencyMicros),
                purchase.getSignature(), purchase.getDeveloperPayload(), restore);
    }
}
