package com.garrobex.serialdevicemanager.bluetoothspp;

import static com.garrobex.serialdevicemanager.bluetoothspp.SdmRecorder.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import app.device.config.DeviceRegistry;
import app.device.config.SioDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** A UHF SPP reader writing a tag's EPC, started as the write-tag screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class TagWriteTest {

    static final String ADDR = "00:11:22:33:44:88";
    static final String OK = "$:060000\r\n";
    static final String RESPONSE = "com.garrobex.serialdevicemanager.WRITEEPC_RESPONSE";

    ShadowBluetoothSocket socket;

    // waits for the reader's next command and answers it
    String answer(String reply) throws Exception {
        InputStream out = socket.getOutputStreamSink();
        assertTrue(await(() -> available(out) > 0));
        byte[] command = new byte[out.available()];
        out.read(command);
        socket.getInputStreamFeeder().write(reply.getBytes(StandardCharsets.US_ASCII));
        socket.getInputStreamFeeder().flush();
        return new String(command, StandardCharsets.US_ASCII);
    }

    @Test
    public void aWriteEpcResultReachesItsBroadcast() throws Exception {
        SdmRecorder sdm = new SdmRecorder();
        BluetoothDevice reader = SdmRecorder.device(ADDR, "SUH-1234");
        // listed as an SPP reader, as the device list does with a reader the user picks
        DeviceRegistry.getInstance().addDevice(new SioDevice("SUH-1234", ADDR, "", 1, -1, false, -1));
        assertEquals(0, sdm.sdm.connect(ADDR, "SUH-1234"));
        assertTrue(await(() -> sdm.states.contains(ADDR + " 3")));
        socket = shadowOf(reader.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        // mode, power, auto-off and read mode are set up
        for (int i = 0; i < 4; i++) answer(OK);
        assertTrue(await(() -> sdm.actions().contains(SppReaderTest.SETUP_DONE)));

        sdm.sdm.getBluetoothSppHandler().writeId(ADDR, "AABBCCDD");
        answer(OK); // inventory
        assertEquals("$:1400120AAABBCCDD0000\r\n", answer(OK));
        assertTrue(await(() -> sdm.actions().contains(RESPONSE)));
        Intent result = sdm.updates.get(sdm.actions().indexOf(RESPONSE));
        assertEquals(ADDR, result.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS"));
        assertEquals(1, result.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", -1));
    }

    static int available(InputStream in) {
        try {
            return in.available();
        } catch (IOException e) {
            return -1;
        }
    }
}
