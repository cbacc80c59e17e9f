/*
 * Shows and edits the scan settings of one serial device as an Android preference screen, then
 * writes them back to that device. onCreate finds the device by its address argument and resolves
 * a numeric scanner type. initPrefWithInitialValues then copies its ScanSettings2 into the
 * controls, and setupPreferences removes, re-adds or disables rows for that type; setupPreferences
 * reads values the first step set, so the order matters. Edits arrive in
 * onSharedPreferenceChanged, and savePreferencesToDeviceDB reads every control back, compares,
 * persists and pushes changes. Tag commands run through helper activities and onActivityResult;
 * asynchronous scanner results reach static callbacks that post to a static handler, which
 * forwards them to the fragment in activeInstance.
 */
package com.garrobex.serialdevicemanager;

import rfid.scanner.ScannerHandler;
import rfid.scanner.ScannerConstants;
import rfid.scanner.ScanSettings2;

import app.LayoutIds;
import app.StringIds;
import app.DimenIds;
import app.ViewIds;

import app.device.config.DeviceConfig;
import app.device.config.DeviceRegistry;
import app.device.config.SioDevice;
import app.device.config.InstanceHolder;
import devices.PurchaseManager;

import app.bluetooth.DeviceList;
import app.bluetooth.ToastUtil;


import capabilities.DeviceCapabilities;

import profiles.ProfileManager;
import profiles.TagEntry;

import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;

import app.device.config.AppLog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.serialdevicemanager.ndef.CloneIDNDEFActivity;
import com.garrobex.serialdevicemanager.settings.NF4ContactlessConfigSettingsActivitySDM;
import com.garrobex.serialdevicemanager.settings.NF4FACSettingsActivitySDM;
import com.garrobex.serialdevicemanager.settings.NF4PAcSettingsActivitySDM;
import com.garrobex.serialdevicemanager.settings.NF4PreferedDataTypeActivitySDM;
import com.garrobex.serialdevicemanager.settings.RS4ContactlessConfigSettingsActivitySDM;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Listens to the default SharedPreferences so every control edit is routed through
 * onSharedPreferenceChanged, and to the group device list so a checked row refreshes the open
 * adapter. One instance serves one device address, passed in through newInstance.
 */
