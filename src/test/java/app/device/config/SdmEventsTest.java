package app.device.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elremex.JsBridge;
import com.elremex.MainApplication;
import com.elremex.SDM.Module;
import com.elremex.StartTest;
import com.garrobex.blelib.BLEService;
import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Events of the running SDM: fan-out to listeners and broadcasts, collected scans. */
@RunWith(RobolectricTestRunner.class)
public class SdmEventsTest {

    static class Recorder implements SdmEventListener {
        final List<String> seen = new ArrayList<>();

        @Override
        public void onSdmUpdates(Intent intent) {
            seen.add(intent.getAction());
        }

        @Override
        public void onReceiveData(String address, int type, int status, int rssi, int length, Object data) {
            seen.add(address + " " + type + " " + data);
        }

        @Override
        public void onConnectionStatus(String address, int state) {
            seen.add(address + " state " + state);
        }
    }

    static JsBridge start(MainApplication app) throws Exception {
        StartTest.freshProcess();
        JsBridge js = new JsBridge(app);
        Module sdm = new Module(js);
        StartTest.serve(app, BluetoothService.class);
        StartTest.serve(app, BLEService.class);
        assertEquals(0, StartTest.call(sdm, "init"));
        return js;
    }

    @Test
    public void eventsReachPrimaryAndExtraListenersAndBroadcastsAndScansAreCollected() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        JsBridge js = start(app);
        CallbacksSender sender = CallbacksSender.getInstance();
        Recorder one = new Recorder();
        Recorder two = new Recorder();
        sender.callbacks.add(one);
        sender.callbacks.add(two);
        List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_DONE"));

        sender.sendScannerSetupDone(StartTest.READER, "Barcode-1");
        sender.queueReceiveData(StartTest.READER, new byte[0], -40, 4, "4711");
        shadowOf(Looper.getMainLooper()).idle();
        for (Recorder r : new Recorder[] {one, two}) {
            assertEquals(List.of("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_DONE",
                    StartTest.READER + " 1 4711"), r.seen);
        }
        assertEquals(List.of("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_DONE"), broadcasts);
        // the primary listener is JavaScript's
        assertEquals(0, js.events("sdmConnectionState").get(0).getInt("state"));
        assertEquals("4711", js.events("sdmEventNewData").get(0).getString("data"));

        // with collecting on, scans of a known device within the window post once, joined
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("collect_scan_data_sdm", true)
                .putInt("pref_collect_time", 2).putString("pref_separator_collect", "space").commit();
        DeviceRegistry.getInstance().addDevice(new SioDevice("Barcode-1", StartTest.READER, "", 1, -1, true, -1));
        sender.onReceiveData(StartTest.READER, 1, 0, 0, 0, "A");
        sender.onReceiveData(StartTest.READER, 1, 0, 0, 0, "B");
        sender.onReceiveData("00:AA:BB:CC:DD:EE", 1, 0, 0, 0, "C"); // unknown: passes at once
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, js.events("sdmEventNewData").size());
        assertEquals("C", js.events("sdmEventNewData").get(1).getString("data"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, js.events("sdmEventNewData").size());
        assertEquals("A B", js.events("sdmEventNewData").get(2).getString("data"));
    }
}
