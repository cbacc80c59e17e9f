package com.garrobex.serialdevicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import app.StringIds;
import app.ViewIds;
import app.device.config.DeviceRegistry;
import app.device.config.SioDevice;
import app.weldalia.LocationKind;

import com.garrobex.serialdevicemanager.settings.ITagSettingActivitySDM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The device manager, the device list it opens and the BlueSnap setup, as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceScreensTest {

    @Test
    public void managerListsTheRegisteredDevicesAndATapOpensTheirSettings() throws Exception {
        Screens.start();
        DeviceRegistry.getInstance().addDevice(new SioDevice("Barcode-1", "00:11:22:33:44:55", "", 1, -1, true, -1));
        DeviceRegistry.getInstance().addDevice(new SioDevice("iTag-1", "00:11:22:33:44:66", "", 2, -1, true, -1));
        DeviceRegistry.getInstance().addDevice(new SioDevice("Octane", "10.0.0.7", "", 5, -1, false, -1));
        DeviceManagerActivity manager = Robolectric.buildActivity(DeviceManagerActivity.class).setup().get();
        Screens.draw(manager, "DeviceManagerActivity");
        ListView list = manager.findViewById(ViewIds.deviceManagerList);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(3, list.getChildCount());
        list.getChildAt(0).performClick();
        Intent settings = shadowOf(manager).getNextStartedActivity();
        assertEquals(DeviceSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("00:11:22:33:44:55", settings.getStringExtra("address"));
        // an iTag and an LLRP reader have their own settings screens
        list.getChildAt(1).performClick();
        settings = shadowOf(manager).getNextStartedActivity();
        assertEquals(ITagSettingActivitySDM.class.getName(), settings.getComponent().getClassName());
        assertEquals("00:11:22:33:44:66", settings.getStringExtra("address"));
        Robolectric.buildActivity(ITagSettingActivitySDM.class, settings).setup();
        list.getChildAt(2).performClick();
        settings = shadowOf(manager).getNextStartedActivity();
        assertEquals(OctaneLlrpSettingsActivity.class.getName(), settings.getComponent().getClassName());
        OctaneLlrpSettingsActivity llrp = Robolectric.buildActivity(OctaneLlrpSettingsActivity.class, settings).setup().get();
        // a Direction reader's view is its RSSI thresholds
        llrp.llrpLocationClick(null);
        Intent view = shadowOf(llrp).getNextStartedActivity();
        assertEquals(ThresholdLlrpRSSI.class.getName(), view.getComponent().getClassName());
        assertEquals(LocationKind.Direction.ordinal(), view.getIntExtra("octanetype", -1));
        Robolectric.buildActivity(ThresholdLlrpRSSI.class, view).setup();
        // an address the registry does not hold opens with the reader's reset values
        OctaneLlrpSettingsActivity unknown = Robolectric.buildActivity(OctaneLlrpSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OctaneLlrpSettingsActivity.class)
                        .putExtra("address", "10.0.0.99").putExtra("octanetype", 0)).setup().get();
        PreferenceFragment fields = (PreferenceFragment) unknown.getFragmentManager().findFragmentById(ViewIds.main_content_view);
        assertEquals("1", ((EditTextPreference) fields.findPreference("preference_update_reports")).getText());
        manager.findViewById(ViewIds.button_add_device).performClick();
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(manager).getNextStartedActivity().getComponent().getClassName());
        // a long-press is taken: on a device it asks to remove it, on a row whose device is already gone it does nothing
        assertTrue(list.getChildAt(1).performLongClick());
        manager.deviceAdapter.devices.removeByAddress("00:11:22:33:44:55");
        assertTrue(list.getChildAt(0).performLongClick());
    }

    @Test
    public void deviceListShowsAFoundDeviceButNotAnIgnoredOneAndReturnsTheTappedAddress() throws Exception {
        Screens.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("ignore_size", 1).putString("ignore_addr_0", "00:11:22:33:44:77").commit();
        DeviceListActivity screen = Robolectric.buildActivity(DeviceListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceListActivity.class)).setup().get();
        found("00:11:22:33:44:55", "Barcode-1");
        found("00:11:22:33:44:77", "Barcode-2");
        Screens.draw(screen, "DeviceListActivity");
        ListView list = screen.findViewById(ViewIds.new_devices);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("00:11:22:33:44:55",
                shadowOf(screen).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }

    private static void found(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bluesnapSetupToastsAMalformedAddressAndReturnsNothing() throws Exception {
        Screens.start();
        SetupBluesnapActivity setup = Robolectric.buildActivity(SetupBluesnapActivity.class).setup().get();
        Screens.draw(setup, "SetupBluesnapActivity");
        ((EditText) setup.findViewById(ViewIds.edit_device_address)).setText("00:11:22");
        ((EditText) setup.findViewById(ViewIds.edit_device_pin)).setText("1234");
        setup.findViewById(ViewIds.button_save).performClick();
        assertTrue(ShadowToast.showedToast(setup.getString(StringIds.invalid_device_address)));
        assertFalse(ShadowToast.showedToast(setup.getString(StringIds.invalid_device_pin)));
        assertNull(shadowOf(setup).getResultIntent());
        assertFalse(setup.isFinishing());
    }
}