public class DeviceSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, SelectableDeviceAdapter.SelectionListener {
    /**
     * Preference keys used with findPreference and onSharedPreferenceChanged. Each must match a
     * key in the inflated preference resource, and the ones that seed SharedPreferences directly
     * (timing, delay, power, pages) must also match what the seek bar preferences read.
     */
    public	static	String	prefScanningTime = "pref_scanning_time";
    public	static	String	prefDelayBleBlock = "pref_delay_ble_block";
    public	static	String	prefStreamMonitorTime = "pref_stream_monitor_time";
    public	static	String	prefPacketByTimerMode = "pref_packet_by_timer_mode";
    public	static	String	prefIdBitCount = "pref_id_bit_count";
    public	static	String	prefIdBitCountSideCalculation = "pref_id_bit_count_side_calculation";
    public    static   String	prefRs4ContactlessConfig = "pref_sdm_rs4_contactless_config";
    public    static   String	prefNf4ContactlessConfig = "pref_sdm_nf4_contactless_config";
    public	static   String	prefRs4CsnCredentialFormat = "pref_sdm_rs4_csn_credential_format";
    public	static	String	prefIntervalTime = "pref_interval_time";
    public	static	String	prefNf4SearchTagDelay = "pref_nf4_search_tag_delay";
    public	static	String	prefReaderPower = "pref_reader_power";
    public	static	String	prefScanfobMode = "pref_scanfob_mode";
    public	static	String	prefWriteEpc = "pref_write_epc";
    public	static	String	prefWriteAfi = "pref_write_afi";
    public	static	String	prefWriteNdx = "pref_write_ndx";
    public	static	String	prefWriteUserData = "pref_write_user_data";
    public	static	String	prefAssignFingerprint = "pref_assign_fingerprint";
    /**
     * Key matched in onSharedPreferenceChanged to open the FAC settings screen when the box
     * becomes checked; the string is used as it stands.
     */
    public	static	String	prefNf4FacCheckbox = "nf4_fac_checbox";
    public	static	String	prefLockTag = "pref_lock_tag";
    public	static	String	prefWriteNdef = "pref_write_ndef";
    public	static	String	prefSetupScanner = "pref_setup_scanner";
    public	static	String	prefPurchaseScanner = "pref_purchase_scanner";
    public    static   String	prefBatchMode = "pref_batch_mode";
    public    static   String	prefAutoclearBatch = "pref_autoclear_batch";
    public    static   String	prefSetupTime = "pref_setup_time";
    /**
     * Tag for android.util.Log calls; the other diagnostics go through AppLog.LOG.
     */
    private static final String TAG = "n";
    public	static	String	prefShowUnitType = "pref_show_unit_type";
    public	static	String	prefActionByte = "pref_action_byte";
    public	static	String	prefIgnoreUnstable = "pref_ignore_unstable";
    public	static	String	prefStartFlag = "pref_start_flag";
    public	static	String	prefShowMonitorScan = "pref_show_monitor_scan";
    public	static	String	prefTagType = "pref_tag_type";
    public	static	String	prefAutoOffTime = "pref_auto_off_time";
    public	static	String	prefUnitType = "pref_unit_type";
    public	static	String	prefRfidOrBarcod = "pref_rfid_or_barcod";
    public	static	String	prefRoundDownEnable = "pref_round_down_enable";
    public	static	String	prefEnableRts = "pref_enable_rts";
    public	static	String	prefRoundDownValue = "pref_round_down_value";
    public	static	String	prefDisableRts = "pref_disable_rts";
    public	static	String	prefEpcPost = "pref_epc_post";
    public	static	String	prefPulseRts = "pref_pulse_rts";
    public	static	String	prefPcPost = "pref_pc_post";
    public	static	String	prefPulseTimeRts = "pref_pulse_time_rts";
    public	static	String	prefCrcPost = "pref_crc_post";
    public	static	String	prefFixedNumberOfDigits = "pref_fixed_number_of_digits";
    public	static	String	prefByteOrderPost = "pref_byte_order_post";
    public	static	String	prefAntenna0 = "pref_atenna0";
    public	static	String	prefTidPost = "pref_tid_post";
    public	static	String	prefAntenna1 = "pref_atenna1";
    public	static	String	prefUtidoPost = "pref_utido_post";
    public	static	String	prefAntenna2 = "pref_atenna2";
    public	static	String	prefUserDataPost = "pref_user_data_post";
    public	static	String	prefAntenna3 = "pref_atenna3";
    public	static	String	prefUserDataSize = "pref_user_data_size";
    public	static	String	prefWatchDogTimer = "pref_watch_dog_timer";
    public	static	String	prefUserDataSize1 = "pref_user_data_size1";
    public	static	String	prefUserDataPages = "pref_user_data_pages";
    public	static	String	prefSeparator = "pref_separator";
    public	static	String	prefAntennaPost = "pref_antenna_post";
    public	static	String	prefRssiPost = "pref_rssi_post";
    public	static	String	prefRawMode = "pref_raw_mode";
    public	static	String	prefEnableBeep = "pref_enable_beep";
    public	static	String	prefConstantReadMode = "pref_constant_read_mode";
    public	static	String	prefShowTechInfo = "pref_show_tech_info";
    public	static	String	prefKeyboardMode = "pref_keyboard_mode";
    public	static	String	prefBluesnapType = "pref_bluesnap_type";
    /**
     * Current fragment for the static handler. It is set in onCreate only after the device was
     * found and the screen was built, and cleared in onDestroy, so messages arriving before or
     * after that window find null and are dropped.
     */
    private static DeviceSettingsFragment activeInstance;
    /**
     * Created once when the class is initialized; a Handler built with no arguments binds to the
     * looper of that thread. The static on...Result callbacks below post here, so their UI work
     * runs on that looper instead of the caller's thread.
     */
    private	static	final	Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Read once into a local so the null check and the switch see the same value; a
            // destroyed fragment makes the whole message a no-op.
            DeviceSettingsFragment fragment = activeInstance;
            if ( null != fragment )
            {
                switch ( msg.what )
                {
                    // Result 0 counts as failure: the spinner is dismissed (mode 3) and a result
                    // dialog is shown. Any non-zero result only dismisses the spinner without
                    // further UI.
                    case	1:  // write tag result
                        BaseBundle data1 = msg.getData();
                        String address = data1.getString("address");
                        int cmd = data1.getInt("command");
                        int result = data1.getInt("result");
                        String message =  data1.getString("message");
                        AppLog.LOG.printf("DeviceSettingsActivity.Handler.[MSG_RESULT_WRITE_TAG] Addr:%s  Cmd:%d Result:%d Message: %s\n", address, cmd, result, message);
                        activeInstance.updateProgressDialog(3, "", "");
                        if ( result == 0 )
                        {
                            // An empty message gets a default text, e.g. result 0 with message ""
                            // shows "Failed to write tag"; a null message would throw here.
                            String s = message.length() == 0 ? "Failed to write tag" : message;
                            activeInstance.showWriteTagResult(address, s);
                        }
                        break;
                    // Toasts the address and text carried in the bundle; nothing in this class
                    // posts code 2.
                    case	2:  // address message
                        BaseBundle data2 = msg.getData();
                        String str1 = data2.getString("address");
                        String str2 = data2.getString("message");
                        activeInstance.showAddressMessage(str1, str2);
                        break;
                    // Posted by onTagArrived. updateProgressDialog mode 2 reuses a showing spinner
                    // by replacing its message, or opens a new one with an empty title.
                    case	3:  // lock tag busy
                        fragment.updateProgressDialog(2, "", fragment.getString(StringIds.busyMessage));
                        break;
                    // Posted by onLockTagResult; the result is only logged, and the spinner opened
                    // for the lock command is dismissed.
                    case	4:  // lock tag result
                        int lockResult = msg.getData().getInt("result");
                        AppLog.LOG.printf("DeviceSettingsActivity.Handler.[MSG_RESULT_LOCK_TAG] Result:%d\n", lockResult);
                        activeInstance.updateProgressDialog(3, "", "");
                        break;
                    default:
                        break;
                }
            }
        }
    };
    private ListPreferenceShowValueInSummary tidPostPref;
    private CheckBoxPreference antenna0Check;
    private ListPreferenceShowValueInSummary utidoPostPref;
    private CheckBoxPreference antenna1Check;
    private ListPreferenceShowValueInSummary userDataPostPref;
    private CheckBoxPreference antenna2Check;
    private ListPreferenceShowValueInSummary userDataSizePref;
    private CheckBoxPreference antenna3Check;
    private EditTextPreference userDataSizeText;
    private CheckBoxPreference nf4FacCheck;
    private PagesSeekBarPreference userDataPagesSeek;
    private Preference pacsNf4Pref;
    private ListPreferenceShowValueInSummary separatorPref;
    private Preference preferredEpcCsnPostPref;
    private ListPreferenceShowValueInSummary antennaPostPref;
    /**
     * May be null when the resource lacks the key, so every use below checks it first.
     */
    PreferenceScreen csnCredentialScreen;
    private ListPreferenceShowValueInSummary roundDownValuePref;
    private IDBitSeekBarPreference idBitCountSeek;
    private CheckBoxPreference rssiPostCheck;
    private CheckBoxPreference idBitCountSideCheck;
    private CheckBoxPreference rawModeCheck;
    private CheckBoxPreference beepCheck;
    private CheckBoxPreference roundDownEnableCheck;
    /**
     * The single spinner shared by all tag commands. updateProgressDialog replaces it in modes 0
     * and 4, and onDestroy dismisses it.
     */
    ProgressDialog progressDialog;
    private Preference rs4ContactlessConfigPref;
    private Preference nf4ContactlessConfigPref;
    private String deviceAddress;
    private ListPreferenceShowValueInSummary rs4CsnCredentialFormatPref;
    /**
     * Looked up with the same key as scanfobModePref, so both fields reference one preference;
     * removing it through this field hides the row that scanfobModePref still reads and writes.
     */
    private ListPreferenceShowValueInSummary scanfobModeAlt;
    private CheckBoxPreference constantReadCheck;
    private CheckBoxPreference showTechInfoCheck;
    Preference heartbeatTagPref;
    private CheckBoxPreference keyboardModeCheck;
    private CheckBoxPreference batchModeCheck;
    IntentFilter connectionStateFilter;
    private CheckBoxPreference showUnitTypeCheck;
    private CheckBoxPreference ignoreUnstableCheck;
    /**
     * Rebuilt from the registry by updateActiveGroupDevices before each use; it holds this device
     * plus registry devices of the same resolved type.
     */
    private DeviceList activeDevices;
    private CheckBoxPreference autoclearBatchCheck;
    /**
     * Non-null only while the group dialog is open; onItemChecked uses it to refresh the list, and
     * the OK handler clears it.
     */
    public ArrayAdapter settingsAdapter;
    private CheckBoxPreference setupTimeCheck;
    private WatchDogTimerSeekBarPreference watchDogSeek;
    /**
     * Captured in onCreateOptionsMenu. Until then setMenuColor does nothing, which is why the menu
     * callback applies the color again itself.
     */
    Menu optionsMenu;
    private TimingSeekBarPreference scanningTimeSeek;
    private TimingSeekBarPreference intervalTimeSeek;
    private TimingSeekBar2Preference delayBleBlockSeek;
    private NF4DelaySeekBarPreference nf4DelaySeek;
    private StreamMonitorSeekBarPreference streamMonitorSeek;
    private PacketByTimerSeekBarPreference packetByTimerSeek;
    private PowerSeekBarPreference readerPowerSeek;
    private ListPreferenceShowValueInSummary scanfobModePref;
    private ListPreferenceShowValueInSummary autoOffTimePref;
    private ListPreferenceShowValueInSummary rfidOrBarcodePref;
    private ListPreferenceShowValueInSummary byteOrderPref;
    private ListPreferenceShowValueInSummary bluesnapTypePref;
    private Preference writeEpcPref;
    private Activity activity;
    private Preference writeAfiPref;
    DeviceHandler	bluetoothHandler;
    private Preference writeNdxPref;
    /**
     * Null when the registry has no entry for the address; onCreate then returns early, and later
     * handlers that dereference it assume it was found.
     */
    SioDevice device;
    private Preference writeUserDataPref;
    /**
     * The device's own settings object from device.getScanSettings(). Both the load and the save
     * paths mutate it in place, and it is the baseline for change detection.
     */
    ScanSettings2 deviceSettings;
    private Preference assignFingerprintPref;
    DeviceRegistry deviceRegistry;
    private Preference lockTagPref;
    /**
     * Controller obtained from InstanceHolder; used for the Bluetooth handler, connection type,
     * disconnect, RTS line control and group settings storage.
     */
    AppLog deviceController;
    private ListPreferenceShowValueInSummary actionBytePref;
    private Preference writeNdefPref;
    private ListPreferenceShowValueInSummary startFlagPref;
    private Preference setupScannerPref;
    private ListPreferenceShowValueInSummary tagTypePref;
    private Preference purchaseScannerPref;
    private ListPreferenceShowValueInSummary unitTypePref;
    private Preference enableRtsPref;
    private ListPreferenceShowValueInSummary epcPostPref;
    private Preference disableRtsPref;
    private ListPreferenceShowValueInSummary pcPostPref;
    private Preference pulseRtsPref;
    private ListPreferenceShowValueInSummary crcPostPref;
    private EditTextPreference pulseTimeRtsText;
    private EditTextPreference fixedDigitsText;
    /**
     * One debounce timestamp shared by the contactless config and monitor tag clicks, so a click
     * on any of them within 1000 ms of another is ignored.
     */
    private long lastClickTime = 0;
    /**
     * Set by the write tag and write user data actions, even when the device turns out not to be
     * connected.
     */
    boolean needsReload = false;
    private String deviceName = null;
    /**
     * True when the device type is 2. It changes scanner type resolution and keeps the timing
     * category for non-RFID types in setupPreferences.
     */
    boolean	dualMode = false;
    /**
     * Resolved once in onCreate from name, dual mode and scanner code; nearly every visibility,
     * save mapping and power rule below branches on this number.
     */
    int scannerType = 0;
    String	readerPowerTitle = "Reader power";
    ConnectionStateReceiver connectionStateReceiver = null;
    /**
     * Base used by the scaled power summary (base times value over 100); replaced in onCreate with
     * getPowerBase for the resolved type.
     */
    int powerBase = 150;
    /**
     * True while the direct mode dialog is open. When No reverts the checkbox, that revert raises
     * another keyboard mode change while the flag is still true, so the dialog is not opened a
     * second time.
     */
    boolean directModeInProgress = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate_1");
        AppLog.LOG.print("SettingsFragment.onCreate\n");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        AppLog.LOG.print("SettingsFragment.onCreate1\n");
        Log.d(TAG, "onCreate_2");
        // The key matches the one newInstance writes; the fragment must be created through
        // newInstance or given an equivalent argument.
        String address = getArguments().getString("deviceAddress");
        deviceRegistry = DeviceRegistry.getInstance();
        // Either lookup failing returns before the resource is inflated, leaving an empty screen,
        // null fields, no receiver and activeInstance unset.
        if ( null == deviceRegistry )
            return;
        device = deviceRegistry.getDeviceByAddress(address);
        if ( null == device )
            return;
        // Name and address are cached from the device; deviceName drives all ScannerHandler name
        // checks and deviceAddress every command sent to the handler.
        deviceSettings = device.getScanSettings();
        deviceName = device.getName();
        deviceAddress = device.getAddress();
        deviceController = InstanceHolder.getInstance();
        bluetoothHandler = deviceController.getBluetoothSppHandler();
        // Uses the activity stored in onAttach, which the fragment lifecycle runs before onCreate.
        updateActionBarTitle(device);
        // Inflation must come before every findPreference call below; the casts that follow assume
        // each key is bound to the matching preference class.
        addPreferencesFromResource(DimenIds.devicePreferences);
        actionBytePref = (ListPreferenceShowValueInSummary) findPreference(prefActionByte);
        startFlagPref = (ListPreferenceShowValueInSummary) findPreference(prefStartFlag);
        tagTypePref = (ListPreferenceShowValueInSummary) findPreference(prefTagType);
        unitTypePref = (ListPreferenceShowValueInSummary) findPreference(prefUnitType);
        roundDownEnableCheck = (CheckBoxPreference) findPreference(prefRoundDownEnable);
        roundDownValuePref = (ListPreferenceShowValueInSummary) findPreference(prefRoundDownValue);
        epcPostPref = (ListPreferenceShowValueInSummary) findPreference(prefEpcPost);
        pcPostPref = (ListPreferenceShowValueInSummary) findPreference(prefPcPost);
        crcPostPref = (ListPreferenceShowValueInSummary) findPreference(prefCrcPost);
        byteOrderPref = (ListPreferenceShowValueInSummary) findPreference(prefByteOrderPost);
        bluesnapTypePref = (ListPreferenceShowValueInSummary) findPreference(prefBluesnapType);
        tidPostPref = (ListPreferenceShowValueInSummary) findPreference(prefTidPost);
        utidoPostPref = (ListPreferenceShowValueInSummary) findPreference(prefUtidoPost);
        userDataPostPref = (ListPreferenceShowValueInSummary) findPreference(prefUserDataPost);
        userDataSizePref = (ListPreferenceShowValueInSummary) findPreference(prefUserDataSize);
        userDataSizeText = (EditTextPreference) findPreference(prefUserDataSize1);
        userDataPagesSeek = (PagesSeekBarPreference) findPreference(prefUserDataPages);
        separatorPref = (ListPreferenceShowValueInSummary) findPreference(prefSeparator);
        antennaPostPref = (ListPreferenceShowValueInSummary) findPreference(prefAntennaPost);
        scanfobModePref = (ListPreferenceShowValueInSummary) findPreference(prefScanfobMode);
        autoOffTimePref = (ListPreferenceShowValueInSummary) findPreference(prefAutoOffTime);
        rawModeCheck = (CheckBoxPreference) findPreference(prefRawMode);
        rssiPostCheck = (CheckBoxPreference) findPreference(prefRssiPost);
        beepCheck = (CheckBoxPreference) findPreference(prefEnableBeep);
        rs4ContactlessConfigPref = findPreference(prefRs4ContactlessConfig);
        nf4ContactlessConfigPref = findPreference(prefNf4ContactlessConfig);
        rs4CsnCredentialFormatPref = (ListPreferenceShowValueInSummary) findPreference(prefRs4CsnCredentialFormat);
        constantReadCheck = (CheckBoxPreference) findPreference(prefConstantReadMode);
        showTechInfoCheck = (CheckBoxPreference) findPreference(prefShowTechInfo);
        keyboardModeCheck = (CheckBoxPreference) findPreference(prefKeyboardMode);
        nf4FacCheck = (CheckBoxPreference) findPreference(prefNf4FacCheckbox);
        scanningTimeSeek = (TimingSeekBarPreference) findPreference(prefScanningTime);
        intervalTimeSeek = (TimingSeekBarPreference) findPreference(prefIntervalTime);
        delayBleBlockSeek = (TimingSeekBar2Preference) findPreference(prefDelayBleBlock);
        nf4DelaySeek = (NF4DelaySeekBarPreference) findPreference(prefNf4SearchTagDelay);
        streamMonitorSeek = (StreamMonitorSeekBarPreference) findPreference(prefStreamMonitorTime);
        packetByTimerSeek = (PacketByTimerSeekBarPreference) findPreference(prefPacketByTimerMode);
        readerPowerSeek = (PowerSeekBarPreference) findPreference(prefReaderPower);
        writeEpcPref = findPreference(prefWriteEpc);
        writeAfiPref = findPreference(prefWriteAfi);
        writeNdxPref = findPreference(prefWriteNdx);
        writeUserDataPref = findPreference(prefWriteUserData);
        assignFingerprintPref = findPreference(prefAssignFingerprint);
        lockTagPref = findPreference(prefLockTag);
        writeNdefPref = findPreference(prefWriteNdef);
        setupScannerPref = findPreference(prefSetupScanner);
        purchaseScannerPref = findPreference(prefPurchaseScanner);
        fixedDigitsText = (EditTextPreference) findPreference(prefFixedNumberOfDigits);
        idBitCountSeek = (IDBitSeekBarPreference) findPreference(prefIdBitCount);
        idBitCountSideCheck = (CheckBoxPreference) findPreference(prefIdBitCountSideCalculation);
        antenna0Check = (CheckBoxPreference) findPreference(prefAntenna0);
        antenna1Check = (CheckBoxPreference) findPreference(prefAntenna1);
        antenna2Check = (CheckBoxPreference) findPreference(prefAntenna2);
        antenna3Check = (CheckBoxPreference) findPreference(prefAntenna3);
        // Same key as scanfobModePref above, giving a second reference to that preference for the
        // removal calls in setupPreferences.
        scanfobModeAlt = (ListPreferenceShowValueInSummary) findPreference(prefScanfobMode);
        // Literal keys; both rows are removed by default in setupPreferences and re-added only for
        // type 37.
        pacsNf4Pref = findPreference("pref_pacs_nf4");
        pacsNf4Pref.setOnPreferenceClickListener(p -> clickPacsNf4(p));
        preferredEpcCsnPostPref = findPreference("pref_prefered_epc_csn_post");
        preferredEpcCsnPostPref.setOnPreferenceClickListener(p -> clickCsnPreferredEpcPost(p));
        watchDogSeek = (WatchDogTimerSeekBarPreference) findPreference(prefWatchDogTimer);
        enableRtsPref = findPreference(prefEnableRts);
        disableRtsPref = findPreference(prefDisableRts);
        pulseRtsPref = findPreference(prefPulseRts);
        pulseTimeRtsText = (EditTextPreference) findPreference(prefPulseTimeRts);
        rfidOrBarcodePref = (ListPreferenceShowValueInSummary) findPreference(prefRfidOrBarcod);
        // State 3 is treated as connected throughout this class; setup is only offered for a
        // connected device.
        if ( device.getState() != 3 )
            setupScannerPref.setEnabled(false);
        batchModeCheck = (CheckBoxPreference) findPreference(prefBatchMode);
        showUnitTypeCheck = (CheckBoxPreference) findPreference(prefShowUnitType);
        ignoreUnstableCheck = (CheckBoxPreference) findPreference(prefIgnoreUnstable);
        autoclearBatchCheck = (CheckBoxPreference) findPreference(prefAutoclearBatch);
        setupTimeCheck = (CheckBoxPreference) findPreference(prefSetupTime);
        dualMode = false;
        if ( device.getDeviceType() == 2 )
        {
            dualMode = true;
        }
        // Resolved type codes drive the rest of the screen, e.g. 23 selects the keyboard and
        // credential rows and 37 the CSN and FAC rows.
        scannerType = ScannerHandler.resolveScannerType(deviceName, dualMode, device.getScannerCode());
        // Example: type 38 gets base 1000 and type 20 gets 150, while 24 keeps the default 500 but
        // still uses the scaled display because it is in the check below.
        powerBase = getPowerBase( scannerType );
        if (  null != readerPowerSeek )
            readerPowerSeek.setPowerScale( scannerType == 20 || scannerType == 24 || scannerType == 38, powerBase);
        // Both contactless config rows open their own activity, guarded by the shared 1000 ms
        // debounce.
        rs4ContactlessConfigPref.setOnPreferenceClickListener(p -> clickRs4ContactlessConfig(p));
        nf4ContactlessConfigPref.setOnPreferenceClickListener(p -> clickNf4ContactlessConfig(p));
        // Controls must hold the stored values before setupPreferences runs, because it reads them
        // (EPC post for type 23, ID bit count, DX tag type, user data size) while deciding what to
        // show.
        initPrefWithInitialValues(deviceSettings);
        setupPreferences(deviceName, deviceSettings);
        // Set only now, after the screen exists, so handler messages reaching the fragment can use
        // the preference fields.
        activeInstance = this;
        // Walks the tree after pruning, so only rows still attached get their summary filled from
        // the current value.
        initSummaries(getPreferenceScreen());
        // The monitor tag row shows the stored heartbeat tag string, empty when none is saved;
        // onActivityResult refreshes it after code 52.
        heartbeatTagPref = findPreference(prefShowMonitorScan);
        if( heartbeatTagPref != null ) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            String heartbeatTagString = pref.getString("heartbeat_tag", "");
            heartbeatTagPref.setSummary(heartbeatTagString);
            heartbeatTagPref.setOnPreferenceClickListener(p -> clickMonitorTag(p));
        }
        // Sets the monitor summary once here, since initSummaries does not handle this preference
        // type.
        updateStreamMonitorSummary( streamMonitorSeek );
        connectionStateFilter = new IntentFilter("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE");
        connectionStateReceiver = new ConnectionStateReceiver();
        // Registered with the local broadcast manager for connection state changes and
        // unregistered in onDestroy, so the title tracks the device state while the fragment
        // exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectionStateReceiver, connectionStateFilter);
        AppLog.LOG.print("SettingsFragment.onCreate [End]\n");
    }

    /**
     * Stores the address under "deviceAddress", the key onCreate reads to locate the device.
     */
    public static DeviceSettingsFragment newInstance(String address) {
        AppLog.LOG.print("SettingsFragment.newInstance\n");
        DeviceSettingsFragment fragment = new DeviceSettingsFragment();
        Bundle args = new Bundle();
        args.putString("deviceAddress", address);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Colors menu titles by device.isBusy(), the same flag savePreferencesToDeviceDB stores as the
     * group flag: -65536 is opaque red in ARGB, -1 opaque white.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Kept so setMenuColor and updateGroupSettings can recolor the items later.
        this.optionsMenu = menu;
        if (null != device) {
            if (device.isBusy()) {
                setMenuColor(-65536);
            } else {
                setMenuColor(-1);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Paired with the registration in onCreate; the device is disabled on exit and re-enabled
        // only by the write EPC result path.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectionStateReceiver);
        if (null != device)
            device.setEnabled(false);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Cleared last so handler messages posted after this point are dropped instead of touching
        // a destroyed fragment.
        activeInstance = null;
        super.onDestroy();
    }

    /**
     * Stores the host for updateActionBarTitle, which casts it to AppCompatActivity.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.activity  =  activity;
    }

    /**
     * Only the group settings item opens a dialog; returning true consumes every item, including
     * ones this code does not handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.menuGroupSettings)
            showGloballyDialog();
        return true;
    }

    /**
     * The change listener lives between onResume and onStop. The SharedPreferences writes made
     * during onCreate happen before registration, so loading stored values does not trigger any
     * change handling.
     */
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        sp.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Paired with the registration in onResume.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Every control edit arrives here. The key may belong to a row that was removed or is not on
     * this screen; findPreference then returns null, and the three summary helpers ignore null
     * through their instanceof checks.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = findPreference(key);
        updatePrefSummary(pref);
        updateSpecialPrefSummary( pref );
        updateStreamMonitorSummary( pref );
        // Turning constant read on for a UHF or HF scanfob name only shows a warning; the value
        // stays set.
        if (key.equals(prefConstantReadMode)) {
            boolean bConstantRead = constantReadCheck.isChecked();
            if( (ScannerHandler.isUhfScanner(deviceName) || ScannerHandler.isScanfobHf(deviceName)) && bConstantRead)
                showInfoDialog(getString(StringIds.constantReadWarning));
        } else if (key.equals(prefRawMode)) {
            // Checking raw mode asks for confirmation. No unchecks it, which raises another change
            // with the box unchecked, so no second dialog follows.
            if (rawModeCheck.isChecked())
                showRawModeDialog();
        } else if (key.equals(prefNf4FacCheckbox)) {
            // Checking FAC opens its settings with request 6, whose result forces a save.
            if (nf4FacCheck.isChecked())
                startNf4FacSettings(deviceAddress);
        } else if (key.equals(prefUnitType)) {
            // Selecting entry 2 of the unit types forces the round-down checkbox on; other unit
            // types leave it as it is.
            if( unitTypePref.getValue().equals(getResources().getStringArray(LayoutIds.unitTypes)[2]) ){
                roundDownEnableCheck.setChecked(true);
            }
        } else if( key.equals(prefEpcPost) ) {
            // For type 23 the credential format row follows the EPC post value, the same rule
            // setupPreferences applies at load.
            String sEpcPost = epcPostPref.getValue();
            if ( scannerType == 23 )
            {
                if( sEpcPost.equals(getString(StringIds.epcPostOffValue)) )
                    rs4CsnCredentialFormatPref.setEnabled(false);
                else
                    rs4CsnCredentialFormatPref.setEnabled(true);
            }else if ( scannerType == 7 ) {
                // For type 7, when both EPC and user data post are the literal "OFF", the user is
                // warned that nothing will be posted; the values are still kept.
                String mwUserData = userDataPostPref.getValue();
                if (sEpcPost.equals("OFF") && mwUserData.equals("OFF"))
                    ToastUtil.show(getActivity().getApplicationContext(), "You disabled all formats to post data.\nPlease select at least one to post data.", Toast.LENGTH_LONG);
            }
        } else if( key.equals(prefScanfobMode) ) {
            // For type 32 a new DX tag type rebuilds the visible rows, then saves with change
            // checking off, so the new type is written and pushed at once.
            if(scannerType == 32) {
                AppLog.LOG.print("onSharedPreferenceChanged, before clickSetupScanner (DX1)\n");
                updateDx1TagType();
                clickSetupScanner(false);
            }
        } else if ( key.equals(prefKeyboardMode) ) {
            // Every keyboard mode change asks for confirmation unless a dialog is already open;
            // see directModeInProgress for the revert case.
            AppLog.LOG.print("onSharedPreferenceChanged, before keyboardModePref (RS4)\n");
            if (!directModeInProgress)
                showDirectModeDialog();
        } else if ( key.equals(prefBluesnapType) ) {
            // The new value is compared with the stored modeText first, so the event raised when
            // No reverts the list ends here.
            String strBlueSnapTypeSelected = bluesnapTypePref.getValue();
            if( deviceSettings.modeText.equals(strBlueSnapTypeSelected) ) {
                AppLog.LOG.print("onSharedPreferenceChanged PREF_BLUESNAP_TYPE return\n");
                return;
            }
            int ind = Arrays.asList(getResources().getStringArray(LayoutIds.blueSnapTypes)).indexOf(strBlueSnapTypeSelected);
            // Indexes above 1 change the device logic in a way that needs removal and reconnection
            // to undo, so they require confirmation; indexes 0 and 1 are applied at once.
            if (ind > 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(true);
                builder.setTitle( "BlueSnap type" );
                builder.setMessage(String.format("Logic and name of the device %s will changed to '%s'.\nTo back to DB9 or DEX type you will have to remove the device from DeviceManager list and connect the device again.\nAre you sure?", deviceName, strBlueSnapTypeSelected));
                builder.setPositiveButton(android.R.string.yes, (p, s) -> dialogInterface_onClickYes(p, s, strBlueSnapTypeSelected, ind));
                builder.setNegativeButton(android.R.string.no, (p, s) -> dialogInterface_onClickNo(p, s));
                builder.show();
            } else {
                ToastUtil.show(getActivity(), String.format("Logic and name of the device %s will changed to '%s'", deviceName, strBlueSnapTypeSelected), Toast.LENGTH_LONG);
                AppLog.LOG.printf( "onSharedPreferenceChanged. deviceHandler.changeBlueSnapType[%s]: ind= %d TypeName: %s\n,", deviceAddress, ind, strBlueSnapTypeSelected);
                bluetoothHandler.changeBlueSnapType(deviceAddress, ind);
                deviceSettings.modeText = strBlueSnapTypeSelected;
            }
        }
    }

    /**
     * Reverts the list to the stored type; the change this raises returns early because the value
     * now equals modeText.
     */
    private void dialogInterface_onClickNo (DialogInterface dialogInterface, int i ) {
        bluesnapTypePref.setValue(deviceSettings.modeText);
    }

    /**
     * Applies the chosen type and records it in modeText, so the next change event compares
     * against the new value.
     */
    private void dialogInterface_onClickYes (DialogInterface dialogInterface, int i , String strBlueSnapTypeSelected, int ind) {
        ToastUtil.show(getActivity(), String.format("Logic and name of the device %s will changed to '%s'", deviceName, strBlueSnapTypeSelected), Toast.LENGTH_LONG);
        AppLog.LOG.printf( "onSharedPreferenceChanged. deviceHandler.changeBlueSnapType[%s]: ind= %d TypeName: %s\n,", deviceAddress, ind, strBlueSnapTypeSelected);
        bluetoothHandler.changeBlueSnapType(deviceAddress, ind);
        deviceSettings.modeText = strBlueSnapTypeSelected;
    }

    /**
     * Copies a ScanSettings2 into the controls. Many fields hold settings unrelated to their
     * names; the log lines above show which setting each field carries, and
     * savePreferencesToDeviceDB must use the same mapping. maxLength, rs4CredentialFormat and fixedNumberDigits
     * are normalized in place on the passed object.
     */
    public void initPrefWithInitialValues( ScanSettings2 scanSettings )
    {
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  tag_type or unit_type or bluesnap_type = %s\n", scanSettings.modeText);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  epc_posting_format = %s\n", scanSettings.epcPostingFormat);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  pc_posting_format = %s\n", scanSettings.pcPostingFormat);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  crc_posting_format = %s\n", scanSettings.crcPostingFormat);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  byte order = %s\n", scanSettings.byteOrderFormat);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  tid_posting_format = %s\n", scanSettings.separator);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  utidu_posting_format = %s\n", scanSettings.utidPostingFormat);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  userdata_posting_format = %s\n", scanSettings.userDataPostingFormat);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  userdata_size = %s\n", scanSettings.userDataSize);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  rfid_delimiter = %s\n", scanSettings.delimiter);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  rfid_rssi_post = %b\n", scanSettings.rssiPost);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  rfid_constant_read = %b\n", scanSettings.constantRead);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  show_tech_info = %b\n", scanSettings.showTechInfo);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  keyboard_mode = %b\n", scanSettings.keyboardFlag);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  rfid_scanning_time = %d\n", scanSettings.startFlagType);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  rfid_interval_time = %d\n", scanSettings.stopFlagType);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  delay_ble_block = %d\n", scanSettings.delayBleBlock);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  rfid_reader_power = %d\n", scanSettings.timeoutSeconds);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  bRawMode = %b\n", scanSettings.rawModeFlag);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  bBeep = %b\n", scanSettings.autoFlag);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  StartByte = %d\n", scanSettings.startByte);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  ActionByte = %d\n", scanSettings.actionByte);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  scanfob mode = %s\n", scanSettings.startFlag);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  batch_mode or show_unit_type or Ignore unstable = %B\n", scanSettings.sendAck);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  autoclear_batch = %B\n", scanSettings.autoClearBatch);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  setup_time = %B\n", scanSettings.setupTime);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  stream_monitor_time = %d\n", scanSettings.delayMs);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  packet_by_timer = %d\n", scanSettings.packetTimerMs);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  auto_off_time = %d\n", scanSettings.maxLength);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  rs4CredentialFormat = %s\n", scanSettings.rs4CredentialFormat);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  fixed_number_digits = %d\n", scanSettings.fixedNumberDigits);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  antennas = %d\n", scanSettings.scanCount);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  watch_dog_timer = %d\n", scanSettings.watchDogTimer);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  id_bit_count = %d\n", scanSettings.idBitCount);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  id_bit_count = %d\n", scanSettings.idBitCount);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  bGroup = %B\n", scanSettings.group);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  show_tech_info = %B\n", scanSettings.showTechInfo);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  keyboard_mode = %B\n", scanSettings.keyboardFlag);
        AppLog.LOG.printf("SettingsFragment.initPrefWithInitialValues.  nf4_search_tag_delay = %d\n", scanSettings.maxDelay);
        // Write initial value to preferences
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Seeds the seek bar keys and commits them synchronously before the controls are set
        // below, so each seek bar preference's stored value matches what it will display.
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt(prefScanningTime, scanSettings.startFlagType);
        ed.putInt(prefIntervalTime, scanSettings.stopFlagType);
        ed.putInt(prefDelayBleBlock, scanSettings.delayBleBlock);
        ed.putInt(prefStreamMonitorTime, scanSettings.delayMs);
        ed.putInt(prefPacketByTimerMode, scanSettings.packetTimerMs);
        ed.putInt(prefNf4SearchTagDelay, scanSettings.maxDelay);
        ed.commit();
        // Db9 and Dex names force entry 0 or 1 and also copy that entry into modeText, which the
        // save path then uses as tagType for those names.
        if (ScannerHandler.isDb9(deviceName)) {
            bluesnapTypePref.setValue(getResources().getStringArray(LayoutIds.blueSnapTypes)[0]);
            deviceSettings.modeText = bluesnapTypePref.getValue();
        } else if (ScannerHandler.isDex(deviceName)) {
            bluesnapTypePref.setValue(getResources().getStringArray(LayoutIds.blueSnapTypes)[1]);
            deviceSettings.modeText = bluesnapTypePref.getValue();
        } else if( getResources().getStringArray(LayoutIds.blueSnapTypes)[2].equals(deviceName) ) {
            // A device already renamed to one of entries 2 to 4 selects that entry without
            // touching modeText.
            bluesnapTypePref.setValue(getResources().getStringArray(LayoutIds.blueSnapTypes)[2]);
        } else if( getResources().getStringArray(LayoutIds.blueSnapTypes)[3].equals(deviceName) ) {
            bluesnapTypePref.setValue(getResources().getStringArray(LayoutIds.blueSnapTypes)[3]);
        } else if( getResources().getStringArray(LayoutIds.blueSnapTypes)[4].equals(deviceName) ) {
            bluesnapTypePref.setValue(getResources().getStringArray(LayoutIds.blueSnapTypes)[4]);
        } else if ( bluesnapTypePref.getValue().length() == 0 ) {
            // Any other device with no stored selection defaults to entry 0.
            bluesnapTypePref.setValue(getResources().getStringArray(LayoutIds.blueSnapTypes)[0]);
        }
        AppLog.LOG.printf("SettingsFragment.bluesnapTypePref.value: %s\n", bluesnapTypePref.getValue());
        // Set initial data to controls
        unitTypePref.setValue(scanSettings.modeText);
        epcPostPref.setValue(scanSettings.epcPostingFormat);
        pcPostPref.setValue(scanSettings.pcPostingFormat);
        crcPostPref.setValue(scanSettings.crcPostingFormat);
        // An empty or null byteOrderFormat keeps whatever byte order the preference already held.
        if ( scanSettings.byteOrderFormat != null && !scanSettings.byteOrderFormat.contentEquals(""))
            byteOrderPref.setValue(scanSettings.byteOrderFormat);
        // The separator field carries the TID post value here; for type 29 the save path stores
        // the round-down value in the same field.
        tidPostPref.setValue(scanSettings.separator);
        utidoPostPref.setValue(scanSettings.utidPostingFormat);
        userDataPostPref.setValue(scanSettings.userDataPostingFormat);
        // Both user data size rows may be absent from the resource; the text row shows bytes, e.g.
        // a stored "2K" appears as "2048".
        if ( userDataSizePref != null )
            userDataSizePref.setValue(scanSettings.userDataSize);
        if ( userDataSizeText != null )
            userDataSizeText.setText(updateUserDataSize(scanSettings.userDataSize));
        separatorPref.setValue(scanSettings.delimiter);
        // scanMode indexes the antenna post types directly and must lie within that array; the
        // save path writes back 0, 1 or 2.
        antennaPostPref.setValue(getResources().getStringArray(LayoutIds.antennaPostTypes)[scanSettings.scanMode]);
        scanfobModePref.setValue(scanSettings.startFlag);
        rawModeCheck.setChecked(scanSettings.rawModeFlag);
        rssiPostCheck.setChecked(scanSettings.rssiPost);
        beepCheck.setChecked(scanSettings.autoFlag);
        constantReadCheck.setChecked(scanSettings.constantRead);
        showTechInfoCheck.setChecked(scanSettings.showTechInfo);
        keyboardModeCheck.setChecked(scanSettings.keyboardFlag);
        // startFlagType holds the scanning time and stopFlagType the interval time.
        scanningTimeSeek.setValue(scanSettings.startFlagType);
        intervalTimeSeek.setValue(scanSettings.stopFlagType);
        nf4DelaySeek.setValue(scanSettings.maxDelay);
        delayBleBlockSeek.setValue(scanSettings.delayBleBlock);
        streamMonitorSeek.setValue(scanSettings.delayMs);
        packetByTimerSeek.setValue(scanSettings.packetTimerMs);
        idBitCountSeek.setValue(scanSettings.idBitCount);
        nf4FacCheck.setChecked(scanSettings.nf4FacPost);
        idBitCountSideCheck.setChecked(scanSettings.idBitCountSide);
        // Stored byte codes become list entries through getCharName; a code with no entry shows
        // the none entry and would be saved back as 0.
        startFlagPref.setValue(getCharName( scanSettings.startByte ));
        actionBytePref.setValue(getCharName(scanSettings.actionByte));
        // One stored flag sets all three checkboxes and, below, the RFID/barcode list; the save
        // path picks which control feeds it for each scanner type.
        batchModeCheck.setChecked(scanSettings.sendAck);
        showUnitTypeCheck.setChecked(scanSettings.sendAck);
        ignoreUnstableCheck.setChecked(scanSettings.sendAck);
        autoclearBatchCheck.setChecked(scanSettings.autoClearBatch);
        setupTimeCheck.setChecked(scanSettings.setupTime);
        // Outside types 26 and 16, a zero stored time becomes 300 seconds, shown as "5 min"; e.g.
        // 600 seconds shows "10 min".
        if( scannerType != 26 && scannerType != 16) {
            if( scanSettings.maxLength == 0 )
                scanSettings.maxLength = 300;
            String sAutoOffTime = String.format("%d min", scanSettings.maxLength/60);
            autoOffTimePref.setValue(sAutoOffTime);
        } else {
            // Types 26 and 16 switch to the autoOffTimes list and clamp minutes to 0..60 in place;
            // e.g. 90 seconds becomes 1 minute, stored as 60, and 0 selects entry 6.
            autoOffTimePref.setEntries(LayoutIds.autoOffTimes);
            autoOffTimePref.setEntryValues(LayoutIds.autoOffTimes);
            autoOffTimePref.setDefaultValue(getResources().getStringArray(LayoutIds.autoOffTimes)[6]);
            int iTimeVal = scanSettings.maxLength / 60;
            if( iTimeVal < 0 ) {
                iTimeVal = 0;
            } else if( iTimeVal > 60 ) {
                iTimeVal = 60;
            }
            scanSettings.maxLength = iTimeVal * 60;
            AppLog.LOG.printf("SCANNER new auto_off_time=%d\n", scanSettings.maxLength);
            if( iTimeVal == 0 ) {
                autoOffTimePref.setValue(getResources().getStringArray(LayoutIds.autoOffTimes)[6]);
            } else {
                String sAutoOffTime = String.format("%d min", scanSettings.maxLength/60);
                autoOffTimePref.setValue(sAutoOffTime);
            }
        }
        // sendAck false selects entry 0, true entry 1; for types 17 and 18 the save path maps
        // entry 0 back to false.
        if( !scanSettings.sendAck ) {
            rfidOrBarcodePref.setValue(getResources().getStringArray(LayoutIds.rfidOrBarcodeModes)[0]);
        } else {
            rfidOrBarcodePref.setValue(getResources().getStringArray(LayoutIds.rfidOrBarcodeModes)[1]);
        }
        if( scanSettings.rs4CredentialFormat != null ){
            // Any stored value containing that label is replaced in the object by entry 3 of the
            // credential formats before it is shown; a null format leaves the row unchanged.
            if( scanSettings.rs4CredentialFormat.contains( "H10301 26-bit")) {
                scanSettings.rs4CredentialFormat = getResources().getStringArray(LayoutIds.credentialFormats)[3];
            }
            rs4CsnCredentialFormatPref.setValue(scanSettings.rs4CredentialFormat);
        }
        // Clamped to 0..128 in the object itself, e.g. 200 becomes 128, the same range
        // updatePrefSummary enforces on edits.
        if( scanSettings.fixedNumberDigits < 0 ) {
            scanSettings.fixedNumberDigits = 0;
        } else if( scanSettings.fixedNumberDigits > 128 ) {
            scanSettings.fixedNumberDigits = 128;
        }
        String sFixedDigitsVal = String.format("%d",  scanSettings.fixedNumberDigits);
        fixedDigitsText.setText(sFixedDigitsVal);
        fixedDigitsText.setSummary(sFixedDigitsVal);
        // scanCount is a four-bit antenna mask, e.g. 5 checks antennas 0 and 2; the save path
        // rebuilds the same mask from the boxes.
        antenna0Check.setChecked((scanSettings.scanCount & 0x01) == 0x01);
        antenna1Check.setChecked((scanSettings.scanCount & 0x02) == 0x02);
        antenna2Check.setChecked((scanSettings.scanCount & 0x04) == 0x04);
        antenna3Check.setChecked((scanSettings.scanCount & 0x08) == 0x08);
        watchDogSeek.setValue(scanSettings.watchDogTimer);
        nf4DelaySeek.setValue(scanSettings.maxDelay);
    }

    /**
     * Shapes the screen for the resolved scanner type by removing, re-adding, enabling, disabling
     * and retitling rows. Later rules override earlier ones, and PreferenceGroup.removePreference
     * on a row the group does not hold just returns false, so repeated or cross-group removals are
     * harmless.
     */
    public void setupPreferences(String scannerName, ScanSettings2 scanSettings)
    {
        // Category lookups by literal key; most are used below without null checks, so each key
        // must exist in the inflated resource.
        PreferenceGroup rootSettings = (PreferenceScreen)this.findPreference("app_settings");
        PreferenceGroup prefsCat = (PreferenceCategory)this.findPreference("post_format_cat");
        PreferenceGroup rfid_settings2 = (PreferenceCategory)this.findPreference("post_format_cat1");
        PreferenceGroup tagTypeSettings = (PreferenceCategory)this.findPreference("tag_type_cat");
        PreferenceGroup rfidScan_cat = (PreferenceCategory)this.findPreference("timing_cat");
        PreferenceCategory powerCat = (PreferenceCategory)this.findPreference("power_cat");
        PreferenceGroup common_cat = (PreferenceCategory)this.findPreference("common_cat");
        PreferenceGroup additionalSettings = (PreferenceCategory)this.findPreference("addit_tag_cat");
        PreferenceCategory batchSettings = (PreferenceCategory)this.findPreference("batch_cat");
        PreferenceCategory flagsSettings = (PreferenceCategory)this.findPreference("post_flags_cat");
        PreferenceCategory streamMon_cat = (PreferenceCategory)this.findPreference("data_stream_cat");
        PreferenceCategory sdmRtsLineSettings = (PreferenceCategory)this.findPreference("rts_line_cat");
        PreferenceCategory antenna_cat = (PreferenceCategory)this.findPreference("antenna_cat");
        csnCredentialScreen = (PreferenceScreen)this.findPreference("csn_credential_category");
        PreferenceCategory	bluesnapTypeSettings = (PreferenceCategory)this.findPreference("bluesnap_type_cat");
        // Picks the large RFID branch at the end; type 23 in keyboard mode forces it false below.
        boolean bRfidScanner = ScannerHandler.isRfidScanner( scannerName, dualMode, device.getScannerCode());
        AppLog.LOG.printf("SettingsFragment.ScannerType=%d\n", scannerType);
        AppLog.LOG.printf("SettingsFragment.bRfidScanner=%B\n", bRfidScanner);
        // During onCreate the options menu usually does not exist yet, so this has no effect then
        // and onCreateOptionsMenu colors the items instead.
        if (device.isBusy()) {
            setMenuColor(-65536);
        } else {
            setMenuColor(-1);
        }
        // The NF4-only rows start hidden and are re-added only for type 37.
        prefsCat.removePreference(pacsNf4Pref);
        prefsCat.removePreference(preferredEpcCsnPostPref);
        prefsCat.removePreference(ignoreUnstableCheck);
        // The BlueSnap type category is kept only for Db9 and Dex names.
        if (!ScannerHandler.isDb9(scannerName) && !ScannerHandler.isDex(scannerName)) {
            rootSettings.removePreference(bluesnapTypeSettings);
        }
        rootSettings.removePreference(purchaseScannerPref);
        // Type 33 keeps only the RTS line category among these; every other type loses it.
        if (scannerType == 33)
        {
            rootSettings.removePreference(common_cat);
            rootSettings.removePreference(streamMon_cat);
            rootSettings.removePreference(flagsSettings);
        }else{
            rootSettings.removePreference(sdmRtsLineSettings);
        }
        // PC and CRC posting are offered only for type 22, which also enables the stream monitor
        // seek bar.
        if( scannerType == 22 ){
            streamMonitorSeek.setEnabled(true);
        }else{
            prefsCat.removePreference(pcPostPref);
            prefsCat.removePreference(crcPostPref);
        }
        // Types 0, 34 and 106 keep the start and action byte lists but lose RSSI and constant
        // read; every other type keeps those checkboxes but disables the byte lists.
        if ( scannerType != 0 && scannerType != 34 && scannerType != 106 )
        {
            actionBytePref.setEnabled(false);
            startFlagPref.setEnabled(false);
        }
        else
        {
            common_cat.removePreference(rssiPostCheck);
            common_cat.removePreference(constantReadCheck);
        }
        // Type 23 re-enables the byte lists disabled just above.
        if( scannerType == 23 ){
            actionBytePref.setEnabled(true);
            startFlagPref.setEnabled(true);
        }
        // Type 106 disables the byte lists again and drops the whole timing category.
        if( scannerType == 106 ){
            actionBytePref.setEnabled(false);
            startFlagPref.setEnabled(false);
            rootSettings.removePreference(rfidScan_cat);
        }
        if (!ScannerHandler.hasBatchSettings(scannerName))
            rootSettings.removePreference(batchSettings);
        // The beep checkbox stays only for the listed types; for type 29 the save path reads the
        // round-down box into the same stored flag instead.
        if (scannerType != 6 && scannerType != 7 && scannerType != 3 && scannerType != 21 &&
                scannerType != 41 && scannerType != 16 && scannerType != 31 && scannerType != 37 &&
                scannerType != 102 && scannerType != 107 && scannerType != 108 && scannerType != 103 &&
                scannerType != 105)
            common_cat.removePreference(beepCheck);
        // RSSI posting stays only for types 8, 20, 24, 38 and 9.
        if (scannerType != 8 && scannerType != 20 && scannerType != 24 && scannerType != 38 && scannerType != 9)
            common_cat.removePreference(rssiPostCheck);
        // The second posting category exists only for types 29 and 39, matching the remapping in
        // savePreferencesToDeviceDB.
        if (scannerType != 29 && scannerType != 39)
            rootSettings.removePreference(rfid_settings2);
        // Type 39 drops the unit and round-down rows and enables ignore-unstable only when the
        // connection type is 2.
        if (scannerType == 39)
        {
            rfid_settings2.removePreference(unitTypePref);
            rfid_settings2.removePreference(showUnitTypeCheck);
            rfid_settings2.removePreference(roundDownEnableCheck);
            rfid_settings2.removePreference(roundDownValuePref);
            String activeAddress = deviceAddress;
            int connectionType = deviceController.getConnectionType(activeAddress);
            ignoreUnstableCheck.setEnabled(connectionType == 2);
        }else if(scannerType == 29){
            // Type 29 keeps the unit rows but not ignore-unstable.
            rfid_settings2.removePreference(ignoreUnstableCheck);
        }
        // Credential format, contactless config and keyboard mode apply only to type 23.
        if(scannerType != 23) {
            tagTypeSettings.removePreference(rs4ContactlessConfigPref);
            prefsCat.removePreference(rs4CsnCredentialFormatPref);
            common_cat.removePreference(keyboardModeCheck);
        }
        // Type 23 in keyboard mode hides its RFID rows and forces bRfidScanner false, so the
        // non-RFID branch below removes the posting, power and tag categories too.
        if (scannerType == 23)
        {
            epcPostPref.setTitle(getString(StringIds.epcPostTitleRs4));
            epcPostPref.setDialogTitle(getString( StringIds.epcPostTitleRs4));
            // Same rule as the EPC post handler: the credential format is disabled while EPC post
            // equals the off value.
            if (epcPostPref.getValue().equals(getString(StringIds.epcPostOffValue)))
                rs4CsnCredentialFormatPref.setEnabled(false);
            if (deviceSettings.keyboardFlag)
            {
                common_cat.removePreference(rssiPostCheck);
                common_cat.removePreference(constantReadCheck);
                tagTypeSettings.removePreference(rs4ContactlessConfigPref);
                prefsCat.removePreference(rs4CsnCredentialFormatPref);
                bRfidScanner = false;
            }
        }
        else if (scannerType != 5 && scannerType != 7 && scannerType != 19 && scannerType != 31)
        {
            // Type 37 re-adds the PAC and preferred data type rows and hides the scanfob mode row.
            if (scannerType == 37)
            {
                epcPostPref.setTitle(getString(StringIds.epcPostTitleNf4));
                epcPostPref.setDialogTitle(getString(StringIds.epcPostTitleNf4));
                prefsCat.addPreference(pacsNf4Pref);
                prefsCat.addPreference(preferredEpcCsnPostPref);
                tagTypeSettings.removePreference(scanfobModeAlt);
                // Shows the same CSN summary text updatePrefSummary builds, e.g. bit count 26 with
                // the side box checked gives "CSN bit count enabled. Bit count: 26 PAC Format:
                // on".
                if( idBitCountSeek.getValue() > 0 && csnCredentialScreen != null) {
                    csnCredentialScreen.setSummary(new StringBuilder().append("CSN bit count enabled. Bit count: ").append(idBitCountSeek.getValue()).append(" PAC Format: ").append(idBitCountSideCheck.isChecked() ? "on" : "off").toString());
                }
            }
        }
        else
        {
            // Types 5, 7, 19 and 31 get the generic EPC post title.
            epcPostPref.setTitle(getString(StringIds.epcPostTitleGeneric));
            epcPostPref.setDialogTitle(getString(StringIds.epcPostTitleGeneric));
        }
        // Every type other than 37 loses the NF4 rows, including the search tag delay and AFI
        // write.
        if (scannerType != 37)
        {
            common_cat.removePreference(showTechInfoCheck);
            if( csnCredentialScreen != null )
                prefsCat.removePreference(csnCredentialScreen);
            prefsCat.removePreference(idBitCountSeek);
            prefsCat.removePreference(idBitCountSideCheck);
            prefsCat.removePreference(nf4FacCheck);
            tagTypeSettings.removePreference(nf4ContactlessConfigPref);
            rfidScan_cat.removePreference(nf4DelaySeek);
            additionalSettings.removePreference(writeAfiPref);
        }
        // The auto-off list is kept only for types 6, 7, 22, 26 and 16, the types
        // initPrefWithInitialValues prepares it for.
        if( scannerType != 6 && scannerType != 7 && scannerType != 22 && scannerType != 26 && scannerType != 16 )
        {
            common_cat.removePreference(autoOffTimePref);
        }
        // The RFID/barcode list is kept only for type 17, though the save path also reads it for
        // type 18.
        if( scannerType != 17)
            common_cat.removePreference(rfidOrBarcodePref);
        // Antenna selection, antenna posting and the watchdog exist only for type 38.
        if( scannerType != 38 )
        {
            rootSettings.removePreference(antenna_cat);
            prefsCat.removePreference(antennaPostPref);
            common_cat.removePreference(watchDogSeek);
        }
        // RFID branch: it strips every posting row and disables writing and locking, then each
        // name branch below adds back or enables what that scanner supports.
        if (bRfidScanner && scannerType != 106) {
            // The BLE block delay stays only in dual mode.
            if (!dualMode)
            {
                rfidScan_cat.removePreference(delayBleBlockSeek);
            }
            // initReaderPower configures the power seek bar and reports whether this type has a
            // power setting; without one the power category is removed.
            boolean powerLineEnabled = initReaderPower(scannerType, scanSettings.timeoutSeconds);
            if (!powerLineEnabled)
                rootSettings.removePreference(powerCat);
            prefsCat.removePreference(tagTypePref);
            prefsCat.removePreference(epcPostPref);
            prefsCat.removePreference(tidPostPref);
            prefsCat.removePreference(utidoPostPref);
            prefsCat.removePreference(userDataPostPref);
            prefsCat.removePreference(userDataSizePref);
            prefsCat.removePreference(userDataSizeText);
            prefsCat.removePreference(separatorPref);
            prefsCat.removePreference(userDataPagesSeek);
            writeEpcPref.setEnabled(false);
            lockTagPref.setEnabled(false);
            additionalSettings.removePreference(writeNdxPref);
            // A null name takes the else branch below, which disables timing and user data instead
            // of adding rows back.
            if (scannerName != null)
            {
                // Fingerprint assignment stays disabled except in the Nf4 branch.
                assignFingerprintPref.setEnabled(false);
                // IP30 names get EPC, TID, user data and separator rows back, lose constant read,
                // and can write EPC.
                if( ScannerHandler.isIp30(scannerName) ) {
                    prefsCat.addPreference(epcPostPref);
                    prefsCat.addPreference(tidPostPref);
                    prefsCat.addPreference(userDataPostPref);
                    prefsCat.addPreference(userDataSizeText);
                    prefsCat.addPreference(separatorPref);
                    common_cat.removePreference(constantReadCheck);
                    writeEpcPref.setEnabled(true);
                } else if ( ScannerHandler.isUhfScanner(scannerName) ) {
                    // UHF names also reset UTID posting to the first data mode, enable the timing
                    // seek bars and tag writing and locking, but disable NDEF writing.
                    prefsCat.addPreference(epcPostPref);
                    prefsCat.addPreference(tidPostPref);
                    prefsCat.addPreference(userDataPostPref);
                    prefsCat.addPreference(userDataSizeText);
                    prefsCat.addPreference(separatorPref);
                    tagTypeSettings.removePreference(scanfobModeAlt);
                    utidoPostPref.setValue(ScannerConstants.dataModes[0]);
                    intervalTimeSeek.setEnabled(true);
                    scanningTimeSeek.setEnabled(true);
                    userDataSizeText.setEnabled(true);
                    writeEpcPref.setEnabled(true);
                    lockTagPref.setEnabled(true);
                    writeNdefPref.setEnabled(false);
                } else if( ScannerHandler.isScanfobHf(scannerName) ||
                        ScannerHandler.isVWand( scannerName ) ) {
                    // HF scanfob and VWand names force TID and UTID posting to the first data mode
                    // and remove the lock and write EPC rows entirely.
                    prefsCat.addPreference(epcPostPref);
                    prefsCat.addPreference(userDataPostPref);
                    prefsCat.addPreference(userDataSizeText);
                    prefsCat.addPreference(separatorPref);
                    tidPostPref.setValue(ScannerConstants.dataModes[0]);
                    utidoPostPref.setValue(ScannerConstants.dataModes[0]);
                    intervalTimeSeek.setEnabled(true);
                    scanningTimeSeek.setEnabled(true);
                    userDataSizeText.setEnabled(true);
                    additionalSettings.removePreference(lockTagPref);
                    additionalSettings.removePreference(writeEpcPref);
                } else if( ScannerHandler.isRs4(scannerName) ) {
                    // Rs4 names mirror the HF rows but keep the lock row, enabled.
                    prefsCat.addPreference(epcPostPref);
                    prefsCat.addPreference(userDataPostPref);
                    prefsCat.addPreference(userDataSizeText);
                    prefsCat.addPreference(separatorPref);
                    tidPostPref.setValue(ScannerConstants.dataModes[0]);
                    utidoPostPref.setValue(ScannerConstants.dataModes[0]);
                    intervalTimeSeek.setEnabled(true);
                    scanningTimeSeek.setEnabled(true);
                    userDataSizeText.setEnabled(true);
                    lockTagPref.setEnabled(true);
                } else if( ScannerHandler.is1153(scannerName) ||
                        ScannerHandler.is1128(scannerName) ) {
                    // 1153 and 1128 names get all posting rows back and lose the timing and tag
                    // type categories.
                    prefsCat.addPreference(epcPostPref);
                    prefsCat.addPreference(tidPostPref);
                    prefsCat.addPreference(utidoPostPref);
                    prefsCat.addPreference(userDataPostPref);
                    prefsCat.addPreference(userDataSizeText);
                    prefsCat.addPreference(separatorPref);
                    rootSettings.removePreference(rfidScan_cat);
                    rootSettings.removePreference(tagTypeSettings);
                } else if ( ScannerHandler.is1862(scannerName) ) {
                    // 1862 names get EPC, user data and separator rows back and can write EPC.
                    prefsCat.addPreference(epcPostPref);
                    prefsCat.addPreference(userDataPostPref);
                    prefsCat.addPreference(userDataSizeText);
                    prefsCat.addPreference(separatorPref);
                    writeEpcPref.setEnabled(true);
                } else if( ScannerHandler.isNf2(scannerName) ) {
                    // Nf2 names lose the tag type category and can write user data and NDEF.
                    rootSettings.removePreference(tagTypeSettings);
                    prefsCat.addPreference(epcPostPref);
                    prefsCat.addPreference(userDataPostPref);
                    prefsCat.addPreference(userDataSizeText);
                    prefsCat.addPreference(separatorPref);
                    writeUserDataPref.setEnabled(true);
                    writeNdefPref.setEnabled(true);
                } else if( ScannerHandler.isNf4(scannerName) ) {
                    // Nf4 names get EPC and user data rows back without the separator, and are the
                    // only branch that enables fingerprint assignment.
                    prefsCat.addPreference(epcPostPref);
                    prefsCat.addPreference(userDataPostPref);
                    prefsCat.addPreference(userDataSizeText);
                    assignFingerprintPref.setEnabled(true);
                    writeUserDataPref.setEnabled(true);
                    writeNdefPref.setEnabled(true);
                } else if( ScannerHandler.isEuaQid(scannerName)
                        || ScannerHandler.isEua(scannerName)
                        || ScannerHandler.isEub4(scannerName) ) {
                    // EUA names enable timing, user data size and EPC writing, and lose the tag
                    // type category.
                    prefsCat.addPreference(epcPostPref);
                    prefsCat.addPreference(userDataPostPref);
                    prefsCat.addPreference(userDataSizeText);
                    prefsCat.addPreference(separatorPref);
                    intervalTimeSeek.setEnabled(true);
                    scanningTimeSeek.setEnabled(true);
                    userDataSizeText.setEnabled(true);
                    writeEpcPref.setEnabled(true);
                    rootSettings.removePreference(tagTypeSettings);
                } else if ( ScannerHandler.isRsa(scannerName) ||
                        ScannerHandler.isU5106(scannerName) ||
                        ScannerHandler.isU5109(scannerName) ) {
                    // These names keep only EPC posting in the posting category and lose timing,
                    // tag type and additional categories; RSA also loses power.
                    AppLog.LOG.print("SettingsFragment.addPreference isDeviceCfRu5103 epcOrCsnPref\n");
                    prefsCat.addPreference(epcPostPref);
                    rootSettings.removePreference(rfidScan_cat);
                    rootSettings.removePreference(tagTypeSettings);
                    rootSettings.removePreference(additionalSettings);
                    common_cat.removePreference(constantReadCheck);
                    if (ScannerHandler.isRsa(scannerName))
                        rootSettings.removePreference(powerCat);
                }else if( ScannerHandler.isDX(scannerName) ){
                    // DX names reuse the scanfob mode list as the DX tag type selector with its
                    // own entries, and use their own separator choices.
                    scanfobModePref.setTitle("DX1 tag type");
                    scanfobModePref.setDialogTitle("DX1 tag type");
                    scanfobModePref.setEntries(ScannerConstants.hdxTagTypes);
                    scanfobModePref.setEntryValues(ScannerConstants.hdxTagTypes);
                    separatorPref.setEntries(ScannerConstants.separatorModes);
                    separatorPref.setEntryValues(ScannerConstants.separatorModes);
                    rootSettings.removePreference(streamMon_cat);
                    rootSettings.removePreference(rfidScan_cat);
                    common_cat.removePreference(constantReadCheck);
                    additionalSettings.removePreference(writeEpcPref);
                    additionalSettings.removePreference(writeNdefPref);
                    additionalSettings.removePreference(lockTagPref);
                    prefsCat.removePreference(byteOrderPref);
                    prefsCat.addPreference(epcPostPref);
                    epcPostPref.setTitle(getString( StringIds.epcPostTitleDx1));
                    epcPostPref.setDialogTitle(getString( StringIds.epcPostTitleDx1));
                    // Shows the rows for the current DX1 tag type; setUserDataPagesValue then
                    // loads the page count from userDataSize.
                    updateDx1TagType();
                    setUserDataPagesValue(scanSettings.userDataSize);
                } else {
                    // Other names keep the stripped rows and only retitle TID posting.
                    tidPostPref.setTitle(getString(StringIds.tidPostTitle));
                }
            } else {
                intervalTimeSeek.setEnabled(false);
                scanningTimeSeek.setEnabled(false);
                userDataPostPref.setEnabled(false);
                userDataSizeText.setEnabled(false);
                tidPostPref.setTitle(getString(StringIds.tidPostTitle));
            }
        } else {
            // Non-RFID types, and type 106, lose the posting, power, tag and additional categories
            // whole; the removals that follow only change the contents of the detached posting
            // category.
            rootSettings.removePreference(prefsCat);
            rootSettings.removePreference(powerCat);
            rootSettings.removePreference(tagTypeSettings);
            rootSettings.removePreference(additionalSettings);
            if (ScannerHandler.isDX(scannerName))
            {
                prefsCat.removePreference(userDataSizeText);
            } else {
                prefsCat.removePreference(userDataSizePref);
            }
            // Timing is dropped outside dual mode; in dual mode only the scanning and interval
            // rows go.
            if (!dualMode)
                rootSettings.removePreference(rfidScan_cat);
            else
            {
                rfidScan_cat.removePreference(scanningTimeSeek);
                rfidScan_cat.removePreference(intervalTimeSeek);
            }
        }
    }

    /**
     * Converts a stored size to a plain byte count: "2K" or "2k" gives 2048, "64" gives 64. Text
     * that does not parse, including an empty string, falls back to 64; the product with 1024 is
     * not range-checked.
     */
    String updateUserDataSize(String sSize )
    {
        ScannerHandler.log.printf("SettingsFragment.updateUserDataSize: %s\n", sSize);
        int multiplier = 1;
        String sNumber;
        boolean lastIsK = sSize.endsWith("K") || sSize.endsWith("k");
        if (!lastIsK) {
            sNumber = sSize;
        } else {
            sNumber = sSize.substring(0, sSize.length()-1);
            multiplier = 1024;
        }
        int iDigitsSize = 64;
        try {
            iDigitsSize = Integer.parseInt(sNumber) * multiplier;
        } catch (NumberFormatException nfe) {  }
        String sBytes = String.valueOf(iDigitsSize);
        ScannerHandler.log.printf("SettingsFragment.updateUserDataSize: %s -> %s bytes\n", sSize, sBytes);
        return  sBytes;
    }

    /**
     * Maps a start or action byte list entry back to its code, ignoring case, as the inverse of
     * getCharName; an unmatched name gives 0, the same code as the none entry.
     */
    int getCharCode(String val)
    {
        int charForCode;
        if (val.equalsIgnoreCase(getString(StringIds.charCodeNone)))
            charForCode = 0;
        else if (val.equalsIgnoreCase(getString(StringIds.charCode2)))
            charForCode = 0x02;
        else if (val.equalsIgnoreCase(getString(StringIds.charCode3)))
            charForCode = 0x03;
        else if (val.equalsIgnoreCase(getString(StringIds.charCode10)))
            charForCode = 0x0a;    //'\n';
        else if (val.equalsIgnoreCase(getString(StringIds.charCode13)))
            charForCode = 0x0d;    //'\r';
        else if (val.equalsIgnoreCase(getString(StringIds.charCode36)))
            charForCode = 36;
        else
            charForCode = 0;
        return  charForCode;
    }

    /**
     * Maps a byte code to its list entry, e.g. 0x0a to the charCode10 string; any code without a
     * case shows the none entry.
     */
    String getCharName( int startFlag )
    {
        String str;
        switch (startFlag)
        {
            case	0x0d:
                str = getString(StringIds.charCode13);
                break;
            case	0x0a:
                str = getString(StringIds.charCode10);
                break;
            case	0x03:
                str = getString( StringIds.charCode3 );
                break;
            case	0x02:
                str = getString(StringIds.charCode2);
                break;
            case	36:
                str = getString(StringIds.charCode36);
                break;
            default:
                str = getString(StringIds.charCodeNone);
                break;
        }
        return	str;
    }

    /**
     * true compares against the stored settings and saves only changes; false, used after
     * sub-screens and DX tag type changes, always saves and pushes.
     */
    public void clickSetupScanner( boolean bFromUser )
    {
        AppLog.LOG.print("SettingsFragment.clickSetupScanner\n");
        savePreferencesToDeviceDB( bFromUser );
    }

    /**
     * Only logs and obtains the PurchaseManager instance; nothing is purchased here.
     */
    public void clickPurchaseScanner()
    {
        AppLog.LOG.printf("SettingsFragment.clickPurchaseScanner: %s\n", deviceName);
        PurchaseManager.getInstance();
    }

    /**
     * Reads every control, including ones removed from the screen, since the fields still hold
     * them, maps type-specific rows onto shared stored fields, and saves when bCheckChanges is
     * false or any value differs. A save persists to the database, updates the registry, notifies
     * the activity and pushes to a connected scanner; group propagation follows in either case.
     */
    public void savePreferencesToDeviceDB( boolean bCheckChanges )
    {
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB. bCheckChanges=%B\n",  bCheckChanges);
        // Defaults before the type-specific remapping below.
        String tagType = tagTypePref.getValue();
        boolean enableBeep = beepCheck.isChecked();
        String tidPost = tidPostPref.getValue();
        boolean batchMode = batchModeCheck.isChecked();
        // Type 29 stores unit type in modeText, round-down enable in autoFlag, round-down value in
        // separator and show-unit-type in sendAck; type 39 stores ignore-unstable in sendAck; type
        // 0, Db9 and Dex store the BlueSnap type in modeText.
        if(scannerType == 29 ) {
            tagType = unitTypePref.getValue();
            enableBeep = roundDownEnableCheck.isChecked();
            tidPost = roundDownValuePref.getValue();
            batchMode = showUnitTypeCheck.isChecked();
        } else if (scannerType == 39) {
            batchMode = ignoreUnstableCheck.isChecked();
        } else if (scannerType == 0 || ScannerHandler.isDb9(deviceName) || ScannerHandler.isDex(deviceName)) {
            tagType = bluesnapTypePref.getValue();
        }
        // Guards the equals comparison below, which calls methods on these strings.
        if (tagType == null)
            tagType = "";
        String epcPost = epcPostPref.getValue();
        String pcPost = pcPostPref.getValue();
        String crcPost = crcPostPref.getValue();
        String byteOderPost = byteOrderPref.getValue();
        String utidoPost = utidoPostPref.getValue();
        String userDataPost = userDataPostPref.getValue();
        String userDataSize = userDataSizeText.getText();
        // Type 32 stores the page count as a plain number string, e.g. "4", which
        // setUserDataPagesValue reads back.
        if( scannerType == 32 )
            userDataSize = String.valueOf(userDataPagesSeek.getValue());
        String delimType = separatorPref.getValue();
        String rs4CredentialFormat = rs4CsnCredentialFormatPref.getValue();
        String scanfobMode = scanfobModePref.getValue();
        boolean rawModeFlag = rawModeCheck.isChecked();
        boolean rssiPostFlag = rssiPostCheck.isChecked();
        boolean constantRead = constantReadCheck.isChecked();
        boolean showTechInfo = showTechInfoCheck.isChecked();
        boolean keyboardMode = keyboardModeCheck.isChecked();
        int scanningTime = scanningTimeSeek.getValue();
        int intervalTime = intervalTimeSeek.getValue();
        int delayBleBlock = delayBleBlockSeek.getValue();
        // The seek bar value carries the display offsets that initReaderPower added.
        int readerPower = readerPowerSeek.getCurrentValue();
        int streamMonitorSeek_time = streamMonitorSeek.getValue();
        int packetByTimerTime = packetByTimerSeek.getValue();
        int watchDogTime = watchDogSeek.getValue();
        int idBitCount = idBitCountSeek.getValue();
        boolean fac_post = nf4FacCheck.isChecked();
        boolean id_bit_count_side = idBitCountSideCheck.isChecked();
        int nf4_search_delay = nf4DelaySeek.getValue();
        // Undo the display offsets: types 17 and 18 subtract 10 (seek 25 stores 15), and types 20,
        // 24 and 38 subtract 1. Types 17 and 18 also take sendAck from the RFID/barcode list.
        if( scannerType == 17 || scannerType == 18) {
            readerPower -= 10;
            if( rfidOrBarcodePref.getValue().equals(getResources().getStringArray(LayoutIds.rfidOrBarcodeModes)[0]))
            {
                batchMode = false;
            } else {
                batchMode = true;
            }
        } else if(scannerType == 20 || scannerType == 24 || scannerType == 38 ) {
            readerPower -= 1;
        }
        // Entries become byte codes; an unknown entry gives 0.
        int startFlag = getCharCode(startFlagPref.getValue());
        int actionFlag = getCharCode(actionBytePref.getValue());
        boolean autoclearBatch = autoclearBatchCheck.isChecked();
        boolean setupVibration = setupTimeCheck.isChecked();
        // Turns the list text into minutes: "10 min" becomes "10", then 600 seconds.
        String iAutoOffTime_str = autoOffTimePref.getValue().replace(" ", "").replace("min", "");
        // "Never", entry 6 of autoOffTimes and "AlwaysOn" all become 0; anything still not numeric
        // also leaves 0.
        iAutoOffTime_str = iAutoOffTime_str.replace("Never", "0").replace(getResources().getStringArray(LayoutIds.autoOffTimes)[6], "0").replace("AlwaysOn", "0");
        int iAutoOffTime = 0;
        try {
            iAutoOffTime = Integer.parseInt( iAutoOffTime_str );
        } catch(NumberFormatException nfe) {  }
        iAutoOffTime *= 60;
        String tmp = fixedDigitsText.getText();
        // An empty field counts as 0; non-numeric text would make Integer.valueOf throw.
        if( tmp.length() == 0) tmp = "0";
        Integer fixedNumberDigits = Integer.valueOf(tmp);
        // Rebuilds the antenna mask, e.g. antennas 0 and 2 checked give 5.
        int antennaFlag = 0;
        if( antenna0Check.isChecked() ) antennaFlag += 0x01;
        if( antenna1Check.isChecked() ) antennaFlag += 0x02;
        if( antenna2Check.isChecked() ) antennaFlag += 0x04;
        if( antenna3Check.isChecked() ) antennaFlag += 0x08;
        // Entry 1 gives 1, entry 2 gives 2, anything else 0; this is the index
        // initPrefWithInitialValues uses for scanMode.
        int antennaPostType = 0;
        if( antennaPostPref.getValue().equals(getResources().getStringArray(LayoutIds.antennaPostTypes)[1]) ) {
            antennaPostType = 1;
        } else if ( antennaPostPref.getValue().equals(getResources().getStringArray(LayoutIds.antennaPostTypes)[2]) ) {
            antennaPostType = 2;
        }
        // The busy flag acts as group membership; it is stored and decides propagation at the end.
        boolean bGroup = device.isBusy();
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  tag_type or unit type = %s\n", tagType);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  epc_posting_format = %s\n", epcPost);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  pc_posting_format = %s\n", pcPost);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  crc_posting_format = %s\n", crcPost);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  byte order format = %s\n", byteOderPost);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  tid_posting_format or round enable (DISTO scanner) = %s\n", tidPost);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  utidu_posting_format = %s\n", utidoPost);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  userdata_posting_format = %s\n", userDataPost);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  userdata_size = %s\n", userDataSize);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  rfid_delimiter = %s\n", delimType);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  antenna_post_type = %s\n", antennaPostType);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  rfid_rssi_post = %b\n", rssiPostFlag);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  rfid_constant_read = %b\n", constantRead);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  rfid_scanning_time = %d\n", scanningTime);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  rfid_interval_time = %d\n", intervalTime);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  delay_ble_block = %d\n", delayBleBlock);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  rfid_reader_power = %d\n", readerPower);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  bRawMode = %b\n", rawModeFlag);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  bBeep (or round enable DISTO scanner)= %b\n", enableBeep);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  StartByte = %d\n", startFlag);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  ActionByte = %d\n", actionFlag);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  scanfob mode = %s\n", scanfobMode);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  batch_mode or show_unit_type = %B\n", batchMode);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  autoclear_batch = %B\n", autoclearBatch);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  setup_time = %B\n", setupVibration);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  stream_monitor_time = %d\n", streamMonitorSeek_time);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  packet_by_timer = %d\n", packetByTimerTime);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  iAutoOffTime = %d\n", iAutoOffTime);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  rs4CredentialFormat = %s\n", rs4CredentialFormat);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  FixedNumberDigits = %s\n", fixedNumberDigits);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  watch_dog_timer = %d\n", watchDogTime);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  id_bit_count = %d\n", idBitCount);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  nf4_fac_post = %b\n", fac_post);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  bGroup = %b\n", bGroup);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  id_bit_count_side = %b\n", id_bit_count_side);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  show_tech_info = %b\n", showTechInfo);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  keyboard_mode = %b\n", keyboardMode);
        AppLog.LOG.printf("SettingsFragment.savePreferencesToDeviceDB.  nf4_search_delay = %b\n", nf4_search_delay);
        // Stays true once the BLE block delay differed, forcing the save below.
        boolean sendSettings = false;
        // delayBleBlock is not part of the comparison below. A change to the BLE block delay is
        // therefore applied here and forces the save through sendSettings.
        if (delayBleBlock != deviceSettings.delayBleBlock) {
            deviceSettings.delayBleBlock = delayBleBlock;
            sendSettings = true;
        }
        // Each comparison has a matching assignment below, so a new setting needs both or its
        // changes go unnoticed. A null credential format is neither compared nor stored, keeping
        // the old value.
        if (!bCheckChanges ||
                !tagType.equals(deviceSettings.modeText) ||
                !epcPost.equals(deviceSettings.epcPostingFormat) ||
                !pcPost.equals(deviceSettings.pcPostingFormat) ||
                !crcPost.equals(deviceSettings.crcPostingFormat) ||
                !tidPost.equals(deviceSettings.separator) ||
                !utidoPost.equals(deviceSettings.utidPostingFormat) ||
                !userDataPost.equals(deviceSettings.userDataPostingFormat) ||
                !userDataSize.equals(deviceSettings.userDataSize) ||
                !delimType.equals(deviceSettings.delimiter) ||
                rssiPostFlag != deviceSettings.rssiPost ||
                constantRead != deviceSettings.constantRead ||
                scanningTime != deviceSettings.startFlagType ||
                intervalTime != deviceSettings.stopFlagType ||
                readerPower != deviceSettings.timeoutSeconds ||
                rawModeFlag != deviceSettings.rawModeFlag ||
                enableBeep != deviceSettings.autoFlag ||
                !scanfobMode.equals(deviceSettings.startFlag) ||
                startFlag != deviceSettings.startByte ||
                actionFlag != deviceSettings.actionByte ||
                batchMode != deviceSettings.sendAck ||
                autoclearBatch != deviceSettings.autoClearBatch ||
                setupVibration != deviceSettings.setupTime ||
                streamMonitorSeek_time != deviceSettings.delayMs ||
                packetByTimerTime != deviceSettings.packetTimerMs ||
                iAutoOffTime != deviceSettings.maxLength ||
                !byteOderPost.equals(deviceSettings.byteOrderFormat) ||
                (rs4CredentialFormat != null && !rs4CredentialFormat.equals(deviceSettings.rs4CredentialFormat)) ||
                fixedNumberDigits != deviceSettings.fixedNumberDigits ||
                antennaFlag != deviceSettings.scanCount ||
                deviceSettings.scanMode != antennaPostType ||
                watchDogTime != deviceSettings.watchDogTimer ||
                idBitCount != deviceSettings.idBitCount ||
                fac_post != deviceSettings.nf4FacPost ||
                id_bit_count_side != deviceSettings.idBitCountSide ||
                showTechInfo != deviceSettings.showTechInfo ||
                keyboardMode != deviceSettings.keyboardFlag ||
                bGroup != deviceSettings.group ||
                nf4_search_delay != deviceSettings.maxDelay ||
                sendSettings) {
            // Writes into the same settings object that the registry receives below, so the next
            // comparison runs against these values.
            deviceSettings.modeText = tagType;
            deviceSettings.epcPostingFormat = epcPost;
            deviceSettings.pcPostingFormat = pcPost;
            deviceSettings.crcPostingFormat = crcPost;
            deviceSettings.separator = tidPost;
            deviceSettings.utidPostingFormat = utidoPost;
            deviceSettings.userDataPostingFormat = userDataPost;
            deviceSettings.userDataSize = userDataSize;
            deviceSettings.delimiter = delimType;
            deviceSettings.rssiPost = rssiPostFlag;
            deviceSettings.constantRead = constantRead;
            deviceSettings.startFlagType = scanningTime;
            deviceSettings.stopFlagType = intervalTime;
            deviceSettings.timeoutSeconds = readerPower;
            deviceSettings.startFlag = scanfobMode;
            deviceSettings.rawModeFlag = rawModeFlag;
            deviceSettings.autoFlag = enableBeep;
            deviceSettings.startByte = startFlag;
            deviceSettings.actionByte = actionFlag;
            deviceSettings.sendAck = batchMode;
            deviceSettings.autoClearBatch = autoclearBatch;
            deviceSettings.setupTime = setupVibration;
            deviceSettings.delayMs = streamMonitorSeek_time;
            deviceSettings.packetTimerMs = packetByTimerTime;
            deviceSettings.maxLength = iAutoOffTime;
            deviceSettings.byteOrderFormat = byteOderPost;
            if (rs4CredentialFormat != null)
                deviceSettings.rs4CredentialFormat = rs4CredentialFormat;
            deviceSettings.fixedNumberDigits = fixedNumberDigits;
            deviceSettings.scanCount = antennaFlag;
            deviceSettings.scanMode = antennaPostType;
            deviceSettings.watchDogTimer = watchDogTime;
            deviceSettings.idBitCount = idBitCount;
            deviceSettings.nf4FacPost = fac_post;
            deviceSettings.idBitCountSide = id_bit_count_side;
            deviceSettings.group = bGroup;
            deviceSettings.showTechInfo = showTechInfo;
            deviceSettings.keyboardFlag = keyboardMode;
            deviceSettings.maxDelay = nf4_search_delay;
            // Persisted first, then the registry and activity are told; the scanner is updated
            // only when connected (state 3).
            DeviceDatabaseFactory.getInstance().saveSettings(device, deviceSettings);
            AppLog.LOG.print("Before update scanner params1\n");
            deviceRegistry.setScanSettings(deviceAddress, deviceSettings);
            ((DeviceSettingsActivity) getActivity()).onSettingsSaved(deviceAddress, bCheckChanges);
            if ( device.getState() == 3 )
                bluetoothHandler.updateScannerSettings(deviceAddress);
        } else {
            // The activity hears no change, though group propagation below still runs.
            AppLog.LOG.print("SettingsFragment.savePreferencesToDeviceDB.  SETTINGS NOT CHANGED\n");
            ((DeviceSettingsActivity) getActivity()).onSettingsNotChanged();
        }
        // Copies this device's stored settings from the controller to every other busy device of
        // the same resolved type.
        if( bGroup ) {
            AppLog.LOG.printf("SettingsFragment.GROUP [%s]\n", deviceAddress);
            updateActiveGroupDevices();
            // Read once before the loop and given unchanged to each target device.
            ScanSettings2 scanerSettings2 = deviceController.getScannerSettings(deviceAddress);
            for (int i = 0; i < activeDevices.size(); i++) {
                SioDevice groupDevice = (SioDevice) activeDevices.get(i);
                if(groupDevice != null && !groupDevice.getAddress().equals(deviceAddress)) {
                    String str_adress = groupDevice.getAddress();
                    if (  groupDevice.isBusy() ) {
                        AppLog.LOG.printf("SettingsFragment.GROUP.setScannerSettings: [%s -> %s]\n", deviceAddress, str_adress);
                        deviceController.saveScannerSettings(groupDevice.getAddress(), scanerSettings2);
                    }
                }
            }
        }
    }

    /**
     * Fills activeDevices with registry devices of the same resolved scanner type as this one,
     * always keeping this device. Each entry is resolved with its own dual-mode flag.
     */
    void updateActiveGroupDevices()
    {
        activeDevices = new DeviceList();
        deviceRegistry.copyActiveDevices(activeDevices);
        // Walks backwards so removing an entry does not shift the ones still to be checked.
        for (int i = activeDevices.size() - 1; i >= 0; i--) {
            SioDevice groupDevice = (SioDevice) activeDevices.get(i);
            String scannerName = groupDevice.getName();
            boolean groupDualMode = false;
            if (groupDevice.getDeviceType() == 2) {
                groupDualMode = true;
            }
            // This device is always kept; others must resolve to the same type, using this
            // device's scanner code.
            if (scannerType != ScannerHandler.resolveScannerType(scannerName, groupDualMode, device.getScannerCode()) && !deviceAddress.equals(groupDevice.getAddress()))
                activeDevices.remove(groupDevice);
        }
        AppLog.LOG.printf("ActiveGroupDevicesList[type: %d]: %d \n", scannerType, activeDevices.size());
    }

    /**
     * Shows the same-type devices with this one marked, in a non-cancelable dialog closed only by
     * OK, which clears the adapter and recolors the menu.
     */
    private void showGloballyDialog()
    {
        AppLog.LOG.print("showGloballyDialog\n");
        updateActiveGroupDevices();
        ListView devicesListView = new ListView(getActivity());
        // The adapter is kept in the field so onItemChecked can refresh it while the dialog is
        // open.
        devicesListView.setAdapter(settingsAdapter = new SelectableDeviceAdapter(getActivity(), activeDevices, deviceAddress));
        ((SelectableDeviceAdapter)settingsAdapter).setListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        String alertTitle = String.format( "Device Type settings\nType: %s", ScannerHandler.getScannerTypeName(scannerType));
        AppLog.LOG.print("showGloballyDialog\n" + alertTitle );
        builder.setTitle( alertTitle );
        builder.setMessage("   ");
        builder.setView(devicesListView);
        AlertDialog betaDialog = builder.create();
        betaDialog.setCanceledOnTouchOutside(false);
        betaDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (p, s) -> dialogInterface_onClick(p, s));
        betaDialog.show();
    }

    /**
     * Clearing the adapter first makes later onItemChecked calls do nothing.
     */
    private void dialogInterface_onClick(DialogInterface dialog, int which)
    {
        settingsAdapter = null;
        dialog.dismiss();
        updateGroupSettings( deviceAddress );
    }

    @Override
    public void onItemChecked(String address, boolean isSelected) {
        ArrayAdapter adapter = settingsAdapter;
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Captures the new checkbox state for the No path, and warns about disconnecting only when
     * connected (state 3).
     */
    public void showDirectModeDialog()
    {
        directModeInProgress = true;
        boolean checkedFlag = keyboardModeCheck.isChecked();
        String disconnectText = device.getState() == 3 ? "The device will be disconnected. ":"";
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setTitle("Direct mode");
        builder.setMessage(String.format("%sYou have to toggle the switch on the device.\nAre you sure you want to do this?", disconnectText));
        builder.setPositiveButton(android.R.string.yes, (p, s) -> dialogInterface_onClickYes(p, s));
        builder.setNegativeButton(android.R.string.no, (p, s) -> dialogInterface_onClickNo(p, s, checkedFlag));
        // Cancelling counts as No, so the checkbox is reverted either way.
        builder.setOnCancelListener(p -> dialogInterface_onClickNo(p, 0, checkedFlag));
        builder.show();
    }

    /**
     * Yes keeps the new checkbox value and disconnects a connected device.
     */
    private void dialogInterface_onClickYes(DialogInterface dialogInterface, int i) {
        if ( device.getState() == 3 )
            deviceController.disconnect(deviceAddress );
        directModeInProgress = false;
    }

    private void dialogInterface_onClickNo(DialogInterface dialogInterface, int i, boolean bCheckedFlag) {
        // Restores the value from before the user's click by inverting the captured new state.
        keyboardModeCheck.setChecked(!bCheckedFlag);
        directModeInProgress = false;
    }

    /**
     * Cancelling with back calls neither button, so the box stays checked as the user left it.
     */
    public void showRawModeDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setTitle("Raw mode");
        builder.setMessage(getString(StringIds.rawModeWarning));
        builder.setPositiveButton(android.R.string.yes, (p, s) -> dialogInterface_onClickYes_1(p, s));
        builder.setNegativeButton(android.R.string.no, (p, s) -> dialogInterface_onClickNo_1(p, s));
        builder.show();
    }

    /**
     * The box is already checked on this path, so this changes nothing.
     */
    private void dialogInterface_onClickYes_1(DialogInterface dialogInterface, int i) {
        rawModeCheck.setChecked(true);
    }

    private void dialogInterface_onClickNo_1(DialogInterface dialogInterface, int i) {
        rawModeCheck.setChecked(false);
    }

    /**
     * Returning true marks the click as handled.
     */
    private boolean clickPacsNf4(Preference p)
    {
        startPacSettings();
        return	true;
    }

    private boolean clickCsnPreferredEpcPost(Preference p)
    {
        startPreferredDataType();
        return	true;
    }

    /**
     * Wraps each item title in a color span over its whole length; does nothing until the menu
     * exists.
     */
    void setMenuColor(int color)
    {
        if( optionsMenu != null) {
            for (int i = 0; i < optionsMenu.size(); i++) {
                MenuItem mi = optionsMenu.getItem(i);
                SpannableString spanString = new SpannableString(optionsMenu.getItem(i).getTitle().toString());
                spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), 0);
                mi.setTitle(spanString);
            }
        }
    }

    /**
     * The address is only logged; the menu color follows the device's current busy flag.
     */
    private void updateGroupSettings( String address )
    {
        if (device != null ) {
            boolean bGroup = device.isBusy();
            AppLog.LOG.printf("updateGroupSettings: %s [%B]\n", address, bGroup);
            if ( bGroup )
                setMenuColor( -65536 );
            else
                setMenuColor( -1 );
        }
    }

    /**
     * Builds "name [state]": the name in opaque green (-16711936), the state bracket in an 8 pixel
     * size span, both with flag 33, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
     */
    private void updateActionBarTitle( SioDevice extendedDevice )
    {
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if ( actionBar != null ) {
            String name = String.format("%s", extendedDevice.getName());
            SpannableString nameSpan = new SpannableString(name);
            nameSpan.setSpan(new ForegroundColorSpan(-16711936), 0, nameSpan.length(), 33);
            String state = String.format("[%s]", SioDevice.getStateName(extendedDevice.getState()));
            SpannableStringBuilder stateSpan = new SpannableStringBuilder(state);
            stateSpan.setSpan(new AbsoluteSizeSpan(8), 0, state.length(), 33);
            actionBar.setTitle((Spanned) TextUtils.concat(nameSpan, " ", stateSpan));
        }
    }

    void setUserDataPagesValue( String strActionText )
    {
        // Keeps only digits, e.g. "4 pages" gives 4; text with no digits makes parseInt throw.
        int pages = Integer.parseInt(strActionText.replaceAll("[\\D]", ""));
        // Counts outside 1..17 fall back to 1, e.g. 20 becomes 1.
        if( pages < 1 || pages > 17) pages = 1;
        AppLog.LOG.printf("SettingsFragment.setUserDataPagesValue. %d\n", pages);
        userDataPagesSeek.setValue(pages);
        userDataPagesSeek.setSummary(String.format(getString(StringIds.userDataPagesSummary), pages));
        // Write initial value to preferences
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Commits the count so the seek bar's stored value matches, the same way the other seek
        // bars are seeded.
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt(prefUserDataPages, pages);
        ed.commit();
    }

    private boolean clickRs4ContactlessConfig( Preference p )
    {
        // Ignores clicks within 1000 ms of the last accepted click on any debounced row; returning
        // false leaves the click unhandled.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        startRs4ContactlessConfig( deviceAddress );
        return	true;
    }

    private boolean clickNf4ContactlessConfig( Preference p )
    {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        startNf4ContactlessConfig( deviceAddress );
        return	true;
    }

    private boolean clickMonitorTag( Preference p )
    {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        startMonitorTag();
        return	true;
    }

    /**
     * Support is checked on the passed name, the RS4 note on deviceName; callers pass deviceName,
     * so both agree. RS4 shows a note first and starts locking only on Continue.
     */
    private void lockTag( String name )
    {
        if ( !ScannerHandler.isUhfScanner(name) && !ScannerHandler.isScanfobHf(name) && !ScannerHandler.isRs4(name) ) {
            ToastUtil.show(getActivity().getApplicationContext(), getResources().getString(StringIds.lockTagNotSupported), Toast.LENGTH_LONG);
        } else if ( ScannerHandler.isRs4(deviceName) ) {
            String msg = "idChamp RS4 currently supports only tag lock for Mifare Ultralight chips";
            showLockTagNote ( msg );
        } else {
            startLockTag( deviceName );
        }
    }

    /**
     * Returns false as soon as an enabled HFTAG_ISO14443B or HFTAG_ISO15693 profile entry is found
     * and true when none is enabled; callers show a warning on true.
     */
    private boolean checkForProfiles() {
        ProfileManager	profileManager = ProfileManager.getInstance(getActivity());
        boolean	f = true;
        profileManager.load();
        ArrayList<TagEntry> tagEntries = (ArrayList<TagEntry>) profileManager.profileStore.getTagEntries();
        for (TagEntry tagEntry : tagEntries) {
            // A disabled 14443B entry skips straight to the next entry.
            if (tagEntry.getTagType().equals("HFTAG_ISO14443B")) {
                if (tagEntry.getEnabled() == 1) {
                    f = false;
                    break;
                }
                continue;
            }
            if (tagEntry.getTagType().equals("HFTAG_ISO15693") && tagEntry.getEnabled() == 1) {
                f = false;
                break;
            }
        }
        return	f;
    }

    /**
     * Request 6 makes onActivityResult force a save when the screen returns.
     */
    public void startNf4FacSettings( String address )
    {
        Intent intent = new Intent(getActivity(), NF4FACSettingsActivitySDM.class);
        intent.putExtra("deviceAddress", address);
        startActivityForResult(intent, 6);
    }

    /**
     * Started without a result code, so returning from it triggers no save here.
     */
    public void startRs4ContactlessConfig( String address )
    {
        Intent intent = new Intent(getActivity(), RS4ContactlessConfigSettingsActivitySDM.class);
        intent.putExtra("deviceAddress", address);
        startActivity(intent);
    }

    /**
     * Request 5 forces a save on return, whatever the result.
     */
    public void startNf4ContactlessConfig( String address )
    {
        Intent intent = new Intent(getActivity(), NF4ContactlessConfigSettingsActivitySDM.class);
        intent.putExtra("deviceAddress", address);
        startActivityForResult(intent, 5);
    }

    /**
     * Each code matches a launcher below; -1 is Activity.RESULT_OK. Codes 5, 6 and 52 act whatever
     * the result code, and other codes, such as 56 and 59 from the launchers below, reach only the
     * super call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent paramIntent)
    {
        if (requestCode == 5) {  // NF4 contactless config
            clickSetupScanner( false );
        } else if (requestCode == 6 ) {  // NF4 FAC settings
            clickSetupScanner( false );
        } else if ( requestCode == 45 ) {  // write EPC
            // The tag ID comes back under the bt_message_data extra; it is stored for the device
            // before any command is sent.
            if (resultCode == -1) {
                if (paramIntent != null) {
                    String tagId = paramIntent.getStringExtra("com.garrobex.serialdevicemanager.bt_message_data");
                    if (null != device) {
                        device.setEnabled(true);
                    }
                    DeviceDatabaseFactory.getInstance().saveTagId(device, tagId);
                    AppLog.LOG.printf("SettingsFragment.REQUEST_WRITE_EPC.  TagID = %s\n", tagId);
                    // 1862 names write the ID directly and then clear the stored ID; other names
                    // wait for a tag, beeping according to the enable beep preference, default
                    // false.
                    if ( deviceName != null && ScannerHandler.is1862(deviceName)) {
                        AppLog.LOG.printf("SettingsFragment.REQUEST_WRITE_EPC. DeviceU1862  m_strTagID = %s\n", tagId);
                        String strWarning = getString( StringIds.writeEpcWarning1862 );
                        if (null != bluetoothHandler ) {
                            updateProgressDialog(0, getString(StringIds.writeEpcTitle1862), strWarning);
                            bluetoothHandler.writeId(deviceAddress, tagId);
                            DeviceDatabaseFactory.getInstance().saveTagId(device, "");
                        }
                    }else if (null != bluetoothHandler ) {
                        updateProgressDialog(0, getString(StringIds.writeEpcTitle), getString(StringIds.writeEpcMessage));
                        bluetoothHandler.waitForTag(deviceAddress, true, getPreferenceScreen().getSharedPreferences().getBoolean(prefEnableBeep, false));
                    }
                } else {
                    ToastUtil.show(getActivity().getApplicationContext(), getResources().getString(StringIds.noTagDefined), Toast.LENGTH_SHORT);
                }
            }
        } else if (requestCode == 46) {  // write user data
            // The offset extra defaults to 1 block when absent.
            if (resultCode == -1) {
                if (paramIntent != null) {
                    String userData = paramIntent.getStringExtra("data");
                    int blockNumber = paramIntent.getIntExtra("offset", 1);
                    String strWarning = getString(StringIds.placeTagMessage);
                    if ( deviceName != null && ScannerHandler.is1862(deviceName))
                        strWarning = getString(StringIds.userDataMessage1862);
                    else if ( deviceName != null && ScannerHandler.isNf4(deviceName) )
                        strWarning = getString(StringIds.userDataMessageNf4);
                    if (null != bluetoothHandler) {
                        updateProgressDialog(0, getString(StringIds.writeUserDataTitle), strWarning );
                        bluetoothHandler.writeUserData(deviceAddress , blockNumber, null, userData );
                    }
                } else {
                    ToastUtil.show(getActivity().getApplicationContext(), getResources().getString(StringIds.noDataDefined), Toast.LENGTH_SHORT);
                }
            }
        } else if (requestCode == 49) {  // lock tag
            if (resultCode == -1) {
                if (paramIntent != null) {
                    String payload = paramIntent.getStringExtra("payload");
                    String strWarning = getString(StringIds.placeTagMessage);
                    // Locking needs both a handler and a payload; a missing payload does nothing.
                    if (null != bluetoothHandler && payload != null) {
                        updateProgressDialog(0, getString(StringIds.lockTagTitle), strWarning);
                        bluetoothHandler.lockTag(deviceAddress, payload);
                    }
                } else {
                    ToastUtil.show(getActivity(), getResources().getString(StringIds.noDataDefined), Toast.LENGTH_SHORT);
                }
            }
        } else if (requestCode == 50 ){  // write NDEF
            if (resultCode == -1) {
                if (paramIntent != null) {
                    String strWarning = getString(StringIds.placeTagMessage);
                    String title = getString( StringIds.writeNdefTitle);
                    // The NDEF bytes go to the handler unchanged, with the offset defaulting to 1.
                    byte[] bytesNdefd = paramIntent.getByteArrayExtra("ndefData");
                    int offset = paramIntent.getIntExtra("offset", 1);
                    if ( deviceName != null && ScannerHandler.isRs4(deviceName) )
                        strWarning = getString(StringIds.ndefMessageRs4);
                    else if ( deviceName != null && ScannerHandler.isNf4(deviceName) )
                        strWarning = getString(StringIds.ndefMessageNf4);
                    updateProgressDialog(0, title, strWarning);
                    bluetoothHandler.writeNdef(deviceAddress, offset, null, bytesNdefd );
                }else{
                    ToastUtil.show(getActivity(), "No TAG defined", Toast.LENGTH_SHORT);
                }
            }
        }else if ( requestCode == 52 ){  // monitor tag
            // Refreshes the heartbeat summary from what the monitor screen stored, then forces a
            // save.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            String heartbeatTagString = pref.getString("heartbeat_tag", "");
            heartbeatTagPref.setSummary(heartbeatTagString);
            clickSetupScanner( false );
        }else if (requestCode == 58) {  // write NDX
            if (resultCode == -1) {
                if (paramIntent != null) {
                    String strWarning = getString(StringIds.placeTagMessage);
                    String tagId = paramIntent.getStringExtra("com.garrobex.serialdevicemanager.bt_message_data");
                    // DX names get their own prompt; others get the generic place-tag text.
                    updateProgressDialog(0, "Writing NDX", deviceName != null && ScannerHandler.isDX(deviceName) ? "Put tag in view of DX1" : strWarning);
                    bluetoothHandler.writeNdx(deviceAddress, tagId);
                } else {
                    ToastUtil.show(getActivity(), "No TAG defined", Toast.LENGTH_SHORT);
                }
            }
        }else if (requestCode == 54 ){  // clone ID NDEF
            // Clone ID sends NDEF bytes like code 50, with its own title.
            if (resultCode == -1) {
                if (paramIntent != null) {
                    String strWarning = getString(StringIds.placeTagMessage);
                    String title = getString( StringIds.cloneIdTitle);
                    byte[] bytesNdefd = paramIntent.getByteArrayExtra("ndefData");
                    int offset = paramIntent.getIntExtra("offset", 1);
                    updateProgressDialog(0, title, deviceName != null && ScannerHandler.isRs4(deviceName) ? getString(StringIds.ndefMessageRs4) : strWarning);
                    bluetoothHandler.writeNdef(deviceAddress, offset, null, bytesNdefd );
                }else{
                    ToastUtil.show(getActivity(), "No TAG defined", Toast.LENGTH_SHORT);
                }
            }
        } else if ( requestCode == 55 ) {  // PAC settings
            // After PAC settings, EPC posting is switched to format entry 6 if it is not already,
            // and the user is told about the change.
            if (resultCode == -1) {
                String[] formatArr = getResources().getStringArray(LayoutIds.epcPostFormats);
                if (epcPostPref != null && epcPostPref.getValue() != null && !epcPostPref.getValue().equalsIgnoreCase(formatArr[6])) {
                    epcPostPref.setValue(formatArr[6]);
                    updatePrefSummary( epcPostPref );
                    ((DeviceSettingsActivity)getActivity()).showResultDialog( "CSN/PAC Post format has changed to " + formatArr[6], "Settings Change Notice");
                }
            }
        }
        // Passed to the superclass for every code, handled or not.
        super.onActivityResult(requestCode, resultCode, paramIntent);
    }

    /**
     * Mode 0 writes the tag ID through the write tag screen.
     */
    public void clickWriteTag() {
        runTagCommand(0);
        needsReload = true;
    }

    public void clickWriteUserData()
    {
        runTagCommand(1);
        needsReload = true;
    }

    /**
     * Requires a connected device (state 3). Modes: 0 tag ID, 1 user data, 2 NDEF, 4 NDX, 5 AFI, 6
     * fingerprint; any other mode does nothing.
     */
    void runTagCommand(int mode )
    {
        if (device.getState() == 3 ) {
            switch (mode)
            {
                case    0:
                    if (DeviceCapabilities.supportsWriteTag(deviceName)) {
                        startWriteTag();
                    } else {
                        ToastUtil.show(getActivity().getApplicationContext(), getResources().getString(StringIds.writeTagNotSupported), Toast.LENGTH_SHORT);
                    }
                    break;
                case    1:
                    if (DeviceCapabilities.supportsUserData(deviceName)) {
                        if (ScannerHandler.isNf4(deviceName)) {
                            // For Nf4, when no ISO14443B or ISO15693 profile is enabled, only a
                            // warning is shown.
                            if (checkForProfiles()) {
                                ToastUtil.show(getActivity().getApplicationContext(), getResources().getString(StringIds.userDataProfilesWarning), Toast.LENGTH_SHORT);
                            } else {
                                startWriteUserData();
                            }
                        } else {
                            startWriteUserData();
                        }
                    } else {
                        ToastUtil.show(getActivity().getApplicationContext(), getResources().getString(StringIds.notSupported), Toast.LENGTH_SHORT);
                    }
                    break;
                case    2:
                    if ( DeviceCapabilities.supportsNdef(deviceName) ) {
                        if (ScannerHandler.isNf4(deviceName)) {
                            if (checkForProfiles()) {
                                ToastUtil.show(getActivity().getApplicationContext(), getResources().getString(StringIds.ndefProfilesWarning), Toast.LENGTH_SHORT);
                            } else {
                                startWriteNdef();
                            }
                        } else {
                            startWriteNdef();
                        }
                    } else {
                        ToastUtil.show(getActivity().getApplicationContext(), getResources().getString(StringIds.notSupported), Toast.LENGTH_SHORT);
                    }
                    break;
                case    4:
                    if ( DeviceCapabilities.supportsWriteNdx(deviceName) ) {
                        startWriteNdx();
                    } else {
                        ToastUtil.show(getActivity().getApplicationContext(), "Not supported. Please use DX1", Toast.LENGTH_SHORT);
                    }
                    break;
                case    5:
                    if ( DeviceCapabilities.supportsWriteAfi(deviceName) ) {
                        startWriteAfi();
                    } else {
                        ToastUtil.show(getActivity().getApplicationContext(), "Not supported.\nPlease use NF4 or BB2 reader", Toast.LENGTH_SHORT);
                    }
                    break;
                case    6:
                    assignFingerprint();
                    break;
            }
        } else {
            ToastUtil.show(getActivity().getApplicationContext(), getResources().getString(StringIds.notConnected), Toast.LENGTH_SHORT);
        }
    }

    public void clickWriteAfi()
    {
        runTagCommand(5);
    }

    public void clickWriteNdx()
    {
        runTagCommand(4);
    }

    public void clickWriteNdef()
    {
        runTagCommand(2);
    }

    public void clickAssignFingerprint()
    {
        runTagCommand(6);
    }

    private void startWriteAfi()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setComponent(new ComponentName(getActivity().getPackageName(), WriteAfiActivity.class.getName()));
        intent.putExtra("connected_device_address", deviceAddress);
        intent.putExtra("connected_device_name", deviceName);
        intent.putExtra("connected_device_type", scannerType);
        // Request 59 has no branch in onActivityResult, so the AFI result is not handled here.
        startActivityForResult(intent, 59);
    }

    /**
     * Sends the assign command, then opens a spinner whose cancel sends assignFingerprint with
     * false.
     */
    private void assignFingerprint()
    {
        deviceController.getBluetoothSppHandler().assignFingerprint(deviceAddress, true);
        updateProgressDialog(4, "Note", "Assign fingerprint");
    }

    private void startWriteTag()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setComponent(new ComponentName(getActivity().getPackageName(), WriteTagActivity.class.getName()));
        intent.putExtra("connected_device_address", deviceAddress);
        intent.putExtra("connected_device_name", deviceName);
        intent.putExtra("connected_device_type", scannerType);
        startActivityForResult(intent, 45);
    }

    /**
     * Request 46 returns data and offset for writeUserData.
     */
    private void startWriteUserData()
    {
        Intent intent = new Intent(getActivity(), WriteUserDataActivity.class);
        intent.putExtra("connected_device", deviceName);
        // Type 32 passes the selected DX1 tag type; other types always pass entry 0 of
        // ScannerConstants.mifareTypes.
        if (scannerType == 32 )
            intent.putExtra( "tag_type", scanfobModePref.getValue());
        else
            intent.putExtra("tag_type", ScannerConstants.mifareTypes[0]);
        intent.putExtra( "scanner_type", scannerType);
        startActivityForResult(intent, 46);
    }

    private void startMonitorTag(){
        Intent paramView = new Intent(Intent.ACTION_VIEW);
        paramView.setComponent(new ComponentName(getActivity().getPackageName(), MonitorEPCActivity.class.getName()));
        // The extra key must match what the started activity reads.
        paramView.putExtra("address", deviceAddress);
        startActivityForResult(paramView, 52);
    }

    /**
     * Request 55 may switch EPC posting to the PAC format on return.
     */
    private void startPacSettings()
    {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("adderess", deviceAddress);
        intent.setComponent(new ComponentName(getActivity().getPackageName(), NF4PAcSettingsActivitySDM.class.getName()));
        startActivityForResult(intent, 55);
    }

    /**
     * Request 56 has no branch in onActivityResult.
     */
    private void startPreferredDataType()
    {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setComponent(new ComponentName(getActivity().getPackageName(), NF4PreferedDataTypeActivitySDM.class.getName()));
        startActivityForResult(intent, 56);
    }

    /**
     * Request 50; no extras are passed in.
     */
    private void startWriteNdef()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setComponent(new ComponentName(getActivity().getPackageName(), WriteNDEFActivity.class.getName()));
        startActivityForResult(intent, 50);
    }

    private void startCloneIdNdef() {
        Intent paramView = new Intent(Intent.ACTION_VIEW);
        paramView.putExtra("connected_device_address", deviceAddress);
        paramView.setComponent(new ComponentName(getActivity().getPackageName(), CloneIDNDEFActivity.class.getName()));
        startActivityForResult(paramView, 54);
    }

    /**
     * Request 58 returns the ID sent with writeNdx.
     */
    private void startWriteNdx()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setComponent(new ComponentName(getActivity().getPackageName(), WriteForDX1FDXHDXActivity.class.getName()));
        intent.putExtra("connected_device_address", deviceAddress);
        intent.putExtra("connected_device_name", deviceName);
        intent.putExtra("connected_device_type", scannerType);
        startActivityForResult(intent, 58);
    }

    /**
     * Both RTS actions act only on a connected device (state 3), otherwise they toast.
     */
    public void clickDisableRts()
    {
        if( device.getState() == 3 )
            deviceController.setRts(deviceAddress, false);
        else
            ToastUtil.show(getActivity().getApplicationContext(), getResources().getString(StringIds.notConnected), Toast.LENGTH_SHORT);
    }

    public void clickEnableRts()
    {
        if( device.getState() == 3 )
            deviceController.setRts(deviceAddress, true);
        else
            ToastUtil.show(getActivity().getApplicationContext(), getResources().getString(StringIds.notConnected), Toast.LENGTH_SHORT);
    }

    private void showInfoDialog( String message )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("SerialDeviceManager");
        builder.setMessage( message );
        // The OK handler is empty; the button only closes the dialog.
        builder.setPositiveButton(android.R.string.ok, (p, s) -> dialogInterface_onClick_2(p, s));
        builder.show();
    }

    private static void dialogInterface_onClick_2(DialogInterface dialogInterface, int i)
    {
    }

    /**
     * Base for the scaled power summary: 150 for type 20, 1000 for type 38, 500 otherwise.
     * Example: type 38 at 50 shows 1000*50/100 = 500.
     */
    int getPowerBase( int scannerType )
    {
        int powerMax = 500;
        switch ( scannerType ) {
            case	20:
                powerMax = 150;
                break;
            case	38:
                powerMax = 1000;
                break;
            default:
                break;
       }
       return    powerMax;
    }

    public void clickPulseRts()
    {
        if( device.getState() == 3 ) {
            int timeOut;
            // Text that does not parse resets the field to "1000" and pulses for 1000.
            try {
                timeOut = Integer.parseInt(pulseTimeRtsText.getText());
            }catch(NumberFormatException nfe) {	System.out.println("Could not parse "+nfe);
                pulseTimeRtsText.setText("1000");
                timeOut = 1000;
            }
            deviceController.pulseRts(deviceAddress, timeOut);
        } else
            ToastUtil.show(getActivity().getApplicationContext(), getResources().getString(StringIds.notConnected), Toast.LENGTH_SHORT);
    }

    /**
     * Returns false for types without a power setting. For the others it sets the title by name,
     * maps the stored value to the display range, clamps it, commits it and configures the seek
     * bar, undoing the offsets the save path subtracts.
     */
    boolean initReaderPower( int scannerType, int powerValue )
    {
        boolean enabled;
        if (scannerType != 6 && scannerType != 7 && scannerType != 20 && scannerType != 24 && scannerType != 38 &&
                scannerType != 22 && scannerType != 8 && scannerType != 17 && scannerType != 18 &&
                scannerType != 103 && scannerType != 105) {
            enabled = false;
        } else {
            readerPowerTitle = getString( StringIds.readerPowerDefault);
            int maxValue = 15;
            int minValue;
            int intentPower;
            enabled = true;
            // The first matching name wins; names matching none keep the default title.
            if( deviceName != null ) {
                String[] deviceNameArr = DeviceConfig.deviceModelCodes;
                if( deviceName.contains(deviceNameArr[1]) ) {
                    readerPowerTitle = getString( StringIds.readerPowerModelCode1);
                } else if( deviceName.contains("Scanfob-U") ) {
                    readerPowerTitle = getString( StringIds.readerPowerScanfobU );
                } else if( deviceName.contains("IP30") ) {
                    readerPowerTitle = getString( StringIds.readerPowerIp30 );
                } else if( deviceName.contains("idChamp-1128") || deviceName.endsWith("-1128") ) {
                    readerPowerTitle = getString( StringIds.readerPower1128 );
                } else if( deviceName.contains("idChamp-1153") || deviceName.endsWith("-1153")) {
                    readerPowerTitle = getString( StringIds.readerPower1153 );
                } else if( deviceName.contains(deviceNameArr[5]) ) {
                    readerPowerTitle = getString(StringIds.readerPowerModelCode5);
                } else if( deviceName.contains(deviceNameArr[15]) ) {
                    readerPowerTitle = getString(StringIds.readerPowerModelCode15);
                } else if(  ScannerHandler.isEuaQid(deviceName)) {
                    readerPowerTitle = getString(StringIds.readerPowerEuaQid);
                } else if( ScannerHandler.is1862(deviceName)  ) {
                    readerPowerTitle = getString( StringIds.readerPower1862);
                } else if( ScannerHandler.isU5106(deviceName) ) {
                    readerPowerTitle = getString( StringIds.readerPowerU5106 );
                } else if( ScannerHandler.isU5109(deviceName) ) {
                    readerPowerTitle = getString( StringIds.readerPowerU5109 );
                }
            }
            // A negative value starts at 0, but types 17, 18, 20, 24 and 38 recompute from the raw
            // value below.
            if (powerValue < 0) {
                intentPower = 0;
            } else {
                intentPower = powerValue;
            }
            switch ( scannerType )
            {
                case	6:
                case	7:
                case	22:
                    maxValue = 19;
                    minValue = 0;
                    break;
                case	8:
                    minValue = 0;
                    break;
                // Types 17 and 18 show the stored value plus 10, e.g. 15 shows 25, within 10..29.
                case	17:
                case	18:
                    intentPower = powerValue + 10;
                    minValue = 10;
                    maxValue = 29;
                    break;
                // Types 20, 24 and 38 show value plus 1 within 1..100, e.g. 49 shows 50.
                case	20:
                case	24:
                case	38:
                    intentPower = powerValue + 1;
                    minValue = 1;
                    maxValue = 100;
                    break;
                // Types 103 and 105 allow up to 30; type 8 keeps the default maximum 15.
                case	103:
                case	105:
                    maxValue = 30;
                    intentPower = powerValue;
                    minValue = 0;
                    break;
                default:
                    maxValue = 19;
                    minValue = 0;
                    break;
            }
            // Only the upper bound is clamped, e.g. type 17 with stored 25 gives 35, shown as 29.
            if ( intentPower > maxValue )
                intentPower = maxValue;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            SharedPreferences.Editor ed = pref.edit();
            ed.putInt(prefReaderPower, intentPower);
            ed.commit();
            readerPowerSeek.setEnabled(true);
            readerPowerSeek.setMinValue(minValue);
            readerPowerSeek.setMaxValue(maxValue);
            readerPowerSeek.setCurrentValue(intentPower);
            readerPowerSeek.setTitle(readerPowerTitle);
            // Scaled types show the value and base times value over 100, e.g. type 20 at 40 gives
            // 150*40/100 = 60.
            if (scannerType != 20 && scannerType != 24 && scannerType != 38 ) {
                readerPowerSeek.setSummary(String.format(getString( StringIds.powerSummary), intentPower));
            } else {
                readerPowerSeek.setSummary(String.format(getString( StringIds.powerSummaryScaled), intentPower, powerBase*intentPower/100));
            }
        }
        return	enabled;
    }

    /**
     * Recurses into groups and updates leaves, so nested screens and categories are covered.
     */
    private void initSummaries( Preference paramPreference )
    {
        if ((paramPreference instanceof PreferenceGroup))
        {
            PreferenceGroup catPref = (PreferenceGroup)paramPreference;
            for(int i = 0; i < catPref.getPreferenceCount(); i++ )
                initSummaries(catPref.getPreference(i));
        }
        else
        {
            updatePrefSummary(paramPreference);
        }
    }

    /**
     * Recomputes the power and page summaries on change, using the same formulas as
     * initReaderPower and setUserDataPagesValue.
     */
    private void updateSpecialPrefSummary( Preference pref )
    {
        if (pref instanceof PowerSeekBarPreference ) {
            PowerSeekBarPreference pwPref = (PowerSeekBarPreference)pref;
            int scannerPower = pwPref.getCurrentValue();
            if (scannerType != 20 && scannerType != 24 && scannerType != 38) {
                readerPowerSeek.setSummary(String.format(getString( StringIds.powerSummary), scannerPower));
            } else {
                readerPowerSeek.setSummary(String.format(getString( StringIds.powerSummaryScaled), scannerPower, powerBase*scannerPower/100));
            }
        } else if (pref instanceof PagesSeekBarPreference ) {
            PagesSeekBarPreference pgPref = (PagesSeekBarPreference)pref;
            pgPref.setSummary(String.format(getString( StringIds.userDataPagesSummary ), pgPref.getValue()));
        }
    }

    /**
     * Shows five times the seek value, e.g. 4 shows "20"; 0 shows "disabled".
     */
    private void updateStreamMonitorSummary( Preference pref )
    {
        if (pref instanceof StreamMonitorSeekBarPreference ) {
            StreamMonitorSeekBarPreference smPref = (StreamMonitorSeekBarPreference)pref;
            int monitorTime = smPref.getValue();
            smPref.setSummary(String.format("Current value is: %s", monitorTime > 0 ? String.format("%d", monitorTime * 5) : "disabled"));
        }
    }

    /**
     * Lists show their selected entry. The fixed digits and user data size fields are clamped and
     * written back; the write-back raises another change, which finds the value already in range
     * and stops.
     */
    private void updatePrefSummary( Preference paramPreference )
    {
        if ((paramPreference instanceof ListPreferenceShowValueInSummary)) {
            paramPreference.setSummary(((ListPreferenceShowValueInSummary)paramPreference).getEntry());
        } else if (paramPreference instanceof EditTextPreference) {
            EditTextPreference	pefs = (EditTextPreference)paramPreference;
            // Clamps to 0..128, e.g. "200" becomes 128; 0 shows "Disabled". The text must be
            // numeric for Integer.valueOf.
            if (paramPreference == fixedDigitsText) {  // fixed digits
                String fixedDigits = fixedDigitsText.getText();
                if (fixedDigits.length() == 0)
                    fixedDigits = "0";
                int digits = Integer.valueOf(fixedDigits);
                if (digits < 0)
                    digits = 0;
                else if (digits > 128)
                    digits = 128;
                if(digits == 0)
                    fixedDigitsText.setSummary("Disabled");
                else
                    paramPreference.setSummary(String.valueOf(digits));
                fixedDigitsText.setText(String.valueOf(digits));
            } else if (paramPreference == userDataSizeText) {
                // Empty or unparseable text counts as 0 and, like any value below 1, becomes 1
                // with a toast; values above 65536 become 65536.
                String userDataSizeStr = userDataSizeText.getText();
                if( userDataSizeStr.length() == 0 )
                    userDataSizeStr = "0";
                int digits = 0;
                try {
                    digits = Integer.valueOf(userDataSizeStr);
                } catch (NumberFormatException nfe) {  }
                if ( digits < 1 ) {
                    ToastUtil.show(getActivity(), "The value changed to the lowest possible", Toast.LENGTH_SHORT);
                    digits = 1;
                } else if ( digits > 65536 ) {
                    ToastUtil.show(getActivity(), "The value changed to the maximum possible", Toast.LENGTH_SHORT);
                    digits = 65536;
                }
                paramPreference.setSummary(String.valueOf(digits));
                userDataSizeText.setText(String.valueOf(digits));
            } else {
                paramPreference.setSummary(pefs.getText());
            }
        } else if ((paramPreference instanceof IDBitSeekBarPreference)
                && paramPreference.getKey().equalsIgnoreCase(prefIdBitCount)
                && idBitCountSeek.getValue() > 0) {
            // The CSN summary is set only when the bit count is above 0; a 0 leaves the previous
            // summary.
            if( csnCredentialScreen != null )
                csnCredentialScreen.setSummary(new StringBuilder().append("CSN bit count enabled. Bit count: ").append(idBitCountSeek.getValue()).append(" PAC Format: ").append(idBitCountSideCheck.isChecked() ? "on" : "off").toString());
        }
    }

    /**
     * Cancelling the fingerprint spinner tells the scanner to stop assigning.
     */
    private void dialog_onCancel(DialogInterface p)
    {
        if( null != bluetoothHandler) {
            AppLog.LOG.print("CMD_SHOW_ASSIGN  tag canceled\n");
            deviceController.getBluetoothSppHandler().assignFingerprint(deviceAddress, false);
        }
    }

    /**
     * Cancelling a wait spinner stops waiting for a tag, passing the stored beep flag.
     */
    private void dialog_onCancel_1(DialogInterface p)
    {
        if( null != bluetoothHandler) {
            AppLog.LOG.print("wait tag canceled\n");
            bluetoothHandler.waitForTag(deviceAddress, false, deviceSettings.autoFlag);
        }
    }

    private void dialog_onCancel_2(DialogInterface p)
    {
        if( null != bluetoothHandler) {
            AppLog.LOG.print("wait tag canceled\n");
            bluetoothHandler.waitForTag(deviceAddress, false, deviceSettings.autoFlag);
        }
    }

    public void clickLockTag()
    {
        checkAndLockTag();
    }

    /**
     * Mode 0 replaces the spinner with a wait dialog, mode 2 updates a showing one or opens one,
     * mode 3 dismisses but keeps the reference, and mode 4 replaces it with a fingerprint dialog;
     * other modes do nothing.
     */
    private void updateProgressDialog(int cmd, String title, String message)
    {
        switch ( cmd )
        {
            // Any showing spinner is dismissed before the new one replaces the shared field.
            case 0:  // wait for tag
                if(null != progressDialog && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setOnCancelListener(p -> dialog_onCancel_1(p));
                progressDialog.setTitle(title);
                progressDialog.setMessage(message);
                progressDialog.show();
                break;
            // Keeps the existing title and cancel listener when one is already showing.
            case 2:  // busy
                if (null != progressDialog && progressDialog.isShowing()) {
                    progressDialog.setMessage(message);
                } else {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setOnCancelListener(p -> dialog_onCancel_2(p));
                    progressDialog.setTitle(title);
                    progressDialog.setMessage(message);
                    progressDialog.show();
                }
                break;
            case 3:  // dismiss
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                break;
            case 4:  // assign fingerprint
                if(null != progressDialog && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setOnCancelListener(p -> dialog_onCancel(p));
                progressDialog.setTitle(title);
                progressDialog.setMessage(message);
                progressDialog.show();
                break;
        }
    }

    /**
     * Request 49 returns the lock payload.
     */
    private void startLockTag( String name )
    {
        final Intent i = new Intent( Intent.ACTION_VIEW );
        i.setComponent(new ComponentName(getActivity().getPackageName(), LockTagActivity.class.getName()));
        i.putExtra( "device_name", name );
        startActivityForResult(i, 49);
    }

    private void showLockTagNote( String message )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Note");
        builder.setMessage( message );
        builder.setPositiveButton("Continue", (p, s) -> dialogInterface_onClick_3(p, s));
        // A null listener lets Cancel just close the note.
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    private void dialogInterface_onClick_3(DialogInterface p, int s) {
        startLockTag( deviceName );
    }

    void checkAndLockTag()
    {
        if ( device.getState() == 3 )
            lockTag( deviceName );
        else
            ToastUtil.show(getActivity().getApplicationContext(), getResources().getString(StringIds.notConnected), Toast.LENGTH_SHORT);
    }

    /**
     * Unlike runTagCommand, this does not check the connection state before starting.
     */
    void clickCloneId()
    {
        if ( DeviceCapabilities.supportsNdef(deviceName) ) {
            startCloneIdNdef();
        } else   {
            ToastUtil.show(getActivity().getApplicationContext(), getString(StringIds.cloneIdLabel) + "\n" + getResources().getString(StringIds.notSupported), Toast.LENGTH_SHORT);
        }
    }

    private void showAddressMessage(String address, String message )
    {
        ToastUtil.show(getActivity().getApplicationContext(), String.format("Addr:%s\n%s", address, message), Toast.LENGTH_SHORT);
    }

    /**
     * The dialog text names this fragment's device; the address argument is not used in it.
     */
    private void showWriteTagResult( String address, final String tagData )
    {
        ((DeviceSettingsActivity)getActivity()).showResultDialog(String.format("%s\n%s", deviceName, tagData), "Write tag result");
    }

    /**
     * Callable from any thread; the lock result is posted as code 4 for the handler's looper.
     */
    public static	void	onLockTagResult(int	b)
    {
        Handler handler = messageHandler;
        if ( null != handler )
        {
            Message	msg = handler.obtainMessage(4);
            Bundle data = new Bundle();
            data.putInt("result", b);
            msg.setData(data);
            msg.sendToTarget();
        }
    }

    /**
     * Posts code 3 with an empty bundle; the address, command and result are not forwarded.
     */
    public static	void	onTagArrived(String address, int cmd, int result)
    {
        Handler handler = messageHandler;
        if ( null != handler )
        {
            Message	msg = handler.obtainMessage(3);
            msg.setData(new Bundle());
            msg.sendToTarget();
        }
    }

    /**
     * Posts code 1 with address, command, result and message; result 0 is shown as a failure.
     */
    public static	void	onWriteResult(String address, int cmd, int result, String message)
    {
        Handler localHandler = messageHandler;
        if ( null != localHandler )
        {
            Message	msg = localHandler.obtainMessage(1);
            Bundle data = new Bundle();
            data.putString("address", address);
            data.putInt("command", cmd);
            data.putInt("result", result);
            data.putString("message", message);
            msg.setData(data);
            msg.sendToTarget();
        }
    }

    /**
     * tagTypeNames entry 3 shows the user data rows and pages; any other value is forced to entry
     * 2 and shows NDX writing and EPC posting.
     */
    void updateDx1TagType()
    {
        PreferenceScreen rootSettings = (PreferenceScreen)this.findPreference("app_settings");
        PreferenceGroup prefsCat = (PreferenceCategory)this.findPreference("post_format_cat");
        PreferenceGroup additionalSettings = (PreferenceCategory)this.findPreference("addit_tag_cat");
        String spinnerValue = scanfobModePref.getValue();
        String[] tagTypeNames = ScannerConstants.tagTypeNames;
        if ( spinnerValue.equals(tagTypeNames[3] ) )
        {
            additionalSettings.addPreference(writeUserDataPref);
            prefsCat.addPreference(userDataPostPref);
            prefsCat.addPreference(separatorPref);
            prefsCat.addPreference(userDataPagesSeek);
            prefsCat.removePreference(epcPostPref);
        } else {
            scanfobModePref.setValue(tagTypeNames[2]);
            additionalSettings.removePreference(writeUserDataPref);
            additionalSettings.addPreference(writeNdxPref);
            prefsCat.removePreference(userDataPostPref);
            prefsCat.removePreference(separatorPref);
            prefsCat.removePreference(userDataPagesSeek);
            prefsCat.addPreference(epcPostPref);
        }
    }

    /**
     * Refreshes the action bar title when the connection state broadcast names this fragment's
     * device.
     */
    class	ConnectionStateReceiver extends BroadcastReceiver
    {
        @Override
        public	void	onReceive( Context context, Intent intent )
        {
            if ( intent.getAction().equals("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE") )
            {
                String address = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS");
                // Broadcasts for other addresses are ignored; the title re-reads the state from
                // the device.
                if ( deviceAddress.equals(address) )
                {
                    int state = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", 0);
                    AppLog.LOG.printf("SettingsFragment.setAddress[%s] CONNECTION_STATE=%d\n", deviceAddress, state);
                    updateActionBarTitle( device );
                }
            }
        }
    }

}
