package com.garrobex.blelib;

import app.ble2.NamedList;

/*
 * The connections of BLEService, one per device, found by address (a BLEConnection's toString).
 */
class DeviceList {
    private final NamedList connections;

    DeviceList(NamedList connections) {
        this.connections = connections;
    }

    BLEConnection find(String address) {
        return (BLEConnection) connections.findByName(address);
    }

    BLEConnection get(int index) {
        return (BLEConnection) connections.get(index);
    }

    int size() {
        return connections.size();
    }

    boolean add(BLEConnection connection) {
        return connections.add(connection);
    }

    // Takes the connection of this address out of the list; it is not closed here.
    void remove(String address) {
        BLEConnection connection = find(address);
        if (connection != null) connections.remove(connection);
    }

    void clear() {
        connections.clear();
    }
}
