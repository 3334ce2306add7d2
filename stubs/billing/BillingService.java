package billing;

/**
 * Stand-in for the app store's billing service (Google Play in-app billing), which is not served
 * here and is not rebuilt. No purchase is ever paid for real: a purchase answers unpaid unless a
 * test's own call to setPaidForTest(true) has set it paid.
 */
public final class BillingService {

    private static boolean paid = false;

    private BillingService() {
    }

    /**
     * Only tests call this.
     */
    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }

    /**
     * Buys one unit of productId and answers whether it was paid.
     */
    public static boolean purchase(String productId) {
        return paid;
    }
}
