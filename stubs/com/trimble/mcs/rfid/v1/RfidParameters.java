package com.trimble.mcs.rfid.v1;

/**
 * Stand-in for Trimble's RFID SDK (com.trimble.mcs.rfid.v1), which no registry serves: the
 * reader settings builtinreaders.T41Reader reads and writes (read power only). The stand-in
 * RfidManager never hands one out.
 */
public class RfidParameters {

    private int readPower;

    public int getReadPower() {
        return readPower;
    }

    public void setReadPower(int readPower) {
        this.readPower = readPower;
    }
}
