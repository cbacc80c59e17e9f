/*
 * Preference screen for trigger settings that shows the stored command mode and keeps list
 * summaries in step with saved values. onCreate reads the mode from shared preferences before
 * inflating the preferences, then pushes it into the list preference. The change listener is
 * registered only between onResume and onPause. The fragment registers itself as the host
 * activity's back handler, so back runs onCommandModeChanged before the activity finishes.
 */
package com.garrobex.serialdevicemanager.settings;

import app.DimenIds;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.garrobex.serialdevicemanager.ListPreferenceShowValueInSummary;

public class TriggerPreferenceFragment extends PreferenceFragment implements TriggerSettingsActivitySDM.BackPressListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreferenceShowValueInSummary commandModePref;
    String commandMode;
    boolean triggersEnabled = false;

    /**
     * Only list preferences get a summary. Any other type, or the null that findPreference returns
     * for a key not on this screen, is ignored.
     */
    private void updateSummary(Preference preference) {
        if (preference instanceof ListPreferenceShowValueInSummary) {
            ListPreferenceShowValueInSummary listPreferenceShowValueInSummary = (ListPreferenceShowValueInSummary) preference;
            preference.setSummary(listPreferenceShowValueInSummary.getEntry());
        }
    }

    @Override
    public void handleBack() {
        onCommandModeChanged();
        getActivity().finish();
    }

    public void loadCommandMode() {
        // Falls back to "Disable" when no mode has been saved yet.
        this.commandMode = getPreferenceManager().getSharedPreferences().getString("pref_trigger_command_mode_key_sdm", "Disable");
    }

    public void onCommandModeChanged() {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        loadCommandMode();
        addPreferencesFromResource(DimenIds.triggerPreferences);
        // Records the checkbox state in triggersEnabled on each click.
        final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference("pref_enable_triggers_btn");
        checkBoxPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference preference) {
                TriggerPreferenceFragment.this.triggersEnabled = checkBoxPreference.isChecked();
                return true;
            }
        });
        ListPreferenceShowValueInSummary listPreferenceShowValueInSummary = (ListPreferenceShowValueInSummary) findPreference("pref_trigger_command_mode_key_sdm");
        this.commandModePref = listPreferenceShowValueInSummary;
        // Sets the list to the stored mode so it opens showing the saved choice.
        listPreferenceShowValueInSummary.setValue(this.commandMode);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        updateSummary(findPreference(str));
    }

    /**
     * The host activity must be a TriggerSettingsActivitySDM, or the cast throws.
     */
    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        ((TriggerSettingsActivitySDM) getActivity()).setBackHandler(this);
    }
}
