/*
 * Connects a BLE library's callbacks to the app's device registry, to a per-address list of
 * LeDevice objects and to a DeviceHandler that receives progress and connection-state updates. The
 * constructor takes the command, name-lookup and scanning interfaces from
 * BleManagerHolder.getManager() and initializes the command interface. onStateChanged creates an
 * LeDevice on state 3 and drops it on states 0 or 4, so onServicesDiscovered, onDataReceived and
 * closeDevice only act between those events. Name results from onResult and onText go through
 * onWriteResult, which updates the registry and DeviceStateManager and may retry the name read or
 * reset the connection. Scan events go to the BluetoothScanCallback listener when one is set.
 */
package app.ble;

import app.ble2.BleApi;
import app.ble2.BleCallback;
import app.ble2.BleScanner;
import app.ble2.ResultLookup;
import app.ble2.ScanCallback2;

import app.bluetooth.BluetoothPermissions;
import app.bluetooth.DeviceList;
import app.bluetooth.ToastUtil;

import app.device.config.AppLog;
import app.device.config.BluetoothScanCallback;
import app.device.config.CallbacksSender;
import app.device.config.SioDevice;
import app.device.config.DeviceRegistry;
import app.device.config.ErrorMessages;
import app.device.config.InstanceHolder;

import com.garrobex.blelib.BleCommandResult;
import com.garrobex.blelib.BleEventListener;
import com.garrobex.blelib.BleManagerHolder;
import com.garrobex.blelib.BleClient;
import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;

import logging.Logger2;

