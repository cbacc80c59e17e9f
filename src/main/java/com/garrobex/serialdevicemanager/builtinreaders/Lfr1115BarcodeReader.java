/*
 * Drives a barcode scanner owned by a separate service, talking to it only through broadcasts.
 * Commands go out through Lfr1115ScanUtil, and results come back as "com.rfid.SCAN" intents
 * carrying bytes under "data". initReader registers the scan and battery receivers and sends a
 * close command, and releaseResource unregisters both, so it needs a matching initReader first.
 * iMode gates results: 0 drops them, 1 posts one and then closes the scanner, and 2 posts each one
 * while a Timer sends a scan command every 200 ms. Battery-change broadcasts are forwarded to the
 * Bluetooth SPP handler.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import util.ByteUtil;

import app.device.config.AppLog;
import app.device.config.InstanceHolder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class Lfr1115BarcodeReader extends BuiltInReader {
    /**
     * Created by initReader and nulled by releaseResource. startConstantTriggerScan uses it
     * unchecked, so initReader must run first.
     */
    private Lfr1115ScanUtil scanUtil;

    private Timer timer = null;	// for constant scan
    int 	iMode = 0;				// 0 -idle, 1-trigger, 2-constant
    /**
     * The last "level" extra received, or 0 if the broadcast lacked one.
     */
    int batteryLevel;

    Lfr1115BarcodeReader(Context ctx) {
        super(ctx);
        type = 12;
        AppLog.LOG.printf("LFR1115BarcodeReader.TYPE: %s\n", type);
    }

    @Override
    protected void initReader() {

        AppLog.LOG.print("LFR1115BarcodeReader.initReader\n");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.rfid.SCAN");
        // From API 33 a registration must state whether other apps may reach the receiver. Older
        // versions take no flag. The scan service that sends these is another app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(scanReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        else
            context.registerReceiver(scanReceiver, intentFilter);

// Set up battery level receiver
        IntentFilter batteryIntentFilter = new IntentFilter();
        batteryIntentFilter.addAction("android.intent.action.BATTERY_CHANGED");
        // Battery broadcasts come from the system, so on API 33 and later the receiver is
        // registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(batteryReceiver, batteryIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(batteryReceiver, batteryIntentFilter);

        // A repeated initReader keeps the existing util. The close broadcast puts the service in
        // its closed state before any scan starts.
        if(scanUtil == null) {
            scanUtil = new Lfr1115ScanUtil(context);
            scanUtil.closeScan();
            builtInReady = true;
        }
        ready =  true;
    }

    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] barocde =intent.getByteArrayExtra("data");
            // Broadcasts without a "data" byte array are ignored entirely.
            if(barocde != null) {
                String sScannedData = ByteUtil.bytesToString(barocde,barocde.length);
                AppLog.LOG.printf("LFR1115BarcodeReader receiver.[iMode=%d]:%s\n", iMode, sScannedData);
                if(iMode > 0)	{	// constant or trigger
                    postScanData(type, sScannedData);
                }
                // After one result in trigger mode, the reader closes the scanner and returns to
                // idle, so further broadcasts are dropped.
                if(iMode == 1)	{	// trigger, one scan
                    AppLog.LOG.print("LFR1115BarcodeReader receiver.killService after SingleMode\n");
                    Lfr1115ScanUtil s = getScanUtil(Lfr1115BarcodeReader.this);
                    if(s != null)
                        s.closeScan();
                    iMode = 0;
                }
            }
        }
    };

    /**
     * Static accessor that lets the receiver read the outer instance's current scanUtil, which may
     * already be null after release.
     */
    private static Lfr1115ScanUtil getScanUtil(Lfr1115BarcodeReader lfr1115BarcodeReader) {
        return lfr1115BarcodeReader.scanUtil;
    }

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            batteryLevel = intent.getIntExtra("level", 0);
            AppLog.LOG.printf("LFR1115BarcodeReader batteryReceiver level = %s\n", batteryLevel);
            // Each battery change is passed on with a fixed label to the SPP handler held by
            // InstanceHolder.
            InstanceHolder.getInstance().getBluetoothSppHandler().onBatteryLevel("LFR1115 Battery ", batteryLevel);
        }
    };

    @Override
    protected void writeEpcTagData(byte[] rawData, byte[] barcodeIdentifier) {

    }

    @Override
    protected void releaseResource() {
        AppLog.LOG.print("LFR1115BarcodeReader.releaseReaderResource\n");
        // Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this requires a prior initReader.
        context.unregisterReceiver(scanReceiver);
        context.unregisterReceiver(batteryReceiver);
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        if(scanUtil != null) {
            scanUtil.closeScan();
            scanUtil = null;
        }
    }

    @Override
    public void setPower(int power) {
    }

    @Override
    protected boolean isReady() {
        return ready;
    }

    @Override
    protected void setConstantTrigger(boolean bState) {

        AppLog.LOG.printf("LFR1115BarcodeReader [bBuiltItReady:%B] CModeCommand: %B\n",builtInReady, bState);

        if (bState) { // start constant scan
            startConstantTriggerScan();
        } else { // stop constant scan
            stopTriggerScan();
        }
            AppLog.LOG.printf("LFR1115BarcodeReader.CModeCommand.end. iMode:%d\n", iMode);
    }

    @Override
    protected void checkBatteryLevel() {
    }

    protected void startConstantTriggerScan() {
        AppLog.LOG.print("LFR1115BarcodeReader.startConstantTriggerScan\n");
        // Only acts when no timer exists. The init and mode broadcasts go out at once, and the
        // timer is created 50 ms later.
        if (timer == null) {
            scanUtil.initScan();
            scanUtil.setScanMode(0);
            iMode = 2;
            // The delayed task checks again: if stopTriggerScan ran within the 50 ms (iMode is 0)
            // or a timer already exists, it does not schedule one. A quick start followed by stop
            // therefore leaves no timer.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppLog.LOG.printf("LFR1115BarcodeReader.startConstantTriggerScan.postDelayed.run() [mode: %d]\n", iMode);
                    if (iMode != 2 || timer != null)
                        return;
                    timer = new Timer();
                    // The first scan command goes out 100 ms after the delayed task runs, about
                    // 150 ms after the call, and then every 200 ms.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if(scanUtil != null)
                                scanUtil.sendScanCommand();
                        }
                    }, 100, 200);
                }
            }, 50);

        }
    }

    @Override
    protected void startTriggerScan() {
        AppLog.LOG.print("LFR1115BarcodeReader.startTriggerScan\n");
        if (scanUtil != null) {
            scanUtil.initScan();
            scanUtil.setScanMode(0);
            iMode = 1;
            // Sends a single scan command 50 ms after the init and mode broadcasts, and the
            // receiver then handles the one result.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scanUtil != null)
                        scanUtil.sendScanCommand();
                }
            }, 50);
        }
    }

    @Override
    protected void stopTriggerScan() {
        AppLog.LOG.print("LFR1115BarcodeReader.stopTriggerScan\n");
        // Clearing the timer allows a later restart, and iMode 0 also stops a pending delayed
        // start from creating one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if(scanUtil != null) {
            scanUtil.closeScan();
        }
        iMode = 0;
    }
    @Override
    protected boolean setConfig(String sFilter) {
        return false;
    }

    @Override
    protected void setTriggerState(boolean bEnable) {

    }

    @Override
    protected void setOption(int type) {

    }

    @Override
    protected void setWakeUp(boolean bMode) {

    }

    @Override
    protected String getVersion() {
        return null;
    }

    @Override
    protected int getPower() {
        return 0;
    }

    @Override
    protected String getDeviceName() {
        return null;
    }

    @Override
    protected String getSerialNumber() {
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


}
