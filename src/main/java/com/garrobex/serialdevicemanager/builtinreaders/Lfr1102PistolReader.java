/*
 * Reads UHF RFID tags through a UhfManager singleton and loads the ModuleAPIJni native library
 * when constructed. A trigger scan does one synchronous EPC read and posts each entry. Constant
 * mode runs a ScanLoop thread that keeps reading and posting while the shared scanning flag is
 * true, pausing 20 ms between reads. Every EPC goes through postScanData, which drops leading
 * zeros, calls formatEpcData and applies an optional keep-last-N length limit, rereading shared
 * preferences for each tag. releaseResource stops the loop and then closes the manager after a 500
 * ms wait.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import app.StringIds;

import app.device.config.AppLog;

import logging.Logger2;

import rfid.scanner.ScannerConstants;

import uhf.UhfManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Iterator;
import java.util.List;

public class Lfr1102PistolReader extends BuiltInReader {


    /**
     * Set by initReader through getUhfManager and nulled by closeUhf.
     */
    private UhfManager uhfManager = null;
    private Thread scanThread;
    /**
     * Holds the last power the module accepted. It starts at -100, so the first setPower call is
     * skipped only if it passes exactly -100.
     */
    int currentPower = -100;
    /**
     * Shared with ScanLoop: the loop runs while this is true, and stopTriggerScan clears it.
     */
    public boolean scanning = false;

    Lfr1102PistolReader(Context ctx) {
        super(ctx);
        type = 9;
        AppLog.LOG.printf("LFR1102PistolReader.TYPE: %s\n",type);

        try{
            // A load failure is only logged, and construction continues.
            System.loadLibrary("ModuleAPIJni");
        } catch(UnsatisfiedLinkError e){
            Logger2 log = AppLog.LOG;
            if(log != null)
                log.printf("LFR1102PistolReader.UnsatisfiedLinkError: %s\n", e.getMessage());
        }
    }



    @Override
    protected void initReader() {
        AppLog.LOG.print("LFR1102PistolReader.initReader\n");
        try {
            // getUhfManager already catches errors from getInstance, so readiness here depends
            // only on whether a manager came back.
            uhfManager = getUhfManager();
        }
        catch (Exception e)	{
            AppLog.LOG.printf("LFR1102PistolReader.initReader.Exception: %s\n", e.getMessage());
        }
        if(uhfManager != null) {
            ready = true;
            builtInReady = true;
        }
        AppLog.LOG.printf("LFR1102PistolReader.initReader. bReaderPresent: %B\n", ready);
    }

    @Override
    protected void releaseResource() {
        // Clearing scanning first makes the loop exit at its next check before the manager is
        // closed.
        stopTriggerScan();
        closeUhf();
    }

    @Override
    public void setPower(int power) {
        AppLog.LOG.printf("LFR1102PistolReader.setPower: %d [cur power: %d]\n", power, currentPower);
        // The equality check runs before clamping. With currentPower 30, setPower(30) returns
        // early, but setPower(45) is clamped to 30 and sent again.
        if(currentPower == power)	{
            AppLog.LOG.print("LFR1102PistolReader.setPower.return\n");
            return;
        }
        if(power < 0)
            power = 0;
        else if(power > 30)
            power = 30;
        // this.power keeps the clamped request even if the module rejects it, so getPower can
        // differ from currentPower.
        this.power = power;
        if(uhfManager != null){
            boolean bSetPower = uhfManager.setOutputPower((short) this.power);
            if(bSetPower)
                currentPower = this.power;
            AppLog.LOG.printf("LFR1102PistolReader.setPower.res:%B [cut power:%d]\n", bSetPower, currentPower);
        }
    }

    @Override
    protected boolean isReady() {
        return ready;
    }

    @Override
    protected void setConstantTrigger(boolean bState) {

        AppLog.LOG.printf("LFR1102PistolReader [bBuiltItReady:%B] CModeCommand: %B\n",builtInReady, bState);
        if (bState) { // start constant scan
            startConstantTriggerScan();
        } else { // stop constant scan
            stopTriggerScan();
        }
    }

    protected void startConstantTriggerScan() {
        AppLog.LOG.print("LFR1102PistolReader.startConstantTriggerScan\n");
        // Only one loop runs at a time, so calls made while scanning do nothing.
        if(!scanning) {
            scanning = true;
            scanThread = new ScanLoop();
            scanThread.start();
        }
    }

    @Override
    protected void startTriggerScan() {

        // A trigger pressed during constant scanning first ends the loop and then does a single
        // read.
        if(scanning) {
            stopTriggerScan();
        }

        AppLog.LOG.print("LFR1102PistolReader.startTriggerScan\n");
        if (uhfManager != null) {
            List<String> epc_list;
            // Reads on the caller's thread, and a null or empty list posts nothing.
            epc_list = uhfManager.readEpcList();

            if (epc_list != null && !epc_list.isEmpty()) {
                AppLog.LOG.printf("LFR1102PistolReader.startTriggerScan. epc_cnt:%d\n", epc_list.size());

                for (String s : epc_list) {
                    postScanData(type, s);
                }
            }
        }
    }

    @Override
    protected void stopTriggerScan() {
        AppLog.LOG.print("LFR1102PistolReader.stopTriggerScan\n");
        // ScanLoop checks this flag on each pass, and the interrupt cuts short its 20 ms sleep.
        scanning = false;
        if(scanThread != null) {
            scanThread.interrupt();
            scanThread = null;
        }
    }

    @Override
    protected void setWakeUp(boolean bMode) {

    }

    @Override
    protected void postScanData(int type, String sData) {
        AppLog.LOG.printf("LFR1102PistolReader.postScanData[Type: %d]: %s\n", type, sData);
        // Zeros are dropped first, then the text is formatted, and the length limit applies to
        // whatever formatEpcData returns.
        String mappedData = dropLeadingZeros(sData);
            mappedData = formatEpcData(mappedData);
            mappedData = applyEpcLengthLimit(mappedData);
            super.postScanData(type, mappedData);
    }

    private String dropLeadingZeros(String data){
        AppLog.LOG.printf("LFR1102PistolReader.tagDataModification  data =%s\n", data);

        // Preferences are read again for every tag, so a settings change applies to the next tag.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean shouldDropLeading0 = sharedPref.getBoolean("drop_0_from_scan_data", false);

        if(data!=null && shouldDropLeading0) {
            // The lookahead keeps the last character, so "000A1" becomes "A1" while "0000" becomes
            // "0" rather than empty.
            data = data.replaceFirst("^0+(?!$)", "");
            AppLog.LOG.printf("LFR1102PistolReader.tagDataModification drop_leading_0_from_scan_data  =%s\n", data);
        }
        else if(data!=null){
            // With the drop preference off, zeros are still dropped when the EPC post mode equals
            // ScannerConstants.dataModes[2].
            String dataMode = sharedPref.getString("built_in_pref_epc_post", context.getString(StringIds.epc_post_format_default));
            if(dataMode.equals(ScannerConstants.dataModes[2])) {
                data = data.replaceFirst("^0+(?!$)", "");
                AppLog.LOG.printf("LFR1102PistolReader.tagDataModification Drop leading 0for ASCII  =%s\n", data);
            }
        }
        return data;
    }

    /**
     * Keeps only the last N characters when "is_post_certain_epc_length" is on and
     * "pref_epc_data_length" holds an N other than "0".
     */
    private String applyEpcLengthLimit(String data){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean shouldLimitlength = sharedPref.getBoolean("is_post_certain_epc_length", false);
        if(!shouldLimitlength){
            return data;
        }

        String EpcLengthStr = sharedPref.getString("pref_epc_data_length", "0");
        AppLog.LOG.printf("LFR1102PistolReader.tagDataModification epcLength =%s\n", EpcLengthStr);
        // The value "0" means full length, and the data passes through unchanged.
        if(!EpcLengthStr.equals("0")) {
            int epcLength;
            try {
                epcLength = Integer.parseInt(EpcLengthStr);
            } catch (NumberFormatException nfe) {
                AppLog.LOG.print("LFR1102PistolReader.setEPCSizeFromEnd can't parse value\n");
                return data;
            }
            // Null data, N of -1, or data no longer than N all leave the text whole, and an
            // unparsable value does too.
            if (data == null || epcLength == -1 || data.length() <= epcLength) {
                AppLog.LOG.print("LFR1102PistolReader.can't setEPCSizeFromEnd\n");
                return data;
            } else {
                // With N = 8, "E2801160600002" (14 chars) becomes substring(6, 14) = "60600002".
                data = data.substring(data.length() - epcLength, data.length());
                AppLog.LOG.print("LFR1102PistolReader.can't setEPCSizeFromEnd\n");
            }
        }
        else
            AppLog.LOG.print("LFR1102PistolReader setEPCSizeFromEnd length set to FULL\n");
        return data;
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
    protected String getVersion() {
        return null;
    }

    @Override
    protected int getPower() {
        return power;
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

    @Override
    protected void writeEpcTagData(byte[] rawData, byte[] barcodeIdentifier) {

    }

    @Override
    protected void checkBatteryLevel() {

    }

        /**
         * Fetches the singleton lazily, logs any exception and returns null in that case, so
         * callers must check for null.
         */
        public UhfManager getUhfManager() {
            if (uhfManager == null) {
                try {
                    uhfManager = UhfManager.getInstance(); // for LFR 1102
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.LOG.printf("LFR1102PistolReader.getmanager.error: %s\n", e.getMessage());
                }
            }
            return uhfManager;

        }

    public void closeUhf() {
        if (uhfManager != null) {
            try {
                // Waits 500 ms before closing, and if interrupted it only prints the trace and
                // still closes.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            uhfManager.close();
            AppLog.LOG.print("LFR1102PistolReader.closeUHF\n");
            uhfManager = null;
        }
    }

    /**
     * Runs on its own thread, so postScanData and the preference reads happen off the caller's
     * thread.
     */
    class ScanLoop extends Thread {
        private List epcBuffer;

        @Override
        public void run() {
            super.run();
            while (scanning) {
                // Reads the outer manager field through managerOf on every pass, so it sees the
                // field's current value.
                epcBuffer = Lfr1102PistolReader.managerOf(Lfr1102PistolReader.this).readEpcList();
                if (epcBuffer != null && !epcBuffer.isEmpty()) {

                    Iterator iterator = epcBuffer.iterator();
                    while (iterator.hasNext()) {
                        String epc = (String) iterator.next();
                        postScanData(type, epc);
                    }
                }
                // The buffer is dropped after each pass, so no list is held between reads.
                epcBuffer = null;

                try {
                    // A 20 ms pause between reads. An interrupt from stopTriggerScan lands here
                    // and is printed, and the scanning check then ends the loop.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private static UhfManager managerOf(Lfr1102PistolReader lfr1102PistolReader) {
        return lfr1102PistolReader.uhfManager;
    }
}
