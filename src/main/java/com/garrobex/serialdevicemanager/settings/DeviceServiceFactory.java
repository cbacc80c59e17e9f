/*
 * Holds one process-wide factory that must be installed through setInstance before any getInstance
 * call; subclasses turn a SioDevice into an LeDevice.
 */
package com.garrobex.serialdevicemanager.settings;

import app.ble.LeDevice;

import app.device.config.SioDevice;

public abstract class DeviceServiceFactory {
    private static volatile DeviceServiceFactory instance;

    /**
     * Loaded and initialized when this class is initialized, so a load failure surfaces the first
     * time the class is touched.
     */
    private static final Class serviceClass = loadClass(SioDevice.class.getName());

    public static DeviceServiceFactory getInstance() {
        DeviceServiceFactory inst = instance;
        if (inst == null) {
            throw new IllegalStateException("Something is wrong: " + inst);
        }
        return inst;
    }

    private static Class loadClass(String className) {
        try {
            return Class.forName(className, true, DeviceServiceFactory.class.getClassLoader());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void setInstance(DeviceServiceFactory factory) {
        // A second call throws even with the same factory, so a factory is installed once per
        // process.
        if (instance != null) {
            throw new IllegalStateException();
        } else {
            instance = factory;
        }
    }

    protected abstract LeDevice createService(SioDevice device);
}
