package app.usbserial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import logging.Logger2;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

/** USB serial readers through Android's USB host API (the FTDI stand-in finds no FTDI device). */
@RunWith(RobolectricTestRunner.class)
public class SioUsbManagerTest {
    private static final String ADDRESS = "PID:0x6001\nVID:0x403";
    private final List<String> posted = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> {
        posted.add(m.what + " " + m.arg1 + " " + m.getData().getString("address"));
        return true;
    });
    private Context app;
    private ShadowUsbManager usb;
    private SioUsbManager manager;

    @Before
    public void setUp() {
        SioUsbManager.instance = null;
        app = RuntimeEnvironment.getApplication();
        usb = shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));
        manager = SioUsbManager.getInstance(app);
        manager.init2(new Logger2());
    }

    static UsbDevice device(String name, int productId) {
        return device(name, productId, 0);
    }

    static UsbDevice device(String name, int productId, int subclass) {
        UsbInterface serial = new UsbInterface(0, 0, "serial", 255, subclass, 0);
        serial.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
        config.setInterfaces(new Parcelable[] {serial});
        return new UsbDevice.Builder(name, 0x0403, productId, 0, 0, 0, "FTDI", "reader", "1.0",
                new UsbConfiguration[] {config}, "SN1", false, false, false, false, false)
                .build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));
    }

    private List<String> states() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> states = new ArrayList<>();
        for (String p : posted) if (p.startsWith("113 ")) states.add(p);
        return states;
    }

    /** Opens a permitted device as BluetoothService does; gives its read thread. */
    private Thread open(UsbDevice dev) {
        usb.addOrUpdateUsbDevice(dev, true);
        manager.connect2(handler, dev.getDeviceName(), "usb-1", DeviceModel.RS3.toString());
        assertEquals(List.of("113 3 " + ADDRESS), states());
        return ReflectionHelpers.getField(manager.findDevice2(dev), "thread");
    }

    @Test
    public void aPermittedDeviceIsOpenedItsReadsArePostedAndAWriteReachesItsConnection() throws Exception {
        UsbDevice dev = device("/dev/bus/usb/001/002", 0x6001);
        UsbDeviceConnection connection = ReflectionHelpers.getField(open(dev), "connection");
        InputStream out = shadowOf(connection).getOutgoingDataStream();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        Thread drain = new Thread(() -> {
            try {
                for (int b; (b = out.read()) >= 0; ) if (b != 0) sent.write(b);
            } catch (Exception closed) { }
        });
        drain.start();

        manager.write(dev.getDeviceName(), new byte[] {'A', 'B'});
        for (int i = 0; i < 40 && sent.size() < 2; i++) Thread.sleep(50);
        manager.closeDevice2(dev);
        drain.join(2000);
        // the shadow's bulk transfer "reads" the loop's zeroed buffer: only the written bytes are non-zero
        assertEquals("AB", sent.toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(posted.contains("112 2048 " + ADDRESS));
    }

    @Test
    public void everyAttachedDeviceIsListedAndOneWithoutPermissionIsAskedForItAndNotOpened() {
        UsbDevice dev = device("/dev/bus/usb/001/003", 0x6001);
        usb.addOrUpdateUsbDevice(dev, false);
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/004", 0x6015), false);
        List<UsbDevice> listed = new ArrayList<>();
        manager.setListener(new DeviceListener() {
            @Override public void deviceAttached(UsbDevice device) { listed.add(device); }
            @Override public void deviceDetached(UsbDevice device) { }
        });
        manager.postListOfAttachedUsbDevices();
        assertEquals(2, listed.size());

        manager.connect2(handler, dev.getDeviceName(), "usb-1", null);
        assertEquals(List.of(), states());
        assertNull(manager.findDevice2(dev));
        // asked with an intent the system may fill with the device and the grant
        Intent ask = new Intent("com.garrobex.siousblib.USB_PERMISSION").setPackage(app.getPackageName());
        PendingIntent asked = PendingIntent.getBroadcast(app, 0, ask, PendingIntent.FLAG_NO_CREATE);
        assertFalse(shadowOf(asked).isImmutable());
    }

    @Test
    public void aDetachClosesTheDeviceAndPostsTheClosedState() throws Exception {
        UsbDevice dev = device("/dev/bus/usb/001/005", 0x6001);
        Thread reader = open(dev);

        // as AppLog's receiver does on ACTION_USB_DEVICE_DETACHED
        usb.removeUsbDevice(dev);
        manager.closeDevice2(dev);
        assertEquals(List.of("113 3 " + ADDRESS, "113 0 " + ADDRESS), states());
        assertNull(manager.findDevice2(dev));
        reader.join(3000);
        assertFalse(reader.isAlive());
    }

    @Test
    public void aPermittedDeviceWithoutTheReaderInterfaceIsNotOpened() {
        // its only interface has subclass 1; the reader's has subclass and protocol 0
        UsbDevice dev = device("/dev/bus/usb/001/006", 0x6001, 1);
        usb.addOrUpdateUsbDevice(dev, true);
        manager.connect2(handler, dev.getDeviceName(), "usb-1", DeviceModel.RS3.toString());
        assertEquals(List.of("113 1 " + ADDRESS), states());
        assertNull(manager.findDevice2(dev));
    }
}
