package com.garrobex.serialdevicemanager;

import rfid.scanner.ScanSettings2;

import app.device.config.SioDevice;

/**
 * Holds one process-wide implementation, set once through setInstance. getInstance throws
 * IllegalStateException until that has happened.
 */
public abstract class DeviceDatabaseFactory {

    private static volatile DeviceDatabaseFactory instance;

    public static DeviceDatabaseFactory getInstance() {

       DeviceDatabaseFactory inst = instance;
       if(inst == null) {
           throw new IllegalStateException("Something is wrong: " + inst);
       }
       return inst;
    }

    private static Class loadClass(String name) {
        try {
            return Class.forName(name, true, com.garrobex.serialdevicemanager.DeviceDatabaseFactory.class.getClassLoader());
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Any second call throws, even when it passes the same instance.
     */
    public static void setInstance(DeviceDatabaseFactory instance2) {
        if(instance != null) {
            throw new IllegalStateException();
        }
        instance = instance2;
    }

    /**
     * Loaded and initialised when this class initialises. A failure is wrapped in a
     * RuntimeException, which makes this class's initialisation fail.
     */
    final static private Class deviceClass = loadClass(SioDevice.class.getName());
    protected abstract boolean hasDevice(SioDevice libDev);
    protected abstract int getDeviceState(SioDevice libDev);
    protected abstract void setConnected(SioDevice libDev, boolean isConnected);
    protected abstract void setState(SioDevice libDev, int state);
    protected abstract void setNickname(SioDevice libDev, String newName);
    protected abstract void setChannel(SioDevice libDev, int channel);
    protected abstract void setDeviceName(SioDevice libDev, String newName);
    protected abstract void setModel(SioDevice device, String model);
    protected abstract void setBatteryLevel(SioDevice libDev, int batteryLevel);
    protected abstract void setLastActiveTime(SioDevice libDev, long lastTimeStamp);
    protected abstract void setSignal(SioDevice dev, int signal);
    protected abstract void setChannelNumber(SioDevice dev, int frequency);
    protected abstract void applySettings(SioDevice libDev, ScanSettings2 settings);
    protected abstract void setAddress(SioDevice device, String address);
}
