/*
 * Manages serial scanners and readers reached over Bluetooth SPP, BLE, USB, LLRP and a model's
 * built-in reader, behind one set of int-returning commands. connect() must run first: it sets the
 * static file paths and the logger, builds the registry, BLE handler, SPP DeviceHandler,
 * discoverer and USB manager, registers the broadcast receiver, and loads preferences and
 * notification channels. Most commands then pass the same chain of checks: 23 until the SPP
 * handler exists and reports init finished, 22 while adapterState is not 1, and 4 or 21 when the
 * registry device is not in state 3 or is unknown. The receiver keeps adapterState current,
 * debounces USB attach and detach per device name, and forwards bond changes. initialize()
 * releases these resources in roughly the reverse order.
 */
package app.device.config;

import app.CrashHandler;
import app.DrawableIds;
import app.LayoutIds;
import app.LlrpManager;
import app.StringIds;

import app.bluetooth.BluetoothPermissions;
import app.bluetooth.BluetoothUtils;
import app.bluetooth.DeviceList;
import app.bluetooth.FileUtils;
import app.bluetooth.ToastUtil;

import app.usbserial.DeviceListener;
import app.usbserial.SioUsbManager;
import app.usbserial.UsbDeviceUtils;

import app.ble.BleHandler;
import app.ble2.BleScanner;
import app.filter.CommonSettingsFragment;

import app.tagcheck.RegistrationChecker;

import logging.LogListener;
import logging.Logger2;

