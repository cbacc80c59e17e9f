/*
 * A settings screen built on DataFilterSettingsFragment. When a BackHandler has been set, both
 * home and back go to it and the screen stays open. Otherwise home finishes and back uses the
 * default behaviour.
 */
package com.garrobex.serialdevicemanager.settings;

import android.preference.PreferenceFragment;

import app.filter.SettingsActivity;

public class DataFilterSettingsActivitySDM extends SettingsActivity {
	
	protected BackHandler backHandler;
	
	public interface BackHandler
	{
		void handleBack();
	}
	
	@Override
	public PreferenceFragment createPreferenceFragment() {
		return new DataFilterSettingsFragment();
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
		// Cleared on destroy so the activity stops referring to the handler.
		backHandler = null;
		super.onDestroy();
	}
}
