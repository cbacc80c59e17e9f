/*
 * Drives a built-in barcode scanner through a ScanThread, which reports each result to a Handler
 * as message 1001 with the text under "data". iMode decides what reaches postScanData: 0 drops
 * results, 1 forwards one result and then goes idle, and 2 forwards every result while a Timer
 * calls scan() every 200 ms. initReader must succeed before any scan call, because every scan path
 * tests scanThread for null first. stopTriggerScan cancels the timer, stops the thread's scan and
 * resets iMode, and releaseResource also interrupts the thread.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import scanner.ScanThread;

import app.device.config.AppLog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

/**
 *  LFR1102 built-in barcode scanner reader
 */

public class Lfr1102BarcodeReader extends BuiltInReader {
    /**
     * Stays null if initReader fails or has not run, and the scan methods then do nothing.
     */
    private ScanThread scanThread = null;

    /**
     * Non-null only while constant scanning runs, so startConstantTriggerScan uses it as a guard
     * against scheduling a second timer.
     */
    private Timer timer = null;	// for constant scan
    int 	iMode = 0;				// 0 -idle, 1-trigger, 2-constant

    Lfr1102BarcodeReader(Context ctx) {
        super(ctx);
        type = 10;
        AppLog.LOG.printf("LFR1102BarcodeReader.TYPE: %s\n", type);
    }

    /**
     * Built with the no-argument Handler constructor, so messages are handled on the Looper of the
     * thread that constructs this reader.
     */
    private Handler handler = new Handler()	{
        @Override
        public void handleMessage(Message msg)	{
            if(msg.what == 1001) {			// scanned data from the scan thread
                String sScannedData;
                Bundle data = msg.getData();
                sScannedData = data.getString("data");
                AppLog.LOG.printf("LFR1102BarcodeReader mHandler:[iMode:%d]:%s\n", iMode,sScannedData);
                // Results that arrive while idle, for example after stopTriggerScan, are only
                // logged.
                if(iMode > 0)	{	// constant or trigger
                    postScanData(type, sScannedData);
                }
                // In trigger mode only the first result is forwarded, and later ones are dropped
                // until the next startTriggerScan.
                if(iMode == 1)	{	// trigger, one scan
                    iMode = 0;
                }
            }
        }
    };

    @Override
    protected void writeEpcTagData(byte[] rawData, byte[] barcodeIdentifier) {

    }

    @Override
    protected void initReader() {

        AppLog.LOG.print("LFR1102BarcodeReader.initReader\n");
        try {
            // If construction throws, ready stays false and scanThread stays null, so later scan
            // calls become no-ops.
            scanThread = new ScanThread(handler);
        }
        catch (Exception e)	{
            AppLog.LOG.printf("LFR1102BarcodeReader.initReader.error: %s\n", e.getMessage());
            return;
        }
        // The thread starts only after construction succeeds, and the ready flags are set only
        // after it has started.
        scanThread.start();
        ready =  true;
        builtInReady 	= true;
    }

    @Override
    protected void releaseResource() {
        AppLog.LOG.print("LFR1102BarcodeReader.releaseReaderResource\n");
        // Cancelling the timer prevents further scan() calls against a thread that is being
        // stopped.
        if(timer != null)
            timer.cancel();
        if(scanThread != null) {
            scanThread.interrupt();
            scanThread.stopScan();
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

        AppLog.LOG.printf("LFR1102BarcodeReader [bBuiltItReady:%B] CModeCommand: %B\n",builtInReady, bState);

        if (bState) { // start constant scan
            startConstantTriggerScan();
        } else { // stop constant scan
            stopTriggerScan();
        }
    }

    /**
     * Only takes effect when no timer exists, so a repeated call keeps the current schedule and
     * mode.
     */
    protected void startConstantTriggerScan() {
        if (timer == null) {
            iMode = 2;
            AppLog.LOG.printf("LFR1102BarcodeReader.startConstantTriggerScan [Mode=%d]\n", iMode);

            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if(scanThread != null) {
                        AppLog.LOG.print("LFR1102BarcodeReader.startConstantTriggerScan.scanThread.scan()\n");
                        scanThread.scan();
                    }
                }
            };
            // The first scan fires 100 ms after this call and then every 200 ms, on the Timer's
            // own background thread.
            timer.schedule(task, 100, 200);
        }
    }

    @Override
    protected void startTriggerScan() {
        if (scanThread != null) {
            iMode = 1;
            AppLog.LOG.printf("LFR1102BarcodeReader.startTriggerScan [Mode=%d]\n", iMode);
            // Posting to the main Looper means scan() runs on the main thread whatever thread
            // called this method.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    scanThread.scan();
                }
            });
        }
    }

    @Override
    protected void stopTriggerScan() {
        AppLog.LOG.print("LFR1102BarcodeReader.stopTriggerScan()\n");
        // Clearing the field lets a later startConstantTriggerScan create a fresh timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if(scanThread != null) {
            scanThread.stopScan();
        }
        // iMode is reset last, so any result delivered afterwards is dropped by the handler.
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
    protected void checkBatteryLevel() {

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
