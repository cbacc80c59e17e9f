/*
 * Builds the common settings screen for scan sounds, the out-of-range alarm, low-battery
 * notifications, scan-and-connect and links to the filter, scan-modification and trigger
 * sub-screens. onCreate inflates R.xml.settings_sdm2, looks up each preference, shows stored sound
 * URIs as ringtone titles and wires the click and change handlers. Sound choices go either through
 * dialogs to the system ringtone picker, whose mode doubles as the request code that
 * onActivityResult uses to pick the preference key to save, or, on Android O and later, to the
 * system page for the matching notification channel. onResume rebuilds the filter and
 * scan-modification summaries and reads the out-of-range channel's sound and vibration back into
 * the screen. The picked URIs live in the default SharedPreferences, written by saveSoundFileName
 * and read again by pickRingtone.
 */
package app.filter;

import app.LlrpManager;
import app.R;

import app.device.config.AppLog;
import app.device.config.DeviceRegistry;
import app.device.config.DeviceFilterManager;
import app.device.config.DeviceSettings;
import app.device.config.InstanceHolder;
import app.device.config.SioDevice;

import app.bluetooth.BluetoothUtils;

import app.database.FilterMode;

import app.tagcheck.TagTypes;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.serialdevicemanager.settings.DataFilterSettingsActivitySDM;
import com.garrobex.serialdevicemanager.settings.ScanModificationSettingsActivitySDM;
import com.garrobex.serialdevicemanager.settings.TriggerSettingsActivitySDM;

import java.util.ArrayList;

