/*
 * Hosts a BuiltInReaderSettingsFragment in the shared fragment container and returns the
 * scanner_index it was started with to the caller. The result is set once in onCreate, and leaving
 * through back or the toolbar up arrow first asks the fragment to save its preferences. The public
 * View handlers look up that same fragment and forward each button press to one of its write or
 * send methods.
 */
package com.garrobex.serialdevicemanager;

import app.BuiltInReaderSettingsFragment;
import app.DrawableIds;
import app.MainBroadcastActivity;
import app.MenuIds;
import app.ViewIds;

import app.device.config.AppLog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

public class BuildInReaderSettingsActivity extends MainBroadcastActivity  {

	/**
	 * Stays -1 when the launching intent has no scanner_index extra, and that -1 is echoed back in
	 * the result.
	 */
	public int scannerIndex = -1;
	Intent resultIntent;

	/**
	 * The container must already hold a BuiltInReaderSettingsFragment, which onCreate puts there;
	 * any other fragment type fails the cast.
	 */
	private void savePreferences() {
		BuiltInReaderSettingsFragment fragment = (BuiltInReaderSettingsFragment) getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
		fragment.savePreferences();
	}

	void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setCollapsible(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(DrawableIds.homeAsUpIcon);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		AppLog.LOG.log("BuildInReaderSettingsActivity.onBackPressed\n");
		// Saving has to come before super.onBackPressed, which finishes the activity.
		savePreferences();
		super.onBackPressed();
	}


	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		AppLog.LOG.log("BuildInReaderSettingsActivity.onCreate\n");
		setContentView(MenuIds.activityLayout);

		setupToolbar();

		Intent intent = getIntent();
		scannerIndex = intent.getIntExtra("scanner_index", -1);
		resultIntent = new Intent();
		resultIntent.putExtra("scanner_index", scannerIndex);
		// Setting the result here means every way out of the screen reports RESULT_OK with the
		// index, whether or not a setting changed.
		setResult(Activity.RESULT_OK, resultIntent);
		AppLog.LOG.log("BuildInReaderSettingsActivity.onCreate 1\n");
		// replace swaps whatever the container holds for a new fragment, so a restored fragment is
		// replaced rather than stacked under it.
		getFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, new BuiltInReaderSettingsFragment()).commit();
		AppLog.LOG.log("BuildInReaderSettingsActivity.onCreate [end]\n");
	}

	@Override
	public void onDestroy() {
		AppLog.LOG.log("BuildInReaderSettingsActivity.onDestroy\n");
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The up arrow does what back does: save first, then finish.
		if (itemId == android.R.id.home) {
			savePreferences();
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Each write handler needs the same fragment lookup as savePreferences and only forwards the
	 * press.
	 */
	public void writeCDM(View view) {
		BuiltInReaderSettingsFragment fragment = (BuiltInReaderSettingsFragment) getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
		fragment.sendCommand();
	}

	public void writeEPC(View view) {
		BuiltInReaderSettingsFragment fragment = (BuiltInReaderSettingsFragment) getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
		fragment.writeEpc();
	}

	public void writeNDXProtocol(View view) {
		BuiltInReaderSettingsFragment fragment = (BuiltInReaderSettingsFragment) getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
		fragment.writeForDx1();
	}


}
