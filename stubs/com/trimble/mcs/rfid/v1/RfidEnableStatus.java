package com.trimble.mcs.rfid.v1;

/**
 * Stand-in for Trimble's RFID SDK (com.trimble.mcs.rfid.v1), which no registry serves: the
 * status passed to RfidStatusCallback.onRfidStartup. builtinreaders.T41Reader only names the
 * type, and the stand-in RfidManager never makes one.
 */
public class RfidEnableStatus {

    private RfidEnableStatus() {
    }
}
