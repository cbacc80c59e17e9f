package com.garrobex.blelib;

import static com.garrobex.blelib.BleLink.ADDR;
import static com.garrobex.blelib.BleLink.RX;
import static com.garrobex.blelib.BleLink.TX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Looper;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleClientTest {

    @Test
    public void aDeviceConnectsAndItsNotifiedBytesReachTheCallback() {
        BleLink b = new BleLink();
        assertEquals(Arrays.asList("ready", "started"), b.events);
        b.connect();
        assertEquals(Arrays.asList("state 2", "state 3"), b.of("state"));
        assertEquals(Arrays.asList("services 3"), b.of("services"));

        // notifications on: the client configuration descriptor of TX is written
        assertEquals(0, b.client.sendCommand(ADDR, BleLink.SERVICE.toString(), TX.toString(), true));
        BleLink.idle();
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(b.gatt).getLatestWrittenBytes());

        b.notify(TX, "ABC123\r\n");
        assertEquals(Arrays.asList("data " + TX + " ABC123\r\n"), b.of("data"));
    }

    @Test
    public void writesGoOutOneAtATimeAndARefusedWriteIsRetriedThenReportedFailed() {
        BleLink b = new BleLink();
        b.connect();
        assertEquals(0, b.client.writeString(ADDR, RX.toString(), "A"));
        assertEquals(0, b.client.writeString(ADDR, RX.toString(), "B"));
        // B waits for the write callback of A
        assertEquals(Arrays.asList("A"), b.written);
        BleLink.idle();
        assertEquals(Arrays.asList("A", "B"), b.written);
        assertEquals(Arrays.asList("result CONNECT 0", "result WRITE_STRING 0", "result WRITE_STRING 0"), b.of("result"));

        // the stack refuses the write and never calls back: tried again, then reported once
        shadowOf(b.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        b.client.writeString(ADDR, RX.toString(), "C");
        BleLink.idle();
        assertEquals("result WRITE_STRING 8 WRITE_STRING error", b.of("result").get(3));
        assertEquals(4, b.of("result").size());
        assertEquals(0, BleCommandQueue.retryCount);

        // the queue goes on with the next write
        shadowOf(b.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        b.client.writeString(ADDR, RX.toString(), "D");
        assertEquals(Arrays.asList("A", "B", "D"), b.written);
    }

    @Test
    public void aConnectionThatNeverCompletesTimesOut() {
        BleLink b = new BleLink();
        assertEquals(0, b.client.setEnabled(ADDR, false));
        BluetoothGatt gatt = shadowOf(b.device).getBluetoothGatts().get(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6900));
        assertEquals(Collections.singletonList("state 2"), b.of("state"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList("state 2", "state 1"), b.of("state"));
        assertTrue(shadowOf(gatt).isClosed());
    }
}
