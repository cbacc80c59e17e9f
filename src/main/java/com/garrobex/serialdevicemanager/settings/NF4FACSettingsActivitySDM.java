/*
 * A settings screen that creates FacSettingsFragment. nf4FacWizard, whose View parameter fits it
 * for use as a click handler, marks the result OK and starts the fragment's wizard. Back and
 * destroy only defer to the base class.
 */
package com.garrobex.serialdevicemanager.settings;

import app.ViewIds;

import android.app.Activity;
import android.preference.PreferenceFragment;
import android.view.View;

import app.filter.SettingsActivity;

/**
 * Home always finishes. The wizard is started through the fragment currently attached to
 * fragmentContainer.
 */
public class NF4FACSettingsActivitySDM extends SettingsActivity{

	/**
	 * Holds the fragment created here, though nf4FacWizard finds the fragment through the
	 * container instead.
	 */
	FacSettingsFragment facFragment;
	
	@Override
	public PreferenceFragment createPreferenceFragment() 
	{	
		facFragment = new FacSettingsFragment();
		return facFragment;
	}

	@Override
	public void onHomePressed() 
	{
		finish();		
	}
	
	public void nf4FacWizard(View view)
	{
		// Set before the wizard starts, so the caller sees RESULT_OK once the wizard has been
		// launched from here.
		setResult(Activity.RESULT_OK);
		FacSettingsFragment facFragment = (FacSettingsFragment) getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
		facFragment.startWizard();
	}
		
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
