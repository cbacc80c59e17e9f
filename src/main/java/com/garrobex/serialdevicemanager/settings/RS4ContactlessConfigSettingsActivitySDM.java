/*
 * Settings screen that hosts an Rs4ConfigFragment built for the 'deviceAddress' intent extra. Back
 * and home go to a registered ContactlessBackListener when one is set, and otherwise close the
 * screen as usual. One menu item asks the fragment to write credential types to that address.
 */
package com.garrobex.serialdevicemanager.settings;

import app.StyleIds;
import app.ViewIds;

import app.filter.SettingsActivity;

import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuItem;

public class RS4ContactlessConfigSettingsActivitySDM extends SettingsActivity
{
    /**
     * Set from outside through setBackListener and cleared in onDestroy, so the activity stops
     * holding it.
     */
    protected ContactlessBackListener backListener;
    Rs4ConfigFragment settingsFragment;
    String deviceAddress;


    @Override
    public PreferenceFragment createPreferenceFragment() {
        deviceAddress = getIntent().getStringExtra("deviceAddress");
        settingsFragment = Rs4ConfigFragment.newInstance(deviceAddress);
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

    public void setBackListener(ContactlessBackListener listener) {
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(StyleIds.styleE, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        backListener = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // deviceAddress and settingsFragment are assigned in createPreferenceFragment, which must
        // have run before this item is chosen.
        if (id == ViewIds.viewO2) {
            settingsFragment.writeCredentialTypes(deviceAddress);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public interface ContactlessBackListener {
        void onBackRequested();
    }
}
