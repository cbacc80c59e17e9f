package com.garrobex.blelib;

import java.util.ArrayList;

import protocol.BleResponseParser;

/*
 * What BleClient keeps of one connected device: its name, its connection state, the step of the
 * TruConnect BLE-name lookup and the bus mode the device last reported.
 */
class BleDeviceState {
    private String address;
    private String name;
    // connection state as the service reports it (the list holds devices at 3)
    private int state = 0;
    // BLE-name lookup step: 0 none, 1..5 running
    private int status = 0;
    // TruConnect mode characteristic: 1 stream, 3 remote command; 0 not yet seen
    private int mode = 0;
    private ArrayList characteristics;
    // replies of the device in command mode, collected until they parse
    BleResponseParser parser = new BleResponseParser();

    BleDeviceState(String address, String name) {
        this.address = address;
        this.name = name;
    }

    String getAddress() { return address; }
    String getName() { return name; }
    void setName(String name) { this.name = name; }

    void setState(int state) { this.state = state; }

    // Connected (state 3).
    boolean isActive() { return state == 3; }

    int getStatus() { return status; }
    void setStatus(int status) { this.status = status; }

    // The first byte of the mode characteristic is the mode the device is in.
    void setLastByte(byte value) { mode = value; }
    int getMode() { return mode; }

    void setCharacteristics(ArrayList characteristics) { this.characteristics = characteristics; }
}
