package com.garrobex.serialdevicemanager.settings;

import app.DimenIds;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import app.filter.SettingsActivity;

/**
 * NF4 "Preferred data type": for HID iClass, ioProx and HID Prox cards, whether the NF4 posts the
 * badge number read from the PAC (checked, the default) or the card serial number (CSN). The
 * choices are the default shared preferences prefered_data_type_hid_iclass, _ioprox and _hid_prox
 * that Nf4Scanner reads. Started by DeviceSettingsFragment for request 56.
 */
public class NF4PreferedDataTypeActivitySDM extends SettingsActivity
{
    @Override
    public PreferenceFragment createPreferenceFragment()
    {
        return new PreferedDataTypeFragment();
    }

    @Override
    public void onHomePressed()
    {
        finish();
    }

    /**
     * The three check boxes, saved by the preference framework as they change.
     */
    public static class PreferedDataTypeFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(DimenIds.nf4PreferedDataType);
        }
    }
}
