/*
 * Creates one BleClient, backed by a BleEventListener over an empty NamedList, at class
 * initialisation and returns it from getManager.
 */
package com.garrobex.blelib;

import app.ble2.NamedList;

/*
 * Holds the single BleClient instance.
 */
public abstract class BleManagerHolder {
    private static BleClient manager=createManager();

    public static BleClient getManager() {
        return manager;
    }

    private static BleClient createManager() {
        BleEventListener ad = new BleEventListener(new NamedList());
        BleClient mgr = new BleClient(ad);
        return mgr;
    }
}
