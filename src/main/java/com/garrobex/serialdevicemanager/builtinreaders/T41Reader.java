/*
 * Drives a built-in RFID reader through the static RfidManager API, on the matching device model
 * only. initReader(Context) initializes the manager and registers an exported receiver. Tag, start
 * and stop broadcasts all go to onScanComplete, which tracks scanning and posts each tag with type
 * 2: as a railcar number when the tag decodes as one, otherwise through formatEpcData. The cMode
 * flag separates two modes. Continuous mode, set by setConstantTrigger, scans and accepts every
 * tag. A trigger scan clears cMode, starts scanning and arms a one-second timeout on a Handler; in
 * that single mode a tag is reported only while the timeout is pending.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import app.device.config.AppLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.trimble.mcs.rfid.v1.RfidEnableStatus;
import com.trimble.mcs.rfid.v1.RfidException;
import com.trimble.mcs.rfid.v1.RfidInfo;
import com.trimble.mcs.rfid.v1.RfidManager;
import com.trimble.mcs.rfid.v1.RfidParameters;
import com.trimble.mcs.rfid.v1.RfidStatusCallback;
import com.trimble.mcs.rfid.v1.aei.AeiTag;
import com.trimble.mcs.rfid.v1.aei.Railcar;

public class T41Reader extends BuiltInReader {
    /**
     * Created in initReader(Context) and set back to null in deinitReader, which unregisters it
     * only when non-null.
     */
    private BroadcastReceiver tagReceiver;
    private IntentFilter tagFilter;
    /**
     * Follows the start and stop notification broadcasts, not the return value of startScan.
     * onScanComplete and the timeout call stopScan only while it is true.
     */
    boolean scanning;
    /**
     * Non-null only while a single-mode timeout is pending; onScanComplete uses this to decide
     * whether a tag belongs to a trigger scan.
     */
    private Runnable timeoutRunnable;
    private Handler timeoutHandler;
    /**
     * True only in continuous mode; initReader, startTriggerScan and stopTriggerScan all clear it.
     */
    private boolean cMode;

    T41Reader(Context context) {
        super(context);
        type = 2;
        // On the matching model the class is looked up by name up front; if it is missing, the
        // error is logged and construction still completes.
        if (Build.MODEL.contentEquals("Juno_T41")) {
            try {
                AppLog.LOG.print("T41Reader. 1\n");
                Class.forName("com.trimble.mcs.rfid.v1.RfidManager");
            } catch (ClassNotFoundException e) {
                AppLog.LOG.printf("Error T41Reader ClassNotFoundException %s\n", e.toString());
            }
        }
    }

    private void onScanComplete(Intent intent) {
        String action = intent.getAction();

        AppLog.LOG.printf("T41Reader.onScanComplete: %s\n", action);

        if (action.equals("com.sdgsystems.android.rfid.RFID_TAG_SCANNED")) {
            String tagID = intent.getStringExtra("com.sdgsystems.android.rfid.FIELD_ID");
            AppLog.LOG.printf("T41Reader.onScanComplete.RFID_FIELD_ID [cMode=%B]: %s\n", cMode, tagID);
            if (cMode == false){
                // In single mode only a scan started by the trigger timeout is accepted
                if (timeoutRunnable == null){
                    AppLog.LOG.print("T41Reader.onScanComplete.return!!! \n");
                    return;
                }
                AppLog.LOG.print("T41Reader.onScanComplete.received scan in Single mode. Need to STOP \n");
                // Cancelling the timeout here makes this the only tag taken from the trigger scan,
                // because later tags find timeoutRunnable null and are dropped.
                removeScanCallbacks();
                if(scanning) {
                    stopScan();
                }
            }
            AeiTag aeiTag = null;
            try {
                // If decoding fails, aeiTag stays null and the raw ID is reported through
                // formatEpcData.
                aeiTag = AeiTag.decodeTagData(tagID);
            } catch (RfidException e) {
                AppLog.LOG.printf("T41Reader.RfidException.%s!!! \n", e.getMessage());
                e.printStackTrace();
            }
            // Only equipment groups 19 and 14 are cast to Railcar. Any other decoded group, or a
            // failed decode, falls back to formatEpcData(tagID).
            if (aeiTag != null && ((aeiTag.getEquipmentGroup() == 19) || (aeiTag.getEquipmentGroup() == 14))) {
                Railcar rc = (Railcar) aeiTag;
                AppLog.LOG.printf("Railcar scanned: %s\n", rc.getCarNumber());
                postScanData(2, String.valueOf(rc.getCarNumber()));
            }  else {
                postScanData(2, formatEpcData(tagID));
            }
        } else if (action.equals("com.sdgsystems.android.rfid.RFID_STOP_SCAN_NOTIFICATION")) {
            AppLog.LOG.print("T41Reader.Scanning stopped\n");
            scanning = false;
        } else if (action.equals("com.sdgsystems.android.rfid.RFID_START_SCAN_NOTIFICATION")) {
            AppLog.LOG.print("T41Reader.Scanning started\n");
            scanning = true;
        }
    }

    /**
     * Passes a broadcast from tagReceiver to the private onScanComplete of the given reader.
     */
    static void dispatchIntent(T41Reader reader, Intent intent) {
        reader.onScanComplete(intent);
    }

    static void setTimeoutHandler(T41Reader reader, Handler handler){
        reader.timeoutHandler = handler;
    }
    static void setTimeoutRunnable(T41Reader reader, Runnable runnable){
        reader.timeoutRunnable = runnable;
    }

    /**
     * Posts the stop 1000 ms later on the Looper of the calling thread; new Handler() with no
     * argument needs that thread to have a Looper.
     */
    void startTimeoutScan(){
        AppLog.LOG.print("T41Reader.StartTimeoutScan\n");
        timeoutHandler = new Handler();
        // Stops a single trigger scan after one second
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Both fields are cleared before the stop, so a tag that arrives after the timeout
                // counts as outside a trigger scan and is dropped.
                setTimeoutRunnable(T41Reader.this, null);
                setTimeoutHandler(T41Reader.this, null);
                AppLog.LOG.print("T41Reader.timeoutRunnable.run()\n");
                if(scanning) {
                    stopScan();
                }
            }
        };
        timeoutHandler.postDelayed(timeoutRunnable, 1000);
    }

    /**
     * Returns true only when RfidManager.deinit succeeds. Pending timeouts are removed first so
     * none fires after deinit, and the receiver is unregistered even if deinit throws.
     */
    public boolean deinitReader() {
        boolean result = false;
        if (Build.MODEL.contentEquals("Juno_T41")) {
            removeScanCallbacks();
            try {
                AppLog.LOG.print("T41Reader.deinit\n");

                RfidManager.deinit();
                result = true;
            } catch (RfidException e) {
                AppLog.LOG.printf("T41Reader.RfidManager.deinit failed: %s\n", e.toString());
            }
            if (tagReceiver != null) {
                context.unregisterReceiver(tagReceiver);
                tagReceiver = null;
            }
        }
        return result;
    }

    /**
     * cMode and scanning are reset on every model. Returns true only after RfidManager.init
     * succeeds on the matching model and the receiver is registered; an init failure sets ready
     * false, and on other models ready is left unchanged.
     */
    public boolean initReader(Context context) {
        AppLog.LOG.print("T41Reader.init()\n");
        cMode = false;
        scanning = false;
        if (Build.MODEL.contentEquals("Juno_T41")) {

            RfidStatusCallback callback;

            try {
                // The startup callback ignores the status it receives.
                callback = new RfidStatusCallback() {
                    @Override
                    public void onRfidStartup(RfidEnableStatus rfidEnableStatus) {
                    }
                };
            } catch (Exception e) {
                AppLog.LOG.printf("Error initializing RFID Manager: %s\n", e.toString());
                ready = false;
                return false;
            }
            try {
                RfidManager.init(context, 1, callback);
                ready = true;
                AppLog.LOG.print("===== T41Reader.Init: Ok!!! =====\n");
            } catch (RfidException e) {
                AppLog.LOG.printf("Error initializing RFID Manager: %s\n", e.toString());
                ready = false;
                return false;
            }

            tagReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    T41Reader.dispatchIntent(T41Reader.this, intent);
                }
            };

            tagFilter = new IntentFilter();
            tagFilter.addAction("com.sdgsystems.android.rfid.RFID_TAG_SCANNED");
            tagFilter.addAction("com.sdgsystems.android.rfid.RFID_STOP_SCAN_NOTIFICATION");
            tagFilter.addAction("com.sdgsystems.android.rfid.RFID_START_SCAN_NOTIFICATION");
            // The overload that takes an export flag is used only from Android 13 on.
            // The RFID service that sends these is another app, so the receiver is exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(tagReceiver, tagFilter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(tagReceiver, tagFilter);
            }
            return true;
        }
        return false;
    }

    /**
     * Cancels the pending single-mode timeout, if any, and clears both fields, so onScanComplete
     * then drops tags that arrive while cMode is false.
     */
    void removeScanCallbacks() {
        if(timeoutHandler != null) {
            AppLog.LOG.print("T41Reader.removeCallbacksFuncremoveCallbacksFunc.true\n");
            if (timeoutRunnable != null) {
                timeoutHandler.removeCallbacks(timeoutRunnable);
                timeoutRunnable = null;
            }
            timeoutHandler = null;
        } else {
            AppLog.LOG.print("T41Reader.removeCallbacksFuncremoveCallbacksFunc.false\n");
        }
    }


    /**
     * On an RfidException it also calls stopScan and returns false; on other models it returns
     * false without touching the manager.
     */
    public boolean startScan() {
        boolean result = false;
        if (Build.MODEL.contentEquals("Juno_T41")) {
            try {
                AppLog.LOG.print("T41Reader.FRfidManager.startScan\n");
                RfidManager.startScan();
                result = true;
            } catch (RfidException e) {
                AppLog.LOG.printf("T41Reader.Failed to start scan: %s\n", e.toString());
                stopScan();
            }
        }
        return result;
    }

    public boolean stopScan() {
        boolean result = false;
        if (Build.MODEL.contentEquals("Juno_T41")) {
            try {
                AppLog.LOG.print("T41Reader.FRfidManager.stopScan\n");
                RfidManager.stopScan();
                result = true;
            } catch (RfidException e) {
                AppLog.LOG.printf("T41Reader.Failed to stop scan: %s\n", e.toString());
            }
        }
        return result;
    }

    @Override
    protected void checkBatteryLevel() {
        AppLog.LOG.print("T41Reader. checkBatteryLevel NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    @Override
    protected void setConstantTrigger(boolean newMode) {
        AppLog.LOG.printf("T41Reader [bBuiltItReady:%B] CModeCommand: %B\n", builtInReady, newMode);
        // Pending trigger timeouts are removed before the mode changes, so an earlier one-second
        // stop cannot cut short continuous scanning.
        removeScanCallbacks();
        cMode = newMode;
        if(newMode){
            startScan();
        } else {
            stopScan();
        }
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
        if (Build.MODEL.contentEquals("Juno_T41")) {
            try {
                RfidParameters m_RfidParameters = RfidManager.getParameters();
                // The current parameters are written back unchanged before the read power is taken
                // from them; min and max power are only logged.
                RfidManager.setParameters(m_RfidParameters);
                RfidInfo m_RfidInfo = RfidManager.getInfo();
                int min_power = m_RfidInfo.getPowerMin();
                int max_power = m_RfidInfo.getPowerMax();
                int cur_power = m_RfidParameters.getReadPower();
                AppLog.LOG.printf("T41Reader.min power: %d, max power: %d, cur power: %d\n", min_power, max_power, cur_power);
                return m_RfidParameters.getReadPower();
            } catch (RfidException e) {
                AppLog.LOG.printf("T41Reader.Error setting RFID param: %s\n", e.toString());
            }
        }
        // Falls back to the cached power from setPower on other models or after an RfidException.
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
        initReader(context);
    }

    @Override
    protected boolean isReady() {
        return ready;
    }

    @Override
    protected void releaseResource() {
        deinitReader();
    }

    @Override
    protected void setTriggerState(boolean enabled) {
    }

    @Override
    public void setPower(int value) {
        if (Build.MODEL.contentEquals("Juno_T41")) {
            try {
                RfidParameters m_RfidParameters = RfidManager.getParameters();
                AppLog.LOG.printf("T41Reader.set RFID power param: %d\n", value);
                // power is cached before the parameters are applied, so it keeps the new value
                // even if setParameters then throws.
                power = value;
                m_RfidParameters.setReadPower(value);

                RfidManager.setParameters(m_RfidParameters);
            } catch (RfidException e) {
                AppLog.LOG.printf("T41Reader.Error setting RFID power param: %s\n", e.toString());
            }
        }
    }

    @Override
    protected void setWakeUp(boolean enabled) {
        AppLog.LOG.print("T41Reader. setWakeUp not implemented\n");
    }

    @Override
    protected void startTriggerScan() {
        AppLog.LOG.print("T41Reader.startTriggerScan\n");
        // Switches to single mode first. The timeout is armed only when startScan returns true, so
        // a failed start leaves no pending stop.
        cMode = false;
        if(startScan()) {
            startTimeoutScan();
        }
    }

    @Override
    protected void stopTriggerScan() {
        cMode = false;
        // Clearing the timeout also makes onScanComplete drop any tag that arrives after this
        // stop.
        removeScanCallbacks();
        stopScan();
    }

    @Override
    protected void writeEpcTagData(byte[] dataToWrite, byte[] timeToken) {
        AppLog.LOG.print("T41Reader. writeEPCTagData not implemented\n");
    }


}
