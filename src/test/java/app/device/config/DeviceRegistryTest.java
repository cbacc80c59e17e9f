package app.device.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import logging.Logger2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rfid.scanner.ScanSettings2;

/** Devices and their scan settings remembered in devices.sql (real SQLite) across a registry reopen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistryTest {

    static final String ADDR = "00:11:22:33:44:88";

    @Test
    public void deviceAddedChangedAndRemovedSurvivesReopen() {
        AppLog.LOG = new Logger2();
        DeviceConfig.dbPath = new File(RuntimeEnvironment.getApplication().getFilesDir(), "devices.sql").getPath();
        DeviceRegistry registry = DeviceRegistry.getInstance(true);
        assertNull(registry.getDeviceByAddress(ADDR));

        assertTrue(registry.addDevice(new SioDevice("Barcode-1", ADDR, "", 1, -1, true, -1)));
        // the same address again, and a device without one, are refused
        assertFalse(registry.addDevice(new SioDevice("Barcode-2", ADDR, "", 1, -1, true, -1)));
        assertFalse(registry.addDevice(new SioDevice("Nameless", "", "", 1, -1, true, -1)));
        registry.updateName(ADDR, "Barcode-Desk");
        ScanSettings2 settings = new ScanSettings2(registry.getDeviceByAddress(ADDR).getScanSettings());
        settings.rawModeFlag = true;
        settings.pcPostingFormat = "PRE";
        settings.timeoutSeconds = 42;
        settings.packetTimerMs = 250;
        registry.setScanSettings(ADDR, settings);

        registry = DeviceRegistry.getInstance(true);
        assertEquals(1, registry.getDeviceCount());
        SioDevice back = registry.getDeviceByAddress(ADDR);
        assertEquals("Barcode-Desk", back.getName());
        assertEquals(1, back.getDeviceType());
        ScanSettings2 read = back.getScanSettings();
        assertTrue(read.rawModeFlag);
        assertEquals("PRE", read.pcPostingFormat);
        assertEquals(42, read.timeoutSeconds);
        assertEquals(250, read.packetTimerMs);

        registry.removeDevice(ADDR);
        assertNull(registry.getDeviceByAddress(ADDR));
        assertNull(DeviceRegistry.getInstance(true).getDeviceByAddress(ADDR));
    }
}
