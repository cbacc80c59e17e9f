/*
 * Receives barcode data from a scanner service through broadcast intents rather than by polling.
 * initReader registers scanReceiver for the actions from createIntentFilter and obtains the
 * ScannerManager. When the service reports that it is connected, checkReaderState makes the reader
 * active and turns keyboard output off so data arrives by intent. Decoded text from the pass-data
 * action goes to postScanData under code 1, the trigger, power, wake-up and write calls only log,
 * and releaseResource undoes initReader.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import app.device.config.AppLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import enums.KeyboardType;
import enums.ReaderType;
import enums.ScanResult;
import scanner.ScannerManager;
import settings.OutputSettings;

/**
 * Интегрированный считыватель штрих-кода RS30.
 * Генерирует только события по перехвату Intent и получению данных штрих кода
 */
public class Rs30Reader extends BuiltInReader {

    /**
     * Null until initReader and again after releaseResource; isReady and every step of
     * checkReaderState depend on it.
     */
    private ScannerManager scanManager = null;
    @Override
    protected void setConstantTrigger(boolean b) {
        AppLog.LOG.print("RS_30. CModeCommand NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    @Override
    protected void checkBatteryLevel() {
        AppLog.LOG.print("RS_30. checkBatteryLevel NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    @Override
    protected String getDeviceName() {
        return null;
    }

    @Override
    protected int getPower() {
        AppLog.LOG.print(" RS_30  getPower NOT IMPLEMENTED FOR THIS SCANNER\n");
        // Returns the value stored by setPower; the hardware is not queried.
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
        // Returns the value last given to setOption.
        return mode;
    }

    @Override
    protected int getType() {
        return type;
    }

    @Override
    protected void initReader() {
        // From API 33 a runtime receiver must state whether it is exported; the scanner service
        // that sends these is another app, so it is registered as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(scanReceiver, createIntentFilter(), Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(scanReceiver, createIntentFilter());
        }
        // The receiver is already registered even if this returns null, so broadcasts still reach
        // scanReceiver; builtInReady is set only for a non-null manager.
        scanManager = ScannerManager.getInstance(context);
        if(scanManager != null) {
            AppLog.LOG.print("++++++ RS_30 reader manager NOT NULL ++++++\n");
            builtInReady = true;
        } else {
            AppLog.LOG.print("++++++ RS_30 reader manager NULL ++++++\n");
        }
    }

    @Override
    protected boolean isReady() {
        // Readiness follows scanManager directly, so it turns false after releaseResource.
        return scanManager != null ? true : false;
    }

    @Override
    protected void releaseResource() {
        scanManager = null;
        // Needs a prior initReader: Android throws IllegalArgumentException when unregistering a
        // receiver that is not registered.
        context.unregisterReceiver(scanReceiver);
    }

    @Override
    protected void setTriggerState(boolean b) {

    }

    @Override
    public void setPower(int i) {
        power = i;
        AppLog.LOG.print(" RS_30  setPower NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    @Override
    protected boolean setConfig(String s) {
        // No configuration is supported, so callers always get false.
        return false;
    }

    @Override
    protected void setOption(int i) {
        // Only stored, for getCodeType to return; nothing is sent to the scanner.
        mode = i;
    }

    @Override
    protected void setWakeUp(boolean b) {
        AppLog.LOG.print("RS_30. setWakeUp NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    @Override
    protected void startTriggerScan() {
        AppLog.LOG.print(" RS_30  startTriggerScan NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    @Override
    protected void stopTriggerScan() {
        AppLog.LOG.print(" RS_30  stopTriggerScan NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    @Override
    protected void writeEpcTagData(byte[] bytes, byte[] bytes1) {
        AppLog.LOG.print("RS_30. writeEPCTagData NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    Rs30Reader(Context ctx) {
        super(ctx);
        type = 1;
    }
    private IntentFilter createIntentFilter() {
        // Every action added here has a branch in scanReceiver; an action added without one would
        // be received but only logged.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cipherlab.barcodebaseapi.SERVICE_CONNECTED");
        intentFilter.addAction("android.intent.action.FUNC_BUTTON");
        intentFilter.addAction("android.intent.action.FUNC_RELEASE_BUTTON");
        intentFilter.addAction("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP");
        intentFilter.addAction("com.cipherlab.barcodebaseapi.GET_DATA");
        intentFilter.addAction("com.cipherlab.barcodebaseapi.SOFTTRIGGER_DATA");
        intentFilter.addAction("com.cipherlab.barcodebaseapi.enable_2D_Reader");
        return intentFilter;
    }

    BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, since the receiver is registered without a handler.
            String action = intent.getAction();
            AppLog.LOG.printf("RS30. Broadcast message: %s\n", action);
            if (action.equals("com.cipherlab.barcodebaseapi.enable_2D_Reader")) {
                AppLog.LOG.print("######## GeneralString.Intent_ENABLE_2D_READER #####\n");
            } else if (action.equals("android.intent.action.FUNC_BUTTON")) {
                AppLog.LOG.print("######## GeneralString.Intent_FUNC_BUTTON #####\n");
            } else if (action.equals("android.intent.action.FUNC_RELEASE_BUTTON")) {
                AppLog.LOG.print("######## GeneralString.Intent_FUNC_RELEASE_BUTTON #####\n");
            }  else if (action.equals("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP")) {
                AppLog.LOG.print("######## GeneralString.Intent_PASS_TO_APP #####\n");
                // A missing extra gives null and nothing is posted; an empty string is posted
                // unchanged.
                String szScanData = intent.getStringExtra("Decoder_Data");
                if(szScanData != null) {

                    AppLog.LOG.printf("######## GeneralString.Intent_PASS_TO_APP DATA : %s\n", szScanData);

                    // Code 1 matches the type set in the constructor.
                    Rs30Reader.this.postScanData(1, szScanData);
                }
            } else if (action.equals("com.cipherlab.barcodebaseapi.SERVICE_CONNECTED")) {
                AppLog.LOG.print("######## GeneralString.Intent_READERSERVICE_CONNECTED #####\n");
                // Reader setup runs on each connect broadcast rather than in initReader, so it
                // repeats if the service connects again.
                onServiceConnected();
            } else if (action.equals("com.cipherlab.barcodebaseapi.GET_DATA")) {
                AppLog.LOG.print("######## GeneralString.Intent_RECEIVE_DATA #####\n");
            } else if (action.equals("com.cipherlab.barcodebaseapi.SOFTTRIGGER_DATA")) {
                AppLog.LOG.print("######## GeneralString.Intent_SOFTTRIGGER_DATA #####\n");
            }
        }
    };

    private void onServiceConnected() {
        checkReaderState();
    }

    /**
     * Runs four independent steps, each in its own try block so that an exception in one is logged
     * and the rest still run: check the active state, set it if needed, log the reader type, then
     * switch keyboard output off.
     */
    private void checkReaderState() {
        // Starts false, so a null manager or an exception from isActive leads into the setActive
        // branch, which is guarded by the null check again.
        boolean IsPA12 = false;
        try
        {
            if(scanManager != null) {
                IsPA12 = scanManager.isActive();
                AppLog.LOG.print("++++++ RS_30 reader get active ++++++\n");
            }
        }
        catch (Exception e)
        {
            AppLog.LOG.print("++++++ RS_30 Exception GetActive++++++\n");
            e.printStackTrace();
        }

        if(!IsPA12) {
            AppLog.LOG.print("++++++ RS_30 reader doesnot active ++++++\n");
            try
            {
                if(scanManager != null) {
                    // Results other than S_ERR and S_OK are not logged.
                    ScanResult rs = scanManager.setActive(true);
                    if (rs == ScanResult.S_ERR) {
                        AppLog.LOG.print("++++++ RS_30 reader set active S_ERR ++++++\n");
                    } else if (rs == ScanResult.S_OK) {
                        AppLog.LOG.print("++++++ RS_30 reader set active S_OK ++++++\n");
                    }
                }
            }
            catch (Exception e)
            {
                AppLog.LOG.print("++++++ RS_30 Exception SetActive++++++\n");
                e.printStackTrace();
            }
        } else {
            AppLog.LOG.print("++++++ RS_30 reader is active ++++++\n");
        }

        try
        {
            if(scanManager != null) {
                // Only logged; reader types other than these four produce no message.
                ReaderType readerType = scanManager.getReaderType();
                if(readerType == ReaderType.CL_1D_SM1)
                {
                    AppLog.LOG.print("++++++ RS_30 reader readerType CL_1D_SM1++++++\n");
                }
                else if(readerType == ReaderType.Moto_1D_SE955)
                {
                    AppLog.LOG.print("++++++ RS_30 reader readerType Moto_1D_SE955++++++\n");
                }
                else if(readerType == ReaderType.Moto_1D_SE965)
                {
                    AppLog.LOG.print("++++++ RS_30 reader readerType Moto_1D_SE965++++++\n");
                }
                else if(readerType == ReaderType.Moto_2D_4500)
                {
                    AppLog.LOG.print("++++++ RS_30 reader readerType Moto_2D_4500++++++\n");
                }
            }
        }
        catch (Exception e)
        {
            AppLog.LOG.print("++++++ RS_30 Exception GetReaderType++++++\n");
            e.printStackTrace();
        }

        try
        {
            AppLog.LOG.print("++++++ RS_30 ReaderConfiguration ++++++\n");
            if(scanManager != null) {
                // A fresh settings object is passed in and its keyboardType is read afterwards, so
                // the check relies on getOutputConfig filling it.
                OutputSettings settings = new OutputSettings();
                ScanResult rs = scanManager.getOutputConfig(settings);
                if(rs == ScanResult.S_ERR)
                {
                    AppLog.LOG.print("++++++ RS_30 reader getOutputConfigResult S_ERR ++++++\n");
                }
                else if(rs == ScanResult.S_OK)
                {
                    AppLog.LOG.print("++++++ RS_30 readergetOutputConfigResult S_OK ++++++\n");
                    // Any keyboard type other than None is replaced by None and written back, so
                    // decoded data is not typed as keystrokes; when it is already None nothing is
                    // written.
                    if(KeyboardType.None != settings.keyboardType)
                    {
                        // The user sees this notice before the change is written, whether or not
                        // the write then succeeds.
                        notifyUser("Disabling Keyboard Emulation", null);
                        AppLog.LOG.print("++++++ RS_30 reader Enable_State.TRUE == settings.enableKeyboardEmulation ++++++\n");
                        settings.keyboardType = KeyboardType.None;
                        rs = scanManager.setOutputConfig(settings);
                        if(rs == ScanResult.S_ERR)
                        {
                            AppLog.LOG.print("++++++ RS_30 reader outputConfigResult S_ERR ++++++\n");
                        }
                        else if(rs == ScanResult.S_OK)
                        {
                            AppLog.LOG.print("++++++ RS_30 reader outputConfigResult S_OK ++++++\n");
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            AppLog.LOG.print("++++++ Exception settings++++++\n");
            e.printStackTrace();
        }

    }


}
