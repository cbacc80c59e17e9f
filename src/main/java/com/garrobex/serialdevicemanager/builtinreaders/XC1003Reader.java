/*
 * Keeps reader settings in fields inherited from BuiltInReader: setPower and setOption store
 * values that getPower and getCodeType return unchanged. setConstantTrigger sends true to
 * startScanning and false to stopTriggerScan, and both have empty bodies here, so either call only
 * logs.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import app.device.config.AppLog;

import android.content.Context;

/**
 * Reader type 3. initReader, releaseResource and the trigger methods are empty, so nothing in this
 * class sets ready or starts a scan.
 */
public class XC1003Reader extends BuiltInReader {
    /**
     * Returned by getVersion; it starts empty rather than null.
     */
    String lastScanData = "";

    XC1003Reader(Context context) {
        super(context);
        type = 3;
    }

    @Override
    protected void checkBatteryLevel() {
        AppLog.LOG.print("XC1003Reader. checkBatteryLevel NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    @Override
    protected void setConstantTrigger(boolean newMode) {
        // builtInReady is only logged; nothing in this class sets it.
        AppLog.LOG.printf("XC1003Reader [bBuiltItReady:%B] CModeCommand: %B\n", builtInReady, newMode);
        if(newMode){
            startScanning();
        } else {
            stopTriggerScan();
        }
    }

    @Override
    protected boolean setConfig(String code) {
        return false;
    }

    @Override
    protected String getVersion() {
        // Nothing in this class assigns lastScanData, so this returns the empty string unless
        // other code changes the field.
        return lastScanData;
    }

    @Override
    protected int getPower() {
        AppLog.LOG.print(" XC1003Reader  getPower NOT IMPLEMENTED FOR THIS SCANNER\n");
        // Returns the value last stored by setPower; nothing is read from the hardware.
        return power;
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
        return mode;
    }

    @Override
    protected void setOption(int newMode) {
        mode = newMode;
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
        return ready;
    }

    @Override
    protected void releaseResource() {
    }

    @Override
    protected void setTriggerState(boolean enabled) {
        AppLog.LOG.printf("XC1003Reader setConstantRead: %B\n", enabled);
    }

    @Override
    public void setPower(int value) {
        power = value;
        AppLog.LOG.print(" XC1003Reader  setPower NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    @Override
    protected void setWakeUp(boolean enabled) {
        AppLog.LOG.print("XC1003Reader. setWakeUp not implemented\n");
    }

    @Override
    protected void startTriggerScan() {
    }

    @Override
    protected void stopTriggerScan() {
    }

    @Override
    protected void writeEpcTagData(byte[] dataToWrite, byte[] timeToken) {
        AppLog.LOG.print("XC1003Reader. writeEPCTagData not implemented\n");
    }

    /**
     * Called by setConstantTrigger(true); its body is empty, so enabling continuous mode has no
     * effect beyond the log line.
     */
    protected void startScanning() {

    }

}
