/*
 * Builds a fixed table of built-in scanner and RFID reader drivers for the device model it runs
 * on, and gives callers one entry point to them by active-reader position. The constructor fills
 * eighteen slots in a fixed order, one per reader class. Each slot gets a driver only where
 * Build.MODEL contains that class's model string, and null elsewhere. It then initialises the
 * drivers it created and records in activeReaderIndexes which slots report ready. Most public
 * methods take a relative index, map it through activeReaderIndexes to a slot, forward the call to
 * that driver, and return a fixed default when the slot is null. The mapping is built once, so
 * later initReader or releaseResources calls do not change which slots count as active.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import app.StringIds;

import app.device.config.AppLog;

import android.content.Context;

import java.util.ArrayList;

public class BuiltInReaderManager
{
    /**
     * Holds exactly eighteen entries after construction, one per slot in constructor order, with
     * null where the model did not match; slot numbers are fixed, and the hard-coded get(n) calls
     * in the constructor depend on this order.
     */
    ArrayList<BuiltInReader> readers;
    Context context;
    /**
     * Number of valid leading entries in activeReaderIndexes; only relative indexes from 0 up to
     * this value minus one map to a ready driver.
     */
    int activeReaderCount = 0;

    //keeps the correspondence between the relative order of the reader with respect to the array of active readers

    //Active readers means the ready and installed drivers
    int [] activeReaderIndexes;

    /**
     * Each branch adds exactly one entry per reader class, either a driver or a null, so a
     * reader's slot does not depend on which models matched; on a PDT-90P device, for example,
     * slots 4 and 5 hold the two drivers and the other sixteen are null.
     */
    public BuiltInReaderManager(Context context)
    {
        readers = new ArrayList<>();
        this.context = context;
        if (android.os.Build.MODEL.contains("CipherLab RS30"))
        {
            readers.add(new Rs30Reader(context));
        } else
            readers.add(null);
        if (android.os.Build.MODEL.contains("Juno_T41"))
        {
            readers.add(new T41Reader(context));
        }
        else
            readers.add(null);
        if (android.os.Build.MODEL.contains("XC1003"))
        {
            readers.add(new XC1003Reader(context));
        }
        else
            readers.add(null);
        if (android.os.Build.MODEL.contains("H450"))
        {
            readers.add(new AlienALRH450Reader(context));
        }
        else
            readers.add(null);
        // Where one model carries two readers, the else branch must also add two nulls, or every
        // later slot would shift by one.
        if (android.os.Build.MODEL.contains("PDT-90P"))
        {
            readers.add(new SeuicReader(context));
            readers.add(new A9UHFReader(context));
        }
        else
        {
            readers.add(null); readers.add(null);
        }

        if (android.os.Build.MODEL.contains("TC75"))
        {
            readers.add(new TC75Reader(context));
        }
        else
            readers.add(null);
        if (android.os.Build.MODEL.contains("XG3"))
        {
            readers.add(new JanamXG3Reader(context));
        }
        else
            readers.add(null);
        if (android.os.Build.MODEL.contains("SG7100"))
        {
            readers.add(new Lfr1102PistolReader(context));
            readers.add(new Lfr1102BarcodeReader(context));
        }
        else
        {
            readers.add(null);  readers.add(null);
        }
        if (android.os.Build.MODEL.contains("SG8108"))
        {
            readers.add(new Lfr1115TabletReader(context));
            readers.add(new Lfr1115BarcodeReader(context));
        }
        else
        {
            readers.add(null);  readers.add(null);
        }


        if (android.os.Build.MODEL.contains("XG200"))
        {
            readers.add(new JanamXG200Reader(context));
        }
        else
            readers.add(null);

        if (android.os.Build.MODEL.contains("C5100"))
        {
            readers.add(new C5100Reader(context));
            readers.add(new C5100BarcodeReader(context));
        }
        else
        { readers.add(null);  readers.add(null);}


        if (android.os.Build.MODEL.contains("ax6753_66_sh_n"))
        {
            readers.add(new Nb801Reader(context));
            readers.add(new Nb801BarcodeReader(context));
        }
        else { readers.add(null);  readers.add(null);}
        if (android.os.Build.MODEL.contains("AG3"))
        {
            readers.add(new Allegro3Reader(context));
        }
        else
            readers.add(null);

        // Sized to all eighteen slots, the largest possible number of active readers; entries past
        // activeReaderCount stay 0.
        activeReaderIndexes = new int [readers.size()];

        // Initialisation runs only after every slot exists, under the same model tests as the
        // adds, so each get(n) here returns a driver rather than a null.
        if (android.os.Build.MODEL.contains("CipherLab RS30"))
        {
            readers.get(0).initReader();
        }
        if (android.os.Build.MODEL.contains("Juno_T41"))
        {
            readers.get(1).initReader();
        }
        if (android.os.Build.MODEL.contains("XC1003"))
        {
            readers.get(2).initReader();
        }
        if (android.os.Build.MODEL.contains("H450"))
        {
            readers.get(3).initReader();
        }
        if (android.os.Build.MODEL.contains("PDT-90P"))
        {
            readers.get(4).initReader();
            readers.get(5).initReader();
        }
        if (android.os.Build.MODEL.contains("TC75"))
        {
            readers.get(6).initReader();
        }
        if (android.os.Build.MODEL.contains("XG3"))
        {
            readers.get(7).initReader();
        }
        if (android.os.Build.MODEL.contains("SG7100"))
        {
            readers.get(8).initReader();
            readers.get(9).initReader();
        }
        if (android.os.Build.MODEL.contains("SG8108"))
        {
            readers.get(10).initReader();
            readers.get(11).initReader();
        }
        if (android.os.Build.MODEL.contains("XG200"))
        {
            readers.get(12).initReader();
        }
        if (android.os.Build.MODEL.contains("C5100"))
        {
            readers.get(13).initReader();
            readers.get(14).initReader();
        }
        if (android.os.Build.MODEL.contains("ax6753_66_sh_n"))
        {
            readers.get(15).initReader();
            readers.get(16).initReader();
        }
        if (android.os.Build.MODEL.contains("AG3"))
        {
            readers.get(17).initReader();
        }

        // Packs the slots whose driver reports ready into activeReaderIndexes in slot order; if on
        // a PDT-90P only slot 5 becomes ready, activeReaderIndexes starts with 5 and
        // activeReaderCount is 1, so relative index 0 means slot 5.
        activeReaderCount = 0;
        for(int i = 0; i < readers.size(); i++)
        {
            BuiltInReader reader = readers.get(i);
            if (reader != null && reader.isReady())
            {
                AppLog.LOG.printf("BuiltInReaderManager.IndexActiveReader[%d]=%d\n",activeReaderCount, i);
                activeReaderIndexes[activeReaderCount]= i;
                activeReaderCount ++;
            }
        }
    }

    /**
     * Writes constantTrigger before asking the driver to switch, so isConstantTriggerMode reports
     * the requested state whatever the driver does; an index at or past activeReaderCount reads an
     * unfilled 0 entry and so targets slot 0.
     */
    public void setConstantTriggerMode(int relativeIndex, boolean cModeCmd)
    {
        int index = activeReaderIndexes[relativeIndex];
        BuiltInReader reader = readers.get(index);
        if (reader!= null)
        {
            reader.constantTrigger = cModeCmd;
            reader.setConstantTrigger(cModeCmd);
        }
    }

    /**
     * Sets every active reader to one operation mode, numbered as the readers number their own:
     * 0 idle, 1 trigger (one read per trigger), 2 constant. Only mode 2 leaves constant reading
     * on, so with mode 1 the next tag comes from a single trigger read.
     */
    public void setOperationMode(int mode)
    {
        // Any mode other than 2, including 0 and 1, turns constant triggering off on each active
        // reader.
        for(int i = 0; i < activeReaderCount; i++)
        {
            setConstantTriggerMode(i, mode == 2);
        }
    }

    /**
     * Recounts by calling isReady on every non-null slot at call time, so unlike activeReaderCount
     * it follows later readiness changes in the drivers.
     */
    public int countActiveReaders()
    {
        int readersCount = 0;
        for(BuiltInReader reader: readers)
        {
            if (reader!=null)
            {
                boolean bReady = reader.isReady();
                if (bReady)
                {
                    readersCount++;
                }
            }
        }
        return readersCount;
    }

    public void checkBatteryLevel()
    {
        AppLog.LOG.print("BuiltInReaderManager.checkBatteryLevel\n");
        for(int i = 0; i < activeReaderCount; i++)
        {
            AppLog.LOG.printf("BuiltInReaderManager.CountReaders %d\n",activeReaderCount);
            BuiltInReader reader = readers.get(activeReaderIndexes[i]);
            if (reader!=null)
            {
                AppLog.LOG.printf("BuiltInReaderManager.reader %d\n", reader.getType());
                reader.checkBatteryLevel();
            }
        }

    }

    /**
     * With no active readers, the 0 entry of activeReaderIndexes points at slot 0, which yields 0
     * unless that slot holds a driver.
     */
    public int getFirstReaderType()
    {
        return getReaderType(0);
    }

    public int getReaderType(int relativeIndex)
    {
        int index = activeReaderIndexes[relativeIndex];
        BuiltInReader reader = readers.get(index);
        if (reader != null)
            return reader.getType();
        return 0;
    }

    public boolean isConstantTriggerMode(int relativeIndex)
    {
        int index = activeReaderIndexes[relativeIndex];
        BuiltInReader reader = readers.get(index);
        if (reader != null)
            return reader.constantTrigger;
        return false;
    }

    public String getReaderVersion(int relativeIndex)
    {
        int index = activeReaderIndexes[relativeIndex];
        BuiltInReader reader = readers.get(index);
        if (reader != null)
            return reader.getVersion();
        return "";
    }
    /**
     * -1 marks a null slot; a present driver's getPower value is returned as is, which is 0 for
     * both Janam readers.
     */
    public int getReaderBatteryLevel(int relativeIndex)
    {
        int index = activeReaderIndexes[relativeIndex];
        BuiltInReader reader = readers.get(index);
        if (reader != null)
            return reader.getPower();
        return -1;
    }

    public boolean isReaderEnabled(int relativeIndex)
    {
        int index = activeReaderIndexes[relativeIndex];
        BuiltInReader reader = readers.get(index);
        if (reader != null)
            return reader.enabled;
        return false;
    }

    public String getReaderSerialNumber(int relativeIndex)
    {
        int index = activeReaderIndexes[relativeIndex];
        BuiltInReader reader = readers.get(index);
        if (reader != null)
            return reader.getSerialNumber();
        return "";
    }

    /**
     * deviceIndex takes reader type numbers, not a relative index: the shown drivers use 8 for the
     * XG3, 13 for the XG200, and 14 and 15 for the C5100 readers, and each maps to that reader's
     * label here; values outside 1 to 18 give an empty string.
     */
    public String getReaderLabel(int deviceIndex)
    {
        switch(deviceIndex)
        {
            case 1:
                return context.getResources().getString(StringIds.TEXT_SCAN_MENU);
            case 2:
                return context.getResources().getString(StringIds.TEXT_UHF_READER);
            case 3:
                return context.getResources().getString(StringIds.DB_CONFIG_TITLE_DB);
            case 4:
                return context.getResources().getString(StringIds.RFID_INDICATION);
            case 5:
                return context.getResources().getString(StringIds.SEUIC_INDICATION);
            case 6:
                return context.getResources().getString(StringIds.A9_INDICATION);
            case 7:
                return context.getResources().getString(StringIds.ZEBRA3600_INDICATION);
            case 8:
                return context.getResources().getString(StringIds.JANAM_INDICATION);
            case 9:
                return context.getResources().getString(StringIds.LFR1102_INDICATION);
            case 10:
                return context.getResources().getString(StringIds.LFR1102BARCODE_INDICATION);
            case 11:
                return context.getResources().getString(StringIds.LFR1115_INDICATION);
            case 12:
                return context.getResources().getString(StringIds.LFR1115BARCODE_INDICATION);
            case 13:
                return context.getResources().getString(StringIds.JANAMXG200_INDICATION);
            case 14:
                return context.getResources().getString(StringIds.C5100_INDICATION);
            case 15:
                return context.getResources().getString(StringIds.C5100BARCODE_INDICATION);
            case 16:
                return context.getResources().getString(StringIds.NB801_INDICATION);
            case 17:
                return context.getResources().getString(StringIds.NB801BARCODE_INDICATION);
            case 18:
                return context.getResources().getString(StringIds.ALLEGRO_INDICATION);
            default:
                return "";
        }
    }

    public String getReaderName(int relativeIndex)
    {
        int index = activeReaderIndexes[relativeIndex];
        BuiltInReader reader = readers.get(index);
        if (reader != null)
            return reader.getDeviceName();
        return "";
    }
    public int getReaderCodeType(int relativeIndex)
    {
        int index = activeReaderIndexes[relativeIndex];
        BuiltInReader reader = readers.get(index);
        if (reader != null)
            return reader.getCodeType();
        return -1;
    }
    public void initReader(int relativeIndex)
    {
        int index = activeReaderIndexes[relativeIndex];
        BuiltInReader reader = readers.get(index);
        if (reader != null)
            reader.initReader();
        else
        {
            AppLog.LOG.printf("BuiltInReaderManager.initReader[%d (%d)]. reader = null\n",relativeIndex, index);
        }
    }

    /**
     * Reads builtInReady rather than calling isReady, so it turns false after releaseResources
     * even for the Janam drivers, whose isReady reads a separate ready flag that release leaves
     * set.
     */
    public boolean isReaderReady(int relativeIndex)
    {
        int index = activeReaderIndexes[relativeIndex];
        BuiltInReader reader = readers.get(index);
        if (reader != null)
            return reader.builtInReady;
        return false;
    }

    /**
     * Walks all slots rather than activeReaderIndexes and releases only drivers whose isReady is
     * true; the builtInReady it clears afterwards is what isReaderReady reports.
     */
    public void releaseResources() {
        for(BuiltInReader reader : readers)
        {
            if (reader!= null && reader.isReady())
            {
                AppLog.LOG.printf("BuiltInReaderManager.releaseResource: type: %d \n",reader.type);
                reader.releaseResource();
                reader.builtInReady = false;
            }
        }
    }


    /**
     * Like setConstantTriggerMode this overwrites constantTrigger, but it forwards to
     * setTriggerState, which is empty in both Janam drivers.
     */
    public void setTriggerActive(int index, boolean active)
    {
        BuiltInReader reader = readers.get(activeReaderIndexes[index]);
        if (reader != null) {
            reader.constantTrigger = active;
            reader.setTriggerState(active);
        }
    }

    /**
     * param goes to the driver's setPower; both Janam drivers ignore it.
     */
    public void setReaderParameter(int index, int param)
    {
        BuiltInReader reader = readers.get(activeReaderIndexes[index]);
        if (reader!= null){
            reader.setPower(param);
        }
    }

    /**
     * Only stores the flag that isReaderEnabled reads; nothing is sent to the driver.
     */
    public void setReaderEnabled(int index, boolean active)
    {
        BuiltInReader reader = readers.get(activeReaderIndexes[index]);
        if (reader!= null)
        {
            reader.enabled = active;
        }
    }

    /**
     * Returns the driver's setConfig result, or false for a null slot; both Janam drivers return
     * false.
     */
    public boolean applyReaderConfig(int index, String message)
    {
        BuiltInReader reader = readers.get(activeReaderIndexes[index]);
        if (reader != null) {
            return reader.setConfig(message);
        }
        return false;
    }

    public void setReaderOption(int index, int optionNumber)
    {
        BuiltInReader reader = readers.get(activeReaderIndexes[index]);
        if (reader!= null){ reader.setOption(optionNumber);
        }
    }

    /**
     * The flag goes to the driver's setWakeUp.
     */
    public void setReaderFlag(int index, boolean active)
    {
        BuiltInReader reader = readers.get(activeReaderIndexes[index]);
        if (reader != null) {
            reader.setWakeUp(active);
        }
    }

    /**
     * A null slot only logs, with both the relative index and the slot it mapped to.
     */
    public void startTriggerScan(int index)
    {
        BuiltInReader reader = readers.get(activeReaderIndexes[index]);
        if (reader != null) {
            reader.startTriggerScan();
        }
        else
        {
            AppLog.LOG.printf("BuiltInReaderManager.startTriggerScan[%d (%d)]. reader = null\n",index, activeReaderIndexes[index] );
        }
    }

    public void stopTriggerScan(int index)
    {
        BuiltInReader reader = readers.get(activeReaderIndexes[index]);
        if (reader != null)
        {
            reader.stopTriggerScan();
        }
    }

    public void writeEpcTagData(int index, byte[] ePCID, byte[] targetData)
    {
        // Logged before the null check so the mapping shows even when no driver is present.
        AppLog.LOG.printf("BuiltInReaderManager.writeEPCTagData[%d (%d)]\n",index, activeReaderIndexes[index]);
        BuiltInReader reader = readers.get(activeReaderIndexes[index]);
        if (reader != null)
        {
            AppLog.LOG.print("BuiltInReaderManager.reader != null\n");
            reader.writeEpcTagData(ePCID, targetData);
        }
    }



}
