/*
 * Drives the built-in UHF RFID module through the shared UhfManager, either as one timed inventory
 * or as continuous asynchronous reading. Trigger calls set multiMode and then call runInventory,
 * which flips the volatile started and inventory flags and starts a worker thread running
 * inventoryTask or multiInventoryTask. Workers pass tag lists to reportTags, which turns each tag
 * into a message for the handler, and the handler gives the EPC to postScanData on its own thread.
 * initReader must run first: until it sets reader, runInventory returns early and setPower only
 * stores the value.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import app.device.config.AppLog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.uhf.api.cls.Reader;

import java.util.List;

import logging.Logger2;
import uhf.UhfManager;
import util.ByteUtils;

/**
 * Интегрированный считыватель. Планшет LFR1115
 */
public class Lfr1115TabletReader extends BuiltInReader{
    /**
     * Hex EPC of the last tag passed through reportTags; it is overwritten for every tag, so after
     * a batch it holds that batch's final tag.
     */
    String lastEpc;
    /**
     * Static, so every instance, subclasses included, shares one manager; releaseResource on any
     * of them nulls it, and worker threads copy it to a local and stop when they find null.
     */
    public static UhfManager reader = null;
    /**
     * Keeps multiInventoryTask looping; volatile because runInventory clears it from another
     * thread.
     */
    private volatile boolean inventory = false;
    /**
     * True while an inventory is running; runInventory uses this flag, not its argument, to choose
     * between starting and stopping.
     */
    private volatile boolean started = false;
    /**
     * Set by the trigger methods just before runInventory: true for continuous asynchronous
     * reading, false for one timed inventory.
     */
    private boolean multiMode = false;

    /**
     * Each pass drains the tags buffered since asyncStartReading, or runs a 50-unit timed
     * inventory if multiMode is false. It keeps going until inventory turns false or reader
     * becomes null.
     */
    private Runnable multiInventoryTask = new Runnable() {
        public void run() {
            Logger2 log = AppLog.LOG;
            if (log != null) {
                log.printf("LFR1115TabletReader.inventoryTaskMulti. isRunning=%B isStart=%B\n", inventory, started);
            }
            while (inventory) {
                UhfManager r = reader;
                if(r == null) break;
                if (!started) continue;
                List<Reader.TAGINFO> ltag;
                if(multiMode)
                    ltag = r.readAsyncTags();
                else
                    ltag = r.tagInventoryByTimer((short) 50);
                reportTags(ltag);
            }

            AppLog.LOG.printf("LFR1115TabletReader.inventoryTaskMulti.**END** isRunning=%B isStart=%B\n", inventory, started);
        }
    };

    /**
     * One-shot read: one timed inventory, retried once if it finds no tags, so an empty first pass
     * costs a second 50-unit wait before the empty result is reported.
     */
    private Runnable inventoryTask = new Runnable() {
        public void run() {
            UhfManager r = reader;
            if(r == null) return;
            List<Reader.TAGINFO> ltag;
            Logger2 log = AppLog.LOG;
            if (log != null) {
                log.print("LFR1115TabletReader.inventoryTask.run()tagInventoryByTimer.1 *****\n");
            }
            ltag = r.tagInventoryByTimer((short) 50);
            log = AppLog.LOG;
            if (log != null) {
                log.print("LFR1115TabletReader.inventoryTask.run()tagInventoryByTimer.2 *****\n");
            }
            if (ltag == null || ltag.size() == 0) {
                ltag = r.tagInventoryByTimer((short) 50);
                log = AppLog.LOG;
                if (log != null) {
                    log.print("LFR1115TabletReader.inventoryTask.run()tagInventoryByTimer.3 *****\n");
                }
            }
            reportTags(ltag);
            // Cleared here because the task ends itself; the next runInventory therefore starts a
            // new read rather than taking the stop branch.
            started = false;
            r.finishInventory();
        }
    };

