/*
 * Holder of seven int settings; the constructor sets them to defaults through reset, and clone
 * copies them.
 */
package app.weldalia;

////////////////////////////////////////////////////////////////////////////
//region LLRP READER DATA

public class ReaderParams implements Cloneable {

    public int timeout;
    public int mode;
    public int searchMode;
    public int filterMode;
    public int antennaFlag;
    public int stateFlag;
    public int reportFlag;

    public ReaderParams() {
        reset ();
    }

    /**
     * Object.clone copies every int field; the catch builds a default instance instead.
     */
    public ReaderParams clone() {
        ReaderParams result = null;
        try {
           result = (ReaderParams) super.clone();
        } catch (CloneNotSupportedException e) {
            if (result == null)
                result = new ReaderParams();
        }
        return result;
    }

    /**
     * Defaults: timeout 250, mode, searchMode and filterMode 0, and the antenna, state and report
     * flags 1.
     */
    public void reset() {
        timeout = 250;
        mode = 0;
        searchMode = 0;
        filterMode = 0;
        antennaFlag = 1;
        stateFlag = 1;
        reportFlag = 1;
    }
}
//endregion
