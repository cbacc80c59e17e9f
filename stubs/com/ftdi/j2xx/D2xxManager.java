package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;

/**
 * Stand-in for FTDI's D2XX library (com.ftdi.j2xx), which no registry serves: its device manager,
 * with only the members app.usbserial calls. It does no device work and finds no FTDI device, so
 * SioUsbDevice opens every reader through Android's USB host API.
 */
public class D2xxManager {

    private static D2xxManager instance;

    /** The library's checked error; this stand-in never throws it. */
    public static class D2xxException extends Exception {
    }

    private D2xxManager() {
    }

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (instance == null) {
            instance = new D2xxManager();
        }
        return instance;
    }

    /** Adds no VID/PID to a device table: none is kept here. */
    public boolean setVIDPID(int vendorId, int productId) {
        return false;
    }

    /** Number of FTDI devices found: none. */
    public int createDeviceInfoList(Context context) {
        return 0;
    }

    public boolean isFtDevice(UsbDevice device) {
        return false;
    }

    public FT_Device openByUsbDevice(Context context, UsbDevice device) {
        return null;
    }

    public FT_Device openByIndex(Context context, int index) {
        return null;
    }
}
