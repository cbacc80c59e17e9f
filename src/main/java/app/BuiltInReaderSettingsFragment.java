/*
 * Shows and stores the settings of one built-in reader, picked by a scanner index, and runs the
 * tag-writing screens. onCreate reads the index from the host activity and loads the preference
 * layout. It then removes whole categories or single entries according to the stored reader type.
 * savePreferences writes power and region back under keys that end in the index. Write actions
 * open other activities for a result; onActivityResult either puts the reader into an operation
 * mode behind a progress dialog or writes the returned text at once. Reader events come in through
 * the static sendTagDetected and sendWriteResult, which post to a static Handler that reaches the
 * live fragment through m_instance.
 */
package app;

import app.device.config.AppLog;
import app.device.config.InstanceHolder;

import rfid.scanner.RfidScanner;
import app.bluetooth.ToastUtil;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.serialdevicemanager.BuildInReaderSettingsActivity;
import com.garrobex.serialdevicemanager.ListPreferenceShowValueInSummary;
import com.garrobex.serialdevicemanager.PowerSeekBarPreference;
import com.garrobex.serialdevicemanager.SendCommandActivity;
import com.garrobex.serialdevicemanager.WriteForDX1FDXHDXActivity;
import com.garrobex.serialdevicemanager.WriteTagActivity;
import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReaderManager;


