/*
 * A settings screen that hosts CommonSettingsFragment in settingsContainer, under a toolbar with
 * an up arrow. Both the back key and the up arrow call the fragment's refresh before leaving.
 * Either way out therefore passes through refresh first.
 */
package com.garrobex.serialdevicemanager.settings;

import app.DrawableIds;
import app.MainBroadcastActivity;
import app.ViewIds;
import app.MenuIds;

import app.device.config.AppLog;

import app.filter.CommonSettingsFragment;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

public class CommonSettingsActivitySDM extends MainBroadcastActivity {

	/**
	 * The fragment is looked up by container id each time rather than held. It is present only
	 * after the transaction committed in onCreate has been applied.
	 */
	private void commitFragment()
	{
		CommonSettingsFragment fragment = (CommonSettingsFragment)getFragmentManager().findFragmentById(ViewIds.settingsContainer);
		fragment.refresh();
	}

	void setupToolbar() 
	{
		Toolbar toolbar = findViewById(ViewIds.toolbar);

		setSupportActionBar(toolbar);		
		toolbar.setCollapsible(true);

		// getSupportActionBar returns the toolbar only because setSupportActionBar ran just above.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(DrawableIds.homeIcon);		
	}

	@Override
	public void onBackPressed() 
	{
		commitFragment();
		super.onBackPressed();
	}


	@Override
	public void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);

		AppLog.LOG.print("CommonSettingsActivitySDM.onCreate\n");

		setContentView(MenuIds.activityCommonSettings);
		setupToolbar();

		getFragmentManager().beginTransaction()
		.replace(ViewIds.settingsContainer, new CommonSettingsFragment())
		.commit();	

		AppLog.LOG.print("CommonSettingsActivitySDM.onCreate [end]\n");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up arrow: refresh, then finish. Returning true marks the item as handled, so the base
		// class does not act on it.
		if( item.getItemId() == android.R.id.home )
		{
			commitFragment();
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
