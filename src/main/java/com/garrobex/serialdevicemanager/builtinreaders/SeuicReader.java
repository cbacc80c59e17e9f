/*
 * Drives a built-in scanner through SeuicKeyService, which is both started and bound, and through
 * a local broadcast receiver, all only when the device model matches. initReader starts the
 * service, binds it and registers scanReceiver. onServiceConnected then stores the service and
 * sets builtInReady. releaseResource stops the timer, unregisters the receiver, unbinds and stops
 * the service. Trigger scans go through keyService.startScan, and decoded codes come back as local
 * broadcasts that scanReceiver posts with type 5. A repeating timer task can re-issue trigger
 * scans, and each received code restarts it while it is active.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import app.device.config.AppLog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Built-in reader for devices whose Build.MODEL contains "PDT-90P"; on any other model initReader
 * and releaseResource do nothing. Scans arrive as local broadcasts and are reported with reader
 * type 5.
 */
public class SeuicReader extends BuiltInReader {
    /**
     * Null until onServiceConnected runs; startTriggerScan checks it, so a trigger sent before the
     * binding completes only logs.
     */
    SeuicKeyService keyService;
    /**
     * Set by setWakeUp; scanReceiver checks it before sending the wake-up local broadcast.
     */
    boolean wakeUpEnabled;
    /**
     * Non-null while the repeating scan timer runs; scanReceiver uses it as that flag when
     * deciding whether to restart the timer.
     */
    TimerTask cModeTask = null;
    Timer cModeTimer = null;

    SeuicReader(Context context) {
        super(context);
        type = 5;
    }

    /**
     * keyService and builtInReady are set only in onServiceConnected, so trigger scans reach the
     * service only after the bind completes; a disconnect only logs and leaves keyService as it
     * was.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLog.LOG.print("SEUICScanner:onServiceDisconnected\n");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppLog.LOG.print("SEUICScanner:onServiceConnected !!!!\n");
            keyService = ((SeuicKeyService.SeuicKeyBinder) service).getService();
            keyService.setLogger(AppLog.LOG);
            builtInReady = true;
        }
    };

    /**
     * Kept from initReader so releaseResource can stop the same service; releaseResource checks
     * the model before using it.
     */
    private Intent serviceIntent;

