/*
 * Shows a DeviceSettingsFragment for the device address passed in the launching intent and relays
 * button presses to it. onCreate and onDestroy each report to CallbacksSender, with 1 and then 0
 * as the second argument. Leaving by back or the up arrow saves the fragment's preferences to the
 * device database. onSettingsSaved and onSettingsNotChanged set the result for whoever started the
 * screen, and send it to the parent activity when this one is embedded.
 */
package com.garrobex.serialdevicemanager;

import app.DrawableIds;
import app.MainBroadcastActivity;
import app.MenuIds;
import app.StyleIds;
import app.ViewIds;

import app.device.config.AppLog;
import app.device.config.CallbacksSender;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

public class DeviceSettingsActivity extends MainBroadcastActivity {
	/**
	 * onCreate replaces this with the address extra, which is null when the intent lacks it.
	 */
	String address = "";
	private void savePreference() {
		AppLog.LOG.log("DeviceSettingsActivity.savePreference\n");
		DeviceSettingsFragment fragment = (DeviceSettingsFragment) getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
		fragment.savePreferencesToDeviceDB(true);
	}

	/**
	 * The dialog can't be cancelled by back or an outside touch; the OK button has no listener, so
	 * pressing it only dismisses the dialog.
	 */
	public void showResultDialog(String messageString, String titleString) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleString);
		builder.setMessage(messageString);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setCollapsible(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(DrawableIds.homeAsUpIcon);
	}
	/**
	 * Returns RESULT_OK with the address and status extras but does not finish, unlike
	 * onSettingsNotChanged. When the activity is embedded, getParent is non-null and the result is
	 * set on that parent instead.
	 */
	void onSettingsSaved(String address, boolean status) {
		Intent result = new Intent();
		result.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address);
		result.putExtra(DeviceListActivity.EXTRA_STATUS, status);
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, result);
		} else {
			getParent().setResult(Activity.RESULT_OK, result);
		}
	}

	/**
	 * Cancels the result by the same parent-or-self rule, then closes the screen.
	 */
	void onSettingsNotChanged() {
		if (getParent() == null) {
			setResult(Activity.RESULT_CANCELED);
		} else {
			getParent().setResult(Activity.RESULT_CANCELED);
		}
		finish();
	}


	/**
	 * Each handler below is the onClick of a preference button and forwards to the fragment's
	 * method of the same action.
	 */
	public void assignFingerprint(View view) {
		DeviceSettingsFragment fragment = (DeviceSettingsFragment) getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
		fragment.clickAssignFingerprint();
	}
	public void clickPurchaseScanner(View view) {
		DeviceSettingsFragment fragment = (DeviceSettingsFragment) getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
		fragment.clickPurchaseScanner();
	}
	public void clickSetupScanner(View view) {
		DeviceSettingsFragment fragment = (DeviceSettingsFragment) getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
		// Unlike the other handlers, this passes an argument: false.
		fragment.clickSetupScanner(false);
	}

	public void cloneID(View view) {
		DeviceSettingsFragment fragment = (DeviceSettingsFragment) getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
		fragment.clickCloneId();
	}

	public void disableRtsClick(View view) {
		DeviceSettingsFragment fragment = (DeviceSettingsFragment) getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
		fragment.clickDisableRts();
	}

	public void enableRtsClick(View view) {
		DeviceSettingsFragment fragment = (DeviceSettingsFragment) getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
		fragment.clickEnableRts();
	}

	public void lockClick(View view) {
		DeviceSettingsFragment fragment = (DeviceSettingsFragment) getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
		fragment.clickLockTag();
	}

	@Override
	public void onBackPressed() {
		AppLog.LOG.log("DeviceSettingsActivity.onBackPressed\n");
		// The save must run before super.onBackPressed finishes the activity.
		savePreference();
		super.onBackPressed();
	}


	@Override
	public void onCreate(Bundle icicle) {
		AppLog.LOG.log("DeviceSettingsActivity.onCreate\n");
		super.onCreate(icicle);
		setContentView(MenuIds.activityLayout);
		// The address, possibly null, goes straight to DeviceSettingsFragment.newInstance.
		address  = getIntent().getStringExtra("address");

		setupToolbar();

		getFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, DeviceSettingsFragment.newInstance(address)).commit();
		// Paired with the call in onDestroy that passes 0 as the second argument.
		CallbacksSender.getInstance().sendShowActivity(3, 1);
		AppLog.LOG.log("DeviceSettingsActivity.onCreate [end]\n");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true makes the inflated menu show.
		getMenuInflater().inflate(StyleIds.deviceSettingsMenu, menu);
		return true;
	}
	@Override
	public void onDestroy() {
		AppLog.LOG.log("DeviceSettingsActivity.onDestroy\n");
		CallbacksSender.getInstance().sendShowActivity(3, 0);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			AppLog.LOG.log("DeviceSettingsActivity.onOptionsItemSelected\n");
			savePreference();
			finish();
			return true;
		}
		// Other items get false here and are not passed to the superclass.
		return false;
	}


	/**
	 * The handler names here come from the onClick bindings and are kept as written, even where
	 * they differ from the fragment method.
	 */
	public void pulseeRtsClick(View view) {
		DeviceSettingsFragment fragment = (DeviceSettingsFragment) getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
		fragment.clickPulseRts();
	}



	public void writeAFI(View view) {
		DeviceSettingsFragment fragment = (DeviceSettingsFragment) getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
		fragment.clickWriteAfi();
	}

	public void writeEPC(View view) {
		DeviceSettingsFragment fragment = (DeviceSettingsFragment) getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
		// writeEPC forwards to clickWriteTag.
		fragment.clickWriteTag();
	}
	public void writeNDEF(View view) {
		DeviceSettingsFragment fragment = (DeviceSettingsFragment) getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
		fragment.clickWriteNdef();
	}

	public void writeNDXProtocol(View view) {
		DeviceSettingsFragment fragment = (DeviceSettingsFragment) getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
		fragment.clickWriteNdx();
	}

	public void writeUD(View view) {
		DeviceSettingsFragment fragment = (DeviceSettingsFragment) getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
		fragment.clickWriteUserData();
	}

}
