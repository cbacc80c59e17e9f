package app.device.config;

/**
 * Listener para dados DEX (Data Exchange).
 *
 */
public interface DexDataListener
{
    /**
     * Reports one device's DEX result by MAC address, with its state, error text and data.
     */
    void onDexDataResult(String macAddress, DownloadState state, String errorMessage, byte[] data);
}
