package app.ble;

import static com.garrobex.serialdevicemanager.bluetoothspp.SdmRecorder.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.garrobex.serialdevicemanager.bluetoothspp.SdmRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** A BLE (TruConnect) reader connected through the SDM facade, its GATT server played by Robolectric's. */
@RunWith(RobolectricTestRunner.class)
public class BleReaderTest {

    static final String ADDR = "00:11:22:33:44:77";
    static final UUID SERVICE = UUID.fromString("175f8f23-a570-49bd-9627-815a6a27de2a");
    static final UUID RX = UUID.fromString("1cce1ea8-bd34-4813-a00a-c76e028fadcb");
    static final UUID TX = UUID.fromString("cacc07ff-ffff-4c48-8fae-a9ef71b75e26");
    static final UUID MODE = UUID.fromString("20b9794f-da1a-4d14-8014-a0fb9cefb2f7");

    final List<String> written = new ArrayList<>();
    BluetoothGatt gatt;
    BluetoothGattCallback link;
    final Handler main = new Handler(Looper.getMainLooper());

    // the phone's stack: answers arrive later, on the main looper; writes on RX are recorded
    final BluetoothGattCallback stack = new BluetoothGattCallback() {
        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> link.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            main.post(() -> link.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            String value = new String(c.getValue(), StandardCharsets.ISO_8859_1);
            main.post(() -> link.onCharacteristicWrite(g, c, status));
            // the TruConnect module answers its mode switch and the commands of remote command mode
            if (c.getUuid().equals(MODE)) main.post(() -> device(MODE, value));
            if (!c.getUuid().equals(RX)) return;
            written.add(value);
            if (value.startsWith("set ")) main.post(() -> device(TX, "R000009\r\nSuccess\r\n"));
            if (value.startsWith("get us v")) main.post(() -> device(TX, "R000007\r\nTRU-7\r\n"));
        }
    };

    SdmRecorder connect() throws Exception {
        SdmRecorder sdm = new SdmRecorder();
        BluetoothDevice reader = SdmRecorder.device(ADDR, "BLE-1");
        assertEquals(0, sdm.sdm.connectBle(ADDR));
        assertTrue(await(() -> !shadowOf(reader).getBluetoothGatts().isEmpty()));
        gatt = shadowOf(reader).getBluetoothGatts().get(0);
        link = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(stack);
        BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        s.addCharacteristic(new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0));
        s.addCharacteristic(new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        s.addCharacteristic(new BluetoothGattCharacteristic(MODE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        shadowOf(gatt).addDiscoverableService(s);
        link.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertTrue(await(() -> sdm.states.contains(ADDR + " 3")));
        assertTrue(await(() -> sdm.actions().contains("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_DONE")));
        return sdm;
    }

    void device(UUID uuid, String text) {
        BluetoothGattCharacteristic c = gatt.getService(SERVICE).getCharacteristic(uuid);
        c.setValue(text.getBytes(StandardCharsets.ISO_8859_1));
        link.onCharacteristicChanged(gatt, c);
    }

    @Test
    public void notifiedDataReachesTheListenerAndWritesGoOutIn20ByteChunks() throws Exception {
        SdmRecorder sdm = connect();
        device(TX, "ABC123\r");
        SdmRecorder.idle();
        assertTrue(await(() -> !sdm.data.isEmpty()));
        assertEquals(ADDR + " 1 -1 ABC123", sdm.data.get(0));

        written.clear();
        byte[] command = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHI".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0, sdm.sdm.sendData(ADDR, command));
        assertTrue(await(() -> written.size() >= 3));
        assertEquals(Arrays.asList("0123456789abcdefghij", "klmnopqrstuvwxyzABCD", "EFGHI"), written);
    }
}
