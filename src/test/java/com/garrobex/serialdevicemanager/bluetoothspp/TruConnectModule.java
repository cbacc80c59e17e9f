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

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A BLE (TruConnect) reader behind Robolectric's BluetoothGatt shadow, connected through the SDM facade. The
 * shadow answers inside the call; a phone's Bluetooth stack answers later, so the answers reach the SDM's link on
 * the main looper. The module answers its mode switch and, in remote command mode, the commands written to it.
 */
public class TruConnectModule {
    public static final UUID SERVICE = UUID.fromString("175f8f23-a570-49bd-9627-815a6a27de2a");
    public static final UUID RX = UUID.fromString("1cce1ea8-bd34-4813-a00a-c76e028fadcb");
    public static final UUID TX = UUID.fromString("cacc07ff-ffff-4c48-8fae-a9ef71b75e26");
    public static final UUID MODE = UUID.fromString("20b9794f-da1a-4d14-8014-a0fb9cefb2f7");

    /** What the SDM wrote on RX. */
    public final List<String> written = Collections.synchronizedList(new ArrayList<>());
    /** The modes the SDM switched the module to. */
    public final List<Byte> modes = Collections.synchronizedList(new ArrayList<>());
    /** When set, the module echoes each command of remote command mode and answers OK. */
    public volatile boolean echo;
    private volatile byte mode;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothGatt gatt;
    private final BluetoothGattCallback link;

    /** Connects the reader as the SDM's connectBle does, and offers the TruConnect service once connected. */
    public TruConnectModule(SdmRecorder sdm, String address, String name) throws InterruptedException {
        BluetoothDevice reader = SdmRecorder.device(address, name);
        assertEquals(0, sdm.sdm.connectBle(address));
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
    }

    /** The module notifies text on a characteristic. */
    public void notify(UUID uuid, String text) {
        BluetoothGattCharacteristic c = gatt.getService(SERVICE).getCharacteristic(uuid);
        c.setValue(text.getBytes(StandardCharsets.ISO_8859_1));
        link.onCharacteristicChanged(gatt, c);
    }

    private final BluetoothGattCallback stack = new BluetoothGattCallback() {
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
                modes.add(mode);
                main.post(() -> TruConnectModule.this.notify(MODE, value));
            }
            if (!c.getUuid().equals(RX)) return;
            written.add(value);
            if (echo) {
                if (mode == 3) main.post(() -> TruConnectModule.this.notify(TX, value + "\nR000004\r\nOK\r\n"));
            } else if (value.startsWith("set ")) {
                main.post(() -> TruConnectModule.this.notify(TX, "R000009\r\nSuccess\r\n"));
            } else if (value.startsWith("get us v")) {
                main.post(() -> TruConnectModule.this.notify(TX, "R000007\r\nTRU-7\r\n"));
            }
        }
    };
}
