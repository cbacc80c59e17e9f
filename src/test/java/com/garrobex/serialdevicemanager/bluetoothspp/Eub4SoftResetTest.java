package com.garrobex.serialdevicemanager.bluetoothspp;

import static com.garrobex.serialdevicemanager.bluetoothspp.SdmRecorder.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** An idChamp EUB4 (a TruConnect BLE module) whose setup got no answer is soft reset by the SDM. */
@RunWith(RobolectricTestRunner.class)
public class Eub4SoftResetTest {

    static final String ADDR = "00:11:22:33:44:88";
    static final String SETUP_START = "com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_START";

    @Test
    public void anEub4WhoseSetupFailsIsResetThroughItsRtsLineAndSetUpAgain() throws Exception {
        SdmRecorder sdm = new SdmRecorder();
        TruConnectModule reader = new TruConnectModule(sdm, ADDR, "EUB4-1");
        assertTrue(await(() -> Collections.frequency(sdm.actions(), SETUP_START) == 1));
        // the setup is announced before it is dispatched: its first write, the abort, comes after
        assertTrue(await(() -> reader.written.contains("\u00ab")));

        // the reader never answers its setup; the 8 s setup timer ends it
        reader.written.clear();
        reader.modes.clear();
        reader.echo = true;
        sdm.sdm.getBluetoothSppHandler().stopSetup(ADDR);
        assertTrue(await(() -> reader.written.contains("gse 1 0\r\r")));
        // abort, then in command mode (LeDevice adds a CR): header, echo, the RTS1 reset pulse
        assertEquals(Arrays.asList("\u00ab", "set sy c h 1\r\r", "set sy c e 1\r\r", "gse 1 1\r\r", "gse 1 0\r\r"),
                reader.written);
        // the module is switched to remote command mode (3) and back to stream mode (1)
        assertTrue(await(() -> reader.modes.size() == 2));
        assertEquals(Arrays.asList((byte) 3, (byte) 1), reader.modes);
        // three seconds later the reader's own scanner is set up again
        assertTrue(await(() -> Collections.frequency(sdm.actions(), SETUP_START) == 2));
        sdm.sdm.getBluetoothSppHandler().stopSetupTimers(); // its real-time 8 s timer would outlive the test
    }
}
