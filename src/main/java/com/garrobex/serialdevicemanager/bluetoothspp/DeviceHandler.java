/*
 * Bridges a bound BluetoothService to the app's device registry, callbacks and dialogs. Service
 * Messages arrive through the ServiceCallback and, keyed on message.what, become registry updates,
 * progress dialogs, notifications and posted scan data. Outgoing requests are Messages carrying an
 * "address" Bundle, and most senders drop them while serviceBound is false. Scan data takes a
 * single path through parseDataFromDevice, which filters, licence-checks and formats it before
 * CallbacksSender posts it. Connection states drive per-device java.util.Timer jobs (first
 * command, setup, auto-reconnect, stream monitor) plus handler timeouts, reconnect retries and a
 * Bluetooth type switch, and unbindBluetoothService cancels them all.
 */
package com.garrobex.serialdevicemanager.bluetoothspp;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.PopupWindow;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.BuiltInReaderSettingsFragment;
import app.LayoutIds;
import app.LlrpManager;
import app.StringIds;

import app.ble.BleHandler;
import app.ble.LeDevice;

import app.bluetooth.BluetoothPermissions;
import app.bluetooth.BluetoothUtils;
import app.bluetooth.DeviceList;
import app.bluetooth.FileUtils;

import app.device.config.AppLog;
import app.device.config.BuiltinReaderKeys;
import app.device.config.CallbacksSender;
import app.device.config.DeviceConfig;
import app.device.config.DeviceRecord;
import app.device.config.DeviceRegistry;
import app.device.config.DexDownloader;
import app.device.config.ErrorMessages;
import app.device.config.InstanceHolder;
import app.device.config.SioDevice;

import callbacks.ServiceCallback;

import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.DeviceSettingsFragment;
import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReader;
import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReaderManager;
import com.garrobex.serialdevicemanager.settings.NF4FACWizardActivity;
import com.garrobex.serialdevicemanager.settings.NF4PacWizardActivity;
import com.garrobex.serialdevicemanager.utilssio.DisableUserDataPostDialogActivity;
import com.garrobex.serialdevicemanager.utilssio.MessageDialogActivitySDM;
import com.garrobex.serialdevicemanager.utilssio.MessageDialogActivityToStartSearchTagByOkTapSDM;
import com.garrobex.serialdevicemanager.utilssio.MessageDialogSwitchToKeyboardMode;
import com.garrobex.serialdevicemanager.utilssio.MessageDialogWithOpenSettingsActivitySDM;

import ndef.NdefMessageParser;

import nfc.config.Rs4ContactlessConfig;

import rfid.scanner.RfidScanner;
import rfid.scanner.ScannerConstants;
import rfid.scanner.ScanSettings2;
import rfid.scanner.ScannerHandler;


import java.nio.charset.StandardCharsets;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance holds the service binding and the session state below. Its fields are touched from
 * the main Looper, from Handler callbacks and from java.util.Timer threads.
 */
public class DeviceHandler {
    /**
     * Set from the clone-id broadcast. While it is true, internalDataProcessing sends scans out as
     * a "scan_data_event" broadcast instead of posting them.
     */
    boolean cloneNdefReceive;
    /**
     * Scan text that counts as a keep-alive rather than data. loadPreferences reads it from
     * "heartbeat_tag", and an empty value turns heartbeat handling off. A matching scan restarts
     * the stream monitor timer and is not posted.
     */
    String heartbeatTag;
    /**
     * Posting format saved by disableUserDataPost and restored by enableUserDataPost. It is one
     * value shared by all addresses and stays null until the first disable.
     */
    String savedUserDataPost;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. Most senders check
     * serviceBound before they dispatch to it.
     */
    BluetoothService btService;
    /**
     * While true, tryToReconnectAfterFail skips its retry. cancelConnect and a connected state set
     * it, and processConnectionState clears it for any other state, so it suppresses the retry for
     * the next reported failure only.
     */
    boolean reconnectPending;

    final int stateIdle = 0;
    final int stateConnecting = 1;
    final int stateConnected = 3;
    final int stateReady = 4;
    final int stateDisconnecting = 5;

    /**
     * Counts "FN" scans from isScanfobCompact devices. Odd counts stop BLE discovery and even
     * counts start it, and a device reaching state 3 resets the count to 0.
     */
    int fnPressCount = 0;

    /**
     * Stacked toast lines from message 14, each ending in a newline. The list grows until a
     * connected status clears it, but only its first five entries are ever shown.
     */
    private final ArrayList<String> messageStack = new ArrayList<>(4);

    /**
     * Boxed flag that the many "if (serviceBound)" guards read by auto-unboxing. It is true from
     * onServiceConnected until unbinding or disconnection.
     */
    Boolean serviceBound = Boolean.FALSE;
    /**
     * Time in ms of the last "Scanning is ignored when Writing Tag" notice. internalDataProcessing
     * shows at most one such notice every 4 s.
     */
    long lastIgnoreTime = 0L;

    /**
     * One reconnect job shared by all devices. startReconnectTimer replaces it, and
     * reconnectAttempts counts from 0 to 2 before tryToReconnectAfterFail gives up.
     */
    TimerTask reconnectTask = null;
    Timer reconnectTimer = null;
    int reconnectAttempts = 0;

    /**
     * Five-minute job started once badStackCount passes 3. While badStackTimer is non-null the
     * Bluetooth-reset toast is not shown again, and when the job fires badStackCount returns to 0.
     */
    TimerTask badStackTask = null;
    Timer badStackTimer = null;
    int badStackCount = 0;

    /**
     * Address of the device the user last asked to connect, or that the retry job is reconnecting.
     * Only failures for this address trigger retries and the type switch, and
     * dismissConnectProgress reports against it.
     */
    String pendingAddress = "";
    /**
     * Address of the latest progress dialog, set by showProgress. cancelConnect acts on this
     * address.
     */
    String currentAddress = "";

    boolean initFinished = false;
    PopupWindow popupWindow = null;

    /**
     * When false, checkGenuineOnMainThread is not scheduled on connect, on setup done or on a
     * setup with no response.
     */
    boolean showSetupDialogs = true;
    /**
     * Mirrors the "is_can_receive" extra. While true, scans go out as "scan_data_event" broadcasts
     * with the device name and address and are not posted.
     */
    boolean monitorEpcOpen = false;
    boolean soundOnScan = false;
    String toastText = "";
    /**
     * Item index that applyBlueSnapTypeChoice uses to rename a device. 1 adds an address suffix,
     * larger values use the item as it is, and 0 leaves the name unchanged.
     */
    int choiceMode = 0;
    /**
     * Title and message of the current connection progress. They are kept so that updates and the
     * closing state can send them again through sendProgressState.
     */
    String progressTitle = "";
    String progressMessage = "";

    Context context;

    /**
     * SoftResetter used by the reset path. While isResetting is true, writeCharacteristic routes
     * characteristic data to it instead of to the service.
     */
    SoftResetter bleWriter;

    String statusText = "";

    BleHandler deviceListener;
    boolean closing;
    CallbacksSender notifier;
    DeviceRegistry deviceStore;
    /**
     * Setup data held by InstanceHolder. updateScannerSettings checks its setupPending flag, and
     * setupBluesnap reads the remote address, pin and flags from it.
     */
    DeviceRecord bluetoothSetup;
    /**
     * Per-device runtime state (timers, tasks, LeDevice, type-switch state, battery, genuine
     * flag). Every Timer started here is stored through it, keyed by SioDevice, so the stop
     * methods can find it.
     */
    BluetoothServiceAccessor scannerStates;
    AppLog readerController;
    /**
     * Built with the no-argument Handler constructor, as timerHandler is. Both therefore run on
     * the Looper of the thread that built this object.
     */
    Handler mainHandler;
    /**
     * Runs disconnectRunnable as the progress timeout. Every postDelayed is preceded by
     * removeCallbacks, so at most one timeout is pending.
     */
    private final Handler timerHandler;
    /**
     * Timeout action. It reports state 1 for pendingAddress through callback.onMessage, and
     * processConnectionState treats that report as a failed attempt.
     */
    Runnable disconnectRunnable;
    /**
     * LeDevice captured on BOND_BONDED. runConfigBleDevice uses it once and then sets it back to
     * null.
     */
    LeDevice pendingLeDevice;
    /**
     * Starts the configuration of pendingLeDevice. setBoundState posts it 700 ms after bonding
     * completes.
     */
    Runnable configRunnable;

    /**
     * Local broadcast receiver for four actions. The constructor registers it and
     * unbindBluetoothService removes it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // Dispatches on the action string. Extras that are missing fall back to false, 0, -1 or
        // null as coded.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The monitor screen reports whether it wants scans. When it closes in mode 1,
            // loadPreferences runs again, so heartbeatTag and soundOnScan are reread.
            if ("ability_to_receive_scan_event".equals(action)) {
                monitorEpcOpen = intent.getBooleanExtra("is_can_receive", false);
                int mode = intent.getIntExtra("mode", 0);
                String addr = intent.getStringExtra("address");
                AppLog.LOG.logf("DeviceHandler.mMessageReceiver MonitorEPCActivity opened = %b Mode=%d\n",
                        monitorEpcOpen, mode);
                if (!monitorEpcOpen && mode == 1) {
                    loadPreferences();
                    // This lookup only decides whether the reloaded tag is logged.
                    if (deviceStore.getDeviceByAddress(addr) != null) {
                        AppLog.LOG.logf("DeviceHandler.mMessageReceiver MonitorEPCActivity:[%s] %s\n", addr,
                                heartbeatTag);
                    }
                }
            } else if ("clone_id_ability_to_receive_scan_event".equals(action)) {
                cloneNdefReceive = intent.getBooleanExtra("is_clone_ndef_receive", false);
                String addr = intent.getStringExtra("address");
                // Without an address nothing changes. With one, starting a clone turns user-data
                // posting off and ending it restores the saved format.
                if (addr != null) {
                    if (cloneNdefReceive)
                        disableUserDataPost(addr);
                    else
                        enableUserDataPost(addr);
                }
            } else if ("accessibility_service_event".equals(action)) {
                // Key events relayed by an accessibility service. The -1 defaults never match a
                // trigger key or action, so isCModeKeyEvent returns false for them.
                int keyCode = intent.getIntExtra("key_code", -1);
                int keyAction = intent.getIntExtra("key_action", -1);
                processKeyEvent(keyCode, keyAction);
            } else if ("write_epc_cmode_cmd".equals(action)) {
                String addr = intent.getStringExtra("address");
                int reqCmode = intent.getIntExtra("cmode", 0);
                sendLocalConstantRead(addr, reqCmode);
            }
        }
    };

    /**
     * Registered with the service in onServiceConnected. onMessage is the single entry for service
     * Messages, and onCommandObject handles object payloads.
     */
    public ServiceCallback callback = new ServiceCallback() {
        // Only scanner type 39 is checked. A reading is dropped when checkRegistrationCode gives
        // level 2 or more, the device's sendAck setting is on and the text contains "unstable". At
        // level 0 or 1 such readings are still posted.
        private boolean checkUnstableWeighScalesScanner(String data, ScannerHandler scanner, SioDevice device) {
            int scannerType = scanner.getScannerType();
            if (scannerType == 39) {
                String appKey = readerController.getRegistrationKey();
                int regType = readerController.checkRegistrationCode(appKey);
                boolean ignoreUnstable = device.getScanSettings().sendAck;
                AppLog.LOG.logf("DeviceHandler.checkUnstableWeighScalesScanner: ScannerType=%d, bIgnoreUnstable=%B iReg=%d, sData:%s\n",
                        scannerType, ignoreUnstable, regType, data);
                if (regType >= 2 && ignoreUnstable && data != null && data.contains("unstable")) {
                    return true;
                }
            }
            return false;
        }

        // Runs on the main Looper, posted by message 14. Exceptions from showing the message are
        // logged and do not propagate.
        private void showStackToast(String address) {
            try {
                showMessage(toastText, address);
            } catch (Exception e) {
                AppLog.LOG.logf("DeviceHandler.HandleMessage:toast exception: %s\n", e.getMessage());
            }
        }

        // Runs on the main Looper after message 156. The setup-done text appears for every nonzero
        // scanner type, and type 1 also gets the genuine check when showSetupDialogs is set.
        private void onScannerSetupDone(int scannerType, SioDevice device) {
            if (scannerType != 0 || scannerType == 30 || scannerType == 15 || scannerType == 28 || scannerType == 9
                    || scannerType == 100 || scannerType == 29) {
                String text = String.format("Scanner %s setup done.", device.getName());
                showMessage(text, device.getAddress());
            }
            if (showSetupDialogs && scannerType == 1) {
                checkGenuineOnMainThread(device);
            }
        }

        // Single path for scan data, which arrives as what 112, 115, 312 or 412. The steps run in
        // order: DEX bypass, iTag handling, readiness and licence checks, consumption by
        // internalDataProcessing, then raw queueing or filtering, formatting and posting. Data
        // from 312 and 412 is built-in reader data, so scan counting and the scanner checks are
        // skipped for it. Every early return means nothing reaches the callbacks.
        private void parseDataFromDevice(Message message) {
            Bundle data = message.getData();
            String address = data.getString("address");
            SioDevice device = deviceStore.getDeviceByAddress(address);
            // arg2 carries the antenna number, or a negative value when there is none
            // (addAntennaInfo then adds nothing). The rssi comes from the bundle.
            int antenna = message.arg2;
            int rssi = data.getInt("rssi");
            byte[] bytes = data.getByteArray("data");
            int what = message.what;
            boolean isCurGenuine = true;
            boolean isBuiltInData = what == 312 || what == 412;
            AppLog.LOG.logf("parseDataFromDevice:msg=%d isBuiltInData=%B Ant=%d isMonitorEPCOpened=%B isCloneIdOpen=%B\n",
                    what, isBuiltInData, antenna, monitorEpcOpen, cloneNdefReceive);
            if (device == null) {
                AppLog.LOG.log("parseDataFromDevice: device=null. return\n");
                return;
            }
            // A DEX device hands its raw bytes to the downloader when one exists. Without a
            // downloader the data continues as an ordinary scan.
            if (ScannerHandler.isDex(device.getName())) {
                AppLog.LOG.logf("parseDataFromDevice[%s]: DEX data: %d bytes \n", address, bytes.length);
                DexDownloader dexDownloader = readerController.dexDownloader;
                if (dexDownloader != null) {
                    dexDownloader.onDexData(address, bytes);
                    return;
                }
            }
            String genuineMessage = "";
            byte[] scanBytes;
            String scanData;
            // An empty payload becomes a single zero byte. isPrintable rejects that byte, so the
            // empty payload is posted through queueReceiveBytes rather than as text.
            if (bytes == null) {
                AppLog.LOG.log("parseDataFromDevice: no data!!!\n");
                scanBytes = new byte[]{0};
                scanData = "";
            } else {
                // processITagData returns the input unchanged for any scanner type other than 35.
                // For type 35 it may replace the bytes, or return null after acting on the button
                // press.
                scanBytes = processITagData(device, bytes);
                if (scanBytes == null) {
                    AppLog.LOG.log("parseDataFromDevice: return. ITag action!!!\n");
                    return;
                }
                try {
                    // new String decodes with the platform default charset.
                    scanData = new String(scanBytes);
                } catch (Exception e) {
                    scanData = "";
                }
            }
            String genuineName;
            if (!isBuiltInData) {
                boolean needPostScan = (scanData.length() == 0 || !heartbeatTag.equals(scanData)) && !monitorEpcOpen
                        && !cloneNdefReceive;
                AppLog.LOG.logf("bNeedPostScan(stream_monitor_time=%d):%B  [HeartbeatTag=%s]\n",
                        device.getScanSettings().delayMs, needPostScan, heartbeatTag);
                String tag = heartbeatTag;
                // The stream monitor stops when heartbeat handling is off or when this scan is the
                // heartbeat. For a heartbeat, internalDataProcessing then starts a new one, so
                // every heartbeat restarts the countdown.
                if (tag == null || tag.length() == 0 || heartbeatTag.equals(scanData) && scanData.length() > 0) {
                    stopStreamMonitorTimer(address);
                }
                ScannerHandler scanner;
                // With no bound service there is no scanner, so the three scanner checks are
                // skipped and the scan continues.
                if (serviceBound) {
                    scanner = btService.getScanner(address);
                } else {
                    scanner = null;
                }
                if (scanner != null) {
                    // Scanner state 3 is logged as config mode. Scans that arrive during
                    // configuration, or before isConfigured turns true, are dropped.
                    if (scanner.getState() == 3) {
                        AppLog.LOG.log("+++ parseDataFromDevice. Scanner in MODE_CONFIG. return +++\n");
                        return;
                    }
                    if (!scanner.isConfigured()) {
                        AppLog.LOG.log("+++ parseDataFromDevice. Scanner isn't Configured. return +++\n");
                        return;
                    }
                    if (checkUnstableWeighScalesScanner(scanData, scanner, device)) {
                        AppLog.LOG.log("+++ parseDataFromDevice. checkUnstableWeighScalesScanner ('unstable'). return +++\n");
                        return;
                    }
                }
                // Device state 5 is logged as disconnecting, and scans that arrive late in that
                // state are dropped.
                if (device.getState() == 5) {
                    AppLog.LOG.log("+++ parseDataFromDevice. Scanner in STATE_DISCONNECTING. return +++\n");
                    return;
                }
                // Only external-device scans are counted. The new count feeds the every-third-scan
                // nag in checkGenuine.
                scannerStates.setScanCount(device, device.getScanCount() + 1L);
                genuineName = device.getName();
                // A type 2 device that has a display name is licence-checked by that name rather
                // than by its device name.
                if (device.getDeviceType() == 2 && device.getDisplayName().length() > 0) {
                    genuineName = device.getDisplayName();
                }
            } else {
                genuineName = "";
            }
            AppLog.LOG.logf("parseDataFromDevice.genuinename: %s [ble name:%s, device name: %s]\n", genuineName,
                    device.getDisplayName(), device.getName());
            int builtInType;
            // Built-in data is checked under the reader type name taken from arg1. For external
            // devices builtInType stays -1, which also skips the built-in release below.
            if (isBuiltInData && readerController.hasBuiltInScanner()) {
                builtInType = message.arg1;
                genuineName = BuiltInReader.getTypeName(context, builtInType);
            } else {
                builtInType = -1;
            }
            // A banned name sets genuineMessage to the short licence text, which later replaces
            // the posted data, and schedules the disconnect dialog. Built-in readers also release
            // their resources.
            if (readerController.isAuthenticationBanned(genuineName, builtInType)) {
                String dialogAddress = isBuiltInData ? "" : address;
                genuineMessage = makeUnlicensedMessage(dialogAddress, genuineName, "");
                if (builtInType >= 0) {
                    BuiltInReaderManager manager = readerController.getBuiltInReaders();
                    if (manager != null) {
                        manager.releaseResources();
                    }
                }
            } else if (!isBuiltInData) {
                genuineMessage = checkGenuine(address, genuineName, device);
            }
            // isCurGenuine only changes what the data log line shows.
            if (!device.isGenuine() && device.getScanCount() % 3L == 0L) {
                isCurGenuine = false;
            }
            AppLog.LOG.logf("parseDataFromDevice.isCurGenuine: %B\n", isCurGenuine);
            boolean printable = isPrintable(scanBytes);
            // False means the scan was consumed, for example by a tag write, the monitor, an FN
            // press or a heartbeat. Then nothing is posted and sendMsgOnReceiveData is not sent.
            if (internalDataProcessing(address, device, scanData, builtInType)) {
                // Raw-mode devices queue their bytes unfiltered and unformatted, with the licence
                // text passed separately.
                if (device.isRawMode()) {
                    notifier.queueReceiveData(address, scanBytes, antenna, rssi, genuineMessage);
                } else {
                    AppLog.LOG.logf("parseDataFromDevice.Data: %s\n", isCurGenuine ? scanData : "Unlicensed SDM");
                    // Message 412 is checked against the filter table by its "epc" extra, and
                    // every other message by its scan text.
                    String filterData = message.what == 412 ? data.getString("epc") : scanData;
                    // Two filters run in turn: matchesDataFilter with the antenna, then the filter
                    // table. A filtered scan returns before sendMsgOnReceiveData, and the notice
                    // appears only when "pref_disable_filter_notice" is false.
                    if (readerController.matchesDataFilter(scanData, antenna)) {
                        AppLog.LOG.log("parseDataFromDevice. SCAN DATA FILTERED !!!!\n");
                        if (!isFilterNoticeDisabled()) {
                            notifier.onDataFiltered(address, scanData);
                            readerController.postStatusNotification("Device Manager", makeFilteredMessage(scanData),
                                    1000000, 1000000);
                        }
                        return;
                    }
                    if (readerController.isInDataFilter(filterData)) {
                        AppLog.LOG.log("parseDataFromDevice. SCAN DATA FILTERED BY FILTER TABLE !!!!\n");
                        if (!isFilterNoticeDisabled()) {
                            notifier.onDataFiltered(address, scanData);
                            readerController.postStatusNotification("Device Manager",
                                    "Data " + scanData + " was filtered by Filter table", 1000000, 1000000);
                        }
                        return;
                    }
                    // Printable text is formatted and posted as kind 1. Any other bytes are
                    // clipped and queued as bytes with the licence text passed separately. For
                    // external devices a non-empty licence text replaces the formatted scan, while
                    // built-in data always posts the formatted scan.
                    if (printable) {
                        String formatted = formatScanData(scanData, message, device, isBuiltInData);
                        String postData = !isBuiltInData && genuineMessage.length() > 0 ? genuineMessage : formatted;
                        notifier.onReceiveData(address, 1, builtInType, antenna, rssi, postData);
                    } else {
                        byte[] clipped = clipData(scanBytes);
                        notifier.queueReceiveBytes(address, clipped, antenna, rssi, genuineMessage);
                    }
                    // Plays for each posted scan. arg1 is passed along so that the sound can
                    // depend on the built-in reader type.
                    playScanSound(message.arg1);
                }
                // Sent for every scan that got past internalDataProcessing and the filters,
                // whether it was queued raw or posted.
                notifier.sendMsgOnReceiveData(address);
            }
        }

        // Dialog activities are started from a context that is not an activity, which requires
        // FLAG_ACTIVITY_NEW_TASK. SINGLE_TOP lets a later intent, such as the close request of
        // message 167, reach an instance already on top, and posting to the main Looper lets
        // onMessage call this from any thread.
        private void showDialogActivity(Context context, Intent intent) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            new Handler(Looper.getMainLooper()).post(() -> context.startActivity(intent));
        }

