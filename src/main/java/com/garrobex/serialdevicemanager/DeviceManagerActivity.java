package com.garrobex.serialdevicemanager;

import app.MainBroadcastActivity;
import app.MenuIds;
import app.StyleIds;
import app.ViewIds;

import app.bluetooth.BluetoothUtils;
import app.bluetooth.DeviceList;
import app.device.config.AppLog;
import app.device.config.DeviceRecord;
import app.device.config.DeviceRegistry;
import app.device.config.InstanceHolder;
import app.device.config.SioDevice;

import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.settings.CommonSettingsActivitySDM;
import com.garrobex.serialdevicemanager.settings.ITagSettingActivitySDM;

import rfid.scanner.ScannerHandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;

/**
 * The SDM's own home screen, opened by AppLog.getState. It lists the primary devices through
 * DeviceAdapter: a tap opens the device's settings, the toggle icon connects or disconnects it, the
 * state text of a connected device disconnects it, the device icon refreshes it and a long press
 * removes it. The add button opens DeviceListActivity, and a device picked there is connected.
 * Its menu opens the SDM's settings, registration, NFC connect and tag setup, the built-in reader's
 * settings and the BlueSnap setup, and hands their results on to AppLog.
 * DeviceHandler and CallbacksSender reach the open screen through instance.
 */
public class DeviceManagerActivity extends MainBroadcastActivity implements DeviceAdapter.DeviceActionListener {

    private static final int ADD_DEVICE_REQUEST_CODE = 1;
    private static final int REGISTER_REQUEST_CODE = 2;
    private static final int NFC_CONNECT_REQUEST_CODE = 3;
    private static final int BUILT_IN_SETTINGS_REQUEST_CODE = 4;
    private static final int BLUESNAP_SETUP_REQUEST_CODE = 5;

    /**
     * The screen while it exists, from onCreate to onDestroy, else null.
     */
    public static DeviceManagerActivity instance = null;

    private static boolean resumed = false;

    public DeviceAdapter deviceAdapter = null;

    /**
     * The timed message window showMessageDialog opened last, or null.
     */
    public FloatingWindow floatingWindow = null;

    ListView deviceListView;
    View emptyView;
    UpdateReceiver updateReceiver;

    /**
     * True from onResume to onPause: CallbacksSender then shows its dialogs here instead of
     * broadcasting them. (Activity's own isResumed is final, so this static one has its own name.)
     */
    public static boolean isShowing() {
        return resumed;
    }

    /**
     * Redraws the list on the connection-state, device-list and battery broadcasts of
     * CallbacksSender, and shows its text-info and error messages.
     */
    class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.LOG.logf("DeviceManagerActivity.onReceive: %s\n", intent.getAction());
            String message = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE");
            if (message != null) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
            showDevices();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.LOG.log("DeviceManagerActivity: onCreate\n");
        instance = this;
        setContentView(MenuIds.activity_device_manager);

        deviceListView = (ListView) findViewById(ViewIds.deviceManagerList);
        emptyView = findViewById(ViewIds.deviceManagerEmpty);
        deviceListView.setEmptyView(emptyView);
        findViewById(ViewIds.button_add_device).setOnClickListener(v -> openDeviceList());
        showDevices();