import rfid.scanner.ScannerHandler;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class BleHandler implements BleCallback, ScanCallback2, LeDevice.Listener {

    DeviceRegistry deviceRepository;

    /**
     * Receives found devices, scan end and scan errors; every use checks it for null, so scanning
     * runs with no listener set.
     */
    BluetoothScanCallback listener;
    /**
     * Null until setSppHandler is called; resetConnection, onBatteryLevel and onData call it
     * without a null check, so it must be set before those callbacks arrive.
     */
    DeviceHandler sppHandler = null;
    /**
     * Only onReady sets this, and once it is true onServicesFound stops logging.
     */
    boolean disconnected = false;
    public boolean registered = false;
    Context context;
    CallbacksSender service;
    /**
     * Holds one LeDevice per connected address, added on state 3 and removed on states 0 and 4;
     * lookups cast entries back to LeDevice.
     */
    protected DeviceList devices;
    public BleApi bleLib;
    public BleScanner scanner;
    public ResultLookup nameReader;

    public BleHandler(Context context){
        this.context = context;

        service = CallbacksSender.getInstance();

        devices = new DeviceList();

        bleLib = BleManagerHolder.getManager();
        nameReader = BleManagerHolder.getManager();
        scanner = BleManagerHolder.getManager();
        bleLib.removeCallback(this);
        scanner.removeScanCallback(this);

        deviceRepository = DeviceRegistry.getInstance();

        if (bleLib != null) {
            bleLib.setLogger(AppLog.LOG);
            // A nonzero result from initialize is turned into text by ErrorMessages and shown
            // through sendNotification, but construction still completes.
            int result = bleLib.initialize(context);
            if (result != 0) {
               sendNotification("BleLib init:" +
                        ErrorMessages.getErrorMessage(result),null);
            }
        }
    }

    /**
     * Shows the message through the DeviceHandler held by InstanceHolder and does nothing if the
     * holder's instance or its handler is null; the long text may be null, as the constructor
     * passes it.
     */
    private void sendNotification(String sShortText, String sLongText) {
        AppLog manager = InstanceHolder.getInstance();
        if (manager != null) {
            DeviceHandler bluetoothSppHandler = manager.getBluetoothSppHandler();
            if (bluetoothSppHandler != null) {
                bluetoothSppHandler.showMessage(sShortText, sLongText);
            }
        }
    }

    public void setScanEnabled(boolean param) {
        bleLib.setNotify ( "all", param );
    }

    public void setSppHandler(DeviceHandler sppHandler) {
        this.sppHandler = sppHandler;
    }

    public void setListener(BluetoothScanCallback listener) {
        this.listener = listener;
    }

    public void setDeviceMode(String Address, int iTimeout) {
        bleLib.setTimeout ( Address, iTimeout );
    }

    @Override
    public void onCharacteristicRead(String address,int status,String data) {
        // Status 8 only adds logging and, when the device's scanner type is 3 or higher, a
        // power-cycle dialog shown for 5000; it then falls through to the state check that every
        // status gets.
        if(status == 8) {
            SioDevice device = deviceRepository.getDeviceByAddress(address);
            if (device != null) {
                int iBoundStateFailed = device.getScannerType();
                AppLog.LOG.logf( "BleHandler.onError.GATT_ERROR[%s]: iBoundStateFailed = %d\n", address, iBoundStateFailed);
                if (iBoundStateFailed >= 3) {
                    String sPowerCycleDevice = String.format( "Please power cycled the %s to connect", device.getName() );
                    AppLog.LOG.logf( "BleHandler.onError.GATT_ERROR[%s] onShowDialog:\n%s\n", address, sPowerCycleDevice );
                    this.service.sendShowDialog(sPowerCycleDevice, 5000);
                }
            }

        }
        // For a registered device in state 3 the error is forwarded and connect is called with
        // timeout 0, which takes the enableNotifications branch rather than setEnabled.
        SioDevice device = deviceRepository.getDeviceByAddress(address);
        if (device != null) {
            if (device.getState() == 3) {
                this.service.sendError(address, status, data);
                this.connect(address, 0, false);
            }
        }
    }



    /**
     * Runs from the 100 ms post in onWriteResult and starts another name lookup, ignoring the code
     * it returns.
     */
    private void retryGetBleName(String Address) {
        AppLog.LOG.log("BleHandler.getTruBleName.postDelayed 100mc\n");
        this.readBleName ( Address );
    }

    @Override
    public void onReady() {
        this.disconnected = true;
        AppLog.LOG.log("--- onBLEServiceDisConnected ---\n");
    }

    @Override
    public void onServicesDiscovered(String Address, ArrayList supportedGattServices) {
        // Acts only for an address that got an LeDevice from a state-3 event; the service type is
        // read from the LeDevice only after it has been given the service list.
        LeDevice leDevice = (LeDevice) this.devices.get(Address);
        if (leDevice != null) {
            if (this.sppHandler != null) {
                this.sppHandler.updateConnectionStage(Address, 2);
            }
            leDevice.onServicesDiscovered(supportedGattServices);
            deviceRepository.setBleServiceType(Address, leDevice.getServiceType());
        }
    }

    @Override
    public void onText(String deviceAddress, int iBleStatus, String bleName) {
        // Name results from this callback and from onResult take the same path through
        // onWriteResult.
        AppLog.LOG.log("--- onBleNameBB2e ---\n");
        onWriteResult(deviceAddress, iBleStatus, bleName);
    }

    @Override
    public void onCommandResult(String address,int status,BleCommandResult error) {
        String sLogText;
        // Only positive statuses are logged and forwarded as errors; zero and negative statuses
        // are ignored.
        if(status>0) {
            sLogText = String.format("onResultOfCommand: Address:%s State:%d\nErrorMessage:%s\n", address, status, error.toString());
            AppLog.LOG.log(sLogText);
            this.service.sendError(address,status,String.format("BLE error: %s",error));
        }
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onResult(String deviceAddress, int iBleStatus, String bleName) {
        AppLog.LOG.log("--- onBleName1862 ---\n");
        onWriteResult(deviceAddress, iBleStatus, bleName);
    }

    @Override
    public void onStarted() {
        // Marks the handler registered, lets the DeviceHandler finish its initialization if one is
        // set, then broadcasts init-finished through the callbacks sender.
        AppLog.LOG.log("BleHandler.RegistredInService()\n");
        this.registered = true;
        if (this.sppHandler != null) {
            this.sppHandler.setInitFinished();
        }
        this.service.sendInitIsFinished();
    }

    @Override
    public void onNotification(String Address, String data) {
    }

    @Override
    public void onDataReceived(String Address, String data, byte[] Value) {
        // Data for an address with no LeDevice, before state 3 or after state 0 or 4, is only
        // logged.
        LeDevice leDevice = (LeDevice) devices.get(Address);
        if (leDevice != null) {
            leDevice.onDataRead(data, Value);
        } else {
            Logger2 irLog = AppLog.LOG;
            irLog.logf("***** onDataRead.NULL device. Address: %s", Address);
        }
    }

    @Override
    public void resetConnection(String Address, int Delay, boolean flag) {
        // Reports state 3, calls closeDevice on the LeDevice for the address if there is one, then
        // has the DeviceHandler start its first command after Delay.
        sppHandler.notifyConnectionState(Address, 3);
        closeDevice(Address);
        sppHandler.startFirstCommand(Address, Delay, flag);
    }

    @Override
    public void onServicesFound(String Address, int status, ArrayList supportedGattServices) {
        int iConnectedDevices;
        // Logs only until onReady has set disconnected; a null service list is logged as 0
        // entries.
        if (!this.disconnected) {
            if (supportedGattServices != null) {
                iConnectedDevices = supportedGattServices.size();
            } else {
                iConnectedDevices = 0;
            }
            String sLogText = String.format("BleHandler.onBleNotification: Address:%s State:%d Connected device: %d\n", Address, status, iConnectedDevices);
            AppLog.LOG.log(sLogText);
        }
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int RSSI,BleEventListener eventListener) {
        if(this.listener!=null) {
            this.listener.onFoundBluetoothDevice(device, RSSI);
        }
    }

    @Override
    public void onBatteryLevel(String Address, int Level) {
        // The level is logged and passed on unchanged.
        AppLog.LOG.logf( "sendBatteryLevel [%s]: %d\n", Address, Level );
        this.sppHandler.onBatteryLevel(Address, Level);
    }

    @Override
    public void onScanResult(ScanResult scanResult, BleEventListener eventListener) {
    }

    @Override
    public void onScanStopped() {
        if(this.listener!=null) {
            this.listener.onScanBluetoothFinished();
        }
    }

    @Override
    public void onWriteResult(String deviceAddress, int iBleStatus, String bleName) {
        String sLogText;
        SioDevice device = this.deviceRepository.getDeviceByAddress(deviceAddress);
        // sBleNameLog is only used in the log line, while sLogText stays empty unless status 4
        // sets it to the name the registry returns.
        String sBleNameLog = bleName == null ? "" : "BleName: " + bleName;
        sLogText = "";
        // getInstance throws IllegalStateException until DeviceStateManager.setInstance has been
        // called, so that call must happen before name results arrive.
        DeviceStateManager deviceCtrl = DeviceStateManager.getInstance();
        AppLog.LOG.logf("BleHandler.onTruBleName[%s]: status[%d]  [failed_cnt:%d]:%s  %s\n", deviceAddress, iBleStatus,
                deviceCtrl.getDeviceState(device), BleClient.stateName(iBleStatus), sBleNameLog);
        // The status 6 branch below reads device, so it runs only for an address in the registry.
        if (device != null) {
            int oldType;
            String oldDisplayName;
            String newName;
            if (iBleStatus == 4) {
                oldDisplayName = device.getName();
                newName = this.deviceRepository.updateBleName(deviceAddress, bleName);
                sLogText = newName;
                String sNewName = device.getName();
                // The scanner type is computed for both names with the same scanner code, and
                // refreshDevice runs only when the type differs, so a rename that keeps the type
                // changes nothing further.
                if (!oldDisplayName.equals(sNewName)) {
                    int oldType2 = ScannerHandler.resolveScannerType(oldDisplayName, true, device.getScannerCode());
                    oldType = ScannerHandler.resolveScannerType(sNewName, true, device.getScannerCode());
                    if (oldType2 != oldType) {
                        AppLog.LOG.logf("BleHandler.onTruBleName[%s]: oldName:%s  newNmae:%s [Type: %d -> %d]\n", deviceAddress, oldDisplayName, sNewName, oldType2, oldType);
                        InstanceHolder.getInstance().getBluetoothSppHandler().refreshDevice(deviceAddress, newName, device.getDisplayName());
                    }
                }
                // bleName must be non-null here; a name shorter than 3 characters, for example
                // "AB", schedules applyNameToDevice on the main looper after 1000 ms, while "ABC"
                // or longer resets the state code and device type to 0.
                if (bleName.length() < 3) {
                    String str = String.format("Detected blank name, checking genuine of device %s", device.getName());
                    AppLog.LOG.logf("BleHandler.onTruBleName. BleNmae is empty:\n%s\n", str);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> applyNameToDevice(deviceAddress, str), (long) 1000);
                } else {
                    deviceCtrl.setStateCode(device, 0);
                    this.deviceRepository.setDeviceType(deviceAddress, 0);
                }
            } else if (iBleStatus == 0) {
                deviceCtrl.getDeviceState(device);
                // Status 0 sets the retry count to 1 and returns, so the DeviceHandler gets no
                // progress update for it.
                deviceCtrl.setRetryCount(device, 1);
                return;
            }

        }

        LeDevice leDevice = (LeDevice) this.devices.get(deviceAddress);
        if (leDevice != null ) {
            // This also needs an LeDevice for the address, so status 6 does nothing here before a
            // state-3 event.
            if ( iBleStatus == 6 && device != null ) {
                String oldDisplayName = device.getDisplayName();

                // The count decides the outcome: 1 or 2 with a null or empty display name reports
                // progress 8 and reposts the read; otherwise, below 5 resets the connection with
                // delay 500, first setting mode 0 if positive. For example, 2 with name ""
                // retries, 2 with "X" sets mode 0 then resets, 0 only resets, and 5 does neither.
                int oldType = deviceCtrl.getDeviceState(device);
                AppLog.LOG.logf("BleHandler.onTruBleName.BLENAME_FINISHED. Failed attempts=%d\n", oldType);

                if (oldType > 0 &&
                        oldType <= 2 && (oldDisplayName == null || oldDisplayName.length() == 0)) {
                    AppLog.LOG.log("--- RETRY TO READ THE BlE NAME ---\n");
                    if (this.sppHandler != null) {
                        this.sppHandler.updateProgressNameBle(8, deviceAddress, sLogText, bleName);
                    }
                    // The no-argument Handler binds to the calling thread's Looper, unlike the
                    // main-looper handler used for short names, so this path needs a thread that
                    // has one.
                    new Handler().postDelayed(() ->
                                    retryGetBleName(deviceAddress),
                            100);
                    return;
                }

                if (oldType < 5) {
                    if (oldType > 0) {
                        AppLog.LOG.log("BleHandler.onTruBleName.BLENAME_FINISHED.\nFailed to get BLE_NAME. Need to set STREAM MODE\n");
                        leDevice.setMode(0);
                    }
                    resetConnection(deviceAddress, 500, true);
                }
            }
        }
        // Reached for status 4, for status 6 when no retry was posted, for all other statuses, and
        // for any status when the address is not in the registry.
        if (this.sppHandler != null) {
            this.sppHandler.updateProgressNameBle(iBleStatus, deviceAddress, sLogText, bleName);
        }
    }

    @Override
    public void onData(String Address, String UUID, byte[] data, int iTimeout) {
        // Characteristic writes the library asks for are carried out by the DeviceHandler with the
        // library's timeout.
        this.sppHandler.writeCharacteristic(Address, UUID, data, iTimeout);
    }

    @Override
    public void onScanError(String error) {
        if(this.listener!=null) {
            this.listener.onErrorBluetoothDiscover(error);
        }
    }

    @Override
    public void onStateChanged(String Address, String Name, int State) {
        // States 0 and 4 register the device with a null LeDevice in DeviceStateManager, drop the
        // LeDevice and pass the state on.
        if (State == 0 || State == 4) {
            SioDevice device = deviceRepository.getDeviceByAddress(Address);
            if (device != null) {
                DeviceStateManager.getInstance().registerDevice(device, null);
            }
            this.devices.removeByAddress(Address);
            if (this.sppHandler != null) {
                this.sppHandler.notifyConnectionState(Address, State);
            }
        } else if (State == 3) {
            if (sppHandler != null) {
                sppHandler.updateConnectionStage(Address, 1);
            }
            // A leftover LeDevice for the address is removed first, so the list keeps one entry
            // per address and a fresh object for each connection.
            if (devices.get(Address) != null) {
                AppLog.LOG.logf("LeDevice already in list!!! Removed. [%s]\n", Address);
                devices.removeByAddress(Address);
            }

            LeDevice leDevice = new LeDevice (Address,this) ;
            devices.add(leDevice);

            // An address missing from the registry still gets an LeDevice, but it is not linked in
            // DeviceStateManager.
            SioDevice device = deviceRepository.getDeviceByAddress(Address);
            if (device != null) {
                DeviceStateManager deviceCtrl = DeviceStateManager.getInstance();
                deviceCtrl.registerDevice(device, leDevice);
            }

        } else if (State == 1 || State == 2 || State == 5) {
            // States 1, 2 and 5 are only passed to the DeviceHandler, and other state values are
            // ignored.
            if (this.sppHandler != null) {
                this.sppHandler.notifyConnectionState(Address, State);
            }
        }

    }


    public void connect(String address, int timeout, boolean enabled) {
        // Without the connect permission, state 1 is reported, a toast is shown, and no library
        // call is made.
        if (!BluetoothPermissions.hasConnectPermission(context)) {
            if (sppHandler != null) {
                sppHandler.notifyConnectionState(address, 1);
            }
            ToastUtil.show(context, "BLUETOOTH_CONNECT permission is needed", 0);
            return;
        }

        // A positive timeout calls setEnabled with the given flag, while zero or a negative
        // timeout calls enableNotifications with false and ignores enabled; in both branches a
        // nonzero result is reported as state 1.
        if (timeout > 0) {
            int result = bleLib.setEnabled(address, enabled);
            if (result != 0 && sppHandler != null) {
                sppHandler.notifyConnectionState(address, 1);
            }
        } else {
            int result = bleLib.enableNotifications(address, false);
            if (result != 0 && sppHandler != null) {
                sppHandler.notifyConnectionState(address, 1);
            }
        }
    }

    public void closeDevice(String Address) {
        // Does nothing unless an LeDevice exists for the address, and then only asks it to read
        // its battery level.
        LeDevice leDevice = (LeDevice) this.devices.get(Address);
        if (leDevice != null) {
            leDevice.readBatteryLevel();
        }
    }

    public int readBleName(String deviceAddress) {
        // Returns the name reader's lookupCode result; retryGetBleName discards it.
        return nameReader.lookupCode(deviceAddress);
    }
    public void deinit(){
        // Closes the library first, then adds this object back as a command and scan callback.
        AppLog.LOG.log("BleHandler.deinit()\n");
        bleLib.close();
        bleLib.setCallback(this);
        scanner.addScanCallback(this);
    }
    private void applyNameToDevice(String Address, String sNameFail) {
        // Sends the text both as plain text info and as a dialog with duration 0, and does nothing
        // if the callbacks sender is null.
        if (null != this.service) {
            this.service.sendTextInfoPlain(Address, sNameFail);
            this.service.sendShowDialog(sNameFail, 0);
            AppLog.LOG.logf( "BleHandler.onTruBleName. NeedBleName Enabled Again %s\n", Address );
        }
    }
}
