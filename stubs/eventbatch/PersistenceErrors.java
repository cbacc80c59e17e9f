package eventbatch;

import com.bravemex.core.BraveMex;

/**
 * Stand-in for two pieces of the telemetry SDK (the SDK core is not served) that the bundled
 * parts both call PersistenceErrors: the network state NetworkMonitor keeps (connected or not,
 * the network type, the preferred type from the options) and the persistence error.
 */
public class PersistenceErrors {
    private final BraveMex.NetworkType preferredNetworkType;
    private volatile boolean connected;
    private volatile BraveMex.NetworkType networkType;

    public PersistenceErrors(BraveMex.NetworkType preferredNetworkType) {
        this.preferredNetworkType = preferredNetworkType;
    }

    public static class PersistenceException extends Exception {
        public PersistenceException(String message) {
            super(message);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(Boolean connected) {
        this.connected = connected;
    }

    public BraveMex.NetworkType getPreferredNetworkType() {
        return preferredNetworkType;
    }

    public BraveMex.NetworkType getNetworkType() {
        return networkType;
    }

    public void setNetworkType(BraveMex.NetworkType networkType) {
        this.networkType = networkType;
    }
}
