/*
 * Recognizes supported USB serial adapters by descriptor string once initialized. The constructor
 * only stores the context. init then marks the manager initialized, creates a Handler, and fetches
 * the shared AppLog from InstanceHolder and the DeviceRegistry instance. isTrimbleDevice depends
 * on that order and answers false until init has run.
 */
package app.device.config;

import android.content.Context;
import android.os.Handler;

public class TrimbleUartManager {
    private static final int[] baudRates = new int[]{9600, 57600, 115200, 230400, 38400, 28800, 19200, 14400, 2400, 1200};
    Context context;
    AppLog serialManager;
    private final Lock2 lock;
    public static final String[] knownDeviceNames = new String[]{"idChamp EM-RS3", "idChamp EM-RS4", "idChamp EM-NF2", "idChamp EM-NF3", "idChamp NF4"};

    Handler handler;
    boolean active;
    boolean initialized;
    DeviceRegistry uartDriver;

    TrimbleUartManager(Context context) {
        this.lock = new Lock2();
        this.serialManager = null;
        this.uartDriver = null;
        this.active = false;
        this.initialized = false;
        this.context = context;
    }

    public void shutdown() {
    }

    public void init() {
        this.initialized = true;
        // A no-argument Handler binds to the calling thread's looper, so init must be called on a
        // thread that has one.
        this.handler = new Handler();
        AppLog.LOG.logMessage("TrimbleEM.UartManager.acquireInstance\n");
        this.serialManager = InstanceHolder.getInstance();
        this.uartDriver = DeviceRegistry.getInstance();
    }

    public boolean isTrimbleDevice(String usbdevname) {
        if (!this.initialized) {
            AppLog.LOG.logMessage("isTrimbleDevice. Not Inited. return\n");
            return false;
        } else {
            boolean ok = false;
            // Each test is an exact, case-sensitive match of the whole string, embedded newline
            // included. The same IDs in another letter case or layout return false, and a null
            // argument throws NullPointerException.
            if (usbdevname.equals("PID:0x6FA0\nVID:0x403")) {
                ok = true;
            } else if (usbdevname.equals("PID:0x6FA1\nVID:0x403")) {
                ok = true;
            } else if (usbdevname.equals("PID:0x0428\nVID:0x09D8")) {
                ok = true;
            } else if (usbdevname.equals("PID:0x6FA3\nVID:0x403")) {
                ok = true;
            }

            // Logging is skipped when AppLog.LOG is null, and the result is returned either way.
            if (AppLog.LOG != null) {
                AppLog.LOG.log("isTrimbleDevice[%s].ret:%B\n", usbdevname, ok);
            }

            return ok;
        }
    }

    public void sendData(String devaddr, byte[] dataToSend) {
    }

    public boolean openConnection(Handler handler, String deviceAlias, String usbdevname, String bleAddrOfDevice) {
        return false;
    }

    private class Lock2 {
    }
}
