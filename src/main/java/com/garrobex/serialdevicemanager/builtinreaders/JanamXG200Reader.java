/*
 * Drives the barcode scanner built into XG200 models through the ScanManager SDK and turns each
 * decode broadcast into scan data. initReader creates the ScanManager, registers
 * JanamXG200ScanReceiver for the scanner's result broadcast, disables the trigger and pushes a
 * fixed set of scanner settings. The trigger methods then switch trigger mode, trigger enable and
 * trigger-on together. On each broadcast the receiver fetches the latest result into the shared
 * static DecodeResult and posts it under type 13 unless it reads read_fail. releaseResource
 * unregisters the receiver and restores the result type saved during setup; the trigger methods
 * need scanManager, which exists only between initReader and releaseResource.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import app.device.config.AppLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import device.common.DecodeResult;
import device.common.ScanConst;
import device.sdk.ScanManager;

import java.lang.reflect.Field;

public class JanamXG200Reader extends BuiltInReader
{
    /**
     * Null until initReader runs on an XG200 model, and null again after releaseResource; the
     * trigger and settings methods dereference it without a check.
     */
    protected ScanManager scanManager = null;
    JanamXG200ScanReceiver resultReceiver = null;
    boolean triggerOn = false;
    /**
     * Static, so one result object is shared by all instances and replaced on each initReader; the
     * receiver reads it back through getDecodeResult.
     */
    private static DecodeResult decodeResult;
    static DecodeResult getDecodeResult()
    {
        return decodeResult;
    }

    /**
     * Read from the scanner in applyScannerSettings before anything there changes it, and written
     * back by releaseResource.
     */
    private int resultType = 2;

    JanamXG200Reader(Context context) {
        super(context);
        type = 13;
    }

    /**
     * Each setting is read first and written only when it differs from the wanted value.
     */
    protected void applyScannerSettings()
    {
        resultType = scanManager.aDecodeGetResultType();
        // Trigger settings
        if (scanManager.aDecodeGetTriggerMode() != 0)
            scanManager.aDecodeSetTriggerMode(0);

        // Result type settings...
        if (scanManager.aDecodeGetResultType() != 0)
            scanManager.aDecodeSetResultType(0);

        // Decoding must be enabled
        if (scanManager.aDecodeGetDecodeEnable() != 1)
            scanManager.aDecodeSetDecodeEnable(1);

        // Walks every public field of ScanConst.SymbologyID by reflection and reads each as an int
        // symbology id.
        Field[] fields = ScanConst.SymbologyID.class.getFields();
        for (Field field : fields) {
            int symbologyID = -1;
            try {
                symbologyID = field.getInt(field);
                int enable = 0;

                // Id 0 is skipped, the six listed ids are switched on, 69 is left as the scanner
                // has it, and every other id is switched off because enable stays 0.
                switch (symbologyID)
                {
                    case 0:
                        continue;
                    case 13:
                    case 33:
                    case 49:
                    case 56:
                    case 57:
                    case 58:
                        enable = 1;
                        break;
                    case 69:
                        enable = -1;
                        break;
                }

                if (enable == -1)
                    continue;
                int enabled = scanManager.aDecodeSymGetEnable(symbologyID);
                if(enabled != enable)
                {
                    // set only if they are different
                    scanManager.aDecodeSymSetEnable(symbologyID, enable);
                }
            }
            catch (IllegalAccessException e) {}
        }

        // Audio beep setting must be enabled in order to scanner beep sound.
        if (scanManager.aDecodeGetBeepEnable() != 1)
            scanManager.aDecodeSetBeepEnable(1);

        // Led setting must be enabled in order to the scanner LED ON.
        if (scanManager.aDecodeGetLedEnable() != 1)
            scanManager.aDecodeSetLedEnable(1);

        // Vibrator setting must be enabled in order to the scanner vibration ON
        if (scanManager.aDecodeGetVibratorEnable() != 1)
            scanManager.aDecodeSetVibratorEnable(1);

        if (scanManager.aDecodeGetVibratorSuccessInterval() != 250)
            scanManager.aDecodeSetVibratorSuccessInterval(250);

        if (scanManager.aDecodeGetVibratorFailInterval() != 0)
            scanManager.aDecodeSetVibratorFailInterval(0);

        if (scanManager.aDecodeGetAimOn() != 1)
            scanManager.aDecodeSetAimOn(1);

        if (scanManager.aDecodeGetIllumOn() != 0)
            scanManager.aDecodeSetIllumOn(0);
    }


    /**
     * Mode 2 with the trigger enabled and on starts continuous scanning; setConstantTrigger(false)
     * undoes it through stopTriggerScan.
     */
    protected void startConstantTriggerScan()
    {
        AppLog.LOG.print("JanamXG200Reader.startConstantTriggerScan\n");
        scanManager.aDecodeSetTriggerMode(2);
        setTriggerEnabled(true);
        setTriggerOn(true);
    }


    protected void setTriggerOn(boolean on)
    {
        scanManager.aDecodeSetTriggerOn(on ? 1 : 0);
    }

    @Override
    protected void setConstantTrigger(boolean CModeCmd)
    {
        AppLog.LOG.printf("JanamXG200Reader [bBuiltItReady:%B] CModeCommand: %B\n", builtInReady, CModeCmd);
        if (CModeCmd)
            startConstantTriggerScan();
        else
            stopTriggerScan();
    }
    @Override
    protected void checkBatteryLevel() {
        AppLog.LOG.print("JanamXG200Reader. checkBatteryLevel NOT IMPLEMENTED FOR THIS SCANNER\n");
        return;
    }

    /**
     * Returns null, which BuiltInReaderManager.getReaderVersion passes on because the slot is not
     * null; the other info getters below likewise return null or 0.
     */
    @Override
    protected String getVersion() {
        return null;
    }

    @Override
    protected int getPower() {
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
        return 0;
    }

    @Override
    protected int getType() {
            return type;
    }

    /**
     * The model test repeats the manager's, so on any other model the reader stays not ready and
     * scanManager stays null.
     */
    @Override
    protected void initReader() {
        AppLog.LOG.print("JanamXG200Reader.initReader\n");
        if (android.os.Build.MODEL.contains("XG200")){
            scanManager = new ScanManager();
            resultReceiver = new JanamXG200ScanReceiver();
            decodeResult = new DecodeResult();

            if (scanManager != null) {
                // From Android 13 a runtime receiver must declare whether it is exported. The
                // results come from the scanner service, another app, so it is exported there.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(resultReceiver, new IntentFilter("device.common.USERMSG"), Context.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver(resultReceiver, new IntentFilter("device.common.USERMSG"));
                }
                // The trigger stays disabled after setup until startTriggerScan or
                // startConstantTriggerScan enables it.
                setTriggerEnabled(false);
                applyScannerSettings();
                ready = true;
                builtInReady = true;
            }

        }

    }

    @Override
    protected boolean isReady()
    {
        return ready;
    }

    @Override
    protected void releaseResource()
    {
        AppLog.LOG.print("JanamXG200Reader.releaseReaderResource\n");
        // An IllegalArgumentException from a receiver that is not registered is swallowed, so the
        // rest of the release still runs.
        try {
            context.unregisterReceiver(resultReceiver);
        }
        catch (IllegalArgumentException exc)
        {

        }
        resultReceiver = null;

        if (scanManager != null)
        {
            // Restores the result type saved by applyScannerSettings; ready is not cleared here,
            // so isReady stays true after release.
            scanManager.aDecodeSetResultType(resultType);
        }
        scanManager = null;
    }
    @Override
    protected void setTriggerState(boolean active)
    {

    }
    @Override
    public void setPower(int parameter)
    {

    }
    @Override
    protected boolean setConfig(String cfg)
    {
        return false;
    }
    @Override
    protected void setOption(int option)
    {

    }
    @Override
    protected void setWakeUp(boolean active)
    {

    }

    /**
     * Trigger mode 0 with the trigger enabled and on; this method and stopTriggerScan throw
     * NullPointerException if scanManager is null.
     */
    @Override
    protected void startTriggerScan()
    {
        AppLog.LOG.print("JanamXG200Reader.startTriggerScan\n");
        scanManager.aDecodeSetTriggerMode(0);
        setTriggerEnabled(true);
        setTriggerOn(true);
    }

    @Override
    protected void stopTriggerScan()
    {
        AppLog.LOG.print("JanamXG200Reader.stopTriggerScan\n");
        scanManager.aDecodeSetTriggerMode(0);
        setTriggerEnabled(false);
        setTriggerOn(false);
    }

    @Override
    protected void writeEpcTagData(byte[] EPCId, byte[] tagData)
    {

    }


    /**
     * triggerOn records the requested state even when no write is needed; the SDK trigger-enable
     * value 1 counts as enabled and any other value as disabled.
     */
    protected void setTriggerEnabled(boolean enable)
    {
        boolean enabled = false;
        triggerOn = enable;

        if (scanManager.aDecodeGetTriggerEnable() != 1)
            enabled = false;
        else
            enabled = true;
        if (enabled != enable)
            scanManager.aDecodeSetTriggerEnable(enable ? 1 : 0);
    }

    /**
     * Inner class, so it reaches the enclosing reader's scanManager; it ignores the intent's
     * contents and pulls the result from the SDK instead.
     */
    class JanamXG200ScanReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (scanManager != null)
            {
                try {
                    scanManager.aDecodeGetResult(getDecodeResult());
                    String data = getDecodeResult().toString();
                    AppLog.LOG.printf("JanamXG200Reader ScanResultReceiver.onReceive[BarType: %s]: %s \n", getDecodeResult().symName, data);
                    // A result whose text equals read_fail in any letter case is dropped; the 13
                    // passed on matches this reader's type.
                    if(!data.equalsIgnoreCase("read_fail")) {
                        postScanData(13, data);
                    }
                } catch (Exception e) {
                    // Any exception while fetching or posting is printed and swallowed, so it does
                    // not propagate out of onReceive.
                    e.printStackTrace();
                }
            }
        }
    }
}
