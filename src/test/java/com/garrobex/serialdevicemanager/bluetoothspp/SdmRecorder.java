package com.garrobex.serialdevicemanager.bluetoothspp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import app.device.config.AppLog;
import app.device.config.InstanceHolder;
import app.device.config.SdmEventListener;

import com.elremex.MainApplication;
import com.elremex.SDM.StoragePaths;
import com.elremex.StartTest;
import com.garrobex.blelib.BLEService;

import logging.Logger2;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app's side of the SDM for tests: starts the SDM facade as the module's init does, with this
 * listener in place of the React Native callbacks, and records what the SDM tells it.
 */
public class SdmRecorder implements SdmEventListener {

    /** "address type status text" of each onReceiveData. */
    public final List<String> data = new ArrayList<>();
    /** "address state" of each onConnectionStatus. */
    public final List<String> states = new ArrayList<>();
    public final List<Intent> updates = new ArrayList<>();
    public final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    public final AppLog sdm;

    public SdmRecorder() throws ReflectiveOperationException {
        StartTest.freshProcess();
        sdm = InstanceHolder.getInstance();
        if (AppLog.LOG == null) AppLog.LOG = new Logger2(); // as the SDM module's constructor does
        StartTest.serve(app, BluetoothService.class);
        StartTest.serve(app, BLEService.class);
        assertEquals(0, sdm.connect(app, this, StoragePaths.appDir));
        idle();
    }

    public static BluetoothDevice device(String address, String name) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(d).setName(name);
        return d;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main looper's clock run with the real one until the condition holds, for at most
     * five seconds: threads and java.util.Timers run in real time, Handler delays on the looper's.
     */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return condition.getAsBoolean();
    }

    public List<String> actions() {
        List<String> found = new ArrayList<>();
        for (Intent i : updates) found.add(i.getAction());
        return found;
    }

    @Override
    public void onSdmUpdates(Intent intent) {
        updates.add(intent);
    }

    @Override
    public void onReceiveData(String address, int dataType, int sendType, int sizeResult, int response, Object result) {
        data.add(address + " " + dataType + " " + sendType + " " + result);
    }

    @Override
    public void onConnectionStatus(String address, int state) {
        states.add(address + " " + state);
    }
}
