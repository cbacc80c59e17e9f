/*
 * Settings for one reader: address, type and kind, per-antenna enable flags and RSSI thresholds
 * for 32 antennas, and reader params.
 */
package app.weldalia;

import app.device.config.AppLog;

////////////////////////////////////////////////////////////////////////////
//region LLRP READER DATA

public class ReaderInfo implements Cloneable {

    /**
     * Every antenna starts enabled with threshold -100, so by default only reports below -100 are
     * dropped.
     */
    public ReaderInfo(String address, ReaderType type, LocationKind loc) {
        this.address = address;
        this.type = type;
        this.kind = loc;
        thresholds = new int[32];
        antennaEnabled = new boolean[32];

        for (int i=0; i<32; i++) {
            thresholds [i] = - 100;
            antennaEnabled [i] = true;
        }

        params = new ReaderParams();
    }
    public String address;
    public ReaderType type;
    public LocationKind kind;
    public int[] thresholds;
    public boolean[] antennaEnabled;
    public ReaderParams params;

    /**
     * super.clone leaves thresholds and antennaEnabled shared with the original, and only params
     * gets its own copy; returns null if cloning fails.
     */
    public ReaderInfo clone() {
        ReaderInfo result = null;
        try {
            result = (ReaderInfo) super.clone();
            result.params = this.params.clone();
        } catch (CloneNotSupportedException e) {
            AppLog.LOG.print("LLRPReader:create:LlrpParams== null!\n");
        }
        return result;
    }

    public String toString () {
        return address;
    }
}
//endregion
