/*
 * Declares scan listener events: each scanned ScanResult, a connected device with its RSSI, an
 * error code with message, and cancellation.
 */
package app.ble2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

public interface BleScanCallback {

    public void onDeviceScanned(ScanResult result);
    public void onDeviceConnected(BluetoothDevice device, int rssi);
    public void onErrorCode(int errorCode, String message);
    public void onCancelled();
}
