/*
 * Static helpers that format a UsbDevice's IDs and name as text, substituting "usb null" for a
 * null device.
 */
package app.usbserial;

import android.hardware.usb.UsbDevice;

/**
 * Utility class
 */
public abstract class UsbDeviceUtils
{

    // --- toHex --- //
    public static String toHex(int i) {
        // Example: 255 gives "0xFF"; a negative value keeps its sign, so -1 gives "0x-1".
        return "0x" + Integer.toString(i, 16).toUpperCase();
    }

    // --- describeDevice --- //
    public static String describeDevice(UsbDevice usbDevice){
        if (usbDevice != null) {
            StringBuilder sb = new StringBuilder();
            // Product ID 16 and vendor ID 4660 give "PID:0x10", a newline, then "VID:0x1234".
            sb.append("PID:" + toHex (usbDevice.getProductId()) + "\n");
            sb.append("VID:" + toHex (usbDevice.getVendorId()));
            return sb.toString();
        } else {
            return "usb null";
        }
    }


    // --- getDeviceName --- //
    public static String getDeviceName(UsbDevice usbDevice){
        if (usbDevice != null) {
		    return usbDevice.getDeviceName();
        }else{
            return "usb null";
        }
    }
}