public class BuiltInReaderSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set to the newest fragment in onCreate and read by resultHandler. onDestroy clears it only
     * while it still points to that same fragment, so destroying an older instance cannot drop a
     * newer one.
     */
    private static BuiltInReaderSettingsFragment m_instance;
    /**
     * Copied from the host activity in onCreate; indexSuffix is its decimal text, so scanner 1
     * stores power under "pref_buildin_reader_power1".
     */
    int scannerIndex;
    int readerType = 0;
    PowerSeekBarPreference powerPreference;
    CheckBoxPreference constantReadPreference;
    CheckBoxPreference rawModePreference;
    ListPreferenceShowValueInSummary regionPreference;
    Preference temperaturePreference;
    Preference firmwarePreference;
    ListPreferenceShowValueInSummary triggerKeyPreference;
    CheckBoxPreference triggerWakeUpPreference;
    Preference writeEpcPreference;
    Preference sendCommandPreference;
    String indexSuffix = "0";
    public static String PREF_BATTERY_LEVEL_NOTIFY = "pref_buildin_a9_battery_level_notify";
    public static String PREF_BATTERY_LEVEL_NOTIFY_VALUE_LIST = "pref_buildin_a9_battery_level_notify_value_list";
    /**
     * Starts at 15; savePreferences maps values outside 0..30 to 30, while onCreate maps them to
     * 15.
     */
    int power = 15;
    ProgressDialog progressDialog;
    AppLog readerProvider;
    BuiltInReaderManager reader;
    /**
     * Static flag for a write that is waiting on the reader. It is set before operation mode 1
     * starts, and cleared by either cancel listener, by progress state 3 and by onDestroy.
     */
    public static boolean busy;
    /**
     * Public static holder for the bytes decoded from the hex text returned by the write-tag
     * screen.
     */
    public static byte[] epcBytes;
    private CheckBoxPreference batteryNotifyPreference;
    private ListPreferenceShowValueInSummary batteryNotifyValuesPreference;
    /**
     * Request codes that onActivityResult uses to tell results apart;
     * REQUEST_BARCODE_FOR_WRITE_BARCODE is the code used for the send-command screen.
     */
    private final static int REQUEST_SCREEN_LOCK_SETTINGS = 1;
    private final static int REQUEST_BARCODE_FOR_WRITE_TAG = 45;
    private final static int REQUEST_BARCODE_FOR_WRITE_BARCODE = 46;
    private static final int REQUEST_BARCODE_FOR_WRITE_TAG_DX = 58;

    private void showToast(String message) {
        // With a null message, the "%s" format gives the text "null", so the toast still shows.
        String strToast = String.format("%s", message);
        ToastUtil.show(getActivity().getApplicationContext(), strToast, Toast.LENGTH_SHORT);
    }

    private void openWriteForDx1Activity() {
        // The explicit component targets a class inside this app's own package, so the VIEW action
        // plays no part in choosing the screen.
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setComponent(new ComponentName(getActivity().getPackageName(), WriteForDX1FDXHDXActivity.class.getName()));
        this.startActivityForResult(intent, REQUEST_BARCODE_FOR_WRITE_TAG_DX);
    }

    private void openWriteTagActivity() {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setComponent(new ComponentName(getActivity().getPackageName(), WriteTagActivity.class.getName()));
        this.startActivityForResult(intent, REQUEST_BARCODE_FOR_WRITE_TAG);
    }

    private void openSendCommandActivity() {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setComponent(new ComponentName(getActivity().getPackageName(), SendCommandActivity.class.getName()));
        this.startActivityForResult(intent, REQUEST_BARCODE_FOR_WRITE_BARCODE);
    }

    static BuiltInReaderSettingsFragment getInstance() {
        return m_instance;
    }

    /**
     * State 0 replaces any visible dialog with a new one whose cancel clears busy. State 2 builds
     * a dialog only when none is showing, and otherwise changes only its message. State 3 clears
     * busy and dismisses. State 1 and unknown states do nothing. Example: a tag arriving while the
     * state-0 dialog is open only changes that dialog's message, and its state-0 cancel listener
     * stays in place.
     */
    private void setProgressState(int state, String title, String message) {
        switch (state) {
            case 0:
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }

                this.progressDialog = new ProgressDialog(this.getActivity());
                // Style 0 is ProgressDialog.STYLE_SPINNER, an indeterminate spinner.
                this.progressDialog.setProgressStyle(0);
                this.progressDialog.setOnCancelListener((dialogInterface) -> {
                    onReadWaitCancelled(dialogInterface);
                });
                this.progressDialog.setTitle(title);
                this.progressDialog.setMessage(message);
                this.progressDialog.show();
                break;
            case 1:
            default:
                break;
            case 2:
                if (this.progressDialog == null || !this.progressDialog.isShowing()) {
                    this.progressDialog = new ProgressDialog(this.getActivity());
                    this.progressDialog.setProgressStyle(0);
                    this.progressDialog.setOnCancelListener((dialogInterface) -> {
                        onWaitTagCancelled(dialogInterface);
                    });
                    this.progressDialog.setTitle(title);
                    this.progressDialog.setMessage(message);
                    this.progressDialog.show();
                    // Returns here because the new dialog already has its message; the call below
                    // is only for the case where a dialog is already visible.
                    return;
                }

                this.progressDialog.setMessage(message);
                break;
            case 3:
                busy = false;
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
        }

    }

    /**
     * Runs when the user cancels the dialog, for example with Back. Clearing busy is its only
     * effect on state.
     */
    private static void onReadWaitCancelled(DialogInterface dialogInterface) {
        AppLog.LOG.log("wait tag canceled\n");
        busy = false;
    }

    private static void onWaitTagCancelled(DialogInterface dialogInterface) {
        AppLog.LOG.log("wait tag canceled\n");
        busy = false;
    }

    /**
     * Ignores any preference that is not a PowerSeekBarPreference, null included, so
     * onSharedPreferenceChanged can pass it any key. The summary is always set on the
     * powerPreference field, filled from the argument's current value.
     */
    private void updatePowerSummary(Preference preference) {
        if (preference instanceof PowerSeekBarPreference) {
            this.powerPreference.setSummary(String.format(this.getString(StringIds.powerSummary), ((PowerSeekBarPreference)preference).getCurrentValue()));
        }
    }

    /**
     * Static entry point, callable without a fragment reference. It posts what 3
     * (MSG_RESULT_TAG_ARRIVED) with the EPC under "tag_epc", and the Handler's looper thread does
     * the UI work.
     */
    public static void sendTagDetected(String tagID) {
        Handler handler = resultHandler;

        if (handler != null) {
            Message msg = handler.obtainMessage(3);
            Bundle tagData = new Bundle();
            tagData.putString("tag_epc", tagID);
            msg.setData(tagData);
            msg.sendToTarget();
        } else {
            AppLog.LOG.log("BuildInReaderSettingsFragment sendResultTagDetected.handler is null\n");
        }

    }

    /**
     * Posts what 1 (MSG_RESULT_WRITE_TAG) with the boolean under "result"; the handler then closes
     * the progress dialog and shows "Success" or "Failed".
     */
    public static void sendWriteResult(boolean result) {
        Handler handler = resultHandler;

        if (handler != null) {
            Message msg = handler.obtainMessage(1);
            Bundle data = new Bundle();
            data.putBoolean("result", result);
            msg.setData(data);
            msg.sendToTarget();
        } else {
            AppLog.LOG.log("BuildInReaderSettingsFragment sendResultWriteTag.handler is null\n");
        }
    }

    /**
     * Returns true when KeyguardManager.isDeviceSecure reports no PIN, pattern or password lock.
     */
    private boolean isDeviceUnsecured(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return !keyguardManager.isDeviceSecure();
    }

    /**
     * Returning false rejects the change. Unchecking is always accepted, and so is a value that is
     * not a Boolean. Checking is accepted only on an unsecured device. On a secured device the box
     * stays off and a dialog offers the system lock settings.
     */
    private boolean onWakeUpModeChanged(Preference preference, Object newValue) {
        if (newValue instanceof Boolean) {
            boolean newIsChecked = (Boolean) newValue;
            if (newIsChecked && isDeviceUnsecured(getActivity())) return true;

            // Reached only when the first test failed, so in effect this is "checked and device
            // secured".
            if (newIsChecked && !isDeviceUnsecured(getActivity())) {
                triggerWakeUpPreference.setChecked(false);
                showScreenLockDialog("To use this feature, Android \"Screen lock\" setting must first be set to \"none\".");
                return false;
            }
        }

        return true;
    }

    /**
     * The Cancel button leaves wake-up mode off.
     */
    private void onWakeUpCancelled(DialogInterface dialogInterface, int i) {
        triggerWakeUpPreference.setChecked(false);
    }

    /**
     * Opens the system screen lock setup. On return, onActivityResult under
     * REQUEST_SCREEN_LOCK_SETTINGS checks the lock again.
     */
    private void openSecuritySettings(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        startActivityForResult(intent, REQUEST_SCREEN_LOCK_SETTINGS);
    }

    public void showScreenLockDialog(String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setMessage(message);
        // Not cancelable, so the dialog closes only through one of its two buttons, and the
        // checkbox state always gets settled.
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("Go to Settings", (dialogInterface, i) -> {
            openSecuritySettings(dialogInterface, i);
        });
        alertDialog.setNegativeButton("Cancel", (dialogInterface, i) -> {
            onWakeUpCancelled(dialogInterface, i);
        });
        alertDialog.show();
    }

    private void showAlert(String message) {
        // getActivity() is null once the fragment is detached, which can happen when a message
        // arrives late; in that case only a log line is written.
        if (getActivity() != null) {
            AppLog.LOG.log("BuildInReaderSettingsFragment showAlert\n");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        } else {
            AppLog.LOG.log("BuildInReaderSettingsFragment showAlert activity NULL!!!\n");
        }
    }

    /**
     * For list preferences, shows the selected entry's label, not its stored value, as the
     * summary.
     */
    private void updateSummary(Preference preference) {
        if (preference instanceof ListPreferenceShowValueInSummary) {
            ListPreferenceShowValueInSummary listPreference = (ListPreferenceShowValueInSummary)preference;
            preference.setSummary(listPreference.getEntry());
        }
    }

    /**
     * Codes for setProgressState; 1 has no name here and does nothing there.
     */
    private final static int PROGRESS_STATE_BEGIN = 0;
    private final static int PROGRESS_STATE_END = 3;
    private final static int PROGRESS_STATE_SHOW = 2;

    /**
     * Codes for resultHandler; what 4 has no constant and shows the "msg" string in an alert.
     */
    private static final int MSG_RESULT_WRITE_TAG = 1;
    private static final int MSG_RESULT_TAG_ARRIVED = 3;
    private static final int MSG_CLOSE_PROGRESS = 5;


    /**
     * Static, so it outlives any single fragment. The no-argument constructor binds it to the
     * looper of the thread that initializes the class.
     */
    private static final Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {

            // Messages that arrive after onDestroy has cleared m_instance are only logged.
            if(null != getInstance()) {
                switch(msg.what) {
                case MSG_RESULT_WRITE_TAG: {
                    Bundle data = msg.getData();
                    boolean result = data.getBoolean("result");
                    AppLog.LOG.logFormat("BuildInReaderSettingsFragment.Handler.[MSG_RESULT_WRITE_TAG] Result:%b\n", result);
                    getInstance().setProgressState(PROGRESS_STATE_END, "", "");
                    getInstance().showToast(result ? "Success" : "Failed");
                    break;
                }

                case MSG_CLOSE_PROGRESS: {
                    AppLog.LOG.log("BuildInReaderSettingsFragment.Handler.[MSG_CLOSE_PROGRESS]\n");
                    getInstance().setProgressState(PROGRESS_STATE_END, "", "");
                    break;
                }

                case MSG_RESULT_TAG_ARRIVED: {
                    Bundle data = msg.getData();
                    String tagID = data.getString("tag_epc");
                    AppLog.LOG.logFormat("BuildInReaderSettingsFragment.Handler.[MSG_RESULT_TAG_ARRIVED] EPC= %s\n", tagID);

                    // Title is the EPC text and message is the write-title string. Because of
                    // state 2 these appear only when no dialog is open; an open dialog keeps its
                    // title and just takes the new message.
                    getInstance().setProgressState(PROGRESS_STATE_SHOW, "Trying to write EPC to tag: " + tagID, getInstance().getString(StringIds.tagWriteTitle));
                    break;
                }

                case 4:
                    Bundle data = msg.getData();
                    String messageText = data.getString("msg");
                    getInstance().showAlert(messageText);
                    break;
                }
            } else {
                AppLog.LOG.log("BuildInReaderSettingsFragment.m_instance NULL\n");
            }
        }
    };

    /**
     * Power outside 0..30 is saved as 30, so a value of 42 is stored as 30. The region is stored
     * as the list's raw value. commit() writes synchronously before returning.
     */
    public void savePreferences() {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();

        power = powerPreference.getCurrentValue();
        if(power < 0 || power > 30){
            power = 30;
        }
        editor.putInt("pref_buildin_reader_power" + indexSuffix, power);
        String regionStr = regionPreference.getValue();
        editor.putString("pref_buildin_region" + indexSuffix, regionStr);



        AppLog.LOG.logFormat("BuildInReaderSettingsFragment.savePreferences[%d] ReaderType=%d  constant_read_mode=%B \n",
                scannerIndex, readerType, constantReadPreference.isChecked());

        editor.commit();
    }

    public void sendCommand() {
        openSendCommandActivity();
    }

    public void writeEpc() {
        openWriteTagActivity();
    }

    public void writeForDx1() {
        openWriteForDx1Activity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Checked whatever the result code is. If a lock is no longer set, the wake-up box is
        // turned back on, and the method returns without any other handling.
        if (requestCode ==REQUEST_SCREEN_LOCK_SETTINGS){
            AppLog.LOG.log("BuildInReaderSettingsFragment REQUEST_SCREEN_LOCK_SETTINGS\n");
            if (isDeviceUnsecured(getActivity())){
                triggerWakeUpPreference.setChecked(true);
            }

            return;
        }

        // A null result or empty text only shows a toast. Otherwise the hex text becomes epcBytes,
        // and if a manager exists, busy is set, mode 1 is selected and a state-0 dialog opens.
        // That dialog stays up until a write result or close message arrives, or the user cancels
        // it.
        if(requestCode == REQUEST_BARCODE_FOR_WRITE_TAG) {
            if(resultCode == Activity.RESULT_OK) {

                if (data != null) {

                    String barcodeStr = data.getStringExtra("com.garrobex.serialdevicemanager.bt_message_data");
                    BuiltInReaderManager manager = readerProvider.getBuiltInReaders();
                    AppLog.LOG.logFormat("BuildInReaderSettingsFragment.onActivityResult.  TagID = %s\n", barcodeStr);

                    if (barcodeStr == null || barcodeStr.length() <= 0) {
                        ToastUtil.show(getActivity().getApplicationContext(),
                                getResources().getString(StringIds.noTagDataMessage),
                                Toast.LENGTH_SHORT);
                    } else {
                        epcBytes = RfidScanner.hexToBytes(barcodeStr);

                        if (manager != null) {
                            AppLog.LOG.log("BuildInReaderSettingsFragment.onActivityResult.  manager != null\n");
                            busy = true;
                            manager.setOperationMode(1);
                            setProgressState(PROGRESS_STATE_BEGIN, getString(StringIds.readTagTitle), getString(StringIds.readTagMessage));
                        }
                    }

                } else {
                    ToastUtil.show(getActivity().getApplicationContext(),
                            getResources().getString(StringIds.noTagDataMessage),
                            Toast.LENGTH_SHORT);
                }
            }

            return;
        }

        // The send-command result is written to this scanner as the text's bytes in the platform
        // default charset, with null as the second argument.
        if(requestCode == REQUEST_BARCODE_FOR_WRITE_BARCODE) {
            if(resultCode == Activity.RESULT_OK) {

                if (data != null) {

                    String barcodeStr = data.getStringExtra("com.garrobex.serialdevicemanager.bt_message_data");
                    BuiltInReaderManager manager = readerProvider.getBuiltInReaders();
                    AppLog.LOG.logFormat("BuildInReaderSettingsFragment.onActivityResult.  TagID = %s\n", barcodeStr);
                    // The break makes this loop run at most once, so it acts as an if on non-empty
                    // text and an existing manager.
                    while (barcodeStr != null && barcodeStr.length() > 0 && manager != null) {
                        AppLog.LOG.logFormat("BuildInReaderSettingsFragment.writeTagData: %s\n", barcodeStr);
                        manager.writeEpcTagData(this.scannerIndex, null, barcodeStr.getBytes());
                        break;
                    }

                }
            }
            return;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(null != AppLog.LOG) {
            AppLog.LOG.log("BuildInReaderSettingsFragment.onCreate\n");
        }

        // The cast requires the host to be BuildInReaderSettingsActivity. scannerIndex must be
        // read before the suffix and the preference keys are built from it.
        BuildInReaderSettingsActivity parent = (BuildInReaderSettingsActivity) getActivity();
        this.scannerIndex = parent.scannerIndex;
        this.indexSuffix = String.valueOf(this.scannerIndex);

        // Preferences must be loaded before any findPreference call below; otherwise those calls
        // find nothing.
        addPreferencesFromResource(DimenIds.builtInReaderSettings);

        m_instance = this;
        readerProvider = InstanceHolder.getInstance();
        reader = readerProvider.getBuiltInReaders();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        this.readerType = pref.getInt("builtin_type" +  this.indexSuffix, 0);

        power = pref.getInt("pref_buildin_reader_power" + indexSuffix, 15);
        AppLog.LOG.logFormat("BuildInReaderSettingsFragment.onCreate.iReader_power=%d. strIndex=%s\n",
                power, this.indexSuffix);

        // The stored power is replaced by the value from getReaderBatteryLevel for this scanner.
        // After the range check at the end of onCreate, that value is what the seek bar shows.
        power = reader.getReaderBatteryLevel(scannerIndex);

        AppLog.LOG.logFormat("BuildInReaderSettingsFragment.onCreate.iReader_power=%d ScannerIndex=%d\n",
                power, this.scannerIndex);


        boolean constantRead = pref.getBoolean("pref_buildin_constant_read_mode" + indexSuffix, false);
        String strRegion = pref.getString("pref_buildin_region" + indexSuffix, "");
        String strTemp = pref.getString("pref_buildin_temperature" + indexSuffix, "");
        String strFirmware = pref.getString("pref_buildin_firmware" + indexSuffix, "");
        String strTriggerScanKey = pref.getString("pref_trigger_scan_key_sdm" + indexSuffix, "UNKNOWN");

        // The layout keys carry no index suffix, so one layout serves every scanner, while the
        // stored values above are read through suffixed keys.
        this.powerPreference = (PowerSeekBarPreference) this.findPreference("pref_buildin_reader_power");
        this.constantReadPreference = (CheckBoxPreference) this.findPreference("pref_buildin_constant_read_mode");
        this.rawModePreference = (CheckBoxPreference) findPreference("pref_raw_mode_builtin");
        this.regionPreference = (ListPreferenceShowValueInSummary) this.findPreference("pref_region_sdm");
        this.temperaturePreference = this.findPreference("pref_buildin_temperature_sdm");
        this.firmwarePreference = this.findPreference("pref_buildin_firmware_sdm");
        this.triggerKeyPreference = (ListPreferenceShowValueInSummary) this.findPreference("pref_trigger_scan_key_sdm");
        this.triggerWakeUpPreference = (CheckBoxPreference) this.findPreference("pref_buildin_trigger_wake_up_mode");
        triggerWakeUpPreference.setOnPreferenceChangeListener((preference, o) -> onWakeUpModeChanged(preference, o));
        this.writeEpcPreference = this.findPreference("pref_write_epc");
        this.sendCommandPreference = this.findPreference("pref_send_command");
        this.batteryNotifyPreference = (CheckBoxPreference)findPreference(PREF_BATTERY_LEVEL_NOTIFY);
        this.batteryNotifyValuesPreference = (ListPreferenceShowValueInSummary)findPreference(PREF_BATTERY_LEVEL_NOTIFY_VALUE_LIST);


        PreferenceScreen root = (PreferenceScreen)this.findPreference("builtin_settings");
        if(null != AppLog.LOG) {
            AppLog.LOG.logFormat("BuildInReaderSettingsFragment.onCreate[%d] ReaderType=%d  constant_read_mode=%B strTriggerScanKey=%s\n",
                    scannerIndex, readerType, constantRead, strTriggerScanKey);
        } else {
        }

        PreferenceCategory powerCategory = (PreferenceCategory)this.findPreference("power_cat");
        PreferenceCategory writeCategory = (PreferenceCategory)this.findPreference("a9_uhf_cat");

        // Type 5 loses the power category. Only types 5 and 6 keep the wake-up category.
        if(this.readerType == 5) {
            root.removePreference(powerCategory);
        }

        if(this.readerType != 6 && this.readerType != 5) {
            root.removePreference((PreferenceCategory) this.findPreference("a9_uhf_cat_wakeup"));
        }

        // Types 14 and 9 drop the write category, the write-EPC entry and the include-id option.
        // Type 2 keeps its categories but drops four post-format options. Type 6 fills region,
        // temperature and firmware from stored strings and hides the trigger key. Every other type
        // drops post-format, the write category and write-EPC.
        if(this.readerType != 14 &&
           this.readerType != 9) {
            if(this.readerType == 2) {
                PreferenceCategory postFormatCategory = (PreferenceCategory)this.findPreference("built_in_post_format_cat");
                CheckBoxPreference includeIdPreference = (CheckBoxPreference)this.findPreference("include_id_to_scan_data");
                CheckBoxPreference drop0FromTagDataPreference = (CheckBoxPreference)this.findPreference("drop_0_from_scan_data");
                CheckBoxPreference isPostCertainEpcLenPreference = (CheckBoxPreference)this.findPreference("is_post_certain_epc_length");
                EditTextPreference certainEpcLenPreference = (EditTextPreference)this.findPreference("pref_epc_data_length");
                postFormatCategory.removePreference(includeIdPreference);
                postFormatCategory.removePreference(drop0FromTagDataPreference);
                postFormatCategory.removePreference(isPostCertainEpcLenPreference);
                postFormatCategory.removePreference(certainEpcLenPreference);
            } else if (this.readerType == 6) {

                if (this.regionPreference != null) {
                    this.regionPreference.setValue(strRegion);
                }

                if (this.temperaturePreference != null) {
                    this.temperaturePreference.setSummary(strTemp);
                }

                if (this.firmwarePreference != null) {
                    this.firmwarePreference.setSummary(strFirmware);
                }

                writeCategory.removePreference(triggerKeyPreference);
                // Starts the threshold list disabled while notify is unchecked;
                // onSharedPreferenceChanged keeps the two in step after that.
                if (batteryNotifyPreference.isChecked() == false) {
                    batteryNotifyValuesPreference.setEnabled(false);
                }

            } else {
                root.removePreference((PreferenceCategory)this.findPreference("built_in_post_format_cat"));
                root.removePreference(writeCategory);
                root.removePreference(this.writeEpcPreference);
            }

        } else {
            root.removePreference(writeCategory);
            root.removePreference(this.writeEpcPreference);

            PreferenceCategory postFormatCategory = (PreferenceCategory)this.findPreference("built_in_post_format_cat");
            CheckBoxPreference includeIdPreference = (CheckBoxPreference)this.findPreference("include_id_to_scan_data");
            postFormatCategory.removePreference(includeIdPreference);
        }

        PreferenceCategory commonCategory = (PreferenceCategory)this.findPreference("common_cat");
        // Type 18 drops the power category and keeps the RS-232, send-command, post-flags and
        // common sections. Every other type removes those, and raw mode as well.
        if(this.readerType == 18) {

            root.removePreference(powerCategory);
        } else {
            root.removePreference((PreferenceCategory)this.findPreference("rs232_settings_cat"));
            root.removePreference(this.sendCommandPreference);
            root.removePreference((PreferenceCategory)this.findPreference("post_flags_cat_builtin"));
            commonCategory.removePreference(this.rawModePreference);
            root.removePreference(commonCategory);
        }

        // Any value outside 0..30 is shown as 15; for example, -1 becomes 15 before the seek bar
        // is set.
        if(this.power < 0 || this.power > 30){
            this.power = 15;
        }

        this.powerPreference.setCurrentValue(this.power);
        this.updatePowerSummary(this.powerPreference);
    }

    @Override
    public void onDestroy() {
        // Clears busy and dismisses the dialog so that no wait state or window outlives the
        // fragment.
        busy = false;

        if(this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

        if (m_instance == this) {
            m_instance = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        AppLog.LOG.log("BuildInReaderSettingsFragment.onResume()\n");
        super.onResume();
        // Registered here and unregistered in onStop, so summaries update only while the screen is
        // visible.
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for keys not on this screen; both update helpers skip null
        // through their instanceof checks.
        Preference pref = findPreference(key);
        updateSummary(pref);
        updatePowerSummary(pref);

        if (key.equals(PREF_BATTERY_LEVEL_NOTIFY))
        {
            // Defaults to true when the key is missing, which enables the threshold list.
            boolean enableSetting = sharedPreferences.getBoolean(PREF_BATTERY_LEVEL_NOTIFY, true);
            batteryNotifyValuesPreference.setEnabled(enableSetting);
        }
    }

    @Override
    public void onStop() {
        AppLog.LOG.log("BuildInReaderSettingsFragment.onStop()\n");
        super.onStop();
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

}
