/*
 * Holds one process-wide DeviceStateManager implementation that BleHandler calls to read device
 * state and to set state codes, retry counts and LeDevice links. getInstance throws
 * IllegalStateException until setInstance has stored a non-null value, and setInstance throws once
 * a non-null value is stored. Initializing this class also loads and initializes SioDevice through
 * stateClass, and a load failure is rethrown as a RuntimeException.
 */
package app.ble;

import app.device.config.SioDevice;

public abstract class DeviceStateManager {
    /**
     * volatile, so a value set on one thread is visible to getInstance on other threads.
     */
    private static volatile DeviceStateManager instance;

    public static DeviceStateManager getInstance() {
        DeviceStateManager result = instance;
        if (result == null) {
            throw new IllegalStateException("Something is wrong: " + result);
        }
        return result;
    }

    private static Class loadClass(String name) {
        try {
            return Class.forName(name, true, DeviceStateManager.class.getClassLoader());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void setInstance(DeviceStateManager value) {
        if (instance != null) throw new IllegalStateException();
        instance = value;
    }

    // Device state methods
    protected abstract int getDeviceState(SioDevice device);
    protected abstract void registerDevice(SioDevice device, LeDevice leDevice);
    protected abstract void setStateCode(SioDevice device, int state);
    protected abstract void setRetryCount(SioDevice device, int value);

    // Loads and initializes the Device class together with this class.
    private static final Class stateClass = loadClass(SioDevice.class.getName());
}
