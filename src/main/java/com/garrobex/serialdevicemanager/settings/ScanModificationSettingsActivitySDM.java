/*
 * Settings screen hosting a ScanModificationFragment. Back and home go to a registered
 * ScanBackListener when one is set, and to the default behaviour otherwise.
 */
package com.garrobex.serialdevicemanager.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

import app.filter.SettingsActivity;

public class ScanModificationSettingsActivitySDM extends SettingsActivity {
    /**
     * Set through setBackListener and cleared in onDestroy, so the activity no longer holds it.
     */
    protected ScanBackListener backListener;
    ScanModificationFragment settingsFragment;


    @Override
    public PreferenceFragment createPreferenceFragment() {
        settingsFragment = new ScanModificationFragment();
        return settingsFragment;
    }

    @Override
    public void onHomePressed() {

        if (backListener != null) {
            backListener.onBackRequested();
        } else {
            finish();
        }
    }

    public void setBackListener(ScanBackListener listener) {
        this.backListener = listener;
    }
    @Override
    public void onBackPressed() {
        if (backListener != null) {
            backListener.onBackRequested();
        } else {
            super.onBackPressed();
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public void onDestroy() {
        backListener = null;
        super.onDestroy();
    }



    /**
     * Relies on settingsFragment, which only createPreferenceFragment assigns, and asks it to
     * apply its data handling setting; the view argument is unused.
     */
    public void purchaseClick(View view) {
        settingsFragment.applyDataHandlingSetting();
    }


    public interface ScanBackListener {
        void onBackRequested();
    }
}
