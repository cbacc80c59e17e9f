package com.garrobex.serialdevicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.widget.SeekBar;
import android.widget.TextView;

import rfid.scanner.ScanSettings2;

import java.lang.reflect.Method;

import app.ViewIds;
import app.device.config.DeviceRegistry;
import app.device.config.SioDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** A device's settings, opened as the device manager opens them (extra "address"). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceSettingsScreenTest {

    static PreferenceFragment open(String name, String address) {
        DeviceRegistry.getInstance().addDevice(new SioDevice(name, address, "", 1, -1, true, -1));
        DeviceSettingsActivity screen = Robolectric.buildActivity(DeviceSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceSettingsActivity.class)
                        .putExtra("address", address)).setup().get();
        Screens.draw(screen, "DeviceSettingsActivity_" + name);
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
    }

    @Test
    public void screenShowsItsTypesPreferencesAndSavesAChangedValueInTheRegistry() throws Exception {
        Screens.start();
        PreferenceFragment barcode = open("Barcode-1", "00:11:22:33:44:55");
        assertNotNull(barcode.findPreference("pref_raw_mode"));
        assertNull(barcode.findPreference("pref_epc_post"));
        assertNull(barcode.findPreference("pref_reader_power"));
        PreferenceFragment rfid = open("idChamp-1862 A", "00:11:22:33:44:66");
        assertNotNull(rfid.findPreference("pref_raw_mode"));
        assertNotNull(rfid.findPreference("pref_epc_post"));
        // a device without a name opens too
        assertNotNull(open(null, "00:11:22:33:44:77").findPreference("pref_raw_mode"));

        // the power slider's dialog: moved and confirmed, its value shows in the summary
        PowerSeekBarPreference power = (PowerSeekBarPreference) rfid.findPreference("pref_reader_power");
        Method click = Preference.class.getDeclaredMethod("performClick", PreferenceScreen.class);
        click.setAccessible(true);
        click.invoke(power, rfid.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = dialog.findViewById(ViewIds.slider_slider);
        bar.setProgress(bar.getMax() - 1);
        String value = ((TextView) dialog.findViewById(ViewIds.slider_value)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Current value is: " + value + " dB", power.getSummary().toString());
        // the separator changed too, then back (home) saves both for the device
        ListPreference separator = (ListPreference) rfid.findPreference("pref_separator");
        String comma = separator.getEntryValues()[1].toString();
        separator.setValue(comma);
        shadowOf(rfid.getActivity()).clickMenuItem(android.R.id.home);
        ScanSettings2 saved = DeviceRegistry.getInstance().getDeviceByAddress("00:11:22:33:44:66").getScanSettings();
        assertEquals(comma, saved.delimiter);
        assertEquals(Integer.parseInt(value), saved.timeoutSeconds);
        assertTrue(rfid.getActivity().isFinishing());
    }
}
