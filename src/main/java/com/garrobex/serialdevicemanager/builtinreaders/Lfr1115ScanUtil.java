/*
 * Sends one-way broadcasts that command the scan service: open, set mode, request a scan and
 * close. No reply is read here, because results arrive separately as "com.rfid.SCAN" broadcasts
 * that Lfr1115BarcodeReader listens for. Each method builds a fresh implicit Intent that carries
 * only an action.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import app.device.config.AppLog;

import android.content.Context;
import android.content.Intent;

public class Lfr1115ScanUtil {
    /**
     * Used only to send broadcasts.
     */
    private Context context;

    Lfr1115ScanUtil(Context context) {
        this.context = context;
    }

    public void closeScan() {
        Intent intent = new Intent();
        intent.setAction("com.rfid.CLOSE_SCAN");
        AppLog.LOG.printf("LFR1115ScanUtil.sendBroadcast: %s\n", "com.rfid.CLOSE_SCAN");
        context.sendBroadcast(intent);
    }

    public void initScan() {
        Intent intent = new Intent();
        intent.setAction("com.rfid.SCAN_INIT");
        AppLog.LOG.printf("LFR1115ScanUtil.sendBroadcast: %s\n", "com.rfid.SCAN_INIT");
        context.sendBroadcast(intent);
    }

    public void sendScanCommand() {
        Intent intent = new Intent();
        intent.setAction("com.rfid.SCAN_CMD");
        AppLog.LOG.printf("LFR1115ScanUtil.sendBroadcast: %s\n", "com.rfid.SCAN_CMD");
        context.sendBroadcast(intent);
    }

    public void setScanMode(int mode) {
        Intent intent = new Intent();
        intent.setAction("com.rfid.SET_SCAN_MODE");
        // The mode travels as the int extra "mode", and Lfr1115BarcodeReader always passes 0.
        intent.putExtra("mode", mode);
        AppLog.LOG.printf("LFR1115ScanUtil.sendBroadcast: %s mode: %d\n", "com.rfid.SET_SCAN_MODE", mode);
        context.sendBroadcast(intent);
    }
}
