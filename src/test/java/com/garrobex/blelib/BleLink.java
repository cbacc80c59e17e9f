package com.garrobex.blelib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.ble2.BleCallback;
import app.ble2.NamedList;

/**
 * The app's side and the device's side of the BLE library, for tests: a BleClient bound to
 * BLEService as the app binds it, a BleCallback that records what the app hears, and a TruConnect
 * device behind Robolectric's BluetoothGatt shadow. The shadow answers inside the call; a phone's
 * Bluetooth stack answers later, so {@link #stack} hands the answers to the link on the main looper.
 */
class BleLink {
    static final String ADDR = "00:11:22:33:44:55";
    static final UUID SERVICE = UUID.fromString("175f8f23-a570-49bd-9627-815a6a27de2a");
    static final UUID RX = UUID.fromString("1cce1ea8-bd34-4813-a00a-c76e028fadcb");
    static final UUID TX = UUID.fromString("cacc07ff-ffff-4c48-8fae-a9ef71b75e26");
    static final UUID MODE = UUID.fromString("20b9794f-da1a-4d14-8014-a0fb9cefb2f7");

    final List<String> events = new ArrayList<>();
    final List<String> written = new ArrayList<>();
    final BleClient client = new BleClient(new BleEventListener(new NamedList()));
    final BluetoothDevice device;
    BluetoothGatt gatt;
    BluetoothGattCallback link;

    BleLink() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BLEService service = Robolectric.buildService(BLEService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class), service.onBind(null));
        client.removeCallback(recorder); // BleApi's name for registering the callback
        assertEquals(0, client.initialize(app));
        idle();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR);
    }

    // connects: the device accepts and offers the TruConnect service
    void connect() {
        assertEquals(0, client.setEnabled(ADDR, false));
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        link = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(stack);
        BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        s.addCharacteristic(new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0));
        s.addCharacteristic(new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        s.addCharacteristic(new BluetoothGattCharacteristic(MODE, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        shadowOf(gatt).addDiscoverableService(s);
        link.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
    }

    // the device notifies a value
    void notify(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = gatt.getService(SERVICE).getCharacteristic(uuid);
        c.setValue(value);
        link.onCharacteristicChanged(gatt, c);
        idle();
    }

    void notify(UUID uuid, String text) {
        notify(uuid, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> of(String kind) {
        List<String> found = new ArrayList<>();
        for (String e : events) if (e.startsWith(kind + " ")) found.add(e);
        return found;
    }

    private final Handler main = new Handler(Looper.getMainLooper());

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
            written.add(new String(c.getValue(), StandardCharsets.ISO_8859_1));
            main.post(() -> link.onCharacteristicWrite(g, c, status));
        }
    };

    final BleCallback recorder = new BleCallback() {
        public void onReady() { events.add("ready"); }
        public void onStarted() { events.add("started"); }
        public void onDisconnected() { events.add("disconnected"); }
        public void onStateChanged(String a, String name, int state) { events.add("state " + state); }
        public void onServicesDiscovered(String a, ArrayList list) { events.add("services " + list.size()); }
        public void onServicesFound(String a, int status, ArrayList list) { }
        public void onDataReceived(String a, String uuid, byte[] data) { events.add("data " + uuid + " " + new String(data, StandardCharsets.ISO_8859_1)); }
        public void onNotification(String a, String uuid) { }
        public void onWriteResult(String a, int step, String text) { events.add("name " + step + (text != null ? " " + text : "")); }
        public void onCharacteristicRead(String a, int code, String text) { events.add("error " + code + " " + text); }
        public void onCommandResult(String a, int status, BleCommandResult r) { events.add("result " + r.getType() + " " + status + (r.getErrorMessage() != null ? " " + r.getErrorMessage() : "")); }
    };
}
