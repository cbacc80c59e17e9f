/*
 * Settings activity that hosts a TriggerPreferenceFragment and sends both home and back presses to
 * a registered BackPressListener. With no listener, home finishes the activity and back uses
 * default handling.
 */
package com.garrobex.serialdevicemanager.settings;

import android.preference.PreferenceFragment;

import app.filter.SettingsActivity;

public class TriggerSettingsActivitySDM extends SettingsActivity
{
    protected  BackPressListener backHandler;

    @Override
    public PreferenceFragment createPreferenceFragment()
    {
        return new TriggerPreferenceFragment();
    }

    @Override
    public void onHomePressed()
    {
        if( backHandler != null)
            backHandler.handleBack();
        else
            finish();
    }

    public void setBackHandler(BackPressListener baseListener)
    {
        backHandler = baseListener;
    }

    @Override
    public void onBackPressed()
    {
        if(backHandler != null)
        {
            backHandler.handleBack();
        }
        else
            super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Dropped here so the activity keeps no listener once it ends.
        backHandler = null;
        super.onDestroy();
    }

    public interface BackPressListener{
        void handleBack();
    }
}