        // 168 posts the object as kind 4 data with zero type, antenna and rssi. 177 casts the
        // object to NdefMessage and unpacks it. Other commands are only logged.
        @Override
        public void onCommandObject(String address, int command, Object obj) {
            AppLog.LOG.logf("Handler.BtCmdProcDataObj [%s]: cmd:%d\n", address, command);
            if (command == 168) {
                notifier.onReceiveData(address, 4, 0, 0, 0, obj);
            } else if (command == 177) {
                processNdefMessage(address, (NdefMessage) obj);
            }
        }

        // The address is looked up before any filtering. Messages 103, 143, 184 and 205 are
        // handled before the switch, and 205 then falls through to the switch's default. Every
        // other code is handled inside the switch on what.
        @Override
        public void onMessage(Message message) {
            Bundle data = message.getData();
            String address = data.getString("address");
            SioDevice device = deviceStore.getDeviceByAddress(address);
            int what = message.what;
            // 100 is the registration code sent from onServiceConnected and needs no handling.
            if (what == 100) {
                AppLog.LOG.log("DeviceHandler.HandleMessage:BluetoothService.MSG_REGISTER_CLIENT\n");
                return;
            }
            // Once unbindBluetoothService sets closing, every later service message is dropped.
            if (closing) {
                AppLog.LOG.logf("=============== DeviceHandler.HandleMessage: bProcDeinit! (msg.what:%d) ==============\n",
                        what);
                return;
            }
            // Only 312 (built-in data), 133 (incoming connection) and 11113 (LLRP status) may
            // arrive for an address missing from the registry. Any other unknown address is
            // reported as state 0, and with no device that only closes the progress dialog.
            if (device == null && what != 312 && what != 133 && what != 11113) {
                AppLog.LOG.logf("!!!!!DeviceHandler. Device %s not found in list !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n",
                        address);
                parseBluetoothState(address, 0);
                return;
            }
            if (what == 103) {
                AppLog.LOG.log("DeviceHandler.HandleMessage:MSG_SEND_DATA\n");
                // Data goes only to a device in state 3. For any other state the command is logged
                // and dropped.
                if (device.getState() != 3) {
                    AppLog.LOG.logf("Scanner %s not connected. command ignored\n", address);
                } else {
                    byte[] bytes = data.getByteArray("string");
                    doSendCommand(address, bytes, message.arg1);
                }
                return;
            }
            if (what == 143) {
                AppLog.LOG.log("DeviceHandler.HandleMessage:MESSAGE_SEND_BLE_DATA\n");
                byte[] bytes = data.getByteArray("data");
                LeDevice leDevice = scannerStates.getLeDevice(deviceStore.getDeviceByAddress(address));
                if (leDevice != null) {
                    leDevice.sendData(bytes, message.arg1);
                }
                return;
            }
            if (what == 184) {
                AppLog.LOG.log("DeviceHandler.HandleMessage:MESSAGE_SEND_TRIMBLE_DATA\n");
                byte[] bytes = data.getByteArray("data");
                readerController.sendTrimbleData(address, bytes);
                return;
            }
            if (what == 205) {
                String text = data.getString("string");
                AppLog.LOG.logf("DeviceHandler.HandleMessage:MESSAGE_READ_CHARACTERISTIC: %s\n", text);
                LeDevice leDevice = scannerStates.getLeDevice(deviceStore.getDeviceByAddress(address));
                if (leDevice != null) {
                    int result = leDevice.readCharacteristic(address, text);
                    AppLog.LOG.logf("DeviceHandler.readCharacteristic. Result: %d\n", result);
                }
            }
            switch (message.what) {
                // Message 12 shows informational text. The setup-done text also closes the
                // connection progress dialog.
                case 12: {
                    String text = data.getString("string");
                    AppLog.LOG.logf("DeviceHandler.HandleMessage:toast message: %s\n", text);
                    if (text.contains("BlueSnap setup done")) {
                        makeProgress(address, 4, "");
                    }
                    // arg2 selects how reader info is parsed. With 1, the text from "Model:"
                    // onward is kept, or the whole text when the other marker appears; either
                    // marker must sit after index 0. With 2, the text is stored and
                    // makeUnlicensedMessage runs, whose dialog disconnects the device 500 ms
                    // later, and the method returns without showing the text.
                    int infoType = message.arg2;
                    if (infoType == 1) {
                        int modelIndex = text.indexOf("Model:");
                        int twn4Index = text.indexOf("TWN4");
                        if (modelIndex > 0) {
                            String readerInfo = text.substring(modelIndex);
                            AppLog.LOG.logf("setReaderInfo: %s\n", readerInfo);
                            device.setReaderInfo(readerInfo);
                        } else if (twn4Index > 0) {
                            AppLog.LOG.logf("setReaderInfoNF4: %s\n", text);
                            device.setReaderInfo(text);
                        }
                    } else if (infoType == 2) {
                        AppLog.LOG.logf("setReaderInfo(PosiTector): %s\n", text);
                        device.setReaderInfo(text);
                        makeUnlicensedMessage(device.getAddress(), device.getName(), text);
                        return;
                    }
                    notifier.showMessage(address, text);
                    break;
                }
                // Message 13 is sent as plain text info. The setup-done text here also closes
                // progress and disconnects the device.
                case 13: {
                    String text = data.getString("string");
                    AppLog.LOG.logf("DeviceHandler.HandleMessage:short toast message: %s\n", text);
                    notifier.sendTextInfoPlain(address, text);
                    if (text.contains("BlueSnap setup done")) {
                        makeProgress(address, 4, "");
                        readerController.disconnect(address);
                    }
                    break;
                }
                case 14: {
                    String text = data.getString("string");
                    AppLog.LOG.logf("DeviceHandler.HandleMessage:MESSAGE_STACK_TOAST %s\n", text);
                    // Each entry keeps a trailing newline, so the joined toast shows one entry per
                    // line.
                    messageStack.add(text + "\n");
                    String[] lines;
                    // At five or more entries, the first five are copied into slots 1 to 5 and
                    // slot 0 becomes "...". The loop joins the slots from last to first. Entries A
                    // to E give E D C B A then "...", and entries A to G give the same text,
                    // because entries after the fifth are not copied.
                    if (messageStack.size() >= 5) {
                        String[] stacked = (String[]) messageStack.toArray(new String[messageStack.size()]);
                        lines = new String[6];
                        System.arraycopy(stacked, 0, lines, 1, 5);
                        lines[0] = "...";
                    } else {
                        lines = (String[]) messageStack.toArray(new String[messageStack.size()]);
                    }
                    toastText = "";
                    for (int index = lines.length; index > 0; index--) {
                        toastText = toastText + lines[index - 1];
                    }
                    // showStackToast reads the toastText field when it runs on the main Looper,
                    // not the value at the time of posting.
                    new Handler(Looper.getMainLooper()).post(() -> showStackToast(address));
                    if (text.contains("BlueSnap setup done")) {
                        makeProgress(address, 4, "");
                    }
                    break;
                }
                case 41:
                    AppLog.LOG.log("DeviceHandler.HandleMessage:MESSAGE_BATCH\n");
                    break;
                case 109: {
                    AppLog.LOG.log("DeviceHandler.HandleMessage:MSG_GET_SN_RESP\n");
                    String serialNumber = data.getString("string");
                    AppLog.LOG.logf("scanner SN: %s\n", serialNumber);
                    // The serial number is stored in the registry before both callbacks, so
                    // onDeviceInfoUpdated listeners can read it.
                    deviceStore.setSerialNumber(address, serialNumber);
                    notifier.sendDeviceSn(address, serialNumber);
                    notifier.onDeviceInfoUpdated(address);
                    break;
                }
                case 111: {
                    AppLog.LOG.log("DeviceHandler.HandleMessage:MSG_GET_FW_RESP\n");
                    String firmware = data.getString("string");
                    AppLog.LOG.logf("scanner FW: %s\n", firmware);
                    notifier.sendDeviceFw(address, firmware);
                    AppLog.LOG.logf("setReaderInfo: %s\n", firmware);
                    // The firmware text replaces any reader info that message 12 set.
                    device.setReaderInfo(firmware);
                    break;
                }
                case 112:
                case 115:
                case 312:
                case 412:
                    parseDataFromDevice(message);
                    break;
                // Message 113 is the main connection-status path. Message 133 and the timeout from
                // dismissConnectProgress also end up in parseBluetoothState.
                case 113: {
                    int state = message.arg1;
                    AppLog.LOG.logf("DeviceHandler.HandleMessage:BluetoothService.MSG_CONNECTION_STATUS: state:%d [%s]\n",
                            state, SioDevice.getStateName(state));
                    if (device != null) {
                        // A repeated state is only logged here. It is still processed and reported
                        // like a new one.
                        if (device.getState() == state) {
                            AppLog.LOG.log("--- DeviceHandler.HandleMessage:BluetoothService.MSG_CONNECTION_STATUS: The same state. !!!--------------------\n");
                        }
                        parseBluetoothState(address, state);
                        notifier.onConnectionStatus(address, state);
                        // A connected device resets the FN press count and clears the stacked
                        // toast lines.
                        if (state == 3) {
                            fnPressCount = 0;
                            clearMsgStackIfDeviceConnected();
                        }
                        // States 4 and 0 raise the out-of-range notification when its alarm
                        // setting is on, using that setting's sound and vibrate options.
                        if ((state == 4 || state == 0) && deviceStore.getSettings().alarmOutOfRange) {
                            readerController.showNotification("Device manager",
                                    "Device " + device.getName() + " is out of range",
                                    deviceStore.getSettings().alarmOutOfRangeSoundEnabled, deviceStore.getSettings().alarmOutOfRangeSound,
                                    deviceStore.getSettings().alarmOutOfRangeVibrate, "SDM_Channel_out_of_range");
                        }
                    }
                    break;
                }
                // Progress kind 1 belongs to 116 and 117. Connection progress uses kind 0,
                // BLE-name progress kind 2 and configuration kind 3.
                case 116: {
                    String text = data.getString("string");
                    AppLog.LOG.logf("DeviceHandler.HandleMessage:MSG_PROGRESS_START: %s\n", text);
                    notifier.startProgress(address, 1, "", text);
                    break;
                }
                case 117:
                    AppLog.LOG.log("DeviceHandler.HandleMessage:MSG_PROGRESS_STOP\n");
                    notifier.stopProgress(address, 1);
                    break;
                case 118: {
                    String hash = data.getString("string");
                    AppLog.LOG.logf("DeviceHandler.HandleMessage:SioCommands.MSG_DEVICE_HASH: %s\n", hash);
                    // The registry gets the hash even when it is null. The service and the
                    // callbacks only receive a non-null one.
                    deviceStore.updateBleName(address, hash);
                    if (hash != null) {
                        setBleName(address, hash);
                        notifier.sendUpdateBleName(address, hash);
                    }
                    break;
                }
                case 119: {
                    AppLog.LOG.log("DeviceHandler.HandleMessage:MSG_GET_TOKEN_RESP\n");
                    String token = data.getString("string");
                    AppLog.LOG.logf("scanner token: %s\n", token);
                    scannerStates.setToken(device, token);
                    break;
                }
                case 123:
                    AppLog.LOG.log("DeviceHandler.HandleMessage:MESSAGE_BAD_DATA_FORMAT\n");
                    notifier.sendError(address, 28, ErrorMessages.getErrorMessage(28));
                    break;
                case 125: {
                    String text = data.getString("string");
                    int level = message.arg2;
                    boolean showBatt = device.getScanSettings().showBattery;
                    AppLog.LOG.logf("DeviceHandler.HandleMessage:MSG_GET_BAT_LVL_RESP: %s (show_batt=%B)\n", text,
                            showBatt);
                    // The text and showBatt are only logged. onBatteryLevel decides what is stored
                    // and posted.
                    onBatteryLevel(address, level);
                    break;
                }
                case 127: {
                    int result = message.arg1;
                    AppLog.LOG.logf("DeviceHandler.HandleMessage:MSG_WRITE_EPC_RESP: %d\n", result);
                    notifier.sendWriteEpcResponse(address, result);
                    // Both paths first call sendWriteEpcResponse. Scanner type 24 then gets its
                    // result as a local "write_epc_result" broadcast, while every other type
                    // reports to DeviceSettingsFragment on the main Looper.
                    if (ScannerHandler.resolveScannerType(device.getName(), true, device.getScannerCode()) == 24) {
                        Intent intent = new Intent("write_epc_result");
                        intent.putExtra("device_address", address);
                        intent.putExtra("writeresult", result);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        break;
                    }
                    String resultMessage = data.getString("message");
                    String postMessage = resultMessage != null ? resultMessage : "";
                    new Handler(Looper.getMainLooper()).post(
                            () -> DeviceSettingsFragment.onWriteResult(address, message.what, result, postMessage));
                    break;
                }
                case 129: {
                    int result = message.arg1;
                    String resultMessage = data.getString("message");
                    if (resultMessage == null) {
                        resultMessage = "";
                    }
                    AppLog.LOG.logf("DeviceHandler.HandleMessage:MSG_WRITE_USERDATA_RESP: %d (%s)\n", result,
                            resultMessage);
                    String postMessage = resultMessage;
                    new Handler(Looper.getMainLooper()).post(
                            () -> DeviceSettingsFragment.onWriteResult(address, message.what, result, postMessage));
                    notifier.sendWriteTagResponse(address, result);
                    break;
                }
                case 130: {
                    int result = message.arg1;
                    String resultMessage = data.getString("message");
                    if (resultMessage == null) {
                        resultMessage = "";
                    }
                    AppLog.LOG.logf("DeviceHandler.HandleMessage:MSG_WRITE_USERDATA_RESP_WITH_READ_CHECK: %d (%s)\n",
                            result, resultMessage);
                    String postMessage = resultMessage;
                    new Handler(Looper.getMainLooper()).post(
                            () -> DeviceSettingsFragment.onWriteResult(address, message.what, result, postMessage));
                    notifier.sendWriteTagWithReadCheckResponse(address, result);
                    break;
                }
                case 133: {
                    int state = message.arg1;
                    String name = data.getString("string");
                    AppLog.LOG.logf("DeviceHandler.HandleMessage:BluetoothService.MSG_WAIT_CONNECTION:\nAddress:%s Name:%s state:%d [%s]\n",
                            address, name, state, SioDevice.getStateName(state));
                    // An incoming connection in state 3 registers or refreshes the device as type
                    // 1, under the name from the "string" extra. It then goes through the same
                    // connected handling as message 113.
                    if (state == 3) {
                        SioDevice newDevice = new SioDevice(name, address, "", 1, -1, false, -1);
                        if (deviceStore.getDeviceByAddress(address) == null) {
                            deviceStore.addDevice(newDevice);
                        } else {
                            deviceStore.updateDevice(newDevice);
                        }
                        parseBluetoothState(address, state);
                        notifier.onConnectionStatus(address, state);
                    }
                    break;
                }
                case 134:
                    AppLog.LOG.log("Handler.HandleMessage: MSG_FBTA\n");
                    break;
                case 150: {
                    int result = message.arg1;
                    AppLog.LOG.logf("DeviceHandler.HandleMessage:MSG_LOCK_TAG_RESP: %d\n", result);
                    new Handler(Looper.getMainLooper()).post(() -> DeviceSettingsFragment.onLockTagResult(result));
                    break;
                }
                // Scanner types 0 and 23 ignore packet-flag replies. For other types the new start
                // and action bytes are saved only when one of them differs, so repeated replies do
                // not rewrite the settings.
                case 154: {
                    ScannerHandler scanner = btService.getScanner(address);
                    if (scanner != null) {
                        int protocolType = scanner.getScannerType();
                        if (protocolType == 0 || protocolType == 23) {
                            AppLog.LOG.log("DeviceHandler.HandleMessage:MESSAGE_GET_PACKET_FLAGS_RESP: return \n");
                            return;
                        }
                    }
                    int startByte = data.getInt("start_byte");
                    int actionByte = data.getInt("action_byte");
                    ScanSettings2 scanParams = device.getScanSettings();
                    if (scanParams.startByte == startByte && scanParams.actionByte == actionByte) {
                        break;
                    }
                    scanParams.startByte = startByte;
                    scanParams.actionByte = actionByte;
                    AppLog.LOG.logf("DeviceHandler.UpdateScannerParameters[%s]: start_byte=%d action_byte=%d\n",
                            address, startByte, actionByte);
                    deviceStore.setScanSettings(address, scanParams);
                    break;
                }
                // Setup done. This cancels the device's 8-second setup timer started by
                // updateScannerSettings, closes configuration progress (kind 3, state 2) and runs
                // the setup-done notice on the main Looper.
                case 156: {
                    AppLog.LOG.logf("Handler.HandleMessage: MSG_SCANNER_SETUP_DONE: %s\n", device.getName());
                    stopSetupTimer(device.getAddress());
                    scannerStates.onSetupDone(device);
                    notifier.sendScannerSetupDone(device.getAddress(), device.getName());
                    notifier.stopProgress(address, 3);
                    notifier.sendProgressState(address, 3, 2, "", "");
                    boolean ble = device.getDeviceType() == 2;
                    int scannerType = ScannerHandler.resolveScannerType(device.getName(), ble, device.getScannerCode());
                    new Handler(Looper.getMainLooper()).post(() -> onScannerSetupDone(scannerType, device));
                    break;
                }
                case 158:
                    AppLog.LOG.log("Handler.HandleMessage: MESSAGE_WRITE_EPC_RETURN\n");
                    break;
                case 159:
                    AppLog.LOG.log("Handler.HandleMessage: MESSAGE_CLEAR_TAG_ID\n");
                    // Clearing the tag id and the writing flag ends the write-tag mode that
                    // internalDataProcessing checks.
                    scannerStates.setTagIdToWrite(device, null);
                    scannerStates.setWritingTag(device, false);
                    break;
                case 161: {
                    String text = data.getString("string");
                    AppLog.LOG.logf("DeviceHandler.HandleMessage:conformation message: %s\n", text);
                    Intent intent = new Intent(context, MessageDialogActivitySDM.class);
                    intent.putExtra("dialog_message", text);
                    showDialogActivity(context, intent);
                    break;
                }
                case 162:
                    AppLog.LOG.log("DeviceHandler.HandleMessage:disconnect from device\n");
                    readerController.disconnect(address);
                    break;
                case 166: {
                    int tagState = message.arg1;
                    AppLog.LOG.logf("DeviceHandler.HandleMessage:MSG_TAG_ARRIVED: %d\n", tagState);
                    new Handler(Looper.getMainLooper()).post(
                            () -> DeviceSettingsFragment.onTagArrived(address, message.what, tagState));
                    break;
                }
                case 167:
                    // The close request is sent only to a visible dialog and only when a GUI is
                    // available. It reuses the dialog activity with the "is_finish" extra.
                    if (MessageDialogActivitySDM.visible && AppLog.guiAvailable) {
                        AppLog.LOG.log("DeviceHandler.HandleMessage: close conformation dialog\n");
                        Intent intent = new Intent(context, MessageDialogActivitySDM.class);
                        intent.putExtra("is_finish", true);
                        showDialogActivity(context, intent);
                        Log.d("RS4", "MessageDialogActivitySDM MESSAGE_SDM_CLOSE_DIALOG_MESSAGE finish\n");
                    }
                    break;
                case 169: {
                    String text = data.getString("string");
                    AppLog.LOG.logf("DeviceHandler.HandleMessage:disable User Data post: %s\n", text);
                    Intent intent = new Intent(context, DisableUserDataPostDialogActivity.class);
                    intent.putExtra("dialog_message", text);
                    intent.putExtra("address", address);
                    showDialogActivity(context, intent);
                    break;
                }
                // No response to setup. Configuration progress closes the same way as for 156, but
                // without the setup-done notice, and type 1 scanners still get the genuine check.
                case 170: {
                    AppLog.LOG.logf("DeviceHandler.HandleMessage:MESSAGE_SDM_SCANNER_NO_RESPONSE: %s\n", address);
                    notifier.onSetupNoResponse(device.getAddress(), device.getName());
                    notifier.stopProgress(address, 3);
                    notifier.sendProgressState(address, 3, 2, "", "");
                    boolean ble = device.getDeviceType() == 2;
                    int scannerType = ScannerHandler.resolveScannerType(device.getName(), ble, device.getScannerCode());
                    if (showSetupDialogs && scannerType == 1) {
                        checkGenuineOnMainThread(device);
                    }
                    break;
                }
                case 171:
                    AppLog.LOG.log("DeviceHandler.HandleMessage:MESSAGE_SEND_LOG\n");
                    notifier.sendLog();
                    break;
                case 172:
                    AppLog.LOG.log("DeviceHandler.HandleMessage:MESSAGE_TAG_PRESENT_EVENT\n");
                    // The tag-present sound plays only when it is enabled and a file is set. The
                    // inner check repeats the length test.
                    if (deviceStore.getSettings().soundOnScanPresent
                            && deviceStore.getSettings().soundFileOnScanPresent.length() > 0) {
                        String soundFile = deviceStore.getSettings().soundFileOnScanPresent;
                        if (soundFile != null && soundFile.length() > 0) {
                            BluetoothUtils.playAudio(context, soundFile, false);
                        }
                    }
                    break;
                case 174: {
                    int result = message.arg1;
                    String userData = data.getString("string");
                    AppLog.LOG.logf("DeviceHandler.HandleMessage:MSG_READ_USERDATA_RESP: %d\n", result);
                    notifier.sendReadTagResponse(address, result, userData);
                    break;
                }
                case 175:
                    AppLog.LOG.log("DeviceHandler.HandleMessage:MSG_WRITE_UD_PROGRESS_START\n");
                    break;
                case 176:
                    AppLog.LOG.log("DeviceHandler.HandleMessage:MSG_WRITE_UD_PROGRESS_STOP\n");
                    break;
                // Messages 180 and 181 set or read the mode through the device's LeDevice.
                case 180: {
                    int truMode = message.arg1;
                    AppLog.LOG.logf("DeviceHandler.HandleMessage:BluetoothService.MESSAGE_SET_TRUCONNECT_MODE: tru_mode:%d\n",
                            truMode);
                    scannerStates.getLeDevice(device).setMode(truMode);
                    break;
                }
                case 181:
                    AppLog.LOG.log("DeviceHandler.HandleMessage:BluetoothService.MESSAGE_GET_TRUCONNECT_MODE\n");
                    scannerStates.getLeDevice(device).readMode();
                    break;
                case 183: {
                    AppLog.LOG.log("DeviceHandler.HandleMessage:MSG_NF4_RAW_PAC\n");
                    String rawPac = data.getString("string");
                    AppLog.LOG.logf("rawPacHexString : %s\n", rawPac);
                    // Raw PAC text is forwarded as "raw_pac_data_event" when the PAC wizard is in
                    // the foreground, or when the FAC wizard is receiving and the text is not
                    // null. In every other case it is dropped.
                    if (!NF4PacWizardActivity.isActivityForeground() && (!NF4FACWizardActivity.isReceiving() || rawPac == null)) {
                        break;
                    }
                    AppLog.LOG.log("Scanning is ignored when raw pac\n");
                    Intent intent = new Intent("raw_pac_data_event");
                    intent.putExtra("raw_pac", rawPac);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    break;
                }
                case 201:
                    data.getString("mgap_name");
                    data.getString("mgap_value");
                    break;
                case 203: {
                    int result = message.arg1;
                    AppLog.LOG.logf("DeviceHandler.HandleMessage:MESSAGE_SDM_CMODE_RESPONSE: %d\n", result);
                    Intent intent = new Intent("write_epc_cmode_cmd_response");
                    intent.putExtra("device_address", address);
                    intent.putExtra("cmode_result", result);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    break;
                }
                case 207: {
                    String mode = data.getString("string");
                    AppLog.LOG.logf("DeviceHandler.HandleMessage:MSG_SCANNER_MODE: %s\n", mode);
                    ScanSettings2 scanParams = device.getScanSettings();
                    // The reported working mode is saved into the device settings, so later
                    // updateScannerSettings calls send it back as "scanner_working_mode".
                    scanParams.scannerWorkingMode = mode;
                    AppLog.LOG.logf("DeviceHandler.UpdateScannerParameters[%s]: scanner_working_mode=%s\n", address,
                            mode);
                    deviceStore.setScanSettings(address, scanParams);
                    break;
                }
                case 204: {
                    String text = data.getString("string");
                    AppLog.LOG.logf("DeviceHandler.MESSAGE_SDM_DIALOG_MESSAGE_TO_START_SEARCH_TAP_OK :conformation message: %s\n",
                            text);
                    Intent intent = new Intent(context, MessageDialogActivityToStartSearchTagByOkTapSDM.class);
                    intent.putExtra("dialog_message", text);
                    intent.putExtra("address", address);
                    showDialogActivity(context, intent);
                    break;
                }
                case 206: {
                    String text = data.getString("string");
                    AppLog.LOG.logf("DeviceHandler.HandleMessage:MESSAGE_SDM_DIALOG_MESSAGE_WITH_OPEN_SETTINGS: %s\n",
                            text);
                    Intent intent = new Intent(context, MessageDialogWithOpenSettingsActivitySDM.class);
                    intent.putExtra("dialog_message", text);
                    // This dialog gets the address under the key "Address" with a capital A, while
                    // the dialogs of 169, 204 and 215 use "address".
                    intent.putExtra("Address", address);
                    showDialogActivity(context, intent);
                    break;
                }
                case 210: {
                    int result = message.arg1;
                    AppLog.LOG.logf("DeviceHandler.HandleMessage:MSG_WRITE_AFI_RESP: %d\n", result);
                    notifier.sendWriteAfiResponse(address, result);
                    Intent intent = new Intent("write_afi_result");
                    intent.putExtra("device_address", address);
                    intent.putExtra("writeresult", result);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    break;
                }
                case 211: {
                    int truMode = message.arg1;
                    int truConnRes;
                    // Maps the reported mode for the callback: 1 becomes 0, 3 becomes 1 and any
                    // other value becomes -1.
                    if (truMode == 1) {
                        truConnRes = 0;
                    } else if (truMode == 3) {
                        truConnRes = 1;
                    } else {
                        truConnRes = -1;
                    }
                    AppLog.LOG.logf("DeviceHandler.HandleMessage:MESSAGE_TRUCONNECT_MODE: %d -> %d\n", truMode,
                            truConnRes);
                    notifier.sendTruconnectMode(address, truConnRes);
                    break;
                }
                case 215: {
                    String text = data.getString("string");
                    AppLog.LOG.logf("DeviceHandler.MESSAGE_SDM_DIALOG_MESSAGE_KEYBOARD_MODE :message: %s\n", text);
                    Intent intent = new Intent(context, MessageDialogSwitchToKeyboardMode.class);
                    intent.putExtra("dialog_message", text);
                    intent.putExtra("address", address);
                    // Switching to keyboard mode ends setup. The setup timer is cancelled and
                    // configuration progress closed before the dialog opens.
                    stopSetupTimer(address);
                    notifier.stopProgress(address, 3);
                    CallbacksSender.getInstance().sendProgressState(address, 3, 2, "", "");
                    showDialogActivity(context, intent);
                    break;
                }
                case 1162:
                    AppLog.LOG.log("DeviceHandler.HandleMessage:disconnect from device and autoreconnect next\n");
                    // Unlike 162, this uses disconnectLost, which its log line pairs with an
                    // automatic reconnect afterwards.
                    readerController.disconnectLost(address);
                    break;
                case 11113: {
                    int state = message.arg1;
                    AppLog.LOG.logf("DeviceHandler.HandleMessage:MSG_CONNECTION_STATUS_LLRP. State: %d\n", state);
                    // On state 3, an unknown address is registered as a new type 5 device named
                    // after LlrpManager, with its tag list cleared, and a known one is marked
                    // active. In both cases LlrpManager takes the address and reloads its
                    // parameters before the connected handling runs.
                    if (state == 3) {
                        SioDevice llrpDevice = deviceStore.getDeviceByAddress(address);
                        if (device == null) {
                            llrpDevice = new SioDevice(LlrpManager.getInstance(context).name, address, "", 5, -1, false,
                                    -1);
                            LlrpManager.getInstance(context).clearTags();
                            scannerStates.setActive(llrpDevice, true);
                            deviceStore.addDevice(llrpDevice);
                        } else {
                            scannerStates.setActive(llrpDevice, true);
                            deviceStore.updateDevice(llrpDevice);
                        }
                        LlrpManager.getInstance(context).address = address;
                        LlrpManager.getInstance(context).loadParams();
                        parseBluetoothState(address, state);
                        notifier.onConnectionStatus(address, state);
                        notifier.onSetupStarted(llrpDevice.getAddress(), llrpDevice.getName());
                    } else if (state == 5) {
                        String text = data.getString("message");
                        if (text == null) {
                            text = "";
                        }
                        String title = device != null ? String.format("Config %s", device.getName()) : "Configuration";
                        notifier.startProgress(address, 3, title, text);
                        notifier.sendProgressState(address, 3, 0, title, text);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // Each record is parsed to text with its newlines removed, may open an app, and is then
        // sent to the service as what 115, the code that onMessage routes to parseDataFromDevice.
        // Without btService the records are only parsed.
        public void processNdefMessage(String address, NdefMessage message) {
            if (message == null) {
                return;
            }
            NdefRecord[] records = message.getRecords();
            if (records != null && records.length != 0) {
                AppLog.LOG.logf("DeviceHandler.processNDEF. records: %d \n", records.length);
                for (NdefRecord record : records) {
                    String recordData = NdefMessageParser.parseRecord(record).replace("\n", "");
                    byte[] type = record.getType();
                    // Only URI-type records open an app, and only when launchAppForScanData is on.
                    // The text is tried as a package name first, then as a whole vCard, then as a
                    // URI, and the chooser starts only if some activity resolves the intent.
                    if (deviceStore.getSettings().launchAppForScanData && record.getType() != null
                            && (Arrays.equals(type, NdefRecord.RTD_URI)
                            || record.getTnf() == NdefRecord.TNF_ABSOLUTE_URI
                            || record.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE)) {
                        try {
                            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(recordData);
                            Intent intent;
                            if (launchIntent != null) {
                                AppLog.LOG.log("DeviceHandler. launch intent by package\n");
                                intent = launchIntent;
                            } else if (recordData.startsWith("BEGIN:VCARD") && recordData.endsWith("END:VCARD")) {
                                AppLog.LOG.log("DeviceHandler. launch intent by vCard\n");
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(recordData), "text/vcard");
                            } else {
                                Uri uri = Uri.parse(recordData);
                                intent = new Intent(Intent.ACTION_VIEW, uri);
                            }
                            if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Intent chooser = Intent.createChooser(intent, "Open With");
                                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(chooser);
                            }
                        } catch (NullPointerException e) {
                            AppLog.LOG.logf("DeviceHandler.parse URI %s\n", e);
                        } catch (Exception e) {
                            AppLog.LOG.logf("DeviceHandler.parse URI Exception %s\n", e);
                        }
                    }
                    Bundle bundle = new Bundle();
                    // The record text goes out as UTF-8 bytes, with the byte length in arg1 and -1
                    // in arg2.
                    byte[] bytes = recordData.getBytes(StandardCharsets.UTF_8);
                    bundle.putByteArray("data", bytes);
                    BluetoothService service = btService;
                    if (service != null) {
                        service.sendDataToClients(115, address, bytes != null ? bytes.length : 0, -1, "", bundle);
                    }
                }
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // The cast to LocalBinder requires the service to run in this process. registerCallback
        // runs before message 100 is dispatched, and onMessage ignores any 100 it receives.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            btService = ((BluetoothService.LocalBinder) binder).getService();
            BluetoothService service = btService;
            if (service != null) {
                serviceBound = Boolean.TRUE;
                service.registerCallback(callback);
                btService.setContext(context);
                Message message = Message.obtain(null, 100);
                btService.dispatchMessage(message);
                AppLog.LOG.log("DeviceHandler. onBTServiceConnected\n");
            } else {
                AppLog.LOG.log("DeviceHandler. BTServiceBinder == null !!!\n");
            }
        }

        // Clearing serviceBound makes every guarded sender drop its requests until the service is
        // bound again.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLog.LOG.log("DeviceHandler. onServiceDisconnected\n");
            btService = null;
            serviceBound = Boolean.FALSE;
        }
    };

    /**
     * Must run on a thread that has a Looper, because both handlers use the no-argument Handler
     * constructor, which binds to the current thread's Looper and throws without one. Binding the
     * service is a separate call to bindBluetoothService.
     */
    public DeviceHandler(Context context, BleHandler deviceListener) {
        this.context = context;
        bleWriter = new SoftResetter(context);
        this.deviceListener = deviceListener;
        closing = false;
        notifier = CallbacksSender.getInstance();
        deviceStore = DeviceRegistry.getInstance();
        bluetoothSetup = InstanceHolder.getInstance().getDataBuffer();
        scannerStates = BluetoothServiceAccessor.getInstance();
        readerController = InstanceHolder.getInstance();
        mainHandler = new Handler();
        timerHandler = new Handler();
        disconnectRunnable = () -> dismissConnectProgress();
        pendingLeDevice = null;
        configRunnable = () -> runConfigBleDevice();
        IntentFilter filter = new IntentFilter("ability_to_receive_scan_event");
        filter.addAction("accessibility_service_event");
        filter.addAction("write_epc_cmode_cmd");
        filter.addAction("clone_id_ability_to_receive_scan_event");
        // The receiver starts listening here, before any service binding, so monitor and clone
        // state can be set early.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        loadPreferences();
    }

    /**
     * Timeout for connection, disconnection and setup progress. It feeds a synthetic status 113
     * with state 1 for pendingAddress through onMessage. The normal path then closes the dialog
     * and, for pendingAddress, counts a failed attempt that may retry or switch type.
     */
    private void dismissConnectProgress() {
        AppLog.LOG.log("**** DeviceHandler.runnableCloseProgress.dismiss ConnectProgress dialog ***\n");
        Bundle bundle = new Bundle();
        bundle.putString("address", pendingAddress);
        Message message = Message.obtain(null, 113, 1, -1);
        message.setData(bundle);
        callback.onMessage(message);
    }

    /**
     * Runs 700 ms after BOND_BONDED. pendingLeDevice is set to null after use, so a second run
     * finds nothing and only logs.
     */
    private void runConfigBleDevice() {
        AppLog.LOG.log("BOND_BONDED. ConfigBLEdevice.postDelayed.run()\n");
        LeDevice leDevice = pendingLeDevice;
        if (leDevice != null) {
            leDevice.configureDevice();
            pendingLeDevice = null;
        } else {
            AppLog.LOG.log("BOND_BONDED. ConfigBLEdevice.postDelayed.run()  leDevConf = null;\n");
        }
    }

    /**
     * Disconnects first, then shows the short text as a device message and the full text as a
     * short toast.
     */
    private void showGenuineDisconnectDialog(String address, String shortText, String fullText) {
        AppLog.LOG.log("DeviceHandler.showGenuineDisconnectDialog.disconnect (500ms)\n");
        readerController.disconnect(address);
        showMessage(shortText, address);
        showShortToast(fullText);
    }

    /**
     * Type 5 devices are skipped. Type 2 devices are checked by display name unless their scanner
     * type is 21 or 41. Scanner type 1 is checked only once setup is done, other types at once,
     * and the nag goes to the activity dialog while it is showing, otherwise to a 5-second toast.
     */
    private void checkGenuineAfterConnect(SioDevice device) {
        if (device != null) {
            String address = device.getAddress();
            String name = device.getName();
            int deviceType = device.getDeviceType();
            if (deviceType != 5) {
                int scannerType = ScannerHandler.resolveScannerType(name, true, device.getScannerCode());
                if (deviceType == 2 && scannerType != 21 && scannerType != 41) {
                    name = device.getDisplayName();
                }
                AppLog.LOG.logf("STATE_CONNECTED.genuinename: %s\n", name);
                if ((scannerType != 1 || device.isSetupDone())
                        && !readerController.isGenuine(address, name, deviceType)) {
                    String nagText = "Avoid this dialog by using SerialDeviceManager with genuine Scanfob\u00ae or idChamp brand scanner or get SerialDeviceManager license to use with any scanner.";
                    AppLog.LOG.logf("%s\n", nagText);
                    if (DeviceManagerActivity.isShowing()) {
                        notifier.sendShowDialog(nagText, 5000);
                    } else {
                        showToast(nagText, 5000);
                    }
                }
            }
        }
    }

    /**
     * Stores the state and then reacts to it. States other than connected reset the battery level
     * to -1. State 4 may start auto-reconnect. State 3 fills in a missing name, refreshes the
     * Bluetooth type and schedules the first command and the genuine check. State 0 with pending
     * action 3 reconnects after 2300 ms.
     */
    private void parseBluetoothState(String address, int state) {
        AppLog.LOG.logf("DeviceHandler.ParseBluetoothState: [%s] state=%d\n", address, state);
        SioDevice device = deviceStore.getDeviceByAddress(address);
        if (device != null) {
            deviceStore.setState(address, state);
            int deviceType = device.getDeviceType();
            // While an auto-reconnect timer runs, failed or lost states are stored and nothing
            // else happens, so the progress and retry logic of processConnectionState stays out of
            // the timer's way.
            if (scannerStates.getAutoReconnectTimer(device) != null && state != 3) {
                AppLog.LOG.log("DeviceHandler.ParseBluetoothState: autoreconnectProc\n");
                return;
            }
            processConnectionState(address, state);
            if (state != 3) {
                scannerStates.setBatteryLevel(device, -1);
            }
            if (state != 0) {
                if (state != 3) {
                    // Only type 1 and type 4 devices get the 6-second auto-reconnect timer, and
                    // each gets only one.
                    if (state == 4 && (device.getDeviceType() == 1 || device.getDeviceType() == 4)
                            && deviceStore.getSettings().autoReconnect
                            && scannerStates.getAutoReconnectTimer(device) == null) {
                        startAutoReconnectTimer(address);
                    }
                } else {
                    // A device with no name takes it from the adapter, for types 1, 2 and 11 only.
                    if ((device.getName() == null || device.getName().length() == 0)
                            && (deviceType == 1 || deviceType == 2 || deviceType == 11)) {
                        BluetoothAdapter adapter = BluetoothUtils.getBluetoothAdapter(context);
                        if (adapter != null) {
                            BluetoothDevice remoteDevice = adapter.getRemoteDevice(address);
                            if (remoteDevice != null) {
                                String name = remoteDevice.getName();
                                deviceStore.updateName(address, name);
                            }
                        }
                    }
                    updateBluetoothDeviceType(device);
                    if (deviceType == 1 || deviceType == 4) {
                        // Types 1 and 4 get their first command after 50 ms when isEmConnectorDevice
                        // is true and after 1000 ms otherwise.
                        startFirstCommand(address, readerController.isEmConnectorDevice(address) ? 50 : 1000, false);
                    }
                    // A connected device no longer needs its auto-reconnect timer.
                    stopAutoReconnectTimer(address);
                    // Scanner type 37 skips the genuine check.
                    if (ScannerHandler.resolveScannerType(device.getName(), deviceType == 1, device.getScannerCode()) != 37) {
                        if (showSetupDialogs) {
                            checkGenuineOnMainThread(device);
                        }
                    } else {
                        AppLog.LOG.log("DeviceHandler.ParseBluetoothState: autoreconnectProc\n");
                    }
                }
            } else if (scannerStates.getPendingAction(device) == 3) {
                String name = device.getName();
                // Pending action 3 reconnects 2300 ms after the disconnect, using the name
                // captured at this point. new Handler binds to the calling thread's Looper.
                new Handler().postDelayed(() -> connectDelayed(address, name), 2300L);
            }
            AppLog.LOG.logf("DeviceManagerActivity.sendConnectionState [%d] %s)\n", state, address);
        } else {
            AppLog.LOG.logf("DeviceHandler.CMD_DISMISS if device already removed [%s])\n", address);
            makeProgress(address, 4, "");
        }
    }

    /**
     * startReset runs synchronously on the calling thread.
     */
    private void resetDevice(SioDevice device) {
        bleWriter.startReset(device);
    }

    /**
     * new Handler binds to the calling thread's Looper. That is why stopSetup and the stream
     * monitor, which run on Timer threads, first post this call to the main Looper.
     */
    private void resetDeviceDelayed(SioDevice device) {
        new Handler().postDelayed(() -> resetDevice(device), 200L);
    }

    /**
     * Only logs whether the key is the configured trigger. The expected action 0 is
     * KeyEvent.ACTION_DOWN.
     */
    private void processKeyEvent(int keyCode, int keyAction) {
        boolean cmodeAction = isCModeKeyEvent(0, keyCode, keyAction);
        AppLog.LOG.logf("DeviceHandler.ProcessKeyEvent[bCmodeAction: %B]\n", cmodeAction);
    }

    /**
     * Returns true whenever the reflective call did not throw, whatever value removeBond itself
     * returned.
     */
    private boolean unpairDevice(BluetoothDevice device) {
        AppLog.LOG.logf("BT unpairDevice %s\n", device.getAddress());
        boolean removed;
        try {
            // removeBond is hidden from the public BluetoothDevice API
            device.getClass().getMethod("removeBond").invoke(device);
            removed = true;
        } catch (Exception e) {
            AppLog.LOG.logf("BT unpairDevice %s exception %s\n", device.getAddress(), e.toString());
            removed = false;
        }
        return removed;
    }

    /**
     * Returns -1 for text that is not an int, such as "12a" or null. The text "-1" also gives -1
     * and cannot be told apart from a failure.
     */
    private int parseInt(String text) {
        int value = -1;
        try {
            value = Integer.valueOf(text);
        } catch (NumberFormatException e) {
            // not a number: -1
        }
        return value;
    }

    /**
     * Plays the scan sound only when it is enabled and a file is set.
     */
    private void playScanSound(int builtInType) {
        if (deviceStore.getSettings().soundOnScan && deviceStore.getSettings().soundFileOnScan.length() > 0) {
            String soundFile = deviceStore.getSettings().soundFileOnScan;
            // On the device model matched through Build.MODEL, built-in type 6 swaps a sound file
            // whose name has the checked marker for the alternate file under the app base
            // directory.
            if (Build.MODEL.contains("PDT-90P")) {
                if (soundFile.contains("A9Barcode") && builtInType == 6) {
                    soundFile = FileUtils.getBaseDir(context) + "/media/alarms/A9UHF.mp3";
                }
                AppLog.LOG.logf("DeviceHandler.PDT-90P[BuiltInReaderType=%d].soud_file: %s\n", builtInType, soundFile);
            }
            // Passes true here, while the tag-present sound in message 172 passes false.
            BluetoothUtils.playAudio(context, soundFile, true);
        }
    }

    /**
     * Reports the new EPC to the settings fragment, then writes it to the given reader index with
     * the fragment's epcBytes. Nothing is written when there is no manager or epcBytes is null.
     */
    private void writeEpcToBuiltIn(int index, String epc) {
        AppLog.LOG.logf("DeviceHandler.Write EPC to tag = %s\n", epc);
        AppLog.LOG.logBytes(BuiltInReaderSettingsFragment.epcBytes);
        BuiltInReaderSettingsFragment.sendTagDetected(epc);
        BuiltInReaderManager manager = readerController.getBuiltInReaders();
        if (manager != null && BuiltInReaderSettingsFragment.epcBytes != null) {
            byte[] tagEpc = RfidScanner.hexToBytes(epc);
            AppLog.LOG.log("DeviceHandler.tagEPC:\n");
            AppLog.LOG.logBytes(tagEpc);
            manager.writeEpcTagData(index, tagEpc, BuiltInReaderSettingsFragment.epcBytes);
        }
    }

    private byte[] clipData(byte[] data) {
        return doClipBytes(data);
    }

    /**
     * Needs DeviceManagerActivity.instance as the dialog context, which connectDisconnectLocal
     * checks before calling. OK stops constant read and disconnects 200 ms later, while Cancel
     * disconnects at once without stopping it.
     */
    private void askDisableCMode(SioDevice device, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceManagerActivity.instance);
        builder.setCancelable(false);
        builder.setTitle("Constant Read Mode");
        builder.setMessage(String.format("%s\nhas cMode ON.\nSet cMode OFF and disconnect?", device.getName()));
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> onDisableCModeOk(device, dialog, which))
                .setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> onDisableCModeCancel(device, dialog, which));
        builder.create().show();
    }

    /**
     * Matches bonded devices by address, ignoring case. Returns the result for the last match, and
     * false when there is no match, no adapter or no connect permission.
     */
    private boolean unpairIfPaired(String address) {
        BluetoothAdapter adapter = BluetoothUtils.getBluetoothAdapter(context);
        boolean unpaired = false;
        if (adapter != null && BluetoothPermissions.hasConnectPermission(context)) {
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            if (bondedDevices != null) {
                AppLog.LOG.log("BT checkIsDevicePaired:\n");
                for (BluetoothDevice device : bondedDevices) {
                    if (device.getAddress().equalsIgnoreCase(address)) {
                        unpaired = unpairDevice(device);
                    }
                }
            }
        }
        return unpaired;
    }

    /**
     * Called when a device reaches state 3, so the stacked toast starts fresh for the next
     * session.
     */
    private void clearMsgStackIfDeviceConnected() {
        AppLog.LOG.log("DeviceHandler.clearMSGStackIfDeviceConnected\n");
        ArrayList<String> stack = messageStack;
        if (stack != null && stack.size() > 0) {
            messageStack.clear();
        }
    }

    /**
     * Saves and switches only when the format is not already ndefModes[0]. A second disable
     * therefore does not overwrite the saved format with ndefModes[0].
     */
    private void disableUserDataPost(String address) {
        AppLog.LOG.logf("DeviceHandler. disableUserDataPost %s\n", address);
        ScanSettings2 settings = readerController.getScannerSettings(address);
        if (settings != null) {
            String current = settings.userDataPostingFormat;
            String[] formats = ScannerConstants.ndefModes;
            if (!current.equals(formats[0])) {
                AppLog.LOG.log("DeviceHandler. disableUserDataPost set off\n");
                savedUserDataPost = settings.userDataPostingFormat;
                settings.userDataPostingFormat = formats[0];
                readerController.saveScannerSettings(address, settings);
            }
        }
    }

    /**
     * Applies the clip preferences to scan text. It returns the input unchanged when
     * "pref_clip_scan_data_btn" is off.
     */
    private String doClip(String data) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if (preferences.getBoolean("pref_clip_scan_data_btn", false)) {
            AppLog.LOG.log("doClip String\n");
            int clipStart = preferences.getInt("filter_clip_at_start_sdm", 0);
            int clipEnd = preferences.getInt("filter_clip_at_end_sdm", 0);
            boolean removeLeadingZeros = preferences.getBoolean("do_not_post_leading_0_sdm", false);
            String clipped;
            if (removeLeadingZeros && data != null && data.length() > 0) {
                clipped = data.replaceFirst("^0*", "");
            } else {
                clipped = data;
            }
            // Clipping needs at least one character left over. With 2 from the start and 1 from
            // the end, "ABCDEFG" becomes "CDEF", while "ABC" stays unchanged.
            if (clipStart + clipEnd < clipped.length()) {
                try {
                    clipped = clipped.substring(clipStart, clipped.length() - clipEnd);
                } catch (IndexOutOfBoundsException e) {
                    AppLog.LOG.logf("doClip %s\n", e.getMessage());
                }
            }
            // Leading zeros are stripped again after clipping. With clips 2 and 1, "00123456"
            // becomes "123456", then "345", and nothing more is removed.
            if (removeLeadingZeros && clipped != null && clipped.length() > 0) {
                clipped = clipped.replaceFirst("^0*", "");
            }
            AppLog.LOG.logf("doClip String[clipStart=%d clipEnd=%d, Leading_0=%B]: %s->%s\n", clipStart, clipEnd,
                    removeLeadingZeros, data, clipped);
            return clipped;
        }
        return data;
    }

    /**
     * Same clip as doClip, without the leading-zero steps. For example, 7 bytes with clips 2 and 1
     * keep bytes 2 to 5, and data no longer than the two clips together comes back unchanged.
     */
    private byte[] doClipBytes(byte[] data) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if (preferences.getBoolean("pref_clip_scan_data_btn", false)) {
            AppLog.LOG.log("doClip byte array\n");
            int clipStart = preferences.getInt("filter_clip_at_start_sdm", 0);
            int clipEnd = preferences.getInt("filter_clip_at_end_sdm", 0);
            if (clipStart + clipEnd < data.length) {
                try {
                    data = Arrays.copyOfRange(data, clipStart, data.length - clipEnd);
                } catch (IndexOutOfBoundsException e) {
                    AppLog.LOG.logf("doClip %s\n", e.getMessage());
                }
            }
        }
        return data;
    }

    /**
     * Splits "prefix:number" scans at the first colon when the filter preference is on. Scans
     * without a colon, or with the filter off, pass through unchanged.
     */
    private String doFacFilter(String data) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if (preferences.getBoolean("filter_fac_enable_sdm", false) && data.contains(":")) {
            AppLog.LOG.logf("doFACfilter %s\n", data);
            String facValue = preferences.getString("filter_fac_value_sdm", "");
            String fac = data.substring(0, data.indexOf(":"));
            String cardNumber = data.substring(data.indexOf(":") + 1);
            // A matching prefix with a batch value combines the two. Numeric batch and number are
            // added, so batch "1000" with "4567\r" gives "5567\r", and otherwise the batch text is
            // prefixed, giving "AB4567\r". A batch of " ", the default, returns the scan
            // unchanged.
            if (facValue != null && facValue.length() > 0 && fac.equals(facValue)) {
                AppLog.LOG.logf("doFACfilter fac equals\n", fac);
                String batchValue = preferences.getString("filter_match_batch_value_sdm", " ");
                if (batchValue != null && !batchValue.equals(" ")) {
                    int batch = parseInt(batchValue);
                    int crIndex = cardNumber.indexOf("\r");
                    if (crIndex >= 0) {
                        cardNumber = cardNumber.replace("\r", "");
                    }
                    int number = parseInt(cardNumber);
                    if (batch != -1 && number != -1) {
                        // The carriage return is added back only when it was not the first
                        // character of the number part.
                        return new StringBuilder().append(batch + number).append(crIndex > 0 ? "\r" : "").toString();
                    }
                    data = new StringBuilder().append(batchValue).append(cardNumber).append(crIndex > 0 ? "\r" : "")
                            .toString();
                }
                return data;
            }
            // A different or empty prefix is dropped, so "123:4567" posts "4567".
            return cardNumber;
        }
        return data;
    }

    /**
     * With the preference on, the device name is prefixed, so "1234" from "Reader1" becomes
     * "Reader1: 1234".
     */
    private String doPostConnectionDeviceName(String data, String name) {
        if (PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getBoolean("pref_post_connection_name", false)) {
            AppLog.LOG.log("doPostConnectionDeviceName\n");
            data = name + ": " + data;
        }
        return data;
    }

    /**
     * The title is only used by the caller. The choice is applied at once with choiceMode 1, which
     * means the item at index 1 plus an address suffix.
     */
    private void doShowBleAttachedToBlueSnapDeviceChoice(String title, String[] items, SioDevice device, int type) {
        AppLog.LOG.logf("doShowBLEAttachedToBlueSnapDeviceChoice has %d records\n", items.length);
        choiceMode = 1;
        applyBlueSnapTypeChoice(device, items, type);
    }

    /**
     * Restores only when a format was saved. savedUserDataPost keeps its value afterwards, so a
     * later enable restores it again.
     */
    private void enableUserDataPost(String address) {
        AppLog.LOG.logf("DeviceHandler. enableUserDataPost %s\n", address);
        ScanSettings2 settings = readerController.getScannerSettings(address);
        if (settings != null) {
            String saved = savedUserDataPost;
            if (saved != null) {
                AppLog.LOG.logf("DeviceHandler. disableUserDataPost set %s\n", saved);
                settings.userDataPostingFormat = savedUserDataPost;
                readerController.saveScannerSettings(address, settings);
            }
        }
    }

    /**
     * Returns the short licence text to post in place of data. It also runs getRegisterLevel and
     * always schedules showGenuineDisconnectDialog 500 ms later on the main Looper, because
     * fullText is never empty.
     */
    private String makeUnlicensedMessage(String address, String name, String info) {
        String appKey = readerController.getRegistrationKey();
        int regType = readerController.checkRegistrationCode(appKey);
        readerController.getRegisterLevel();
        AppLog.LOG.log(String.format("isAppRegistered: %B [type: %d]\n", Boolean.FALSE, regType));
        if (address.length() > 0) {
            String.format("[%s]", address);
        }
        String source;
        // A name containing the checked marker is described in the text as the built-in RS232
        // port.
        if (name.contains("Allegro")) {
            source = "built-in RS232 port";
        } else {
            source = name;
        }
        String fullText = String.format("%s\n%s required to post data from %s.\nPlease contact licensing.example regarding licensing for this type device\n%s",
                name, "", source, info);
        String shortText = String.format("\n%s required to post data from %s\nPlease contact licensing.example regarding licensing for this %s type device",
                "", source, name);
        AppLog.LOG.log(String.format("DeviceHandler.showGenuineDisconnectDialog\n%s", fullText));
        if (fullText.length() > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> showGenuineDisconnectDialog(address, shortText, fullText), 500L);
        }
        return shortText;
    }

    /**
     * With the see-as-new preference on and 5 seconds set, the text reads "Data X was filtered as
     * duplicate within 5 seconds"; otherwise it reads "Data X was filtered".
     */
    private String makeFilteredMessage(String data) {
        boolean seeAsNew = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getBoolean("filter_see_as_new_sdm", false);
        int seconds = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getInt("filter_see_as_new_value_sdm", 0);
        if (seeAsNew && seconds > 0) {
            return "Data " + data + " was filtered as duplicate within " + seconds + " seconds";
        }
        return "Data " + data + " was filtered";
    }

    /**
     * Defaults to true, so filter notices stay off until the preference is set to false.
     */
    private boolean isFilterNoticeDisabled() {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getBoolean("pref_disable_filter_notice", true);
    }

    private void showToast(String text, int duration) {
        notifier.showToast(text, duration);
    }

    /**
     * Bytes are signed, so values from 0x80 up are negative and are never ISO controls. Only 0 to
     * 31 (except LF 10 and CR 13) and 127 make data non-printable: "AB\r\n" is printable, while
     * the single zero byte used for an empty payload is not.
     */
    private boolean isPrintable(byte[] data) {
        boolean printable = false;
        for (byte symbol : data) {
            if (!Character.isLetterOrDigit(symbol) && Character.isISOControl(symbol) && symbol != 10 && symbol != 13) {
                return printable;
            }
        }
        printable = true;
        return printable;
    }

    /**
     * State 0 opens disconnection progress, 1 connection progress, 3 updates the message, 4 closes
     * progress and 5 opens setup progress. States 0, 1 and 5 arm disconnectRunnable as a timeout,
     * and state 4 disarms it.
     */
    private void showProgress(String address, int state, String message) {
        currentAddress = address;
        CallbacksSender sender = CallbacksSender.getInstance();
        SioDevice device = deviceStore.getDeviceByAddress(address);
        String typeName = "";
        String name;
        if (device != null) {
            name = device.getName();
        } else {
            name = "";
        }
        if (name == null) {
            name = "";
        }
        switch (state) {
            case 0: {
                progressTitle = String.format("Disconnection: %s", address);
                if (name.length() > 0) {
                    progressTitle = progressTitle + "\n" + name;
                }
                progressMessage = "waiting...";
                sender.startProgress(address, 0, progressTitle, "waiting...");
                sender.sendProgressState(address, 0, 0, progressTitle, progressMessage);
                AppLog.LOG.log("DeviceHandler.postDelayed. Timer to show DisconnectProgress. 5 sec\n");
                // A disconnection with no status within 5 s runs disconnectRunnable, which closes
                // the dialog through a state 1 report.
                if (timerHandler != null) {
                    timerHandler.removeCallbacks(disconnectRunnable);
                    timerHandler.postDelayed(disconnectRunnable, 5000L);
                }
                break;
            }
            case 1: {
                if (device != null) {
                    typeName = SioDevice.getDeviceTypeName(device.getDeviceType());
                }
                progressTitle = String.format("Connection%s: %s",
                        typeName != null && typeName.length() > 0 ? "[" + typeName + "]" : typeName, address);
                if (name.length() > 0) {
                    progressTitle = progressTitle + "\n" + name;
                }
                int attempts = reconnectAttempts;
                // A retry shows its number, so "retrying connect[1]..." appears after the first
                // failure.
                if (attempts > 0) {
                    progressMessage = String.format("retrying connect[%d]...", attempts);
                } else {
                    progressMessage = "connecting...";
                }
                sender.startProgress(address, 0, progressTitle, progressMessage);
                sender.sendProgressState(address, 0, 0, progressTitle, progressMessage);
                int delay;
                // The connection timeout is 11 s, or 1 s on the device model matched through
                // Build.MODEL.
                if (Build.MODEL.contains("Nomad 5")) {
                    delay = 1000;
                } else {
                    delay = 11000;
                }
                AppLog.LOG.logf("DeviceHandler.postDelayed. Timer to show ConnectProgress. %d msec\n", delay);
                if (timerHandler != null) {
                    timerHandler.removeCallbacks(disconnectRunnable);
                }
                timerHandler.postDelayed(disconnectRunnable, delay);
                break;
            }
            case 3:
                // Only the message changes. The title stays as the last opening state set it.
                progressMessage = message;
                sender.updateProgress(address, 0, message);
                CallbacksSender.getInstance().sendProgressState(address, 0, 1, progressTitle, progressMessage);
                break;
            case 4:
                if (timerHandler != null) {
                    timerHandler.removeCallbacks(disconnectRunnable);
                }
                sender.stopProgress(address, 0);
                sender.sendProgressState(address, 0, 2, progressTitle, progressMessage);
                // Closing connection progress also runs BLE-name status 6, which may replace a
                // placeholder name and closes BLE-name progress.
                updateProgressNameBle(6, address, "", "");
                break;
            case 5: {
                // Setup progress gets an 8-second timeout through the same disconnectRunnable.
                progressTitle = String.format("Bluesnap setup: %s", address);
                progressMessage = "waiting...";
                sender.startProgress(address, 0, progressTitle, "waiting...");
                CallbacksSender.getInstance().sendProgressState(address, 0, 0, progressTitle, progressMessage);
                AppLog.LOG.log("DeviceHandler.postDelayed. Timer to show DisconnectProgress. 8 sec\n");
                if (timerHandler != null) {
                    timerHandler.removeCallbacks(disconnectRunnable);
                }
                timerHandler.postDelayed(disconnectRunnable, 8000L);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs 2300 ms after a state 0 with pending action 3, through readerController rather than
     * connectDevice, so pendingAddress is not changed here.
     */
    private void connectDelayed(String address, String name) {
        AppLog.LOG.log("DeviceHandler. Connect afrer 2300 ms");
        readerController.connect(address, name);
    }

    private void disconnectDelayed(SioDevice device) {
        AppLog.LOG.log("DeviceHandler. postDelayed 200ms\n");
        doConnectDisconnect(device, 0);
    }

    /**
     * OK first sends the constant-read stop, then disconnects 200 ms later through
     * doConnectDisconnect.
     */
    private void onDisableCModeOk(SioDevice device, DialogInterface dialog, int which) {
        AppLog.LOG.log("DeviceHandler. askDisablCMode. Selected: OK\n");
        waitForTag(device.getAddress(), false, false);
        new Handler().postDelayed(() -> disconnectDelayed(device), 200L);
    }

    private void onDisableCModeCancel(SioDevice device, DialogInterface dialog, int which) {
        AppLog.LOG.log("DeviceHandler. askDisablCMode. Selected: CANCEL\n");
        doConnectDisconnect(device, 0);
    }

    /**
     * BLE connects go through deviceListener, and the current autoReconnect setting is passed with
     * each request.
     */
    private void connectDisconnectBle(SioDevice device, int action) {
        deviceListener.connect(device.getAddress(), action, deviceStore.getSettings().autoReconnect);
    }

    /**
     * Tells the settings screen that a tag arrived for writing, with what and state both 0.
     */
    private static void notifyWritingTag(String address) {
        DeviceSettingsFragment.onTagArrived(address, 0, 0);
    }

    /**
     * True only for type 1 or type 4 devices that are not connected while the autoReconnect
     * setting is on. An unknown address gives false.
     */
    boolean needAutoReconnect(String address) {
        SioDevice device = deviceStore.getDeviceByAddress(address);
        boolean result;
        if (device != null) {
            result = true;
            if (device.getDeviceType() != 1 && device.getDeviceType() != 4 || !deviceStore.getSettings().autoReconnect
                    || device.getState() == 3) {
                result = false;
            }
        } else {
            result = false;
        }
        AppLog.LOG.logf("StartAutoReconnectSPPandUSB (%s) Res:%B\n", address, result);
        return result;
    }

    /**
     * Cancels the pending first command of every device, not just one. startFirstCommand and
     * setBoundState call it, so starting one device's first command cancels any other device's
     * pending one.
     */
    void stopFirstCommandTimer() {
        AppLog.LOG.log("stopFirstCommandTimer\n");
        DeviceRegistry registry = deviceStore;
        if (registry != null) {
            AbstractCollection<SioDevice> devices = registry.getDeviceList();
            if (devices != null) {
                for (SioDevice device : devices) {
                    TimerTask task = scannerStates.getFirstCommandTask(device);
                    Timer timer = scannerStates.getFirstCommandTimer(device);
                    if (task != null) {
                        AppLog.LOG.log("taskFirstCommand.cancel()\n");
                        task.cancel();
                        scannerStates.setFirstCommandTask(device, null);
                    }
                    if (timer != null) {
                        AppLog.LOG.log("timerFirstCommand.cancel()\n");
                        timer.cancel();
                        scannerStates.setFirstCommandTimer(device, null);
                    }
                }
            }
        }
    }

    /**
     * Closes any floating window first. The type argument is passed on unchanged as the
     * first-command start delay in ms, because startFirstCommand supplies its delay here.
     */
    protected void showBlueSnapTypeChoice(SioDevice device, int type) {
        DeviceManagerActivity activity = DeviceManagerActivity.instance;
        if (activity != null) {
            DeviceManagerActivity.FloatingWindow floatingWindow = activity.floatingWindow;
            if (floatingWindow != null) {
                floatingWindow.close();
            }
        }
        String[] typeNames = DeviceConfig.deviceTypeNames;
        // Works on a copy, so setting item 0 to the device name leaves
        // DeviceConfig.deviceTypeNames unchanged.
        String[] names = Arrays.copyOf(typeNames, typeNames.length);
        names[0] = device.getName();
        doShowBleAttachedToBlueSnapDeviceChoice(context.getString(StringIds.blueSnapTitle), names, device, type);
    }

    /**
     * Cancels both only when a task exists. startReconnectTimer always sets the task and the timer
     * together.
     */
    void stopReconnectTimer() {
        AppLog.LOG.log("DeviceHandler. stopReconecTimer\n");
        TimerTask task = reconnectTask;
        if (task != null) {
            task.cancel();
            reconnectTimer.cancel();
            reconnectTask = null;
            reconnectTimer = null;
        }
    }

    /**
     * reconnectPending makes the next failure report skip its retry. Connect step 5 and the
     * restored device type undo a type switch that was in progress.
     */
    public void cancelConnect() {
        reconnectAttempts = 0;
        reconnectPending = true;
        SioDevice device = deviceStore.getDeviceByAddress(currentAddress);
        if (device != null) {
            scannerStates.setConnectStep(device, 5);
            returnPreviousDeviceType(device);
        }
        notifier.stopProgress(currentAddress, 0);
    }

    /**
     * Runs from the 8-second setup timer on a Timer thread, or directly. It reports no response,
     * closes configuration progress and disconnects, except that isEub4 devices start their own
     * disconnect and get a soft reset 200 ms later on the main Looper.
     */
    public void stopSetup(String address) {
        AppLog.LOG.logf("stopSetup %s\n", address);
        stopSetupTimer(address);
        SioDevice device = deviceStore.getDeviceByAddress(address);
        if (device != null) {
            notifier.onSetupNoResponse(device.getAddress(), device.getName());
        }
        notifier.stopProgress(address, 3);
        CallbacksSender.getInstance().sendProgressState(address, 3, 2, "", "");
        if (device != null && ScannerHandler.isEub4(device.getName())) {
            ScannerHandler scanner = btService.getScanner(address);
            if (scanner != null) {
                AppLog.LOG.log("DeviceHandler.startDisconnect EUB4");
                scanner.startDisconnect();
            }
            new Handler(Looper.getMainLooper()).post(() -> resetDeviceDelayed(device));
        } else {
            AppLog controller = readerController;
            if (controller != null) {
                controller.disconnect(address);
            }
        }
    }

    /**
     * Posts showProgress to the main Looper, so any thread can call it. The log line shows the
     * title and message from before this update, since showProgress has not run yet.
     */
    void makeProgress(String address, int state, String message) {
        new Handler(Looper.getMainLooper()).post(() -> showProgress(address, state, message));
        AppLog.LOG.logf("DeviceHandler.MakeProgress.\nTitle:%s  Message:%s\n", progressTitle, progressMessage);
    }

    /**
     * Cancels one device's setup timer. Setup done (156), keyboard mode (215), stopSetup and
     * updateScannerSettings call it.
     */
    void stopSetupTimer(String address) {
        AppLog.LOG.logf("stopSetupTimer %s\n", address);
        SioDevice device = deviceStore.getDeviceByAddress(address);
        if (device != null) {
            TimerTask task = scannerStates.getSetupTask(device);
            Timer timer = scannerStates.getSetupTimer(device);
            AppLog.LOG.logf("stopSetupTimer [%s] %s\n", address, device.getName());
            if (task != null) {
                AppLog.LOG.log("taskSetup.cancel()\n");
                task.cancel();
                scannerStates.setSetupTask(device, null);
            }
            if (timer != null) {
                AppLog.LOG.log("timerSetup.cancel()\n");
                timer.cancel();
                scannerStates.setSetupTimer(device, null);
            }
        }
    }

    /**
     * Cancels every device's setup timer, and is called during unbinding.
     */
    void stopSetupTimers() {
        AppLog.LOG.log("stopSetupTimers\n");
        DeviceRegistry registry = deviceStore;
        if (registry != null) {
            AbstractCollection<SioDevice> devices = registry.getDeviceList();
            if (devices != null) {
                for (SioDevice device : devices) {
                    TimerTask task = scannerStates.getSetupTask(device);
                    Timer timer = scannerStates.getSetupTimer(device);
                    if (task != null) {
                        AppLog.LOG.log("taskSetup.cancel()\n");
                        task.cancel();
                        scannerStates.setSetupTask(device, null);
                    }
                    if (timer != null) {
                        AppLog.LOG.log("timerSetup.cancel()\n");
                        timer.cancel();
                        scannerStates.setSetupTimer(device, null);
                    }
                }
            }
        }
    }

    /**
     * BLE-name progress uses kind 2. Status 1 opens it, 2, 3, 5 and 8 update it, 4 stores the
     * received name, and 0 and 6 close it.
     */
    public void updateProgressNameBle(int status, String address, String bleNameText, String bleName) {
        AppLog.LOG.logf("DeviceHandler. updateProgressNameBLE[%s] [status=%d]\n", address, status);
        switch (status) {
            case 0:
                showMessage(String.format("READ BLE NAME [%s]: FAILED", address), address);
                notifier.stopProgress(address, 2);
                notifier.sendProgressState(address, 2, 2, "", "");
                break;
            case 1:
                notifier.startProgress(address, 2, "Getting BLE device information", "Preparation...");
                notifier.sendProgressState(address, 2, 0, "Getting BLE device information", "Preparation...");
                break;
            case 2:
                notifier.updateProgress(address, 2, "Set COMMAND MODE");
                notifier.sendProgressState(address, 2, 1, "", "Set COMMAND MODE");
                break;
            case 3:
                notifier.updateProgress(address, 2, "Read ble name");
                notifier.sendProgressState(address, 2, 1, "", "Read ble name");
                break;
            case 4:
                showMessage(String.format("%s\nBLE name:%s", address, bleNameText), address);
                AppLog.LOG.logf("DeviceHandler. updateProgressNameBLE[%s] [BLENAME_RECEIVED=%s]\n", address,
                        bleNameText);
                deviceStore.updateBleName(address, bleName);
                if (bleName != null) {
                    setBleName(address, bleName);
                }
                notifier.sendProgressState(address, 2, 1, "", "");
                break;
            case 5:
                notifier.updateProgress(address, 2, "Set STREAM MODE");
                notifier.sendProgressState(address, 2, 1, "", "Set STREAM MODE");
                break;
            case 6: {
                SioDevice device = deviceStore.getDeviceByAddress(address);
                // Status 6 replaces the placeholder name "BLE device" with the adapter's name for
                // the remote device, when it has one, and then closes BLE-name progress.
                if (device != null && device.getName().equals("BLE device")) {
                    AppLog.LOG.log("DeviceHandler.ParseTruBleName. Still 'Ble device'\n");
                    BluetoothDevice remoteDevice = BluetoothUtils.getBluetoothAdapter(context).getRemoteDevice(address);
                    if (remoteDevice != null) {
                        String name = remoteDevice.getName();
                        if (name != null && name.length() > 0) {
                            AppLog.LOG.logf("DeviceHandler.ParseTruBleName. Set name: %s\n", name);
                            deviceStore.updateName(address, name);
                            updateDeviceWithNewName(device, name);
                        }
                    }
                }
                notifier.stopProgress(address, 2);
                notifier.sendProgressState(address, 2, 2, "", "");
                break;
            }
            case 8:
                notifier.updateProgress(address, 2, "Retry to read ble name");
                notifier.sendProgressState(address, 2, 1, "", "Retry to read ble name");
                AppLog.LOG.log("DeviceHandler.postDelayed. Timer to show ConnectProgress. 11 sec(BLENAME_RETRY)\n");
                if (timerHandler != null) {
                    timerHandler.removeCallbacks(disconnectRunnable);
                    // Status 8 restarts the 11-second progress timeout, so a retry is not cut
                    // short by the earlier deadline.
                    timerHandler.postDelayed(disconnectRunnable, 11000L);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reports monitor state 5 only when a task was pending. stopStreamMonitorTimers cancels
     * without reporting any state.
     */
    void stopStreamMonitorTimer(String address) {
        SioDevice device = deviceStore.getDeviceByAddress(address);
        if (device != null) {
            TimerTask task = scannerStates.getStreamMonitorTask(device);
            Timer timer = scannerStates.getStreamMonitorTimer(device);
            AppLog.LOG.logf("stopStreamMonitorTimer [%s] %s\n", address, device.getName());
            if (task != null) {
                AppLog.LOG.log("taskStreamMonitor.cancel()\n");
                task.cancel();
                scannerStates.setStreamMonitorTask(device, null);
                scannerStates.setStreamMonitorState(device, 5);
                CallbacksSender.getInstance().onStreamMonitorState(address, 5);
            }
            if (timer != null) {
                AppLog.LOG.log("timerStreamMonitor.cancel()\n");
                timer.cancel();
                scannerStates.setStreamMonitorTimer(device, null);
            }
        }
    }

    /**
     * Closes connection progress for states 0, 1, 3, 4 and 6, handles connection failures for
     * pendingAddress, and updates the retry and type-switch bookkeeping.
     */
    public void processConnectionState(String address, int state) {
        if (state == 4 || state == 1 || state == 0 || state == 3 || state == 6) {
            makeProgress(address, 4, "");
        }
        SioDevice device = deviceStore.getDeviceByAddress(address);
        typeSwitch:
        {
            // Only a failure (state 1) for pendingAddress counts. The retry comes first, and once
            // retries are spent an isScanfobCompact device that is not mid-switch tries the other
            // Bluetooth type once. Breaking out of typeSwitch skips the failure message.
            if (state == 1 && pendingAddress.equals(address)) {
                if (!tryToReconnectAfterFail(address)) {
                    if (device != null && scannerStates.getTypeSwitchState(device) == 0) {
                        if (device.getDeviceType() == 2) {
                            if (ScannerHandler.isScanfobCompact(device.getName())) {
                                AppLog.LOG.logf("DeviceHandler.StartChange BT TYPE: BLE->SPP (DevType:%d)\n",
                                        device.getDeviceType());
                                badStackCount = 0;
                                scannerStates.setTypeSwitchState(device, 1);
                                scannerStates.setPreviousType(device, device.getDeviceType());
                                readerController.ConnectSPP(address);
                                break typeSwitch;
                            }
                        } else if (device.getDeviceType() == 1 && ScannerHandler.isScanfobCompact(device.getName())) {
                            AppLog.LOG.logf("DeviceHandler.StartChange BT TYPE: SPP->BLE (DevType:%d)\n",
                                    device.getDeviceType());
                            badStackCount = 0;
                            scannerStates.setTypeSwitchState(device, 1);
                            scannerStates.setPreviousType(device, device.getDeviceType());
                            readerController.connectBle(address);
                            break typeSwitch;
                        }
                    }
                    // Reached when the device cannot switch or has already switched, which leaves
                    // type-switch state 2 after the restore.
                    returnPreviousDeviceType(device);
                    showMessage("Connection to device " + deviceStore.getDeviceByAddress(address).getName() + " failed",
                            address);
                } else if (device != null) {
                    // While a retry is scheduled, the device reports status 6 instead of a
                    // failure.
                    scannerStates.setConnectionStatus(device, 6);
                    notifier.onConnectionStatus(address, 6);
                }
            }
        }
        // A connection resets the retry counters, sets reconnectPending and stops the retry job.
        // After a type switch the change is reported, with typeNames indexed 0 to 3 in the order
        // of the BluetoothDevice.DEVICE_TYPE_* constants, so 1 then 2 reads "Classic(SPP) -> Low
        // Energy(BLE)".
        if (state == 3) {
            reconnectAttempts = 0;
            badStackCount = 0;
            reconnectPending = true;
            stopReconnectTimer();
            if (device != null && scannerStates.getTypeSwitchState(device) > 0) {
                int oldType = scannerStates.getPreviousType(device);
                int newType = device.getDeviceType();
                if (oldType != newType) {
                    String[] typeNames = {"Unknown", "Classic(SPP)", "Low Energy(BLE)", "Dual Mode{SPP and BLE)"};
                    String dialogMessage = String.format("Bluetooth Type of Device changed:\n%s -> %s",
                            typeNames[oldType], typeNames[newType]);
                    AppLog.LOG.logf("DeviceHandler. ProcessConnectionState. %s\n", dialogMessage);
                    showMessage(dialogMessage, address);
                }
                scannerStates.setTypeSwitchState(device, 0);
            }
        } else {
            reconnectPending = false;
        }
    }

    void stopStreamMonitorTimers() {
        AppLog.LOG.log("stopStreamMonitorTimers\n");
        DeviceRegistry registry = deviceStore;
        if (registry != null) {
            AbstractCollection<SioDevice> devices = registry.getDeviceList();
            if (devices != null) {
                for (SioDevice device : devices) {
                    TimerTask task = scannerStates.getStreamMonitorTask(device);
                    Timer timer = scannerStates.getStreamMonitorTimer(device);
                    if (task != null) {
                        AppLog.LOG.log("taskStreamMonitor.cancel()\n");
                        task.cancel();
                        scannerStates.setStreamMonitorTask(device, null);
                    }
                    if (timer != null) {
                        AppLog.LOG.log("timerStreamMonitor.cancel()\n");
                        timer.cancel();
                        scannerStates.setStreamMonitorTimer(device, null);
                    }
                }
            }
        }
    }

    /**
     * Reloads heartbeatTag and soundOnScan. The constructor calls it, and so does the
     * monitor-closed broadcast.
     */
    public void loadPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        heartbeatTag = preferences.getString("heartbeat_tag", "");
        soundOnScan = preferences.getBoolean("pref_sound_on_scan", false);
        AppLog.LOG.logf("DeviceHandler.loadPreferences: pref_sound_on_scan=%B HeartbeatTag=%s\n", soundOnScan,
                heartbeatTag);
    }

    /**
     * Sets type-switch state 2, not 0, so processConnectionState will not start another switch for
     * this device until a connection resets the state to 0.
     */
    void returnPreviousDeviceType(SioDevice device) {
        if (scannerStates.getTypeSwitchState(device) > 0) {
            int oldType = scannerStates.getPreviousType(device);
            int currentType = device.getDeviceType();
            String text = String.format("Return the Bt Device type what was before trying to connect in other mode :\n%d -> %d",
                    oldType, currentType);
            AppLog.LOG.logf("DeviceHandler. ProcessConnectionState. %s\n", text);
            scannerStates.setTypeSwitchState(device, 2);
            scannerStates.restoreDeviceType(device, oldType);
        }
    }

    /**
     * Message 149. Like the other senders below, it is dropped while the service is not bound.
     */
    public void lockTag(String address, String payload) {
        AppLog.LOG.logf("lDeviceHandler. ockTag device addess [%s], payload:%s\n", address, payload);
        Message message = Message.obtain(null, 149);
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putString("payload", payload);
        message.setData(bundle);
        if (serviceBound) {
            btService.dispatchMessage(message);
        }
    }

    /**
     * Message 160 pushes a device's current name and display name to the service.
     */
    public void refreshDevice(String address, String name, String bleName) {
        Message message = Message.obtain(null, 160);
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putString("name", name);
        bundle.putString("ble_name", bleName);
        message.setData(bundle);
        if (serviceBound) {
            btService.dispatchMessage(message);
        }
    }

    /**
     * Injects a BLE-side event into the service as a Message with the given what and args. The
     * text is also the message obj, its default-charset bytes go under "data", and "ble_service"
     * marks where it came from.
     */
    public void sendDataFromBle(String address, int what, int arg1, int arg2, String text) {
        AppLog.LOG.logf("[Addr=%s] SendDataFromBLE[MsgID=%d]\n", address, what);
        if (text != null) {
            AppLog.LOG.logf("str=%s\n", text);
        }
        Message message = Message.obtain(null, what, arg1, arg2, text);
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        if (text != null) {
            bundle.putByteArray("data", text.getBytes());
        }
        bundle.putBoolean("ble_service", true);
        message.setData(bundle);
        if (serviceBound) {
            btService.dispatchMessage(message);
        }
    }

    /**
     * The first match wins, so the combined branch is reached only by names matching
     * isScanfobBarcode or isScanfobI, because isScanfobHf and isUhfScanner names are caught
     * earlier. Names matching none of the checks get the generic unlicensed text.
     */
    String makeGenuineNagText(String name) {
        String text;
        if (ScannerHandler.isScanfobHf(name)) {
            text = "Please use genuine Scanfob\u00ae NFC-BB2-LE device";
        } else if (ScannerHandler.isUhfScanner(name)) {
            text = "Please use genuine Scanfob\u00ae Ultra-BB2-LE device";
        } else if (ScannerHandler.isIdChampRs3(name)) {
            text = "Please use genuine idChamp RS3-BLE device";
        } else if (ScannerHandler.isRs4(name)) {
            text = "Please use genuine idChamp RS4-LE device";
        } else if (ScannerHandler.isDb9(name)) {
            text = "Please use genuine BlueSnap CaBLE DB9 device";
        } else if (ScannerHandler.isEua(name)) {
            text = "Please use genuine idChamp-EUA device";
        } else if (ScannerHandler.isScanfobHf(name) || ScannerHandler.isScanfobBarcode(name)
                || ScannerHandler.isUhfScanner(name) || ScannerHandler.isScanfobI(name)) {
            text = "Please use genuine Scanfob\u00ae Brand device or register the app";
        } else if (ScannerHandler.isEuaQid(name)) {
            text = "Please use genuine Acme device";
        } else if (ScannerHandler.is1862(name)) {
            text = "Please use genuine idChamp-1862 device";
        } else if (ScannerHandler.isNf2(name)) {
            text = "Please use genuine idChamp NF2 device";
        } else if (ScannerHandler.isDX(name)) {
            text = "Please use genuine idChamp DX1 device";
        } else if (ScannerHandler.isNf4(name)) {
            text = "Please use genuine idChamp NF4 device";
        } else {
            text = "Unlicensed SerialDeviceManager";
        }
        AppLog.LOG.logf("DeviceHandler.makeGenuineNagText[%s]: %s\n", name, text);
        return text;
    }

    /**
     * Renames the device in the accessor and the registry, pushes the names to the service with
     * message 160, and refreshes the device list when the activity exists.
     */
    void updateDeviceWithNewName(SioDevice device, String newName) {
        AppLog.LOG.logf("updateDeviceWithNewName: addr:%s old name: %s  new_name: %s\n", device.getAddress(),
                device.getName(), newName);
        scannerStates.setName(device, newName);
        deviceStore.updateDevice(device);
        refreshDevice(device.getAddress(), device.getName(), device.getDisplayName());
        DeviceManagerActivity activity = DeviceManagerActivity.instance;
        if (activity != null) {
            activity.deviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Message 102 with arg1 set to 1 to connect or 0 to disconnect. It dispatches without checking
     * serviceBound, so btService must already be set.
     */
    public void sendConnectDisconnect(SioDevice device, int connect) {
        Message message = Message.obtain(null, 102);
        message.arg1 = connect;
        int serviceType = -1;
        message.arg2 = -1;
        Bundle bundle = new Bundle();
        bundle.putInt("device_type", device.getDeviceType());
        bundle.putString("name", device.getName());
        bundle.putString("ble_name", device.getDisplayName());
        // service_type is sent only when the device has settings; otherwise it is -1.
        if (device.getScanSettings() != null) {
            serviceType = device.getScanSettings().bleServiceType;
        }
        bundle.putInt("service_type", serviceType);
        bundle.putString("address", device.getAddress());
        AppLog.LOG.logf("DeviceHandler.SendConnectDisconnectToBTservice: service_type = %d \n", serviceType);
        message.setData(bundle);
        btService.dispatchMessage(message);
    }

    /**
     * A device that supports battery levels stores the level and may post it. An unknown or
     * unsupported address is forwarded as a built-in reader level when any built-in reader is
     * active.
     */
    public void onBatteryLevel(String address, int level) {
        AppLog.LOG.logf("onBatteryLevel %s: %d\n", address, level);
        BuiltInReaderManager manager = readerController.getBuiltInReaders();
        int builtInCount;
        if (manager != null) {
            builtInCount = manager.countActiveReaders();
        } else {
            builtInCount = 0;
        }
        SioDevice device = deviceStore.getDeviceByAddress(address);
        if (device != null && checkSupportBatteryLevel(device)) {
            scannerStates.setBatteryLevel(device, level);
            notifier.onDeviceInfoUpdated(address);
            if (device.getScanSettings().showBattery) {
                notifier.sendBatteryLevel(address, level);
            }
            // The low-battery alert fires once below 25, so 24 alerts and 25 does not. The flag is
            // then cleared, and later reports stay quiet until isLowBatteryNotify is true again.
            if (scannerStates.isLowBatteryNotify(device) && level < 25) {
                readerController.showNotification("Low battery",
                        String.format("Device %s  Battery %d\n", device.getName(), level), true,
                        deviceStore.getSettings().alarmOutOfRangeSound, false, "SDM_Channel_low_battery");
                scannerStates.setLowBatteryNotify(device, false);
            }
        } else if (builtInCount > 0) {
            AppLog.LOG.logf("onBatteryLevel builtInCount: %d\n", builtInCount);
            notifier.sendUpdateBuiltinLevel(address, level);
        }
    }

    /**
     * Message 133 starts or stops waiting for an incoming connection. The result comes back as
     * message 133 with the new device.
     */
    public void waitForConnection(boolean wait) {
        AppLog.LOG.logf("DeviceHandler.waitForConnection[%B]\n", wait);
        Message message = Message.obtain(null, 133);
        Bundle bundle = new Bundle();
        bundle.putBoolean("start_stop", wait);
        message.setData(bundle);
        if (serviceBound) {
            btService.dispatchMessage(message);
        }
    }

    /**
     * Records the bond state on the device when it is known, then reacts only to BONDING and
     * BONDED.
     */
    public void setBoundState(int bondState, String address) {
        AppLog.LOG.logf("DeviceHandler.SetBoundState. Bond_Addr:%s - Cur_Addr:%s\n", address, pendingAddress);
        SioDevice device = deviceStore.getDeviceByAddress(address);
        if (device != null) {
            scannerStates.setBondState(device, bondState);
        }
        // Bonding is allowed to run past the connection timeout, so the pending timeout is
        // cancelled while pairing is in progress.
        if (bondState == BluetoothDevice.BOND_BONDING) {
            if (timerHandler != null) {
                timerHandler.removeCallbacks(disconnectRunnable);
            }
        } else if (bondState == BluetoothDevice.BOND_BONDED) {
            if (device != null) {
                pendingLeDevice = scannerStates.getLeDevice(device);
            }
            // When the device is unknown, pendingLeDevice keeps its old value, so an earlier
            // capture can still be configured.
            if (pendingLeDevice != null) {
                // All pending first commands are cancelled, and configureDevice runs 700 ms later
                // instead. removeCallbacks leaves only the newest run pending.
                stopFirstCommandTimer();
                AppLog.LOG.log("BOND_BONDED. Need to start ConfigBLEdevice\n");
                if (mainHandler != null) {
                    AppLog.LOG.log("BOND_BONDED. removeCallbacks(runnableStartCofig)\n");
                    mainHandler.removeCallbacks(configRunnable);
                }
                if (mainHandler != null) {
                    mainHandler.postDelayed(configRunnable, 700L);
                }
            }
        }
    }

    /**
     * Message 209 carries the AFI byte. The result comes back as message 210.
     */
    public void writeAfi(String address, byte afi) {
        AppLog.LOG.logf("DeviceHandler. writeAFI[%s]: AFI=0x%X\n", address, afi);
        Message message = Message.obtain(null, 209);
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putByte("afi", afi);
        message.setData(bundle);
        if (serviceBound) {
            btService.dispatchMessage(message);
        }
    }

    /**
     * Fires every 6 s after a first 6 s delay, on a Timer thread. Each run skips while the device
     * is in state 2, reconnects with action 2 while needAutoReconnect holds, and otherwise cancels
     * its own timer.
     */
    void startAutoReconnectTimer(String address) {
        AppLog.LOG.logf("StartAutoReconnectSPPandUSB (%s)\n", address);
        SioDevice device = deviceStore.getDeviceByAddress(address);
        if (device != null && (device.getDeviceType() == 1 || device.getDeviceType() == 4)) {
            TimerTask task = new TimerTask() {
                public final String addressRef;

                {
                    addressRef = address;
                }

                @Override
                public void run() {
                    AppLog.LOG.logf("StartAutoReconnectSPPandUSB.run() (%s)\n", addressRef);
                    SioDevice current = deviceStore.getDeviceByAddress(addressRef);
                    if (current != null) {
                        if (current.getState() == 2) {
                            AppLog.LOG.logf("StartAutoReconnectSPPandUSB.run() (%s) Connecting\n", addressRef);
                        } else if (needAutoReconnect(addressRef)) {
                            // Action 2 connects without opening the progress dialog, because
                            // doConnectDisconnect shows progress only for actions below 2.
                            connectDisconnectLocal(current, 2, context);
                        } else {
                            stopAutoReconnectTimer(addressRef);
                        }
                    }
                }
            };
            scannerStates.setAutoReconnectTask(device, task);
            Timer timer = new Timer();
            timer.scheduleAtFixedRate(task, 6000L, 6000L);
            scannerStates.setAutoReconnectTimer(device, timer);
        }
    }

    /**
     * Message 126 writes the tag id. internalDataProcessing sends it when a write is pending and a
     * scan arrives.
     */
    public void writeId(String address, String tag) {
        AppLog.LOG.logf("DeviceHandler. writeId[%s]: Tag=%s\n", address, tag);
        Message message = Message.obtain(null, 126);
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putString("tag", tag);
        message.setData(bundle);
        if (serviceBound) {
            btService.dispatchMessage(message);
        }
    }

    /**
     * Returns true while a retry is scheduled. Failures 1 and 2 each schedule one 500 ms retry,
     * and the third, with reconnectAttempts at 2, gives up: it unpairs, resets the counters and
     * returns false.
     */
    public boolean tryToReconnectAfterFail(String address) {
        AppLog.LOG.logf("DeviceHandler. TryToReconnectAfterFail [%s] [bAutoReconnectProcess=%d] CoutAttemmptToCheckBTstck=%d\n",
                address, reconnectAttempts, badStackCount);
        int attempts = reconnectAttempts;
        boolean reconnecting = true;
        if (attempts < 2 && !reconnectPending) {
            startReconnectTimer(address);
        } else {
            if (attempts == 2) {
                // After two retries have failed, any bond with the device is removed.
                unpairIfPaired(address);
            }
            reconnectAttempts = 0;
            reconnectPending = false;
            // badStackCount is not reset when giving up, and each round adds 2. Two rounds without
            // a connection or type switch leave it at 4, which shows the 15-second toast for types
            // 1 and 2 and starts the five-minute quiet timer.
            if (badStackCount > 3 && badStackTimer == null) {
                badStackCount = 0;
                SioDevice device = deviceStore.getDeviceByAddress(address);
                if (device != null) {
                    int deviceType = device.getDeviceType();
                    if (deviceType == 1 || deviceType == 2) {
                        String name = device.getName();
                        String text = String.format("Can't connect to device %s\nIf the Bluetooth device %s is active and properly setup, try turn Bluetooth OFF then ON using the Android Bluetooth Settings app on this mobile device. Then try to connect device %s again",
                                name, name, name);
                        AppLog.LOG.logf("DeviceHandler.Toast: %s\n", text);
                        showToast(text, 15000);
                        startBadStackTimer(address);
                    }
                }
            }
            reconnecting = false;
        }
        return reconnecting;
    }

    /**
     * Clipping runs first, then the prefix filter, then the name prefix, zero padding and antenna
     * tag. Built-in data only gets the reader label as its name prefix.
     */
    String formatScanData(String data, Message message, SioDevice device, boolean isBuiltIn) {
        String result = doFacFilter(doClip(data));
        if (device != null) {
            String named = doPostConnectionDeviceName(result, device.getName());
            int digits = device.getScanSettings().fixedNumberDigits;
            StringBuilder builder = new StringBuilder();
            // Pads on the left up to fixedNumberDigits, with the name prefix counted in the
            // length. With 8 digits, "1234" becomes "00001234", and text already that long is
            // unchanged.
            if (digits > 0 && named.length() < digits) {
                int padding = digits - named.length();
                for (int index = 0; index < padding; index++) {
                    builder.append("0");
                }
            }
            result = addAntennaInfo(device, builder + named, message.arg2);
        } else if (isBuiltIn) {
            int builtInType = message.arg1;
            if (readerController.getBuiltInReaders() != null) {
                result = doPostConnectionDeviceName(result,
                        readerController.getBuiltInReaders().getReaderLabel(builtInType));
            }
        }
        return result;
    }

    /**
     * Keeps the stored Bluetooth type in step with the adapter for types 1, 2 and 11, when an
     * adapter and connect permission exist.
     */
    void updateBluetoothDeviceType(SioDevice device) {
        BluetoothAdapter adapter = BluetoothUtils.getBluetoothAdapter(context);
        if (adapter != null && device != null && BluetoothPermissions.hasConnectPermission(context)) {
            if (device.getDeviceType() == 1 || device.getDeviceType() == 2 || device.getDeviceType() == 11) {
                String address = device.getAddress();
                // A 17-character address containing the letter O is stored with zeros in its
                // place.
                if (address != null && address.length() == 17 && address.contains("O")) {
                    String fixedAddress = address.replace("O", "0");
                    scannerStates.setAddress(device, fixedAddress);
                    AppLog.LOG.logf("DeviceHandler.UpdateBluetoothDeviceType[%s]: replase 'O' to '0'\n", address);
                }
                BluetoothDevice btDevice = null;
                // getRemoteDevice throws IllegalArgumentException for a malformed address, and the
                // stored type is then left as it was.
                try {
                    btDevice = adapter.getRemoteDevice(address);
                } catch (Exception e) {
                    // invalid address: no remote device
                }
                if (btDevice != null) {
                    int type = btDevice.getType();
                    int oldType = device.getConnState();
                    // getType returns 0 for an unknown type, which never overwrites the stored
                    // one.
                    if (type > 0 && oldType != type) {
                        AppLog.LOG.logf("DeviceHandler.doConnectDisconnect. UpdateBluetoth Device Type: %d->%d\n",
                                oldType, type);
                        deviceStore.setBluetoothType(address, type);
                    }
                }
            }
        } else {
            AppLog.LOG.log("DeviceHandler.UpdateBluetoothDeviceType -- else --\n");
        }
    }

    /**
     * Message 151 carries the NDEF bytes with an offset and id.
     */
    public void writeNdef(String address, int offset, String id, byte[] ndefData) {
        AppLog.LOG.logf("DeviceHandler. writeNDEF[%s]: data: %s iOffset:%d  strId:%s\n", address,
                Arrays.toString(ndefData), offset, id);
        Message message = Message.obtain(null, 151);
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putByteArray("ndef_data", ndefData);
        bundle.putString("id", id);
        bundle.putInt("offset", offset);
        message.setData(bundle);
        if (serviceBound) {
            btService.dispatchMessage(message);
        }
    }

    /**
     * Tags the scan with its antenna according to the scanCount setting. With 1, antenna 2 turns
     * "ABC" into "ABC[2]", with 2 into "[2]ABC", and a negative antenna or any other setting
     * leaves it unchanged.
     */
    String addAntennaInfo(SioDevice device, String data, int antenna) {
        if (device == null) {
            return data;
        }
        if (antenna < 0) {
            return data;
        }
        if (device.getScanSettings().scanCount == 1) {
            data = String.format("%s[%d]", data, antenna);
        } else if (device.getScanSettings().scanCount == 2) {
            data = String.format("[%d]%s", antenna, data);
        }
        return data;
    }

    /**
     * While the SoftResetter is resetting, characteristic data goes to it. Otherwise the data is
     * forwarded to the service as message 212.
     */
    public void writeCharacteristic(String address, String characteristic, byte[] data, int arg1) {
        SoftResetter writer = bleWriter;
        if (writer != null && writer.isResetting()) {
            bleWriter.handleReceivedData(address, characteristic, data);
        } else {
            Message message = Message.obtain(null, 212);
            message.arg1 = arg1;
            Bundle bundle = new Bundle();
            bundle.putString("address", address);
            bundle.putByteArray("data", data);
            bundle.putString("characteristic", characteristic);
            message.setData(bundle);
            if (serviceBound) {
                btService.dispatchMessage(message);
            }
        }
    }

    /**
     * Message 208 carries the NDX text.
     */
    public void writeNdx(String address, String ndx) {
        AppLog.LOG.logf("DeviceHandler. writeNDX[%s]: data: %s \n", address, ndx);
        Message message = Message.obtain(null, 208);
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putString("ndx", ndx);
        message.setData(bundle);
        if (serviceBound) {
            btService.dispatchMessage(message);
        }
    }

    /**
     * Returns 0 only when the first built-in reader has key type 18 and the command was handed to
     * writeEpcTagData. Every other case returns 1.
     */
    public int sendBuiltInCommand(int index, byte[] command) {
        BuiltInReaderManager manager = readerController.getBuiltInReaders();
        if (manager != null) {
            DeviceList readers = readerController.getBuiltInReaderList();
            int count = manager.countActiveReaders();
            AppLog.LOG.logf("DeviceHandler.sendCommandBuiltIn[%d]. cnd_builtin=%d\n", index, count);
            if (count > 0) {
                int builtInType = ((BuiltinReaderKeys) readers.get(0)).keyType;
                AppLog.LOG.logf("DeviceHandler.sendCommandBuiltIn.iBuiltInType=%d\n", builtInType);
                if (builtInType == 18) {
                    manager.writeEpcTagData(0, null, command);
                    return 0;
                }
            }
        }
        return 1;
    }

    /**
     * Message 128 writes user data. The result comes back as 129, or as 130 when the write is
     * checked by reading back.
     */
    public void writeUserData(String address, int offset, String tag, String userData) {
        AppLog.LOG.logf("DeviceHandler. writeUserData[%s]: Tag=%s, iOffset:%d  UserData:%s\n", address, tag, offset,
                userData);
        Message message = Message.obtain(null, 128);
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putString("tag", tag);
        bundle.putString("user_data", userData);
        bundle.putInt("offset", offset);
        message.setData(bundle);
        if (serviceBound) {
            btService.dispatchMessage(message);
        }
    }

    /**
     * Binds by class name within this package with BIND_AUTO_CREATE. serviceBound turns true only
     * in onServiceConnected, so senders drop their requests until then.
     */
    public void bindBluetoothService() {
        AppLog.LOG.log("bindBluetoothService\n");
        if (!serviceBound) {
            ComponentName service = new ComponentName(context.getPackageName(),
                    "com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService");
            Intent serviceIntent = new Intent().setComponent(service);
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Message 1145 with arg2 set to the requested mode. Its response returns as message 203 and is
     * rebroadcast.
     */
    public void sendLocalConstantRead(String address, int mode) {
        AppLog.LOG.logf("DeviceHandler. sendLocalConstantRead[%s]: Enable=%d\n", address, mode);
        Message message = Message.obtain(null, 1145);
        message.arg1 = 0;
        message.arg2 = mode;
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        message.setData(bundle);
        if (serviceBound) {
            btService.dispatchMessage(message);
        }
    }

    /**
     * Items 0 and 1 get the last four hex digits of the address as a suffix, so
     * "00:11:22:33:44:55" adds "-4455". The first command then starts after 500 ms.
     */
    public void changeBlueSnapType(String address, int item) {
        SioDevice device = deviceStore.getDeviceByAddress(address);
        if (device != null) {
            String[] typeNames = DeviceConfig.deviceTypeNames;
            String newName = Arrays.copyOf(typeNames, typeNames.length)[item];
            if (item == 0 || item == 1) {
                newName = newName + "-"
                        + (address != null && address.length() == 17 ? address.replace(":", "").substring(8) : "");
            }
            AppLog.LOG.logf("changeBlueSnapType(from  settings): addr:%s old name: %s  new_name: %s\n", address,
                    device.getName(), newName);
            updateDeviceWithNewName(device, newName);
            notifier.onConnectionStatus(address, device.getState());
            startFirstCommandTimer(device.getAddress(), 500, 20000);
        }
    }

    /**
     * Commands 2, 3 and 5 first store their parameter in maxLength, timeoutSeconds or
     * delayMs, saving only on change. Returns 0 when sent or when the device is unknown, and
     * 1 when the service is not bound.
     */
    public int sendITagCommand(String address, int command, int param) {
        AppLog.LOG.logf("DeviceHandler. sendITagCmd[%s] cmd:%d param:%d\n", address, command, param);
        SioDevice device = deviceStore.getDeviceByAddress(address);
        if (device != null) {
            ScanSettings2 settings = device.getScanSettings();
            if (command == 2) {
                int oldValue = settings.maxLength;
                if (oldValue != param) {
                    AppLog.LOG.logf("DeviceHandler. sendITagCmd[%s] Updated ALARM_SWITCH param:%d -> %d\n", address,
                            oldValue, param);
                    settings.maxLength = param;
                    deviceStore.setScanSettings(address, settings);
                }
            } else if (command == 5) {
                int oldValue = settings.delayMs;
                if (oldValue != param) {
                    AppLog.LOG.logf("DeviceHandler. sendITagCmd[%s] Updated BUTTON_ACTION param:%d -> %d\n", address,
                            oldValue, param);
                    settings.delayMs = param;
                    deviceStore.setScanSettings(address, settings);
                }
                // Command 5 only stores delayMs and returns 0 without dispatching message 183.
                return 0;
            } else if (command == 3) {
                int oldValue = settings.timeoutSeconds;
                if (oldValue != param) {
                    AppLog.LOG.logf("DeviceHandler. sendITagCmd[%s] Updated WARNING_DISTANCE param:%d -> %d\n",
                            address, oldValue, param);
                    settings.timeoutSeconds = param;
                    deviceStore.setScanSettings(address, settings);
                }
            }
            Message message = Message.obtain(null, 183);
            Bundle bundle = new Bundle();
            bundle.putString("address", address);
            bundle.putInt("cmd", command);
            bundle.putInt("param", param);
            message.setData(bundle);
            if (serviceBound) {
                btService.dispatchMessage(message);
                return 0;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Stores the genuine flag and applies it to the scanner's read permission. A non-genuine
     * device gets its nag text on every third scan: counts 3, 6 and 9 return the text, while 4
     * returns "".
     */
    String checkGenuine(String address, String name, SioDevice device) {
        int deviceType = device.getDeviceType();
        long scanCount = device.getScanCount();
        boolean genuine = readerController.isGenuine(address, name, deviceType);
        scannerStates.setGenuine(device, genuine);
        ScannerHandler scanner = btService.getScanner(address);
        if (scanner != null) {
            scanner.setAllowRead(genuine);
        }
        String result = "";
        String nagText;
        if (!genuine) {
            nagText = makeGenuineNagText(name);
            // the nag is posted only on every third scan
            genuine = scanCount % 3L != 0L;
        } else {
            nagText = "";
        }
        if (!genuine) {
            result = nagText;
        }
        AppLog.LOG.logf("DeviceHandler.checkGenuine[%s]: %s\n", name, result);
        return result;
    }

    /**
     * BLE scanning is switched through deviceListener.
     */
    public void enableBleScan(boolean enable) {
        deviceListener.setScanEnabled(enable);
    }

    /**
     * Reason 1 shows "Reading BLE Services...", 2 shows "Configuration..." and any other value
     * shows an empty message.
     */
    public void updateConnectionStage(String address, int reason) {
        makeProgress(address, 3, reason != 1 ? reason != 2 ? "" : "Configuration..." : "Reading BLE Services...");
    }

    /**
     * Devices that are not BLE always count as supported, and a null device never does. A BLE
     * device counts unless its LeDevice reports exactly 0 and its name matches none of the listed
     * checks; a missing LeDevice counts as -1 and so passes.
     */
    boolean checkSupportBatteryLevel(SioDevice device) {
        boolean supported = false;
        if (device != null) {
            if (device.getDeviceType() == 2) {
                String name = device.getName();
                LeDevice leDevice = scannerStates.getLeDevice(device);
                if ((leDevice != null ? leDevice.getBatteryLevel() : -1) != 0 || ScannerHandler.isDb9(name)
                        || ScannerHandler.isIdChampRs3(name) || ScannerHandler.isRs4(name)
                        || ScannerHandler.isDX(name) || ScannerHandler.isNf2(name)
                        || ScannerHandler.isNf4(name)) {
                    supported = true;
                }
                AppLog.LOG.logf("checkSupportBatteryLevel: %B\n", supported);
                return supported;
            }
            return true;
        }
        return false;
    }

    /**
     * On state 3 the connect command is sent first, then the status is passed on as message 113.
     */
    public void notifyConnectionState(String address, int state) {
        if (state == 3) {
            SioDevice device = deviceStore.getDeviceByAddress(address);
            if (device != null) {
                sendConnectDisconnect(device, 1);
            }
        }
        sendDataFromBle(address, 113, state, -1, null);
    }

    /**
     * The trigger preference picks a key by its index in the string array: 1 is volume up, 2
     * volume down and 3 search. A volume-up key down with the first of these chosen and
     * expectedAction 0 gives true, and expectedAction -1 accepts any action.
     */
    public boolean isCModeKeyEvent(int expectedAction, int keyCode, int keyAction) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean enabled = preferences.getBoolean("pref_enable_triggers_btn", false);
        String modeValue = preferences.getString("pref_trigger_command_mode_key_sdm", "Disable");
        AppLog.LOG.logf("DeviceHandler.ProcessKeyEvent[Enable: %B]: KeyCode=%d  Action=%d \n", enabled, keyCode,
                keyAction);
        if (!enabled) {
            return false;
        }
        List<String> modes = Arrays.asList(context.getResources().getStringArray(LayoutIds.triggerCommandModes));
        int keyMode = modeValue.equals(modes.get(1)) ? KeyEvent.KEYCODE_VOLUME_UP
                : modeValue.equals(modes.get(2)) ? KeyEvent.KEYCODE_VOLUME_DOWN
                : modeValue.equals(modes.get(3)) ? KeyEvent.KEYCODE_SEARCH : 0;
        return (keyAction == expectedAction || expectedAction == -1)
                && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_SEARCH)
                && keyMode == keyCode;
    }

    /**
     * Message 144 pushes the BLE name to the service.
     */
    void setBleName(String address, String bleName) {
        AppLog.LOG.logf("DeviceHandler. setBleName[%s], ble_name:%s\n", address, bleName);
        Message message = Message.obtain(null, 144);
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putString("ble_name", bleName);
        message.setData(bundle);
        if (serviceBound) {
            btService.dispatchMessage(message);
        }
    }

    /**
     * Choice 1 names the device after items[1] plus the last four hex digits of a 17-character
     * address, so "00:11:22:33:44:55" gives "-4455", and larger choices use the item alone. The
     * first command then starts after "type" ms and repeats every 20 s.
     */
    void applyBlueSnapTypeChoice(SioDevice device, String[] items, int type) {
        int choice = choiceMode;
        if (choice == 1) {
            String address = device.getAddress();
            String suffix = address != null && address.length() == 17 ? address.replace(":", "").substring(8) : "";
            updateDeviceWithNewName(device, items[choiceMode] + "-" + suffix);
        } else if (choice > 1) {
            updateDeviceWithNewName(device, items[choice]);
        }
        startFirstCommandTimer(device.getAddress(), type, 20000);
    }

    /**
     * Setting pendingAddress marks this device for failure retries and type switching, and
     * auto-reconnect stops so that the two do not both connect.
     */
    public boolean connectDevice(SioDevice device, int action, Context context) {
        String address = device.getAddress();
        stopAutoReconnectTimer(address);
        pendingAddress = address;
        return connectDisconnectLocal(device, action, context);
    }

    /**
     * Message 145 with arg2 set to 1 to start constant read and 0 to stop it.
     */
    public void waitForTag(String address, boolean enable, boolean beep) {
        AppLog.LOG.logf("DeviceHandler. setConstantRead[%s]: Enable=%B Beep=%B\n", address, enable, beep);
        Message message = Message.obtain(null, 145);
        message.arg1 = 0;
        message.arg2 = enable ? 1 : 0;
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putBoolean("beep", beep);
        message.setData(bundle);
        if (serviceBound) {
            btService.dispatchMessage(message);
        }
    }

    /**
     * Action 0 disconnects and any other action connects. Scanner types 22, 21 and 41 with
     * constant read on ask first, when a GUI and the activity exist. Connecting marks the device
     * active, and a device already in state 3 only shows a message.
     */
    public boolean connectDisconnectLocal(SioDevice device, int action, Context context) {
        boolean result = true;
        boolean stopConstantRead;
        if (device != null) {
            if (action == 0) {
                boolean ble = device.getDeviceType() == 2;
                int scannerType = ScannerHandler.resolveScannerType(device.getName(), ble, device.getScannerCode());
                AppLog.LOG.logf("DeviceHandler. connectDisconnectLocal[%s]. iConnect=%d  bBLE=%B ScannerType=%d const_read=%B\n",
                        device.getAddress(), action, ble, scannerType, device.getScanSettings().constantRead);
                if ((scannerType == 22 || scannerType == 21 || scannerType == 41)
                        && device.getScanSettings().constantRead) {
                    AppLog.LOG.logf("DeviceHandler. Stop Constants read before disconnect for SCANNER: %d\n",
                            scannerType);
                    stopConstantRead = true;
                } else {
                    stopConstantRead = false;
                }
            } else {
                BluetoothServiceAccessor states = scannerStates;
                if (!states.isActive(device)) {
                    states.setActive(device, true);
                    deviceStore.updateDevice(device);
                }
                if (device.getState() == 3) {
                    notifier.onDeviceInfoUpdated(device.getAddress());
                    AppLog.LOG.logf("DeviceHandler.Device already connected: %s ****\n", device.getAddress());
                    showMessage(String.format("%s[%s] is already connected.", device.getName(), device.getAddress()),
                            device.getAddress());
                    return true;
                }
                stopConstantRead = false;
            }
        } else {
            stopConstantRead = false;
        }
        // Returns false only when the service is not bound. A disconnect that waits on the
        // constant-read dialog returns true before the user answers.
        if (serviceBound) {
            if (stopConstantRead && AppLog.guiAvailable && DeviceManagerActivity.instance != null) {
                askDisableCMode(device, context);
            } else {
                doConnectDisconnect(device, action);
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Forwards the TruConnect mode value to deviceListener. updateScannerSettings passes
     * delayBleBlock multiplied by 10.
     */
    public void setTruConnectBleMode(String address, int value) {
        deviceListener.setDeviceMode(address, value);
    }

    /**
     * Sets closing first, so any service message that arrives from then on is dropped. It then
     * unregisters from the service, unbinds and stops it, cancels every timer kind and removes the
     * receiver.
     */
    public void unbindBluetoothService() {
        AppLog.LOG.log("DeviceHandler. unbindBluetoothService [BEGIN]\n");
        closing = true;
        if (serviceBound) {
            AppLog.LOG.log("DeviceHandler. before sending UNREGISTER message\n");
            Message message = Message.obtain(null, 101);
            btService.dispatchMessage(message);
            AppLog.LOG.log("before unbindService\n");
            context.unbindService(serviceConnection);
            AppLog.LOG.log("after unbindService\n");
            ComponentName name = new ComponentName(context.getPackageName(), BluetoothService.class.getName());
            context.stopService(new Intent().setComponent(name));
            AppLog.LOG.log("DeviceHandler. unbindBluetoothService [END]\n");
            serviceBound = Boolean.FALSE;
        }
        stopFirstCommandTimer();
        stopAutoReconnectTimers();
        stopStreamMonitorTimers();
        stopBadStackTimer();
        stopSetupTimers();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Prefers the display name, and falls back to the device name when that is empty. The genuine
     * result goes to the LeDevice, the accessor and the scanner's read permission.
     */
    void setGenuineToScanner(String address) {
        SioDevice device = deviceStore.getDeviceByAddress(address);
        if (device != null) {
            String name = device.getDisplayName();
            if (name.length() == 0) {
                name = device.getName();
            }
            int deviceType = device.getDeviceType();
            boolean genuine = readerController.isGenuine(address, name, deviceType);
            LeDevice leDevice = scannerStates.getLeDevice(device);
            if (leDevice != null) {
                leDevice.setGenuine(address, genuine);
            }
            AppLog.LOG.logf("DeviceHandler.setGenuineToScanner. Addr=%s Name=%s type=%d bGenuine=%B\n", address, name,
                    deviceType, genuine);
            scannerStates.setGenuine(device, genuine);
            ScannerHandler scanner = btService.getScanner(address);
            if (scanner != null) {
                scanner.setAllowRead(genuine);
            }
        }
    }

    /**
     * Marks initialisation as finished; isInitFinished returns this flag.
     */
    public void setInitFinished() {
        AppLog.LOG.logf("DeviceHandler. setInitFinished [%B]\n", initFinished);
        initFinished = true;
    }

    /**
     * Only a connected device gets message 216. An unknown address or any other state sends
     * nothing.
     */
    public void assignFingerprint(String address, boolean ignore) {
        SioDevice device = deviceStore.getDeviceByAddress(address);
        if (device != null) {
            if (device.getState() != 3) {
                AppLog.LOG.log("DeviceHandler. setIsIgnoreScanMode device is not connected. quit\n");
                return;
            }
            AppLog.LOG.logf("DeviceHandler. setIsIgnoreScanMode device addess [%s], bRawMode:%B\n", address, ignore);
            Message message = Message.obtain(null, 216);
            Bundle bundle = new Bundle();
            bundle.putString("address", address);
            bundle.putBoolean("isIgnore", ignore);
            message.setData(bundle);
            if (serviceBound) {
                btService.dispatchMessage(message);
            }
        }
    }

    /**
     * Returns 4 for an unknown device or one with no settings, and 0 otherwise. Any mode above 0
     * counts as keyboard mode on.
     */
    public int setKeyboardMode(String address, int mode) {
        SioDevice device = deviceStore.getDeviceByAddress(address);
        if (device != null) {
            ScanSettings2 settings = device.getScanSettings();
            if (settings == null) {
                AppLog.LOG.log("DeviceHandler.scanParams is null\n");
                return 4;
            }
            settings.keyboardFlag = mode > 0;
            deviceStore.setKeyboardMode(address, mode > 0);
            AppLog.LOG.logf("DeviceHandler.setKeyboardMode (%d)\n", mode);
            Message message = Message.obtain(null, 214);
            Bundle bundle = new Bundle();
            bundle.putString("address", address);
            bundle.putInt("mode", mode);
            message.setData(bundle);
            if (serviceBound) {
                btService.dispatchMessage(message);
            }
            return 0;
        }
        return 4;
    }

    /**
     * Any action above 0 connects. Actions 0 and 1 show progress, and 2 does not. Disconnects
     * record a connect request of 0 before being sent.
     */
    void doConnectDisconnect(SioDevice device, int action) {
        if (device == null) {
            AppLog.LOG.log("DeviceHandler.doConnectDisconnect: device== null\n");
            return;
        }
        AppLog.LOG.logf("DeviceHandler.doConnectDisconnect [%s] [dev_type:%d]. iConnectIn=%d\n", device.getAddress(),
                device.getDeviceType(), action);
        int connect;
        if (action > 0) {
            connect = 1;
        } else {
            connect = 0;
        }
        if (connect > 0) {
            updateBluetoothDeviceType(device);
        }
        int deviceType = device.getDeviceType();
        if (action < 2) {
            makeProgress(device.getAddress(), connect, "");
        }
        if (connect == 0) {
            scannerStates.setConnectRequest(device, connect);
        }
        // Type 2 goes to deviceListener on the main Looper and then also reaches
        // sendConnectDisconnect, since this branch does not return. Type 5 goes only to
        // LlrpManager.
        if (deviceType == 2 && deviceListener != null) {
            new Handler(Looper.getMainLooper()).post(() -> connectDisconnectBle(device, connect));
        } else if (deviceType == 5) {
            if (connect == 0) {
                LlrpManager.getInstance(context).disconnect(device.getAddress());
            } else {
                LlrpManager.getInstance(context).connect(device.getAddress());
            }
            return;
        }
        sendConnectDisconnect(device, connect);
    }

    /**
     * Message 182 carries the RTS command and duration. Returns 0 when dispatched and 1 when the
     * service is not bound.
     */
    public int sendRtsCommand(String address, int command, int durationMs) {
        AppLog.LOG.logf("DeviceHandler. setRTSline[%s]\n", address);
        Message message = Message.obtain(null, 182);
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putInt("cmd", command);
        bundle.putInt("ms", durationMs);
        message.setData(bundle);
        if (serviceBound) {
            btService.dispatchMessage(message);
            return 0;
        }
        return 1;
    }

    /**
     * Only a connected device gets message 152, with its current raw-mode flag.
     */
    public void applyRawMode(String address) {
        SioDevice device = deviceStore.getDeviceByAddress(address);
        if (device != null) {
            if (device.getState() != 3) {
                AppLog.LOG.log("DeviceHandler. Remote device is not connected. quit\n");
                return;
            }
            boolean rawMode = device.isRawMode();
            AppLog.LOG.logf("DeviceHandler. setRawModeScanner device addess [%s], bRawMode:%B\n", address, rawMode);
            Message message = Message.obtain(null, 152);
            Bundle bundle = new Bundle();
            bundle.putString("address", address);
            bundle.putBoolean("rawmode", rawMode);
            message.setData(bundle);
            if (serviceBound) {
                btService.dispatchMessage(message);
            }
        }
    }

    /**
     * Sends every scanner setting to the service as message 120. A BLE device first sets its
     * TruConnect mode, and a pending setup for scanner type 104 runs setupBluesnap once and clears
     * the flag.
     */
    public void updateScannerSettings(String address) {
        SioDevice device = deviceStore.getDeviceByAddress(address);
        if (device != null) {
            ScanSettings2 params = device.getScanSettings();
            if (params == null) {
                AppLog.LOG.log("DeviceHandler.scanParams is null\n");
                return;
            }
            boolean ble;
            if (device.getDeviceType() == 2) {
                setTruConnectBleMode(address, params.delayBleBlock * 10);
                ble = true;
            } else {
                ble = false;
            }
            int scannerType = ScannerHandler.resolveScannerType(device.getName(), ble, device.getScannerCode());
            if (bluetoothSetup.setupPending != 0 && scannerType == 104) {
                setupBluesnap(address);
                makeProgress(address, 5, "");
                bluetoothSetup.setupPending = 0;
            }
            int serviceType = device.getScanSettings().bleServiceType;
            AppLog.LOG.log("DeviceHandler.setScannerSettings\n");
            Message message = Message.obtain(null, 120);
            Bundle b = new Bundle();
            b.putString("address", address);
            b.putBoolean("rfid_constant_read", params.constantRead);
            b.putBoolean("rfid_rssi_post", params.rssiPost);
            b.putBoolean("show_batt", params.showBattery);
            b.putInt("rfid_scanning_time", params.startFlagType);
            b.putInt("rfid_interval_time", params.stopFlagType);
            // Several keys carry fields with different names: "rfid_reader_power" comes from
            // timeoutSeconds, "auto_off_time" from maxLength, "tid_posting_format" from separator
            // and "antennas" from scanMode. sendITagCommand also writes timeoutSeconds and
            // maxLength.
            b.putInt("rfid_reader_power", params.timeoutSeconds);
            b.putString("rfid_scanfob_nfc_mode", params.startFlag);
            b.putString("epc_posting_format", params.epcPostingFormat);
            b.putString("pc_posting_format", params.pcPostingFormat);
            b.putString("crc_posting_format", params.crcPostingFormat);
            b.putString("byte_order_post", params.byteOrderFormat);
            b.putString("tid_posting_format", params.separator);
            b.putString("utidu_posting_format", params.utidPostingFormat);
            b.putString("userdata_posting_format", params.userDataPostingFormat);
            b.putString("write_id_format", params.writeIdFormat);
            b.putString("userdata_size", params.userDataSize);
            b.putString("tag_type", params.modeText);
            b.putString("rfid_delimiter", params.delimiter);
            b.putInt("start_byte", params.startByte);
            b.putInt("action_byte", params.actionByte);
            b.putBoolean("beep", params.autoFlag);
            b.putBoolean("batch_mode", params.sendAck);
            b.putBoolean("autoclear_batch", params.autoClearBatch);
            b.putBoolean("setup_time", params.setupTime);
            b.putBoolean("raw_mode", params.rawModeFlag);
            b.putBoolean("rs4_ble_mode", params.rs4BleMode);
            b.putInt("packet_by_timer", params.packetTimerMs);
            b.putInt("auto_off_time", params.maxLength);
            b.putString("utidu_posting_format", params.utidPostingFormat);
            b.putString("rs4_pacs_credential_format", params.rs4CredentialFormat);
            b.putInt("fixed_number_digits", params.fixedNumberDigits);
            b.putInt("antennas", params.scanMode);
            b.putInt("watch_dog_timer", params.watchDogTimer);
            b.putInt("bleServiceType", serviceType);
            b.putInt("id_bit_count", params.idBitCount);
            b.putBoolean("nf4_fac_post", params.nf4FacPost);
            b.putBoolean("bGroup", params.group);
            b.putString("scanner_working_mode", params.scannerWorkingMode);
            b.putInt("need_to_read_ble_name", params.needToReadBleName);
            b.putBoolean("id_bit_count_side", params.idBitCountSide);
            b.putBoolean("show_tech_info", params.showTechInfo);
            b.putBoolean("keyboard_mode", params.keyboardFlag);
            b.putInt("nf4_search_tag_delay", params.maxDelay);
            message.setData(b);
            if (serviceBound) {
                // Type 104 gets no configuration progress or setup timer. Other types get both,
                // and the 8-second timer calls stopSetup unless message 156 or 215 cancels it
                // first.
                if (scannerType != 104) {
                    String setupInfo = String.format("Setup: %s", device.getName());
                    notifier.startProgress(address, 3, "Configuration", setupInfo);
                    notifier.onSetupStarted(device.getAddress(), device.getName());
                    notifier.sendProgressState(address, 3, 0, "Configuration", setupInfo);
                    stopSetupTimer(device.getAddress());
                    startSetupDeviceTimer(device.getAddress());
                }
                btService.dispatchMessage(message);
            }
        }
    }

    /**
     * Sends with command type 0. Same return values as doSendCommand.
     */
    public int sendCommand(String address, byte[] data) {
        return doSendCommand(address, data, 0);
    }

    /**
     * Message 108 sends only the device's showBattery flag.
     */
    public void setShowBattery(String address) {
        SioDevice device = deviceStore.getDeviceByAddress(address);
        if (device != null) {
            ScanSettings2 params = device.getScanSettings();
            if (params == null) {
                AppLog.LOG.log("DeviceHandler.scanParams is null\n");
                return;
            }
            AppLog.LOG.log("DeviceHandler.setShowBattery\n");
            Message message = Message.obtain(null, 108);
            Bundle bundle = new Bundle();
            bundle.putString("address", address);
            bundle.putBoolean("show_batt", params.showBattery);
            message.setData(bundle);
            if (serviceBound) {
                btService.dispatchMessage(message);
            }
        }
    }

    /**
     * Returns 4 when the device is not connected. Devices flagged by isEmConnectorDevice send
     * through sendTrimbleData, BLE-like types return the LeDevice's own result, types 1 and 4 go
     * through message 103, and type 5 or an unknown device sends nothing and returns 0.
     */
    public int doSendCommand(String address, byte[] data, int commandType) {
        AppLog.LOG.logf("doSendCommand[%s] - bytes\n", address);
        SioDevice device = deviceStore.getDeviceByAddress(address);
        if (device != null) {
            if (device.getState() != 3) {
                AppLog.LOG.log("Remote device is not connected. quit\n");
                return 4;
            }
            if (readerController.isEmConnectorDevice(address)) {
                readerController.sendTrimbleData(address, data);
            } else if (device.getDeviceType() != 1 && device.getDeviceType() != 4) {
                if (device.getDeviceType() != 5) {
                    LeDevice leDevice = scannerStates.getLeDevice(deviceStore.getDeviceByAddress(address));
                    if (leDevice != null) {
                        return leDevice.sendData(data, commandType);
                    }
                }
            } else {
                Message message = Message.obtain(null, 103);
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                // The array is cloned, so later changes by the caller do not reach the queued
                // message.
                bundle.putByteArray("data", data.clone());
                message.setData(bundle);
                if (serviceBound) {
                    btService.dispatchMessage(message);
                }
            }
        } else {
            AppLog.LOG.logf("DeviceHandler. Device %s not found in list\n", address);
        }
        return 0;
    }

    /**
     * Posting is turned off while the settings screen for the device is open, and on again when it
     * closes.
     */
    public void settingsOpened(String address, boolean opened) {
        ScannerHandler scanner = btService.getScanner(address);
        if (scanner != null) {
            AppLog.LOG.logf("DeviceHandler.settingsOpened: %s = %B\n", address, opened);
            scanner.setPostingEnabled(!opened);
        }
    }

    /**
     * Barcode-style names get the plain scan message 122, and RFID-style names get 104 with their
     * tag settings. Returns 1 for other names or a device that is not connected, and 0 once a
     * message was built, even if the service was not bound.
     */
    public int sendScanCommand(String address) {
        SioDevice device = deviceStore.getDeviceByAddress(address);
        if (device != null) {
            AppLog.LOG.log("DeviceHandler.doSendScanCommand\n");
            if (device.getState() == 3) {
                ScanSettings2 params = device.getScanSettings();
                String name = device.getName();
                AppLog.LOG.logf("send SendScanCommand for device %s (%s)\n", address, device.getName());
                if (!ScannerHandler.isScanfobI(name) && !ScannerHandler.isScanfobBarcode(name)
                        && !ScannerHandler.isBarcodeScanner(name) && !ScannerHandler.is1862(name)
                        && !ScannerHandler.isSerialBarcodeScanner(name)) {
                    if (!ScannerHandler.isRfidReader(name) && !ScannerHandler.isUhfScanner(name)
                            && !ScannerHandler.isScanfobHf(name) && !ScannerHandler.isUhfScanner(name)
                            && !ScannerHandler.isRfidScanner(name, false, 0) && !ScannerHandler.isNf4(name)) {
                        return 1;
                    }
                    AppLog.LOG.log("VOLUME UP - start TAG reading\n");
                    Message message = Message.obtain(null, 104);
                    Bundle bundle = new Bundle();
                    bundle.putString("address", address);
                    bundle.putString("tag_type", params.modeText);
                    bundle.putString("rfid_delimiter", params.delimiter);
                    bundle.putString("epc_posting_format", params.epcPostingFormat);
                    bundle.putString("pc_posting_format", params.pcPostingFormat);
                    bundle.putString("crc_posting_format", params.crcPostingFormat);
                    bundle.putString("byte_order_post", params.byteOrderFormat);
                    bundle.putString("tid_posting_format", params.separator);
                    bundle.putString("utidu_posting_format", params.utidPostingFormat);
                    bundle.putString("userdata_posting_format", params.userDataPostingFormat);
                    bundle.putString("write_id_format", params.writeIdFormat);
                    bundle.putString("userdata_size", params.userDataSize);
                    bundle.putBoolean("rfid_constant_read", params.constantRead);
                    message.setData(bundle);
                    if (serviceBound) {
                        btService.dispatchMessage(message);
                    }
                } else {
                    Message message = Message.obtain(null, 122);
                    Bundle bundle = new Bundle();
                    bundle.putString("address", address);
                    message.setData(bundle);
                    if (serviceBound) {
                        btService.dispatchMessage(message);
                    }
                }
                return 0;
            }
            AppLog.LOG.log("DeviceHandler:Scanner is not connected now\n");
        }
        return 1;
    }

    /**
     * Message 155 sends the setup data with the colons removed from the remote address.
     */
    public void setupBluesnap(String address) {
        AppLog.LOG.log("DeviceHandler.setupBluesnap\n");
        Message message = Message.obtain(null, 155);
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putString("remote_addr", bluetoothSetup.remoteAddress.replace(":", ""));
        bundle.putString("pin", bluetoothSetup.pin);
        bundle.putBoolean("auto_connect", bluetoothSetup.autoConnect);
        bundle.putBoolean("authen", bluetoothSetup.authentication);
        message.setData(bundle);
        if (serviceBound) {
            btService.dispatchMessage(message);
        }
    }

    /**
     * Duration 0 is passed as the short toast duration.
     */
    public void showShortToast(String text) {
        CallbacksSender sender = notifier;
        if (sender != null) {
            sender.showToast(text, 0);
        }
    }

    /**
     * The check is posted to the main Looper, so it can be called from any thread.
     */
    void checkGenuineOnMainThread(SioDevice device) {
        new Handler(Looper.getMainLooper()).post(() -> checkGenuineAfterConnect(device));
    }

    /**
     * Returns true when the scan should be posted. The checks run in order: a pending tag write,
     * built-in EPC writes, the monitor screen, cloning, FN presses and heartbeats each take
     * precedence over the ones after them, and a scan matching none of them is posted.
     */
    boolean internalDataProcessing(String address, SioDevice device, String data, int builtInType) {
        long now = Calendar.getInstance().getTimeInMillis();
        String name = device != null ? device.getName() : "";
        AppLog.LOG.logf("internalDataProcessing.Addr:%s, Name:%s, BuiltIn:%d\n", address, name, builtInType);
        boolean writingTag = scannerStates.isWritingTag(device);
        boolean result = false;
        if (writingTag) {
            String tagId = scannerStates.getTagIdToWrite(device);
            if (tagId != null && tagId.length() > 0) {
                new Handler(Looper.getMainLooper()).post(() -> notifyWritingTag(address));
                writeId(address, tagId);
                AppLog.LOG.log("internalDataProcessing.writeEPC\n");
            } else if ((now - lastIgnoreTime) / 1000L > 4L) {
                AppLog.LOG.log("internalDataProcessing.Scanning is ignored when Writing Tag\n");
                showMessage("Scanning is ignored when Writing Tag", address);
                lastIgnoreTime = now;
            } else {
                result = true;
            }
        } else if (builtInType == 6) {
            if (isTryingToWriteEpcOnBuiltIn(data)) {
                AppLog.LOG.log("DeviceHandler.internalDataProcessing.try to write EPC to builtIn2\n");
                writeEpcToBuiltIn(1, data);
                AppLog.LOG.log("internalDataProcessing.Write EPC Built-In process\n");
            } else {
                result = true;
            }
        } else if (monitorEpcOpen) {
            String deviceName = device != null ? device.getName() : "built-in";
            Intent intent = new Intent("scan_data_event");
            intent.putExtra("device_address", address);
            intent.putExtra("device_name", deviceName);
            intent.putExtra("scan_data", data);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            AppLog.LOG.log("internalDataProcessing.isMonitorEPCOpened\n");
        } else if (cloneNdefReceive) {
            Intent intent = new Intent("scan_data_event");
            intent.putExtra("scan_data", data);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            AppLog.LOG.log("internalDataProcessing.Scanning is ignored when cloning id\n");
        } else if (ScannerHandler.isScanfobCompact(device.getName()) && data.equals("FN")) {
            // The first FN press stops discovery and the second starts it, alternating from then
            // on.
            if (++fnPressCount % 2 == 0) {
                readerController.startBleDiscovery();
            } else {
                readerController.stopBleDiscovery();
            }
            AppLog.LOG.log("internalDataProcessing.FN\n");
        } else {
            String tag = heartbeatTag;
            // A heartbeat starts the stream monitor when delayMs is positive and no timer exists,
            // and is never posted.
            if (tag != null && tag.length() > 0 && heartbeatTag.equals(data)) {
                if (device.getScanSettings().delayMs > 0 && scannerStates.getStreamMonitorTimer(device) == null) {
                    startStreamMonitorTimer(address);
                }
                AppLog.LOG.log("internalDataProcessing.HeartbeatTag\n");
            } else {
                result = true;
            }
        }
        AppLog.LOG.logf("internalDataProcessing: %B\n", result);
        return result;
    }

    /**
     * Shows the message through CallbacksSender, tagged with the device address.
     */
    public void showMessage(String message, String address) {
        CallbacksSender sender = notifier;
        if (sender != null) {
            sender.showMessage(address, message);
        }
    }

    /**
     * Only scanner type 35 is handled, with delayMs read as the button action. Action 0 posts the
     * device name and 1 posts a timestamp, while the other actions act on the press and return
     * null.
     */
    byte[] processITagData(SioDevice device, byte[] data) {
        if (device == null) {
            return data;
        }
        String name = device.getName();
        String address = device.getAddress();
        if (ScannerHandler.resolveScannerType(name, device.getDeviceType() == 2, device.getScannerCode()) != 35) {
            return data;
        }
        int buttonAction = device.getScanSettings().delayMs;
        AppLog.LOG.logf("DeviceHandler.isITagDevice: iButtonAction=%d\n", buttonAction);
        byte[] result;
        if (buttonAction == 0) {
            result = name.getBytes();
        } else if (buttonAction == 1) {
            Calendar now = Calendar.getInstance();
            // The timestamp uses local time in the pattern yyyy-MM-dd HH:mm:ss.SSS.
            result = String.format("%tF %tT.%tL", now, now, now).getBytes();
        } else {
            // Action 2 triggers a scan on another device: the first one in the list, or the second
            // when the first is this device. It needs at least two registered devices.
            if (buttonAction == 2) {
                DeviceList devices = deviceStore.getDeviceList();
                if (devices.size() > 1) {
                    String firstAddress = ((SioDevice) devices.get(0)).getAddress();
                    String otherAddress = firstAddress.equals(address) ? ((SioDevice) devices.get(1)).getAddress()
                            : firstAddress;
                    readerController.sendScanCommand(otherAddress);
                }
            } else if ((buttonAction == 3 || buttonAction == 4) && readerController.hasBuiltInScanner()) {
                DeviceList readers = readerController.getBuiltInReaderList();
                // Actions 3 and 4 start an inventory on built-in reader index 0 or 1, when that
                // reader exists.
                int index = buttonAction - 3;
                if (readers != null && readers.size() > index) {
                    readerController.sendBuiltInInventoryScan(((BuiltinReaderKeys) readers.get(index)).keyType);
                }
            }
            // Every action other than 0 and 1 returns null, which parseDataFromDevice treats as
            // handled.
            result = null;
        }
        return result;
    }

    /**
     * Fires once after 300 s, because run cancels the timer before its 300 s repeat. The reset of
     * badStackCount is posted to the main Looper.
     */
    void startBadStackTimer(String address) {
        stopBadStackTimer();
        AppLog.LOG.logf("DeviceHandler. startBadStackTimer (%s)\n", address);
        badStackTask = new TimerTask() {
            private void clearBadStack() {
                AppLog.LOG.log("startBadStacktTimer.run\n");
                badStackCount = 0;
            }

            @Override
            public void run() {
                stopBadStackTimer();
                new Handler(Looper.getMainLooper()).post(() -> clearBadStack());
            }
        };
        badStackTimer = new Timer();
        badStackTimer.schedule(badStackTask, 300000L, 300000L);
    }

    public boolean isInitFinished() {
        return initFinished;
    }

    /**
     * Cancels all pending first commands, then schedules this one. With checkBleName and the
     * activity present, display names starting with model codes 12 or 13 rename the device first,
     * and isDb9 devices with needBleName at 3 or less get the type choice after 20 ms.
     */
    public void startFirstCommand(String address, int delay, boolean checkBleName) {
        AppLog.LOG.logf("startFirstCommand[%d].\n", delay);
        stopFirstCommandTimer();
        SioDevice device = deviceStore.getDeviceByAddress(address);
        if (checkBleName && DeviceManagerActivity.instance != null) {
            String bleName = device.getDisplayName();
            String name = device.getName();
            AppLog.LOG.logf("startFirstCommand.getNeedBleName: %d\n", device.getNeedBleName());
            String[] modelCodes = DeviceConfig.deviceModelCodes;
            if (bleName.startsWith(modelCodes[12]) && !ScannerHandler.isRsa(name)) {
                updateDeviceWithNewName(device, DeviceConfig.deviceTypeNames[2]);
                startFirstCommandTimer(address, delay, 20000);
            } else if (bleName.startsWith(modelCodes[13]) && !ScannerHandler.isRts(name)) {
                updateDeviceWithNewName(device, DeviceConfig.deviceTypeNames[3]);
                startFirstCommandTimer(address, delay, 20000);
            } else if (ScannerHandler.isDb9(name) && AppLog.guiAvailable
                    && DeviceManagerActivity.instance != null && device.getNeedBleName() <= 3) {
                new Handler().postDelayed(() -> showBlueSnapTypeChoice(device, delay), 20L);
            } else {
                startFirstCommandTimer(address, delay, 20000);
            }
        } else {
            startFirstCommandTimer(address, delay, 20000);
        }
    }

    /**
     * Applies the genuine flag at once, then runs after startDelay and every period ms. Each run
     * waits for state 3, then sets raw mode for DEX devices, cancels its own timer so it runs
     * once, and sends the group and scanner settings.
     */
    void startFirstCommandTimer(String address, int startDelay, int period) {
        AppLog.LOG.logf("startFirstCommandTimer (%s)\n", address);
        SioDevice device = deviceStore.getDeviceByAddress(address);
        if (device != null) {
            setGenuineToScanner(address);
            TimerTask task = new TimerTask() {
                public final String addressRef;

                {
                    addressRef = address;
                }

                @Override
                public void run() {
                    SioDevice current = deviceStore.getDeviceByAddress(addressRef);
                    if (current != null && current.getState() == 3) {
                        String name = current.getName();
                        if (ScannerHandler.isDex(name)) {
                            AppLog.LOG.logf("startFirstCommandTimer.Set RawMode for DEX [%s] %s\n",
                                    current.getAddress(), name);
                            readerController.setRawMode(addressRef, true);
                        }
                        TimerTask firstTask = scannerStates.getFirstCommandTask(current);
                        Timer firstTimer = scannerStates.getFirstCommandTimer(current);
                        AppLog.LOG.logf("send First command for device [%s] %s\n", addressRef, name);
                        if (firstTask != null) {
                            AppLog.LOG.log("taskFirstCommand.cancel()\n");
                            firstTask.cancel();
                            scannerStates.setFirstCommandTask(current, null);
                        }
                        if (firstTimer != null) {
                            AppLog.LOG.log("timerFirstCommand.cancel()\n");
                            firstTimer.cancel();
                            scannerStates.setFirstCommandTimer(current, null);
                        }
                        deviceStore.setGroupScannerSettings(current);
                        updateScannerSettings(addressRef);
                    }
                }
            };
            scannerStates.setFirstCommandTask(device, task);
            Timer timer = new Timer();
            timer.scheduleAtFixedRate(task, startDelay, period);
            scannerStates.setFirstCommandTimer(device, timer);
        }
    }

    /**
     * True while the settings fragment is busy with EPC bytes ready and the scan is not empty.
     * Exceptions while reading those fields give false.
     */
    public boolean isTryingToWriteEpcOnBuiltIn(String data) {
        boolean result = false;
        try {
            if (BuiltInReaderSettingsFragment.busy && BuiltInReaderSettingsFragment.epcBytes != null && data != null
                    && data.length() > 0) {
                result = true;
            }
        } catch (Exception e) {
            AppLog.LOG.logf("isTryingToWriteEPCOnBuiltIn.Exception:%s\n", e.getMessage());
        }
        return result;
    }

    /**
     * Message 164 carries the serializable contactless config. It is sent only for a known
     * address.
     */
    public void startRs4ContactlessConfig(String address, Rs4ContactlessConfig config) {
        if (deviceStore.getDeviceByAddress(address) != null) {
            AppLog.LOG.log("DeviceHandler.startRS4ContactlessConfig\n");
            Message message = Message.obtain(null, 164);
            Bundle bundle = new Bundle();
            bundle.putString("address", address);
            bundle.putSerializable("rs4_contactless_config", config);
            message.setData(bundle);
            if (serviceBound) {
                btService.dispatchMessage(message);
            }
        }
    }

    /**
     * Message 165 starts reading the contactless config back. It is sent only for a known address.
     */
    public void startRs4ContactlessRead(String address) {
        if (deviceStore.getDeviceByAddress(address) != null) {
            AppLog.LOG.log("DeviceHandler.startRS4ContactlessConfigReading\n");
            Message message = Message.obtain(null, 165);
            Bundle bundle = new Bundle();
            bundle.putString("address", address);
            message.setData(bundle);
            if (serviceBound) {
                btService.dispatchMessage(message);
            }
        }
    }

    /**
     * Replaces any pending retry. The job fires after 500 ms, and reconnect cancels the timer
     * before its 2000 ms repeat, so each call gives one attempt on the main Looper.
     */
    void startReconnectTimer(String address) {
        stopReconnectTimer();
        AppLog.LOG.logf("DeviceHandler. startReconnectdTimer (%s)\n", address);
        reconnectTask = new TimerTask() {
            // Each attempt counts toward both reconnectAttempts and badStackCount, and sets
            // pendingAddress so that its failure is judged again.
            private void reconnect(String addressToConnect) {
                stopReconnectTimer();
                AppLog.LOG.log("startReconnectTimer.run\n");
                reconnectAttempts++;
                badStackCount++;
                pendingAddress = addressToConnect;
                SioDevice device = deviceStore.getDeviceByAddress(addressToConnect);
                if (device != null) {
                    InstanceHolder.getInstance().connectDisconnect(1, device);
                }
            }

            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(() -> reconnect(address));
            }
        };
        reconnectTimer = new Timer();
        reconnectTimer.schedule(reconnectTask, 500L, 2000L);
    }

    /**
     * One-shot after 8 s on a Timer thread. If setup has not been cancelled by then, stopSetup
     * ends it as a no-response.
     */
    void startSetupDeviceTimer(String address) {
        AppLog.LOG.logf("startSetupDeviceTimer (%s)\n", address);
        SioDevice device = deviceStore.getDeviceByAddress(address);
        if (device != null) {
            TimerTask task = new TimerTask() {
                public final String addressRef;

                {
                    addressRef = address;
                }

                @Override
                public void run() {
                    AppLog.LOG.logf("startSetupDeviceTimer.run() (%s)\n", addressRef);
                    if (deviceStore.getDeviceByAddress(addressRef) != null) {
                        stopSetup(addressRef);
                    }
                }
            };
            scannerStates.setSetupTask(device, task);
            Timer timer = new Timer();
            timer.schedule(task, 8000L);
            scannerStates.setSetupTimer(device, timer);
        }
    }

    /**
     * The timeout is delayMs times 5000 ms, so 2 gives 10 s, and a zero or negative result starts
     * nothing. Each heartbeat cancels and restarts it, and if none arrives in time the run reports
     * states 2 and 3 and disconnects a connected device.
     */
    void startStreamMonitorTimer(String address) {
        SioDevice device = deviceStore.getDeviceByAddress(address);
        if (device != null) {
            int disconnectTime = device.getScanSettings().delayMs * 5000;
            if (disconnectTime > 0) {
                TimerTask task = new TimerTask() {
                    public final String addressRef;

                    {
                        addressRef = address;
                    }

                    // Stops its own timer first (reporting state 5), then decides from the current
                    // heartbeatTag and delayMs whether to disconnect.
                    @Override
                    public void run() {
                        AppLog.LOG.logf("StartStreamMonitor.run() (%s)\n", addressRef);
                        SioDevice current = deviceStore.getDeviceByAddress(addressRef);
                        if (current != null) {
                            stopStreamMonitorTimer(addressRef);
                            boolean needDisconnect;
                            if (heartbeatTag.length() > 0 && current.getScanSettings().delayMs > 0) {
                                needDisconnect = true;
                            } else {
                                needDisconnect = false;
                            }
                            AppLog.LOG.logf("bNeedDisconnect:%B\n", needDisconnect);
                            if (needDisconnect) {
                                scannerStates.setStreamMonitorState(current, 2);
                                if (current.getState() == 3) {
                                    AppLog.LOG.logf("StartStreamMonitor.run() (%s) Connected\n", addressRef);
                                    CallbacksSender.getInstance().onStreamMonitorState(addressRef, 2);
                                    scannerStates.setStreamMonitorState(current, 3);
                                    if (ScannerHandler.isEub4(current.getName())) {
                                        ScannerHandler scanner = btService.getScanner(addressRef);
                                        if (scanner != null) {
                                            AppLog.LOG.log("DeviceHandler.startDisconnect EUB4");
                                            scanner.startDisconnect();
                                        }
                                        new Handler(Looper.getMainLooper()).post(() -> resetDeviceDelayed(current));
                                    } else {
                                        readerController.disconnect(addressRef);
                                    }
                                }
                            }
                        }
                    }
                };
                scannerStates.setStreamMonitorTask(device, task);
                Timer timer = new Timer();
                long interval = disconnectTime;
                timer.scheduleAtFixedRate(task, interval, interval);
                scannerStates.setStreamMonitorTimer(device, timer);
                CallbacksSender.getInstance().onStreamMonitorState(address, 1);
            }
        }
    }

    /**
     * Only type-1 and type-4 devices are handled here.
     */
    void stopAutoReconnectTimer(String address) {
        SioDevice device = deviceStore.getDeviceByAddress(address);
        if (device != null && (device.getDeviceType() == 1 || device.getDeviceType() == 4)) {
            TimerTask task = scannerStates.getAutoReconnectTask(device);
            Timer timer = scannerStates.getAutoReconnectTimer(device);
            AppLog.LOG.logf("stopAutoReconnectTimer [%s] %s\n", address, device.getName());
            if (task != null) {
                AppLog.LOG.log("taskAutoReconnect.cancel()\n");
                task.cancel();
                scannerStates.setAutoReconnectTask(device, null);
            }
            if (timer != null) {
                AppLog.LOG.log("timerAutoReconnect.cancel()\n");
                timer.cancel();
                scannerStates.setAutoReconnectTimer(device, null);
            }
        }
    }

    /**
     * Cancels every device's auto-reconnect timer, regardless of type, during unbinding.
     */
    void stopAutoReconnectTimers() {
        AppLog.LOG.log("stopAutoReconnectTimers\n");
        DeviceRegistry registry = deviceStore;
        if (registry != null) {
            AbstractCollection<SioDevice> devices = registry.getDeviceList();
            if (devices != null) {
                for (SioDevice device : devices) {
                    TimerTask task = scannerStates.getAutoReconnectTask(device);
                    Timer timer = scannerStates.getAutoReconnectTimer(device);
                    if (task != null) {
                        AppLog.LOG.log("taskAutoReconnect.cancel()\n");
                        task.cancel();
                        scannerStates.setAutoReconnectTask(device, null);
                    }
                    if (timer != null) {
                        AppLog.LOG.log("timerAutoReconnect.cancel()\n");
                        timer.cancel();
                        scannerStates.setAutoReconnectTimer(device, null);
                    }
                }
            }
        }
    }

    /**
     * Cancels both only when a task exists. startBadStackTimer always sets the task and the timer
     * together.
     */
    void stopBadStackTimer() {
        AppLog.LOG.log("DeviceHandler. stopBadStackTimer\n");
        TimerTask task = badStackTask;
        if (task != null) {
            task.cancel();
            badStackTimer.cancel();
            badStackTask = null;
            badStackTimer = null;
        }
    }
}
