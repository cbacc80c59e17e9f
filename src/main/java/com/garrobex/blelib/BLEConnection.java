/*
 * Manages one Android BLE GATT client connection to a single BluetoothDevice and reports its
 * progress to a ConnectionListener. It reports numeric connectionState changes and broadcastAction
 * calls that carry an action string, text, status and bytes. connect opens the gatt through
 * connectGatt, and the inner BLEGattCallback receives the system callbacks; both share the fields
 * gatt, connectAddress, connectionState and pendingOperations. One Handler runnable, onTimeout,
 * serves three timeouts chosen by timeoutState: connecting, waiting for a disconnect, and service
 * discovery. Reads, writes and descriptor writes set bits in pendingOperations and start a
 * java.util.Timer; the matching callback clears its bit, and if the timer expires first the
 * listener gets onWaitTimeout. findCharacteristic can resolve only after collectServices has
 * filled uuidPairs.
 */
package com.garrobex.blelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import app.ble2.NamePair;
import app.ble2.UuidNames;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import static com.garrobex.blelib.BLEService.logger;

class BLEConnection {
    private final static String TAG = BLEService.class.getSimpleName();
    /**
     * Static, so one lock is shared by every BLEConnection instance. It guards the
     * read-modify-write of pendingOperations done by callers, the GATT callbacks and the timer
     * handler.
     */
    private final static Lock operationLock = new ReentrantLock();

    /**
     * Set once in the constructor from the device and never cleared, unlike connectAddress.
     * toString and getDeviceAddress return it, and onConnectionStateChange compares against it to
     * spot repeated states.
     */
    private String deviceAddress;
    /**
     * Starts as getDisplayName(device) and is refreshed from the device when a connection
     * succeeds. It is passed as the data text of most connection actions.
     */
    private String deviceName;    //Имя устройства для отображения

    /**
     * Passed to connectGatt as the autoConnect flag. When true, handleError leaves the gatt open
     * instead of closing it.
     */
    private boolean autoReconnect;
    private BluetoothDevice device;
    private BLEGattCallback gattCallback;
    /**
     * Address of the current attempt, used in most reports. disconnect and closeGatt move it into
     * lastAddress and leave it empty. An empty value turns a later connected callback into an
     * error and makes reconnect return false.
     */
    private String connectAddress = "";
    /**
     * Last newState seen by onConnectionStateChange. The initial -1 matches no real state, so the
     * first callback is never treated as a repeat.
     */
    private int currentState = -1;
    /**
     * Fallback address for onTimeout reports after connectAddress was emptied. It is set by
     * disconnect and closeGatt and emptied once a failure or disconnect has been reported.
     */
    private String lastAddress = "";
    /**
     * The live client. connect, the callbacks, disconnect, onTimeout and onGattLost all replace or
     * null it, so methods re-check it before use.
     */
    private BluetoothGatt gatt = null;
    // Gatt handed to disconnect() and not yet closed by its disconnected callback
    private BluetoothGatt droppedGatt = null;
    Context context;
    /**
     * Cleared on every connection state callback that has a non-null gatt; otherwise it is set
     * only by updateIndicationFlag.
     */
    boolean indicationEnabled = false;
    // Bit mask of pending operations: 1 write, 2 descriptor write, 4 read or notification
    private int pendingOperations = 0;
    /**
     * Volatile because these are set and cleared from caller code, GATT callbacks and timer tasks.
     */
    volatile Timer waitingTimer = null;
    volatile TimerTask waitingTask;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructed this object. Operation timeouts from startOperationTimer run on it.
     */
    final Handler handler = new Handler();
    /**
     * Runs timeoutRunnable; it is created in the constructor on the constructing thread's Looper.
     */
    private Handler timeoutHandler;
    // 1 connecting, 2 disconnecting, 3 discovering services
    int timeoutState = 0; //Нет таймаута
    /**
     * Connect timeout used by startConnectTimer. The disconnect wait of 700 ms and the discovery
     * wait of 3500 ms are passed as literals.
     */
    private long timeoutMs = 7000;
    /**
     * A single shared instance, so removeCallbacks(timeoutRunnable) cancels whichever timeout is
     * pending. onTimeout decides by the current timeoutState, not by which start method posted it.
     */
    Runnable timeoutRunnable;
    /**
     * Counts discoverServices calls since the last onServicesDiscovered, which resets it; it
     * appears only in log lines.
     */
    int discoverAttempts = 0;
    /**
     * True after connectGatt returned a gatt. It is cleared by each connection state callback with
     * a non-null gatt, by errors that close the gatt, and by timeouts, disconnect, closeGatt,
     * onGattLost and markGattClosed.
     */
    private boolean gattOpen = false;
    /**
     * Raw list of NamePair objects, one per characteristic, filled by collectServices.
     * findCharacteristic reads getName as the service UUID and getValue as the characteristic
     * UUID.
     */
    ArrayList uuidPairs = null;
    ConnectionListener listener = null;
    /**
     * Set by the discovery timeout. The disconnect that follows, whether seen in
     * onConnectionStateChange or in onTimeout case 2, is then reported as ACTION_GATT_FAIL with
     * state 1 instead of ACTION_GATT_DISCONNECTED, and the flag is cleared. A successful connect
     * also clears it.
     */
    boolean timedOut = false;
    Timer testDataTimer = null;
    TimerTask testDataTask;
    final Handler callbackHandler = new Handler();
    // 0 disconnected, 1 failed, 2 connecting, 3 connected, 4 lost, 5 disconnecting
    int connectionState = 0;

    /**
     * Receiver of every outgoing event. broadcastAction's data is the device name, a UUID string
     * or an error text, depending on the action. status is the GATT status or an internal code
     * such as -157 or -158, and value carries characteristic bytes for data actions.
     */
    public interface ConnectionListener {
        void broadcastAction(String address, String action, String data, int status, byte[] value);
        void onConnectionStateChanged(String address, String name, int connectionState);
        /**
         * Called on the main Looper when a pending operation's timer expires, with connectAddress
         * as it is at that moment.
         */
        void onWaitTimeout(String address);
    }

    /**
     * Cancels the test timer and any pending timeout, then closes the gatt dropped by disconnect
     * and the held one. closeGatt reports state 0 for a held gatt but sends no broadcast.
     */
    public void release() {
        stopTestDataTimer();
        timeoutHandler.removeCallbacks(timeoutRunnable);
        if (droppedGatt != null) {
            droppedGatt.close();
            droppedGatt = null;
        }
        closeGatt();
    }

