package com.garrobex.blelib;

import java.nio.ByteBuffer;

import app.ble2.BleOperation;

/**
 * One GATT command queued for one device, and its result. The value is a string, a byte buffer
 * or a flag, by the operation; status and the error text are set when the queue sends it (0 sent).
 */
public class BleCommandResult {
    private String address;
    private BleOperation type;
    private String serviceUuid;
    private String charUuid;
    private String stringValue;
    private ByteBuffer bytes;
    private boolean enable;
    private int status = 0;
    private String errorMessage;

    public BleCommandResult(String address, BleOperation type, String serviceUuid, String charUuid, String value) {
        this(address, type, serviceUuid, charUuid);
        this.stringValue = value;
    }

    public BleCommandResult(String address, BleOperation type, String serviceUuid, String charUuid, ByteBuffer values) {
        this(address, type, serviceUuid, charUuid);
        this.bytes = values;
    }

    public BleCommandResult(String address, BleOperation type, String serviceUuid, String charUuid, boolean enable) {
        this(address, type, serviceUuid, charUuid);
        this.enable = enable;
    }

    public BleCommandResult(String address, BleOperation type, boolean enable) {
        this(address, type, null, null);
        this.enable = enable;
    }

    private BleCommandResult(String address, BleOperation type, String serviceUuid, String charUuid) {
        this.address = address;
        this.type = type;
        this.serviceUuid = serviceUuid;
        this.charUuid = charUuid;
    }

    public String getAddress() { return address; }
    public BleOperation getType() { return type; }
    public String getServiceUuid() { return serviceUuid; }
    public String getCharUuid() { return charUuid; }
    public String getStringValue() { return stringValue; }
    public ByteBuffer getBytes() { return bytes; }
    public void setData(ByteBuffer values) { bytes = values; }
    public boolean getEnable() { return enable; }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public String getErrorMessage() { return errorMessage; }
    public void setError(String errorMessage) { this.errorMessage = errorMessage; }

    /**
     * The error text, which is what the callers log.
     */
    @Override
    public String toString() {
        return errorMessage != null ? errorMessage : "";
    }
}
