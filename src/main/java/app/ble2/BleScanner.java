/*
 * Declares a scanner that holds ScanCallback2 listeners, turns scanning on or off, and reports
 * scanning, connected and ready state; isScanTimedOut takes the caller's current elapsed time.
 */
package app.ble2;

public interface BleScanner {

    public void addScanCallback(ScanCallback2 callback);
    public void removeScanCallback(ScanCallback2 callback);

    public boolean isScanning();
    public boolean isConnected();
    public boolean isReady();
    public boolean isScanTimedOut(long elapsedTimeNow);
    public void setScanEnabled(boolean enable);
}
