package devices;

/**
 * Stand-in for the app-store purchase service that the device settings screen reaches through
 * devices.PurchaseManager (its "purchase scanner" button): the first commit lacks it and no store
 * can be reached here. It holds no purchase.
 */
public class PurchaseManager {

    private static PurchaseManager instance;

    private PurchaseManager() {
    }

    public static synchronized PurchaseManager getInstance() {
        if (instance == null) {
            instance = new PurchaseManager();
        }
        return instance;
    }
}
