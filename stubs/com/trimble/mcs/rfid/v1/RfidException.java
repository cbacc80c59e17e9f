package com.trimble.mcs.rfid.v1;

/**
 * Stand-in for Trimble's RFID SDK (com.trimble.mcs.rfid.v1), which no registry serves: the
 * SDK's checked error, which every RfidManager call of this stand-in throws (no reader found).
 */
public class RfidException extends Exception {

    public RfidException(String message) {
        super(message);
    }
}