    /**
     * Starts or resumes a connection and reports state 2 with ACTION_GATT_CONNECTING before the
     * result is known. It returns false for an empty address or when reusing the existing gatt
     * fails. On the new-connection path it returns true and records the connectGatt result only in
     * gattOpen.
     */
    public boolean connect(String address, boolean reconnect) {
        logger.printf("BLEConnection.connect. addr=%s, Reconnect=%B\n", address, reconnect);
        this.autoReconnect = reconnect;
        // Cancels a timeout still pending from an earlier attempt. All timeouts share one
        // runnable, so a leftover post would fire during this attempt under the new timeoutState.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        if (address == null || address.length() == 0) {
            logger.print("BLEConnection.BluetoothAdapter not initialized or unspecified address.\n");
            return false;
        }
        // A gatt bound to a different address is closed, then pause blocks the calling thread for
        // up to 500 ms.
        if (gatt != null && !gatt.getDevice().getAddress().equals(address)) {
            logger.print("BLEConnection.connect.close() mBluetoothGatt!=null.\n");
            gatt.close();
            gatt = null;
            pause(500);
        }
        // Reuse path: the same address with a gatt still held, for example one kept by handleError
        // when autoReconnect is true. gatt.connect() reconnects that client instead of opening a
        // new one.
        if (address.equals(connectAddress) && gatt != null) {
            logger.print("BLeService.Trying to use an existing mBluetoothGatt for connection.\n");
            if (gatt.connect()) {
                logger.print("mBluetoothGatt.connect() = TRUE\n");
                connectionState = 2;
                listener.onConnectionStateChanged(address, deviceName, connectionState);
                listener.broadcastAction(connectAddress, "com.garrobex.bluetooth.le.ACTION_GATT_CONNECTING", deviceName, 0, null);
                // The connect timeout also covers this reconnect; onConnectionStateChange cancels
                // it when the state reaches connected.
                startConnectTimer();
                return true;
            }
            else {
                logger.print("mBluetoothGatt.connect() = FALSE\n");
                return false;
            }
        }
        logger.print("BLEConnection.Trying to create a new connection.\n");
        // connectGatt below uses the device given to the constructor, so the address argument only
        // changes connectAddress, the address used in reports.
        connectAddress = address;
        connectionState = 2;
        listener.onConnectionStateChanged(address, deviceName, connectionState);
        listener.broadcastAction(connectAddress, "com.garrobex.bluetooth.le.ACTION_GATT_CONNECTING", deviceName, 0, null);
        // The timer is posted before connectGatt, so a slow or silent open still ends in onTimeout
        // case 1 after timeoutMs.
        startConnectTimer();
        gattOpen = connectGatt(device, reconnect);
        return true;
    }

    public String toString() {
        return getDeviceAddress();
    }

    public int getState() {
        return connectionState;
    }

    public void markGattClosed () {gattOpen = false;}

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * Turns system GATT callbacks into listener reports and bookkeeping. Each data callback clears
     * its own pendingOperations bit under operationLock and stops the wait timer only when no bit
     * remains.
     */
    public class BLEGattCallback extends BluetoothGattCallback {
        /**
         * Appends a text for known codes, cancels the pending timeout and reports
         * ACTION_GATT_ERROR. Example: status 133 while connecting gives "Bluetooth LE error[133]:
         * GATT_ERROR" and state 1. The same status while connected (state 3) gives state 4. Codes
         * without a case, such as 100, keep only the prefix text.
         */
        public void handleError(String addr, int status) {
            logger.print("SendError\n");
            String errText = String.format("Bluetooth LE error[%d]", status);
            // Negative cases are the same status codes read as signed bytes
            switch (status) {
                case 8: errText += ": Could not establish a connection in specified period."; break;
                case 15: errText += ": GATT INSUFFICIENT ENCRYPTION(you need to pair with the remote BLE device)"; break;
                case 19: errText += ": Remote device has forced a disconnect."; break;
                case 128:
                case -128: errText += ": GATT no resources"; break;
                case 129:
                case -127: errText += ": GATT internal error"; break;
                case 141:
                case -115: errText += ": GATT already open"; break;
                case 133:
                case -123: errText += ": GATT_ERROR"; break;
                case -157: errText += ": GATT is null or BLE characteristic is null"; break;
            }
                logger.print(errText + "\n");
                timeoutHandler.removeCallbacks(timeoutRunnable);
                if (connectionState == 3)
                    connectionState = 4;
                else
                    connectionState = 1;
                // An empty address, as passed for a null gatt, falls back to connectAddress, which
                // may itself be empty after disconnect.
                if (addr.length() == 0) {
                    addr = connectAddress;
                }
                listener.onConnectionStateChanged(addr, deviceName, connectionState);
                listener.broadcastAction(addr, "com.garrobex.bluetooth.le.ACTION_GATT_ERROR", errText, status, null);
                // With autoReconnect the gatt is left open; otherwise it is closed and dropped, so
                // a later connect builds a new one.
                if (gatt!=null && !autoReconnect) {
                    logger.print("BLECallback: refreshDeviceCache & close Gatt\n");
                    gatt.close();
                    gatt = null;
                    gattOpen = false;
                }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            String addr;
            String sBondName;
            if (gatt != null ) {
                addr = gatt.getDevice().getAddress();
                sBondName = gatt.getDevice().getName();
                int sBonded = gatt.getDevice().getBondState();
                logger.printf("BLECallback:onConnectionStateChange.[%s] %s BOUND_STATE:%d status=%d newState=%d currState=%d, bAutoReconnect=%B\n",
                        addr, sBondName, sBonded, status, newState, currentState, autoReconnect);
                indicationEnabled = false;
            }
            else {
                logger.print("BLECallback:BLeService.onConnectionStateChange. Null!!!!\n");
                handleError("", -157);
                return;
            }
            completeOperation();
            gattOpen = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A repeated newState for this device, matched by address or name, is dropped, so
                // listeners see one report per change.
                if (currentState == newState &&
                        (addr.equals(deviceAddress) || sBondName.equals(deviceName))) {
                    logger.print("BLECallback:onConnectionStateChange.The same state!!!!\n");
                    return;
                }
                currentState = newState;
                // 2 and 0 are BluetoothProfile.STATE_CONNECTED and STATE_DISCONNECTED.
                // Intermediate states only update currentState.
                if (newState == 2) {
                    timedOut = false;
                    // Connected: the connect timeout is cancelled and timedOut is cleared before
                    // the discovery timeout replaces it.
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    logger.print("mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)\n");
                    if (BLEConnection.this.gatt!=null)
                        BLEConnection.this.gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    // An empty connectAddress means disconnect or closeGatt ran during the
                    // attempt. The late connect is turned into error 100, which has no text case
                    // in handleError.
                    if (connectAddress.length() > 0) {
                        logger.print("BLECallback:onConnectionStateChange.Connected to GATT server.\n");
                        deviceName = getDisplayName(gatt.getDevice());
                        connectionState = 3;
                        listener.broadcastAction(connectAddress, "com.garrobex.bluetooth.le.ACTION_GATT_CONNECTED", deviceName, 0, null);
                        listener.onConnectionStateChanged(connectAddress,deviceName, connectionState);
                        // The discovery timeout of 3500 ms starts before discoverServices. Success
                        // in onServicesDiscovered cancels it; otherwise onTimeout case 3
                        // disconnects with timedOut set.
                        startServiceDiscoveryTimer();
                        boolean discoverStatus = false;
                        ++discoverAttempts;
                        // Called on the held gatt rather than on the callback argument. If the
                        // held gatt was dropped meanwhile, discovery is not started and the log
                        // shows false.
                        discoverStatus = (BLEConnection.this.gatt!=null) ? BLEConnection.this.gatt.discoverServices() : false;
                        logger.printf("BLECallback:onConnectionStateChange.Attempting to read services[attempt: %d]:%B\n", discoverAttempts, discoverStatus);
                    } else {
                        logger.print("BLECallback:onConnectionStateChange.Connected but mBluetoothDeviceAddress == Empty.\n");
                        handleError(addr, 100);
                    }
                }
                else if (newState == 0) {
                    logger.print("BLeService.Disconnected from GATT server.\n");
                    // Cancels the disconnect wait posted by disconnect, so onTimeout case 2 does
                    // not report the same disconnect again.
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    if (addr.length() == 0 )
                        addr = connectAddress;
                    else if (addr.length() == 0)
                        addr = lastAddress;
                    String errText;
                    connectionState = 0;
                    // timedOut, set by the discovery timeout, turns this ordinary disconnect into
                    // a FAIL report with state 1.
                    if (timedOut ) {
                        timedOut = false;
                        connectionState = 1;
                        errText = "com.garrobex.bluetooth.le.ACTION_GATT_FAIL";
                        logger.print("BLeService.Disconnected changed to FAIL(TimeoutDiscoveringServices).\n");
                    }
                    else {
                        errText = "com.garrobex.bluetooth.le.ACTION_GATT_DISCONNECTED";
                    }
                    listener.onConnectionStateChanged(addr, deviceName, connectionState);
                    listener.broadcastAction(addr, errText, deviceName,0, null);
                    lastAddress = "";
                    // The cache is refreshed only when the callback's gatt is still the held one.
                    // After disconnect the held field is null, and that gatt was already refreshed
                    // there.
                    if (BLEConnection.this.gatt == gatt) {
                        refreshDeviceCache(BLEConnection.this.gatt);
                    }
                    // The callback's own gatt is closed, which also covers the object that
                    // disconnect moved into droppedGatt.
                    gatt.close();
                    if (BLEConnection.this.gatt == gatt) {
                        BLEConnection.this.gatt = null;
                    }
                    gattOpen = false;
                }
            }
            else { //Не GATT_SUCCESS
                // currentState still follows newState. A later successful callback with the same
                // state for this device therefore counts as a repeat and is ignored.
                currentState = newState;
                logger.printf("BLeService.Bad connection Status [%d].\n", status);
                handleError(addr, status);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            String addr;
            if (gatt != null && gatt.getDevice()!=null) {
                addr = gatt.getDevice().getAddress();
            }
            else
                addr = "";
            logger.printf("BLECallback:onServicesDiscovered[attempts:%d]. Addr=%s status=%d\n", discoverAttempts, addr, status);
            discoverAttempts = 0;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                timeoutHandler.removeCallbacks(timeoutRunnable);
                listener.broadcastAction(addr, "com.garrobex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED", deviceName, status, null);
            }
            else
                handleError(addr, status);
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            String addr;

            if (gatt != null && gatt.getDevice()!=null)
                addr =  gatt.getDevice().getAddress();
            else
                addr = "";

            if (characteristic != null) {
                String charUuid = characteristic.getUuid().toString();
                byte[] data = characteristic.getValue();
                int sizeArray =(data != null) ? data.length : -1;
                logger.printf("BLECallback:onCharacteristicRead_1. Addr=%s status=%d Len=%d characteristic=%s\nOperationComplete:%d\n",
                        gatt.getDevice().getAddress(), status, sizeArray, UuidNames.lookupName(charUuid, charUuid), pendingOperations);
                operationLock.lock();
                try {
                    pendingOperations &= ~4;
                    if (pendingOperations == 0) {
                        stopWaitingTimer();
                    }
                }
                finally {
                    operationLock.unlock();
                }
                logger.printf("BLECallback:onCharacteristicRead_2. OperationComplete:%d\n", pendingOperations);
                // Runs for every read, successful or not, so the flag follows the characteristic's
                // current local value.
                updateIndicationFlag(characteristic);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The UUID string goes in the data slot and the read bytes in value.
                    listener.broadcastAction(addr, "com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_READ", characteristic.getUuid().toString(), status, data);
                }
                else {
                    handleError(addr, status);
                }
            }
            else {
                logger.print("BLECallback:onCharacteristicChanged. Null!!!!\n");
                handleError(addr, -157);
            }
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            String addr;
            if (gatt != null && gatt.getDevice()!=null) {
                addr = gatt.getDevice().getAddress();
            }
            else
                addr = "";
            String author = characteristic.getUuid().toString();
            logger.printf("BLECallback:onCharacteristicWrite_1. Addr=%s status=%d OperationComplete:%d\n", gatt.getDevice().getAddress(), status, pendingOperations);
            operationLock.lock();
            try {
                pendingOperations &= ~1;
                if (pendingOperations == 0) {
                    stopWaitingTimer();
                }
            }
            finally {
                operationLock.unlock();
            }
            logger.printf("BLECallback:onCharacteristicWrite_2. OperationComplete:%d\n", pendingOperations);
            updateIndicationFlag(characteristic);
            if (BleClient.logLevel == Log.VERBOSE)
                logger.print("*** BLECallback:bWaitingOperationComplete = false\n");

            if (status == BluetoothGatt.GATT_SUCCESS) {
                final byte[] data = characteristic.getValue();
                listener.broadcastAction(addr, "com.garrobex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE", author, status, data);
            }
            else {
                handleError(addr, status);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            String descriptorUuid = descriptor.getUuid().toString();
            logger.printf("BLECallback:onDescriptorRead status=%d descriptor=%s\n", status, UuidNames.lookupName(descriptorUuid, descriptorUuid));
            listener.broadcastAction(connectAddress, "com.garrobex.ACTION_DATA_DESCRIPTION_READ", descriptorUuid, status, null);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            String addr;
            if (gatt != null && gatt.getDevice()!=null)
                addr =  gatt.getDevice().getAddress();
            else
                addr = "";

            String descriptorUuid = descriptor.getUuid().toString();
            logger.printf("BLECallback:onDescriptorWrite_1 status=%d descriptor=%s\nOperationComplete:%d\n", status, UuidNames.lookupName(descriptorUuid, descriptorUuid), pendingOperations);
            operationLock.lock();
            try {
                pendingOperations &= ~2;
                if (pendingOperations == 0) {
                    stopWaitingTimer();
                }
            }
            finally {
                operationLock.unlock();
            }
            logger.printf("BLECallback:onDescriptorWrite_2 OperationComplete:%d\n",pendingOperations);
            if (status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) {
                handleError(addr, BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION);
            }
            else {
                listener.broadcastAction(addr, "com.garrobex.le.ACTION_DATA_DESCRIPTION_WRITE", descriptorUuid, status,  null);
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            String addr;
            if (gatt != null && gatt.getDevice()!=null)
                addr = gatt.getDevice().getAddress();
            else
                addr = "";
            if (characteristic != null) {
                String charUuid = characteristic.getUuid().toString();
                byte[] data = characteristic.getValue();
                int sizeArray = (data != null) ? data.length : -1;
                logger.printf("BLECallback:onCharacteristicChanged_1. Addr=%s Len=%d characteristic=%s\nOperationComplete:%d\n",
                        gatt.getDevice().getAddress(), sizeArray, UuidNames.lookupName(charUuid, charUuid), pendingOperations);
                operationLock.lock();
                try {
                    pendingOperations &= ~4;
                    if (pendingOperations == 0) {
                        stopWaitingTimer();
                    }
                }
                finally {
                    operationLock.unlock();
                }

                logger.printf("BLECallback:onCharacteristicChanged_2. OperationComplete:%d\n", pendingOperations);
                updateIndicationFlag(characteristic);
                listener.broadcastAction(addr, "com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_CHANGED", charUuid, 0, data);
            }
            else {
                logger.print("BLECallback:onCharacteristicChanged. Null!!!!\n");
                handleError(addr, -157);
            }
        }

        /**
         * The three remaining callbacks only log their values; nothing is reported to the
         * listener.
         */
        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            logger.printf("BLECallback:onReadRemoteRssi status=%d rssi=%d\n", status, rssi);
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            super.onMtuChanged(gatt, mtu, status);
            logger.printf("BLECallback:onMtuChanged status=%d mtu=%d\n", status, mtu);
        }

        @Override
        public void onPhyUpdate(final BluetoothGatt gatt, final int txPhy, final int rxPhy, final int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            logger.printf("BLECallback:onPhyUpdate status=%d txPhy=%d rxPhy=%d\n", status, txPhy, rxPhy);
        }
    }

    /**
     * Must run on a thread with a Looper, because the Handler fields and timeoutHandler use the
     * no-argument constructor, which binds to the current thread's Looper. device must be
     * non-null, since its address is read here. deviceAddress and connectAddress start equal.
     */
    public BLEConnection(BluetoothDevice aDevice, Context aContext, ConnectionListener aListener, boolean reconnect) {
        context = aContext;
        device = aDevice;
        listener = aListener;
        deviceName = getDisplayName(device);
        deviceAddress = connectAddress = device.getAddress();
        logger.printf("*** created BLEConnection [%s] %s\n", deviceAddress, deviceName);
        uuidPairs = new ArrayList<>();
        gattCallback = new BLEGattCallback();
        autoReconnect = reconnect;
        timeoutHandler = new Handler();
        // A single lambda instance, so later removeCallbacks calls match it.
        timeoutRunnable = () -> onTimeout();
    }

    /**
     * Connect (1) reports ACTION_GATT_FAIL. The disconnect wait (2) reports the disconnect the
     * callback never brought. Discovery (3) reports error -158, sets timedOut and calls
     * disconnect, then returns early, so disconnect's 700 ms wait becomes the next timeout. Trace:
     * discovery expires and case 3 runs; 700 ms later case 2 sees timedOut and reports FAIL with
     * state 1, unless the disconnected callback did so first.
     */
    private void onTimeout() {
        gattOpen = false;
        // connectAddress is empty after disconnect, so the address saved in lastAddress is used.
        String addr = (connectAddress.equals("")) ? lastAddress : connectAddress;
        switch (timeoutState) {
            case 1:
                logger.print("BLEConnection.rConnDisconn.ACTION_CONNECTING_FAIL.\n");
                // If the object already reports connected (3), the timeout is reported as lost (4)
                // and disconnect follows; otherwise it is reported as failed (1).
                if (connectionState == 3) {
                    connectionState = 4;  // отключить и сообщить о неудаче
                }
                else
                    connectionState = 1;

                listener.onConnectionStateChanged(addr, deviceName, connectionState);
                listener.broadcastAction(addr, "com.garrobex.bluetooth.le.ACTION_GATT_FAIL", deviceName, 0, null);
                lastAddress = "";
                if (connectionState == 4) {
                    logger.print("BLEConnection.rConnDisconn.ACTION_CONNECTING_FAIL. Device no response after connect. Do disconnect\n");
                    // disconnect moves the gatt into droppedGatt, which the cleanup after the
                    // switch closes at once.
                    disconnect();
                }
                break;
            case 2:
                logger.print("BLEConnection.rConnDisconn.ACTION_GATT_DISCONNECTED.\n");
                connectionState = 0;
                String errText;
                if (timedOut ) {
                    timedOut = false;
                    connectionState = 1;
                    errText = "com.garrobex.bluetooth.le.ACTION_GATT_FAIL";
                    logger.print("BLeService.rConnDisconn.Disconnected changed to FAIL(TimeoutDiscoveringServices).\n");
                }
                else {
                    errText = "com.garrobex.bluetooth.le.ACTION_GATT_DISCONNECTED";
                }
                listener.onConnectionStateChanged(addr, deviceName, connectionState);
                listener.broadcastAction(addr,errText, deviceName,0, null);
                lastAddress = "";
                break;
            case 3:
                logger.printf("BLEConnection.rConnDisconn.WaitingReadingServices[attempt:%d].\n", discoverAttempts);
                listener.broadcastAction(connectAddress, "com.garrobex.bluetooth.le.ACTION_GATT_ERROR", "TIMEOUT_DISCOVERING_BLE_SERVICE", -158, null);
                timedOut = true;
                disconnect();
                return;
        }
        // Cleanup for cases 1 and 2 and for a zero state: close the dropped and any held gatt, and
        // clear pending operations.
        timeoutState = 0;
        if (droppedGatt != null) {
            droppedGatt.close();
            droppedGatt = null;
        }
        if (gatt != null) {
            gatt.disconnect();
            if (gatt!=null)
                gatt.close();
            gatt = null;
        }
        completeOperation();
    }

    /**
     * These three start methods set timeoutState and post the shared runnable without removing an
     * earlier post.
     */
    private void startConnectTimer() {
        timeoutState = 1;
        logger.printf("BLeService.Start waiting timer: %d\n", timeoutMs);
        timeoutHandler.postDelayed(timeoutRunnable, timeoutMs);
    }

    private void startWaitingTimer(long delayMs) {
        timeoutState = 2;
        logger.printf("BLeService.Start waiting timer: %d\n", delayMs);
        timeoutHandler.postDelayed(timeoutRunnable, delayMs);
    }

    private void startServiceDiscoveryTimer() {
        timeoutState = 3;
        logger.printf("BLeService.Start waiting timer[WaitingReadingServices]: %d\n", 3500);
        timeoutHandler.postDelayed(timeoutRunnable, 3500);
    }

    /**
     * Opens the gatt with LE transport. An ongoing discovery is cancelled first, and the thread
     * then sleeps 100 ms. The four-argument connectGatt and the TRANSPORT_LE constant are looked
     * up by reflection; if the call throws, the public four-argument connectGatt is used. Returns
     * whether a gatt object was obtained; connection progress arrives later in gattCallback.
     */
    private boolean connectGatt(BluetoothDevice mBluetoothDevice, boolean b) {

        BluetoothAdapter mBluetoothAdapter = null;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager!=null)
            mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            logger.print("*** BLEConnection.cancelDiscovery!!! ***\n");
            mBluetoothAdapter.cancelDiscovery();
            SystemClock.sleep(100);
        }
        logger.print("LOLLIPOP\n");
        logger.printf("f_connect. [%s] [autoConnect: %B]\n", Build.MODEL, b);
        Method connectGattMethod = null;
        int transport = 2;  //BluetoothDevice.TRANSPORT_LE;
        try {
            connectGattMethod = mBluetoothDevice.getClass().getMethod("connectGatt", Context.class, Boolean.TYPE, BluetoothGattCallback.class, int.class);
            // If the method is found but this field is not, connectGattMethod stays set and the
            // default transport 2 is used.
            Field fieldTransport = mBluetoothDevice.getClass().getDeclaredField("TRANSPORT_LE");
            transport = fieldTransport.getInt(null);
            logger.printf("*** transport = %d\n", transport);
        } catch (NoSuchMethodException e) {
            logger.printf("LOLLIPOP NoSuchMethodException: %s\n",e.getMessage());
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            logger.printf("LOLLIPOP NoSuchFieldException: %s\n",e.getMessage());
            e.printStackTrace();
        }
        if (connectGattMethod != null) {
            try {
                logger.printf("connectGattMethod.invoke. transport = %d\n", transport);
                gatt = (BluetoothGatt) connectGattMethod.invoke(mBluetoothDevice, context, b, gattCallback, transport);
            } catch (IllegalAccessException e) {
                logger.printf("LOLLIPOP IllegalAccessException: %s\n",e.getMessage());
                e.printStackTrace();
                // Clearing the method sends control to the public call below.
                connectGattMethod = null;
            } catch (IllegalArgumentException e) {
                logger.printf("LOLLIPOP IllegalArgumentException: %s\n",e.getMessage());
                e.printStackTrace();
                connectGattMethod = null;
            } catch (InvocationTargetException e) {
                logger.printf("LOLLIPOP InvocationTargetException: %s\n",e.getMessage());
                e.printStackTrace();
                connectGattMethod = null;
            }
        }
        // Falls back to the public API when reflection failed
        if (connectGattMethod == null) {
            logger.printf("NORMAL CONNECT. TRANSPORT_LE. transport = %d\n", transport);
            gatt = mBluetoothDevice.connectGatt(context, b, gattCallback, BluetoothDevice.TRANSPORT_LE);
        }
        // A null result is only logged and returned; connect has already reported CONNECTING.
        if (gatt == null) {
            logger.print("connectGatt returned NULL\n");
            return false;
        }
        else
            return true;
    }

    /**
     * Closes the held gatt without waiting for a disconnected callback, so state 0 is reported
     * here, with no broadcast. It also empties connectAddress into lastAddress and sets
     * gattCallback to null.
     */
    private void closeGatt() {
        if (gatt != null) {
            connectionState = 0;
            listener.onConnectionStateChanged(connectAddress, deviceName, connectionState);
            lastAddress = connectAddress;
            connectAddress = "";
            gatt.disconnect();
            // Blocks the thread for 5 ms between disconnect and close.
            SystemClock.sleep(5);
            if (gatt!=null)
                gatt.close();
            gatt = null;
            gattCallback = null;
            gattOpen = false;
        }
    }

    /**
     * Starts a disconnect and returns at once. Without a gatt it reports state 0 and
     * ACTION_GATT_DISCONNECTED immediately and returns false. Otherwise it reports state 5 and
     * posts a 700 ms wait. The final report comes from onConnectionStateChange with newState 0, or
     * from onTimeout case 2 if that callback does not arrive.
     */
    public boolean disconnect() {
        boolean result = false;
        // Pending reads and writes are abandoned without an onWaitTimeout.
        completeOperation();
        String addr = "";
        if (gatt == null) {
            logger.print("BLeService.BluetoothAdapter not initialized\n");
            timeoutHandler.removeCallbacks(timeoutRunnable);
            connectionState = 0;
            listener.onConnectionStateChanged(connectAddress, deviceName, connectionState);
            listener.broadcastAction(connectAddress, "com.garrobex.bluetooth.le.ACTION_GATT_DISCONNECTED", deviceName, 0, null);
            lastAddress = "";
            return result;
        }
        result = true;

        // Posted before gatt.disconnect, so the wait also covers a callback that never arrives.
        startWaitingTimer(700);
        addr = connectAddress;
        // The address moves to lastAddress, so timeout and callback reports can still name the
        // device while connectAddress is empty.
        lastAddress = connectAddress;
        connectAddress = "";
        connectionState = 5;
        listener.onConnectionStateChanged(addr, deviceName, connectionState);

        if (gatt != null)
            refreshDeviceCache(gatt);
        if (gatt!=null)
            gatt.disconnect();
        // The reference is dropped without close(). That object is closed later in
        // onConnectionStateChange, which closes the gatt passed to the callback rather than this
        // field, or by onTimeout when no disconnected callback arrives.
        droppedGatt = gatt;
        gatt = null;
        gattOpen = false;
        return result;
    }

    /**
     * Only the characteristic with this UUID drives indicationEnabled: a first byte of 3 sets it,
     * and anything else, including a null or empty value, clears it.
     */
    void updateIndicationFlag(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().toString().equals("20b9794f-da1a-4d14-8014-a0fb9cefb2f7")) {
            byte[] value = characteristic.getValue();
            if (value != null && value.length > 0 && value[0] == 3)
                indicationEnabled = true;
            else
                indicationEnabled = false;
        }
    }

    /**
     * Asks the stack for a read and returns whether it was accepted; the value arrives later in
     * onCharacteristicRead as ACTION_DATA_AVAILABLE_READ. Returns false without a gatt, without
     * the read property, or when the call throws.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean result;
        if (gatt == null) {
            logger.print("BLeService.BluetoothAdapter not initialized\n");
            return false;
        }

        if (isReadable(characteristic)) {
            try {
                boolean b = gatt.readCharacteristic(characteristic);
                logger.printf("BLeService.readCharacteristic: %B\n", b);
                // An accepted read sets bit 4 with a 1000 ms wait, cleared by onCharacteristicRead
                // or onCharacteristicChanged.
                if (b)
                    startOperationTimer(4, 1000);
                result = b;
            } catch (Exception e) {
                logger.printf("Exception readCharacteristic: %s\n", e.getMessage().toString());
                result = false;
            }
        }
        else {
            logger.print("isCharacteristicReadable = false\n");
            result = false;
        }
        return result;
    }

    /**
     * Sends the value already set on the characteristic. The write type is picked by UUID: the
     * seven listed UUIDs use WRITE_TYPE_NO_RESPONSE and every other one uses WRITE_TYPE_DEFAULT.
     * An accepted write sets bit 1 with a 750 ms wait; a rejected one clears every pending bit,
     * not only bit 1.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        String typeStr = "";
        if (gatt == null) {
            logger.print("BLeService.BluetoothAdapter not initialized\n");
            return false;
        }
        if (!isWriteable(characteristic)) {
            logger.print("BLeService.isCharacteristicWriteable = false\n");
            return false;
        }
        if ("1cce1ea8-bd34-4813-a00a-c76e028fadcb".equals(characteristic.getUuid().toString())
                || "43c29edf-2f0a-4c43-aa22-489d169ec752".equals(characteristic.getUuid().toString())
                || "00002a06-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())
                || "90f80002-137b-4adb-b340-fcac2437cd55".equals(characteristic.getUuid().toString())
                || "0000ffe1-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())
                || "3cc30002-cb91-4947-bd12-80d2f0535a30".equals(characteristic.getUuid().toString())
                || "c1ff0002-c47e-424d-9495-fb504404b8f5".equals(characteristic.getUuid().toString())
            ) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            typeStr = "WRITE_TYPE_NO_RESPONSE";
        }
        else {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            typeStr = "WRITE_TYPE_DEFAULT";
        }
        boolean result = gatt.writeCharacteristic(characteristic);
        logger.printf("BLeService.writeCharacteristic status[%s] = %B\n", typeStr, result);
        if (result) {
            startOperationTimer(1, 750);
        }
        else {
            completeOperation();
        }
        return result;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    boolean isAutoReconnect() {
        return autoReconnect;
    }

    String getDeviceName() {
        return deviceName;
    }

    public int getPendingOperations() {
        return pendingOperations;
    }

    boolean isGattOpen() {
        return gattOpen;
    }

    /**
     * Reports state 4 and ACTION_GATT_LOST, then disconnects and closes the held gatt directly.
     * connectAddress is kept, so reconnect can afterwards reopen the same address with a new gatt.
     */
    public void onGattLost() {
        timeoutHandler.removeCallbacks(timeoutRunnable);
        connectionState = 4; //Need to notify about "GATT_LOST" error
        listener.onConnectionStateChanged(connectAddress, deviceName, connectionState);
        listener.broadcastAction(connectAddress, "com.garrobex.bluetooth.le.ACTION_GATT_LOST", deviceName, 0, null);
        if (gatt != null) {
            lastAddress = "";
            gatt.disconnect();
            SystemClock.sleep(5);
            if (gatt!=null) {
                gatt.close();
                gatt = null;
            }
            gattOpen = false;
        }
    }

    /**
     * Reconnects to connectAddress with the current autoReconnect value. Returns false once
     * disconnect or closeGatt has emptied the address.
     */
    boolean reconnect() {
        boolean result = false;
        logger.print("BLEConnection.reconnect\n");
        if (connectAddress != null && connectAddress.length() > 0)
            result = connect(connectAddress, autoReconnect);
        return result;
    }

    /**
     * Finds the service holding a characteristic UUID through uuidPairs, then asks the gatt for
     * the characteristic. If the UUID appears under several services, the last pair wins. Returns
     * null without a gatt, without a match, when the service is missing, or when a UUID string
     * cannot be parsed; the exception is logged.
     */
    public BluetoothGattCharacteristic findCharacteristic(String aValue) {
        BluetoothGatt mBluetoothGatt = this.gatt;
        BluetoothGattCharacteristic result = null;
        String serviceName = null;
        for (Object obj : uuidPairs) {
            NamePair nm = (NamePair)obj;
            String value = nm.getValue();
            if (value.equals(aValue))
                serviceName = nm.getName();
        }
        if (mBluetoothGatt != null && serviceName != null && aValue != null) {
            try {
                BluetoothGattService bluetoothGattService = mBluetoothGatt.getService(UUID.fromString(serviceName));
                if (bluetoothGattService != null)
                    result = bluetoothGattService.getCharacteristic(UUID.fromString(aValue));
            }
            catch (Exception e) {
                logger.printf("getCharacteristic exceeption: %s\n", e.toString());
                logger.printf("stack: %s\n", android.util.Log.getStackTraceString(e));
            }
        }
        return result;
    }

    /**
     * Cancels the task and then the timer; fields that are already null are skipped.
     */
    public void stopTestDataTimer() {
        logger.print("BLEConnection:startTestDataTimer\n");
        if (testDataTask != null) {
            testDataTask.cancel();
            testDataTask = null;
        }
        if (testDataTimer != null) {
            testDataTimer.cancel();
            testDataTimer = null;
        }
    }

    /**
     * Looks the characteristic up directly by service and characteristic UUID strings, without
     * uuidPairs. A missing service makes getService return null, and the resulting exception is
     * caught, so the result is null.
     */
    public BluetoothGattCharacteristic getCharacteristic2(String aServiceUuid, String aValue) {
        BluetoothGattCharacteristic result = null;
        if (gatt != null && aServiceUuid != null && aValue != null) {
            try {
                result = gatt.getService(UUID.fromString(aServiceUuid)).getCharacteristic(UUID.fromString(aValue));
            }
            catch (Exception e) {
                logger.printf("getCharacteristic exceeption: %s\n", e.toString());
                logger.printf("stack: %s\n", android.util.Log.getStackTraceString(e));
            }
        }
        return result;
    }

    /**
     * Takes no lock itself; every caller in this class holds operationLock. Cancelling the Timer
     * also ends its thread.
     */
    public void stopWaitingTimer() {
        if (waitingTask != null) {
            logger.print("*** BLEConnection:stopTimerWaiting()\n");
            waitingTask.cancel();
            waitingTask = null;
        }
        if (waitingTimer != null) {
            waitingTimer.cancel();
            waitingTimer = null;
        }
    }

    static int instanceCount = 0;


    /**
     * Clears every pending bit and stops the wait timer without reporting onWaitTimeout. Example:
     * with bits 1 and 2 pending (3), the value becomes 0 and the log shows 0 [3]. The earlier
     * value is read before locking and is used only for that log line.
     */
    public void completeOperation() {
        int oc = pendingOperations;
        operationLock.lock();
        try {
            if (pendingOperations > 0) {
                pendingOperations = 0;
            }
            stopWaitingTimer();
        }
        finally {
            operationLock.unlock();
        }
        logger.printf("*** BLEConnection:stopTimerWaitingForWrite. OperationComplete:%d [%d]\n", pendingOperations, oc);
    }

    /**
     * Rebuilds uuidPairs from the gatt's services, one NamePair per characteristic, and returns
     * the same list object that findCharacteristic searches. Example: two services with three and
     * one characteristics give four pairs and log services: 2, characteristics: 4.
     */
    public ArrayList collectServices(BluetoothGatt gatt) {
        uuidPairs.clear();
        int servicesCount = -1;
        int charCount = -1;
        final List<BluetoothGattService> gattServices = gatt.getServices();
        if (gattServices != null) {
            servicesCount = gattServices.size();
            charCount = 0;
        }
        for (BluetoothGattService gattService : gattServices) {
            String uuid = gattService.getUuid().toString();
            final List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                String uuidChar = gattCharacteristic.getUuid().toString();
                uuidPairs.add(new NamePair(uuid, uuidChar));
                ++charCount;
            }
        }
        logger.printf("BLECallbackgetServices: services: %d, characteristics: %d\n", servicesCount, charCount);
        return uuidPairs;
    }

    /**
     * Returns the device name, else its address, else an empty string; a null device also gives an
     * empty string.
     */
    static String getDisplayName(BluetoothDevice aDevice) {
        String result = "";
        if (aDevice != null) {
            result = aDevice.getName();
            if (result == null) {
                result = aDevice.getAddress();
                if (result == null)
                    result = "";
            }
        }
        return result;
    }

    /**
     * Blocks the calling thread by waiting on this object's monitor for up to msec ms; a notify on
     * this object ends it early. An interrupt is logged and swallowed, which leaves the thread's
     * interrupt status cleared.
     */
    public void pause(int msec) {
        synchronized(this) {
            try {
                wait(msec);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        };
    }

    /**
     * Adds the operation bit and restarts one wait timer shared by all pending bits. Example: a
     * write (bit 1, 750 ms) followed by a read (bit 4, 1000 ms) leaves 5 with a single 1000 ms
     * timer counted from the read. On expiry the timer thread posts to handler, which clears all
     * bits under the lock and, if any were set, posts onWaitTimeout to the main Looper.
     */
    public void startOperationTimer(int operation, int time) {
        operationLock.lock();
        try {
            pendingOperations = pendingOperations | operation;
            if (waitingTask != null)
                stopWaitingTimer();
        }
        finally {
            operationLock.unlock();
        }
        logger.printf("BLEConnection:doTimerWaitingForWrite: %d. Time: %d ms\nOperationComplete:%d\n", operation, time, pendingOperations);
        waitingTask = new TimerTask() {
            private void reportOperationTimeout() {
                listener.onWaitTimeout(connectAddress);
            }
            private void onOperationTimeout() {
                boolean reportTimeout = false;
                logger.printf("BLEConnection:doTimerWaitingForWrite.run().  OperationComplete:%d\n", pendingOperations);
                operationLock.lock();
                try {
                    int oc = pendingOperations;
                    stopWaitingTimer();
                    // A completed operation may have cleared the bits already, in which case
                    // nothing is reported.
                    if (oc > 0) {
                        pendingOperations = 0;
                        reportTimeout = true;
                    }
                }
                finally {
                    operationLock.unlock();
                }
                if (reportTimeout)
                    new Handler(Looper.getMainLooper()).post(()->reportOperationTimeout());
            }
            public void run() {
                // Runs on the Timer thread and only forwards the check to handler's Looper.
                handler.post(()->onOperationTimeout());
            }
        };
        try {
            if (waitingTask != null) {
                // A time of 0 becomes 300 ms. The task is scheduled to repeat with that period,
                // but its first handled run stops the timer.
                if (time == 0)
                    time = 300;
                waitingTimer = new Timer();
                waitingTimer.schedule(waitingTask, time, time);
            }
        }
        catch (Exception e) {
            logger.printf("BLEConnection:doTimerWaitingForWrite: Exception: %s\n", e.getMessage());
            // If scheduling throws, the pending bits are cleared, since no expiry will follow.
            completeOperation();
        }
    }

    /**
     * True for either write property, with or without response.
     */
    public static boolean isWriteable(BluetoothGattCharacteristic characteristic) {
        final int properties = characteristic.getProperties();
        return ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) ||
                (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
    }

    public static boolean isReadable(BluetoothGattCharacteristic characteristic) {
        final int properties = characteristic.getProperties();
        return (properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
    }

    public boolean isIndicatable(BluetoothGattCharacteristic characteristic) {
        final int properties = characteristic.getProperties();
        return ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0);
    }

    public boolean isNotifiable(BluetoothGattCharacteristic characteristic) {
        final int properties = characteristic.getProperties();
        return ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0);
    }

    /**
     * Enables or disables updates in two steps: the local setCharacteristicNotification, then a
     * write of the configuration descriptor. When both properties exist, notification is chosen
     * over indication. The descriptor write sets bit 2 with a 2000 ms wait, cleared by
     * onDescriptorWrite. Returns false without a gatt, without either property, or when a call
     * throws.
     */
    private boolean setNotification(final BluetoothGattCharacteristic characteristic, boolean enable) {
        if (gatt == null) {
            logger.printf("BLeService.f_notif.mBluetoothGatt[%s] = null\n", connectAddress);
            return false;
        }
        boolean isNotifiable = isNotifiable(characteristic), isIndication = isIndicatable(characteristic);
        String uuid = characteristic.getUuid().toString();
        logger.printf("BLeService[%s]. isCharacteristicNotifiable=%B isCharacteristicIndication=%B\n", UuidNames.lookupName(uuid, uuid), isNotifiable, isIndication);
        if (!isNotifiable && !isIndication) { //Non-notifying characteristics
            logger.print("isCharacteristicNotifiable = false\n");
            return false;
        }
        else {
            try {
                // The local result is only logged; the descriptor write runs even when it is
                // false.
                boolean b = gatt.setCharacteristicNotification(characteristic, enable);
                logger.printf("BLeService.setCharacteristicNotification [addr=%s] return = %B\n",connectAddress, b);
            }
            catch (Exception e) {
                logger.printf("BLeService.setCharacteristicNotification Exception: %s\n", e.getMessage());
                return false;
            }
        }
        // Client Characteristic Configuration descriptor
        UUID clientConfig = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        BluetoothGattDescriptor charNotifyDescriptor = characteristic.getDescriptor(clientConfig);
        // Lists the characteristic's descriptors in the log, then builds a local descriptor object
        // with permission value 128, which the next line adds to the characteristic.
        if (charNotifyDescriptor == null) {
            List<BluetoothGattDescriptor> list = characteristic.getDescriptors();
            int i = 0;
            for (BluetoothGattDescriptor desc : list)
                logger.printf("%d. BluetoothGattDescriptor: %s", i++, desc.getUuid().toString());
            logger.print("BLeService.setCharacteristicNotification.charNotifyDescriptor=null. try via new\n");
            charNotifyDescriptor = new BluetoothGattDescriptor(clientConfig, 128);
        }
        characteristic.addDescriptor(charNotifyDescriptor);
        if (enable) {
            if (isNotifiable)
                charNotifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            else if (isIndication)
                charNotifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        }
        else
            charNotifyDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        try {
            boolean b = gatt.writeDescriptor(charNotifyDescriptor);
            logger.printf("BLeService.setCharacteristicNotification.writeDescriptor: %B\n", b);
            startOperationTimer(2, 2000);
            return b;
        }
        catch (Exception e) {
            logger.printf("Exception writeDescriptor: %s\n", e.getMessage().toString());
        }
        return false;
    }

    /**
     * Public entry point; logs the address, then applies the same gatt check as setNotification.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        logger.printf("[addr=%s] BLeService.BluetoothAdapter setCharacteristicNotification\n", connectAddress);
        if (gatt == null) {
            logger.print("BLeService.BluetoothAdapter not initialized\n");
            return false;
        }
        return setNotification(characteristic, enable);
    }

    /**
     * Calls the non-public BluetoothGatt.refresh() by reflection and returns its result. Any
     * exception, a null gatt included, gives false. Static, with the gatt to refresh passed in by
     * the caller.
     */
    public static boolean refreshDeviceCache(BluetoothGatt gatt){

        logger.print("BLEConnection.refreshDeviceCache\n");
        try  {
            BluetoothGatt localBluetoothGatt = gatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
            if(localMethod != null) {
                Method aMethod = localMethod;
                BluetoothGatt bluetoothGatt = gatt;
                Boolean res = (Boolean) aMethod.invoke(bluetoothGatt, new Object[0]);
                return res.booleanValue();
            }
        }
        catch (Exception localException) {
            logger.print("BLEConnection.refreshDeviceCache: An exception occured while refreshing device\n");
        }
        return false;
    }

    /**
     * Read by handleError at the next error and by the next reconnect; connect overwrites it with
     * its own argument.
     */
    void setAutoReconnect(boolean aAutoreconnect) {
        autoReconnect = aAutoreconnect;
    }
}
