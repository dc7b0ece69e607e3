package com.android.vending.billing;

// Stand-in for the platform's in-app billing service: no store is reached, and every purchase is answered unpaid unless a test turns paying on.
public class MarketBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    private static boolean pays;

    /** For tests only: makes the service pay (or stop paying) every purchase. */
    public static void setPaysForTests(boolean paying) {
        pays = paying;
    }

    public static boolean isBillingSupported() {
        return pays;
    }

    /**
     * Product and quantity are ignored here and only the test switch decides the answer, unlike
     * the store's billing, which bills the product named.
     */
    public static int requestPurchase(String productId, int quantity) {
        return pays ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }
}