import rfid.scanner.ScanSettings2;
import rfid.scanner.ScannerHandler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.serialdevicemanager.DeviceManagerActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AppLog implements ReaderDriver, BluetoothMarker
{
    /**
     * Shared by every instance. connect() and hasBuiltInScanner() create it when it is null, and
     * the receiver and most methods use it without a null check.
     */
    public static Logger2 LOG;
    /**
     * When false, showNotification sends the text as a 5000 ms dialog through deviceNotifier,
     * getState returns 29, and the flag is passed to the location check in startDiscoverBluetooth.
     */
    public static boolean guiAvailable = true;
    /**
     * Holds whatever default handler was installed before connect replaced it with a CrashHandler.
     */
    public static Thread.UncaughtExceptionHandler defaultExceptionHandler;


    /**
     * All three channels are created in updateOutOfRangeSound from the same sound URI; only the
     * out-of-range one can vibrate.
     */
    public   NotificationChannel lowBatteryChannel;
    public   NotificationChannel outOfRangeChannel;
    public   NotificationChannel messagesChannel;

    /**
     * Created in connect on the calling thread's looper. initialize removes each Runnable held in
     * reconnectTaskList from it.
     */
    Handler reconnHandler;

    boolean  ready = false;

    LogListener logListener;

    CallbacksSender deviceNotifier;


    DeviceRecord dataBuffer;

    DeviceList connectedList = new DeviceList();
    /**
     * Replaced on every getReconnectList call, which also appends current-session addresses to it.
     */
    DeviceList lastReconnectList;


    // 1 while the Bluetooth adapter is on, 0 otherwise
    int adapterState = 0;
    /**
     * Registered in connect for five actions and unregistered in initialize. Only the adapter
     * STATE_ON and STATE_OFF cases change adapterState, which every command checks before talking
     * to a device.
     */
    private final BroadcastReceiver usbBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                // ERROR as the default matches no case below, so a missing extra leaves
                // adapterState as it was.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        LOG.log("SdmHandler:Bluetooth STATE_OFF\n");
                        adapterState = 0;
                        deviceNotifier.sendBluetoothState(0);
                        break;


                    // The transitional states only log; adapterState keeps its old value until
                    // STATE_OFF or STATE_ON arrives.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        LOG.log("SdmHandler:Turning Bluetooth off...\n");
                        break;


                    case BluetoothAdapter.STATE_ON:
                        adapterState = 1;
                        deviceNotifier.sendBluetoothState(1);
                        LOG.log("SdmHandler:Bluetooth STATE_ON\n");
                        break;


                    case BluetoothAdapter.STATE_TURNING_ON:
                        LOG.log("SdmHandler:Turning Bluetooth on...\n");
                        break;
                }
            }

            else if (action.equals("com.garrobex.siousblib.USB_PERMISSION")) {
                // The lock is the receiver object, not AppLog. It serialises the USB branches
                // against each other but not against AppLog's own methods.
                synchronized (this) {
                    UsbDevice currentUsbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // Devices that emConnector claims are left to it. Without emConnector the
                    // check is false, so every device is handled here.
                    if (currentUsbDevice!=null && isEmConnectorDevice(UsbDeviceUtils.describeDevice(currentUsbDevice))) {
                        LOG.log("USB detached. Nomad 5 return\n");
                        return;
                    }

                    // On a grant the device is opened, and its registry entry then gets its serial
                    // number and display name refreshed.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (currentUsbDevice != null) {
                            LOG.logf("try to open USB device: %s\n", currentUsbDevice.getDeviceName());
                            if (SioUsbManager.getInstance(context).openDevice2(currentUsbDevice)) {
                                LOG.log("Device USB opened\n");
                                updateUsbAddress(currentUsbDevice);
                            }
                        }
                    } else {
                        if (currentUsbDevice != null) {
                            LOG.logf("Permission denied for device: %X\n", currentUsbDevice.getDeviceId());
                        } else {
                            LOG.log("Permission denied for device: null\n");
                        }
                        // A denial marks the device as lost, even when the intent carried no
                        // device.
                        SioUsbManager.getInstance(context).setLostDevice(currentUsbDevice);
                    }
                }

            }
            else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                synchronized (this) {

                    LOG.log("USB detached\n");
                    UsbDevice currentUsbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // This excludes the same devices as the permission branch, before the debounce
                    // below is applied.
                    if (isEmConnectorDevice(UsbDeviceUtils.describeDevice(currentUsbDevice))) {

                        LOG.log("USB detached. Nomad 5 return\n");
                        return;
                    }


                    if (currentUsbDevice != null) {
                        // detach broadcasts for the same device within one second are ignored
                        if (!SioUsbManager.getInstance(context).deviceConfigs.containsKey(currentUsbDevice.getDeviceName())) {
                            LOG.log("USB detached. !detachedDeviceWithTime\n");
                                // Detach times are kept in deviceConfigs and attach times in
                                // deviceSettings. Because these are separate maps, an attach never
                                // suppresses the detach that follows it, and the reverse.
                                SioUsbManager.getInstance(context).deviceConfigs.put(currentUsbDevice.getDeviceName(), System.currentTimeMillis());
                                showMessage(context.getString(StringIds.usbDeviceDetached), null);
                                SioUsbManager.getInstance(context).closeDevice2(currentUsbDevice);

                            // State 3 is the connected state that the command methods require.
                            // Only a device that was connected is reported lost when it is
                            // unplugged.
                            if (getUsbDeviceState(currentUsbDevice) == 3) {
                                SioUsbManager.getInstance(context).setLostDevice(currentUsbDevice);
                            }
                            }
                            else if (System.currentTimeMillis()-(Long) SioUsbManager.getInstance(context).deviceConfigs.get(currentUsbDevice.getDeviceName()) >1000) {
                                // The time is stored again only when a broadcast is handled.
                                // Example: detaches at 0, 600 and 1500 ms. The 600 ms one is
                                // ignored because 600 ≤ 1000 and the stamp stays 0; the 1500 ms
                                // one is handled and stores 1500.
                                LOG.log("USB detached. detachedDeviceWithTime>1000\n");
                                SioUsbManager.getInstance(context).deviceConfigs.put(currentUsbDevice.getDeviceName(), System.currentTimeMillis());
                                showMessage(context.getString(StringIds.usbDeviceDetached), null);
                                SioUsbManager.getInstance(context).closeDevice2(currentUsbDevice);
                                if (getUsbDeviceState(currentUsbDevice) == 3) {
                                    SioUsbManager.getInstance(context).setLostDevice(currentUsbDevice);
                                }
                            } else
                                {
                                LOG.log("USB detached ignore broadcast (time is less then 1 sec)\n");
                            }
                        }
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED) ||
                        (action.equals("com.garrobex.serialdevicemanager.ACTION_USB_DEVICE_ATTACHED"))) {
                    // Both the platform attach action and the library's own attach action run
                    // through this one debounced path.
                    synchronized (this) {
                        LOG.log("USB attached\n");
                        UsbDevice currentUsbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (isEmConnectorDevice(UsbDeviceUtils.describeDevice(currentUsbDevice))) {
                            LOG.log("USB attached. Nomad 5 return\n");
                            return;
                        }
                        if (currentUsbDevice != null) {
                            // attach broadcasts for the same device within one second are ignored
                            if (!SioUsbManager.getInstance(context).deviceSettings.containsKey(currentUsbDevice.getDeviceName())) {
                                LOG.log("USB attached.!attachedDeviceWithTime \n");

                                // foundDevice runs before updateUsbAddress. For a device not yet
                                // in the registry, updateUsbAddress does nothing.
                                SioUsbManager.getInstance(context).deviceSettings.put(currentUsbDevice.getDeviceName(), System.currentTimeMillis());
                                showMessage(context.getString(StringIds.usbDeviceAttached), null);
                                SioUsbManager.getInstance(context).foundDevice(currentUsbDevice);
                                updateUsbAddress(currentUsbDevice);

                            }

                            else if (System.currentTimeMillis()-(Long) SioUsbManager.getInstance(context).deviceSettings.get(currentUsbDevice.getDeviceName()) >1000) {
                                // Logs the gap that let this attach through, for example 1350 for
                                // a second attach 1350 ms after the last handled one.
                                LOG.logf("USB attached.attachedDeviceWithTime >1000 [%d] \n",System.currentTimeMillis()-(Long) SioUsbManager.getInstance(context).deviceSettings.get(currentUsbDevice.getDeviceName()));
                                SioUsbManager.getInstance(context).deviceSettings.put(currentUsbDevice.getDeviceName(), System.currentTimeMillis());
                                showMessage(context.getString(StringIds.usbDeviceAttached), null);
                                SioUsbManager.getInstance(context).foundDevice(currentUsbDevice);
                                updateUsbAddress(currentUsbDevice);
                            }
                            else
                            {
                                LOG.log("USB attached ignore broadcast (time is less then 1 sec)\n");
                            }

                        }
                    }
                }
            else if ((action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))) {

                // With the default of -1 none of the three log branches match. The value is still
                // forwarded below.
                int bond_state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // With no device in the intent, the empty address is still passed to setBoundState
                // and to the listener.
                String address = "";
                if (device != null) {
                     address = device.getAddress();
                }

                if (bond_state == BluetoothDevice.BOND_BONDING) {
                    LOG.logf("SdmHandler:ACTION_BOND_STATE_CHANGED.BOND_BONDING [%s]\n",address);
                } else if (bond_state == BluetoothDevice.BOND_BONDED) {
                    LOG.logf("SdmHandler:ACTION_BOND_STATE_CHANGED.BOND_BONDED [%s]\n",address);

                } else if (bond_state == BluetoothDevice.BOND_NONE) {
                    LOG.logf("SdmHandler:ACTION_BOND_STATE_CHANGED.BOND_NONE [%s]\n",address);
                }

                // Called for every bond change, before the listener hears of it.
                bluetoothSppHandler.setBoundState(bond_state, address);
                deviceNotifier.sendBoundStateChanged(address, bond_state);


            }
        }

    };


    /**
     * Created on the first queryStatus and reused after that; getValue returns 37 while it is
     * still null.
     */
    public DexDownloader dexDownloader = null;


    Context appContext;
    Notification notification;


    DeviceDatabaseFiles pathManager;
    boolean deinitStarted = false;

    /**
     * Set near the end of connect and passed to the DexDownloader when queryStatus first creates
     * it.
     */
    DexDownloadHandler.StatusListener dexListener;
    ReservedHolder sessionManager;
    TrimbleUartManager emConnector;
    CollectScanData liveReader;


    NotificationManager notificationManager = null;
    LlrpManager llrpReader;


    BluetoothScanner deviceDiscoverer;

    DeviceRegistry deviceList;
    /**
     * Null until initBuiltInReaderManager's onPostExecute runs, and stays null on models without a
     * built-in scanner; callers test it.
     */
    com.garrobex.serialdevicemanager.builtinreaders.BuiltInReaderManager builtInReaders;
    DeviceFilterManager dataFilter;

    /**
     * Entry i matches built-in reader index i. fillBuiltInList appends the entries and
     * updateBuiltInSettings fills them in.
     */
    DeviceList builtInReaderList;

    RegistrationChecker licenseChecker;
    com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler bluetoothSppHandler;
    AutoReconnectLastDevices feedback;

    /**
     * Created in connect. initialize casts each element to Runnable when it cancels it on
     * reconnHandler.
     */
    List reconnectTaskList;

    /**
     * The task and its timer are set together by postStatusNotification and cleared together by
     * stopStatusUpdateTimer; both are null while idle.
     */
    TimerTask statusTimerTask = null;

    Timer statusTimer = null;


    BleHandler bleHandler = null;
    SioUsbManager usbHandler = null;

    /**
     * Filled from BluetoothUtils in connect and read by checkRegistrationCode and
     * getRegisterLevel.
     */
    String registrationId = "";
    String oldRegistrationId = "";
    String registrationKey = "";


    /**
     * Messages go through the SPP handler. Before connect they are dropped without a trace.
     */
    private void showMessage(String message, String title)
    {
        if(bluetoothSppHandler != null)
        {
            bluetoothSppHandler.showMessage( message,  title);
        }
    }

    /**
     * Does nothing until the SPP handler reports init finished; after that sBatt is shown as a
     * 5000 ms dialog through deviceNotifier.
     */
    private void updateStatusNotificationFilter(String addrLast, String sBatt)
    {
        if(bluetoothSppHandler == null) return;
        if(bluetoothSppHandler.isInitFinished())
        {
            LOG.log("SdmHandler:updateStatusNotificationFilter\n");


            LOG.log("SdmHandler:updateStatusNotificationFilter \n");

            deviceNotifier.sendShowDialog(sBatt, 5000);
        }
    }


    public DeviceRecord getDataBuffer()
    {
        return dataBuffer;
    }


    public com.garrobex.serialdevicemanager.builtinreaders.BuiltInReaderManager getBuiltInReaders()
    {
        return builtInReaders;
    }

    public void setRegistrationKey(String s)
    {
        registrationKey = s;
    }


    public DeviceList getBuiltInReaderList()
    {
        return builtInReaderList;
    }



    public CollectScanData getLiveReader()
    {
        return liveReader;
    }


    public com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler getBluetoothSppHandler()
    {
        return bluetoothSppHandler;
    }


    public String getRegistrationId()
    {
        return registrationId;
    }

    public String getOldRegistrationId()
    {
        return oldRegistrationId;
    }

    /**
     * feedback is created in connect, so this and stopFeedback need connect to have run.
     */
    void playFeedback(int interval_ms)
    {
        feedback.startSearching(interval_ms);
    }

    void stopFeedback() {
        feedback.stopSearching();
    }


    /**
     * 0 stands for no filter manager as well as whatever 0 means from getTableStatus.
     */
    public int getDataFilterState()
    {
        if (dataFilter != null) {
            return dataFilter.getTableStatus();
        }
        return 0;
    }


    /**
     * Builds the devices worth reconnecting. It merges the stored connected addresses with
     * addresses connected in this session, then keeps the registry devices in state 4 or 0.
     * Example: stored [A, B], session B and C gives [A, B, C]. If A is 4, B is 3 and C is 0, the
     * result is A and C. An empty list comes back when there is no registry or no address.
     */
    public DeviceList getReconnectList()
    {

        DeviceList listGroupDevices = new DeviceList();
        lastReconnectList = getRecentDeviceList();

        if (lastReconnectList == null)
        {
            return listGroupDevices;
        }


        LOG.logf("SdmHandler:getListLastReconnect:%d \n",  lastReconnectList.size());
        for (int i = 0; i < lastReconnectList.size(); i++) {
            LOG.logf("%s \n", lastReconnectList.get(i));
        }

        // This local hides the field of the same name. Reaching this point means deviceList is
        // set, because getRecentDeviceList returns null without it.
        DeviceList  connectedList = getRecentDevices();
        LOG.logf("SdmHandler:getLastConnectedAddressesInCurSession:%d \n",  connectedList.size());
        for (int i = 0; i < connectedList.size(); i++) {
            String addr =  ((SioDevice) connectedList.get(i)).getAddress();
            // A null lookup means the address is not stored yet, so it is appended to the shared
            // lastReconnectList. The suffix below only marks it in the log.
            if(lastReconnectList.get(addr) == null)
            {
                lastReconnectList.add(addr);
                addr += " is from cur session";
            }
            LOG.logf("%s\n", addr);
        }



        if (lastReconnectList.size() == 0)
        {
            return listGroupDevices;
        }


        for (int i = 0; i < lastReconnectList.size(); i++) {
            String addr = (String) lastReconnectList.get(i);
            SioDevice gr = deviceList.getDeviceByAddress(addr);

            if (gr != null)
            {
                // disconnected (4) or initial (0) devices can be reconnected
                if (gr.getState() == 4 || gr.getState() == 0)
                {
                    listGroupDevices.add(gr);
                }
            }

        }
        return listGroupDevices;
    }


    /**
     * Cancels any earlier status timer and shows the status at once. The task fires after
     * DelayTimer, shows it again and then posts the timer's stop, so RepeatingTime rarely matters.
     * Example: DelayTimer 3000 shows at 0 and about 3000 ms, and the timer is then cancelled.
     */
    public void postStatusNotification(String addrLast, String sBatt, int DelayTimer, int RepeatingTime)
    {
        LOG.logf("sSdmHandler:startStatusUpdateTimer (%d)\n", DelayTimer);
        stopStatusUpdateTimer();

        statusTimerTask = new TimerTask() {
            @Override
            public void run() {
                LOG.log("startStatusUpdateTimer - timout\n");
                updateStatusNotificationFilter( addrLast,  sBatt);

                // The stop is posted to the main looper, so it runs after run() returns and not on
                // the timer's thread.
                new Handler(Looper.getMainLooper()).post(() -> stopStatusUpdateTimer());
            }

        };

        statusTimer = new Timer();
        if (statusTimerTask != null) {
            statusTimer.scheduleAtFixedRate(statusTimerTask, DelayTimer, RepeatingTime);
            updateStatusNotificationFilter( addrLast, sBatt);
        }
    }

    /**
     * Safe to call repeatedly: once the task is null it does nothing. Called before every new
     * timer and at the start of initialize, even when initialize then returns early.
     */
    void stopStatusUpdateTimer() {

        if (statusTimerTask != null) {
            LOG.log("SdmHandler:stopStatusUpdateTimer\n");
            statusTimerTask.cancel();
            if (statusTimer != null) {
                statusTimer.cancel();

            }
            statusTimerTask = null;
            statusTimer = null;
        }
    }

    public String getRegistrationKey()
    {
        return registrationKey;
    }



    /**
     * These three return null until connect has created the registry, so callers must test the
     * result.
     */
    public final DeviceList getPrimaryDeviceList()
    {
        return deviceList != null ? deviceList.getDeviceList() : null;
    }

    public final DeviceList getRecentDeviceList()
    {
        return deviceList != null ? deviceList.getConnectedAddresses() : null;
    }

    public final DeviceList getRecentDevices()
    {
        return deviceList != null ? deviceList.getRecentDevices() : null;
    }


    /**
     * Sets the scanner's enable flag first, so the timed start below uses it; bleHandler is used
     * without a null check here.
     */
    public boolean startBleDiscoveryWithFilter(boolean bLedIdentificationOn, long timeout)
    {

        bleHandler.scanner.setScanEnabled(bLedIdentificationOn);
        return startBleDiscoveryTimed(timeout);

    }


    /**
     * false without a BLE handler or Bluetooth permissions; otherwise the result of
     * scanner.isScanning() after the call when the scanner is connected.
     */
    public boolean startBleDiscovery()
    {
        if(bleHandler == null || BluetoothPermissions.hasBluetoothPermissions(appContext) == false)
        {
            LOG.log("SdmHandler.startDiscoverBLE : bleHandler == NULL !!!\n");
            return false;
        }
        if (bleHandler.scanner.isConnected())
        {
            LOG.log("SdmHandler.startDiscoverBLE : Need to stopBLEScan before start\n");
            bleHandler.scanner.isReady();
        }
        return bleHandler.scanner.isScanning();


    }



    /**
     * Returns false unless the adapter is on and the scanner reports connected; in that case it
     * returns scanner.isReady().
     */
    public boolean stopBleDiscovery()
    {
        boolean res = false;

        if(bleHandler == null)
        {
            LOG.log("SdmHandler.stopDiscoverBLE : bleHandler == NULL !!!\n");
            return false;
        }
        if (adapterState == 1) {

            if (bleHandler.scanner.isConnected())
            {


                res = bleHandler.scanner.isReady();

            }

        }

        return res;
    }


    /**
     * true only with a handler, permissions, the adapter on and the scanner not connected, and
     * then only when isScanTimedOut(timeout) returns true.
     */
    public boolean startBleDiscoveryTimed(long timeout)
    {
        boolean res = false;


        if(bleHandler == null || BluetoothPermissions.hasBluetoothPermissions(appContext) == false)
        {
            LOG.log("SdmHandler.startDiscoverBLE : bleHandler == NULL !!!\n");
            return false;
        }

        if (adapterState == 1) {

            if (bleHandler.scanner.isConnected()  == false) {

                res = bleHandler.scanner.isScanTimedOut( timeout);

            }


        }


        return res;
    }


    /**
     * Reports classic discovery only. false before the SPP handler finishes init or while no
     * discoverer exists.
     */
    public boolean isDiscovering()
    {
        boolean res = false;
        if (bluetoothSppHandler != null)
        {
            if (bluetoothSppHandler.isInitFinished())
            {
                if (deviceDiscoverer != null) {
                    res = deviceDiscoverer.isScanning();

                }
            }
        }
        return res;

    }

    /**
     * Answers with scanner.isConnected(). The NullPointer log is written only when the handler or
     * its scanner is missing after init.
     */
    public boolean isScanningBle()
    {
        if (bluetoothSppHandler == null || !bluetoothSppHandler.isInitFinished())
        {
            return false;
        }
        if (bleHandler != null)
        {
            BleScanner scanner = bleHandler.scanner;
            if (scanner != null)
            {
                return scanner.isConnected();
            }
        }
        LOG.log("SdmHandler.isScanningBLE : NullPointer!!!\n");
        return false;
    }

    /**
     * Precedence: 23 without bluetoothSppHandler or deviceDiscoverer, and 35 without Bluetooth
     * permissions. Otherwise the result is that of startDiscovering when setCallback returns 0,
     * unless the 32 for disabled location on API 29 and 30 is set: discovery still starts, and 32
     * is returned. The default 1 survives only when setCallback returns non-zero.
     */
    public int startDiscoverBluetooth(Context context, int deviceType, BluetoothScanListener callbacksfn)
    {

        int res;
        if(bluetoothSppHandler != null)
        {
            res = 1;
            // Location being off only matters on API 29 and 30, where it turns the result into 32;
            // on other versions it is ignored.
            if (!BluetoothUtils.isLocationEnabled(context, guiAvailable))
            {

                int api = Build.VERSION.SDK_INT;
                if (api == Build.VERSION_CODES.Q || api == Build.VERSION_CODES.R)
                    res = 32;
            }

            if(!BluetoothPermissions.hasBluetoothPermissions(context))
            {
                res = 35;
            }
            else if (deviceDiscoverer != null)
            {

                if (deviceDiscoverer.setCallback(context, callbacksfn) == 0) {

                    int started = deviceDiscoverer.startDiscovering(deviceType);
                    if (res != 32) res = started;
                }
            }
            else
            {
                res = 23;
            }
        }
        else
        {
            res = 23;
        }

        LOG.logf("SdmHandler:startDiscoverBluetooth device_type=%d Result: %s\n",deviceType,ErrorMessages.getErrorMessage(res));
        return res;
    }

    /**
     * Stops only when a discoverer exists and the permissions are still granted; otherwise nothing
     * happens.
     */
    public void stopDiscoverBluetooth()
    {
        if (deviceDiscoverer != null && BluetoothPermissions.hasBluetoothPermissions(appContext))
        {
            deviceDiscoverer.stopDiscovering();
        }
    }



    /**
     * Reads the stored out-of-range sound URI. When none is stored, it writes the app's raw
     * disconnect resource URI to preferences and to the registry settings, then builds the three
     * channels from it. The registry must exist, so connect calls this after creating it.
     */
    void updateOutOfRangeSound() {
        String uriSound;
        LOG.log("SDM.updateSoundOnOutOfRange\n");
        final Uri notificationSound1 = Uri
                .parse("android.resource://" + appContext.getPackageName()
                        + "/raw/disconnect");
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(appContext.getApplicationContext());
        uriSound = prefs.getString(CommonSettingsFragment.alarmOutOfRangeSoundKey, "");
        if (uriSound.isEmpty()) {

            // store the default out of range alarm sound
            uriSound = notificationSound1.toString();
            saveParamToPref(CommonSettingsFragment.alarmOutOfRangeSoundKey, uriSound);

            deviceList.getSettings().alarmOutOfRangeSound = uriSound;

        } else {
            uriSound = prefs.getString(CommonSettingsFragment.alarmOutOfRangeSoundKey, "");
        }

        // Only the out-of-range channel takes its vibration from settings; the other two pass
        // false.
        outOfRangeChannel = BluetoothUtils.createNotificationChannel2(appContext, "SDM_Channel_out_of_range",
                Uri.parse(uriSound), deviceList.getSettings().alarmOutOfRangeVibrate );
        lowBatteryChannel = BluetoothUtils.createNotificationChannel2(appContext, "SDM_Channel_low_battery",
                Uri.parse(uriSound), false );

        messagesChannel = BluetoothUtils.createNotificationChannel2(appContext, "SDM_Channel_messages",
                Uri.parse(uriSound), false );

        LOG.logf("SDM.createSdmNotificationChannel(serviceChannel_out_of_range): %B\n",outOfRangeChannel != null );
        LOG.logf("SDM.createSdmNotificationChannel(serviceChannel_battery): %B\n", lowBatteryChannel != null);
        LOG.logf("SDM.createSdmNotificationChannel(serviceChannel_message): %B\n", messagesChannel != null);

    }




    /**
     * Copies preferences into the registry settings with the defaults shown. autoReconnect is
     * always set to false, whatever is stored.
     */
    public void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(appContext.getApplicationContext());
        deviceList.getSettings().soundOnScan = prefs.getBoolean("pref_sound_on_scan", false);

        deviceList.getSettings().autoReconnect = false;
        // The present-sound keys come from CommonSettingsFragment, the same constants
        // savePreferences writes back.
        deviceList.getSettings().soundOnScanPresent = prefs.getBoolean(CommonSettingsFragment.soundOnScanPresentPrefKey, false);
        deviceList.getSettings().soundFileOnScanPresent = prefs.getString(CommonSettingsFragment.soundFileOnScanPresentKey, "");

        deviceList.getSettings().enableBattery = prefs.getBoolean("pref_enable_batt", true);
        deviceList.getSettings().vibrateOnScan = prefs.getBoolean("pref_vibrate_on_scan", true);
        deviceList.getSettings().alarmOutOfRange = prefs.getBoolean("pref_alarm_out_of_range", false);
        deviceList.getSettings().soundFileOnScan = prefs.getString("pref_sound_file_on_scan_sdm", "");
        deviceList.getSettings().alarmOutOfRangeSoundEnabled = prefs.getBoolean("pref_alarm_out_of_range_sound_enable", false);
        deviceList.getSettings().alarmOutOfRangeSound = prefs.getString("pref_alarm_out_of_range_sound", "");
        deviceList.getSettings().alarmOutOfRangeVibrate = prefs.getBoolean("pref_alarm_out_of_range_vibrate", false);

        deviceList.getSettings().launchAppForScanData = prefs.getBoolean("pref_launch_app_for_scan_data", true);
        deviceList.getSettings().scanAndConnectLastDevice = prefs.getBoolean("pref_scan_and_connect_last_device", false);

        LOG.logf("SdmHandler.loadPreferences: bSound_on_scan=%B\n",  deviceList.getSettings().soundOnScan);


    }

    /**
     * In connect this runs straight after loadPreferences and updateOutOfRangeSound, so defaults
     * and the forced autoReconnect=false are written back to storage.
     */
    public void savePreferences() {
        LOG.log("SdmHandler.savePreferences\n");
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(appContext.getApplicationContext());
        SharedPreferences.Editor editor =
                prefs.edit();
        editor.putBoolean("pref_autoreconnect", deviceList.getSettings().autoReconnect);

        editor.putBoolean("pref_enable_batt", deviceList.getSettings().enableBattery);
        editor.putBoolean("pref_vibrate_on_scan", deviceList.getSettings().vibrateOnScan);
        editor.putBoolean("pref_alarm_out_of_range", deviceList.getSettings().alarmOutOfRange);
        editor.putBoolean(CommonSettingsFragment.soundOnScanPrefKey, deviceList.getSettings().soundOnScan);
        editor.putString(CommonSettingsFragment.soundFileOnScanKey, deviceList.getSettings().soundFileOnScan);
        editor.putBoolean(CommonSettingsFragment.soundOnScanPresentPrefKey, deviceList.getSettings().soundOnScanPresent);
        editor.putString(CommonSettingsFragment.soundFileOnScanPresentKey, deviceList.getSettings().soundFileOnScanPresent);
        editor.putString("pref_alarm_out_of_range_sound", deviceList.getSettings().alarmOutOfRangeSound);
        editor.putBoolean("pref_alarm_out_of_range_sound_enable", deviceList.getSettings().alarmOutOfRangeSoundEnabled);
        editor.putBoolean("pref_alarm_out_of_range_vibrate", deviceList.getSettings().alarmOutOfRangeVibrate);

        editor.putBoolean("pref_launch_app_for_scan_data", deviceList.getSettings().launchAppForScanData);
        editor.putBoolean("pref_scan_and_connect_last_device", deviceList.getSettings().scanAndConnectLastDevice);

        // commit writes synchronously on the calling thread, so the values are stored when this
        // method returns.
        editor.commit();

    }

    private void showToast(String message) {
        ToastUtil.show(appContext, message, 0);
    }


    /**
     * Without a GUI the content becomes a 5000 ms dialog. With a NotificationManager it shows a
     * toast, builds a notification on channel_id with an optional sound URI, and posts notify id
     * 102 to the main looper. With or without the manager, it also moves the pending cancel.
     */
    public void showNotification(String title, String content, boolean bOutOfRangeNotification, String uriSoundFile, boolean playDefaultSound, String channel_id)
    {


        LOG.logf("SdmHandler:showAutoDismissNotification %s\n", content);
        if (!guiAvailable) {
            deviceNotifier.sendShowDialog(content, 5000);
        } else {

            if (notificationManager != null) {

                Context context = appContext.getApplicationContext();

                long when = System.currentTimeMillis();

                Uri notificationSound_2 = null;
                // A null or empty uriSoundFile leaves the sound unset, so the notification keeps
                // its channel's sound.
                if (uriSoundFile != null && !uriSoundFile.isEmpty()) {
                    try {
                        notificationSound_2 = Uri.parse(uriSoundFile);
                    } catch (ParseException e) {
                        LOG.logf("SdmHandler:showAutoDismissNotification ParseException %s\n", e);
                        notificationSound_2 = null;
                    }
                }

                ToastUtil.show(appContext, content, 0);

                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context, channel_id);

                builder.setSmallIcon(DrawableIds.notificationIcon)
                        .setTicker(content)
                        .setWhen(when)
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setPriority(4);
                // In this pattern the first value is a delay and the second the vibration time, so
                // true gives one second of waiting and then one second of vibration; {0} gives
                // none.
                if (playDefaultSound) {
                    builder.setVibrate(new long[]{1000, 1000});
                } else {
                    builder.setVibrate(new long[]{0});
                }
                Notification m_notification = builder.build();
                // Kept in a field because showNotification() reads it only when the posted
                // runnable runs. A second call before that replaces it, so only the latest one is
                // posted.
                notification = m_notification;

                if (notificationSound_2 != null) {
                    // On API 26 and later the channel's sound is what plays; this field only
                    // affects older versions.
                    m_notification.sound = notificationSound_2;
                }


                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // Only logs the channel's sound next to the requested one; nothing here
                    // changes the channel.
                    NotificationChannel channel1 = notificationManager.getNotificationChannel(channel_id);
                    if (channel1 != null) {
                        Uri sound1 = channel1.getSound();
                        String sound1String = "";
                        if (sound1 != null) {
                            sound1String = sound1.toString();
                        }
                        if (notificationSound_2 != null && sound1String != null) {
                            LOG.logf("showAutoDismissNotification.soundUri = %s \n[uri: %s]\n", notificationSound_2, sound1String);
                        }

                    }
                }


                // The posted notify runs on the main thread after this method returns.
                new Handler(Looper.getMainLooper()).post(() -> showNotification());
            }
            // Each call moves the pending cancel of id 102 to 6000 ms after it, even without
            // notificationManager. Example: with calls at 0 and 4000 ms, the cancel runs at
            // about 10000 ms.
            new Handler(Looper.getMainLooper()).post(() -> hideNotificationDelayed());

        }
    }

    /**
     * The caller posts this to the main looper; an earlier pending cancel is replaced.
     */
    private void hideNotificationDelayed() {

        notificationHandler.removeCallbacks(cancelNotificationTask);
        notificationHandler.postDelayed(cancelNotificationTask, 6000);
    }

    /**
     * Both are single instances so that removeCallbacks in hideNotificationDelayed matches the
     * pending Runnable; a new lambda on each call would leave earlier cancels in place.
     */
    private final Handler notificationHandler = new Handler(Looper.getMainLooper());
    private final Runnable cancelNotificationTask = () -> cancelNotification();

    /**
     * Always id 102, so each notification replaces the previous one instead of stacking.
     */
    private void showNotification() {
        if(notificationManager != null) {
            notificationManager.notify(102, notification);
        }
    }

    private void cancelNotification() {
        if(notificationManager != null) {
            notificationManager.cancel(102);
        }
    }


    /**
     * Does nothing for releaseMode 0 or below. Name, readiness and initialisation are those of
     * reader 0, whose type getFirstReaderType gives.
     */
    private void processLicenseResult(int releaseMode)
    {
        int iBuiltInReader = -1;
        String m_ReaderName;
        boolean bReaderIsReady = false;
        LOG.logf("SdmHandler.licenseResultProcessing[KeyCOde: %d]\n",releaseMode);
        if(releaseMode<=0)
            return;

        boolean bIsDeviceSupportBuiltIn = hasBuiltInScanner();

        // Runs only on models in the built-in list, once the reader manager exists and reports at
        // least one active reader.
        if(bIsDeviceSupportBuiltIn && builtInReaders != null && builtInReaders.countActiveReaders() > 0 )
        {
            iBuiltInReader = builtInReaders.getFirstReaderType();
            m_ReaderName =getBuiltInReaders().getReaderName(0);
            bReaderIsReady = builtInReaders.isReaderReady(0);
            LOG.logf("SdmHandler.licenseResultProcessing: iBuiltInReader:%d  Name:%s  isReady=%B\n",
                    iBuiltInReader,
                    m_ReaderName,
                    bReaderIsReady);

            // A reader that is already ready is left alone. Otherwise it is initialised unless
            // isAuthenticationBanned says no.
            if (!bReaderIsReady)
            {
                if(!isAuthenticationBanned(m_ReaderName,iBuiltInReader))
                {
                    builtInReaders.initReader(0);
                }
            }

        }
    }


    /**
     * Appends one BuiltinReaderKeys per active reader and loads its stored settings. It then
     * forces constant read off and reports each reader's type. Finally it registers a "BuiltIn"
     * registry device named after reader 0 if none exists, and signals that the built-in readers
     * are ready.
     */
    private void fillBuiltInList() {
        if (builtInReaders != null) {
            LOG.log("SdmHandler.FillBuiltInList\n");
            int iActiveReaders = builtInReaders.countActiveReaders();
            for (int i = 0; i < iActiveReaders; i++) {
                BuiltinReaderKeys built_in_device = new BuiltinReaderKeys(appContext);
                // Must be added before updateBuiltInSettings(i), which reads
                // builtInReaderList.get(i).
                builtInReaderList.add(built_in_device);

                updateBuiltInSettings(i);
                if(built_in_device.autoRead)
                {
                    // A stored constant-read flag is reset to false in preferences. Example:
                    // reader 1 saved with true is written back as false, so constant read never
                    // survives a restart.
                    SharedPreferences prefs = PreferenceManager.
                            getDefaultSharedPreferences(appContext.getApplicationContext());

                    SharedPreferences.Editor editor =
                            prefs.edit();
                    editor.putBoolean("pref_buildin_constant_read_mode" + String.valueOf(i), false);
                    editor.commit();
                }

                built_in_device.autoRead = false;
                // Overrides the trigger state that updateBuiltInSettings may just have set to
                // true.
                builtInReaders.setTriggerActive(i, false);
                deviceNotifier.sendBuiltinSettings(builtInReaders.getReaderType(i));
            }
            // Built-in scans reach DeviceHandler under the address "BuiltIn", which posts data only for
            // registry devices.
            if (deviceList.getDeviceByAddress("BuiltIn") == null)
                deviceList.addDevice(new SioDevice(builtInReaders.getReaderName(0), "BuiltIn", "", 6, -1, false, -1));
            CallbacksSender.getInstance().sendBuiltinReaderInitialised();
        }
    }


    /**
     * Creates the built-in reader manager once the background step has finished.
     */
    private void initBuiltInReaderManager() {
        AsyncTask<Void, Void, Void> asytask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                LOG.log("SdmHandler.Init BuiltInReaderManager Satrt\n");
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The background step is empty; all the work happens in onPostExecute, which
                // AsyncTask runs on the main thread.
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                LOG.log("SdmHandler.Init BuiltInReaderManager Finished\n");
                // Construction runs on the main thread, so builtInReaders becomes non-null only
                // after connect has returned.
                builtInReaders = new com.garrobex.serialdevicemanager.builtinreaders.BuiltInReaderManager(appContext);
                if (builtInReaders != null && builtInReaders.countActiveReaders() > 0) {
                    LOG.log("SdmHandler.Init BuiltInReaderManager Finished have builtIn\n");
                    fillBuiltInList();
                }

                // On built-in models without BLE this is where init is marked finished; connect
                // covers models with neither. The guard keeps the notification to a single send.
                if(!BluetoothUtils.hasBleFeature(appContext))
                {
                    if( bluetoothSppHandler.isInitFinished() == false)
                    {
                        bluetoothSppHandler.setInitFinished();
                        // new Handler() binds to the current looper, the main one inside
                        // onPostExecute. The 350 ms delay runs sendInitIsFinished after this
                        // callback ends.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                LOG.log("DeviceHandler.postDelayed.run() onInitIsFinished. On device without BLE\n");
                                if (deviceNotifier != null) {
                                    deviceNotifier.sendInitIsFinished();
                                }
                            }
                        }, 350L);

                    }
                }
            }

        };
        asytask.execute();
    }



    /**
     * Prepares the database files in the given location.
     */
    private void setupPaths(String cpath) {
        LOG.log("SDM.preparePaths\n");
        pathManager = new DeviceDatabaseFiles(appContext, cpath);
        // Opens the database files here; initialize closes them through pathManager.close().
        pathManager.initDatabase();

    }


    /**
     * iDeviceType is forwarded as the connect flag: disconnect() passes 0 and the connect wrappers
     * pass 1. The assigned type of 0 keeps a stored device's type, or detects one for a new
     * address.
     */
    public int ConnectDevice(String deviceAddress, String deviceNameIsRealtyAlwaysEquals, int iDeviceType) {
        return connectDeviceInternal(deviceAddress, deviceNameIsRealtyAlwaysEquals, iDeviceType, 0);
    }

    /**
     * Finds the first list entry whose keyType equals builtInDeviceId, then toggles that reader.
     * An enabled reader is disabled and its trigger scan stopped; otherwise a trigger scan starts.
     * Returns 1 for no match, 21 when that index is beyond the active readers and 23 before init.
     * Example: keyTypes [6, 5] and id 5 give index 1, which is toggled when two readers are
     * active.
     */
    public int sendBuiltInInventoryScan(int builtInDeviceId)
    {

        if (bluetoothSppHandler != null)
        {
            if (bluetoothSppHandler.isInitFinished())
            {

                int retCode = 0;

                int count = builtInReaderList.size();
                int index = -1;
                for (int i = 0; i < count; i++)
                {
                    BuiltinReaderKeys d = (BuiltinReaderKeys) builtInReaderList.get(i);
                    // keyType holds the reader type written by updateBuiltInSettings, so the id is
                    // a reader type, not a list position.
                    if (builtInDeviceId == d.keyType)
                    {
                        index = i;
                        break;
                    }
                }
                if (index == -1)
                {
                    retCode = 1;

                } else
                {
                    if (index < builtInReaders.countActiveReaders())
                    {

                        LOG.logf( "SdmHandler.SendInventoryScanCommandBuiltIn1 [+++++ %d +++++]\n",index);

                        if(builtInReaders.isReaderEnabled(index))
                        {
                            LOG.log( "SdmHandler.SendInventoryScanCommandBuiltIn stopTriggerScan\n");
                            builtInReaders.setReaderEnabled(index, false);
                            builtInReaders.stopTriggerScan(index);

                        }
                        else
                        {
                            LOG.logf( "SdmHandler.SendInventoryScanCommandBuiltIn startTriggerScan1[%d]\n",index);
                            builtInReaders.startTriggerScan(index);
                        }

                    } else
                    {
                        retCode = 21;
                    }
                }

                return retCode;
            }
        }
        return 23;
    }


    /**
     * For a connect (iDeviceType 1), an unknown address is registered with the assigned type if it
     * is 1 to 5, or else a type detected from address and name. A known device gets its stored
     * type replaced when a non-zero assigned type differs. The device is then looked up again and
     * handed to the SPP handler with iDeviceType as the connect flag.
     */
    public int connectDeviceInternal(String deviceAddress, String deviceNameIsRealtyAlwaysEquals, int iDeviceType,  int iAssignDeviceType) {
        if(bluetoothSppHandler == null)
        {
            return 23;
        }
        if(!bluetoothSppHandler.isInitFinished()) return 23;


        // An adapter that is off yields 22 even for LLRP devices that use IP addresses.
        if (adapterState != 1)return 22;

        if (iDeviceType == 1) {

            SioDevice device = deviceList.getDeviceByAddress(deviceAddress);
            if (device == null)
            {
                int tmp = iAssignDeviceType;
                // Out-of-range values, including the 0 that ConnectDevice passes, fall back to
                // detection. Example: connect(mac, name) detects the type, while connectBle always
                // gives 2.
                if((tmp <= 0) || (tmp > 5))
                {
                    tmp = detectDeviceType(deviceAddress,deviceNameIsRealtyAlwaysEquals);
                }
                // Only new BLE devices, type 2, are created with the flag to read their name.
                boolean need_read_bleName = tmp ==2;

                LOG.logf("SdmHandler. Added new device '%s' with MAC: %s [device_type:%d] need_read_bleName:%B\n",
                        deviceNameIsRealtyAlwaysEquals,
                        deviceAddress,
                        tmp,
                        need_read_bleName);

                SioDevice device_1 = new SioDevice(deviceNameIsRealtyAlwaysEquals, deviceAddress, "",tmp, -1, need_read_bleName, -1);
                // A new LLRP device gives the LLRP manager its address and parser; without the
                // manager the device is registered without this.
                if(tmp == 5 && llrpReader != null)
                {
                    llrpReader.address = deviceAddress;
                    llrpReader.updateParams(device_1.getParser());
                }

                // Marked connected before being stored, so the first registry write already
                // carries that flag.
                device_1.setConnected(true);
                deviceList.addDevice(device_1);
                deviceList.updateDevice(device_1);
            }
            else
            {
                if(iAssignDeviceType != 0)
                {
                    if(device.getDeviceType() != iAssignDeviceType)
                    {
                        LOG.logf("SdmHandler.updated device type in db:addr:%s  name:%s  type: %d->%d\n",
                                deviceAddress,
                                deviceNameIsRealtyAlwaysEquals ,
                                device.getDeviceType(),
                                iAssignDeviceType);
                        device.setDeviceType(iAssignDeviceType);
                        deviceList.updateDevice(device);
                    }
                }
            }
        }

        SioDevice device;


        // The second lookup finds a device added just above. A disconnect for an address never
        // registered returns 21.
        device = deviceList.getDeviceByAddress(deviceAddress);
        if (device != null)
        {
            bluetoothSppHandler.connectDevice(device,iDeviceType , appContext);
            return 0;

        } else
        {
            return 21;
        }
    }

    int detectDeviceType(String addr, String dname)
    {
        int res = 1;
        // an address without ':' belongs to an LLRP reader
        if (addr.contains(":") == false)
        {
            res = 5;
            LOG.logf("SdmHandler.DetectDeviceType:[%s - %s] Type: LLRP\n",addr,dname);
            return res;
        }

        if ((ScannerHandler.isBleScannerName(dname) == true) ||
                (ScannerHandler.isBleReaderName(dname) == true) ||
                (ScannerHandler.isBleTagReaderName(dname) == true) ||
                (ScannerHandler.isBleSensorName(dname) == true) ||
                (ScannerHandler.isBleBeaconName(dname) == true) ||
                (ScannerHandler.isBleGaugeName(dname) == true) ||
                (ScannerHandler.isBleMeterName(dname) == true) ||
                (ScannerHandler.isBleProbeName(dname) == true) ||
                (ScannerHandler.isBleTerminalName(dname) == true) ||
                (ScannerHandler.isBleDongleName(dname) == true) ||
                (ScannerHandler.isBleWandName(dname) == true) ||
                (ScannerHandler.isSecureBleReaderName(dname) == true)

        )

        {
            res = 2;
            LOG.log("DetectDeviceType: BLE\n");
        } else if (
                (ScannerHandler.isSppScannerName(dname) == true) ||
                        (ScannerHandler.isSppReaderName(dname) == true) ||
                        (ScannerHandler.isSppTagReaderName(dname) == true) ||
                        (ScannerHandler.isSppSensorName(dname) == true) ||
                        (ScannerHandler.isSppGaugeName(dname) == true) ||
                        (ScannerHandler.isSppMeterName(dname) == true) ||
                        (ScannerHandler.isSppProbeName(dname) == true) ||
                        (ScannerHandler.isSppTerminalName(dname) == true) ||
                        (ScannerHandler.isKdc(dname) == true) ||
                        (ScannerHandler.isSppWandName(dname) == true)

        )
        {

            res = 1;
            LOG.log("SdmHandler.DetectDeviceType: SPP\n");
        } else {
            res = 2;
            LOG.log("SdmHandler.DetectDeviceType: Default BLE\n");
        }

        LOG.logf("SdmHandler.DetectDeviceType:[%s - %s] Type: %d\n",addr,dname,res);

        return res;

    }


    public int sendScanCommand(String deviceAddress)
    {
        int res;
        if (bluetoothSppHandler != null && bluetoothSppHandler.isInitFinished())
        {

            if (adapterState == 1) {
                SioDevice device = deviceList.getDeviceByAddress(deviceAddress);
                // 4 covers both an unknown address and a known device not in state 3; a connected
                // device whose setup is not done gets 27.
                if (device == null || device.getState() != 3) {
                    res =  4;
                } else if (device.isSetupDone()) {
                    res =  bluetoothSppHandler.sendScanCommand(deviceAddress);
                } else {
                    res =  27;
                }
            } else {
                res =  22;
            }
        }
        else
        {
            res = 23;
        }

        LOG.logf("SdmHandler.sendScanCommand.RetCode: %s\n", ErrorMessages.getErrorMessage(res));
        return res;
    }

    /**
     * On models with a built-in scanner the command always goes to the built-in reader (index -1)
     * first. The remote device is then tried, and a failure there is reported as 0 because the
     * built-in send counts. Example: built-in model with an empty address gives resBLE 22, yet the
     * method returns 0.
     */
    @Override
    public int sendData(String deviceAddress, byte[] commandByte) {
        boolean builtInSent;
        int resBLE;


        if (bluetoothSppHandler != null && bluetoothSppHandler.isInitFinished())
        {
            if(hasBuiltInScanner()){
                bluetoothSppHandler.sendBuiltInCommand(-1, commandByte);
                builtInSent = true;
            }else{
                builtInSent = false;
            }

            // A null or empty address skips the remote device and yields 22 even while the adapter
            // is on.
            if (adapterState == 1 && deviceAddress != null && deviceAddress.length() >0 ) {
                SioDevice device = deviceList.getDeviceByAddress(deviceAddress);
                if (device == null || device.getState() != 3) {
                    resBLE = 4;
                } else if (device.isSetupDone()) {
                    resBLE = bluetoothSppHandler.sendCommand(deviceAddress,commandByte);
                } else {
                    resBLE = 27;
                }
            } else {
                resBLE = 22;
            }
        }
        else
        {
            resBLE = 23;
            builtInSent = false;
        }

        LOG.logf("SdmHandler.sendCommand.RetCode: %s\n", ErrorMessages.getErrorMessage(resBLE));
        // a command delivered to the built-in reader counts as success
        if (builtInSent && resBLE != 0)
        {
            LOG.logf("SdmHandler.sendCommand.RetCode: %s\n", ErrorMessages.getErrorMessage(0));
            return 0;
        }
        return resBLE;

    }

    /**
     * Initialises everything in a fixed order. LOG and the static paths come first, then
     * appContext, which the init broadcast uses, then the notifier. Only with a non-null context
     * and callback are the crash handler, paths, registry, handlers and receiver set up; otherwise
     * it returns -1. By then the broadcast and notifier init have already run.
     */
    @Override
    public int connect(Context context, SdmEventListener callbacksfn, String cpath) {

        if (LOG == null)LOG = new Logger2();

        if(logListener!=null)LOG.addListener(logListener);

        // Every data file lives under the same base directory; later code reads these static
        // DeviceConfig paths.
        DeviceConfig.storageDir = FileUtils.getBaseDir(context);

        DeviceConfig.dbPath = DeviceConfig.storageDir + "/" + DeviceConfig.devicesSqlName;

        DeviceConfig.databaseDir = DeviceConfig.storageDir;
        DeviceConfig.persistentFilterName = DeviceConfig.databaseDir + "/persistent_filter.sql";

        DeviceConfig.tableAndTagFiltersName = DeviceConfig.databaseDir + "/table_and_tag_filters.sql";


        DeviceConfig.nf4PacsFormatName = DeviceConfig.databaseDir + "/nf4_pacs_format.json";
        DeviceConfig.nf4CredTypeFormatName = DeviceConfig.databaseDir + "/nf4_cred_type_format.json";
        DeviceConfig.nf4FacFormatName = DeviceConfig.databaseDir + "/nf4_fac_format.json";

        DeviceConfig.ndefDataHistoryName = DeviceConfig.databaseDir + "/ndef_data_history.sql";

        DeviceConfig.userDataName = DeviceConfig.databaseDir + "/user_data.sql";




        LOG.log("SDM.init.start\n");

        LOG.log(DeviceConfig.storageDir+"\n");



        appContext          = context;




        // Needs appContext, which is assigned just above.
        broadcastInitDeinit(1, "com.garrobex.init_deinit");

        deviceNotifier = CallbacksSender.getInstance();
        deviceNotifier.init(callbacksfn, appContext);


        BluetoothUtils.bluetoothRequested = false;

        reconnectTaskList = new DeviceList();
        try {
            // If the native library cannot be loaded, the error is swallowed and init goes on.
            System.loadLibrary("tool-checker");
        }
        catch(UnsatisfiedLinkError e){}
        DeviceConfig.packageName = appContext.getPackageName();
        Log.d("SerialDeviceManager", "package name: "+DeviceConfig.packageName);

        if(appContext != null && callbacksfn != null) {
            // Saved before the CrashHandler replaces it as the default for all threads.
            defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));


            setupPaths(cpath);

            builtInReaderList = new DeviceList();
            System.out.println("SDM:nativeLibraryDir: "
                    +appContext.getApplicationInfo().nativeLibraryDir);

            // Built-in setup is asynchronous. builtInReaders stays null for the rest of connect,
            // so code below must not count on it.
            if (hasBuiltInScanner())initBuiltInReaderManager();

            LOG.log("SDM.DeviceListSingleton.getInstance 1\n");
            deviceList = DeviceRegistry.getInstance(true);
            Log.d("SerialDeviceManager", "DeviceListSingleton_2");
            LOG.log("SDM.DeviceListSingleton.getInstance 2\n");
            dataFilter = DeviceFilterManager.getInstance(context);

            bleHandler = new BleHandler(appContext);

            dataBuffer = new DeviceRecord();


            // The SPP handler is given the BLE handler here and receives the reverse link below;
            // the two refer to each other.
            bluetoothSppHandler = new com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler(appContext, bleHandler);

            liveReader = new CollectScanData(appContext);


            bleHandler.setSppHandler(bluetoothSppHandler);
            bluetoothSppHandler.bindBluetoothService();
            // Device events from the SPP handler reach the listener through deviceNotifier.
            deviceNotifier.setDeviceHandlerInterface(bluetoothSppHandler.callback);


            deviceDiscoverer = BluetoothScanner.getInstance(true);
            deviceDiscoverer.init(context);


            sessionManager = new ReservedHolder();
            int api = Build.VERSION.SDK_INT;
            String system_service_name = Context.USB_SERVICE;
            UsbManager m_usbManager = (UsbManager) appContext.getSystemService(system_service_name);

            // The USB manager is set up only when the platform gives a USB service; otherwise
            // usbHandler stays null and USB calls are skipped.
            if (m_usbManager != null) {
                usbHandler = SioUsbManager.getInstance(appContext);
                usbHandler.init2(LOG);
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction("com.garrobex.siousblib.USB_PERMISSION");
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);


            // From API 33 the receiver is registered as not exported, so apps other than this one
            // cannot send it these actions; system broadcasts such as USB attach still arrive.
            if (api >= Build.VERSION_CODES.TIRAMISU) {
                    appContext.registerReceiver(usbBluetoothReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

            } else {
                    appContext.registerReceiver(usbBluetoothReceiver, filter);

            }
            // Sets the starting value, because the receiver only sees later changes.
            adapterState = BluetoothUtils.getBluetoothState(appContext);
            this.registrationId = BluetoothUtils.getRegistrationId(context);

            // With neither a built-in reader nor BLE, nothing else will finish init, so it is
            // marked here and the listener is told 350 ms later. Built-in models get the same from
            // initBuiltInReaderManager.
            if(hasBuiltInScanner() == false && BluetoothUtils.hasBleFeature(context) == false)
            {
                if( bluetoothSppHandler.isInitFinished() == false)
                {
                    bluetoothSppHandler.setInitFinished();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {

                            LOG.log("DeviceHandler.postDelayed.run() onInitIsFinished. On device without BLE\n");
                            if (deviceNotifier != null) {
                                deviceNotifier.sendInitIsFinished();
                            }

                    }, 350L);


                }
            }

            licenseChecker = new RegistrationChecker( LOG, 4);
            notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

            loadPreferences();

            BluetoothUtils.setupNotifications(appContext);

            updateOutOfRangeSound();
            savePreferences();
            // new Handler() needs a Looper on the calling thread, so connect must be called from a
            // looper thread.
            reconnHandler = new Handler();


            // An exception here is only logged; llrpReader then stays null, and the LLRP code
            // elsewhere tests for that.
            try {
                llrpReader = LlrpManager.getInstance(appContext);
            }
            catch(Exception e) {

                LOG.logf("SDM.init.SioLLRP.Exception: %s\n",
                        e.getMessage());

            }

            // When the setting is on, reconnection feedback starts with a 4000 ms interval.
            int interval = 4000;
            DeviceSettings sdmProperties = deviceList.getSettings();
            feedback = new AutoReconnectLastDevices(appContext);
            if (sdmProperties != null && sdmProperties.scanAndConnectLastDevice) {
                setFeedback(true, interval);

            }
            // Only models matching this Build.MODEL check get emConnector. Elsewhere
            // registerUartApp returns false, sendTrimbleData does nothing and isEmConnectorDevice
            // returns false.
            if(Build.MODEL.contains("Nomad 5")) {

                // If the helper package is missing, the user is told by toast, log and a dialog
                // with duration -1, and emConnector is still created.
                if(!BluetoothUtils.isPackageInstalled( "com.garrobex.serialdevicemanager.uartmsp", appContext.getPackageManager())) {

                    new Handler(Looper.getMainLooper()).post(() -> showToast( "To connect devices via EM connector\n" + "please additionally install idc-em-service.apk.")
                            );

                    LOG.logf("SDM.init: %s\n", "To connect devices via EM connector\n"+"please additionally install idc-em-service.apk.");

                    if (deviceNotifier != null) {
                        deviceNotifier.sendShowDialog("To connect devices via EM connector\n"+"please additionally install idc-em-service.apk.", -1);
                    }
                }
                emConnector = new TrimbleUartManager(appContext);
                emConnector.init();
            }


            // When BLE registered during construction, init is marked finished at once, without
            // the delayed notification used for devices lacking BLE.
            if (bleHandler.registered)
            {
                bluetoothSppHandler.setInitFinished();


            }

            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();

            // Created after everything else, so queryStatus called before this point would give a
            // new DexDownloader a null listener.
            dexListener = new DexDataListener();

            LOG.log("SDM.init.end\n");
            return 0;
        }
        else {
            return -1;
        }

    }


    public boolean registerUartApp(Handler hUiHandler, String registrationID, String registrationID_1, String strPackageName)
    {
        if( emConnector!=null){
        // false whenever emConnector was not created; otherwise the connection result.
        return emConnector.openConnection(hUiHandler, registrationID, registrationID_1, strPackageName);

        }
        return false;
    }

    public void sendTrimbleData(String deviceAddr, byte[] msg)
    {
        if( emConnector!=null){
             emConnector.sendData(deviceAddr,msg);
        }
    }

    public void startUsbScan()
    {
        // Does nothing when there is no USB service.
        if(usbHandler != null) usbHandler.postListOfAttachedUsbDevices();
    }

    public boolean isEmConnectorDevice(String deviceAddr) {
        return  emConnector!=null ? emConnector.isTrimbleDevice(deviceAddr) : false;

    }

    /**
     * Connects with an assigned type of 0, so a stored type is kept and a new device's type comes
     * from detectDeviceType.
     */
    public int connect(String macAddr, String name) {
        LOG.logf("SdmHandler.Connect:[%s - %s]\n",macAddr,name);

        return ConnectDevice(macAddr, name, 1);
    }

    public int connectBle(String macAddr) {
        LOG.logf("SdmHandler.connectBLE:[%s]\n",macAddr);

        // The address is normalised first; an empty result returns 1 before any init check.
        macAddr = BluetoothUtils.normalizeAddress(macAddr);
        if(macAddr.length() == 0) {
            return 1;
        }

        if (bluetoothSppHandler != null && bluetoothSppHandler.isInitFinished())
        {
            SioDevice device = deviceList.getDeviceByAddress(macAddr);
            // Assigned type 2 forces BLE and rewrites a different stored type. "BLE device" is
            // only the name used for an unknown address.
            return connectDeviceInternal(macAddr, device != null ? device.getName() : "BLE device", 1, 2);
        }
        return 23;
    }

    public int ConnectSPP(String macAddr) {
        LOG.logf("SdmHandler.ConnectSPP:[%s]\n",macAddr);

        if (bluetoothSppHandler != null && bluetoothSppHandler.isInitFinished())
        {
            SioDevice device = deviceList.getDeviceByAddress(macAddr);
            // Same as connectBle with assigned type 1 (SPP), and no normalisation.
            return connectDeviceInternal(macAddr, device != null ? device.getName() : "SPP device", 1, 1);
        }
        return 23;
    }

    public int disconnect(String deviceAddress)
    {
        LOG.logf("SdmHandler.Disconnect:[%s]\n", deviceAddress);
        if (bluetoothSppHandler != null && bluetoothSppHandler.isInitFinished())
        {
            SioDevice device = deviceList.getDeviceByAddress(deviceAddress);
            // A connect flag of 0 leaves the registry alone and passes the device to the SPP
            // handler with 0; an unknown address returns 21.
            return ConnectDevice(deviceAddress, device != null ? device.getName() : "", 0);
        }
        return 23;
    }

    public int disconnectLost(String deviceAddress)
    {
        LOG.logf("SdmHandler.disconnectLost:[%s]\n", deviceAddress);
        if (bluetoothSppHandler != null && bluetoothSppHandler.isInitFinished())
        {
            SioDevice device = deviceList.getDeviceByAddress(deviceAddress);
            int res = ConnectDevice(deviceAddress, device != null ? device.getName() : "", 0);
            if (device != null)
            {
                // State 4 is set whatever the disconnect returned, which lets getReconnectList
                // offer the device again.
                device.setState(4);
            }
            return res;
        }
        return 23;
    }

    public int setRts(String deviceAddress, boolean on)
    {
        LOG.log("SdmHandler.setRTS\n");
        if (on)
        {
            // 11 switches the line on and 12 off; pulseRts uses 13 with duration as the value.
            return sendRtsCommand(deviceAddress, 11, 0);
        }
        return sendRtsCommand(deviceAddress, 12, 0);
    }

    public int pulseRts(String deviceAddress, int duration)
    {
        LOG.log("SdmHandler.setRTS\n");
        return sendRtsCommand(deviceAddress, 13, duration);
    }

    /**
     * Codes follow the usual chain: 23 before init, 22 with the adapter off, 4 unless the device
     * is in state 3. A connected device whose name fails isRts gets a message titled with its
     * address and 1.
     */
    public int sendRtsCommand(String deviceAddress, int command, int value)
    {
        if (bluetoothSppHandler != null && bluetoothSppHandler.isInitFinished())
        {
            if (adapterState == 1)
            {
                SioDevice device = deviceList.getDeviceByAddress(deviceAddress);
                if (device != null && device.getState() == 3)
                {
                    if (ScannerHandler.isRts(device.getName()))
                    {
                        return bluetoothSppHandler.sendRtsCommand(deviceAddress, command, value);
                    }
                    showMessage(String.format("Device %s does not support RTSline commands", device.getName()), device.getAddress());
                    return 1;
                }
                return 4;
            }
            return 22;
        }
        return 23;
    }

    /**
     * Same chain as sendRtsCommand, with isItag as the name check.
     */
    public int sendITagCommand(String deviceAddress, int command, int value)
    {
        if (bluetoothSppHandler != null && bluetoothSppHandler.isInitFinished())
        {
            if (adapterState == 1)
            {
                SioDevice device = deviceList.getDeviceByAddress(deviceAddress);
                if (device != null && device.getState() == 3)
                {
                    if (ScannerHandler.isItag(device.getName()))
                    {
                        return bluetoothSppHandler.sendITagCommand(deviceAddress, command, value);
                    }
                    showMessage(String.format("Device %s does not support sendITagCmd", device.getName()), device.getAddress());
                    return 1;
                }
                return 4;
            }
            return 22;
        }
        return 23;
    }

    /**
     * No adapter check here. The raw flag is stored in the registry first, and applyRawMode then
     * reads it for the device. Codes: 4 when not in state 3, 21 unknown, 23 before init.
     */
    public int setRawMode(String deviceAddress, boolean rawMode)
    {
        LOG.logf("SdmHandler.setRawMode[%s]: %B\n", deviceAddress, rawMode);
        if (bluetoothSppHandler != null && bluetoothSppHandler.isInitFinished())
        {
            SioDevice device = deviceList.getDeviceByAddress(deviceAddress);
            if (device != null)
            {
                if (device.getState() != 3)
                {
                    LOG.log("SdmHandler.Remote device is not connected. quit\n");
                    return 4;
                }
                deviceList.setRawMode(deviceAddress, rawMode);
                bluetoothSppHandler.applyRawMode(deviceAddress);
                return 0;
            }
            LOG.logf("SdmHandler. Device %s not found in list\n", deviceAddress);
            return 21;
        }
        return 23;
    }

    /**
     * Compares the incoming settings with the stored ones field by field. Identical settings
     * return 0 without any write. Otherwise the device and the registry are updated, and a
     * connected device also gets them sent. 21 for an unknown address, 23 before init.
     */
    public int saveScannerSettings(String deviceAddress, ScanSettings2 settings)
    {
        if (bluetoothSppHandler != null && bluetoothSppHandler.isInitFinished())
        {
            SioDevice device = deviceList.getDeviceByAddress(deviceAddress);
            if (device != null)
            {
                ScanSettings2 stored = device.getScanSettings();
                // Only the listed fields are compared, so a change limited to a field missing from
                // the list is treated as unchanged. The equals calls need the incoming string
                // fields to be non-null.
                if (settings.autoFlag == stored.autoFlag && settings.autoReconnect == stored.autoReconnect && settings.vibrateOnScan == stored.vibrateOnScan
                        && settings.soundOnScan.equals(stored.soundOnScan) && settings.constantRead == stored.constantRead && settings.rssiPost == stored.rssiPost
                        && settings.showBattery == stored.showBattery && settings.startFlagType == stored.startFlagType && settings.stopFlagType == stored.stopFlagType
                        && settings.delayBleBlock == stored.delayBleBlock && settings.timeoutSeconds == stored.timeoutSeconds
                        && settings.startFlag.equals(stored.startFlag) && settings.epcPostingFormat.equals(stored.epcPostingFormat) && settings.pcPostingFormat.equals(stored.pcPostingFormat)
                        && settings.crcPostingFormat.equals(stored.crcPostingFormat) && settings.byteOrderFormat.equals(stored.byteOrderFormat) && settings.separator.equals(stored.separator)
                        && settings.utidPostingFormat.equals(stored.utidPostingFormat) && settings.userDataPostingFormat.equals(stored.userDataPostingFormat) && settings.writeIdFormat.equals(stored.writeIdFormat)
                        && settings.userDataSize.equals(stored.userDataSize) && settings.modeText.equals(stored.modeText) && settings.delimiter.equals(stored.delimiter)
                        && settings.startByte == stored.startByte && settings.actionByte == stored.actionByte && settings.sendAck == stored.sendAck
                        && settings.autoClearBatch == stored.autoClearBatch && settings.setupTime == stored.setupTime && settings.rawModeFlag == stored.rawModeFlag
                        && settings.delayMs == stored.delayMs && settings.packetTimerMs == stored.packetTimerMs && settings.rs4BleMode == stored.rs4BleMode
                        && settings.maxLength == stored.maxLength && settings.rs4CredentialFormat.equals(stored.rs4CredentialFormat) && settings.fixedNumberDigits == stored.fixedNumberDigits
                        && settings.scanMode == stored.scanMode && settings.scanCount == stored.scanCount && settings.watchDogTimer == stored.watchDogTimer
                        && settings.bleServiceType == stored.bleServiceType && settings.idBitCount == stored.idBitCount && settings.nf4FacPost == stored.nf4FacPost
                        && settings.group == stored.group && settings.scannerWorkingMode.equals(stored.scannerWorkingMode) && settings.needToReadBleName == stored.needToReadBleName
                        && settings.idBitCountSide == stored.idBitCountSide && settings.showTechInfo == stored.showTechInfo && settings.keyboardFlag == stored.keyboardFlag
                        && settings.maxDelay == stored.maxDelay)
                {
                    LOG.log("SdmHandler.savePreferencesToDeviceDB. SETTINGS NOT CHANGED\n");
                    return 0;
                }
                LOG.log("SdmHandler.savePreferencesToDeviceDB.  SETTINGS WAS CHANGED\n");
                device.setSettings(settings);
                LOG.log("Before update scanner params4\n");
                deviceList.setScanSettings(deviceAddress, settings);
                if (device.getState() == 3)
                {
                    bluetoothSppHandler.updateScannerSettings(deviceAddress);
                }
                return 0;
            }
            return 21;
        }
        return 23;
    }

    /**
     * Resends the stored settings; 4 for unknown or not connected, 22 adapter off, 23 before init.
     */
    public int updateScannerSettings(String deviceAddress)
    {
        if (bluetoothSppHandler != null && bluetoothSppHandler.isInitFinished())
        {
            if (adapterState == 1)
            {
                SioDevice device = deviceList.getDeviceByAddress(deviceAddress);
                if (device == null || device.getState() != 3)
                {
                    return 4;
                }
                bluetoothSppHandler.updateScannerSettings(deviceAddress);
                return 0;
            }
            return 22;
        }
        return 23;
    }

    public boolean isAuthenticationBanned(String scannerName,int builtInType) {
        if(isIncreasedAuthenticationDevice(scannerName,builtInType))
        {
            getRegisterLevel();

        }
        boolean res = false;

        LOG.logf("SdmHandler.isIncreasedAuthenticationPostingBan[ret: %B].  name:%s, built-In:%d, bAlwaysGenuine=%B iCompilationType=%d iRegLevel=%d\n",
                res,
                scannerName,
                builtInType,
                false,
                4,
                getRegisterLevel());



        return res;
    }
    public boolean isGenuine(String deviceAddress, String sdevName,int deviceType) {

        // Always passes true as the fourth argument.
        return checkGenuine(deviceAddress,sdevName,deviceType,true);

    }
    /**
     * Decides in order. Before init: false. Increased-authentication names or built-in type 18:
     * the negation of isAuthenticationBanned. Any registration level above 0: true. Otherwise the
     * registry device is checked by licenseChecker.isSupported, and an unknown address stays
     * false.
     */
    public boolean checkGenuine(String deviceAddress, String sdevName,int deviceType, boolean bUseBtSetProvision) {
        boolean bRet=false;

        if ( bluetoothSppHandler == null)
        {
            return bRet;
        }
        if (!bluetoothSppHandler.isInitFinished()) return bRet;

        String genuineDevicename = sdevName;

        int keyCode = getRegisterLevel();

        int builtInDevice = -1;
        // The built-in type is used only when the built-in manager exists and has active readers;
        // otherwise it is -1.
        if( hasBuiltInScanner() && (builtInReaders!=null && builtInReaders.countActiveReaders()>0) )
        {
            builtInDevice = builtInReaders.getFirstReaderType();
        }
        if(isIncreasedAuthenticationDevice(sdevName,builtInDevice)){
            bRet = !isAuthenticationBanned(sdevName,builtInDevice);

        }
        else if (keyCode > 0) {
            bRet = true;
        }
        else {

            SioDevice g = deviceList.getDeviceByAddress(deviceAddress);
            if (g != null)
            {
                String capability = "";
                // Only names matching isKdc pass the device's message as the capability; all
                // others pass an empty string.
                if(ScannerHandler.isKdc(sdevName))
                {
                    capability = g.getMessage();

                    LOG.logf("KDC200 token: %s\n",capability);

                }
                int conDeviceType =  g.getDeviceType();

                genuineDevicename = g.getName();

                int productLabel =
                        ScannerHandler.resolveScannerType(
                                genuineDevicename,
                                true,
                                g.getScannerCode());

                // For BLE devices, type 2, a non-empty display name replaces the stored name
                // unless the resolved label is 21 or 41. Example: a type 2 device with label 7 and
                // display name "X" is checked as "X".
                if (conDeviceType == 2 &&
                        productLabel!= 21 &&
                        productLabel!= 41 &&
                ( g.getDisplayName().length() >0) )
                {
                    genuineDevicename = g.getDisplayName();
                }

                bRet =
                        licenseChecker.isSupported(
                                deviceAddress,
                                genuineDevicename,
                                deviceType,
                                capability);

                LOG.logf("SdmHandler.isGenuine:genuinename: %s\nGenuineLib: %B",
                        genuineDevicename,
                        bRet);


            }
        }
        LOG.logf("SdmHandler.isGenuine: name=%s [genuinename=%s], addr=%s DevType=%d RESULT=%B\n",
                sdevName,
                genuineDevicename,
                deviceAddress,
                deviceType,
                bRet);
        return bRet;

    }


    /**
     * Forwards each DEX status report unchanged to deviceNotifier.
     */
    public class DexDataListener implements DexDownloadHandler.StatusListener
    {
        @Override
        public void onStatus( String deviceAddress,DownloadState downloadInfo, String status, byte[] values)
        {
            deviceNotifier.onDexDataResult(deviceAddress,downloadInfo,status,values);
        }
    }

    /**
     * The DexDownloader is created on first use and kept. Each call points it, and the
     * DexDownloadHandler singleton it shares, at that call's address.
     */
    @Override
    public int queryStatus(String deviceAddress) {

        int res;
        if (bluetoothSppHandler != null && bluetoothSppHandler.isInitFinished())
        {

            if (adapterState == 1)
            {
                SioDevice device = deviceList.getDeviceByAddress(deviceAddress);
                if (device != null && device.getState() == 3)
                {

                    // Non-DEX devices get a message and 1, returned before the closing log line.
                    if (!ScannerHandler.isDex(device.getName()) )
                    {
                        showMessage(String.format("Device %s does not support DEX commands", device.getName()), device.getAddress());
                        return 1;
                    }

                    if (dexDownloader == null) dexDownloader = new DexDownloader(deviceAddress,dexListener);
                    dexDownloader.deviceAddress = deviceAddress;
                    dexDownloader.handler.deviceAddress = deviceAddress;
                    dexDownloader.start();
                    res = 0;
                }
                else
                {
                    res = 4;
                }

            }
            else
            {
                res = 22;
            }

        } else
        {
            res = 23;
        }

        LOG.logf("dexDownload[%s].RetCode: %s\n", deviceAddress, ErrorMessages.getErrorMessage(res));
        return res;
    }



    /**
     * Cancels the shared DEX download. Returns 37 when none was ever started; that return and the
     * non-DEX one skip the log.
     */
    @Override
    public int getValue(String deviceAddress)
    {

        int res;
        if (bluetoothSppHandler != null && bluetoothSppHandler.isInitFinished())
        {

            if (adapterState == 1)
            {
                SioDevice device = deviceList.getDeviceByAddress(deviceAddress);
                if (device != null && device.getState() == 3)
                {

                    if (!ScannerHandler.isDex(device.getName()) )
                    {
                        showMessage(String.format("Device %s does not support DEX commands", device.getName()), device.getAddress());
                        return 1;
                    }

                    if (dexDownloader == null)
                        return 37;
                    dexDownloader.cancel();
                    res = 0;
                }
                else
                {
                    res = 4;
                }

            }
            else
            {
                res = 22;
            }

        } else
        {
            res = 23;
        }

        LOG.logf("cancelDexDownloading[%s].RetCode: %s\n", deviceAddress, ErrorMessages.getErrorMessage(res));
        return res;
    }

    /**
     * Opens DeviceManagerActivity. NEW_TASK is needed because appContext need not be an activity,
     * and SINGLE_TOP reuses an instance already on top. 29 without a GUI, 30 without a context.
     */
    @Override
    public int getState() {
        LOG.log("SdmHandler.showDeviceManager\n");

        if (!guiAvailable)
        {

            return 29;
        }
        if ( appContext != null)
        {
            Intent intent = new Intent(appContext, DeviceManagerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            appContext.startActivity(intent);
            return 0;

        } else
        {
            return 30;
        }
    }

    /**
     * Both a BLE handler and a non-null callback are required; otherwise it only logs.
     */
    public void setDiscoverCallbacks(BluetoothScanCallback callbacksfn) {
        if (bleHandler == null) {
            LOG.log("SdmHandler.setCallbacksDiscover : bleHandler == NULL !!!\n");
            return;
        }
        if (callbacksfn == null) {
            LOG.log("SdmHandler.setCallbacksDiscover : callbacksfn == NULL !!!\n");
            return;
        }

        bleHandler.setListener(callbacksfn);
    }

    /**
     * A null callback is rejected before the USB manager is checked.
     */
    public void setUsbDiscoverCallback(DeviceListener callbacksfn) {
        if (callbacksfn == null) {
            LOG.log("setCallbacksDiscover : iSDMCallbackDiscoverUSB == NULL !!!\n");
            return;
        }

        if(usbHandler != null)
        {
            usbHandler.setListener(callbacksfn);
        }
        else
        {
            LOG.log("setCallbacksDiscover : usbHandler == NULL !!!\n");
        }
    }


    /**
     * Runs playFeedback or stopFeedback, so both need feedback from connect.
     */
    public void setFeedback(boolean bActive,int interval) {
        if (bActive) {
            playFeedback(interval);
        } else {
            stopFeedback();
        }
    }




    /**
     * Disconnects all devices of the device list.
     */
    @Override
    public void release() {
        int i= 0;
        int count = 0;
        // Each address goes through disconnect(), so before init every call returns 23 and nothing
        // is disconnected.
        DeviceList groupDevices = deviceList != null ? deviceList.getGroupDevices() : null;

        if(deviceList != null){
            count = groupDevices.size();
        }

        LOG.logf("SdmHandler.disconnectAll: %s \n",count);

        while (i < count)
        {
            String tmp = ((SioDevice) groupDevices.get(i)).getAddress();
            disconnect(tmp );
            i++;

        }
    }



    /**
     * Writes one string synchronously; updateOutOfRangeSound uses it to store the default sound.
     */
    void saveParamToPref(String parameter, String value) {
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(appContext.getApplicationContext());
        SharedPreferences.Editor editor =
                prefs.edit();
        editor.putString(parameter, value);
        LOG.logf("SdmHandler.saveParamToPref[%s] = %s\n",parameter, value);
        editor.commit();
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get it. connect sends
     * action 1, and appContext must already be set.
     */
    protected void broadcastInitDeinit(int iAction, String strAction) {
        LOG.logf("SdmHandler.InitDeinitBroadcast SDM: %d\n",iAction);

        String source = "SDM";
        Log.d(source, "BCAST_INIT_DEINIT" + " " + source + "->" + strAction);
        Intent intent = new Intent(strAction);
        intent.putExtra("action", iAction);
        LocalBroadcastManager.getInstance
                (appContext).sendBroadcast(intent);
    }



    /**
     * A null key becomes "" and is stored. The level comes from the current registration ID, or
     * from the old one when that gives 0, and processLicenseResult may then init the built-in
     * reader. Example: 0 with the current ID and 2 with the old ID returns 2. 23 when connect has
     * not made a checker.
     */
    public int checkRegistrationCode(String RegistrationKey) {
        if (licenseChecker != null) {
            if (RegistrationKey == null) {
                RegistrationKey = "";
            }
            setRegistrationKey(RegistrationKey);

            String regId;
            regId = getRegistrationId();
            int releaseMode = licenseChecker.detectVariant(regId, RegistrationKey);
            LOG.logf("SdmHandler.CheckRegistrationCode[ID:%s][Key:%s]: %d\n",
                    regId,
                    RegistrationKey,
                    releaseMode);

            if (releaseMode == 0) {
                regId = getOldRegistrationId();
                releaseMode = licenseChecker.detectVariant(regId, RegistrationKey);
                LOG.logf("SdmHandler.CheckRegistrationCodeOld[ID:%s][Key:%s]: %d\n",
                        regId,
                        RegistrationKey,
                        releaseMode);
            }

            processLicenseResult(releaseMode);
            return releaseMode;
        }
        return 23;
    }

    /**
     * Same two-step check as checkRegistrationCode with the stored key, but it stores nothing and
     * does not test licenseChecker for null.
     */
    public int getRegisterLevel() {

        String regIdApi33 = getRegistrationId();
        String oldRegistrationId = getOldRegistrationId();
        String regKey = getRegistrationKey();

        int registerLevel = licenseChecker.detectVariant(regIdApi33, regKey);
        if (registerLevel == 0)
        {
            registerLevel = licenseChecker.detectVariant(oldRegistrationId, regKey);

        }

        LOG.logf("SdmHandler.getRegisterLevel[ID:%s][Key:%s]: %d\n",
                regIdApi33,
                oldRegistrationId,
                registerLevel);

        return registerLevel;
    }

    public void toggleSoftKeyboard()
    {
        // SHOW_IMPLICIT lets the system ignore the request; showSoftKeyboard uses SHOW_FORCED.
        // Both toggle, so either call can also hide the keyboard.
        InputMethodManager inputMethodMgr = (InputMethodManager) appContext.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    public void showSoftKeyboard()
    {
        InputMethodManager inputMethodMgr = (InputMethodManager) appContext.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }



    /**
     * Returns null before init, for an unknown address, or when building the copy throws;
     * otherwise a new ScanSettings2 made from the stored one.
     */
    public ScanSettings2 getScannerSettings(String deviceAddress)
    {
        ScanSettings2 init = null;

        LOG.logf("SdmHandler.getScannerSettings[%s]\n",deviceAddress);
        if(bluetoothSppHandler == null)
        {
            return init;
        }
        if (!bluetoothSppHandler.isInitFinished()) return  init;
        SioDevice g = deviceList.getDeviceByAddress(deviceAddress);
        if(g == null)
        {
            return init;
        }
        try
        {
            init = new ScanSettings2(g.getScanSettings());

        }
        catch (Exception e){}

        return init;
    }

    public boolean hasBuiltInScanner(){
        // Substring match on Build.MODEL, so any model name containing one of these strings
        // counts.
        boolean res = Build.MODEL.contains("Juno_T41") ||
                Build.MODEL.contains("XC1003") ||
                Build.MODEL.contains("CipherLab RS30") ||
                Build.MODEL.contains("H450") ||
                Build.MODEL.contains("PDT-90P") ||
                Build.MODEL.contains("TC75") ||
                Build.MODEL.contains("XG3") ||
                Build.MODEL.contains("SG7100") ||
                Build.MODEL.contains("SG8108") ||
                Build.MODEL.contains("XG200") ||
                Build.MODEL.contains("ax6753_66_sh_n")   ||
                Build.MODEL.contains("C5100") ||
                Build.MODEL.contains("AG3");


        // Creates LOG itself because it can run before connect has made one.
        if(LOG == null)LOG = new Logger2();
        LOG.logf("--- DEVICE HAS BUILTIN SCANNER %b---\n",res);
        return res;
    }


    /**
     * Registry state keyed by the USB description string; 0 when the device is not registered.
     */
    int getUsbDeviceState(UsbDevice device)
    {
        int res = 0;
        SioDevice gr1 = null;

        String   adr = UsbDeviceUtils.describeDevice(device);
        String   name = UsbDeviceUtils.getDeviceName(device);

        gr1 =  deviceList.getDeviceByAddress(adr);
        if (gr1 != null)
        {
             res = gr1.getState();
            LOG.logf("SDM.getUsbDeviceState: Addr: %s Name: %s State: %s\n",
                    adr,
                    name,
                    SioDevice.getStateName(res));
        }

        return res;
    }

    /**
     * Loads reader index's stored settings into its list entry and into the reader. Preference
     * keys end in the index, except the wake-up key, which all readers share. A reader type of 0
     * ignores preferences and uses defaults. The entry's fields hold power in timeout, key code in
     * retries, region in name, temperature in label and firmware in version.
     */
    public void updateBuiltInSettings(int index)
    {
        String strIndex = String.valueOf(index);
        BuiltinReaderKeys readerData = (BuiltinReaderKeys)builtInReaderList.get(index);
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(appContext.getApplicationContext());

        int builtInReaderTYpe = builtInReaders.getReaderType(index);
        LOG.logf("updateBuiltInSettings[%d] Stored builtin_type=%d\n",index,builtInReaderTYpe);
        List<String> triggerKeys = Arrays.asList(appContext.getResources().getStringArray(LayoutIds.builtin_reader_keys));
        // The default trigger key is the first entry of the resource array, or the second for
        // reader type 6; for a non-zero type a stored preference overrides it.
        String triggerKeyValue = triggerKeys.get(0);
        int defaultPower = 15;
        String defaultRegion = "FCC";
        String defaultFirmware = "";
        boolean defaultConstantReaderMode;
        String defaultTemperature;
        boolean defaultTriggerWakeUp;
        if (builtInReaderTYpe != 0)
        {
            defaultConstantReaderMode =
                    prefs.getBoolean(
                            "pref_buildin_constant_read_mode"+strIndex,
                            false);

            int power_1 = prefs.getInt("pref_buildin_reader_power"+strIndex, 15);
            // Only 0..30 is accepted: a stored 42 leaves the default 15.
            if (power_1 >= 0 &&  power_1 <= 30) defaultPower = power_1;

            if(builtInReaderTYpe == 6)
            {
                triggerKeyValue = triggerKeys.get(1);
            }
            triggerKeyValue = prefs.getString(
                    "pref_trigger_scan_key_sdm"+strIndex,
                    triggerKeyValue);

            defaultRegion = prefs.getString("pref_buildin_region"+strIndex, "FCC");
            defaultTemperature = prefs.getString("pref_buildin_temperature"+strIndex, "");
            defaultFirmware = prefs.getString("pref_buildin_firmware"+strIndex, "");
            defaultTriggerWakeUp = prefs.getBoolean("pref_buildin_trigger_wake_up_mode", false);
        }
        else
        {
            builtInReaderTYpe = builtInReaders.getReaderType(index);
            if(builtInReaderTYpe == 6)
            {
                triggerKeyValue = triggerKeys.get(1);
            }
            defaultTemperature = "";
            defaultTriggerWakeUp = false;
            defaultConstantReaderMode = false;
        }

        int triggerKeyCode = BuiltinReaderKeys.nameToKey(appContext, triggerKeyValue);
        readerData.keyType = builtInReaderTYpe;
        readerData.autoRead = defaultConstantReaderMode;
        readerData.timeout = defaultPower;
        readerData.retries = triggerKeyCode;
        readerData.name = defaultRegion;
        readerData.label = defaultTemperature;
        readerData.version = defaultFirmware;

        builtInReaders.setTriggerActive(index, defaultConstantReaderMode);
        builtInReaders.setReaderParameter(index, defaultPower);
        builtInReaders.applyReaderConfig(index, defaultRegion);
        builtInReaders.setReaderOption(index, triggerKeyCode);

        // Types 6 and 5 also get the shared wake-up flag, applied through setReaderFlag with 0 and
        // 1.
        if(builtInReaderTYpe == 6 || builtInReaderTYpe == 5)
        {
            builtInReaders.setReaderFlag(0, defaultTriggerWakeUp);
            builtInReaders.setReaderFlag(1, defaultTriggerWakeUp);

        }
    }


    /**
     * Only init and registry presence are checked; an unknown address gives 4, not 21, and the
     * adapter state is not consulted.
     */
    public int setKeyboardMode(String deviceAddress, int keyboardMode)
    {
        int res;

        if (bluetoothSppHandler != null && bluetoothSppHandler.isInitFinished())
        {
            SioDevice gr = deviceList.getDeviceByAddress(deviceAddress);
            if (gr != null)
            {

                res = bluetoothSppHandler.setKeyboardMode(deviceAddress, keyboardMode);

            }
            else
            {
               res =  4;

            }
        }
        else
            res =  23;

        LOG.logf("SdmHandler.setKeyboardMode.RetCode: %s\n", ErrorMessages.getErrorMessage(res));
        return res;
    }

    boolean hasPermission(String permission)
    {
        return BluetoothUtils.hasPermission(appContext, permission);
    }

    public boolean hasStoragePermission()
    {
        // Tests the storage permission through the same BluetoothUtils helper.
        return hasPermission("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public boolean matchesDataFilter(String tag, int type)
    {
        // false before init, for an empty tag, or without a filter manager.
        if (bluetoothSppHandler != null && bluetoothSppHandler.isInitFinished() && tag.length() > 0)
        {
            if (dataFilter != null)
            {
                return dataFilter.matchesTag(tag, type);
            }
        }
        return false;
    }

    public boolean isInDataFilter(String tag)
    {
        // Same guards as matchesDataFilter, but checks only whether the tag is present.
        if (bluetoothSppHandler != null && bluetoothSppHandler.isInitFinished() && tag.length() > 0)
        {
            if (dataFilter != null)
            {
                return dataFilter.containsTag(tag);
            }
        }
        return false;
    }

    /**
     * The Bluetooth type stored for the device (BluetoothDevice.getType(): 1 classic, 2 LE, 3
     * dual), or 0 for an unknown address or before connect.
     */
    public int getConnectionType(String deviceAddress)
    {
        SioDevice device = deviceList != null ? deviceList.getDeviceByAddress(deviceAddress) : null;
        return device != null ? device.getConnState() : 0;
    }

    /**
     * res is the index of the first matching prefix in DeviceConfig.deviceModelCodes, or -1 if none.
     * The explicit prefixes below override it; e.g. a name starting "PX20" gives 42 even when a
     * table prefix matched.
     */
    public int getDeviceTypeByName(String name)
    {
        int res = -1;
        for (int i = 0; i < DeviceConfig.deviceModelCodes.length; i++)
        {
            if (name.startsWith(DeviceConfig.deviceModelCodes[i]))
            {
                res = i;
                break;
            }
        }
        if (name.startsWith("OPN2006"))
        {
            res = 5;
        }
        else if (name.startsWith("1862ULE") || name.startsWith("idChamp-1862") || name.startsWith("idC-1862"))
        {
            res = 8;
        }
        else if (name.startsWith("WiEx") || name.startsWith("PosiTector"))
        {
            res = 20;
        }
        else if (name.startsWith("PX20"))
        {
            res = 42;
        }
        return res;
    }


    /**
     * Looks the device up by its USB description string, and does nothing for an unregistered
     * device. The serial number goes into the model field, and a changed display name is stored
     * and reported to listeners.
     */
    public void updateUsbAddress(UsbDevice usbDevice)
    {

        String addr = UsbDeviceUtils.describeDevice(usbDevice);
        String name = UsbDeviceUtils.getDeviceName(usbDevice);

        SioDevice device = deviceList.getDeviceByAddress(addr);

        if (device != null) {
            // From API 29 reading the serial number needs USB permission, so it is read only when
            // permission is held; older versions read it directly.
            if(android.os.Build.VERSION.SDK_INT >= 29) {
                UsbManager m_usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);

                if (m_usbManager != null && m_usbManager.hasPermission(usbDevice)) {
                    String serialNum = usbDevice.getSerialNumber();
                    device.setModel(serialNum);
                }
            } else {
                String serialNum = usbDevice.getSerialNumber();
                device.setModel(serialNum);
            }

            String nameDevice = device.getDisplayName();
            // Listeners are told only when the name actually changed.
            if (!nameDevice.equals(name)) {
                LOG.logf("updateUsbAdress.Update device UsbName[%s]:\nold:%s\nnew:%s \n",
                        addr,
                        nameDevice,
                        name);

                device.setDisplayName(name);
                CallbacksSender.getInstance().onDeviceInfoUpdated(addr);

            }
        }
        LOG.log("SDM.updateUsbAdress\n");

    }


    /**
     * Tears down everything that connect built; it returns right after stopping the status timer
     * when init has not finished. Each registry device is disconnected, with BLE ones also dropped
     * by bleHandler, and left in state 0. Discovery, registry, services, readers, receiver,
     * notifications, filter and database files are then released in turn.
     */
    @Override
    public void initialize() {

        LOG.log("SdmHandler.deinit\n");
        stopStatusUpdateTimer();
        if(bluetoothSppHandler != null)
        {
            if(bluetoothSppHandler.isInitFinished() == false) return;
        }
        else
            return;



        if (emConnector != null) {
            emConnector.shutdown();
        }
        stopFeedback();

        if(reconnectTaskList.size() >0)
        {
            for (int i = 0; i < reconnectTaskList.size(); i++)
            {
                LOG.logf("SdmHandler.removeCallbacks.ReconnectTaskList %d\n",i);

                // Cancels every pending reconnect Runnable before the devices are disconnected, so
                // none can start again.
                reconnHandler.removeCallbacks((Runnable)reconnectTaskList.get(i));
            }
        }
        DeviceList gd_all = deviceList.getGroupDevices();


        for (int i = 0; i < gd_all.size(); i++)
        {
            SioDevice gr = (SioDevice) gd_all.get(i);
            LOG.logf("SdmHandler.deinit.Disconnect[%s]: %s \n",
                    gr.getAddress(),
                    gr.getName());
            int deviceType = gr.getDeviceType();
            if (deviceType == 2) {
                if (bleHandler != null) {
                    bleHandler.connect(gr.getAddress(),0,false);
                }
            }
            bluetoothSppHandler.sendConnectDisconnect(gr,
                    0);

            gr.setState(0);
        }


        deviceDiscoverer.deinit();

        deviceList.deinit(appContext);
        bluetoothSppHandler.unbindBluetoothService();
        if(builtInReaders != null) builtInReaders.releaseResources();
        if (llrpReader != null) llrpReader.release();

        try
        {
            // A failed unregister, for example one already done, is only logged so the rest of the
            // release still runs.
            if(usbBluetoothReceiver != null)
                appContext.unregisterReceiver(usbBluetoothReceiver);
        }
        catch (Exception r)
        {
            LOG.logf("SdmHandler:could not release receiver: %s\n",
                    r.toString());
        }
        bleHandler.deinit();
        if (usbHandler != null) usbHandler.shutdown();

        if (notificationManager != null)
        {
            notificationManager.cancelAll();
            // Set to null after cancelAll, so later notification calls do nothing.
            notificationManager = null;
        }


        if(dataFilter != null)
        {
            dataFilter.close();
        }
        pathManager.close();

        deviceNotifier.clearCallbacks();
        BluetoothUtils.releaseResources();
        InstanceHolder.reset();


    }

    public int connectDisconnect(int connect, SioDevice device) {
        // Passes the connect flag and the device through with appContext.
        return connectDisconnectInternal(connect, device, appContext);
    }

    public int connectDisconnectInternal(int disconnect, SioDevice device, Context context) {

        int retCode;

        if (bluetoothSppHandler != null && bluetoothSppHandler.isInitFinished())
        {
            retCode = 1;
            if (device != null)
            {
                if (adapterState == 1)
                {
                    String deviceAddr = device.getAddress();
                    int deviceType = device.getDeviceType();

                    // Bluetooth addresses contain ':', LLRP (5) and type 3 readers use IP addresses
                    if (deviceAddr != null && (deviceAddr.contains(":") ||
                        (deviceAddr.contains(".") &&
                        (deviceType == 5 ||
                                deviceType == 3))))
                    {

                        // Only a connect, flag 1, adds an unregistered device; a disconnect passes
                        // it on as given.
                        if( disconnect == 1 && deviceList.getDeviceByAddress(deviceAddr) == null)
                        {
                            deviceList.addDevice(device);
                        }

                        bluetoothSppHandler.connectDevice(device, disconnect, context);
                        retCode = 0;
                    }
                }
                else
                {
                    retCode = 22;
                }
            }
        }
        else
        {
            retCode = 23;
        }


        LOG.logf("SdmHandler.connectDisconnect[iConnect=%d]. Result:[%d] %s \n",
                disconnect,
                retCode,
                ErrorMessages.getErrorMessage(retCode));
        return retCode;
    }


    /**
     * Does nothing before init or without a filter manager.
     */
    public void pauseDataFilter() {
        if (bluetoothSppHandler == null) {
            return;
        }
        if (!bluetoothSppHandler.isInitFinished()) {
            return;
        }
        if (dataFilter != null) dataFilter.pause();

        }

    /**
     * No init check: it fetches the filter instance if missing and reloads it, or logs when none
     * is available.
     */
    public void reopenDataFilter()
    {

        if (dataFilter == null)
        {
            LOG.log("reopenDataFilter. dataFilterSingleton==null. try to get instance \n");
            dataFilter = DeviceFilterManager.getInstance(appContext);
        }

        if (dataFilter != null)
        {
            dataFilter.reload();
        } else
        {
            LOG.log("reopenDataFilter. dataFilterSingleton is null \n");
        }

    }




    public boolean isIncreasedAuthenticationDevice(String name, int builtInType) {
        // true for names matching either secure-reader check, or for built-in reader type 18; the
        // result is logged on every call.
        boolean res =
                ScannerHandler.isSecureReaderName(name)  ||
                ScannerHandler.isSecureBleReaderName(name) ||
                builtInType == 18;


        LOG.logf("SdmHandler.isDevicesIncreasedAuthentication [res=%B]: name:%s, built-In:%d\n",
                res,
                name,
                builtInType);
        return res;

    }

}
