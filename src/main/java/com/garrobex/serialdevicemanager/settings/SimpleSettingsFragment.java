/*
 * Shows the static preference screen from the nf4Settings resource and finishes its host activity
 * when handleBack is called.
 */
package com.garrobex.serialdevicemanager.settings;

import app.DimenIds;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class SimpleSettingsFragment extends PreferenceFragment implements
        NF4PAcSettingsActivitySDM.BackHandler {
    @Override
    public void handleBack() {
        this.getActivity().finish();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(DimenIds.nf4Settings);
	}
}
