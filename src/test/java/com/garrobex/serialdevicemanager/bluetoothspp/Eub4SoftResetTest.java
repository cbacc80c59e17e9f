package com.garrobex.serialdevicemanager.bluetoothspp;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** An idChamp EUB4 (a TruConnect BLE module) whose setup got no answer is soft reset by the SDM. */
@RunWith(RobolectricTestRunner.class)
public class Eub4SoftResetTest {

    static final String ADDR = "00:11:22:33:44:88";
    static final UUID SERVICE = UUID.fromString("175f8f23-a570-49bd-9627-815a6a27de2a");
    static final UUID RX = UUID.fromString("1cce1ea8-bd34-4813-a00a-c76e028fadcb");
    static final UUID TX = UUID.fromString("cacc07ff-ffff-4c48-8fae-a9ef71b75e26");
    static final UUID MODE = UUID.fromString("20b9794f-da1a-4d14-8014-a0fb9cefb2f7");
    static final String SETUP_START = "com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_START";

    final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    final List<Byte> modes = Collections.synchronizedList(new ArrayList<>());
    final Handler main = new Handler(Looper.getMainLooper());
    BluetoothGatt gatt;
    BluetoothGattCallback link;
    volatile boolean echo; // the module echoes the reset's commands
    volatile byte mode;

    // the phone's stack and the module, answering later on the main looper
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
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            main.post(() -> link.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            String value = new String(c.getValue(), StandardCharsets.ISO_8859_1);
            main.post(() -> link.onCharacteristicWrite(g, c, status));
            if (c.getUuid().equals(MODE)) {
                mode = c.getValue()[0];
                if (echo) modes.add(mode);
                main.post(() -> device(MODE, value));
            }
            if (!c.getUuid().equals(RX)) return;
            if (echo) {
                commands.add(value);
                if (mode == 3) main.post(() -> device(TX, value + "\nR000004\r\nOK\r\n"));
            } else if (value.startsWith("set ")) {
                main.post(() -> device(TX, "R000009\r\nSuccess\r\n"));
            } else if (value.startsWith("get us v")) {
                main.post(() -> device(TX, "R000007\r\nTRU-7\r\n"));
            }
        }
    };

    void device(UUID uuid, String text) {
        BluetoothGattCharacteristic c = gatt.getService(SERVICE).getCharacteristic(uuid);
        c.setValue(text.getBytes(StandardCharsets.ISO_8859_1));
        link.onCharacteristicChanged(gatt, c);
    }

    @Test
    public void anEub4WhoseSetupFailsIsResetThroughItsRtsLineAndSetUpAgain() throws Exception {
        SdmRecorder sdm = new SdmRecorder();
        BluetoothDevice reader = SdmRecorder.device(ADDR, "EUB4-1");
        assertEquals(0, sdm.sdm.connectBle(ADDR));
        assertTrue(await(() -> !shadowOf(reader).getBluetoothGatts().isEmpty()));
        gatt = shadowOf(reader).getBluetoothGatts().get(0);
        link = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(stack);
        BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        s.addCharacteristic(new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0));
        s.addCharacteristic(new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        s.addCharacteristic(new BluetoothGattCharacteristic(MODE, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        shadowOf(gatt).addDiscoverableService(s);
        link.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertTrue(await(() -> Collections.frequency(sdm.actions(), SETUP_START) == 1));

        // the reader never answers its setup; the 8 s setup timer ends it
        echo = true;
        sdm.sdm.getBluetoothSppHandler().stopSetup(ADDR);
        assertTrue(await(() -> commands.contains("gse 1 0\r\r")));
        // abort, then in command mode (LeDevice adds a CR): header, echo, the RTS1 reset pulse
        assertEquals(Arrays.asList("\u00ab", "set sy c h 1\r\r", "set sy c e 1\r\r", "gse 1 1\r\r", "gse 1 0\r\r"), commands);
        // the module is switched to remote command mode (3) and back to stream mode (1)
        assertTrue(await(() -> modes.size() == 2));
        assertEquals(Arrays.asList((byte) 3, (byte) 1), modes);
        // three seconds later the reader's own scanner is set up again
        assertTrue(await(() -> Collections.frequency(sdm.actions(), SETUP_START) == 2));
        sdm.sdm.getBluetoothSppHandler().stopSetupTimers(); // its real-time 8 s timer would outlive the test
    }
}
