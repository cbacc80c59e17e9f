package com.garrobex.serialdevicemanager.bluetoothspp;

import app.device.config.SioDevice;
import proxy.ScannerProxy;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Accessor for the package-level state of SioDevice.
 */
public abstract class BluetoothServiceAccessor {
    /**
     * Volatile so that a registration made on one thread is seen by getInstance on others.
     */
    private static volatile BluetoothServiceAccessor instance;

    /**
     * Class.forName with initialize=true runs SioDevice's static initializers when this class
     * initializes. Any failure is rethrown as a RuntimeException.
     */
    private static final Class deviceClass = loadClass(SioDevice.class.getName());

    /**
     * Throws IllegalStateException until setInstance has run. The message always ends in "null",
     * because inst is null on that path.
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
     * Only one implementation may ever be registered. A second call throws, even if it passes the
     * same object.
     */
    public static void setInstance(BluetoothServiceAccessor maBA) {
        if (instance != null) {
            throw new IllegalStateException();
        }
        instance = maBA;
    }

    protected abstract int getState(SioDevice dev);

    protected abstract String getDeviceName(SioDevice btDevice);

    protected abstract int getMode(SioDevice sioDevice);

    protected abstract boolean isConnected(SioDevice sioDevice);

    protected abstract boolean isActive(SioDevice sioDevice);

    /**
     * These members are protected, so classes in this package, such as SoftResetter, can call them
     * through getInstance().
     */
    protected abstract ScannerProxy getScannerProxy(SioDevice sioDevice);

    protected abstract void setEnabled(SioDevice sioDev, boolean b);

    protected abstract void setRunning(SioDevice sioDevice, boolean b);

    protected abstract void setTimeout(SioDevice sioDeviceCopy, long currentTimeMillis);

    protected abstract boolean isEnabled(SioDevice dev);

    protected abstract void setMode(SioDevice sioDeviceCopy, int mode);

    protected abstract void setLevel(SioDevice sioDeviceCopy, int level);

    protected abstract void setLabel(SioDevice sioDeviceCopy, String label);

    protected abstract void setSuffix(SioDevice sioDeviceCopy, String m);

    protected abstract void setCount(SioDevice sioDeviceCopy, int count);

    protected abstract void setIndex(SioDevice sioDeviceCopy, int i);

    protected abstract void setDeviceAddress(SioDevice sioDevice, String address);

    protected abstract void resetState(SioDevice sioDevice);

    protected abstract void setBaudRate(SioDevice sioDevice, int baudRate);

    protected abstract void setTruConnectMode(SioDevice sioDevice, int mode);

    protected abstract int getRetryCount(SioDevice dev);

    protected abstract void setPriority(SioDevice sioDevice, int priority);

    protected abstract void setRetryLimit(SioDevice sioDevice, int limit);

    protected abstract void setAcknowledged(SioDevice sioDevice, boolean acknowledged);

    protected abstract void setLimit(SioDevice sioDevice, int limit);

    /**
     * Each device has four timer slots and four task slots, addressed as first to fourth.
     */
    protected abstract void scheduleFirstTask(SioDevice dev, TimerTask timerTask);

    protected abstract void scheduleSecondTask(SioDevice dev, TimerTask timerTask);

    protected abstract void scheduleThirdTask(SioDevice dev, TimerTask timerTask);

    protected abstract void scheduleFourthTask(SioDevice dev, TimerTask timerTask);

    protected abstract TimerTask getFirstTask(SioDevice dev);

    protected abstract TimerTask getSecondTask(SioDevice dev);

    protected abstract TimerTask getThirdTask(SioDevice dev);

    protected abstract TimerTask getFourthTask(SioDevice dev);

    protected abstract void setFirstTimer(SioDevice dev, Timer timer);

    protected abstract void setSecondTimer(SioDevice dev, Timer timer);

    protected abstract void setThirdTimer(SioDevice dev, Timer timer);

    protected abstract void setFourthTimer(SioDevice dev, Timer timer);

    protected abstract Timer getFirstTimer(SioDevice dev);

    protected abstract Timer getSecondTimer(SioDevice dev);

    protected abstract Timer getThirdTimer(SioDevice dev);

    protected abstract Timer getFourthTimer(SioDevice dev);

    protected abstract void setPassword(SioDevice sioDevice, String debugMsg);

    protected abstract void setTimerEnabled(SioDevice dev, boolean enabled);
}
