/*
 * Keeps one shared manager that opens, tracks and closes USB serial devices, reporting status to a
 * caller-supplied Handler and attach events to a DeviceListener. connect2 stores settings for a
 * device name and resolves the attached UsbDevice. It opens the device at once when permission is
 * held, and otherwise asks UsbManager for permission through a broadcast PendingIntent. Opened
 * SioUsbDevice objects live in the devices list, where write, closeDevice2 and disconnect2 find
 * them by device name. State changes reach the handler as message 113 with the state in arg1.
 * init2 must run before anything touching the devices list, since it creates that list.
 */
package app.usbserial;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import logging.Logger2;

public class SioUsbManager {

    private static final String TAG = "SioUSB";

    public Map deviceSettings = new HashMap<>();
    public Map deviceConfigs = new HashMap<>();

    /**
     * Shared by every call in this class and replaced by the logger passed to init2.
     */
    static Logger2 logger = new Logger2();

    static SioUsbManager instance = null;

    Context context;

    UsbManager usbManager;
    Handler handler;
    /**
     * Last state sent through setState2; it changes only while a handler is set.
     */
    private int state;
    /**
     * SioUsbDevice objects opened by openDevice2; stays null until init2 runs.
     */
    ArrayList devices;
    /**
     * Settings string per device name, filled by connect2 and read by openDevice2 using
     * UsbDevice.getDeviceName(); an absent key yields null settings.
     */
    private Map deviceNameToSetting = new HashMap<String, String>();
    DeviceListener listener;

