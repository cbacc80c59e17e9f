/*
 * A tag settings screen that reads an "address" extra from its start intent and hands it to the
 * ITagSettingFragmentSDM it creates. Home and back go to an optional BackHandler, or else home
 * finishes and back uses the default. returnResult packs a device address and a status flag into a
 * RESULT_OK result.
 */
package com.garrobex.serialdevicemanager.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.garrobex.serialdevicemanager.DeviceListActivity;

import app.filter.SettingsActivity;

public class ITagSettingActivitySDM extends SettingsActivity {

	ITagSettingFragmentSDM tagFragment;
	/**
	 * Replaced in onCreate by the intent extra, which is null when the extra is absent.
	 */
	String address = "";
	protected BackHandler backHandler;
	
	public interface BackHandler
	{
		void handleBack();
	}
	
	@Override
	public PreferenceFragment createPreferenceFragment() {
		tagFragment = new ITagSettingFragmentSDM();
		tagFragment.setAddress(address);
		return tagFragment;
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
	
	
	/**
	 * Always reports RESULT_OK; success or failure travels in the EXTRA_STATUS flag instead.
	 */
	void returnResult(String devAddr, boolean result)
	{
		Intent statusIntent = new Intent();
		statusIntent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, devAddr);
		statusIntent.putExtra(DeviceListActivity.EXTRA_STATUS, result);	
		// When the activity is embedded in a parent, the result is set on the parent so that it
		// reaches the parent's caller.
		if (getParent() == null)
		{			
			setResult(Activity.RESULT_OK, statusIntent);
		}
		else
		{
			getParent().setResult(Activity.RESULT_OK, statusIntent);
		}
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
	public void onCreate(Bundle savedInstance)
	{
		// Read before super.onCreate, so the address is already set if the fragment is created
		// during that call.
		Intent src = getIntent();
		address = src.getStringExtra("address");
		
		

		super.onCreate(savedInstance);
	}

	@Override
	public void onDestroy()
	{
		backHandler = null;
		super.onDestroy();
	}
}
