/*
 * Listener type that BleScanner registers: scan results and found devices arrive with a
 * BleEventListener receiver, errors as a string code, plus a stop signal.
 */
package app.ble2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.garrobex.blelib.BleEventListener;

public interface ScanCallback2 {

    public void onScanResult(ScanResult result, BleEventListener receiver);

    public void onDeviceFound(BluetoothDevice device, int rssi, BleEventListener receiver);
    public void onScanError(String errorCode);

    public void onScanStopped();
}
