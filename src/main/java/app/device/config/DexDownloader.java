package app.device.config;

/**
 * One DEX audit download. AppLog starts it (queryStatus) and cancels it (getValue); while it runs,
 * DeviceHandler hands it the bytes the DEX device sends (onDexData). Its own requests go to the
 * device through AppLog.sendData, and its progress goes to the listener.
 */
public class DexDownloader {

    String deviceAddress;
    DexDownloadHandler handler;

    public DexDownloader(String deviceAddress, DexDownloadHandler.StatusListener listener) {
        this.deviceAddress = deviceAddress;
        handler = DexDownloadHandler.getInstance(deviceAddress, null, listener,
                (address, data) -> InstanceHolder.getInstance().sendData(address, data));
    }

    public void start() {
        AppLog.LOG.logf("DexDownloader.start [%s]\n", deviceAddress);
        handler.startDownloadThread();
    }

    public void cancel() {
        AppLog.LOG.logf("DexDownloader.cancel [%s]\n", deviceAddress);
        handler.stopDownload();
    }

    public void onDexData(String address, byte[] data) {
        handler.onDataReceived(data);
    }
}
