/*
 * Lists the kinds of BLE request: a read, two write forms, notify, connect and disconnect.
 */
package app.ble2;

public enum BleOperation {
    READ
    , WRITE_STRING
    , WRITE_BYTES
    , NOTIFY
    , CONNECT
    , DISCONNECT
}
