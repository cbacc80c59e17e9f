/*
 * Declares the BLE client contract: BleCallback listeners are added and removed here, initialize
 * takes an Android Context, and each per-device call is keyed by an address string, with reads and
 * writes also naming a characteristic UUID string. Most calls return an int; the callback, logger,
 * notify and auto-connect setters and close return nothing.
 */
package app.ble2;

import android.content.Context;

import java.nio.ByteBuffer;

public interface BleApi {
    public void setCallback(BleCallback callback);
    public void removeCallback(BleCallback callback);
    public int initialize(Context appContext);
    public int setEnabled(String address, boolean enable);
    /**
     * Writes come as bytes or string, each with or without a key string placed before the payload.
     */
    public int writeBytesWithKey(String address, String uuid, String key, ByteBuffer buf);
    public int writeStringWithKey(String address, String uuid, String key, String value);
    public int writeBytes(String address, String uuid, ByteBuffer buf);
    public int writeString(String address, String uuid, String value);
    public int readString(String address, String uuid);
    public int readValue(String address, String uuid, boolean enable);
    public int enableNotifications(String address, boolean enable);
    public void setNotify(String address, boolean enable);
    public int setTimeout(String address, long timeOutMs);
    public void setAutoConnect(String address, boolean enable);
    public int sendCommand(String address, String cmd, String name, boolean enable);
    public void setLogger(logging.Logger2 logger);
    public void close();
}
