package com.trimble.mcs.rfid.v1.aei;

import com.trimble.mcs.rfid.v1.RfidException;

/**
 * Stand-in for Trimble's RFID SDK (com.trimble.mcs.rfid.v1.aei), which no registry serves: its
 * decoder of AEI (rail equipment) tag data, with only the members builtinreaders.T41Reader calls.
 * The AEI decoding is the SDK's and is not here, so decodeTagData reports that it cannot decode
 * and T41Reader posts the raw tag ID.
 */
public class AeiTag {

    private int equipmentGroup;

    protected AeiTag() {
    }

    public static AeiTag decodeTagData(String tagData) throws RfidException {
        throw new RfidException("AEI tag decoding not available");
    }

    public int getEquipmentGroup() {
        return equipmentGroup;
    }
}
