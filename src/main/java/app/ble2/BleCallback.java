/*
 * Declares the events a BLE client reports back, mostly per device address: connection state as an
 * int with the device name, found services as a raw ArrayList, received bytes per characteristic
 * UUID, write, read and command results, and argument-free lifecycle signals.
 */
package app.ble2;

import com.garrobex.blelib.BleCommandResult;

import java.util.ArrayList;

public interface BleCallback {
    public void onServicesFound(String address, int status, ArrayList list);
    public void onStateChanged(String address, String name, int state);
    public void onNotification(String address, String uuid);
    public void onDataReceived(String address, String uuid, byte[] data);
    public void onWriteResult(String address, int result, String uuid);
    public void onCharacteristicRead(String address, int result, String uuid);
    public void onReady();
    public void onServicesDiscovered(String address, ArrayList list);
    public void onStarted();
    public void onDisconnected();
    public void onCommandResult(String address, int resultCode, BleCommandResult result);
}
