package com.trimble.mcs.rfid.v1;

/**
 * Stand-in for Trimble's RFID SDK (com.trimble.mcs.rfid.v1), which no registry serves: the
 * start-up callback that builtinreaders.T41Reader hands to RfidManager.init. The stand-in
 * RfidManager never calls it.
 */
public interface RfidStatusCallback {

    void onRfidStartup(RfidEnableStatus status);
}
