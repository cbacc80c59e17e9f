package com.garrobex.serialdevicemanager.bluetoothspp;

import static com.garrobex.serialdevicemanager.bluetoothspp.SdmRecorder.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/** A Bluetooth SPP reader connected through the SDM facade, its socket played by Robolectric's. */
@RunWith(RobolectricTestRunner.class)
public class SppReaderTest {

    static final String ADDR = "00:11:22:33:44:66";
    static final String SETUP_DONE = "com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_DONE";

    SdmRecorder sdm;
    ShadowBluetoothSocket socket;

    // connects the reader as the SPP connect call does and waits until its scanner is set up
    void connect() throws Exception {
        sdm = new SdmRecorder();
        BluetoothDevice reader = SdmRecorder.device(ADDR, "Barcode-1");
        assertEquals(0, sdm.sdm.ConnectSPP(ADDR));
        assertTrue(await(() -> sdm.states.contains(ADDR + " 3")));
        assertTrue(await(() -> sdm.actions().contains(SETUP_DONE)));
        socket = shadowOf(reader.createRfcommSocketToServiceRecord(UUID.randomUUID()));
    }

    @Test
    public void aReadersScansReachTheListenerAndEveryThirdOfANonGenuineReaderIsReplaced() throws Exception {
        connect();
        OutputStream in = socket.getInputStreamFeeder();
        for (String scan : new String[] {"4711\r", "4712\r", "4713\r"}) {
            int before = sdm.data.size();
            in.write(scan.getBytes(StandardCharsets.US_ASCII));
            in.flush();
            assertTrue(await(() -> sdm.data.size() > before));
        }
        // unlicensed SDM, reader not genuine: the third scan is the nag text, not the data
        assertEquals(Arrays.asList(ADDR + " 1 -1 4711", ADDR + " 1 -1 4712",
                ADDR + " 1 -1 Unlicensed SerialDeviceManager"), sdm.data);
    }

    @Test
    public void aTagTheFilterRejectsIsNotPosted() throws Exception {
        connect();
        // the data filter settings: only tags of length 4 are posted
        PreferenceManager.getDefaultSharedPreferences(sdm.app).edit()
                .putBoolean("pref_tag_enable_filter_by_length", true).putString("pref_allow_length_equals", "4").commit();
        OutputStream in = socket.getInputStreamFeeder();
        in.write("471100\r4712\r".getBytes(StandardCharsets.US_ASCII));
        in.flush();
        assertTrue(await(() -> !sdm.data.isEmpty()));
        assertEquals(Arrays.asList(ADDR + " 1 -1 4712"), sdm.data);
    }

    @Test
    public void aCommandIsWrittenToTheSocketAndALostConnectionIsReported() throws Exception {
        connect();
        // the socket sink holds what the setup wrote; only the command is looked at
        InputStream out = socket.getOutputStreamSink();
        out.skip(out.available());
        byte[] command = {0x1b, 'T', '1', '\r'};
        assertEquals(0, sdm.sdm.sendData(ADDR, command));
        byte[] written = new byte[command.length];
        assertTrue(await(() -> available(out) >= command.length));
        assertEquals(command.length, out.read(written));
        assertArrayEquals(command, written);

        // the reader goes away: the read ends and the SDM reports the connection lost (4)
        socket.getInputStreamFeeder().close();
        assertTrue(await(() -> sdm.states.contains(ADDR + " 4")));
        assertEquals(4, sdm.sdm.sendData(ADDR, command));
    }

    static int available(InputStream in) {
        try {
            return in.available();
        } catch (java.io.IOException e) {
            return -1;
        }
    }
}
