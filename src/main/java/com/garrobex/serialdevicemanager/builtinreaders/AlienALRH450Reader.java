/*
 * A reader registered as type 4 whose trigger, scan, battery and write calls only log or do
 * nothing. isReady always returns true, and power and mode are only stored in the base-class
 * fields and returned unchanged.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import app.device.config.AppLog;

import android.content.Context;

public class AlienALRH450Reader extends BuiltInReader {

    AlienALRH450Reader(Context context) {
        super(context);
        // Code 4 is what getType returns and what BuiltInReader.getTypeName resolves to a display
        // name.
        type = 4;
    }

    @Override
    protected void setConstantTrigger(boolean value) {
        AppLog.LOG.logFormat("AlienALRH450 [bBuiltItReady:%B] CModeCommand: %B\n", builtInReady, value);
        if (value) {
            startCModeScan();
        } else {
            stopCModeScan();
        }
    }

    @Override
    protected void checkBatteryLevel() {
        AppLog.LOG.log("AlienALRH450. checkBatteryLevel NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    private void stopCModeScan() {

    }

    private void startCModeScan() {

    }

    @Override
    protected String getDeviceName() {
        // Returns null rather than an empty string, so callers must handle null for the name,
        // version and serial number.
        return null;
    }

    @Override
    protected int getPower() {
        AppLog.LOG.log(" AlienALRH450  getPower NOT IMPLEMENTED FOR THIS SCANNER\n");
        // Returns the last value given to setPower, or 0 if setPower was never called.
        return power;
    }

    @Override
    protected String getVersion() {
        return null;
    }

    @Override
    protected String getSerialNumber() {
        return null;
    }

    @Override
    protected int getCodeType() {
        return mode;
    }

    @Override
    protected int getType() {
        return type;
    }

    @Override
    protected void initReader() {
    }

    @Override
    protected boolean isReady() {
        // Reports ready at once, since initReader does no setup.
        return true;
    }

    @Override
    protected void releaseResource() {

    }

    @Override
    protected void setTriggerState(boolean value) {

    }

    @Override
    public void setPower(int value) {
        this.power = value;
        AppLog.LOG.log(" AlienALRH450  setPower NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    @Override
    protected boolean setConfig(String str) {
        return false;
    }

    @Override
    protected void setOption(int mode) {
        this.mode = mode;
    }

    @Override
    protected void setWakeUp(boolean value) {
        AppLog.LOG.log("AlienALRH450. setWakeUp not implemented\n");
    }

    private void startTriggerInventory() {
    }

    @Override
    protected void startTriggerScan() {
        AppLog.LOG.log(" AlienALRH450  startTriggerScan\n");
        startTriggerInventory();
    }

    @Override
    protected void stopTriggerScan() {
        // Uses the same empty stopCModeScan that setConstantTrigger(false) calls.
        AppLog.LOG.log(" AlienALRH450  stopTriggerScan\n");
        stopCModeScan();
    }

    @Override
    protected void writeEpcTagData(byte[] epc, byte[] data) {
        AppLog.LOG.log("AlienALRH450. writeEPCTagData not implemented\n");
    }

}
