/*
 * Builds the data-filter settings screen, where duplicate handling, antenna handling, allowed scan
 * length and the tag filter table are configured. onCreate reads stored values through
 * loadPreferences, inflates the XML screen, and attaches change listeners. These listeners keep
 * the two duplicate-mode fields in step and swap which child preference the filter category shows.
 * Summaries are refreshed by onSharedPreferenceChanged, and by onActivityResult after the filter
 * table activity returns. The mode fields are written back by savePreferences on handleBack, and
 * onStop asks InstanceHolder to reopen the data filter.
 */
package com.garrobex.serialdevicemanager.settings;

import app.DimenIds;

import app.bluetooth.ToastUtil;

import app.database.FilterMode;

import app.device.config.AppLog;
import app.device.config.DeviceFilterManager;
import app.device.config.InstanceHolder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.ListPreferenceShowValueInSummary;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterTableManagerActivity;

import java.util.Locale;

/**
 * Keeps the duplicate-mode state in plain fields rather than reading the checkboxes back, so these
 * fields are what savePreferences stores.
 */
public class DataFilterSettingsFragment  extends PreferenceFragment
        implements DataFilterSettingsActivitySDM.BackHandler
        , SharedPreferences.OnSharedPreferenceChangeListener
{
    CheckBoxPreference          seeAsNewPref;
    CheckBoxPreference tagTypeFiltersPref;
    CheckBoxPreference duplicatePostPref;
    CheckBoxPreference ignoreAntennaPref;
    EditTextPreference seeAsNewValuePref;
    Preference clearCachePref;
    Preference tagFiltersPref;

    /**
     * Defaults used when the stored keys are absent; the change listeners keep seeAsNew and
     * neverPostDup from both being true, but both may be false.
     */
    private boolean seeAsNew = true;
    private boolean neverPostDup = false;
    private boolean ignoreAntenna = false;

    /**
     * Seconds before the same scan value is posted again; loaded as an int and rebuilt from the
     * edit text in savePreferences.
     */
    private int seeAsNewValue = 0;
    /**
     * Raw text of the allowed length setting; both "0" and "-1" are shown as OFF.
     */
    String allowLengthValue = "0";

    @Override
    public void onCreate(Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Must run before the checkboxes below are set, since setChecked uses the fields it fills;
        // the mode keys it reads differ from the checkbox keys, so the checkboxes mirror
        // separately stored values.
        loadPreferences();
        // Load the preferences from the XML resource
        addPreferencesFromResource( DimenIds.dataFilterSettings );

        // This category holds either the see-as-new delay field or the clear button, and the code
        // below and in the listeners keeps exactly one of them in it.
        final PreferenceCategory group = (PreferenceCategory)findPreference("filter_type_pref_category");

        duplicatePostPref = (CheckBoxPreference) findPreference("pref_data_filter_no_dup_post_db_sdm");
        duplicatePostPref.setChecked(neverPostDup);
        duplicatePostPref.setOnPreferenceChangeListener( (preference, newValue) -> onNeverPostDupChange(group, preference, newValue));

        ignoreAntennaPref = (CheckBoxPreference) findPreference("pref_ignore_antenna_source_sdm");
        ignoreAntennaPref.setChecked(ignoreAntenna);
        ignoreAntennaPref.setOnPreferenceChangeListener( (preference, newValue) -> onIgnoreAntennaChange(preference, newValue));

        seeAsNewPref = (CheckBoxPreference) findPreference("pref_data_filter_see_as_new_sdm");
        seeAsNewPref.setChecked(seeAsNew);
        seeAsNewPref.setOnPreferenceChangeListener( (preference, newValue) -> onSeeAsNewChange(group, preference, newValue));


        seeAsNewValuePref = (EditTextPreference) findPreference("pref_data_filter_see_as_new_value_sdm");
        // Built from the stored int, so 30 shows "Post same scan value after: 30 (sec)".
        seeAsNewValuePref.setSummary("Post same scan value after: " + seeAsNewValue + " (sec)");


        android.preference.EditTextPreference value = (EditTextPreference) findPreference("pref_allow_length_equals");
        // "-1" and "0" both mean the length filter is off; any other text, such as "12", is shown
        // as "Allowed scan length: 12".
        if (!allowLengthValue.equals("-1") && !allowLengthValue.equals("0")) {
            value.setSummary( "Allowed scan length: " + allowLengthValue);
        } else {
            value.setSummary( "Allowed scan length: OFF");
        }

        clearCachePref = findPreference("pref_clear_cash_never_post_btn");
        clearCachePref.setOnPreferenceClickListener(pref -> onClearClick(pref));
        // The count comes from InstanceHolder's data filter state; Locale.US keeps the digits in
        // ASCII.
        String clearText = String.format(Locale.US, "Clear list of Never post duplicate [%d]", getDuplicateCount());
        clearCachePref.setSummary(clearText);

        // The delay field stays when see-as-new is on, otherwise the clear button stays.
        if(!seeAsNew)
        {
            group.removePreference(seeAsNewValuePref);
        }
        else
            group.removePreference(clearCachePref);


        tagFiltersPref = findPreference("pref_tag_filters_btn");
        tagFiltersPref.setOnPreferenceClickListener( pref -> onTagFiltersClick(pref));

        tagTypeFiltersPref = (CheckBoxPreference) findPreference("pref_tag_type_filters_enable_sdm");
        tagTypeFiltersPref.setOnPreferenceChangeListener( (preference, newValue) -> onTagTypeFilterChange(preference, newValue));

        CheckBoxPreference allowLengthPref = (CheckBoxPreference) findPreference("pref_tag_enable_filter_by_length");
        allowLengthPref.setOnPreferenceChangeListener( (preference, newValue) -> onTagLengthChange(preference, newValue));

        // The filter table button is usable only while tag type filtering is checked;
        // onTagTypeFilterChange keeps this in step afterwards.
        tagFiltersPref.setEnabled(tagTypeFiltersPref.isChecked());
        updateTagFiltersSummary(true);
    }

    /**
     * Enables the allowed length text field together with its checkbox; returning true lets the
     * new checkbox value be stored.
     */
    private boolean onTagLengthChange(Preference preference, Object newValue)
    {
        boolean bChecked = (boolean) newValue;
        Preference textPref = findPreference("pref_allow_length_equals");
        textPref.setEnabled(bChecked);
        return true;
    }

    private boolean onTagTypeFilterChange(Preference preference, Object newValue)
    {
        boolean bChecked = (boolean) newValue;
        tagFiltersPref.setEnabled(bChecked);
        return true;
    }

    /**
     * Only updates the field, which savePreferences later writes under the same key the checkbox
     * uses.
     */
    private boolean onIgnoreAntennaChange(Preference preference, Object newValue)
    {
        ignoreAntenna = (boolean) newValue;
        return true;
    }

    /**
     * Turning never-post-duplicate on forces see-as-new off, shows the clear button instead of the
     * delay field, reopens the data filter and refreshes the duplicate count. Turning it off
     * changes nothing else, so both modes can end up off.
     */
    private boolean onNeverPostDupChange(PreferenceCategory group, Preference preference, Object newValue)
    {
        neverPostDup = (boolean) newValue;
        if (neverPostDup)
        {
            // setChecked does not call the change listener, so the field must be cleared here
            // directly.
            seeAsNew = false;
            seeAsNewPref.setChecked(false);

            group.removePreference(seeAsNewValuePref);
            group.addPreference(clearCachePref);

            InstanceHolder.getInstance().reopenDataFilter();
            String clearText = String.format("Clear list of Never post duplicate [%d]", getDuplicateCount());
            clearCachePref.setSummary(clearText);
        }
        return true;
    }

    /**
     * Mirror of onNeverPostDupChange: turning see-as-new on clears never-post-duplicate, shows the
     * delay field, hides the clear button and reopens the filter; turning it off only updates the
     * field.
     */
    private boolean onSeeAsNewChange(PreferenceCategory group, Preference preference, Object newValue)
    {
        seeAsNew = (boolean) newValue;
        if (seeAsNew)
        {
            neverPostDup = false;
            duplicatePostPref.setChecked(false);

            group.addPreference(seeAsNewValuePref);
            group.removePreference(clearCachePref);

            InstanceHolder.getInstance().reopenDataFilter();
        }
        return true;
    }

    private boolean onTagFiltersClick(Preference preference)
    {
        openFilterTable();
        return true;
    }

    private boolean onClearClick( Preference preference)
    {
        showClearDialog();
        return true;
    }

    /**
     * Only the value-in-summary list type gets its chosen entry text as summary; other preferences
     * are left unchanged.
     */
    private void updateSummary( Preference preference)
    {
        if( preference instanceof ListPreferenceShowValueInSummary)
        {
            ListPreference listPref = (ListPreferenceShowValueInSummary) preference;
            preference.setSummary( listPref.getEntry());
        }
    }

    /**
     * Called by the host activity on back; saving comes before finish so the mode fields reach
     * storage.
     */
    @Override
    public void handleBack()
    {
        savePreferences();
        getActivity().finish();
    }

    /**
     * Logs the raw counts, then shows blocked as IGNORE plus IGNORE_START_WITH and allowed as
     * ALLOW plus ALLOW_START_WITH, e.g. 3 and 2 ignore entries give "Block:5".
     */
    void updateTagFiltersSummary(boolean message)
    {
        DeviceFilterManager filters = DeviceFilterManager.getInstance(getActivity());
        long Block = filters.getCount(FilterMode.IGNORE);
        long iBlockStart = filters.getCountByType(FilterMode.IGNORE);

        long A = filters.getCount(FilterMode.ALLOW);
        long iAllowStart = filters.getCountByType(FilterMode.ALLOW);

        long iIgnoreStartWith = filters.getCountByType(FilterMode.IGNORE_START_WITH);
        long iAllowStartWith = filters.getCountByType(FilterMode.ALLOW_START_WITH);

        String summary = String.format("Block:[%d]%d Allow:[%s]%d", Block, iBlockStart, A, iAllowStart);
        AppLog.LOG.write("DataFilterSettingsFragment.updateTagFiltersSummary\n%s\n", summary);

        summary = String.format("Block:%d Allow:%d", iBlockStart+iIgnoreStartWith, iAllowStart+iAllowStartWith);
        tagFiltersPref.setSummary( summary);
    }

    void openFilterTable()
    {
        Intent intent = new Intent(getActivity(), FilterTableManagerActivity.class);
        // Request code 1 is the only one onActivityResult handles.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int intRequestCode, int resultCode, Intent data) {
        AppLog.LOG.write("DataFilterSettingsFragment.onActivityResult:%d\n",intRequestCode);
        switch( intRequestCode)
        {
            // resultCode is not checked, so the length value and filter counts are refreshed
            // however the table screen was closed.
            case 1:
            {
                allowLengthValue = getPreferenceManager().getSharedPreferences().getString("pref_allow_length_equals", "0");
                updateTagFiltersSummary(false);
                break;
            }
        }
    }//onActivityResult

    /**
     * The host must be a DataFilterSettingsActivitySDM, since getActivity() is cast to it to
     * register this fragment as back handler.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ((DataFilterSettingsActivitySDM)getActivity()).setBackHandler(this);
    }


    /**
     * The same number feeds the clear button summary and decides whether the clear dialog opens.
     */
    int getDuplicateCount()
    {
        return InstanceHolder.getInstance().getDataFilterState();
    }

    /**
     * Each boolean and int getter falls back to the field's current value, so a missing key keeps
     * the defaults declared above; allowLengthValue falls back to "0".
     */
    public void loadPreferences()
    {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        neverPostDup = prefs.getBoolean("filter_never_post_dup_db_sdm", neverPostDup);
        seeAsNew = prefs.getBoolean("filter_see_as_new_sdm", seeAsNew);
        seeAsNewValue = prefs.getInt("filter_see_as_new_value_sdm", seeAsNewValue);
        allowLengthValue = prefs.getString("pref_allow_length_equals", "0");
        ignoreAntenna = prefs.getBoolean("pref_ignore_antenna_source_sdm", ignoreAntenna);
    }

    /**
     * Writes the mode fields under their own keys and commits synchronously, before handleBack
     * finishes the activity.
     */
    public void savePreferences()
    {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("filter_see_as_new_sdm", seeAsNew);
        edit.putBoolean("filter_never_post_dup_db_sdm", neverPostDup);
        edit.putBoolean("pref_ignore_antenna_source_sdm", ignoreAntenna);

        // Parses the delay text: "15" stores 15, while null, empty or non-numeric text such as
        // "abc" stores 0.
        String strValue = seeAsNewValuePref.getText();
        if ((strValue != null) && (strValue.length() > 0)) {
            try {
                seeAsNewValue = Integer.parseInt(strValue);
            } catch (NumberFormatException e) {
                seeAsNewValue = 0;
            }
        } else {
            seeAsNewValue = 0;
        }
        edit.putInt("filter_see_as_new_value_sdm", seeAsNewValue);

        edit.commit();
    }

    /**
     * With a count of zero, a toast is shown instead of a dialog; otherwise the user is asked to
     * confirm, with the count in the message.
     */
    protected void showClearDialog()
    {
        int count = getDuplicateCount();
        if(0 == count)
        {
            ToastUtil.show(getActivity(), "List is empty", Toast.LENGTH_SHORT);
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("Clear cache");

        String message = String.format("Do you want to clear the list of duplicates tags filter (%d)?", count);
        alertDialog.setMessage(message);

        alertDialog.setPositiveButton(android.R.string.ok, (dialog, which) -> onClearConfirmed(dialog, which));

        alertDialog.setNegativeButton(android.R.string.no, (dialog, which) -> onClearCancelled(dialog, which));
        alertDialog.show();
    }

    /**
     * Calls pauseDataFilter, then rebuilds the clear button summary from the count read
     * afterwards.
     */
    private void onClearConfirmed(DialogInterface dialog, int which)
    {
        AppLog dataInstance = InstanceHolder.getInstance();
        dataInstance.pauseDataFilter();
        String clearText = String.format("Clear list of Never post duplicate [%d]", getDuplicateCount());
        clearCachePref.setSummary(clearText);
    }

    private static void onClearCancelled(DialogInterface dialog, int which)
    {

    }

    /**
     * Paired with the unregister in onStop.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The filter is reopened on every stop, including exits that do not pass through
        // handleBack.
        InstanceHolder.getInstance().reopenDataFilter();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys without a preference on this screen, such as the mode keys written by
        // savePreferences, give null; instanceof then fails and nothing is updated.
        Preference connectionPrefString = findPreference(key);
        updateSummary( connectionPrefString);

        if( connectionPrefString instanceof android.preference.EditTextPreference) {
            android.preference.EditTextPreference value = (android.preference.EditTextPreference) connectionPrefString;

            if( connectionPrefString.getKey().equals("pref_data_filter_see_as_new_value_sdm"))
            {
                connectionPrefString.setSummary( "Post same scan value after: " + value.getText() + " (sec)");
            }
            else if (connectionPrefString.getKey().equals("pref_allow_length_equals")) {
                String len = value.getText();
                // Same OFF rule as onCreate: "-1" or "0" shows OFF, while "8" shows "Allowed scan
                // length: 8".
                if ("-1".equals(len) || "0".equals(len)) {
                    connectionPrefString.setSummary("Allowed scan length: OFF");
                } else {
                    connectionPrefString.setSummary("Allowed scan length: " + len);
                }
            }
        }
    }

}
