/*
 * A settings screen hosting PacSettingsFragment, which receives the address from the "adderess"
 * extra. While resumed, it announces on "ability_to_receive_scan_event" that scans can be
 * received, with mode 3; on pause it sends false. nf4PacWizard marks the result OK and starts the
 * fragment's wizard. The result starts as RESULT_CANCELED. An optional BackHandler takes over home
 * and back; without one, home finishes and back uses the default behaviour.
 */
package com.garrobex.serialdevicemanager.settings;

import app.ViewIds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.filter.SettingsActivity;

public class NF4PAcSettingsActivitySDM extends SettingsActivity {

	protected BackHandler backHandler;
	String address;
	
	public interface BackHandler
	{
		void handleBack();
	}
	
	@Override
	public PreferenceFragment createPreferenceFragment() {
		// Uses the address stored by onCreate; it is null if the extra was absent.
		PacSettingsFragment frag = new PacSettingsFragment();
		frag.setConnectedAddress(address);
		return frag;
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
	
	public void nf4PacWizard(View view)
	{
		// This is the only place the result changes from RESULT_CANCELED, so the caller can tell
		// whether the wizard was launched.
		setResult(Activity.RESULT_OK);
		// Looks up the fragment attached to fragmentContainer rather than keeping a reference to
		// it.
		PacSettingsFragment pacFragment = (PacSettingsFragment) getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
		pacFragment.startWizard();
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
		// The default result is set first, so leaving by any other route reports RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);
		address = getIntent().getStringExtra("adderess");
		// After the address is read: super.onCreate builds the fragment, which takes it.
		super.onCreate(savedInstance);
	}
	
	@Override
	public void onDestroy()
	{
		backHandler = null;
		super.onDestroy();
	}
	
	@Override
	protected void onPause() 
	{
		// The same action and mode as in onResume, with the flag false, so the announcer's
		// receivers see this screen stop taking scans.
		Intent intent = new Intent("ability_to_receive_scan_event");
		intent.putExtra("is_can_receive", false);
		intent.putExtra("mode", 3);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		// Sent each time the screen returns to the foreground, so the announcement is repeated
		// after every pause.
		Intent intent = new Intent("ability_to_receive_scan_event");
		intent.putExtra("is_can_receive", true);
		intent.putExtra("mode", 3);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		super.onResume();
	}
	
}
