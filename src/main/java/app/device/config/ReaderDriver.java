/*
 * Declares the operations a built-in reader driver provides: lifecycle, connection, status
 * queries, sending data and keyed value lookups.
 */
package app.device.config;

import android.content.Context;

/**
 * Interface para drivers de leitores integrados.
 */
public interface ReaderDriver {
    void initialize();

    void release();

    int connect(Context context, SdmEventListener app, String type);

    int queryStatus(String deviceType);

    int getState();

    int sendData(String protocol, byte[] data);

    int getValue(String key);
}
