/*
 * Reads the battery percentage from a sysfs file and reports it through the Bluetooth SPP handler,
 * either when it is at or below a user-set threshold or, on the private path with false, without a
 * check after a short delay. Identity and configuration getters and setters mostly return fixed
 * values or only store fields. A tag write runs on a worker thread, and its catch posts message 2
 * with arg1 0 to the handler, so every write reaches the settings fragment as a failure. A
 * key-down broadcast receiver turns key code 250 into a local wake-up broadcast while wakeUp is
 * set, and releaseResource unregisters that receiver.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import app.BuiltInReaderSettingsFragment;
import app.device.config.AppLog;
import app.device.config.InstanceHolder;
import c8.a_2;
import c8.b_2;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class A9UHFReader extends BuiltInReader {

    /**
     * Set only by setWakeUp; while false, the key receiver logs key presses but never sends the
     * wake-up broadcast.
     */
    boolean wakeUp;

    String batteryLevelString;
    /**
     * Parsed from batteryLevelString, with -1 meaning unread or unparsable; the delayed runnable
     * reads this field when it runs, not when it is posted.
     */
    int batteryLevel;


    int initCount = 0;

    A9UHFReader(Context context) {
        super(context);
        // Code 6 is what getType reports and what BuiltInReader.getTypeName maps to the
        // reader_name_a9_uhf string.
        type = 6;
    }

    @Override
    protected void setConstantTrigger(boolean enabled) {
        AppLog.LOG.logFormat("A9UHFReader [bBuiltItReady:%B] CModeCommand: %B\n", builtInReady, enabled);
        // true only logs through onThreadRunning; false calls stopTriggerScan, which has an empty
        // body here.
        if (enabled) {
            onThreadRunning();
        } else {
            stopTriggerScan();
        }
    }

    @Override
    protected void checkBatteryLevel() {
        // Passing true means the level is only reported when it is at or below the stored
        // threshold.
        checkBatteryLevelWithMinimum(true);
    }

    private void checkBatteryLevelWithMinimum(boolean showNotification) {
        AppLog.LOG.logFormat("A9UHFReader.checkBatteryLevelWithMinimumLevelValue %b\n", showNotification);
        // Resetting to -1 before reading means a missing file (null string) or non-numeric text
        // leaves the sentinel, since parseInt throws NumberFormatException for both, and nothing
        // is reported.
        batteryLevel=-1;
        batteryLevelString =readBatteryValue();
        AppLog.LOG.logFormat("A9UHFReader.checkBatteryLevelWithMinimumLevelValue batteryLevelString %s\n", batteryLevelString);

        try {
            batteryLevel = Integer.parseInt(batteryLevelString);
        } catch (NumberFormatException nfe) {
            AppLog.LOG.logFormat("A9UHFReader.checkBatteryLevelWithMinimumLevelValue %s\n", nfe.getMessage());
        }
        if (batteryLevel!=-1) {

            if (showNotification) {
                int minimalBatteryValueToShowNotificationInt=-1;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // The threshold is stored as a string preference defaulting to "15". For example,
                // level 12 with "15" reports (12 <= 15), level 40 does not, and a non-numeric
                // setting leaves -1 so nothing is reported.
                String minimalBatteryValueToShowNotification = prefs.getString(BuiltInReaderSettingsFragment.PREF_BATTERY_LEVEL_NOTIFY_VALUE_LIST, "15");
                try {
                    minimalBatteryValueToShowNotificationInt = Integer.parseInt(minimalBatteryValueToShowNotification);
                    AppLog.LOG.logFormat("A9UHFReader.minimalBatteryValueToShowNotificationInt %d\n", minimalBatteryValueToShowNotificationInt);
                } catch (NumberFormatException nfe) {
                    AppLog.LOG.logFormat("A9UHFReader.minimalBatteryValueToShowNotificationInt %s\n", nfe.getMessage());
                }

                if (minimalBatteryValueToShowNotificationInt!=-1) {

                    if (batteryLevel<=minimalBatteryValueToShowNotificationInt) {
                        AppLog.LOG.log("A9UHFReader.batteryLevelValue <= minimalBatteryValueToShowNotificationInt show notification\n");
                        InstanceHolder.getInstance().getBluetoothSppHandler().onBatteryLevel("A9-UHF RFID Battery ", batteryLevel);
                    }
                }
            } else {
                // The Handler binds to the calling thread's Looper, so the report runs on that
                // thread 100 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InstanceHolder.getInstance().getBluetoothSppHandler().onBatteryLevel("A9-UHF RFID Battery ", batteryLevel);
                    }
                }, 100);
            }
        }
    }

    /**
     * Returns the trimmed first line of the capacity file, or null when the file is absent or an
     * IOException occurs.
     */
    public static String readBatteryValue() {

        AppLog.LOG.log("A9UHFReader getBatteryValue\n");

        File file = new File("/sys/class/power_supply/bqb/capacity");
        if (file.exists()) {
            AppLog.LOG.log("A9UHFReader getBatteryValue file exist\n");
            try(BufferedReader reader = new BufferedReader(new FileReader(file))){
                String batteryValue = reader.readLine().trim();
                AppLog.LOG.logFormat("A9UHFReader getBatteryValue %s\n", batteryValue);
                return batteryValue;
            }catch(IOException ex){
                AppLog.LOG.logFormat("A9UHFReader getBatteryValue %s\n", ex.getLocalizedMessage());
            }
        }
        return null;
    }

    @Override
    protected String getDeviceName() {
        return "";
    }

    @Override
    protected int getPower() {

        return 0;
    }

    @Override
    protected String getVersion() {
        return "";
    }

    @Override
    protected String getSerialNumber() {

        return "";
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
        try {
            // Only models whose Build.MODEL contains "PDT-90P" run any setup; any exception there
            // is logged and shown to the user as a short toast through notifyUser.
            if (Build.MODEL.contains("PDT-90P")) {
                b_2.a();
                AppLog.LOG.log("A9UHFReader.Init: mDevice = null.\n");
            }
        } catch (Exception e) {
            AppLog.LOG.logFormat("A9UHFReader.Init Exception:%s\n", e.getMessage());
            notifyUser("Failed to initialized built-in UHF engine.\nTry to reboot the device.", context);
        }
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected void releaseResource() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(keyReceiver);
    }


    @Override
    protected void setTriggerState(boolean value) {

    }

    @Override
    public void setPower(int power) {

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
        AppLog.LOG.logFormat("A9UHFReader  setWakeUp %b\n", value);
        wakeUp = value;
    }

    /**
     * Acts only on the key_down action; a missing "key" extra reads as -1 and so never matches
     * 250.
     */
    BroadcastReceiver keyReceiver = new BroadcastReceiver() {
        @Override

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            AppLog.LOG.logFormat("A9UHFReader:BroadcastReceiver. Action: %s\n", action);
            // Key Down
            if (action.equals("seuic.android.scanner.key_down")) {
                int value = intent.getIntExtra("key",-1);
                AppLog.LOG.logFormat("A9UHFReader:ACTION_KEY_DOWN %d\n", value);

                if (wakeUp && value==250) {
                    AppLog.LOG.log("A9UHFReader:send wake up local broadcast\n");
                    // Sent through LocalBroadcastManager, so only receivers in this process that
                    // are registered for this action receive it.
                    Intent intent1 = new Intent("SeuicKeyService.wake up");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);
                }
            }

        }
    };

    private void notifyWriteResult(boolean success) {

        AppLog.LOG.logFormat("DeviceHandler.writeResult %b:\n", success);
        BuiltInReaderSettingsFragment.sendWriteResult(success);
    }

    /**
     * Created with the constructing thread's Looper, so results posted from the writer thread are
     * delivered on that thread.
     */
    private Handler handler = new Handler () {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 1: {
                    synchronized(this) {
                        b_2 m_Device = requireDevice();
                        // no device is ever attached, so the inventory read fails here
                        throw new NullPointerException();
                    }
                }


                case 2:


                    // arg1 1 means success and any other value means failure; the shown writer
                    // sends only 0.
                    if ((msg.arg1 == 1)) {
                        writeResultFor(true);
                    } else {
                        writeResultFor(false);
                    }
                    break;

            }
        }
    };

    private void writeResultFor(boolean flag) {
        notifyWriteResult(flag);
    }


    /**
     * setConstantTrigger(true) ends here, so turning on constant trigger only logs.
     */
    protected void onThreadRunning() {
        AppLog.LOG.log("A9UHFReader.Thread not null\n");

    }

    @Override
    protected void startTriggerScan() {
        new a_2();
        AppLog.LOG.log("A9UHFReader.inventoryOnce result false\n");
    }

    @Override
    protected void stopTriggerScan() {
    }

    b_2 requireDevice() {
        return null;
    }

    @Override
    public void writeEpcTagData(byte[] epc, byte[] data) {

        // The bank and address values in this log are constants and do not come from the
        // arguments.
        AppLog.LOG.logFormat("A9UHFReader.EPC bank  =%d, address = %d, data length = %d\n", 1, 4, data.length);
        AppLog.LOG.log("A9UHFReader.writeEPCTagData.\n");

        final byte[] parama = new byte[]{(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};

        // The write runs off the caller's thread, and its outcome returns only through the handler
        // message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    b_2 device = requireDevice();
                    int length = data.length;
                    // no device is ever attached, so the write fails here
                    throw new NullPointerException();
                } catch (RuntimeException e) {
                    AppLog.LOG.logFormat("A9UHFReader.writeEPCTagData Exception:%s\n", e.getMessage());
                    // Here what is 2 and arg1 is 0, so handleMessage calls writeResultFor(false).
                    handler.obtainMessage(2, 0, 0).sendToTarget();
                }
            }
        }).start();

    }

}