    /**
     * Posts received bytes to the handler as message 112 with connectionId in arg1 and -1 in arg2,
     * with deviceId under "address" and the bytes under "data". The array is cloned so the caller
     * may reuse its buffer after the call returns.
     */
    public synchronized void sendRawDataToClient(final byte[] data, final String deviceId,
                                                 final int connectionId) {
        Log.d(TAG, "sendRawDataToClient");
        byte[] output = data.clone();
        Message msg = Message.obtain(this.handler, 112, connectionId, -1);
        Bundle bundle = new Bundle();
        bundle.putString("address", deviceId);
        bundle.putByteArray("data", output);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * Records and reports a state change as message 113 with the new state in arg1; with no
     * handler set nothing happens, not even the state update. The codes used in this class are 0
     * after close, 1 when a device is missing or fails to open, 3 when open and 4 when lost.
     */
    private synchronized void setState2(int aState, String address) {
        if (this.handler != null) {
            Log.d(TAG, "setState() " + this.state + " -> " + aState);
            logger.printf("SioUSB.setState %d -> %d\n", this.state, aState);
            this.state = aState;
            Message msg = this.handler.obtainMessage(113, aState, 0);
            Bundle bundle = new Bundle();

            if (address != null)
                bundle.putString("address", address);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    public void closeDevice2(UsbDevice usbDevice) {
        Log.d(TAG, "closeDevice()");
        logger.printf("SioUSB.closeDevice %s\n", usbDevice.getDeviceName());
        SioUsbDevice siodevice = findDevice2(usbDevice);
        if (siodevice != null) {
            Log.d(TAG, "closeDevice() siodevice not null");
            logger.printf("SioUSB.closeDevice OK %s\n", usbDevice.getDeviceName());
            // Dropped from tracking first, so later lookups stop returning it, then closed.
            devices.remove(siodevice);
            siodevice.closeDevice();
        } else {
            Log.d(TAG, "openDevice unable to close usb device (divice not found)");
            logger.printf("SioUSB.unable to close usb device: %s not found\n",usbDevice.getDeviceName());
        }
        // Runs whether or not the device was tracked, so the client sees state 0 after every close
        // request.
        setState2(0, UsbDeviceUtils.describeDevice(usbDevice));
    }

    public void connect2(Handler handler, String aDevname, String address, String settings) {
        Log.d(TAG, "connect() " + aDevname);
        logger.printf("SioUSB.connect %s\n", address);

        // Stored before the lookup because openDevice2 reads the settings from this map by device
        // name.
        this.deviceNameToSetting.put(aDevname, settings);

        UsbDevice usbDevice = getUsbDeviceByName2(aDevname);

        // Set before requestPermission2 because openDevice2 hands this handler to the new
        // SioUsbDevice and setState2 reports through it.
        this.handler = handler;
        if (usbDevice != null) {
            requestPermission2(usbDevice);
        } else {
            // The name matches no attached device, so state 1 is reported with the caller's
            // address.
            setState2(1, address);
        }
    }

    /**
     * Closes every tracked device and empties the list through the iterator, which avoids
     * ConcurrentModificationException; no state messages are sent.
     */
    public void shutdown() {
        Log.d(TAG, "deinit() ");
        logger.print("SioUSB.deinit\n");
        Iterator<SioUsbDevice> iterator = devices.iterator();
        while (iterator.hasNext()) {
            SioUsbDevice siodevice;
            siodevice = iterator.next();
            siodevice.closeDevice();
            iterator.remove();
        }
    }

    /**
     * Adopts the given handler, then closes the device when it is attached, letting closeDevice2
     * report state 0; otherwise state 0 is reported with the caller's address.
     */
    public void disconnect2(Handler handler, String aDevname, String address) {
        Log.d(TAG, "disconnect() " + aDevname);
        logger.printf("SioUSB.disconnect %s\n", address);
        UsbDevice usbDevice = getUsbDeviceByName2(aDevname);
        this.handler = handler;
        if (usbDevice != null) {
            closeDevice2(usbDevice);
            return;
        } else {
            setState2(0, address);
        }
    }

    /**
     * Returns the names of all attached devices in the map's iteration order, or null when there
     * is no UsbManager or no device, never an empty array. Each device's ID, product ID and vendor
     * ID are logged in hex.
     */
    public String[] enumDevices() {
        logger.print("SioUSB.enumDevices\n");
        if (usbManager == null) {
            return null;
        }

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        if (deviceList.size() <= 0) {
            return null;
        }
        String[] retval = new String[deviceList.size()];
        int index = 0;

        while (deviceIterator.hasNext()) {
            UsbDevice usbDevice = deviceIterator.next();
            logger.printf("USB devID: %X\n", usbDevice.getDeviceId());
            logger.printf("USB PID: %X\n", usbDevice.getProductId());
            logger.printf("USB VID: %X\n", usbDevice.getVendorId());
            logger.printf("USB name: %s\n", usbDevice.getDeviceName());
            retval[index] = usbDevice.getDeviceName();
            index += 1;
        }

        return retval;
    }

    /**
     * Scans the tracked devices for one whose getSerialNumber() equals the given device's name,
     * ignoring case, and returns the first match or null.
     */
    public SioUsbDevice findDevice2(UsbDevice usbDevice) {
        Log.d(TAG, "findDevice()");
        logger.printf("SioUSB.findDevice %s\n", usbDevice.getDeviceName());
        Iterator<SioUsbDevice> iterator = devices.iterator();
        String serial = UsbDeviceUtils.getDeviceName(usbDevice);
        while (iterator.hasNext()) {
            SioUsbDevice siodevice;
            siodevice = iterator.next();
            if (siodevice.getSerialNumber().equalsIgnoreCase(serial)) {
                Log.d(TAG, "findDevice()" + siodevice.getSerialNumber());
                logger.printf("SioUSB.findDevice. Device found %s\n", usbDevice.getDeviceName());
                return siodevice;
            }
        }
        Log.d(TAG, "findDevice() NOT FOUND");
        logger.printf("SioUSB.findDevice. Device NOT found %s\n", usbDevice.getDeviceName());
        return null;
    }

    /**
     * The listener is copied to a local so the null check and the call use the same reference even
     * if setListener runs in between.
     */
    public void foundDevice(UsbDevice device) {
        logger.print("SioUSB.foundDevice\n");
        DeviceListener l = listener;
        if (l != null) {
            l.deviceAttached(device);
        }
    }

    /**
     * Treats serial as a device name, comparing it with each attached device's name ignoring case,
     * and returns the first match. Returns null when nothing matches or there is no UsbManager;
     * names of non-matching devices are logged.
     */
    public UsbDevice getUsbDeviceByName2(String serial) {
        logger.printf("SioUSB.getUsbDeviceByName (%s)\n", serial);
        if (usbManager != null) {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            logger.printf("SioUSB.getUsbDeviceByName.UsbManager list size: %d\n", deviceList.size());
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

            if (deviceList.size() > 0) {
                while (deviceIterator.hasNext()) {
                    UsbDevice usbDevice = deviceIterator.next();
                    if (UsbDeviceUtils.getDeviceName(usbDevice).equalsIgnoreCase(serial)) {
                        Log.d(TAG, "getUsbDeviceByName() " + usbDevice.getDeviceName());
                        logger.printf("SioUSB.getUsbDeviceByName.Found: %s\n", usbDevice.getDeviceName());
                        return usbDevice;
                    } else {
                        logger.printf("%s\n", UsbDeviceUtils.getDeviceName(usbDevice));
                    }
                }
            }
        }
        Log.d(TAG, "getUsbDeviceByName() not found");
        logger.print("SioUSB.getUsbDeviceByName. Device not found\n");
        return null;
    }

    /**
     * Logs through the previous logger, then replaces the static logger, fetches UsbManager again
     * and starts an empty devices list; always returns true. Devices tracked before a repeated
     * call are no longer reachable through this manager.
     */
    public boolean init2(Logger2 _logger ) {
        Log.d(TAG, "init() ");

        logger.print("SioUSB.init\n");
        logger = _logger; // Global object;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        devices = new ArrayList<SioUsbDevice>();

        return true;
    }

    /**
     * Returns true only when a new SioUsbDevice opens; an already tracked device reports state 3
     * and returns false, and a failed open reports state 1. For example, after connect2 stored
     * settings S under name N, opening the device named N passes S to openDevice3, while a device
     * with no stored entry receives null.
     */
    public boolean openDevice2(UsbDevice usbDevice) {
        Log.d(TAG, "openDevice()");
        logger.printf("SioUSB.openDevice %s\n", usbDevice.getDeviceName());
        SioUsbDevice siodevice = findDevice2(usbDevice);
        if (siodevice != null) {
            Log.d(TAG, "openDevice()");
            logger.printf("device %s is already opened\n", usbDevice.getDeviceName());
            setState2(3, UsbDeviceUtils.describeDevice(usbDevice));
            return false;  // already opened
        }

        siodevice = new SioUsbDevice(this.context);
        if (siodevice.openDevice3(this.handler, usbDevice, (String) this.deviceNameToSetting.get(usbDevice.getDeviceName()))) {
            Log.d(TAG, "openDevice( siodevice opened)");
            logger.printf("SioUSB.openDevice OK %s\n", usbDevice.getDeviceName());
            devices.add(siodevice);
            setState2(3, UsbDeviceUtils.describeDevice(usbDevice));
            return true;
        } else {
            Log.d(TAG, "openDevice() siodevice not opened");
            logger.printf("SioUSB.openDevice CAN'T open %s\n", usbDevice.getDeviceName());
            setState2(1, UsbDeviceUtils.describeDevice(usbDevice));
            return false;
        }
    }

    /**
     * Reports every attached device to the listener through deviceAttached; nothing happens
     * without a UsbManager, a listener or attached devices.
     */
    public void postListOfAttachedUsbDevices() {
        logger.print("SioUSB.postListOfAttachedUSBDevices\n");
        if (usbManager == null) {
            return;
        }
        if (listener == null) {
            return;
        }
        enumDevices();
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        if (deviceList.size() <= 0) {
            return;
        }

        while (deviceIterator.hasNext()) {
            UsbDevice usbDevice = deviceIterator.next();
            listener.deviceAttached(usbDevice);
        }
    }

    /**
     * Opens the device at once when permission is already held; otherwise asks the system, which
     * answers with a broadcast of the given action. setPackage keeps that broadcast inside this
     * app, and FLAG_MUTABLE lets the system add the device and grant result as extras.
     */
    public void requestPermission2(UsbDevice usbDevice) {
        Log.d(TAG, "requestPermission()");
        logger.print("SioUSB.requestPermission\n");
        if (usbDevice == null)
            return;

        if (this.usbManager != null && this.usbManager.hasPermission(usbDevice)) {
            Log.d(TAG, "SioUSB.requestPermission.openDevice");
            logger.print("SioUSB.requestPermission.openDevice\n");
            openDevice2(usbDevice);
        } else {
            Log.d(TAG, "SioUSB.requestPermission.PendingIntent");
            logger.print("SioUSB.requestPermission.PendingIntent\n");
            PendingIntent pi = PendingIntent.getBroadcast(this.context, 0, new Intent("com.garrobex.siousblib.USB_PERMISSION").setPackage(this.context.getPackageName()), PendingIntent.FLAG_MUTABLE);
            sendPermissionIntent(usbDevice, pi);
        }
    }

    /**
     * Creates the manager on first call; later calls ignore their context argument and return the
     * same object.
     */
    public static SioUsbManager getInstance(Context context) {
        if (SioUsbManager.instance == null) {
            SioUsbManager.instance = new SioUsbManager(context);
        }
        return SioUsbManager.instance;
    }

    private SioUsbManager(Context context) {
        // The application context is kept so the singleton does not hold on to a shorter-lived
        // context such as an Activity.
        this.context = context.getApplicationContext();
        usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);

    }

    /**
     * Shows the system permission prompt; the answer is delivered through pintent.
     */
    public void sendPermissionIntent(UsbDevice device, PendingIntent pintent) {
        Log.d(TAG, "requestPermission()" + device.getDeviceName());
        this.usbManager.requestPermission(device, pintent);
    }

    public void setListener(DeviceListener deviceListener) {
        this.listener = deviceListener;
    }

    /**
     * Accepts null: state 4 is then reported with "usb null" as the description, and the listener
     * receives the null device.
     */
    public void setLostDevice(UsbDevice usbDevice) {
        if (usbDevice != null) {
            logger.printf("SioUSB.setLostDevice %s\n", usbDevice.getDeviceName());
        } else {
            logger.print("SioUSB.setLostDevice NULL\n");
        }
        setState2(4, UsbDeviceUtils.describeDevice(usbDevice));
        DeviceListener deviceListener = this.listener;
        if (deviceListener != null) {
            deviceListener.deviceDetached(usbDevice);
        }
    }

    /**
     * The address is resolved as an attached device's name, then matched to a tracked
     * SioUsbDevice; if either step fails the data is logged and dropped.
     */
    public void write(String address, byte[] data) {
        Log.d(TAG, "write to" + address);
        logger.printf("SioUSB.write to %s\n", address);
        logger.printBytes(data);
        UsbDevice device = getUsbDeviceByName2(address);
        if (device != null) {
            SioUsbDevice sioDevice = findDevice2(device);
            if (sioDevice != null) {
                sioDevice.write2(data);
            } else {
                logger.printf("SioUSB.Unable to write: Usb device %s not found\n", UsbDeviceUtils.getDeviceName(device));
            }
        } else {
            logger.printf("SioUSB. can't write to %s. Device not fond by name\n", address);
        }
    }

}
