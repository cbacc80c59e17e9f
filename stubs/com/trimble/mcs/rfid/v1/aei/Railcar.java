package com.trimble.mcs.rfid.v1.aei;

/**
 * Stand-in for Trimble's RFID SDK (com.trimble.mcs.rfid.v1.aei), which no registry serves: the
 * decoded AEI tag of a railcar, whose car number builtinreaders.T41Reader posts. The stand-in
 * AeiTag.decodeTagData never makes one.
 */
public class Railcar extends AeiTag {

    private int carNumber;

    protected Railcar() {
    }

    public int getCarNumber() {
        return carNumber;
    }
}
