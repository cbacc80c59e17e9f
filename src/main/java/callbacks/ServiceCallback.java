package callbacks;

import android.os.Message;

/**
 * The client of BluetoothService (DeviceHandler.callback). The service hands it every message it
 * sends to its client, and the command objects that scanners pass on as they are.
 */
public interface ServiceCallback {

    void onMessage(Message message);

    void onCommandObject(String address, int command, Object obj);
}
