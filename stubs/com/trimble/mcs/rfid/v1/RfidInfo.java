package com.trimble.mcs.rfid.v1;

/**
 * Stand-in for Trimble's RFID SDK (com.trimble.mcs.rfid.v1), which no registry serves: the
 * reader's description, of which builtinreaders.T41Reader reads the power range. The stand-in
 * RfidManager never hands one out.
 */
public class RfidInfo {

    private int powerMin;
    private int powerMax;

    public int getPowerMin() {
        return powerMin;
    }

    public int getPowerMax() {
        return powerMax;
    }
}
