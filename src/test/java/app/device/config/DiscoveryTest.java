package app.device.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.elremex.MainApplication;
import com.elremex.StartTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bluetooth discovery through the running SDM: a device found twice is reported once; nameless ones never. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    @Test
    public void discoveryReportsAFoundDeviceOnce() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        SdmEventsTest.start(app);
        List<String> found = new ArrayList<>();
        int res = InstanceHolder.getInstance().startDiscoverBluetooth(app, 1, new BluetoothScanListener() {
            @Override
            public void onFoundBluetoothDevice(BluetoothDevice ble, int rssi) {
                found.add(ble.getAddress() + " " + rssi);
            }

            @Override
            public void onScanBluetoothFinished() {
                found.add("finished");
            }

            @Override
            public void onErrorBluetoothDiscover(String error) {
            }
        });
        assertEquals(0, res);
        // type 1 (SPP) runs the classic discovery
        assertTrue(InstanceHolder.getInstance().isDiscovering());
        BluetoothDevice reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StartTest.READER);
        shadowOf(reader).setName("Barcode-1");
        BluetoothDevice nameless = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        for (BluetoothDevice d : new BluetoothDevice[] {reader, reader, nameless}) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                    .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(StartTest.READER + " -50", "finished"), found);
        assertTrue(!InstanceHolder.getInstance().isDiscovering());
    }
}
