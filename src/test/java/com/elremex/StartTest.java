package com.elremex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import app.ViewIds;

import app.database.FilterManager;
import app.database.FilterTableDatabase;
import app.device.config.BluetoothScanner;
import app.device.config.CallbacksSender;
import app.device.config.DeviceFilterManager;
import app.device.config.DeviceRegistry;
import app.device.config.DexDownloadHandler;
import app.device.config.InstanceHolder;
import app.device.config.SioDevice;
import app.usbserial.SioUsbManager;

import com.elremex.SDM.SdmReactPackage;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReactMethod;
import com.garrobex.blelib.BLEService;
import com.garrobex.blelib.BleManagerHolder;
import com.garrobex.serialdevicemanager.DeviceListActivity;
import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The program's start, with Robolectric as the Android host and this test playing React Native's part: the
 * application from the manifest, its launcher screen, its package list, the SDM module's init, a Bluetooth SPP
 * reader added in the device manager, and that reader's scan reaching JavaScript.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    public static final String READER = "00:11:22:33:44:55";

    /** Calls one of the module's @ReactMethods as JavaScript does and returns what its promise got. */
    public static Object call(NativeModule module, String name, Object... args) throws Exception {
        List<Object> result = new ArrayList<>();
        Object[] all = new Object[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = new PromiseImpl(values -> result.add(values[0]), values -> result.add(values));
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(ReactMethod.class)) m.invoke(module, all);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return result.isEmpty() ? null : result.get(0);
    }

    public static void serve(MainApplication app, Class<? extends Service> service) {
        Intent bind = new Intent(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.setupService(service).onBind(bind));
    }

    public static void await(JsBridge js, String event) throws InterruptedException {
        for (int i = 0; i < 100 && js.events(event).isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Each test is a new start of the program, but the JVM keeps the classes' statics: the SDM's single instances
     * are dropped, as a new process starts without them. The phone has Bluetooth on, and its user has granted the
     * SDM's permissions.
     */
    public static MainApplication freshProcess() throws ReflectiveOperationException {
        for (Class<?> c : new Class<?>[] {InstanceHolder.class, DeviceRegistry.class, DeviceFilterManager.class,
                BluetoothScanner.class, CallbacksSender.class, DexDownloadHandler.class, app.LlrpManager.class,
                SioUsbManager.class, FilterTableDatabase.class, FilterManager.class, profile.ProfileManager.class,
                profiles.ProfileManager.class, DeviceManagerActivity.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // the BLE client is made when its holder loads: a new process makes a new one
        Method createManager = BleManagerHolder.class.getDeclaredMethod("createManager");
        createManager.setAccessible(true);
        Field manager = BleManagerHolder.class.getDeclaredField("manager");
        manager.setAccessible(true);
        manager.set(null, createManager.invoke(null));
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return app;
    }

    /** The SDM module as React Native builds it: from the application's package list, for this JavaScript side. */
    @SuppressWarnings("unchecked")
    public static NativeModule sdmModule(MainApplication app, JsBridge js) throws ReflectiveOperationException {
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (ReactPackage p : (List<ReactPackage>) getPackages.invoke(app.getReactNativeHost())) {
            if (p instanceof SdmReactPackage) return p.createNativeModules(js).get(0);
        }
        return null;
    }

    @Test
    public void scanOfAReaderAddedInTheDeviceManagerReachesJavaScript() throws Exception {
        MainApplication app = freshProcess();
        // Android opens the manifest's launcher: React Native's screen comes up (its JavaScript engine, a native
        // library, then fails to load on its own thread: the JVM has none)
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0) instanceof ReactRootView);
        BluetoothDevice reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(READER);
        shadowOf(reader).setName("Barcode-1");
        JsBridge js = new JsBridge(app);
        NativeModule sdm = sdmModule(app, js);
        assertNotNull(sdm);
        assertEquals("SdmModule", sdm.getName());
        // Android creates the services that the manifest declares when the SDM binds them
        serve(app, BluetoothService.class);
        serve(app, BLEService.class);
        assertEquals(0, call(sdm, "init"));

        assertEquals(0, call(sdm, "showDeviceManager"));
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceManagerActivity.class.getName(), shown.getComponent().getClassName());
        DeviceManagerActivity manager = Robolectric.buildActivity(DeviceManagerActivity.class, shown).setup().get();
        // what the device list does with the reader the user picks
        SioDevice picked = new SioDevice("Barcode-1", READER, "", 1, -1, true, -1);
        DeviceRegistry.getInstance().addDevice(picked);
        manager.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, READER));
        shadowOf(Looper.getMainLooper()).idle();

        // the reader is set up once connected, then its scans are posted
        await(js, "sdmConnectionState");
        OutputStream in = shadowOf(reader.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
        in.write("4711\r".getBytes(StandardCharsets.US_ASCII));
        in.flush();
        await(js, "sdmEventNewData");
        ReadableMap data = js.events("sdmEventNewData").get(0);
        assertEquals(READER, data.getString("address"));
        assertEquals("4711", data.getString("data"));
        // the device manager lists the reader
        ListView list = manager.findViewById(ViewIds.deviceManagerList);
        assertEquals(READER, ((SioDevice) list.getAdapter().getItem(0)).getAddress());
        System.out.println("started: " + app.getClass().getName() + ", SDM module " + sdm.getName() + "; " + READER
                + " scanned \"4711\" -> JavaScript " + js.events);
    }
}
