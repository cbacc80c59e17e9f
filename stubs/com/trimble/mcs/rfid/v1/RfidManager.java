package com.trimble.mcs.rfid.v1;

import android.content.Context;

/**
 * Stand-in for Trimble's RFID SDK (com.trimble.mcs.rfid.v1), which no registry serves: its RFID
 * manager, with only the members builtinreaders.T41Reader calls. There is no Trimble RFID module
 * here: init reports that no reader was found, so the T41 reader never comes up, and every other
 * call reports the same.
 */
public class RfidManager {

    private RfidManager() {
    }

    public static void init(Context context, int mode, RfidStatusCallback callback) throws RfidException {
        throw new RfidException("No RFID reader found");
    }

    public static void deinit() throws RfidException {
        throw new RfidException("No RFID reader found");
    }

    public static void startScan() throws RfidException {
        throw new RfidException("No RFID reader found");
    }

    public static void stopScan() throws RfidException {
        throw new RfidException("No RFID reader found");
    }

    public static RfidParameters getParameters() throws RfidException {
        throw new RfidException("No RFID reader found");
    }

    public static void setParameters(RfidParameters parameters) throws RfidException {
        throw new RfidException("No RFID reader found");
    }

    public static RfidInfo getInfo() throws RfidException {
        throw new RfidException("No RFID reader found");
    }
}
