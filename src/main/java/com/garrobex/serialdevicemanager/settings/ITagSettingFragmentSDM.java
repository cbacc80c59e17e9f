/*
 * Settings screen for one BLE tag device, chosen by address. setAddress must run before onCreate,
 * because it loads the device, its scan settings and the InstanceHolder data store that
 * initPreferences and updateTitle read. onCreate inflates the screen, registers a local broadcast
 * receiver for connection state and fills the preferences. Later changes to name, alarm, action or
 * distance are applied at once in onSharedPreferenceChanged, mostly through
 * dataStore.sendITagCommand. handleBack unregisters the receiver, stops a running search and
 * reports the address back to the host activity before finishing.
 */
package com.garrobex.serialdevicemanager.settings;

import app.DimenIds;
import app.LayoutIds;

import app.ble.LeDevice;

import app.bluetooth.DeviceList;
import app.bluetooth.ToastUtil;

import app.device.config.AppLog;
import app.device.config.BuiltinReaderKeys;
import app.device.config.DeviceRegistry;
import app.device.config.InstanceHolder;
import app.device.config.SioDevice;

import rfid.scanner.ScanSettings2;


import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.ListPreferenceShowValueInSummary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ITagSettingFragmentSDM extends PreferenceFragment
        implements ITagSettingActivitySDM.BackHandler
        , SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * These keys must match the XML screen; onSharedPreferenceChanged dispatches on them.
     */
    public static String KEY_SEARCH              = "pref_itag_search_sdm";
    public static String KEY_NAME                = "pref_itag_name_sdm";
    public static String KEY_ACTION              = "pref_itag_action_sdm";
    public static String KEY_ALARM_SWITCH        = "pref_itag_alarm_switch_sdm";
    public static String KEY_WARNING_DISTANCE    = "pref_itag_warning_distance_sdm";

    Preference              searchPref;
    SwitchPreference        alarmSwitchPref;
    EditTextPreference      namePref;
    ListPreferenceShowValueInSummary        actionPref;
    ListPreferenceShowValueInSummary        distancePref;

    DeviceRegistry deviceManager;
    DeviceServiceFactory bleManager;
    SioDevice device;

    String deviceName;
    String address;

    /**
     * Its fields carry the tag values: a non-zero maxLength means alarm on, delayMs holds the
     * action index and timeoutSeconds the distance index.
     */
    ScanSettings2 deviceSettings;

    boolean alarmSwitchOn = false;
    int warningDistance = 0;
    int buttonAction = 0;

    /**
     * True means the next search click sends 1; it flips after every click.
     */
    boolean searchEnabled = true;
    boolean linkLossService;
    AppLog dataStore;
    DeviceList triggerList = null;

    /**
     * Acts only on connection-state broadcasts for this fragment's address; the state extra
     * defaults to 0 when absent.
     */
    class ConnectionStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE")) {
                String device = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS");
                if (address.equals(device)) {
                    int status = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", 0);
                    AppLog.LOG.write("ITagSettingFragmentSDM.setAddress[%s] CONNECTION_STATE=%d\n", address, status);

                    // The outer device field is named explicitly because the local String device
                    // shadows it.
                    refreshStatus( ITagSettingFragmentSDM.this, ITagSettingFragmentSDM.this.device);
                    boolean linkLossService = hasAlarmService();
                    // State 3 is what this code treats as connected; alarm and distance also need
                    // the link loss service, so a connected tag without it keeps them disabled.
                    boolean bConnected = (status == 3);
                    searchPref.setEnabled( bConnected);
                    alarmSwitchPref.setEnabled( bConnected & linkLossService);
                    distancePref.setEnabled( bConnected & linkLossService);
                }
            }
        }//onReceive
    }//ConnectionStateReceiver

    ConnectionStateReceiver connectionReceiver = null;
    IntentFilter connectionFilter;

    static void refreshStatus(ITagSettingFragmentSDM fragment, SioDevice device )
    {
        fragment.updateTitle(device);
    }

    /**
     * Title is the address in a colored span followed by the bracketed state name at size 8;
     * nothing happens when there is no activity or action bar.
     */
    private void updateTitle(SioDevice device)
    {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if( activity != null)
        {
            ActionBar actionBar = activity.getSupportActionBar();
            if( actionBar != null)
            {
                String name         =  String.format("%s", device.getAddress());
                SpannableString text1 = new SpannableString( name);
                text1.setSpan(new ForegroundColorSpan(0xff00ff00), 0, text1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                String sStatus = String.format("[%s]", SioDevice.getStateName( device.getState()));
                Spannable statusText1 = new SpannableStringBuilder(sStatus);
                statusText1.setSpan(new AbsoluteSizeSpan(8), 0, statusText1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                CharSequence title = TextUtils.concat(text1, " ", statusText1);
                actionBar.setTitle((Spanned) title);
            }
        }
    }

    /**
     * The first click sends value 1, the next 0, and so on; handleBack uses the flipped flag to
     * send 0 if the last click sent 1.
     */
    private boolean onSearchClick(Preference preference)
    {
        dataStore.sendITagCommand(address, 1, searchEnabled ? 1 : 0);
        searchEnabled = !searchEnabled;
        return true;
    }

    /**
     * List preferences show their chosen entry, edit text preferences their text; others are left
     * alone.
     */
    private void updateSummary( Preference preference)
    {
        if( preference instanceof ListPreferenceShowValueInSummary)
        {
            ListPreference listPref = (ListPreferenceShowValueInSummary) preference;
            preference.setSummary( listPref.getEntry());
        }
        else
        if( preference instanceof EditTextPreference)
        {
            EditTextPreference editPref = (EditTextPreference) preference;
            preference.setSummary( editPref.getText());
        }
    }

    /**
     * Saves, unregisters the receiver, sends 0 if a search is running, then hands the address to
     * the activity and finishes.
     */
    @Override
    public void handleBack()
    {
        savePreferences();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectionReceiver);

        if(!searchEnabled)
            dataStore.sendITagCommand(address, 1, 0);

        ((ITagSettingActivitySDM)getActivity()).returnResult(address, true);
        getActivity().finish();
    }

    /**
     * getDeviceByAddress must find a device, or the calls on it below fail.
     */
    void setAddress(String address)
    {
        this.address = address;

        deviceManager = DeviceRegistry.getInstance();
        device = deviceManager.getDeviceByAddress(this.address);
        deviceName = device.getName();
        deviceSettings = device.getScanSettings();

        dataStore = InstanceHolder.getInstance();
        alarmSwitchOn       = (deviceSettings.maxLength != 0);
        buttonAction        = deviceSettings.delayMs;
        warningDistance     = deviceSettings.timeoutSeconds;
        AppLog.LOG.write("ITagSettingFragmentSDM.setAddress[%s] bAlarmSwitch=%B iButtonAction=%d iWarnDistanc=%d bLINK_LOSS_SERVICE=%B\n",
                address, alarmSwitchOn, buttonAction, warningDistance, linkLossService);
     }



    /**
     * Needs the inflated XML and the fields set by setAddress.
     */
    void initPreferences()
    {
        namePref = (EditTextPreference) findPreference(KEY_NAME);
        namePref.setText( deviceName);
        namePref.setSummary( deviceName);

        searchPref = findPreference(KEY_SEARCH);
        searchPref.setOnPreferenceClickListener(preference -> onSearchClick(preference));
        // Search is switched on here only for state 3; otherwise it keeps its XML setting until
        // the receiver updates it.
        if(device.getState() == 3)
        {
            searchPref.setEnabled(true);
        }
        // Action choices are the resource array followed by one "<reader> trigger" entry per
        // built-in reader key, so indexes past the array select a trigger.
        final String[] actionArray = getResources().getStringArray(LayoutIds.itagActions);
        ArrayList<String> actionList = new ArrayList<>();
        Collections.addAll( actionList, actionArray);
        if( dataStore.hasBuiltInScanner())
        {
            triggerList = dataStore.getBuiltInReaderList();
            if( triggerList != null && triggerList.size() > 0)
            {
                Iterator iterator = triggerList.iterator();
                while (iterator.hasNext())
                {
                    actionList.add(((BuiltinReaderKeys) iterator.next()).toString() + " trigger");
                }
            }
        }
        // Entries double as values, so findIndexOfValue later turns the chosen text back into its
        // position in this combined list.
        final String[] actionValues = actionList.toArray(new String[ actionList.size()]);
        actionPref = (ListPreferenceShowValueInSummary) findPreference(KEY_ACTION);
        actionPref.setEntries( actionValues);
        actionPref.setEntryValues( actionValues);
        // buttonAction and warningDistance must be valid indexes into their lists.
        actionPref.setValueIndex(buttonAction);

        distancePref = (ListPreferenceShowValueInSummary) findPreference(KEY_WARNING_DISTANCE);
        distancePref.setValueIndex(warningDistance);

        alarmSwitchPref = (SwitchPreference) findPreference(KEY_ALARM_SWITCH);
        alarmSwitchPref.setChecked(alarmSwitchOn);
        // Alarm and distance stay disabled unless the tag has the link loss service; the receiver
        // checks this again on each connection change.
        boolean hasAlarmService = hasAlarmService();
        alarmSwitchPref.setEnabled(hasAlarmService);
        distancePref.setEnabled(hasAlarmService);
    }

    /**
     * Asks DeviceServiceFactory for a service on each call; returns false when none is created.
     */
    boolean hasAlarmService()
    {
        boolean result = false;
        bleManager = DeviceServiceFactory.getInstance();
        LeDevice bleinstance = bleManager.createService(device);
        if(bleinstance != null)
        {
            // Link Loss GATT service
            result = bleinstance.isServicePresent("00001803-0000-1000-8000-00805f9b34fb");
        }
        return result;
    }

    public void initPreferenceManager()
    {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
    }

    public void savePreferences()
    {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        edit.commit();
    }

    /**
     * The receiver registered here is removed in handleBack and again in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Load the preferences from the XML resource
        addPreferencesFromResource( DimenIds.itagSettings );

        initPreferenceManager();
        connectionFilter = new IntentFilter("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE");
        connectionReceiver = new ConnectionStateReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectionReceiver, connectionFilter);

        initPreferences();
        updateTitle(device);
    }

    /**
     * The preference listener is active only between onResume and onPause, so storage changes made
     * while paused send no tag commands.
     */
    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy()
    {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectionReceiver);
        super.onDestroy();
    }

    /**
     * Name changes go to the device registry. Alarm, action and distance are sent to the tag with
     * command codes 2, 5 and 3, carrying 1 or 0 for the switch and the list index otherwise.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        updateSummary( findPreference(key));

        if( key.equals(KEY_NAME))
        {
            String value = namePref.getText();
            deviceManager.updateName( address, value);
        }
        else
        if( key.equals( KEY_ALARM_SWITCH))
        {
            alarmSwitchOn = alarmSwitchPref.isChecked();
            dataStore.sendITagCommand(address, 2, alarmSwitchOn ? 1 : 0);
        }
        else
        if( key.equals( KEY_ACTION))
        {
            // findIndexOfValue gives -1 if the value is not among the entries.
            buttonAction = actionPref.findIndexOfValue(actionPref.getValue());
            dataStore.sendITagCommand(address, 5, buttonAction);
            if(buttonAction == 2)
            {
                ToastUtil.show(getActivity().getApplicationContext(), "Scanner must be connected", Toast.LENGTH_LONG);
            }
        }
        else
        if( key.equals( KEY_WARNING_DISTANCE))
        {
            warningDistance = distancePref.findIndexOfValue(distancePref.getValue());
            dataStore.sendITagCommand(address, 3, warningDistance);
        }
    }

    /**
     * The host must be ITagSettingActivitySDM, which routes back presses to handleBack.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        ((ITagSettingActivitySDM)getActivity()).setBackHandler(this);
    }

}
