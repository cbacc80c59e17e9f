package com.garrobex.blelib;

import android.bluetooth.BluetoothDevice;

import app.ble2.NamedList;

/*
 * The devices the scanner found, one entry per address. BleClient hands it to the scan callbacks
 * with every result.
 */
public class BleEventListener {
    private final NamedList devices;

    public BleEventListener(NamedList devices) {
        this.devices = devices;
    }

    public int getDeviceCount() {
        return devices.size();
    }

    // A device found again replaces its earlier entry.
    public void addDevice(BluetoothDevice device) {
        for (int i = 0; i < devices.size(); i++) {
            if (((BluetoothDevice) devices.get(i)).getAddress().equals(device.getAddress())) {
                devices.set(i, device);
                return;
            }
        }
        devices.add(device);
    }

    public void clearDevices() {
        devices.clear();
    }
}
