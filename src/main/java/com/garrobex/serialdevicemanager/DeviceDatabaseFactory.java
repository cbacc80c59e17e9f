/*
 * Holds one process-wide DeviceDatabaseFactory, set through setInstance and read through
 * getInstance; the abstract methods are the per-device storage operations that a subclass
 * supplies. getInstance throws IllegalStateException until setInstance has run, and a second
 * setInstance call throws too, so registration must happen once, before any read. The field is
 * volatile, so a value set on one thread is visible to others.
 */
package com.garrobex.serialdevicemanager;

import rfid.scanner.ScanSettings2;

import app.device.config.SioDevice;

public abstract class DeviceDatabaseFactory {

    private static volatile DeviceDatabaseFactory instance;

    public static DeviceDatabaseFactory getInstance() {

       DeviceDatabaseFactory inst = instance;
       if(inst == null) {
           throw new IllegalStateException("Something is wrong: " + inst);
       }
       return inst;
    }

    /**
     * With initialize set to true, Class.forName also runs the named class's static initialisers.
     * Any failure is wrapped in a RuntimeException; here that happens while this class itself is
     * initialising, so it surfaces as an ExceptionInInitializerError.
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name, true, com.garrobex.serialdevicemanager.DeviceDatabaseFactory.class.getClassLoader());
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void setInstance(DeviceDatabaseFactory instance2) {
        if(instance != null) {
            throw new IllegalStateException();
        }
        instance = instance2;
    }

    /**
     * Evaluated once, when this class initialises, which forces SioDevice to be loaded and
     * initialised through this class's loader.
     */
    final static private Class deviceClass = loadClass(SioDevice.class.getName());
    protected abstract boolean isActive(SioDevice libDev);
    protected abstract int getCounter(SioDevice libDev);
    protected abstract void setActive(SioDevice libDev, boolean isConnected);
    protected abstract void setBtType(SioDevice libDev, int state);
    protected abstract void setBleName(SioDevice libDev, String newName);
    protected abstract void setBleType(SioDevice libDev, int channel);
    protected abstract void setName(SioDevice libDev, String newName);
    protected abstract void setSerialNumber(SioDevice device, String model);
    protected abstract void setType(SioDevice libDev, int batteryLevel);
    protected abstract void setLastSeen(SioDevice libDev, long lastTimeStamp);
    protected abstract void setRssi(SioDevice dev, int signal);
    protected abstract void setCounter(SioDevice dev, int frequency);
    protected abstract void saveSettings(SioDevice libDev, ScanSettings2 settings);
    protected abstract void saveTagId(SioDevice device, String address);
}