public class CommonSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Public keys into the default SharedPreferences; onCreate passes the same strings to
     * findPreference, so each must match a key in R.xml.settings_sdm2.
     */
    public static String soundOnScanPrefKey = "pref_sound_on_scan";
    public static String soundFileOnScanKey = "pref_sound_file_on_scan_sdm";
    public static String soundOnScanPresentPrefKey = "pref_sound_on_scan_present";
    public static String soundFileOnScanPresentKey = "pref_sound_file_on_scan_present_sdm";
    public static String alarmOutOfRangeSoundEnableKey = "pref_alarm_out_of_range_sound_enable";
    public static String alarmOutOfRangeSoundKey = "pref_alarm_out_of_range_sound";
    public static String alarmOutOfRangeVibrateKey = "pref_alarm_out_of_range_vibrate";
    public static String alarmOutOfRangeKey = "pref_alarm_out_of_range";
    public static String scanAndConnectLastDeviceKey = "pref_scan_and_connect_last_device";
    public static String enableBatteryKey = "pref_enable_batt";

    // request codes, also used as ringtone picker modes
    private static final int ACTIVITY_SET_RINGTONE_FOR_SCAN = 1;
    /**
     * Each of these values goes to startActivityForResult as the request code, and the ringtone
     * ones also go to pickRingtone as its mode, so they must stay distinct; onActivityResult has
     * no case for ACTIVITY_DATA_FILTER, so that result does nothing.
     */
    private static final int ACTIVITY_SET_RINGTONE_FOR_OUT_OF_RANGE = 2;
    private static final int ACTIVITY_DATA_FILTER = 3;
    private static final int ACTIVITY_SET_RINGTONE_FOR_SCAN_PRESENT = 4;

    // notification channel codes
    private static final int OUT_OF_RANGE_NOTI_CHANNEL = 2;
    /**
     * These codes are only compared inside openNotificationChannelSettings to choose a channel id
     * string; the numbers are never handed to the system.
     */
    private static final int LOW_BATTERY_NOTI_CHANNEL = 5;

    /**
     * Set from InstanceHolder.getInstance() in onCreate; only useDefaultOutOfRangeSound reads it,
     * to set the out-of-range channel's sound.
     */
    AppLog channelManager;
    Preference filterButtonPref;
    Preference scanModificationButtonPref;
    /**
     * Stored sound URIs, read once in onCreate with null turned into an empty string; empty means
     * no sound is chosen yet and makes the change handlers prompt. Picks saved later are not
     * copied back here.
     */
    String soundFileOnScan;
    String soundFileOnScanPresent;
    private CheckBoxPreference soundOnScanCheck;
    private CheckBoxPreference soundOnScanPresentCheck;
    private CheckBoxPreference alarmOutOfRangePref;
    private CheckBoxPreference alarmOutOfRangeVibratePref;
    private Preference soundFileOnScanPref;
    private CheckBoxPreference alarmOutOfRangeSoundPref;
    private Preference soundFileOnScanPresentPref;
    private CheckBoxPreference scanAndConnectPref;
    private CheckBoxPreference enableBatteryPref;

    /**
     * Turning vibrate on opens the out-of-range channel page, because on Android O and later the
     * channel owns vibration; below O that call opens nothing. Returning true lets the checkbox
     * store the new value either way.
     */
    private boolean onAlarmVibrateChanged(Preference preference, Object newValue) {

        if (newValue instanceof Boolean) {
            Boolean value = (Boolean) newValue;
            if (value) {
                openNotificationChannelSettings(OUT_OF_RANGE_NOTI_CHANNEL);
            }
        }
        return true;
    }

    /**
     * Handler for the battery checkbox: turning it on opens the low-battery channel page; turning
     * it off only stores false.
     */
    private boolean onAlarmVibrateChanged2(Preference preference, Object newValue) {

        if (newValue instanceof Boolean) {
            Boolean value = (Boolean) newValue;
            if (value) {
                openNotificationChannelSettings(LOW_BATTERY_NOTI_CHANNEL);
            }
        }
        return true;
    }

    /**
     * Clicking the scan sound row always shows the default-or-select dialog, even when a sound is
     * already stored.
     */
    private boolean onSoundOnScanClick(Preference preference) {
        showSoundOnScanDialog(Build.MODEL);

        return true;
    }

    /**
     * Clicking the row goes straight to the picker, unlike the checkbox path, which may first show
     * an explanation dialog.
     */
    private boolean onSoundOnScanPresentClick(Preference preference) {
        int id = ACTIVITY_SET_RINGTONE_FOR_SCAN_PRESENT;
        pickRingtone(id);
        return true;
    }

    /**
     * Shows or hides the sound and vibrate rows to follow the master alarm switch, then accepts
     * the change.
     */
    private boolean onAlarmOutOfRangeChanged(Preference preference, Object newValue) {

        if (newValue instanceof Boolean) {
            Boolean value = (Boolean) newValue;
            setAlarmOutOfRangeVisible(value);
        }
        return true;
    }

    /**
     * Only switching on reacts: on O and later the channel settings page is opened because the
     * channel holds the sound; older versions get a dialog that picks a ringtone or the bundled
     * default. Switching off just stores false, and the next onCreate then shows an empty summary.
     */
    private boolean onOutOfRangeSoundChanged(Preference preference, Object newValue) {

        if (newValue instanceof Boolean) {
            Boolean value = (Boolean) newValue;

            if (value) { // enable sound

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    openNotificationChannelSettings(OUT_OF_RANGE_NOTI_CHANNEL);
                } else {
                    showOutOfRangeDialog();
                }
            }
        }
        return true;
    }

    private boolean onScanModificationClick(Preference preference) {

        openScanModificationSettings();

        return true;
    }

    /**
     * Opened for result with ACTIVITY_DATA_FILTER; the button's summary is refreshed by
     * updateSummaries in onResume when this screen comes back.
     */
    private boolean onFilterClick(Preference preference) {
        openDataFilterSettings();

        return true;
    }

    private boolean onTriggersClick(Preference preference) {
        openTriggerSettings();

        return true;
    }

    public void refresh() {

    }

    /**
     * Prompts only when the box is turned on and no scan sound was stored at onCreate time; an
     * existing choice is kept silently.
     */
    private boolean onSoundOnScanChanged(Preference preference, Object newValue) {

        if (newValue instanceof Boolean) {
            Boolean value = (Boolean) newValue;
            if (value) {

                if (soundFileOnScan.length() == 0) {
                    showSoundOnScanDialog(Build.MODEL);
                }
            }
        }
        return true;
    }

    @Override  // PreferenceFragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before every findPreference call below; a key missing from this XML gives null
        // there, and the setter calls that follow would throw.
        addPreferencesFromResource(R.xml.settings_sdm2);

        //Get the preference we want the user to interact with
        soundOnScanCheck = (CheckBoxPreference) findPreference(soundOnScanPrefKey);
        soundFileOnScanPref = (Preference) findPreference(soundFileOnScanKey);
        soundOnScanPresentCheck = (CheckBoxPreference) findPreference(soundOnScanPresentPrefKey);
        soundFileOnScanPresentPref = (Preference) findPreference(soundFileOnScanPresentKey);
        alarmOutOfRangeSoundPref = (CheckBoxPreference) findPreference(alarmOutOfRangeSoundEnableKey);
        alarmOutOfRangePref = (CheckBoxPreference) findPreference(alarmOutOfRangeKey);
        alarmOutOfRangeVibratePref = (CheckBoxPreference) findPreference(alarmOutOfRangeVibrateKey);
        scanAndConnectPref = (CheckBoxPreference) findPreference(scanAndConnectLastDeviceKey);
        enableBatteryPref = (CheckBoxPreference) findPreference(enableBatteryKey);

        // Kept for useDefaultOutOfRangeSound, which may set a sound on its out-of-range channel.
        channelManager = InstanceHolder.getInstance();

        // The same default preferences file that saveSoundFileName writes and pickRingtone reads,
        // so the summaries built here match what was saved.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // soundFileOnScan
        soundFileOnScan = prefs.getString(soundFileOnScanKey, "");
        // Keeps the field non-null, so the length() checks here and in the change handlers cannot
        // throw.
        if (soundFileOnScan == null) {
            soundFileOnScan = "";
        }

        // soundFileOnScanPresent
        soundFileOnScanPresent = prefs.getString(soundFileOnScanPresentKey, "");
        if (soundFileOnScanPresent == null) {
            soundFileOnScanPresent = "";
        }

        Uri sound_file_Iri;
        Ringtone ringtone;

        soundFileOnScanPref.setOnPreferenceClickListener(preference -> onSoundOnScanClick(preference));

        soundFileOnScanPresentPref.setOnPreferenceClickListener(preference -> onSoundOnScanPresentClick(preference));

        // show summary of selected file for soundFileOnScan
        AppLog.LOG.logf("CommonSettingsFragmentSDM.load pref_sound_file_on_scan_sdm=%s\n", soundFileOnScan);
        // A non-empty URI is parsed and resolved through RingtoneManager to a display title for
        // the summary; an empty value leaves the summary blank.
        if (soundFileOnScan.length() > 0) {
            sound_file_Iri = Uri.parse(soundFileOnScan);
            ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), sound_file_Iri);
            String ringtone_title = ringtone.getTitle(getActivity().getApplicationContext());
            soundFileOnScanPref.setSummary(ringtone_title);
        } else {
            soundFileOnScanPref.setSummary("");
        }

        // show summary of selected file for soundFileOnScanPresent
        AppLog.LOG.logf("CommonSettingsFragmentSDM.load strSoundOnScanPresentUri=%s\n", soundFileOnScanPresent);
        // Same title lookup as above, for the sound that plays when a card is present.
        if (soundFileOnScanPresent.length() > 0) {
            sound_file_Iri = Uri.parse(soundFileOnScanPresent);
            ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), sound_file_Iri);
            String ringtone_title = ringtone.getTitle(getActivity().getApplicationContext());
            soundFileOnScanPresentPref.setSummary(ringtone_title);
        } else {
            soundFileOnScanPresentPref.setSummary("");
        }

        alarmOutOfRangePref.setOnPreferenceChangeListener((preference, newValue) -> onAlarmOutOfRangeChanged(preference, newValue));

        alarmOutOfRangeVibratePref.setOnPreferenceChangeListener((preference, newValue) -> onAlarmVibrateChanged(preference, newValue));

        // The battery checkbox uses the same on-to-settings pattern as vibrate, but points at the
        // low-battery channel.
        enableBatteryPref.setOnPreferenceChangeListener((preference, newValue) -> onAlarmVibrateChanged2(preference, newValue));

        boolean alarmOutOfRange = prefs.getBoolean(alarmOutOfRangeKey, false);
        // Applies the stored master switch before any user input; the default false hides the
        // sound and vibrate rows on a fresh install.
        setAlarmOutOfRangeVisible(alarmOutOfRange);

        boolean soundOutOfRangeEnable = prefs.getBoolean(alarmOutOfRangeSoundEnableKey, false);
        String strSoundOutOfRange = prefs.getString(alarmOutOfRangeSoundKey, "");
        // When the alarm sound is disabled, the stored URI is ignored, so the summary below stays
        // empty even if a file was picked earlier.
        if (soundOutOfRangeEnable == false) {
            strSoundOutOfRange = "";
        }

        alarmOutOfRangeSoundPref.setOnPreferenceChangeListener((preference, newValue) -> onOutOfRangeSoundChanged(preference, newValue));

        // show summary of selected file for the out of range sound
        AppLog.LOG.logf("CommonSettingsFragmentSDM.load pref_alarm_out_of_range_sound=%s\n", strSoundOutOfRange);
        // Shows the out-of-range sound title on every version here; on O and later onResume
        // replaces it with the channel's current sound.
        if (strSoundOutOfRange.length() > 0) {
            sound_file_Iri = Uri.parse(strSoundOutOfRange);
            ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), sound_file_Iri);
            String ringtone_title = ringtone.getTitle(getActivity().getApplicationContext());
            alarmOutOfRangeSoundPref.setSummary(ringtone_title);
        } else {
            alarmOutOfRangeSoundPref.setSummary("");
        }

        // Filter button along with data collection
        filterButtonPref = (Preference) findPreference("pref_filter_sdm_btn");
        filterButtonPref.setOnPreferenceClickListener(preference -> onFilterClick(preference));

        // scanModification button along with Clip and collection
        scanModificationButtonPref = (Preference) findPreference("pref_scan_modification_sdm_btn");
        scanModificationButtonPref.setOnPreferenceClickListener(preference -> onScanModificationClick(preference));

        DeviceSettings scanSettings = DeviceRegistry.getInstance().getSettings();

        Preference trigger_button = (Preference) findPreference("pref_triggers_sdm_btn");
        // Trigger settings are offered only when the registry's current settings report support;
        // otherwise the row is removed from the "mobile_device_options" screen and no listener is
        // set.
        if (scanSettings.triggersSupported) {
            trigger_button.setOnPreferenceClickListener(preference -> onTriggersClick(preference));
        } else {
            PreferenceScreen mobile_device_options = (PreferenceScreen) findPreference("mobile_device_options");
            mobile_device_options.removePreference(trigger_button);
        }

        scanAndConnectPref.setOnPreferenceChangeListener((preference, newValue) -> onScanAndConnectChanged(preference, newValue));

        soundOnScanCheck.setOnPreferenceChangeListener((preference, newValue) -> onSoundOnScanChanged(preference, newValue));

        soundOnScanPresentCheck.setOnPreferenceChangeListener((preference, newValue) -> onScanPresentChanged(preference, newValue));
    }

    /**
     * Turning the option on shows a battery warning, but true is returned at once, so the box is
     * already checked while the dialog is open; Cancel then unchecks it.
     */
    private boolean onScanAndConnectChanged(Preference preference, Object newValue) {

        if (newValue instanceof Boolean) {
            Boolean value = (Boolean) newValue;
            if (value) {
                showScanAndConnectWarning();
            }
        }
        return true;
    }

    private void openTriggerSettings() {
        startActivity(new Intent(getActivity(), TriggerSettingsActivitySDM.class));
    }

    private void openScanModificationSettings() {

        startActivity(new Intent(getActivity(), ScanModificationSettingsActivitySDM.class));
    }

    private void openDataFilterSettings() {

        // Started for result with ACTIVITY_DATA_FILTER, which onActivityResult's switch does not
        // handle.
        startActivityForResult(
                new Intent(getActivity(), DataFilterSettingsActivitySDM.class)
                , ACTIVITY_DATA_FILTER);
    }

    @Override // SharedPreferences.OnSharedPreferenceChangeListener
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Registered here and unregistered in onStop; the listener method itself takes no action
        // on changes.
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Rebuilt on each resume because the sub-screens opened from here change the counts and
        // flags that the summaries show.
        updateSummaries();

        // On O and later the system channel is the source of truth, so its sound and vibration,
        // which the user may have changed on the system page opened from here, are read back into
        // the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = notificationManager.getNotificationChannel("SDM_Channel_out_of_range");
            Uri sound_file_Iri = channel.getSound();
            // A channel without a sound leaves whatever summary onCreate set.
            if (sound_file_Iri != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), sound_file_Iri);
                String ringtone_title = ringtone.getTitle(getActivity().getApplicationContext());
                alarmOutOfRangeSoundPref.setSummary(ringtone_title);
                String soundOutOfRange = ringtone_title != null ? ringtone_title : "";
                AppLog.LOG.logf("CommonSettingsFragmentSDM.sound_file_on_out_of_rangePref= %s\n%s\n", soundOutOfRange, sound_file_Iri.toString());

            }
            boolean shouldVibrate = channel.shouldVibrate();

            if (alarmOutOfRangeVibratePref != null) {
                // setChecked stores the value without calling the change listener, so syncing here
                // does not reopen the channel settings page.
                alarmOutOfRangeVibratePref.setChecked(shouldVibrate);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Request codes match the pickRingtone modes. In each branch an OK result with a non-null
     * picked URI shows its title and saves it under that mode's key; cancel or a null URI leaves
     * the stored value unchanged. The cached soundFileOnScan fields are not updated here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Ringtone ringtone;

        switch (requestCode) {

            case ACTIVITY_SET_RINGTONE_FOR_SCAN:
                if (resultCode == Activity.RESULT_OK) {
                    // The picked URI is read from the result extra; a null result in that extra is
                    // treated as no new choice.
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        AppLog.LOG.logf("ACTIVITY_SET_RINGTONE_FOR_SCAN.sound_file_Iri=%s\n", uri.toString());
                        String str_file_Uri = uri.toString();
                        ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), uri);
                        String ringtone_title = ringtone.getTitle(getActivity().getApplicationContext());
                        soundFileOnScanPref.setSummary(ringtone_title);
                        saveSoundFileName(soundFileOnScanKey, str_file_Uri);
                    }
                }
                break;

            case ACTIVITY_SET_RINGTONE_FOR_SCAN_PRESENT:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        AppLog.LOG.logf("ACTIVITY_SET_RINGTONE_FOR_SCAN_PRESENT.sound_file_Iri=%s\n", uri.toString());
                        String str_file_Uri = uri.toString();
                        ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), uri);
                        String ringtone_title = ringtone.getTitle(getActivity().getApplicationContext());
                        soundFileOnScanPresentPref.setSummary(ringtone_title);
                        saveSoundFileName(soundFileOnScanPresentKey, str_file_Uri);
                    }
                }
                break;

            case ACTIVITY_SET_RINGTONE_FOR_OUT_OF_RANGE:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        AppLog.LOG.logf("ACTIVITY_SET_RINGTONE_FOR_OUT_OF_RANGE.sound_file_Iri=%s\n", uri.toString());
                        String str_file_Uri = uri.toString();
                        ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), uri);
                        String ringtone_title = ringtone.getTitle(getActivity().getApplicationContext());
                        alarmOutOfRangeSoundPref.setSummary(ringtone_title);
                        saveSoundFileName(alarmOutOfRangeSoundKey, str_file_Uri);
                    }
                }
                break;
        }
    }

    /**
     * Builds a channel-settings intent only on O and later and only for the two known codes; any
     * other code or an older version leaves the intent null and nothing opens. resolveActivity
     * guards startActivity when no settings app handles the action.
     */
    void openNotificationChannelSettings(int channelCode) {
        Intent intent = null;

        if (channelCode == OUT_OF_RANGE_NOTI_CHANNEL) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID, "SDM_Channel_out_of_range");
            }
        } else if (channelCode == LOW_BATTERY_NOTI_CHANNEL) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID, "SDM_Channel_low_battery");
            }
        }

        if (intent != null) {
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }

    /**
     * Builds two summaries from preferences. Example: clip on with start "AB" and an empty end
     * gives "Clip at start:AB\nClip at end:"; with collect on at the default of 10 it becomes
     * "Clip at start:AB\nClip at end:\nCollect Scan:10 sec". With clip off and collect on, the
     * text is just "Collect Scan:10 sec".
     */
    private void updateSummaries() {

        SharedPreferences pref = getPreferenceManager().getSharedPreferences();
        int collect_time;
        String info;
        String filterInfo;

        /*Add summary info of data collection to the corresponding UI*/
        boolean clip_enable = pref.getBoolean("pref_clip_scan_data_btn", false);
        if (clip_enable)
            info = String.format("Clip at start:%s\nClip at end:%s",
                    pref.getString("clip_at_start_sdm", ""),
                    pref.getString("clip_at_end_sdm", ""));
        else
            info = "Disabled";
        boolean collect_enable = pref.getBoolean("collect_scan_data_sdm", false);
        if (collect_enable) {
            collect_time = pref.getInt("pref_collect_time", 10);
            // The "Disabled" placeholder is dropped when collection is on, so the collect line is
            // not appended after it.
            if (!info.equals("Disabled")) {
                if (info.length() > 0) info += "\n";
            } else {
                info = "";
            }
            info += String.format("Collect Scan:%d sec", collect_time);
        }

        boolean filter_enable = pref.getBoolean("pref_tag_type_filters_enable_sdm", false);
        if (filter_enable) {
            DeviceFilterManager filterManager = DeviceFilterManager.getInstance(getActivity());
            long num_of_ignore_items = filterManager.getCountByType(FilterMode.IGNORE);
            long num_of_ignore_start_items = filterManager.getCountByType(FilterMode.IGNORE_START_WITH);
            // Block and allow counts each add the exact and prefix modes; for example 2 IGNORE
            // plus 1 IGNORE_START_WITH shows "Block: 3".
            filterInfo = String.format("Tag Filters. Block: %d", num_of_ignore_items + num_of_ignore_start_items);
            long num_of_allow_items = filterManager.getCountByType(FilterMode.ALLOW);
            long num_of_allow_start_items = filterManager.getCountByType(FilterMode.ALLOW_START_WITH);
            filterInfo += String.format(" Allow: %d", num_of_allow_items + num_of_allow_start_items);
        } else {
            filterInfo = "Tag Filters" + ": Disabled";
        }
        filterInfo += "\n";

        String prefNoDupPostDbKey = "pref_data_filter_no_dup_post_db_sdm";
        boolean no_duplicate = pref.getBoolean(prefNoDupPostDbKey, false);
        String prefSeeAsNewKey = "pref_data_filter_see_as_new_sdm";
        boolean see_as_new = pref.getBoolean(prefSeeAsNewKey, false);
        String prefSeeAsNewValueKey = "pref_data_filter_see_as_new_value_sdm";
        // Never-post-duplicate takes priority; the see-as-new interval is shown only when it is
        // off, and neither line appears when both are off.
        if (no_duplicate) {
            filterInfo += "Never post duplicate\n";
        } else if (see_as_new) {
            String see_as_new_value = pref.getString(prefSeeAsNewValueKey, "0");
            filterInfo += "See as new after: " + see_as_new_value + "\n";
        }

        /*Add summary info of Filters to the corresponding UI*/
        String prefKey = "pref_allow_length_equals";
        String info_allow_items_equal_length = (String) pref.getString(prefKey, "0");
        boolean enable_filter_by_length = pref.getBoolean("pref_tag_enable_filter_by_length", false);
        // A length of "0" counts as off, the same as the feature being disabled.
        if (enable_filter_by_length && !info_allow_items_equal_length.equals("0")) {
            filterInfo += "Allowed scan length: " + info_allow_items_equal_length;
        } else {
            filterInfo += "Allowed scan length: OFF";
        }

        filterButtonPref.setSummary(filterInfo);
        scanModificationButtonPref.setSummary(info);
        // Each summary refresh also clears the tags held by LlrpManager.peekInstance().
        LlrpManager.peekInstance().clearTags();
    }

    /**
     * Cannot be dismissed by tapping outside, so the user must press OK, which keeps the option
     * on, or Cancel, which turns it back off.
     */
    private void showScanAndConnectWarning() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle("Scan and connect last device");

        final String msg = "Note: Enabling this option will create use more battery on this device, since it constantly searches for previously a connected device when that device is not Bluetooth connected.";

        builder.setMessage(msg);

        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> ignoreDialogClick(dialog, which));

        builder.setNegativeButton(
                "Cancel",
                (dialog, which) ->
                        uncheckScanAndConnect(dialog, which));

        builder.show();
    }

    /**
     * Does nothing, so OK only closes the dialog and the already checked box stays checked.
     */
    private static void ignoreDialogClick(DialogInterface dialog, int which) {
    }

    private void uncheckScanAndConnect(DialogInterface dialog, int which) {

        // Reverses the check that onScanAndConnectChanged already accepted; setChecked stores
        // false without firing the change listener again.
        scanAndConnectPref.setChecked(false);
    }

    /**
     * Reached from onOutOfRangeSoundChanged only below O. "Use default sound" stores the bundled
     * sound; "Setup" opens the picker.
     */
    private void showOutOfRangeDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle("Out of range notification");

        String msg = "Do you want to select ringtone?";

        builder.setMessage(msg);

        builder.setPositiveButton("Use default sound",
                (dialog, which) -> useDefaultOutOfRangeSound(dialog, which));

        builder.setNegativeButton(
                "Setup",
                (dialog, which) ->
                        onSetupOutOfRange(dialog, which));

        builder.show();
    }

    /**
     * Below O the picker result comes back through onActivityResult under the out-of-range request
     * code; on O and later the channel page is opened instead.
     */
    private void onSetupOutOfRange(DialogInterface dialog, int which) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            pickRingtone(ACTIVITY_SET_RINGTONE_FOR_OUT_OF_RANGE);
        } else {
            openNotificationChannelSettings(OUT_OF_RANGE_NOTI_CHANNEL);
        }
    }

    /**
     * Points at the bundled raw/disconnect resource, shows its title and saves the URI under the
     * out-of-range sound key. On O and later it also sets the sound on the out-of-range channel
     * held by channelManager and opens that channel's settings page.
     */
    private void useDefaultOutOfRangeSound(DialogInterface dialog, int which) {

        String strUri = "android.resource://" + getActivity().getPackageName() + "/raw/disconnect";

        Uri sound_file_Iri;

        sound_file_Iri = Uri.parse(strUri);
        String str_file_Uri = sound_file_Iri.toString();
        Ringtone ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), sound_file_Iri);
        String ringtone_title = ringtone.getTitle(getActivity().getApplicationContext());
        alarmOutOfRangeSoundPref.setSummary(ringtone_title);

        saveSoundFileName(alarmOutOfRangeSoundKey, str_file_Uri);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channelManager != null) {
                //Set sound to channel
                {
                    AudioAttributes audioAttributes
                            = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                            .build();
                    channelManager.outOfRangeChannel.setSound(sound_file_Iri, audioAttributes);
                    openNotificationChannelSettings(OUT_OF_RANGE_NOTI_CHANNEL);
                }
            }
        }
    }

    /**
     * The message differs for devices whose Build.MODEL contains the checked model string; "Set
     * default" stores a bundled sound and "Select" opens the picker.
     */
    private void showSoundOnScanDialog(String model) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle("Sound on scan");

        String msg;
        if (Build.MODEL.contains("PDT-90P")) {
            msg = "Do you want to select ringtone or set default?\n"
            + "Default: substitute these files to change sounds:\n"
            + "Barcode scanner - A9barcode.mp3\n"
            + "UHF scanner - A9uhf.mp3";
        } else {
            msg = "Do you want to select ringtone or set default?\n"
            + "Default: will used default file from application resources";
        }

        builder.setMessage(msg);

        builder.setPositiveButton("Set default",
                (dialog, which) -> setDefaultScanSound(dialog, which));

        builder.setNegativeButton(
                "Select",
                (dialog, which) ->
                        selectScanSound(dialog, which));

        builder.show();
    }

    /**
     * For the checked model, the stored A9Barcode alarm is looked up and A9UHF is copied from raw
     * resources if missing. If A9Barcode is absent it is copied too, and if the copy also gives
     * null the android.resource URI is used; the summary is then the ringtone title. Other models
     * use raw/newscan with a fixed summary. Either URI is saved under soundFileOnScanKey.
     */
    private void setDefaultScanSound(DialogInterface dialog, int which) {

        String summaryText;

        boolean isPdt90p = Build.MODEL.contains("PDT-90P");
        String strUri;
        Ringtone ringtone;
        Uri sound_file_Iri;

        if (isPdt90p) {
            strUri = "android.resource://" + getActivity().getPackageName() + "/raw/a9barcode";
            String sound_bin_file = "A9Barcode";
            //0. checking the file A9barcode
            sound_file_Iri = BluetoothUtils.getAlarmUri(getActivity(), sound_bin_file);

            //1.1 checking the file A9UHF
            if (BluetoothUtils.getAlarmUri(getActivity(), "A9UHF") == null) {
                //1.2 copy the file A9UHF
                BluetoothUtils.saveRawResourceAsAlarm(getActivity(), R.raw.a9uhf, "A9UHF");
            }

            // A null from the lookup is treated as the file not existing yet.
            if (sound_file_Iri == null) {
                //2. copy the file A9Barcode.mp3
                sound_file_Iri = BluetoothUtils.saveRawResourceAsAlarm(getActivity(), R.raw.a9barcode, sound_bin_file);
                if (sound_file_Iri == null) {
                    sound_file_Iri = Uri.parse(strUri);
                }
            }
            ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), sound_file_Iri);
            String ringtone_title = ringtone.getTitle(getActivity().getApplicationContext());
            summaryText = ringtone_title;
        } else {
            strUri = "android.resource://" + getActivity().getPackageName() + "/raw/newscan";
            sound_file_Iri = Uri.parse(strUri);
            summaryText = "Default sound 'newscan'";
        }

        String str_file_Uri = sound_file_Iri.toString();

        saveSoundFileName(soundFileOnScanKey, str_file_Uri);
        soundFileOnScanPref.setSummary(summaryText);
    }

    private void selectScanSound(DialogInterface dialog, int which) {
        int id = ACTIVITY_SET_RINGTONE_FOR_SCAN;
        pickRingtone(id);
    }

    /**
     * apply() writes in the background; pickRingtone and a later onCreate read the value back from
     * the same file.
     */
    private void saveSoundFileName(String soundFileKey, String strUri) {

// - - save sound file to preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(soundFileKey, strUri);
        AppLog.LOG.logf("CommonSettingsFragmentSDM.save saveSoundFileName=%s\n", strUri);
        editor.apply();
    }

    /**
     * Removes the two child rows from, or adds them back to, the root preference screen; onCreate
     * and the master switch handler both call it with the switch state.
     */
    private void setAlarmOutOfRangeVisible(boolean visible) {

        if (!visible) {
            getPreferenceScreen().removePreference(alarmOutOfRangeSoundPref);
            getPreferenceScreen().removePreference(alarmOutOfRangeVibratePref);
        } else {
            getPreferenceScreen().addPreference(alarmOutOfRangeSoundPref);
            getPreferenceScreen().addPreference(alarmOutOfRangeVibratePref);
        }
    }

    /**
     * Acts only when the box is turned on and no present-sound was stored at onCreate. If any
     * group device name passes TagTypes.isSnfOrBbnPrefix, the picker opens directly; with no such
     * device, or a null or empty list, an explanation dialog comes first.
     */
    private boolean onScanPresentChanged(Preference preference, Object newValue) {

        if (newValue instanceof Boolean) {
            Boolean value = (Boolean) newValue;
            if (value) {
                if (soundFileOnScanPresent.length() == 0) {
                    boolean isUsePresenceEnable = false;
                    ArrayList<SioDevice> devices = DeviceRegistry.getInstance().getGroupDevices();
                    if ((devices != null) && (devices.size() > 0)) {
                        for (SioDevice dev : devices) {
                            if (dev.getName() != null) {
                                if (TagTypes.isSnfOrBbnPrefix(dev.getName())
                                ) {
                                    isUsePresenceEnable = true;
                                }
                            }
                        }
                    }
                    if (!isUsePresenceEnable) {
                        showSoundOnScanPresentDialog();
                    } else {
                        int id = ACTIVITY_SET_RINGTONE_FOR_SCAN_PRESENT;
                        pickRingtone(id);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Cancel has a null listener, so it only closes the dialog and the checkbox stays checked with
     * no sound chosen.
     */
    private void showSoundOnScanPresentDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle("Sound on scan present");

        final String msg = "This control works only for devices that provide 'Card Present' status.\n"
                + "For example like the idChamp RS4-5127";

        builder.setMessage(msg);

        builder.setPositiveButton("Ok, Select sound",
                (dialog, which) -> onPickPresentSoundClicked(dialog, which));

        builder.setNegativeButton("Cancel", null);

        builder.show();
    }

    private void onPickPresentSoundClicked(DialogInterface dialog, int which) {
        int id = ACTIVITY_SET_RINGTONE_FOR_SCAN_PRESENT;
        pickRingtone(id);
    }

    /**
     * Opens the notification-sound picker with the mode's stored URI preselected, or the system
     * default notification sound when nothing is stored or the mode is unknown. The mode becomes
     * the request code, so onActivityResult saves the result under the same key.
     */
    private void pickRingtone(int mode) {

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

        String ringtoneUri = "";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        switch (mode) {
            case ACTIVITY_SET_RINGTONE_FOR_SCAN:
                ringtoneUri = prefs.getString(soundFileOnScanKey, "");
                break;
            case ACTIVITY_SET_RINGTONE_FOR_SCAN_PRESENT:
                ringtoneUri = prefs.getString(soundFileOnScanPresentKey, "");
                break;
            case ACTIVITY_SET_RINGTONE_FOR_OUT_OF_RANGE:
                ringtoneUri = prefs.getString(alarmOutOfRangeSoundKey, "");
                break;
        }
        AppLog.LOG.logf("doShowSoundList[type:%d] = %s\n", mode, ringtoneUri);
        // Adds a "Default" entry to the top of the picker list.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true); // message on top

        final int type = RingtoneManager.TYPE_NOTIFICATION;
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                ringtoneUri != null && ringtoneUri.length() > 0 ? Uri.parse(ringtoneUri) : RingtoneManager.getDefaultUri(type));
        startActivityForResult(intent, mode);

    }

}
