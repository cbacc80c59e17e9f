/*
 * Mutable record for one registered Bluetooth device, which package code updates through its
 * setters as the device is found and connected. It can also own a PacketParseThread that passes
 * parsed packets to a listener. That thread is started by startParsingThread and stopped by
 * stopParsingThread.
 */
package com.garrobex.serialdevicemanager.bluetoothspp;

import spp.BluetoothConnection;
import app.device.config.AppLog;
import rfid.scanner.ScannerHandler;

/**
 * Contains details about registered BT devices.
 */
public class BtDevice {
    private String address;
    private String serialNumber;
    private BluetoothConnection connection;
    private String name;
    private int deviceType;
    private PacketParseThread parseThread;
    private ScannerHandler scanner;
    private int flags;
    private int connectionState;

    BtDevice(String address, String name, String serialNumber, int deviceType, int flags) {
        this.address = address;
        this.name = name;
        this.serialNumber = serialNumber;
        this.deviceType = deviceType;
        // A new device always starts in connection state 0; all other fields except connection,
        // scanner and parse thread come from the caller.
        this.connectionState = 0;
        this.flags = flags;
        AppLog.LOG.logf("BluetoothService.BtDevice: Created new device: Address:%s name:%s dev_type=%d\n",
                address, name, deviceType);
    }

    public String getAddress() {
        return address;
    }

    String getSerialNumber() {
        return serialNumber;
    }

    BluetoothConnection getConnection() {
        return connection;
    }

    int getConnectionState() {
        return connectionState;
    }

    int getDeviceType() {
        return deviceType;
    }

    String getName() {
        return name;
    }

    PacketParseThread getParseThread() {
        return parseThread;
    }

    ScannerHandler getScanner() {
        return scanner;
    }

    int getFlags() {
        return flags;
    }

    void setAddress(String address) {
        this.address = address;
    }

    void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    void setFlags(int flags) {
        this.flags = flags;
    }

    void setConnection(BluetoothConnection connection) {
        this.connection = connection;
    }

    void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    void setName(String name) {
        this.name = name;
    }

    void setScanner(ScannerHandler scanner) {
        this.scanner = scanner;
    }

    /**
     * Synchronized on this device. Each call creates and starts a new thread and overwrites the
     * reference to any earlier one, so an earlier thread keeps running unless stopParsingThread
     * ran first.
     */
    public synchronized void startParsingThread(ScannerHandler scanner, PacketParseThread.PacketListener listener) {
        AppLog.LOG.logf("BluetoothService.BtDevice: startParsingThread [%s]\n", address);
        parseThread = new PacketParseThread(scanner, listener);
        // Daemon, so a parser that is still running does not keep the JVM from exiting.
        parseThread.setDaemon(true);
        parseThread.start();
    }

    /**
     * cancel blocks until the parse loop has ended, if the thread had started. Clearing the
     * reference afterwards makes a second call do nothing.
     */
    void stopParsingThread() {
        if (parseThread != null) {
            AppLog.LOG.logf("BluetoothService.BtDevice: stopParsingThread [%s]\n", address);
            parseThread.cancel();
            parseThread = null;
        }
    }

    @Override
    public String toString() {
        return address;
    }
}