        updateReceiver = new UpdateReceiver();
        IntentFilter filter = new IntentFilter("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE");
        filter.addAction("com.garrobex.serialdevicemanager.MESSAGE_DEVICE_LIST_UPDATED");
        filter.addAction("com.garrobex.serialdevicemanager.action.MSG_UPDATE_DEVICE_LIST");
        filter.addAction("com.garrobex.serialdevicemanager.MESSAGE_BATTERY_LEVEL");
        filter.addAction("com.garrobex.serialdevicemanager.MESSAGE_TEXT_INFO");
        filter.addAction("com.garrobex.serialdevicemanager.MESSAGE_ERROR");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        showDevices();
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        AppLog.LOG.log("DeviceManagerActivity: onDestroy\n");
        if (floatingWindow != null) {
            floatingWindow.close();
            floatingWindow = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        // A newer screen may already have taken the place.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Binds the list to AppLog's primary devices. Before AppLog.connect there are none, and the
     * registry the device list screen fills is shown instead. A new list object gets a new adapter.
     */
    void showDevices() {
        DeviceList devices = InstanceHolder.getInstance().getPrimaryDeviceList();
        if (devices == null) {
            devices = DeviceRegistry.getInstance().getDeviceList();
        }
        if (deviceAdapter == null || deviceAdapter.devices != devices) {
            deviceAdapter = new DeviceAdapter(this, devices);
            deviceAdapter.setListener(this);
            deviceListView.setAdapter(deviceAdapter);
        } else {
            deviceAdapter.notifyDataSetChanged();
        }
    }

    private SioDevice findDevice(String address) {
        return deviceAdapter != null ? (SioDevice) deviceAdapter.devices.get(address) : null;
    }

    private void openDeviceList() {
        AppLog.LOG.log("DeviceManagerActivity: add device\n");
        startActivityForResult(new Intent(this, DeviceListActivity.class), ADD_DEVICE_REQUEST_CODE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(StyleIds.device_manager, menu);
        menu.findItem(ViewIds.menu_builtin_settings).setVisible(InstanceHolder.getInstance().hasBuiltInScanner());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.menu_sdm_settings) {
            startActivity(new Intent(this, CommonSettingsActivitySDM.class));
        } else if (id == ViewIds.menu_register) {
            startActivityForResult(new Intent(this, RegisterActivity.class).putExtra("com.garrobex.mobilegrid.reg_type",
                    InstanceHolder.getInstance().getRegisterLevel()), REGISTER_REQUEST_CODE);
        } else if (id == ViewIds.menu_nfc_connect) {
            startActivityForResult(new Intent(this, NFCBLEConnect.class), NFC_CONNECT_REQUEST_CODE);
        } else if (id == ViewIds.menu_nfc_setup) {
            startActivity(new Intent(this, NFCBLEConnectSetup.class));
        } else if (id == ViewIds.menu_builtin_settings) {
            startActivityForResult(new Intent(this, BuildInReaderSettingsActivity.class).putExtra("scanner_index", 0),
                    BUILT_IN_SETTINGS_REQUEST_CODE);
        } else if (id == ViewIds.menu_bluesnap_setup) {
            startActivityForResult(new Intent(this, SetupBluesnapActivity.class), BLUESNAP_SETUP_REQUEST_CODE);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * DeviceListActivity has put the picked device in the registry; it is connected here. An NFC
     * tag's address is added and connected by AppLog. A registration key is checked by AppLog, the
     * built-in reader's settings are applied, and a BlueSnap setup waits in AppLog's record until
     * that reader is set up.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog app = InstanceHolder.getInstance();
        if (requestCode == ADD_DEVICE_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            String address = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
            AppLog.LOG.logf("DeviceManagerActivity: device added [%s]\n", address);
            showDevices();
            if (address != null) {
                setDeviceEnabled(address, 1);
            }
        } else if (requestCode == REGISTER_REQUEST_CODE && resultCode == RegisterActivity.RESULT_REGISTER) {
            app.checkRegistrationCode(data.getStringExtra(RegisterActivity.EXTRA_REG_KEY));
        } else if (requestCode == NFC_CONNECT_REQUEST_CODE && resultCode == RESULT_OK) {
            String address = data.getStringExtra("NFC_RESULT").toUpperCase(Locale.ROOT);
            app.connect(address, BluetoothUtils.getBluetoothAdapter(this).getRemoteDevice(address).getName());
            showDevices();
        } else if (requestCode == BUILT_IN_SETTINGS_REQUEST_CODE && resultCode == RESULT_OK) {
            app.updateBuiltInSettings(data.getIntExtra("scanner_index", 0));
        } else if (requestCode == BLUESNAP_SETUP_REQUEST_CODE && resultCode == RESULT_OK) {
            DeviceRecord setup = app.getDataBuffer();
            setup.remoteAddress = data.getStringExtra(SetupBluesnapActivity.deviceAddressExtra);
            setup.pin = data.getStringExtra(SetupBluesnapActivity.devicePinExtra);
            setup.autoConnect = data.getBooleanExtra(SetupBluesnapActivity.autoConnectExtra, false);
            setup.authentication = data.getBooleanExtra(SetupBluesnapActivity.authenExtra, false);
            setup.setupPending = 1;
        }
    }

    /**
     * Shows msg in a window that closes itself after ms milliseconds; a window still open is
     * closed first.
     */
    public void showMessageDialog(String msg, int ms) {
        runOnUiThread(() -> {
            if (floatingWindow != null) {
                floatingWindow.close();
            }
            floatingWindow = new FloatingWindow(this, msg);
            floatingWindow.show(ms);
        });
    }

    // DeviceAdapter.DeviceActionListener

    /**
     * removeFromDevice also deletes the device from the database; otherwise it only leaves the
     * list.
     */
    @Override
    public void removeDevice(String address, boolean removeFromDevice) {
        AppLog.LOG.logf("DeviceManagerActivity.removeDevice[%s] fromDB=%B\n", address, removeFromDevice);
        if (removeFromDevice) {
            DeviceRegistry.getInstance().removeDevice(address);
        } else if (deviceAdapter != null) {
            deviceAdapter.devices.removeByAddress(address);
        }
        showDevices();
    }

    @Override
    public void stopDevice(String address) {
        AppLog.LOG.logf("DeviceManagerActivity.stopDevice[%s]\n", address);
        InstanceHolder.getInstance().disconnect(address);
    }

    @Override
    public void selectDevice(String address) {
        // An LLRP reader (type 5) has its own settings screen, opened with its reader type and kind,
        // and so has an iTag.
        SioDevice device = findDevice(address);
        boolean llrp = device != null && device.getDeviceType() == 5;
        boolean itag = device != null && ScannerHandler.isItag(device.getName());
        Intent intent = new Intent(this, llrp ? OctaneLlrpSettingsActivity.class
                : itag ? ITagSettingActivitySDM.class : DeviceSettingsActivity.class);
        intent.putExtra("address", address);
        if (llrp) {
            intent.putExtra("llrptype", device.getParser().type.ordinal());
            intent.putExtra("octanetype", device.getParser().kind.ordinal());
        }
        startActivity(intent);
    }

    /**
     * Hands the device's names to the service again and redraws its row.
     */
    @Override
    public void refreshDevice(String address) {
        SioDevice device = findDevice(address);
        DeviceHandler handler = InstanceHolder.getInstance().getBluetoothSppHandler();
        if (device != null && handler != null) {
            handler.refreshDevice(address, device.getName(), device.getDisplayName());
        }
        showDevices();
    }

    /**
     * enable 1 connects the device, 0 disconnects it.
     */
    @Override
    public void setDeviceEnabled(String port, int enable) {
        SioDevice device = findDevice(port);
        if (device == null) {
            device = DeviceRegistry.getInstance().getDeviceByAddress(port);
        }
        AppLog.LOG.logf("DeviceManagerActivity.setDeviceEnabled[%s] %d\n", port, enable);
        if (device != null) {
            InstanceHolder.getInstance().connectDisconnect(enable, device);
        }
    }

    /**
     * A message window over the screen that closes itself after a time.
     */
    public static class FloatingWindow {

        private final AlertDialog dialog;
        private final Handler handler = new Handler(Looper.getMainLooper());

        FloatingWindow(Context context, String message) {
            dialog = new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }

        void show(int ms) {
            dialog.show();
            handler.postDelayed(this::close, ms);
        }

        public void close() {
            handler.removeCallbacksAndMessages(null);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
