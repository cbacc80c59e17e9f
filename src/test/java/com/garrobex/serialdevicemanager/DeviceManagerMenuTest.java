package com.garrobex.serialdevicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.ViewIds;
import app.device.config.AppLog;
import app.device.config.DeviceRegistry;
import app.device.config.InstanceHolder;
import app.device.config.SioDevice;

import com.elremex.StartTest;
import com.garrobex.serialdevicemanager.bluetoothspp.SdmRecorder;
import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReaderManager;
import com.garrobex.serialdevicemanager.settings.CommonSettingsActivitySDM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** The device manager's menu opens the SDM's screens, and their results reach the code that uses them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerMenuTest {

    /** The SDM started, and its home screen opened as JavaScript's showDeviceManager opens it. */
    static DeviceManagerActivity manager() throws Exception {
        StartTest.call(Screens.start(), "showDeviceManager");
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(DeviceManagerActivity.class, shown).setup().get();
    }

    static Menu menu(DeviceManagerActivity manager) {
        Menu menu = new PopupMenu(manager, null).getMenu();
        manager.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Picks a menu entry as its user does, and returns the screen that it starts. */
    static Intent pick(DeviceManagerActivity manager, int item) {
        Menu menu = menu(manager);
        assertTrue(menu.findItem(item).isVisible());
        manager.onOptionsItemSelected(menu.findItem(item));
        return shadowOf(manager).getNextStartedActivity();
    }

    static <T extends Activity> T open(Intent started, Class<T> screen) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** The screen has finished: Android hands its result to the device manager. */
    static void result(DeviceManagerActivity manager, Intent started, Activity screen) {
        shadowOf(manager).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An NFC tag holding this text, as Android hands it to the screen in front. */
    static Intent tag(String text) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[] {new NdefMessage(NdefRecord.createTextRecord("en", text))});
    }

    @Test
    public void settingsOpenButABuiltInReadersOnlyOnAPhoneWithOne() throws Exception {
        DeviceManagerActivity manager = manager();
        assertEquals(CommonSettingsActivitySDM.class.getName(),
                pick(manager, ViewIds.menu_sdm_settings).getComponent().getClassName());
        assertFalse(menu(manager).findItem(ViewIds.menu_builtin_settings).isVisible());
    }

    @Test
    public void aWrongRegistrationKeyIsRefused() throws Exception {
        DeviceManagerActivity manager = manager();
        AppLog sdm = InstanceHolder.getInstance();
        // a device ID as a phone's DRM gives it (Robolectric has none)
        Field id = AppLog.class.getDeclaredField("registrationId");
        id.setAccessible(true);
        id.set(sdm, "0123456789ABCDEF");
        Intent started = pick(manager, ViewIds.menu_register);
        assertEquals(0, started.getIntExtra("com.garrobex.mobilegrid.reg_type", -1));
        RegisterActivity screen = open(started, RegisterActivity.class);
        assertEquals("0123-4567-89AB-CDEF", ((TextView) screen.findViewById(ViewIds.device_id)).getText().toString());
        ((EditText) screen.findViewById(ViewIds.register_key)).setText("ABCD-EFGH-1234");
        screen.findViewById(ViewIds.register_button).performClick();
        result(manager, started, screen);
        assertEquals("ABCD-EFGH-1234", sdm.getRegistrationKey());
        assertEquals(0, sdm.getRegisterLevel());
    }

    @Test
    public void theReaderAnNfcTagNamesIsAddedAndConnected() throws Exception {
        DeviceManagerActivity manager = manager();
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StartTest.READER)).setName("LaserChamp-1");
        Intent started = pick(manager, ViewIds.menu_nfc_connect);
        ActivityController<NFCBLEConnect> nfc = Robolectric.buildActivity(NFCBLEConnect.class, started).setup();
        nfc.newIntent(tag("001122334455"));
        result(manager, started, nfc.get());
        SioDevice reader = DeviceRegistry.getInstance().getDeviceByAddress(StartTest.READER);
        assertEquals(1, reader.getDeviceType());
        StartTest.await(Screens.js, "sdmConnectionState");
        assertFalse(Screens.js.events("sdmConnectionState").isEmpty());
        // Android spells a Bluetooth address in upper case: a tag in lower case names the same reader
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:02")).setName("LaserChamp-2");
        nfc.newIntent(tag("aabbccddee02"));
        result(manager, started, nfc.get());
        assertEquals(1, DeviceRegistry.getInstance().getDeviceByAddress("AA:BB:CC:DD:EE:02").getDeviceType());
        assertTrue(SdmRecorder.await(() -> Screens.js.events("sdmConnectionState").stream()
                .anyMatch(e -> "AA:BB:CC:DD:EE:02".equals(e.getString("address")))));
        // the NFC screen's own message, for a tag that holds no address, is shown over the device manager
        nfc.newIntent(tag("1234"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("Please use NFC data like 'AABBCCDDEEFF' or 'AA:BB:CC:DD:EE:FF'"));
    }

    @Test
    public void builtInReaderSettingsAreApplied() throws Exception {
        ShadowBuild.setModel("ALR-H450");
        DeviceManagerActivity manager = manager();
        Intent started = pick(manager, ViewIds.menu_builtin_settings);
        BuildInReaderSettingsActivity screen = open(started, BuildInReaderSettingsActivity.class);
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putInt("pref_buildin_reader_power0", 20).commit();
        result(manager, started, screen);
        BuiltInReaderManager readers = InstanceHolder.getInstance().getBuiltInReaders();
        // the H450's power is read back through the manager's battery-level slot
        assertEquals(20, readers.getReaderBatteryLevel(0));
    }

    @Test
    public void aBlueSnapSetupReachesTheBlueSnapReaderOnceItIsConnected() throws Exception {
        DeviceManagerActivity manager = manager();
        Intent started = pick(manager, ViewIds.menu_bluesnap_setup);
        SetupBluesnapActivity setup = open(started, SetupBluesnapActivity.class);
        ((EditText) setup.findViewById(ViewIds.edit_device_address)).setText("00:06:66:12:34:AB");
        ((EditText) setup.findViewById(ViewIds.edit_device_pin)).setText("4321");
        setup.findViewById(ViewIds.button_save).performClick();
        result(manager, started, setup);

        BluetoothDevice bluesnap = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StartTest.READER);
        shadowOf(bluesnap).setName("BlueSnapSP-1234");
        DeviceRegistry.getInstance().addDevice(new SioDevice("BlueSnapSP-1234", StartTest.READER, "", 1, -1, true, -1));
        manager.setDeviceEnabled(StartTest.READER, 1);
        StartTest.await(Screens.js, "sdmConnectionState");
        org.robolectric.shadows.ShadowBluetoothSocket socket =
                shadowOf(bluesnap.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        OutputStream reader = socket.getInputStreamFeeder();
        InputStream written = socket.getOutputStreamSink();
        StringBuilder sent = new StringBuilder();
        for (int i = 0; i < 100 && sent.indexOf("\r") < 0; i++) {
            if (sent.toString().endsWith("$$$")) {
                reader.write("CMD\r".getBytes(StandardCharsets.US_ASCII));
                reader.flush();
            }
            while (written.available() > 0) sent.append((char) written.read());
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(sent.toString(), sent.toString().contains("$$$SR,0006661234AB\r"));
    }
}
