/*
 * Keeps a single registered implementation that reads and writes per-device state of SioDevice
 * objects for this package, through abstract getters and setters. An implementation is registered
 * once through setInstance. Callers such as SoftResetter fetch it with getInstance at each use.
 * Loading this class also initializes SioDevice through the deviceClass field. Every accessor
 * takes the device whose state it touches as its first argument.
 */
package com.garrobex.serialdevicemanager.bluetoothspp;

import app.device.config.SioDevice;
import app.ble.LeDevice;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Accessor for the package-level state of SioDevice.
 */
public abstract class BluetoothServiceAccessor {
    /**
     * Volatile so that a registration made on one thread is visible to getInstance on another; it
     * stays null until setInstance runs.
     */
    private static volatile BluetoothServiceAccessor instance;

    /**
     * Class.forName with initialize set to true runs the static initialization of SioDevice while
     * this class is being initialized; loadClass rethrows a load failure unchecked, so this class
     * then fails to initialize.
     */
    private static final Class deviceClass = loadClass(SioDevice.class.getName());

    /**
     * Reads the volatile field once into a local so the null check and the return see the same
     * value; with nothing registered it throws IllegalStateException rather than returning null.
     */
    public static BluetoothServiceAccessor getInstance() {
        BluetoothServiceAccessor inst = instance;
        if (inst != null) return inst;
        throw new IllegalStateException("Something is wrong: " + inst);
    }

    private static Class loadClass(String name) {
        try {
            return Class.forName(name, true, BluetoothServiceAccessor.class.getClassLoader());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Allows one registration only: any later call throws IllegalStateException, even when it
     * passes the same object.
     */
    public static void setInstance(BluetoothServiceAccessor maBA) {
        if (instance != null) {
            throw new IllegalStateException();
        }
        instance = maBA;
    }

    /**
     * The abstract methods below carry no behaviour of their own; what each stores or returns is
     * decided by the registered implementation.
     */
    protected abstract int getPreviousType(SioDevice dev);

    protected abstract String getTagIdToWrite(SioDevice btDevice);

    protected abstract int getPendingAction(SioDevice sioDevice);

    protected abstract boolean isLowBatteryNotify(SioDevice sioDevice);

    protected abstract boolean isActive(SioDevice sioDevice);

    protected abstract LeDevice getLeDevice(SioDevice sioDevice);

    protected abstract void setWritingTag(SioDevice sioDev, boolean b);

    protected abstract void setActive(SioDevice sioDevice, boolean b);

    protected abstract void setScanCount(SioDevice sioDeviceCopy, long currentTimeMillis);

    protected abstract boolean isWritingTag(SioDevice dev);

    protected abstract void setBatteryLevel(SioDevice sioDeviceCopy, int mode);

    protected abstract void setBondState(SioDevice sioDeviceCopy, int level);

    protected abstract void setAddress(SioDevice sioDeviceCopy, String label);

    protected abstract void setName(SioDevice sioDeviceCopy, String m);

    protected abstract void setConnectionStatus(SioDevice sioDeviceCopy, int count);

    protected abstract void restoreDeviceType(SioDevice sioDeviceCopy, int i);

    protected abstract void setToken(SioDevice sioDevice, String address);

    protected abstract void onSetupDone(SioDevice sioDevice);

    protected abstract void setPreviousType(SioDevice sioDevice, int baudRate);

    protected abstract void setConnectStep(SioDevice sioDevice, int mode);

    protected abstract int getTypeSwitchState(SioDevice dev);

    protected abstract void setTypeSwitchState(SioDevice sioDevice, int priority);

    protected abstract void setStreamMonitorState(SioDevice sioDevice, int limit);

    protected abstract void setLowBatteryNotify(SioDevice sioDevice, boolean acknowledged);

    protected abstract void setConnectRequest(SioDevice sioDevice, int limit);

    /**
     * Each device has four timer slots and four task slots: setup, stream monitor, first command
     * and auto reconnect.
     */
    protected abstract void setSetupTask(SioDevice dev, TimerTask timerTask);

    protected abstract void setStreamMonitorTask(SioDevice dev, TimerTask timerTask);

    protected abstract void setFirstCommandTask(SioDevice dev, TimerTask timerTask);

    protected abstract void setAutoReconnectTask(SioDevice dev, TimerTask timerTask);

    /**
     * Each TimerTask getter here has a setter for the same slot above, and the Timer getters below
     * pair with the Timer setters in the same way.
     */
    protected abstract TimerTask getSetupTask(SioDevice dev);

    protected abstract TimerTask getStreamMonitorTask(SioDevice dev);

    protected abstract TimerTask getFirstCommandTask(SioDevice dev);

    protected abstract TimerTask getAutoReconnectTask(SioDevice dev);

    protected abstract void setSetupTimer(SioDevice dev, Timer timer);

    protected abstract void setStreamMonitorTimer(SioDevice dev, Timer timer);

    protected abstract void setFirstCommandTimer(SioDevice dev, Timer timer);

    protected abstract void setAutoReconnectTimer(SioDevice dev, Timer timer);

    protected abstract Timer getSetupTimer(SioDevice dev);

    protected abstract Timer getStreamMonitorTimer(SioDevice dev);

    protected abstract Timer getFirstCommandTimer(SioDevice dev);

    protected abstract Timer getAutoReconnectTimer(SioDevice dev);

    protected abstract void setTagIdToWrite(SioDevice sioDevice, String debugMsg);

    protected abstract void setGenuine(SioDevice dev, boolean enabled);
}
