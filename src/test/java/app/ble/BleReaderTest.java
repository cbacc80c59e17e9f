package app.ble;

import static com.garrobex.serialdevicemanager.bluetoothspp.SdmRecorder.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import app.ble2.NamePair;
import app.device.config.DeviceRegistry;
import app.device.config.SioDevice;

import com.garrobex.serialdevicemanager.bluetoothspp.SdmRecorder;
import com.garrobex.serialdevicemanager.bluetoothspp.TruConnectModule;

import logging.Logger2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/** A BLE (TruConnect) reader connected through the SDM facade, its GATT server played by Robolectric's. */
@RunWith(RobolectricTestRunner.class)
public class BleReaderTest {

    static final String ADDR = "00:11:22:33:44:77";

    @Test
    public void notifiedDataReachesTheListenerAndWritesGoOutIn20ByteChunks() throws Exception {
        SdmRecorder sdm = new SdmRecorder();
        StringBuilder log = new StringBuilder();
        app.device.config.AppLog.LOG.addListener(b -> log.append(new String(b, StandardCharsets.UTF_8)));
        TruConnectModule reader = new TruConnectModule(sdm, ADDR, "BLE-1");
        assertTrue(await(() -> sdm.states.contains(ADDR + " 3")));
        // the BLE service's notification text counts the connected devices
        assertTrue(log.toString().contains("(sioBLE: 1 connected device)"));
        assertTrue(await(() -> sdm.actions().contains("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_DONE")));
        reader.notify(TruConnectModule.TX, "ABC123\r");
        SdmRecorder.idle();
        assertTrue(await(() -> !sdm.data.isEmpty()));
        assertEquals(ADDR + " 1 -1 ABC123", sdm.data.get(0));

        reader.written.clear();
        byte[] command = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHI".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0, sdm.sdm.sendData(ADDR, command));
        assertTrue(await(() -> reader.written.size() >= 3));
        assertEquals(Arrays.asList("0123456789abcdefghij", "klmnopqrstuvwxyzABCD", "EFGHI"), reader.written);
    }

    @Test
    public void shortNordicResponsesParseWithoutCrashing() {
        app.device.config.AppLog.LOG = new Logger2();
        // a five-character body has no room for the return code
        assertNull(NordicResponse.parse("xx$:0A000\r"));
        // a length field below six leaves the value empty
        NordicResponse response = NordicResponse.parse("$:0300001234\r");
        assertEquals(0, response.getRetCode());
        assertEquals("", response.getData());
    }

    @Test
    public void servicesFoundWhilePairingLeaveTheSetupToTheBond() throws Exception {
        SdmRecorder sdm = new SdmRecorder();
        DeviceRegistry.getInstance().addDevice(new SioDevice("BLE-2", "00:11:22:33:44:78", "", 1, -1, true, -1));
        sdm.sdm.getBluetoothSppHandler().setBoundState(BluetoothDevice.BOND_BONDING, "00:11:22:33:44:78");
        LeDevice device = new LeDevice("00:11:22:33:44:78", null);
        device.onServicesDiscovered(new ArrayList<>(Arrays.asList(new NamePair(TruConnectModule.SERVICE.toString(), TruConnectModule.TX.toString()))));
        // BOND_BONDED starts the setup once pairing is done
        assertFalse(device.started);
    }

    @Test
    public void theNameReadOfADeviceNoLongerListedEndsWithoutCrashing() throws Exception {
        SdmRecorder sdm = new SdmRecorder();
        BleHandler handler = new BleHandler(sdm.app);
        handler.setSppHandler(sdm.sdm.getBluetoothSppHandler());
        DeviceRegistry.getInstance().addDevice(new SioDevice("BLE-3", "00:11:22:33:44:79", "", 1, -1, true, -1));
        handler.onStateChanged("00:11:22:33:44:79", "BLE-3", 3);
        // the user removes the connected device from the list while its name is read
        DeviceRegistry.getInstance().removeDevice("00:11:22:33:44:79");
        handler.onWriteResult("00:11:22:33:44:79", 6, null);
    }
}
