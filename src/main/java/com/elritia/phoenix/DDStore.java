package com.elritia.phoenix;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class DDStore {
    protected static final boolean DEBUG = false;

    // store states
    protected static final int STORE_UNINITIALISED = 0;
    protected static final int STORE_IAB_INITIALISED = 1;
    protected static final int STORE_PRODUCTS_LISTED = 2;
    protected static final int STORE_PRODUCT_PRICES_RETRIEVED = 4;
    protected static final int STORE_UNREACHABLE = 8;
    /**
     * Bit flags combined in m_state. Billing plus listed products is enough to buy. Retrieved
     * prices on top of that make setup complete.
     */
    protected static final int STORE_CANPURCHASE = STORE_IAB_INITIALISED | STORE_PRODUCTS_LISTED;
    protected static final int STORE_FULLY_INITIALISED = STORE_CANPURCHASE |
            STORE_PRODUCT_PRICES_RETRIEVED;

    //----------DDStore implementation----------
    private static final long STORE_RETRY_DELAY = 10000; // 10 seconds
    /**
     * Number of decimal places for each ISO 4217 code, used to scale micros into the smallest
     * unit. The map cannot be modified.
     */
    private static final Map<String, Integer> ISO_CURRENCY_DECIMAL_COUNTS;

    protected Product[] m_products;

    private int m_state;

    private long m_retryTime;

    private int m_gameID;

    /**
     * These queues let requests be added from any thread, while the native calls happen only from
     * update().
     */
    private ConcurrentLinkedQueue<ValidateRequest> m_validateRequestQueue;
    private ConcurrentLinkedQueue<ErrorRequest> m_errorRequestQueue;

    static {
        Map<String, Integer> currencies = new HashMap<String, Integer>();
        currencies.put("CLF", 4);
        currencies.put("BHD", 3);
        currencies.put("IQD", 3);
        currencies.put("JOD", 3);
        currencies.put("KWD", 3);
        currencies.put("LYD", 3);
        currencies.put("OMR", 3);
        currencies.put("TND", 3);
        currencies.put("AED", 2);
        currencies.put("AFN", 2);
        currencies.put("ALL", 2);
        currencies.put("AMD", 2);
        currencies.put("ANG", 2);
        currencies.put("AOA", 2);
        currencies.put("ARS", 2);
        currencies.put("AUD", 2);
        currencies.put("AWG", 2);
        currencies.put("AZN", 2);
        currencies.put("BAM", 2);
        currencies.put("BBD", 2);
        currencies.put("BDT", 2);
        currencies.put("BGN", 2);
        currencies.put("BMD", 2);
        currencies.put("BND", 2);
        currencies.put("BOB", 2);
        currencies.put("BOV", 2);
        currencies.put("BRL", 2);
        currencies.put("BSD", 2);
        currencies.put("BTN", 2);
        currencies.put("BWP", 2);
        currencies.put("BZD", 2);
        currencies.put("CAD", 2);
        currencies.put("CDF", 2);
        currencies.put("CHE", 2);
        currencies.put("CHF", 2);
        currencies.put("CHW", 2);
        currencies.put("CNY", 2);
        currencies.put("COP", 2);
        currencies.put("COU", 2);
        currencies.put("CRC", 2);
        currencies.put("CUC", 2);
        currencies.put("CUP", 2);
        currencies.put("CZK", 2);
        currencies.put("DKK", 2);
        currencies.put("DOP", 2);
        currencies.put("DZD", 2);
        currencies.put("EGP", 2);
        currencies.put("ERN", 2);
        currencies.put("ETB", 2);
        currencies.put("EUR", 2);
        currencies.put("FJD", 2);
        currencies.put("FKP", 2);
        currencies.put("GBP", 2);
        currencies.put("GEL", 2);
        currencies.put("GHS", 2);
        currencies.put("GIP", 2);
        currencies.put("GMD", 2);
        currencies.put("GTQ", 2);
        currencies.put("GYD", 2);
        currencies.put("HKD", 2);
        currencies.put("HNL", 2);
        currencies.put("HRK", 2);
        currencies.put("HTG", 2);
        currencies.put("HUF", 2);
        currencies.put("IDR", 2);
        currencies.put("ILS", 2);
        currencies.put("INR", 2);
        currencies.put("IRR", 2);
        currencies.put("JMD", 2);
        currencies.put("KES", 2);
        currencies.put("KGS", 2);
        currencies.put("KHR", 2);
        currencies.put("KPW", 2);
        currencies.put("KYD", 2);
        currencies.put("KZT", 2);
        currencies.put("LAK", 2);
        currencies.put("LBP", 2);
        currencies.put("LKR", 2);
        currencies.put("LRD", 2);
        currencies.put("LSL", 2);
        currencies.put("MAD", 2);
        currencies.put("MDL", 2);
        currencies.put("MKD", 2);
        currencies.put("MMK", 2);
        currencies.put("MNT", 2);
        currencies.put("MOP", 2);
        currencies.put("MUR", 2);
        currencies.put("MVR", 2);
        currencies.put("MWK", 2);
        currencies.put("MXN", 2);
        currencies.put("MXV", 2);
        currencies.put("MYR", 2);
        currencies.put("MZN", 2);
        currencies.put("NAD", 2);
        currencies.put("NGN", 2);
        currencies.put("NIO", 2);
        currencies.put("NOK", 2);
        currencies.put("NPR", 2);
        currencies.put("NZD", 2);
        currencies.put("PAB", 2);
        currencies.put("PEN", 2);
        currencies.put("PGK", 2);
        currencies.put("PHP", 2);
        currencies.put("PKR", 2);
        currencies.put("PLN", 2);
        currencies.put("QAR", 2);
        currencies.put("RON", 2);
        currencies.put("RSD", 2);
        currencies.put("RUB", 2);
        currencies.put("SAR", 2);
        currencies.put("SBD", 2);
        currencies.put("SCR", 2);
        currencies.put("SDG", 2);
        currencies.put("SEK", 2);
        currencies.put("SGD", 2);
        currencies.put("SHP", 2);
        currencies.put("SLL", 2);
        currencies.put("SOS", 2);
        currencies.put("SRD", 2);
        currencies.put("SSP", 2);
        currencies.put("STD", 2);
        currencies.put("SYP", 2);
        currencies.put("SZL", 2);
        currencies.put("THB", 2);
        currencies.put("TJS", 2);
        currencies.put("TMT", 2);
        currencies.put("TOP", 2);
        currencies.put("TRY", 2);
        currencies.put("TTD", 2);
        currencies.put("TWD", 2);
        currencies.put("TZS", 2);
        currencies.put("UAH", 2);
        currencies.put("USD", 2);
        currencies.put("USN", 2);
        currencies.put("USS", 2);
        currencies.put("UYU", 2);
        currencies.put("UZS", 2);
        currencies.put("VEF", 2);
        currencies.put("WST", 2);
        currencies.put("XCD", 2);
        currencies.put("YER", 2);
        currencies.put("ZAR", 2);
        currencies.put("ZMW", 2);
        currencies.put("MGA", 1);
        currencies.put("MRO", 1);
        currencies.put("BIF", 0);
        currencies.put("BYR", 0);
        currencies.put("CLP", 0);
        currencies.put("CVE", 0);
        currencies.put("DJF", 0);
        currencies.put("GNF", 0);
        currencies.put("ISK", 0);
        currencies.put("JPY", 0);
        currencies.put("KMF", 0);
        currencies.put("KRW", 0);
        currencies.put("PYG", 0);
        currencies.put("RWF", 0);
        currencies.put("UGX", 0);
        currencies.put("UYI", 0);
        currencies.put("VND", 0);
        currencies.put("VUV", 0);
        currencies.put("XAF", 0);
        currencies.put("XOF", 0);
        currencies.put("XPF", 0);

        ISO_CURRENCY_DECIMAL_COUNTS = Collections.unmodifiableMap(currencies);
    }

    /**
     * Converts a price in millionths of a unit into the currency's smallest unit, using the
     * decimal count from the table. USD (2 decimals) divides by 10^4, so 1,990,000 becomes 199;
     * JPY (0 decimals) divides by 10^6, so 120,000,000 becomes 120. Integer division drops any
     * remainder. Codes not in the table come back as the raw micros value, narrowed to int.
     */
    public static int convertMicrosToLeastSignificant(String currencyCode, long currencyMicros) {
        int convertedMicros;
        Integer currencySignificand = ISO_CURRENCY_DECIMAL_COUNTS.get(currencyCode);

        if (currencySignificand != null) {
            int divisor = (int)Math.pow(10, 6 - currencySignificand);
            convertedMicros = (int)(currencyMicros / divisor);
        }
        else {
            convertedMicros = (int)currencyMicros;
        }

        return convertedMicros;
    }

    protected static void logMsg(String msg) {
    }

    protected DDStore() {
        logMsg("DDStore.<init>()");

        m_products = null;

        m_state = STORE_UNINITIALISED;
        m_retryTime = 0;

        m_gameID = 0;

        m_validateRequestQueue = new ConcurrentLinkedQueue<ValidateRequest>();
        m_errorRequestQueue = new ConcurrentLinkedQueue<ErrorRequest>();
    }

    protected void setup() {
        logMsg("DDStore.setup()");
        // Billing setup is started before the native side is initialised.
        setupIAB();
        nativeInit();
    }

    public void update() {
        // A due retry takes the whole tick, so no queued request is drained on that call.
        // Otherwise at most one validation and one error are passed to native code per call,
        // always on the thread that calls update.
        if (m_retryTime != 0 && System.currentTimeMillis() >= m_retryTime) {
            retrySetup();
        } else {
            if (!m_validateRequestQueue.isEmpty()) {
                ValidateRequest request = m_validateRequestQueue.remove();
                nativeValidatePurchase(request.userID, request.productID, request.transationID, request.payload, request.token, request.currency, request.currencyMicros, request.customData1, request.customData2, request.restore);
            }

            if (!m_errorRequestQueue.isEmpty()) {
                ErrorRequest request = m_errorRequestQueue.remove();
                nativePurchaseError(request.productID, request.errorCode);
            }
        }
    }

    public abstract void buy(int productIndex);
    public abstract void consume(int productIndex);

    public Product getProduct(int productIndex) {
        if (m_products != null && productIndex >= 0 && productIndex < m_products.length && m_products[productIndex] != null) {
            return m_products[productIndex];
        }
        else {
            return null;
        }
    }

    public Product getProduct(String productID) {
        return getProduct(getProductIndex(productID));
    }

    public String getProductID(int productIndex) {
        Product product = getProduct(productIndex);

        if (product != null) {
            return product.m_productID;
        }
        else {
            return null;
        }
    }

    /**
     * Requires setupProducts to have run first. Matches against the converted IDs and returns -1
     * when there is no match, which getProduct(int) turns into null.
     */
    public int getProductIndex(String productID) {
        for (int i = 0; i < m_products.length; ++i) {
            if (m_products[i].m_productID.equals(productID)) {
                return i;
            }
        }

        return -1;
    }

    public String getProductPrice(int productIndex) {
        Product product = getProduct(productIndex);

        if (product != null) {
            return product.m_price;
        }
        else {
            return null;
        }
    }

    public String getProductPriceCurrencyName(int productIndex) {
        Product product = getProduct(productIndex);

        if (product != null) {
            return product.m_currencyCode;
        }
        else {
            return null;
        }
    }

    public double getProductPriceCurrencyValue(int productIndex) {
        Product product = getProduct(productIndex);

        if (product != null) {
            // Micros are millionths of a unit: 1,990,000 gives 1.99.
            return product.m_currencyMicros / 1000000.0;
        }
        else {
            // Returns 0 when there is no product at that index.
            return 0;
        }
    }

    public String getProductPrice(String productID) {
        return getProductPrice(getProductIndex(productID));
    }

    /**
     * Formats an amount with the currency of the first product that has one, in the default
     * locale's style. Returns null when no product has a currency code yet, for example before
     * prices are retrieved.
     */
    public String getPrice(double price) {
        String formattedPrice = null;

        // Use the currency of the first product that has a currency code
        String currencyCode = null;
        for (int i = 0; i < m_products.length; ++i) {
            if (m_products[i].m_currencyCode != null) {
                currencyCode = m_products[i].m_currencyCode;
                break;
            }
        }

        if (currencyCode != null) {
            Currency currency = Currency.getInstance(currencyCode);
            if (currency != null) {
                Locale currentLocale = Locale.getDefault();
                DecimalFormat format = (DecimalFormat)DecimalFormat.getCurrencyInstance(currentLocale);

                DecimalFormatSymbols formatSymbols = DecimalFormatSymbols.getInstance(currentLocale);
                // Only the currency on the locale's symbols is replaced, so separators and symbol
                // placement still follow the default locale.
                formatSymbols.setCurrency(currency);
                format.setDecimalFormatSymbols(formatSymbols);

                formattedPrice = format.format(price);
            }
        }

        return formattedPrice;
    }

    public void setupProducts(int gameID, String[] productIDs) {
        logMsg("DDStore.setupProducts(" + gameID + ", [])");

        m_gameID = gameID;

        // Replaces any earlier list. Each entry has a null price and currency, and micros of -1,
        // until the prices are retrieved.
        m_products = new Product[productIDs.length];
        for (int i = 0; i < m_products.length; ++i) {
            m_products[i] = new Product();
            // Stores the converted ID, so lookups by ID must use the converted form.
            m_products[i].m_productID = convertProductID(productIDs[i]);
            m_products[i].m_price = null;
            m_products[i].m_currencyCode = null;
            m_products[i].m_currencyMicros = -1;

            logMsg("[" + i + "] = " + productIDs[i]);
        }

        applyStateFlag(STORE_PRODUCTS_LISTED);
    }

    protected String convertProductID(String productID) {
        return productID;
    }

    protected void retrySetup() {
        logMsg("retrySetup()");

        // When reachable, clearing the flag stops the retries and resumes setup through
        // removeStateFlag. Otherwise the next attempt is scheduled one delay from now.
        if (DCCore.getInstance().getDCReachability().isReachable()) {
            m_retryTime = 0;
            removeStateFlag(STORE_UNREACHABLE);

        } else {
            m_retryTime = System.currentTimeMillis() + STORE_RETRY_DELAY;
        }
    }

    protected abstract void setupIAB();
    protected abstract void queryAllProducts();
    protected abstract void restore();

    protected boolean canPurchase() {
        // Ignores only the prices bit. STORE_UNREACHABLE still makes this false, so purchases are
        // blocked while offline even after billing and products are ready.
        return (m_state & ~STORE_PRODUCT_PRICES_RETRIEVED) == STORE_CANPURCHASE;
    }

    protected boolean isSetupComplete() {
        // Requires an exact match, so the unreachable bit makes setup count as incomplete.
        return m_state == STORE_FULLY_INITIALISED;
    }

    protected void applyStateFlag(int statusFlag) {
        logMsg("DDStore.applyStateFlag(" + statusFlag + ")");

        // Does nothing if every bit of the flag is already set, so repeated calls do not re-enable
        // IAP or push the retry time back.
        if ((m_state & statusFlag) != statusFlag) {
            switch (statusFlag) {
            case STORE_IAB_INITIALISED:
                nativeEnableIAP(true);
                break;

            case STORE_UNREACHABLE:
                nativeEnableIAP(false);
                // Schedules update() to call retrySetup() after the delay. A zero m_retryTime
                // means no retry is pending.
                m_retryTime = System.currentTimeMillis() + STORE_RETRY_DELAY;
                break;
            }

            m_state |= statusFlag;

            // Only the exact state IAB initialised plus products listed, with no prices and not
            // unreachable, starts the price query. Whichever of setupIAB or setupProducts finishes
            // second triggers it, so the two can complete in either order.
            if (m_state == STORE_CANPURCHASE) {
                queryAllProducts();
            }
        }
    }

    protected void removeStateFlag(int statusFlag) {
        logMsg("DDStore.removeStateFlag(" + statusFlag + ")");

        if ((m_state & statusFlag) != 0) {
            switch (statusFlag) {
            case STORE_IAB_INITIALISED:
                nativeEnableIAP(false);
                break;
            }

            m_state &= ~statusFlag;

            // Clearing any flag re-checks what is missing. Without billing, setup starts again;
            // with products listed but no prices, the prices are queried again. This is how
            // clearing STORE_UNREACHABLE resumes setup.
            if ((m_state & STORE_IAB_INITIALISED) == 0) {
                setupIAB();
            }
            else if ((m_state & (STORE_PRODUCTS_LISTED | STORE_PRODUCT_PRICES_RETRIEVED)) == STORE_PRODUCTS_LISTED) {
                // Billing is initialised and products are listed, but their prices have not been retrieved, so query them again
                queryAllProducts();
            }
        }
    }

    /**
     * Only queues the request. nativeValidatePurchase is called later from update().
     */
    protected void doValidatePurchase(String userID, String productID, String transationID, String payload, String token, String currency, int currencyMicros, String customData1, String customData2, boolean restore) {
        ValidateRequest request = new ValidateRequest();
        request.userID = userID;
        request.productID = productID;
        request.transationID = transationID;
        request.payload = payload;
        request.token = token;
        request.currency = currency;
        request.currencyMicros = currencyMicros;
        request.customData1 = customData1;
        request.customData2 = customData2;
        request.restore = restore;

        m_validateRequestQueue.add(request);
    }

    /**
     * Queued like validations and passed to nativePurchaseError from update().
     */
    protected void doPurchaseError(String productID, int errorCode) {
        ErrorRequest request = new ErrorRequest();
        request.productID = productID;
        request.errorCode = errorCode;

        m_errorRequestQueue.add(request);
    }

    protected native void nativeInit();
    protected native void nativeEnableIAP(boolean enableIAP);

    private native void nativeValidatePurchase(String userID, String productID, String transationID, String payload, String token, String currency, int currencyMicros, String customData1, String customData2, boolean restore);
    private native void nativePurchaseError(String productID, int errorCode);

    //----------LOCAL CLASSES----------
    protected class Product {
        public String m_productID;
        public String m_price;
        public String m_currencyCode;
        /**
         * -1 until a price has been retrieved.
         */
        public int m_currencyMicros;
    }

    private class ValidateRequest {
        public String userID;
        public String productID;
        public String transationID;
        public String payload;
        public String token;
        public String currency;
        public int currencyMicros;
        public String customData1;
        public String customData2;
        public boolean restore;
    }

    private class ErrorRequest {
        public String productID;
        public int errorCode;
    }
}
