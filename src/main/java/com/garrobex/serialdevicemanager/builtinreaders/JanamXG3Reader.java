/*
 * Drives the scanner on XG3 models through the platform ScannerService, reached as a binder
 * interface, and posts each decode delivered by broadcast. initReader runs initScanner, which
 * registers JanamXG3ScanReceiver, looks the service up, initialises the decode API and sets
 * trigger mode, result type and five symbologies. The service and the result object are static, so
 * all instances share them. releaseResource clears the service, after which the receiver ignores
 * broadcasts. The trigger methods only change the service's trigger mode and trigger-on state, and
 * they need the service to be non-null.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import app.device.config.AppLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.os.ServiceManager;

import device.scanner.DecodeResult;
import device.scanner.IScannerService;

public class JanamXG3Reader extends BuiltInReader
{

    /**
     * Created with the reader, before any model check, but registered only by initScanner.
     */
    JanamXG3ScanReceiver scanReceiver = new JanamXG3ScanReceiver();

    private static DecodeResult decodeResult = new DecodeResult();


    /**
     * Static and shared by all instances; null until initScanner finds the service, and null again
     * after releaseResource.
     */
    private static IScannerService scannerService;

    JanamXG3Reader(Context context) {
        super(context);
        type = 8;
    }

    private IntentFilter createScanFilter() {
        final IntentFilter scanFilter = new IntentFilter();
        scanFilter.addAction("device.scanner.USERMSG");
        return scanFilter;
    }

    /**
     * The receiver is registered before the service lookup, so it stays registered even when the
     * service is missing and the reader is left not ready.
     */
    private void initScanner() throws RemoteException {
        AppLog.LOG.print("JanamXG3Reader.initScanner\n");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {

            context.registerReceiver(scanReceiver, createScanFilter(), Context.RECEIVER_EXPORTED);
        }
        else
        {
            context.registerReceiver(scanReceiver, createScanFilter());
        }

        scannerService = IScannerService.Stub.asInterface(ServiceManager.getService("ScannerService"));
        if(scannerService != null)
        {
            scannerService.aDecodeAPIInit();
            try {
                // Waits 500 ms after API init before writing any setting; an interrupt ends the
                // wait early and is ignored.
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }

            // set general props for all symbologies
            scannerService.aDecodeSetDecodeEnable(1); // enable scanner
            scannerService.aDecodeSetResultType(0);
            // Trigger mode starts at 0; startTriggerScan switches it to 1 and
            // startConstantTriggerScan to 2.
            scannerService.aDecodeSetTriggerMode(0);

            // enable specific symbologies
            scannerService.aDecodeSymSetEnable(56, 1);
            scannerService.aDecodeSymSetEnable(57, 1);
            scannerService.aDecodeSymSetEnable(49, 1);
            scannerService.aDecodeSymSetEnable(24, 1);
            scannerService.aDecodeSymSetEnable(13, 1);

            ready = true;
            builtInReady = true;
        }
    }

    static IScannerService getScannerService()
    {
        return scannerService;
    }
    static DecodeResult getDecodeResult()
    {
        return decodeResult;
    }

    /**
     * Only sets trigger mode 2; unlike startTriggerScan it does not set trigger-on.
     */
    protected void startConstantTriggerScan()
    {
        AppLog.LOG.print("JanamXG3Reader.startConstantTriggerScan\n");
        try {
            scannerService.aDecodeSetTriggerMode(2);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setConstantTrigger(boolean CModeCmd)
    {
        AppLog.LOG.printf("JanamXG3Reader [bBuiltItReady:%B] CModeCommand: %B\n", builtInReady, CModeCmd);
        if (CModeCmd)
            startConstantTriggerScan();
        else
            stopTriggerScan();
    }
    @Override
    protected void checkBatteryLevel() {
        AppLog.LOG.print("JanamXG3Reader. checkBatteryLevel NOT IMPLEMENTED FOR THIS SCANNER\n");
        return;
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

    @Override
    protected void initReader() {
        AppLog.LOG.print("JanamXG3Reader.initReader\n");
        if (android.os.Build.MODEL.contains("XG3"))
        {
            try {
                initScanner();
                // Sets ready again from the lookup result; a RemoteException during setup is
                // printed and leaves ready unchanged.
                ready = scannerService != null;
            } catch (RemoteException e) {
                e.printStackTrace();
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
        AppLog.LOG.print("JanamXG3Reader.releaseReaderResource\n");
        // There is no catch here, so unregistering throws IllegalArgumentException unless
        // initScanner registered the receiver; BuiltInReaderManager.releaseResources reaches only
        // readers whose isReady is true, which here requires initScanner to have found the
        // service.
        context.unregisterReceiver(scanReceiver);
        if (scannerService != null)
        {
            try {
                scannerService.aDecodeAPIDeinit();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Clearing the static service makes the receiver drop later broadcasts; the trigger
        // methods need initReader to run again before use.
        scannerService = null;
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

    @Override
    protected void startTriggerScan()
    {
        AppLog.LOG.print("JanamXG3Reader.startTriggerScan\n");
        try {
            scannerService.aDecodeSetTriggerMode(1);
            scannerService.aDecodeSetTriggerOn(1);// on
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only sets trigger-on back to 0; the trigger mode left by a start call, 1 or 2, stays set.
     */
    @Override
    protected void stopTriggerScan()
    {
        AppLog.LOG.print("JanamXG3Reader.stopTriggerScan\n");
        try {
            scannerService.aDecodeSetTriggerOn(0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void writeEpcTagData(byte[] EPCId, byte[] tagData)
    {

    }

    /**
     * Fetches the result from the static service rather than reading the intent; recycle() is
     * called on the shared DecodeResult before each fetch, so the same object is reused.
     */
    public class JanamXG3ScanReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (getScannerService() != null)
            {
                try {
                    getDecodeResult().recycle();
                    getScannerService().aDecodeGetResult(getDecodeResult());
                    String data = getDecodeResult().toString();
                    AppLog.LOG.printf("ScanResultReceiver.onReceive: %s\n", data);
                    // A read_fail result in any letter case is dropped; the 8 passed on matches
                    // this reader's type.
                    if(!data.equalsIgnoreCase("read_fail")) {
                        postScanData(8, data);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }
        }
    }





}