    /**
     * Starts a read when started is false and stops one when it is true. Example: startTriggerScan
     * while a single read is still running reaches the stop branch and only clears the flags.
     */
    private void runInventory(boolean bStart) {
        AppLog.LOG.printf("LFR1115TabletReader.runInventory.bStart:%B isMulti:%B isStart:%B isRunning:%B\n", bStart, multiMode, started, inventory);
        if (reader == null) return;
        AppLog.LOG.print("LFR1115TabletReader.runInventory 1\n");
        // Если это мульти режим, вызвали стоп, а чтение уже остановлено, то выходим
        if (!bStart && multiMode && !started) {
            AppLog.LOG.print("LFR1115TabletReader.runInventory. Sent Stop when we in Stop. return\n");
            return;
         }

        if (!started) {
            AppLog.LOG.print("LFR1115TabletReader.runInventory 3\n");
            // The inventory filter is cleared before every start; a failure is only logged and the
            // start goes on.
            boolean res = reader.setCancelInventoryFilter();
            if(!res) {
                AppLog.LOG.printf("LFR1115TabletReader.setCancleInventoryFilter.res:%B\n", res);
            }
            // Set before either worker starts, since multiInventoryTask exits at once if it reads
            // false.
            inventory = true;

            if (multiMode) {
                // Errors from fast mode and from asyncStartReading are logged but do not end the
                // start; started is still set.
                Reader.READER_ERR res1 = reader.setFastMode();
                if(res1 != Reader.READER_ERR.MT_OK_ERR) {
                    AppLog.LOG.printf("LFR1115TabletReader.setFastMode.res:%s[%d]\n", res1.name(), res1.value());
                }
                res1 = reader.asyncStartReading();
                if(res1 != Reader.READER_ERR.MT_OK_ERR) {
                    AppLog.LOG.printf("LFR1115TabletReader.asyncStartReading.res:%s[%d]\n", res1.name(), res1.value());
                }
                // Must be true before the thread runs, or the worker loop would skip reading until
                // it is set.
                started = true;
                new Thread(multiInventoryTask).start();
            }
            else {
                started = true;
                new Thread(inventoryTask).start();
            }
        } else {
            if(multiMode) {
                AppLog.LOG.print("LFR1115TabletReader.runInventory. stop Multi\n");
                // Cleared before asyncStopReading so the worker loop stops asking for tags.
                inventory = false;
                Reader.READER_ERR res = reader.asyncStopReading();
                if(res != Reader.READER_ERR.MT_OK_ERR) {
                    AppLog.LOG.printf("LFR1115TabletReader.asyncStopReading.res:%s[%d]\n", res.name(), res.value());
                }
                res = reader.setCancelFastMode();
                if(res != Reader.READER_ERR.MT_OK_ERR) {
                    AppLog.LOG.printf("LFR1115TabletReader.setCancleFastMode.res:%s[%d]\n", res.name(), res.value());
                }
                try {
                    // We wait a bit for the thread will exit from reading
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Both flags are reset after any stop, including the single-read case where the task
            // may still be running and will clear started itself.
            inventory = false;
            started = false;
        }
    }

    /**
     * Bound to the looper of the constructing thread, so tags from worker threads reach
     * postScanData on that thread.
     */
    private Handler handler = new Handler() {
        // Only what 1 is handled; the EPC is posted with 11 unless it is null or empty, and the
        // RSSI is only logged.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String strEPC = msg.getData().getString("epc");
                    String strRssi = msg.getData().getString("rssi");
                    AppLog.LOG.printf("LFR1115TabletReader.Scan: epc:%s  rssi:%s\n", strEPC, strRssi);
                    if(strEPC != null && strEPC.length() > 0) {
                        Lfr1115TabletReader.this.postScanData(11, strEPC);
                    }
                    break;
            }
        }
    };

