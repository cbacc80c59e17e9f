package com.garrobex.serialdevicemanager.settings;

import android.preference.PreferenceFragment;

import app.filter.SettingsActivity;

/**
 * NF4 "Preferred data type": for HID iClass, ioProx and HID Prox cards, whether the NF4 posts the
 * badge number read from the PAC (checked, the default) or the card serial number (CSN). The
 * choices are the default shared preferences prefered_data_type_hid_iclass, _ioprox and _hid_prox
 * that Nf4Scanner reads; SimpleSettingsFragment shows them. Started by DeviceSettingsFragment for
 * request 56. Home and back both finish.
 */
public class NF4PreferedDataTypeActivitySDM extends SettingsActivity {

	@Override
	public PreferenceFragment createPreferenceFragment() {
		return new SimpleSettingsFragment();
	}

	@Override
	public void onHomePressed() {
		finish();
	}
}