    @Override
    protected void checkBatteryLevel() {
        AppLog.LOG.print("SEUICScanner. checkBatteryLevel NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    @Override
    protected void setConstantTrigger(boolean newMode) {
        AppLog.LOG.printf("SEUICScanner CModeCommand: %B\n", newMode);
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
        AppLog.LOG.print(" SEUICScanner  getPower NOT IMPLEMENTED FOR THIS SCANNER\n");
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
        if (Build.MODEL.contains("PDT-90P")) {
            // ready is set before the service is started, so it is true even if starting or
            // binding fails below.
            ready = true;
            AppLog.LOG.print("##########SEUICScanner.initReader.Start SeuicKeyService##########\n");
            try {
                serviceIntent = new Intent(context, SeuicKeyService.class);
                context.startService(serviceIntent);
            } catch (Exception e) {
                AppLog.LOG.printf("SEUICScanner.initReader.Start SeuicKeyService. Exception: %s\n", e.getMessage().toString());
            }
            try {
                // Binding is tried even if startService threw, using the intent built above;
                // BIND_AUTO_CREATE creates the service if it is not already running.
                context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                Log.d("ScanServiceSettings", "SEUICScanner.bindSeuicKeyService. SecurityException. " +e.getMessage().toString());
                AppLog.LOG.printf("SEUICScanner.bindSeuicKeyService. SecurityException: %s\n",e.getMessage().toString());
            }
            // One receiver handles both actions and tells them apart by action string;
            // LocalBroadcastManager delivers only broadcasts sent inside this process.
            IntentFilter filter = new IntentFilter("seuic.android.scanner.code_sdm");
            filter.addAction("seuic.android.scanner.key_down");
            LocalBroadcastManager.getInstance(context).registerReceiver(scanReceiver, filter);
        } else {
            ready = false;
            AppLog.LOG.print("SEUICScanner  NOT FOUND\n");
        }
    }

    @Override
    protected boolean isReady() {
        return ready;
    }

    @Override
    protected void releaseResource() {
        if (Build.MODEL.contains("PDT-90P")) {
            // The timer is stopped first, so its task cannot call startTriggerScan while the
            // service is being unbound.
            stopCModeTimer();
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scanReceiver);
            try {
                // unbindService throws IllegalArgumentException for a connection that is not
                // bound; catching it lets stopService still run.
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                AppLog.LOG.printf("SEUICScanner.releaseResource.unbindService. Exception: %s\n", e.getMessage());
            }
            context.stopService(serviceIntent);
        }
    }

    @Override
    protected void setTriggerState(boolean enabled) {
        AppLog.LOG.printf("SEUICScanner setConstantRead: %B\n", enabled);
    }

    @Override
    public void setPower(int value) {
        power = value;
        AppLog.LOG.print(" SEUICScanner  setPower NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    @Override
    protected void setWakeUp(boolean enabled) {
        AppLog.LOG.printf("SEUICScanner  setWakeUp %b\n", enabled);
        wakeUpEnabled = enabled;
    }

    @Override
    protected void startTriggerScan() {
        AppLog.LOG.print("SEUICScanner  startTriggerScan\n");
        if (keyService != null) {
            keyService.startScan();
        } else {
            AppLog.LOG.print("SEUICScanner. mSeuicKeyServiceBinder == null !!!\n");
        }
    }

    @Override
    protected void stopTriggerScan() {
        AppLog.LOG.print(" SEUICScanner  stopTriggerScan\n");
        setConstantTrigger(false);
    }

    @Override
    protected void writeEpcTagData(byte[] dataToWrite, byte[] timeToken) {
        AppLog.LOG.print(" SEUICScanner  writeEPCTagData NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLog.LOG.printf("SEUICScanner:BroadcastReceiver. Action: %s\n", action);
            int key = -1;
            if (action.equals("seuic.android.scanner.code_sdm")) {
                String code = intent.getStringExtra("code");
                // getStringExtra returns null when the broadcast has no "code" extra, and that
                // null is posted as it is.
                postScanData(5, code);
                //Restart CMode timer
                if (cModeTask != null) {
                    // startCModeTimer cancels the old timer first, so the next automatic trigger
                    // comes 50 ms after this scan and then every 3500 ms.
                    startCModeTimer();
                }
            }
            if (action.equals("seuic.android.scanner.key_down")) {
                key = intent.getIntExtra("key", -1);
                AppLog.LOG.printf("SEUICScanner:ACTION_KEY_DOWN %d\n", key);
                // The wake-up is sent only after setWakeUp(true) and only for key value 250; a
                // missing extra gives -1, which never matches.
                if (wakeUpEnabled && key == 250) {
                    AppLog.LOG.print("SEUICScanner:send wake up local broadcast\n");
                    Intent localIntent = new Intent("SeuicKeyService.wake up");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
                }
            }
       }
    };

    /**
     * Each call replaces any running timer, so at most one repeating trigger task exists. It first
     * runs after 50 ms and then every 3500 ms, each time calling startTriggerScan on the Timer's
     * own background thread.
     */
    void startCModeTimer() {
        stopCModeTimer();
        AppLog.LOG.print("SEUICScanner.startCModeTimer\n");
        cModeTask = new TimerTask() {
            @Override
            public void run() {
                AppLog.LOG.print("SEUICScanner.startCModeTimer.run()\n");
                startTriggerScan();
            }
        };
        cModeTimer = new Timer();
        cModeTimer.schedule(cModeTask, 50, 3500);
    }

    /**
     * Only logs when no timer is running. Task and timer are cancelled and cleared together
     * because only cModeTask is checked.
     */
    void stopCModeTimer() {
        AppLog.LOG.print("SEUICScanner.stopCModeTimer\n");
        if (cModeTask != null) {
            cModeTask.cancel();
            cModeTimer.cancel();
            cModeTask = null;
            cModeTimer = null;
        }
    }


}
