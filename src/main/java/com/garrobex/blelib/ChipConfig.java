package com.garrobex.blelib;

import java.util.LinkedList;

/*
 * The command list of BleCommandQueue: first in, first out.
 */
class ChipConfig extends LinkedList<BleCommandResult> {

    // Drops every queued command of one device.
    void removeByAddress(String address) {
        removeIf(cmd -> cmd.getAddress() != null && cmd.getAddress().equals(address));
    }
}
