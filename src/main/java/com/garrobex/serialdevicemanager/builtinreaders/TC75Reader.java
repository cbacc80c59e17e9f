/*
 * Receives barcode scans for a built-in scanner as broadcasts with one fixed action, on matching
 * device models only, and posts each code with reader type 7. initReader sets ready and registers
 * scanReceiver, and releaseResource unregisters it. The trigger, power and option methods do
 * nothing, so scanning is started outside this class.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import app.device.config.AppLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class TC75Reader extends BuiltInReader {
    TC75Reader(Context context) {
        super(context);
        type = 7;
    }

    @Override
    protected void checkBatteryLevel() {
        AppLog.LOG.print("TC75Reader. checkBatteryLevel NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    @Override
    protected void setConstantTrigger(boolean newMode) {
    }

    @Override
    protected boolean setConfig(String code) {
        return false;
    }

    @Override
    protected String getVersion() {
        return null;
    }

    @Override
    protected int getPower() {
        // Always 0; setPower stores nothing for it to return.
        return 0;
    }

    @Override
    protected String getSerialNumber() {
        return null;
    }

    @Override
    protected String getDeviceName() {
        return null;
    }

    @Override
    protected int getCodeType() {
        // Always 0; setOption does not store the mode.
        return 0;
    }

    @Override
    protected void setOption(int newMode) {

    }

    @Override
    protected int getType() {
        return type;
    }

    @Override
    protected void initReader() {
        context = context;
        // contains matches the text anywhere in Build.MODEL, so any longer model string that
        // includes it also matches.
        if (Build.MODEL.contains("TC75")) {
            ready = true;
            // The overload that takes an export flag is used only from Android 13 on.
            // DataWedge, another app, sends the scans, so the receiver is exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(scanReceiver, new IntentFilter("TC75-barcode-scan"), Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(scanReceiver, new IntentFilter("TC75-barcode-scan"));
            }
        } else {
            ready = false;
            AppLog.LOG.print("TC75Reader  NOT FOUND\n");
        }
    }

    @Override
    protected boolean isReady() {
        return ready;
    }

    @Override
    protected void releaseResource() {
        context.unregisterReceiver(scanReceiver);
    }

    @Override
    protected void setTriggerState(boolean enabled) {
    }

    @Override
    public void setPower(int value) {
    }

    @Override
    protected void setWakeUp(boolean enabled) {
        AppLog.LOG.print("TC75. setWakeUp not implemented\n");
    }

    @Override
    protected void startTriggerScan() {
    }

    @Override
    protected void stopTriggerScan() {
    }

    @Override
    protected void writeEpcTagData(byte[] dataToWrite, byte[] timeToken) {
        AppLog.LOG.print("TC75. writeEPCTagData not implemented\n");
    }

    BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared before any extra is read, so other broadcasts reaching this
            // receiver are ignored.
            if (intent.getAction().equals("TC75-barcode-scan")) {
                AppLog.LOG.print("received TC75 braodcast scan\n");
                // DataWedge may deliver the data under either the legacy or the current extra key
                String code = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.data_string");
                if (code == null) {
                    AppLog.LOG.print("received TC75 braodcast first scan data is null\n");
                    code = intent.getStringExtra("com.symbol.datawedge.data_string");
                    if (code == null) {
                        AppLog.LOG.print("received TC75 braodcast second scan data is null\n");
                        // A scan with neither extra is dropped without posting anything.
                        return;
                    }
                }
                // The code is posted as received, with no trimming or format check.
                postScanData(7, code);
            }
        }
    };

}
