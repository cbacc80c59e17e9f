package app.device.config;

/**
 * Modelo de dados para registro de dispositivo.
 *
 */
public class DeviceRecord {

    //region ==================== Campos ====================
    /** Nome do dispositivo */
    public String name = "";
    /** Nonzero while a BlueSnap remote-link setup waits to run */
    public int setupPending = 0;
    /** Remote address the BlueSnap links to */
    public String remoteAddress = "";
    /** PIN of the remote link */
    public String pin = "";
    /** Connect to the remote automatically */
    public boolean autoConnect = false;
    /** Authenticate the remote link */
    public boolean authentication = false;
    //endregion

    DeviceRecord() {}
}
