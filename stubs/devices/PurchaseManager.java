package devices;

/**
 * Stand-in for the app-store purchase service that the device settings screen reaches through
 * devices.PurchaseManager (its "purchase scanner" button): the first commit lacks it and no store
 * can be reached here. It holds no purchase, so it answers unpaid; only a test's own call to
 * setPurchasedForTest changes that.
 */
public class PurchaseManager {

    private static PurchaseManager instance;

    private boolean purchased = false;

    private PurchaseManager() {
    }

    public static synchronized PurchaseManager getInstance() {
        if (instance == null) {
            instance = new PurchaseManager();
        }
        return instance;
    }

    /** Whether the scanner licence was bought: false unless a test set it. */
    public boolean isPurchased() {
        return purchased;
    }

    /** For tests only: the app itself never calls it. */
    public void setPurchasedForTest(boolean purchased) {
        this.purchased = purchased;
    }
}