    void reportTags(List<Reader.TAGINFO> ltag) {
        if(ltag != null && ltag.size() > 0) {
            String epc;
            for (Reader.TAGINFO xtag : ltag) {
                // The EpcId bytes become a hex string over the array's full length; the RSSI
                // travels as a decimal string.
                epc = ByteUtils.toHexString(xtag.EpcId, xtag.EpcId.length);
                int rssi = xtag.RSSI;
                this.lastEpc = epc;
                Message msg = new Message();
                msg.what = 1;
                Bundle mBundle = new Bundle();
                mBundle.putString("epc", epc);
                mBundle.putString("rssi", "" + rssi);
                msg.setData(mBundle);
                // Each tag goes as its own message, so a batch of three tags gives three
                // postScanData calls, in list order.
                this.handler.sendMessage(msg);
            }
        }
    }

    Lfr1115TabletReader(Context ctx) {
        super(ctx);
        type = 11;
        AppLog.LOG.printf("LFR1115TabletReader.TYPE: %s\n", type);
    }
    @Override
    protected void setConstantTrigger(boolean b) {
        AppLog.LOG.printf("LFR1115TabletReader [bBuiltItReady:%B] CModeCommand: %B\n", builtInReady, b);
        // Always uses continuous mode: true starts asynchronous reading when idle, false stops it,
        // and a second true while running takes the stop branch.
        multiMode = true;
        runInventory(b);
    }

    @Override
    protected void checkBatteryLevel() {

    }

    @Override
    protected String getDeviceName() {
        return null;
    }

    @Override
    protected int getPower() {
        if(reader != null) {
            // The reading is not kept; the value returned is the one last stored by setPower.
            reader.readPower();
        }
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
        return 0;
    }
    @Override
    protected int getType() {
        return type;
    }

    @Override
    protected void initReader() {
        AppLog.LOG.print("LFR1115TabletReader.initReader\n");
        try {
            // An exception is logged and leaves reader as it was; ready and builtInReady are set
            // only when a manager is present.
            reader = UhfManager.getInstance();
        } catch (Exception e) {
            AppLog.LOG.printf("LFR1115TabletReader.initReader.Exception: %s\n", e.getMessage());
        }
        if(reader != null) {
            ready = true;
            builtInReady = true;
        }
    }

    @Override
    protected boolean isReady() {
        return ready;
    }

    @Override
    protected void releaseResource() {
        AppLog.LOG.print("LFR1115TabletReader.releaseReaderResource\n");
        if(reader != null) {
            reader.release();
            // Nulling the static field also ends any running worker at its next check.
            reader = null;
        }
        started = false;
    }

    @Override
    protected void setTriggerState(boolean b) {
    }

    @Override
    public void setPower(int power) {
        AppLog.LOG.printf("LFR1115TabletReader.setPower: %d\n", power);

        // Set limit for power value min 5 max 30
        if(power < 5) power = 5;
        // Example: 40 becomes 30 and 0 becomes 5; the clamped value is stored even when there is
        // no reader.
        if(power > 30) power = 30;

        this.power = power;
        if(reader != null) {
            // The same level is passed as both arguments.
            Reader.READER_ERR res = reader.setPower(power, power);
            AppLog.LOG.printf("LFR1115TabletReader.setPower.res:%s[%d]\n", res.name(), res.value());
        }
    }

    @Override
    protected boolean setConfig(String s) {
        if(reader != null) {
            // Only logs the current region; the config string is not used and the result is always
            // true.
            Reader.Region_Conf curRegion = reader.getRegion();
            if(curRegion != null)
                AppLog.LOG.printf("LFR1115TabletReader.currentFreRegion:%s[%d]\n", curRegion.name(), curRegion.value());
        }
        return true;
    }

    @Override
    protected void setOption(int i) {

    }

    @Override
    protected void setWakeUp(boolean b) {

    }

    @Override
    protected void startTriggerScan() {
        AppLog.LOG.print("LFR1115TabletReader.startTriggerScan\n");
        // Single timed read; if a read is still running, runInventory stops it instead.
        multiMode = false;
        runInventory(true);
    }

    @Override
    protected void stopTriggerScan() {
        AppLog.LOG.print("LFR1115TabletReader.stopTriggerScan\n");
        // A running read is stopped; with nothing running, nothing happens.
        multiMode = true;
        runInventory(false);
    }

    @Override
    protected void writeEpcTagData(byte[] bytes, byte[] bytes1) {

    }
}
