/*
 * Single-method callback that receives an Android Message, so a lambda can implement it.
 */
package app.ble2;

import android.os.Message;

public interface MessageHandler {
    void handleMessage(Message msg);
}
