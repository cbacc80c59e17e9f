package com.garrobex.serialdevicemanager.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.ViewIds;
import app.profile.BitFormat;
import app.profile.ProfileEngine;
import app.device.config.DeviceRegistry;
import app.device.config.InstanceHolder;
import app.device.config.SioDevice;

import com.garrobex.serialdevicemanager.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import profiles.ProfileManager;
import profiles.TagEntry;

/** The SDM settings' filter tables, the NF4 PAC and FAC wizards, the FAC bars and the NF4 tag types, as the settings open them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreensTest {

    static final String NF4 = "00:11:22:33:44:88";

    @Test
    public void aFilterTableCreatedWithATagListsAndBlocksThatTag() throws Exception {
        Screens.start();
        TableFiltersSettingsActivity screen = Robolectric.buildActivity(TableFiltersSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TableFiltersSettingsActivity.class)
                        .putExtra("create_table", true)).setup().get();
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(create).getView()).setText("Blocked");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.findViewById(ViewIds.viewT0).performClick();  // the add button
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(ViewIds.tagEditText)).setText("E2001234");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Screens.draw(screen, "TableFiltersSettingsActivity");
        ListView list = screen.findViewById(ViewIds.viewo1);
        assertEquals(1, list.getAdapter().getCount());
        // with tag filters on (the data filter screen's switch) the SDM drops that tag's scans
        PreferenceManager.getDefaultSharedPreferences(screen).edit()
                .putBoolean("pref_tag_type_filters_enable_sdm", true).commit();
        assertTrue(InstanceHolder.getInstance().isInDataFilter("E2001234"));
        assertFalse(InstanceHolder.getInstance().isInDataFilter("E2005678"));
    }

    @Test
    public void pacWizardFindsTheBadgeNumbersBitsInTheRawHexAndRefusesNonHex() throws Exception {
        Screens.start();
        NF4PacWizardActivity wizard = Robolectric.buildActivity(NF4PacWizardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NF4PacWizardActivity.class)
                        .putExtra("connected_device_address", NF4)).setup().get();
        TextView status = wizard.findViewById(ViewIds.viewx1);
        ((EditText) wizard.findViewById(ViewIds.viewR0)).setText("1234");  // 0001 0010 0011 0100
        ((EditText) wizard.findViewById(ViewIds.viewP0)).setText("35");    // 100011
        wizard.findViewById(ViewIds.viewo).performClick();
        Screens.draw(wizard, "NF4PacWizardActivity");
        assertEquals("Start bit: 6, bit length: 6", status.getText().toString());
        ((EditText) wizard.findViewById(ViewIds.viewR0)).setText("D200");  // 1101 0010 0000 0000
        ((EditText) wizard.findViewById(ViewIds.viewP0)).setText("210");   // 11010010, at the very start
        wizard.findViewById(ViewIds.viewo).performClick();
        assertEquals("Start bit: 0, bit length: 8", status.getText().toString());
        ((EditText) wizard.findViewById(ViewIds.viewR0)).setText("12G4");
        wizard.findViewById(ViewIds.viewo).performClick();
        assertEquals("Please enter correct hex data", status.getText().toString());
    }

    @Test
    public void facWizardsMatchAtTheFirstBitIsKeptByTheBarDialog() throws Exception {
        Screens.start();
        NF4FACWizardActivity wizard = Robolectric.buildActivity(NF4FACWizardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NF4FACWizardActivity.class)
                        .putExtra("connected_device_address", NF4)).setup().get();
        ((EditText) wizard.findViewById(ViewIds.hexDataInput)).setText("D200");  // 1101 0010 0000 0000
        ((EditText) wizard.findViewById(ViewIds.decDataInput)).setText("210");   // 11010010
        wizard.findViewById(ViewIds.checkButton).performClick();
        assertEquals("Start bit: 0, bit length: 8", ((TextView) wizard.findViewById(ViewIds.statusText)).getText().toString());
        // the bar dialog keeps that start bit when confirmed
        ((TextView) wizard.findViewById(ViewIds.cardTypeText)).setText("Card Type: 26-bit");
        wizard.findViewById(ViewIds.addButton).performClick();
        NF4FACSettingsActivitySDM screen = Robolectric.buildActivity(NF4FACSettingsActivitySDM.class,
                new Intent(RuntimeEnvironment.getApplication(), NF4FACSettingsActivitySDM.class)).setup().get();
        Preference bar = screen.facFragment.findPreference("26");
        Method click = Preference.class.getDeclaredMethod("performClick", PreferenceScreen.class);
        click.setAccessible(true);
        click.invoke(bar, screen.facFragment.getPreferenceScreen());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProfileEngine engine = ProfileEngine.getInstance(screen);
        engine.load();
        assertEquals(0, ((BitFormat) engine.profile.getFormats().get(0)).getStartBit());
    }

    @Test
    public void anNf4TagTypeUncheckedIsSavedDisabled() throws Exception {
        Screens.start();
        DeviceRegistry.getInstance().addDevice(new SioDevice("NF4-1", NF4, "", 1, -1, true, -1));
        NF4ContactlessConfigSettingsActivitySDM screen = Robolectric.buildActivity(
                NF4ContactlessConfigSettingsActivitySDM.class,
                new Intent(RuntimeEnvironment.getApplication(), NF4ContactlessConfigSettingsActivitySDM.class)
                        .putExtra("deviceAddress", NF4)).setup().get();
        CheckBoxPreference rusco = (CheckBoxPreference) screen.configFragment.findPreference("pref_sdm_nf4_rusco");
        assertTrue(rusco.isChecked());
        Method click = Preference.class.getDeclaredMethod("performClick", PreferenceScreen.class);
        click.setAccessible(true);
        click.invoke(rusco, screen.configFragment.getPreferenceScreen());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        ProfileManager profiles = ProfileManager.getInstance(screen);
        profiles.load();
        int seen = 0;
        for (TagEntry entry : profiles.profileStore.getTagEntries()) {
            if (entry.getTagType().equals("LFTAG_EM4102")) seen += 1 + 10 * entry.getEnabled();  // Rusco: off
            if (entry.getTagType().equals("LFTAG_HITAG2")) seen += 100 * entry.getEnabled();      // others stay on
        }
        assertEquals(101, seen);
    }
}
