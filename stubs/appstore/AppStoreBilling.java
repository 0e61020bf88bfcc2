package appstore;

/**
 * Stand-in for the app store's in-app billing service (the store app that sells the credit
 * products and returns a purchase token). No store is reachable here, so every purchase attempt
 * answers "not purchased" (the user cancelled). Only a test's own call to setNextPurchase makes
 * the next attempt for that product return a purchase; no start, setting or app class calls it.
 */
public final class AppStoreBilling {

    public static final class Purchase {
        public final String productId;
        public final String purchaseToken;

        Purchase(String productId, String purchaseToken) {
            this.productId = productId;
            this.purchaseToken = purchaseToken;
        }
    }

    private static String nextProductId;
    private static String nextPurchaseToken;

    private AppStoreBilling() {
    }

    /**
     * For tests only: the next purchase attempt of productId succeeds with this token.
     */
    public static synchronized void setNextPurchase(String productId, String purchaseToken) {
        nextProductId = productId;
        nextPurchaseToken = purchaseToken;
    }

    /**
     * Buys the product. Returns the purchase, or null when it was not purchased (cancelled).
     */
    public static synchronized Purchase purchase(String productId) {
        if (nextProductId == null || !nextProductId.equals(productId)) {
            return null;
        }
        Purchase purchase = new Purchase(nextProductId, nextPurchaseToken);
        nextProductId = null;
        nextPurchaseToken = null;
        return purchase;
    }
}
