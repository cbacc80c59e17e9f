/*
 * Holds the state every built-in reader shares (context, connection and run flags, power, type
 * code and mode) and declares the hooks each reader implements. It also supplies shared helpers:
 * mapping a type code to a localized name, formatting EPC strings from a stored format preference
 * and a byte-order resource through RfidScanner, forwarding scan data to CallbacksSender, and
 * showing messages through the Bluetooth SPP handler when one exists.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import app.StringIds;
import app.device.config.AppLog;
import app.device.config.CallbacksSender;
import app.device.config.InstanceHolder;
import rfid.scanner.RfidScanner;

import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Base class for built-in readers. Subclasses set type in their constructor; otherwise it
 * stays 0, and getTypeName gives "" for 0.
 */
public abstract class BuiltInReader {
    /**
     * Used to reach resources and preferences in the helpers below, and kept for subclasses such
     * as A9UHFReader, which reads preferences and local broadcasts through it.
     */
    protected Context context;

    protected boolean connected;
    protected boolean running;
    protected boolean builtInReady;
    protected int power;
    protected int type;
    protected int mode;
    protected boolean ready;

    boolean scanning=false;

    /**
     * Flags BuiltInReaderManager stores and reports back without asking the reader: the
     * requested constant trigger mode, and the enabled state the scan command toggles on.
     */
    boolean constantTrigger;
    boolean enabled;

    /**
     * power, mode and ready are not set here, so they start at the Java defaults 0, 0 and false.
     */
    public BuiltInReader(Context context) {
        this.type = 0;
        this.context = context;
        this.connected = false;
        this.running = false;
        this.builtInReady = false;
    }

    /**
     * Subclasses are free to make these hooks no-ops or return fixed values, as A9UHFReader and
     * AlienALRH450Reader do for several of them.
     */
    protected  abstract void initReader();
    protected  abstract void releaseResource();
    protected  abstract void checkBatteryLevel();
    protected  abstract int getCodeType();
    protected  abstract void setOption(int option);
    protected abstract int getPower();
    public abstract void setPower(int power);
    protected abstract String getDeviceName();
    protected abstract String getSerialNumber();
    protected abstract String getVersion();
    protected abstract int getType();
    protected abstract void startTriggerScan();
    protected abstract void stopTriggerScan();
    protected abstract void writeEpcTagData(byte[] epc, byte[] data);
    protected abstract void setWakeUp(boolean value);
    protected abstract void setTriggerState(boolean value);
    protected abstract boolean isReady();
    protected abstract void setConstantTrigger(boolean value);
    protected abstract boolean setConfig(String str);

    /**
     * Codes 1 to 18 each map to one string resource; any other value, including negatives and
     * codes above 18, returns the empty string. For example, 6 returns reader_name_a9_uhf, the
     * code A9UHFReader sets.
     */
    public static String getTypeName(Context context, int i ) {
        String newString = "";
        switch (i) {

            case 1:
                newString= context.getResources().getString(StringIds.reader_name_alien);
                break;

            case 2:
                newString= context.getResources().getString(StringIds.reader_name_blubox_grail);
                break;

            case 3:
                newString= context.getResources().getString(StringIds.reader_name_blubox_1);
                break;

            case 4:
                newString=context.getResources().getString(StringIds.reader_name_blubox_v2);
                break;

            case 5:
                newString= context.getResources().getString(StringIds.reader_name_blubox_nfc);
                break;

            case 6:
                newString= context.getResources().getString(StringIds.reader_name_a9_uhf);
                break;

            case 7:
                newString= context.getResources().getString(StringIds.reader_name_rstec);
                break;

            case 8:
                newString= context.getResources().getString(StringIds.reader_name_seuic);
                break;

            case 9:
                newString= context.getResources().getString(StringIds.reader_name_blubox_oem);
                break;

            case 10:
                newString= context.getResources().getString(StringIds.reader_name_nowi_uhf_421);
                break;

            case 11:
                newString= context.getResources().getString(StringIds.reader_name_nowi_uhf_411);
                break;

            case 12:
                newString= context.getResources().getString(StringIds.reader_name_blubox_ble_oem);
                break;

            case 13:
                newString= context.getResources().getString(StringIds.reader_name_phone);
                break;

            case 14:
                newString= context.getResources().getString(StringIds.reader_name_empty);
                break;

            case 15:
                newString= context.getResources().getString(StringIds.reader_name_held_adapter);
                break;

            case 16:
                newString= context.getResources().getString(StringIds.reader_name_al8980);
                break;

            case 17:
                newString= context.getResources().getString(StringIds.reader_name_al8880m);
                break;

            case 18:
                newString= context.getResources().getString(StringIds.reader_name_al8880);
                break;


        }
        return newString;
    }

    protected String formatEpcData(String epcData) {
        // Reads the default shared preferences through the application context.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // When "built_in_pref_epc_post" is unset, the format falls back to the
        // epc_post_format_default string resource.
        String format=prefs.getString("built_in_pref_epc_post", context.getString(StringIds.epc_post_format_default));
        // The byte order comes from a string resource rather than from preferences.
        String byteOrder=context.getString(StringIds.epc_byte_order);
        AppLog.LOG.logFormat("BuiltInReader formatEPCData.format[%s] byteOrder=%s  \n",format, byteOrder);
        String formattedScan = RfidScanner.formatEpcTidData(epcData, format, byteOrder);
        AppLog.LOG.logFormat("BuiltInReader formattedScan.[%s]\n",formattedScan);
        return formattedScan;
    }

    /**
     * The type parameter hides the type field, so the value sent is the caller's argument and not
     * this reader's code.
     */
    protected void postScanData(int type, String data)
    {
        AppLog.LOG.logFormat("BuiltInReader.postScanData[Type: %d]: %s\n",type, data);
        CallbacksSender.getInstance().sendBuiltInData(type, data);
    }

    /**
     * The context argument is not used; the message is silently dropped when there is no holder
     * instance or no SPP handler.
     */
    public void notifyUser(String message, Context context) {
        AppLog appLog = InstanceHolder.getInstance();
        if (appLog != null) {
            DeviceHandler h = appLog.getBluetoothSppHandler();
            if (h != null) {
                h.showShortToast(message);
            }
        }
    }

    /**
     * Shows a titled message through showMessage, with the same null checks as notifyUser.
     */
    public void showToast(String title, String message) {
        AppLog appLog = InstanceHolder.getInstance();
        if (appLog != null) {
            DeviceHandler h = appLog.getBluetoothSppHandler();
            if (h != null) {
                h.showMessage(title, message);
            }
        }
    }

}
