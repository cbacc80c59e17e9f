/*
 * A contactless configuration screen that builds NF4PacsSettingsFragment from the "deviceAddress"
 * extra of its start intent. An optional BackHandler takes over home and back. Without one, home
 * finishes and back uses the default behaviour.
 */
package com.garrobex.serialdevicemanager.settings;

import android.content.Intent;
import android.preference.PreferenceFragment;

import app.filter.SettingsActivity;

public class NF4ContactlessConfigSettingsActivitySDM extends SettingsActivity {

	protected BackHandler backHandler;
	String deviceAddress;
	NF4PacsSettingsFragment configFragment;
	
	public interface BackHandler
	{
		void handleBack();
	}
	
	@Override
	public PreferenceFragment createPreferenceFragment() {
		// The address is read at the moment the fragment is created, not in onCreate, so the
		// fragment always gets the current intent's value.
		Intent intent = getIntent();
		deviceAddress = intent.getStringExtra("deviceAddress");
		configFragment = NF4PacsSettingsFragment.newInstance(deviceAddress);
		return configFragment;
	}

	
	@Override
	public void onHomePressed() {

		if (backHandler != null)
		{
			backHandler.handleBack();
		}
		else
		{
			finish();
		}
	}
	
	public void setBackHandler(BackHandler backHandler)
	{
		this.backHandler = backHandler;
	}
	
	
	@Override
	public void onBackPressed()
	{
		if (backHandler != null)
		{
			backHandler.handleBack();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy()
	{
		backHandler = null;
		super.onDestroy();
	}
}
