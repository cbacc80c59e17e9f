package com.garrobex.serialdevicemanager.builtinreaders;

import static com.garrobex.serialdevicemanager.bluetoothspp.SdmRecorder.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.garrobex.serialdevicemanager.bluetoothspp.SdmRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The handheld's own reader, chosen by Build.MODEL when the SDM starts. */
@RunWith(RobolectricTestRunner.class)
public class BuiltInReadersTest {

    @Test
    public void aTc75sDataWedgeScanIsPostedAsBuiltInData() throws Exception {
        ShadowBuild.setModel("TC75");
        SdmRecorder sdm = new SdmRecorder();
        assertTrue(sdm.sdm.hasBuiltInScanner());
        assertTrue(await(() -> sdm.sdm.getBuiltInReaders() != null));
        assertEquals(1, sdm.sdm.getBuiltInReaders().countActiveReaders());
        // DataWedge, another app, sends the scan
        sdm.app.sendBroadcast(new Intent("TC75-barcode-scan").putExtra("com.symbol.datawedge.data_string", "0123456789012"));
        assertTrue(await(() -> !sdm.data.isEmpty()));
        // posted with the reader's type (TC75: 7)
        assertEquals(Arrays.asList("BuiltIn 1 7 0123456789012"), sdm.data);
    }

    @Test
    public void anUnknownModelHasNoBuiltInReader() throws Exception {
        ShadowBuild.setModel("Pixel 7");
        SdmRecorder sdm = new SdmRecorder();
        assertFalse(sdm.sdm.hasBuiltInScanner());
        SdmRecorder.idle();
        assertEquals(0, sdm.sdm.getBuiltInReaderList().size());
        // a trigger scan for the TC75's reader type finds no reader
        assertEquals(1, sdm.sdm.sendBuiltInInventoryScan(7));
    }

    @Test
    public void anSg8108BarcodeScanIsPostedOncePerTriggerScan() throws Exception {
        ShadowBuild.setModel("SG8108");
        SdmRecorder sdm = new SdmRecorder();
        assertTrue(await(() -> sdm.sdm.getBuiltInReaders() != null));
        // the UHF module reports no hardware: only the barcode reader (type 12) is up
        assertEquals(1, sdm.sdm.getBuiltInReaders().countActiveReaders());
        Intent scan = new Intent("com.rfid.SCAN").putExtra("data", "4006381333931".getBytes(StandardCharsets.US_ASCII));
        sdm.app.sendBroadcast(scan); // idle reader: dropped
        SdmRecorder.idle();
        assertEquals(0, sdm.sdm.sendBuiltInInventoryScan(12));
        assertTrue(await(() -> sent(sdm).contains("com.rfid.SCAN_CMD")));
        sdm.app.sendBroadcast(scan);
        sdm.app.sendBroadcast(scan); // the trigger scan has ended: dropped
        assertTrue(await(() -> !sdm.data.isEmpty()));
        SdmRecorder.idle();
        assertEquals(Arrays.asList("BuiltIn 1 12 4006381333931"), sdm.data);
        assertEquals("com.rfid.CLOSE_SCAN", sent(sdm).get(sent(sdm).size() - 1));
    }

    static List<String> sent(SdmRecorder sdm) {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(sdm.app).getBroadcastIntents()) actions.add(i.getAction());
        return actions;
    }

    @Test
    public void storedPowerAndTriggerKeyAreAppliedButNotConstantReadOrAnOutOfRangePower() throws Exception {
        ShadowBuild.setModel("ALR-H450");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("pref_buildin_reader_power0", 25).putString("pref_trigger_scan_key_sdm0", "F3")
                .putBoolean("pref_buildin_constant_read_mode0", true).commit();
        SdmRecorder sdm = new SdmRecorder();
        assertTrue(await(() -> sdm.sdm.getBuiltInReaders() != null));
        BuiltInReaderManager readers = sdm.sdm.getBuiltInReaders();
        // the H450's power is read back through the manager's battery-level slot, its key as code type
        assertEquals(25, readers.getReaderBatteryLevel(0));
        assertEquals(133, readers.getReaderCodeType(0)); // KEYCODE_F3
        assertFalse(readers.isConstantTriggerMode(0));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(sdm.app).getBoolean("pref_buildin_constant_read_mode0", true));
        assertTrue(sdm.actions().contains("com.garrobex.serialdevicemanager.MESSAGE_BUILTIN_SETTINGS"));

        PreferenceManager.getDefaultSharedPreferences(sdm.app).edit()
                .putInt("pref_buildin_reader_power0", 35).putString("pref_trigger_scan_key_sdm0", "POUND").commit();
        sdm.sdm.updateBuiltInSettings(0);
        assertEquals(15, readers.getReaderBatteryLevel(0)); // out of 0..30: the default
        assertEquals(18, readers.getReaderCodeType(0));
    }

    @Test
    public void anSg8108BatteryChangeIsReportedAsTheBuiltInLevel() throws Exception {
        ShadowBuild.setModel("SG8108");
        SdmRecorder sdm = new SdmRecorder();
        assertTrue(await(() -> sdm.sdm.getBuiltInReaders() != null));
        sdm.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42));
        assertTrue(await(() -> sdm.actions().contains("com.garrobex.serialdevicemanager.action.MSG_UPDATE_BUILTIN_LEVEL")));
        Intent level = sdm.updates.get(sdm.actions().indexOf("com.garrobex.serialdevicemanager.action.MSG_UPDATE_BUILTIN_LEVEL"));
        assertEquals(42, level.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_VALUE", -1));
        assertEquals("LFR1115 Battery ", level.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS"));
    }
}
