/*
 * Wraps a bound Android service (BLEService) behind a client API for TRU devices. Calls from the
 * app are checked (a 17-character address, and usually a device already in the local list) and
 * turned into Message objects with Bundle extras, which sendMessage passes straight to the bound
 * service. Results come back through clientHandler, which drops messages whose "id" differs from
 * the clientId set at bind time and reposts the rest to the main looper. There dispatchMessage
 * updates the devices list and fans events out to the BleCallback listeners through notifyClients.
 * A name-reading sequence started by lookupCode moves each device's status through steps 0 to 5 as
 * processData parses replies, guarded by a 6500 ms timeout; initialize must run before the other
 * calls, and close unbinds and stops the service.
 */
package com.garrobex.blelib;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import app.ble2.BleApi;
import app.ble2.BleCallback;
import app.ble2.BleOperation;
import app.ble2.BleScanCallback;
import app.ble2.BleScanner;
import app.ble2.MessageHandler;
import app.ble2.NamedItem;
import app.ble2.NamedList;
import app.ble2.ResultLookup;
import app.ble2.ScanCallback2;
import app.ble2.UuidNames;
import logging.Logger2;
import protocol.BleCommandBuilder;
import protocol.BleResponseParser;

/**
 * This class gives you simple interface to connect, monitor and send data wireless to TRU devices.
 */
public class BleClient implements BleApi, BleScanner, ResultLookup, BleScanCallback
{
    /**
     * Mode values that setMode writes as a single byte to the stream characteristic; lookupCode
     * needs modeThree before it sends text commands, and modeOne is written back after the name is
     * read.
     */
    public final int modeOne = 1;
    public final int modeTwo = 2;
    public final int modeThree = 3;
    public final int modeFour = 4;

    /**
     * Uses BLEService's simple name, so Log output from this class appears under the service's
     * tag.
     */
    private static final String TAG = BLEService.class.getSimpleName();

    /**
     * Static, and replaced both by the constructor and by setLogger, so every instance logs
     * through whichever logger was set last; the service gets it in onServiceConnected.
     */
    public static Logger2 logger;
    public static int logLevel = 1;

    private BluetoothAdapter adapter;

    /**
     * Raw list of BleDeviceState, one per device the service reported with state 3 in message 114;
     * it is searched by address and pruned on state 0, 1 or 4 and on GATT errors.
     */
    ArrayList devices;
    /**
     * Address entries with an enabled flag, kept by setAutoConnect.
     */
    public NamedList autoConnectList;
    /**
     * Listeners reached by notifyClients; scannerClients below are reached by notifyScanner.
     */
    ArrayList clients;
    ArrayList scannerClients;

    Context context;
    private final Handler mainHandler;
    AccessReport scanner;
    BLEService gattService;
    /**
     * Gates sendMessage; set true only in onServiceConnected and cleared by freeResources,
     * onDisconnected, unbindAndStopService and stop messages.
     */
    boolean isBound;
    BleEventListener callbacks;
    /**
     * Starts at 1 and is replaced by the current time in milliseconds when the service connects;
     * clientHandler only dispatches messages carrying this value.
     */
    long clientId = 1;
    Calendar calendar;
    /**
     * Address whose name read is under the timeout; a single value, so a second lookupCode on
     * another device replaces it.
     */
    String pendingBleName = "";

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that constructs BleClient.
     */
    private final Handler timeoutWaitingName = new Handler ();
    /**
     * Fires 6500 ms after lookupCode arms it, unless removed first by the status-2 reply, by step
     * 5 in parseResult, or by notifyNameFailed; it then reports failure for the pending address if
     * that device is still listed.
     */
    Runnable rWaitingBleName = new Runnable() {
        @Override
        public void run() {
            logger.logf ("LIBHandler:rWaitingBleName" + "[%s]!!!!\n", pendingBleName);
            BleDeviceState bleDev = findDevice(pendingBleName);
            if (bleDev != null){
                notifyNameFailed (bleDev);
            }
        }
    };

    /**
     * Package-private; installs a fresh Logger2 and a main-looper handler that clientHandler uses
     * to reach the main thread, and touches no system service, which initialize does.
     */
    BleClient (BleEventListener eventListener){
        super ();
        logger = new Logger2 ();
        mainHandler = new Handler(Looper.getMainLooper());

        logger.log ("LIBHandler:constructor\n");
        Log.d (TAG, "LIBHandler:constructor");
        callbacks = eventListener;
        devices = new ArrayList ();
        clients = new ArrayList ();
        scannerClients = new ArrayList ();
        autoConnectList = new NamedList ();

    }

    /**
     * Sends a disconnect (message 4, notifications not disabled) per device and reports state 0
     * through onStateChanged, then empties the list; sendMessage only forwards while isBound is
     * true, so when reached from onDisconnected, which clears isBound first, only the client
     * reports take effect.
     */
    private void disconnectAll() {
        for (Iterator<BleDeviceState> iter = devices.iterator(); iter.hasNext(); ) {
            BleDeviceState bleDev = iter.next();
            enableNotifications(bleDev.getAddress(), false);
            notifyClients(4, bleDev.getAddress(), bleDev.getName(), 0);
        }
        devices.clear();
    }

    /**
     * Clears bound state and the device list without telling any listener.
     */
    private void freeResources(){
        logger.log ("LIBHandler:FreeBleResourse\n");
        isBound = false;
        devices.clear ();
    }

    /**
     * Reports a finished step of the name sequence as onWriteResult with a BLENAME_STATES index,
     * then moves status to the next step. Step 0 reports 2, step 1 reports 3, steps 2 and 3 report
     * 7 only when the reply differs from responses[0], step 4 reports 5, and step 5 reports 6 and
     * cancels the timeout. A nonzero retValue means the command for the next step could not be
     * sent, so the whole read fails instead.
     */
    private void parseResult(String bleDeviceName, BleDeviceState bleDev, int curCmd, int retValue, String[] parsedRes) {
        logger.logf ("LIBHandler:ParseResBle" + "[%s] CurCmd=%d retValue=%d\n", bleDeviceName, curCmd, retValue);
        if (retValue == 0) {
            switch (curCmd) {
                case 0:
                    notifyClients(8, bleDeviceName, 2, null);
                    break;
                case 1:
                    notifyClients(8, bleDeviceName, 3, null);
                    break;
                case 2:
                case 3:
                    // Steps 2 and 3 need parsedRes; processData only reaches them with a non-null
                    // parse result, while lookupCode and the stream branch pass null only for
                    // steps 0, 1 and 5.
                    String posRes = parsedRes[1];

                    if (!posRes.equals(BleResponseParser.responses[0])){
                        notifyClients(8, bleDeviceName, 7, parsedRes[1]);
                    }
                    break;
                case 4:
                    notifyClients(8, bleDeviceName, 5, null);
                    break;
                case 5:
                    notifyClients(8, bleDeviceName, 6, null);
                    timeoutWaitingName.removeCallbacks(rWaitingBleName);
                    break;
            }
            // Wraps after the last step: step 4 gives status 5, and step 5 gives (5 + 1) % 6 = 0,
            // which ends the sequence so processData passes data straight through again.
            bleDev.setStatus ((curCmd + 1) % 6); //move to next command in queue

        } else { //retValue != 0
            notifyNameFailed (bleDev);
        }
        logger.logf ("LIBHandler:end__ParseResBle" + "[%s] CurCmd=%d retValue=%d\n", bleDeviceName, curCmd, retValue );
    }

    /**
     * Matches with contains rather than equals, so any address containing the given text
     * qualifies, and only the first match is removed; the loop breaks right after the removal, so
     * the iterator is not advanced after the list changes.
     */
    private void removeDevice (String deviceName){
        for (Iterator<BleDeviceState> iter = devices.iterator (); iter.hasNext(); ) {
            BleDeviceState dev = iter.next ();
            if (dev.getAddress().contains (deviceName)) {
                devices.remove (dev);
                break;
            }
        }
    }

    /**
     * Maps scanner codes to ScanCallback2 methods: 1 device found, 2 scan stopped, 3 scan error, 4
     * raw scan result; other codes are ignored, and the event listener is passed along where the
     * callback takes it.
     */
    private void notifyScanner (int notifyCmd, Object objectData, Object data) {

        for (Iterator<ScanCallback2> iter = scannerClients.iterator(); iter.hasNext(); ) {
            ScanCallback2 cb = iter.next();

            switch (notifyCmd) {

                case 1:
                    // Code 1 needs data to be a boxed Integer RSSI; onDeviceConnected supplies it.
                    cb.onDeviceFound ((BluetoothDevice)objectData, (Integer)data, callbacks);
                    break;
                case 3:
                    cb.onScanError ((String)data);
                    break;
                case 2:
                    cb.onScanStopped ();
                    break;
                case 4:
                    cb.onScanResult ((ScanResult)objectData, callbacks);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Maps client codes to BleCallback methods: 0 read/error, 1 started, 2 ready, 3 disconnected,
     * 4 state change, 5 services, 6 raw data, 7 notification, 8 name-read step, 9 device list, 10
     * command result. The casts require each caller to pass matching types, and unknown codes are
     * ignored.
     */
    private void notifyClients (int notifyCmd, String deviceAddress, Object objectData, Object data) {

        // Logs only when the service's static mode is 2.
        if (BLEService.mode == 2) logger.logf ("LIBHandler:SendCallbackScannerCmdToClient. Clients:%d " + "[%s] CMD:%d\n", clients.size(), deviceAddress, notifyCmd);

        for (Iterator<BleCallback> iter = clients.iterator(); iter.hasNext(); ) {
            BleCallback cb = iter.next();

            switch (notifyCmd) {

                case 0:
                    cb.onCharacteristicRead (deviceAddress, (Integer) objectData, (String) data);
                    break;
                case 1:
                    cb.onStarted ();
                    break;
                case 2:
                    cb.onReady ();
                    break;
                case 3:
                    cb.onDisconnected ();
                    break;
                case 4:
                    cb.onStateChanged (deviceAddress, (String) objectData, (Integer) data);
                    break;
                case 5:
                    cb.onServicesDiscovered (deviceAddress, (ArrayList) objectData);
                    break;
                case 6:
                    cb.onDataReceived (deviceAddress, (String) objectData, (byte[]) data);
                    break;
                case 7:
                    cb.onNotification (deviceAddress, (String)objectData);
                    break;
                case 8:
                    cb.onWriteResult (deviceAddress, (Integer) objectData, (String) data);
                    break;
                case 9:
                    cb.onServicesFound (deviceAddress, (Integer) objectData, (ArrayList) data);
                    break;
                case 10:
                    cb.onCommandResult (deviceAddress, (Integer) objectData, (BleCommandResult) data);
                    break;
            }
        }
    }

    /**
     * Presence in the list by exact address, whatever the device's active flag; most write and
     * read calls use it to return 4 for unknown devices.
     */
    private boolean isDeviceConnected (String address)
    {
        boolean bRet = false;
        Iterator<BleDeviceState> iter = devices.iterator();
        while (iter.hasNext()) {
            BleDeviceState bleDev = iter.next();
            if (bleDev.getAddress().equals(address)) {
                bRet = true;
                break;
            }
        }

        logger.logf ("isDeviceConnected" + "[%s]: %B\n", address, bRet);
        return bRet;
    }

    /**
     * Compares class names against the system's list of running services, with no limit on the
     * list size.
     */
    private boolean isServiceRunning (Context context, Class<?> serviceClass){
        boolean bServiceRunning = false;
        ActivityManager manager = (ActivityManager) context.getSystemService (Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices (Integer.MAX_VALUE)) {
            if (serviceClass.getName ().equals (service.service.getClassName ())) {
                bServiceRunning = true;
            }
        }
        return bServiceRunning;
    }

    /**
     * Stricter than isDeviceConnected: the address must be non-null and 17 characters, and the
     * listed device must also report isActive.
     */
    private boolean hasActiveSession (String mac){
        boolean bMacExist = false;

        if (mac != null && mac.length() == 17) {
            Iterator<BleDeviceState> iter = devices.iterator();
            while (iter.hasNext()) {
                BleDeviceState bleDev = iter.next();
                if (bleDev.getAddress().equals(mac) && bleDev.isActive()) {
                    bMacExist = true;
                    break;
                }
            }
        }
        return bMacExist;
    }

    @Override
    public void onDeviceScanned(ScanResult result) {
        notifyScanner(4, result, null);
    }

    /**
     * False before initialize creates the scanner; otherwise the scanner's own answer for this
     * flag is returned.
     */
    @Override
    public boolean isReady(){

        if (scanner == null) {
            return false;
        } else {
            return scanner.scanWithDefaultTimeout(false);
        }
    }

    /**
     * Same as isReady but asks the scanner with true.
     */
    @Override public boolean isScanning(){
        if (scanner == null) {
            return false;
        } else {
            return scanner.scanWithDefaultTimeout(true);
        }
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device, int RSSI) {
        notifyScanner(1, device, RSSI);
    }

    @Override
    public boolean isScanTimedOut(long duration){
        if (scanner == null) {
            return false;
        } else {
            return scanner.scanFor(true, duration);
        }
    }

    @Override
    public void onCancelled() {
        notifyScanner(2, null, null);
    }

    @Override
    public void onErrorCode(int errorCode, String errMesage) {
        notifyScanner(3, errorCode, errMesage);
    }

    @Override
    public int initialize (Context appContext) {
        int retValue = 0;
        context = appContext;

        logger.log ("LIBHandler:init\n");

        if (adapter == null)
        {
            // Get a reference to the Bluetooth Adapter.
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService (Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                retValue = 2;
            } else {
                adapter = bluetoothManager.getAdapter ();
                if (adapter == null) {
                    retValue = 3;
                }
            }
        }

        if (retValue == 0)
        {
            if (scanner == null) {
                scanner = new AccessReport(adapter, callbacks, this);
            }

            // Binding runs only after adapter and scanner are in place, because service messages
            // may soon call back into scanner-dependent code.
            boolean bRet = bindGattService();
            if (!bRet) {
                retValue = 5;
            }
        }


        if (retValue == 0) {
            logger.logf("LIBHandler.clear():" + "LIBCallbacksList:%d  LIBCallbacksScannerList:%d\n", clients.size(), scannerClients.size());
        }
        return retValue;
    }

    /**
     * Clears any earlier service first; if resetService stopped a running but unbound service, the
     * bind is deferred 250 ms and the returned true reflects only the stop, since the deferred
     * bind result is merely logged. Otherwise the bind runs at once and its result is returned.
     */
    public boolean bindGattService () {

        logger.logf ("LIBHandler:bindgattService(). mIsBound=%b\n", isBound);
        boolean bRet = false;

        bRet = resetService();

        if (bRet) {

            // Give the stopped service time to go away before binding again.
            Handler h = new Handler ();
            h.postDelayed (new Runnable () {
                public void run () {
                    boolean bRet = bindService();
                    logger.logf ("LIBHandler:bindgattService().postDelayed 250mc. bRet=%b\n", bRet);
                }
            }, 250);

        } else {

            bRet = bindService();
        }
        logger.logf ("LIBHandler:bindgattService(). bRet=%b\n", bRet);
        return bRet;
    }

    /**
     * Returns true only when the service was running while this client was not bound, because then
     * the caller must wait for the stop. When bound, unbindAndStopService does the work and false
     * is returned, so the rebind happens immediately; either way freeResources clears local state.
     */
    boolean resetService () {
        boolean bRet = false;
        boolean bBLEServiceRunning = isServiceRunning (context, BLEService.class);
        logger.logf ("++++++++++++++++++ LIBHandler:checkIsMyServiceRunning.bBLEServiceRunning = %B +++++++++++++++++++\n", bBLEServiceRunning);

        if (bBLEServiceRunning || isBound) {
            if (isBound) {
                unbindAndStopService ();
            } else {
                if (bBLEServiceRunning) {
                    Intent gattServiceIntent = new Intent (context, BLEService.class);
                    bRet = context.stopService (gattServiceIntent);
                    logger.logf ("LIBHandler:FreeBleResourse.stopService bRet=%b\n", bRet);
                    // Forced true whatever stopService returned, so bindGattService always waits
                    // before rebinding after a stop request.
                    bRet = true;
                }
            }
            freeResources ();
        }
        return bRet;
    }

    @Override
    public void setScanEnabled(boolean scan){
        logger.logf ("LIBHandler:seScanFilter: %B\n", scan);
        if (scanner != null ) {
            scanner.setScanFilter(scan);
        }
        if (gattService != null)
        {
            gattService.setScannerParams(scan);
        }
    }

    @Override
    public int setTimeout(String address, long timeout) {
        logger.logf ("LIBHandler:setWriteTimeout [%s] %d\n", address, timeout);

        int retValue = 1;

        if (address != null && timeout >= 0) {
            retValue = 0;

            Message connMsg = Message.obtain (null, 13);
            Bundle bundle = new Bundle ();
            bundle.putString ("DeviceAddress", address);
            bundle.putLong ("WriteTimeout", timeout);
            connMsg.setData (bundle);
            sendMessage (connMsg);
        }

        return retValue;
    }

    @Override
    public void addScanCallback(ScanCallback2 scanCallback){
        scannerClients.remove (scanCallback);
    }

    @Override
    public void removeScanCallback(ScanCallback2 scanCallback) {
        logger.logf("LIBHandler:SetCallbacksScanner1. Clients:%d " + "\n", scannerClients.size());

        scannerClients.clear();

        scannerClients.add (scanCallback);
        logger.logf("LIBHandler:SetCallbacksScanner2. Clients:%d " + "\n", scannerClients.size());
    }

    @Override
    public void setLogger(Logger2 externalLogger) {

        logger = externalLogger;
        externalLogger.logf ("\nblelib-infos:\nblelib ver: %s\n\n", "4.75");
        logger.logf ("LIBHandler:Logging: %B (%s)\n", true, externalLogger.getLogPath());

    }

    /**
     * On connect, marks the client bound, takes the service from its LocalBinder, creates a
     * time-based clientId and hands it with clientHandler to the service. It then reports onReady
     * and sends register message 1; a message 1 returning through clientHandler is reported as
     * onStarted.
     */
    ServiceConnection gattServiceConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder){

            logger.log ("LIBHandler:onServiceConnected !!!!\n");

            isBound = true;

            // The cast throws ClassCastException if the binder is not this service's LocalBinder.
            BLEService.LocalBinder binder = (BLEService.LocalBinder) iBinder;
            gattService = binder.getService ();
            if (gattService != null) {
                calendar = Calendar.getInstance ();
                clientId = calendar.getTimeInMillis ();

                logger.logf ("LIBHandler:Set client ID: %d\n", clientId);
                gattService.setClientMessenger (clientHandler, clientId);
                gattService.setLogger (logger);

                logger.log ("LIBHandler. onBleServiceConnected\n");
            } else {
                logger.log ("LIBHandler. BleServiceBinder == null !!!\n");
            }
            notifyClients (2, null, null, null);
            // register this client with the service
            Message reg_msg = Message.obtain (null, 1);
            sendMessage (reg_msg);
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            isBound = false;
            logger.log ("LIBHandler:onServiceDisconnected\n");
            onDisconnected ();
        }
    };

    /**
     * Clears isBound before disconnectAll, so no disconnect messages go out; every listed device
     * is reported as state 0, then each client gets onDisconnected.
     */
    void onDisconnected(){
        logger.log ("LIBHandler:onServiceDisconnected !!!!\n");
        isBound = false;
        disconnectAll ();
        notifyClients (3, null, null, null);
    }

    /**
     * Routes incoming characteristic data. Unknown devices are dropped; with no name read running
     * the data goes straight to clients as onDataReceived. Otherwise stream-characteristic bytes
     * report the device's mode, and text-characteristic bytes carry command replies, which
     * together advance status: 1 needs mode 3, 2 to 4 need parsed replies, and 5 needs mode 1.
     */
    void processData(String deviceAddr, String CharUUID, byte[] dataArr){
        BleDeviceState bleDev;
        int TruMode;
        int TruStatus;
        String inbString;
        int retValue = 0;
        String bleDeviceAddress = deviceAddr;
        String[] parsedRes;

        int count = 0;
        if (dataArr != null) {
            count = dataArr.length;
        }
        bleDev = findDevice (bleDeviceAddress);
        if (bleDev == null) {
            logger.logf("LIBHandler:ProcData. bleDev == null (addr: %s, Len = %d,  Charact: %s)\n", deviceAddr, count, CharUUID);
            return;
        }

        String expectedUUID = "cacc07ff-ffff-4c48-8fae-a9ef71b75e26";
        String streamUUID = "20b9794f-da1a-4d14-8014-a0fb9cefb2f7";

        TruStatus = bleDev.getStatus ();
        // Status 0 is set by lookupCode's start and by notifyNameFailed, and parseResult wraps to
        // it after step 5, so data outside a name read is passed through unparsed.
        if (!bleDev.isActive() || (TruStatus <= 0)){
            notifyClients(6, deviceAddr, CharUUID, dataArr);
            return;
        }

        // The first stream byte is stored for each stream packet received while a name read runs.
        if (streamUUID.equals(CharUUID) && dataArr != null && dataArr.length > 0){
            bleDev.setLastByte(dataArr[0]);
        }

        TruMode = bleDev.getMode ();
        logger.logf ("LIBHandler:ProcData[%s] TruStatus=%d TruMode=%d\n", bleDeviceAddress, TruStatus, TruMode);
        if (TruStatus >= 1 && TruStatus <= 5){ //TruStatus: 0,1,2,3,4,5

            if (streamUUID.equals(CharUUID)){ //stream characteristic
                if (dataArr != null && dataArr.length > 0) {
                    // The first stream byte is the mode the device reports, matching the values
                    // setMode writes: 1 for modeOne, 3 for modeThree.
                    switch (dataArr[0]) {
                        case 1:
                            logger.log("LIBHandler:ProcData.Received STREAM_MODE\n");
                            // Status 5 means step 4 asked for modeOne; seeing it completes step 5,
                            // which reports FINISHED and returns status to 0.
                            if (TruStatus == 5){
                                parseResult(bleDeviceAddress, bleDev, TruStatus, 0, null);
                                bleDev.parser.receivedData = "";
                            } else if (TruStatus == 1){
                                logger.log("LIBHandler:ProcData.Received STREAM_MODE. But we tried to set REMOTE_COMMAND_MODE!!!!\n");
                                notifyNameFailed (bleDev);
                            }
                            break;

                        case 3:
                            logger.log("LIBHandler:ProcData.Received REMOTE_COMMAND_MODE\n");
                            // Mode 3 confirmed at status 1: step 1 sends the response-header
                            // command, and parseResult moves status to 2 or fails if the write
                            // could not be sent.
                            if (TruStatus == 1){
                                retValue = setResponseHeader(bleDeviceAddress, true);
                                parseResult(bleDeviceAddress, bleDev, TruStatus, retValue, null);
                            }
                            break;
                    }
                }
            } else if (expectedUUID.equals(CharUUID)) {
                inbString = new String (dataArr);
                logger.logf("LIBHandler:ProcData. Received string: %s\n", inbString);

                // Text replies are only parsed in mode 3 and are appended until the parser returns
                // a complete result, which clears the buffer; partial replies wait for the next
                // packet.
                if (TruMode == 3)
                {
                    bleDev.parser.receivedData += inbString;

                    parsedRes = bleDev.parser.parse (TruStatus, bleDev.parser.receivedData);
                    if (parsedRes != null) {
                        bleDev.parser.receivedData = "";
                        switch (TruStatus) {
                            // Reply to the response-header command: the timeout is cancelled here,
                            // so later steps are not timed, then the echo command is sent and
                            // status goes to 3.
                            case 2:
                                timeoutWaitingName.removeCallbacks(rWaitingBleName);

                                retValue = setEcho(bleDeviceAddress, true);
                                parseResult(bleDeviceAddress, bleDev, TruStatus, retValue, parsedRes);

                                break;
                            case 3:
                                // Reply to the echo command: the next query string goes to the
                                // command characteristic, and status moves to 4, where its reply
                                // is read.
                                retValue = writeString(bleDeviceAddress, "1cce1ea8-bd34-4813-a00a-c76e028fadcb", "get us v\r\n");
                                parseResult(bleDeviceAddress, bleDev, TruStatus, retValue, parsedRes);
                                break;

                            case 4:
                                // When the reply's second field equals responses[0], its first
                                // field becomes the device name and is reported with code 4;
                                // otherwise the reply is reported with code 7. In both cases
                                // modeOne is requested and status goes to 5.
                                if (parsedRes[1].equals(BleResponseParser.responses[0])){
                                    bleDev.setName(parsedRes[0]);
                                    notifyClients(8, bleDeviceAddress, 4, parsedRes[0]);
                                } else {
                                    notifyClients(8, bleDeviceAddress, 7, parsedRes[1]);
                                }
                                retValue = setMode(bleDeviceAddress, modeOne);

                                parseResult(bleDeviceAddress, bleDev, TruStatus, retValue, parsedRes);
                                break;
                        }
                    }
                } else if (TruMode == 0) {
                    logger.log ("LIBHandler:ProcData.MODE still = 0\n");

                    notifyNameFailed (bleDev);
                }
            }

        } else {

            // Status outside 1 to 5 while active: data is passed through as in the early return
            // above.
            logger.logf("LIBHandler:ProcData[%s] --------\n", bleDeviceAddress);

            notifyClients(6, bleDeviceAddress, CharUUID, dataArr);
        }
    }

    /**
     * Calls the service's handleMessage directly on the caller's thread; while unbound the message
     * is dropped and callers still report success.
     */
    private void sendMessage (Message msg) {
        if (isBound) {
            gattService.handleMessage(msg);
        }
    }

    /**
     * Connect to a TRU.
     *
     * @param address    the device to connect to.
     * @param autoConnect auto. connect?
     * @return 0 if the successful, otherwise error.
     */
    @Override
    public int setEnabled(String address, boolean autoConnect){
        // Returns 1 for a missing or wrong-length address and 6 if the device is already listed;
        // the device is only added later, when message 114 reports state 3.
        logger.logf("LIBHandler:connect to " + "[%s]" + " reconnect=%B" + "\n", address, autoConnect);
        int retValue = 1;

        if (address != null && address.length () == 17) {
            if (isDeviceConnected (address)){
                retValue = 6;
            } else {

                logger.log ("LIBHandler:BLEService.CMD_CONNECT\n");

                retValue = 0;

                Message connMsg = Message.obtain (null, 3);
                Bundle bundle = new Bundle ();
                bundle.putString ("DeviceAddress", address);
                bundle.putBoolean ("autoReconnect", autoConnect);
                connMsg.setData (bundle);
                sendMessage (connMsg);
            }
        }

        return retValue;
    }

    @Override
    public void setCallback(BleCallback bleCallback){
        clients.remove (bleCallback);

        if (BLEService.mode == 2) logger.logf ("LIBHandler:SendCallbackScannerCmdToClient. Clients:%d\n", clients.size());
    }

    @Override
    public void removeCallback(BleCallback bleCallback){
        logger.logf("LIBHandler:SetCallbacks1. Clients:%d " + "\n", clients.size());

        clients.clear();

        clients.add (bleCallback);
        logger.logf("LIBHandler:SetCallbacks2. Clients:%d " + "\n", clients.size());
    }

    @Override
    public void setNotify(String address, boolean autoConnect){
        logger.logf("LIBHandler:setAutoConnect " + "[%s]" + " reconnect=%B" + "\n", address, autoConnect);

        Message connMsg = Message.obtain (null, 12);
        Bundle bundle = new Bundle ();
        bundle.putString ("DeviceAddress", address);
        bundle.putBoolean ("autoReconnect", autoConnect);
        connMsg.setData (bundle);
        sendMessage (connMsg);
    }

    /**
     * Write a string to the TRU device.
     *
     * @param address   the device to write the string to.
     * @param stringUuid string UUID
     * @param data data
     * @return 0 if the successful, otherwise error.
     */
    @Override
    public int writeString (String address, String stringUuid, String data){
        // An empty service key is passed, leaving the service to resolve the characteristic alone.
        return writeStringWithKey(address, "", stringUuid, data);
    }

    @Override
    public int writeStringWithKey(String address, String serviceUuid, String stringUuid, String data){
        // Returns 1 for a bad address or empty characteristic, 4 for a device not in the list,
        // else 0 after posting message 8.
        logger.logf ("LIBHandler:writeDataS " + "[%s]"+ " %s" + "\n", address, data);

        int retValue = 1;

        if (address != null && address.length () == 17 && stringUuid != null && stringUuid.length () >= 1) {
            if (!isDeviceConnected (address)) {
                retValue = 4;
            } else {

                retValue = 0;

                Message connMsg = Message.obtain (null, 8);
                Bundle bundle = new Bundle ();
                bundle.putString ("DeviceAddress", address);
                bundle.putString ("Service", serviceUuid);
                bundle.putString ("Characteristic", stringUuid);
                bundle.putString ("data", data);
                connMsg.setData (bundle);
                sendMessage (connMsg);
            }
        }

        return retValue;
    }


    /**
     * Write data with form of a byte array to the TRU device.
     *
     * @param address   the device to write the string to.
     * @param rawUuid   BLE characteristic UUID
     * @param buffer buffer
     * @return 0 if the successful, otherwise error.
     */
    @Override
    public int writeBytes (final String address, String rawUuid, ByteBuffer buffer){
        // An empty service key is passed, as with writeString.
        return writeBytesWithKey(address, "", rawUuid, buffer);
    }

    @Override
    public int writeBytesWithKey(String address, String serviceUuid, String rawUuid, ByteBuffer buffer){
        // Codes as in writeStringWithKey, using message 9; buffer.array() sends the whole backing
        // array whatever its position and limit, and throws for a buffer with no accessible array.
        logger.logf ("LIBHandler:writeDataB " + "[%s]" + "\n", address);

        int retValue = 1;
        if (address != null && address.length () == 17 && rawUuid != null && rawUuid.length () >= 1) {
            if (!isDeviceConnected (address)) {
                retValue = 4;
            } else {

                retValue = 0;

                Message connMsg = Message.obtain (null, 9);
                Bundle bundle = new Bundle ();
                bundle.putString ("DeviceAddress", address);
                bundle.putString ("Service", serviceUuid);
                bundle.putString ("Characteristic", rawUuid);
                bundle.putByteArray ("data", buffer.array ());
                connMsg.setData (bundle);
                sendMessage (connMsg);
            }
        }

        return retValue;
    }

    /**
     * Send an enable flag for a BLE characteristic of the TRU device.
     *
     * @param address the TRU device.
     * @param stringUuid the BLE characteristic.
     * @param read the flag to send.
     * @return 0 if the successful, otherwise error.
     */
    @Override
    public int readValue (String address, String stringUuid, boolean read){
        // Forwards to sendCommand (message 6) with an empty service key and the flag as bEnable.
        return sendCommand(address, "", stringUuid, read);
    }

    /**
     * Read data from TRU device.
     *
     * @param address the TRU device to read from.
     * @param serviceUuid the BLE service.
     * @param rawUuid the BLE characteristic.
     * @return 0 if the successful, otherwise error.
     */
    public int readValue(String address, String serviceUuid, String rawUuid) {
        // The name lookup only makes the log readable; codes as in the write calls, using message
        // 7, and the value returns through message 107.
        logger.logf ("LIBHandler:readData " + "[%s]" + " from %s" + "\n", address, UuidNames.lookupName (rawUuid, rawUuid));

        int retValue = 1;

        if (address != null && address.length () == 17 && rawUuid != null && rawUuid.length () >= 1) {
            if (!isDeviceConnected (address)) {
                retValue = 4;
            } else {

                retValue = 0;

                Message connMsg = Message.obtain (null, 7);
                Bundle bundle = new Bundle ();
                bundle.putString ("DeviceAddress", address);
                bundle.putString ("Service", serviceUuid);
                bundle.putString ("Characteristic", rawUuid);
                connMsg.setData (bundle);
                sendMessage (connMsg);
            }
        }

        return retValue;
    }

    @Override
    public int readString (String address, String stringUuid){
        // Same read with an empty service key.
        return readValue(address, "", stringUuid);
    }

    /**
     * Disconnect from the TRU device.
     *
     * @param address the TRU device.
     * @return 0 if the successful, otherwise error.
     */
    @Override
    public int enableNotifications(String address, boolean disable) {
        // Sends message 4 for any well-formed address, listed or not; the flag travels as
        // disableTxNotification, and the device leaves the list when the service reports its
        // state.
        logger.logf ("LIBHandler:disconnect from " + "[%s]" + "\n", address);
        int retValue = 1;

        if (address != null && address.length () == 17) {
            retValue = 0;

            Message connMsg = Message.obtain (null, 4);
            Bundle bundle = new Bundle ();
            bundle.putString ("DeviceAddress", address);
            bundle.putBoolean ("disableTxNotification", disable);
            connMsg.setData (bundle);
            sendMessage (connMsg);
        }

        return retValue;
    }

    /**
     * Whether the scanner is currently scanning.
     *
     * @return false if there is no scanner.
     */
    @Override
    public boolean isConnected(){
        // Reports the scanner's scanning state; false before initialize.
        return scanner != null ? scanner.isScanning() : false;
    }

    @Override
    public void close() {
        // Listeners are cleared only after unbindAndStopService, so they still receive the
        // disconnect reports it produces.
        logger.log("LIBHandler:deinit\n");
        unbindAndStopService ();
        clients.clear();
        scannerClients.clear();
    }

    /**
     * While bound, disconnects every device before clearing isBound so those messages still reach
     * the service, then sends unregister message 2, reports disconnection and unbinds. stopService
     * runs in every case, with exceptions only logged.
     */
    void unbindAndStopService () {

        logger.logf ("LIBHandler:Unbind&StopGattService. mIsBound:%B\n", isBound);

        Intent gattServiceIntent = new Intent (context, BLEService.class);

        if (isBound) {
            disconnectAll ();
            sendMessage (Message.obtain (null, 2));
            isBound = false;
            // The device list is already empty, so this only delivers onDisconnected to clients.
            onDisconnected ();
            try {
                if (gattService != null) {
                    gattService.releaseResources();
                    context.unbindService(gattServiceConnection);
                }
            } catch (Exception e) {
                logger.logf("unbindService exception: %s\n", e.getMessage());
            }
        }
        try {
            context.stopService (gattServiceIntent);
        } catch (Exception e) {
            logger.logf("unbindGattService.stopService exception: %s\n", e.getMessage());
        }
    }

    /**
     * Send an enable flag for a BLE characteristic of the TRU device.
     *
     * @param address the TRU device.
     * @param command the BLE service.
     * @param value the BLE characteristic.
     * @param enable the flag to send.
     * @return 0 if the successful, otherwise error.
     */
    @Override
    public int sendCommand(String address, String command, String value, boolean enable) {
        // Codes as in the write calls: 1 for bad input, 4 for an unlisted device, 0 after posting
        // message 6.
        int retValue = 1;

        if (address != null && address.length () == 17 && value != null && value.length () >= 1) {
            if (!isDeviceConnected (address)) {
                retValue = 4;
            } else {

                retValue = 0;

                Message connMsg = Message.obtain (null, 6);
                Bundle bundle = new Bundle ();
                bundle.putString ("DeviceAddress", address);
                bundle.putString ("Service", command);
                bundle.putString ("Characteristic", value);
                bundle.putBoolean ("bEnable", enable);
                connMsg.setData (bundle);
                sendMessage (connMsg);
            }
        }

        return retValue;
    }


    /**
     * Find device by MAC.
     *
     * @param mac MAC of the device to be found.
     * @return if the device exist, it will return object, otherwise null.
     */
    BleDeviceState findDevice(String mac) {
        // Returns the first exact address match, or null; a null mac never matches.
        BleDeviceState bleDev = null;
        Iterator<BleDeviceState> iter = devices.iterator();
        while (iter.hasNext()) {
            BleDeviceState dev = iter.next();
            if (dev.getAddress().equals(mac)) {
                bleDev = dev;
                break;
            }
        }
        return bleDev;
    }

    /**
     * Get the TRU's BLE name.
     *
     * @param mac   the TRU to get the name from.
     * @return 0 if the successful, otherwise error.
     */
    @Override
    public int lookupCode (String mac){
        // Starts the name read: reports START (code 1), clears the reply buffer and sets status 0.
        // Outside modeThree it clears the name and requests modeThree as step 0, so status becomes
        // 1; already in modeThree it sends the header command as step 1, so status becomes 2. It
        // returns 1 for a bad address, 4 if unlisted, 11 if inactive, and otherwise the command
        // result.
        logger.logf ("LIBHandler:getTruBleName[%s]\n", mac);

        int retValue = 1;

        if (mac != null && mac.length() == 17) {
            BleDeviceState bleDev = findDevice (mac);
            if (bleDev != null) {
                if (bleDev.isActive()) {
                    bleDev.parser.receivedData = ""; //clear responses
                    notifyClients(8, mac, 1, null);

                    bleDev.setStatus(0);

                    int curMode = bleDev.getMode();
                    logger.logf("LIBHandler:Current TruMode: %d\n", curMode);

                    if (curMode != modeThree){
                        bleDev.setName("");//clear

                        retValue = setMode (mac, modeThree);

                        parseResult(mac, bleDev, 0, retValue, null);

                    } else if (curMode == modeThree){
                        retValue = setResponseHeader(mac, true);

                        parseResult(mac, bleDev, 1, retValue, null);
                    }

                    if (retValue == 0) {
                        logger.logf("LIBHandler:postDelayed(rWaitingBleName, 6500) " + "[%s]" + "\n", mac);
                        pendingBleName = mac;
                        // Removing first leaves at most one pending timeout, for the latest
                        // address.
                        timeoutWaitingName.removeCallbacks(rWaitingBleName);
                        timeoutWaitingName.postDelayed(rWaitingBleName, 6500);
                    }
                } else {
                    retValue = 11;
                }
            } else {
                retValue = 4;
            }
        }
        return retValue;
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed, and startService also starts it, so it
     * outlives an unbind until stopService. A SecurityException leaves the result false, and
     * startService exceptions are only logged.
     */
    boolean bindService (){
        boolean bRet = false;
        Intent gattServiceIntent = new Intent (context, BLEService.class);
        try {
            bRet = context.bindService (gattServiceIntent, gattServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            logger.logf ("LIBHandler:bindgattService. SecurityException: %s\n", e.getMessage ());
        }
        try {
            context.startService(gattServiceIntent);
        } catch (Exception e) {
            logger.logf("LIBHandler:startService. Exception: %s\n", e.getMessage ());
        }

        return bRet;

    }

    /**
     * Writes the mode as one byte to the stream characteristic, so modeThree sends a single 0x03.
     * writeBytes' own code is not checked, so 0 means only that the device was listed; 1 is a bad
     * address and 4 an unlisted device.
     */
    public int setMode (String mac, int mode){
        int retValue = 1;

        if (mac != null && mac.length () == 17) {
            if (isDeviceConnected (mac)) {

                ByteBuffer buffer = ByteBuffer.wrap(new byte[1]);
                buffer.put((byte) mode);

                writeBytes(mac, "20b9794f-da1a-4d14-8014-a0fb9cefb2f7", buffer);

                retValue = 0;
            } else {
                retValue = 4;
            }
        }
        return retValue;
    }

    @Override
    public int lookupIndex (String mac) {
        int retValue = 1;
        if (mac != null && mac.length () == 17) {
            if (isDeviceConnected (mac)) {
                readString (mac, "20b9794f-da1a-4d14-8014-a0fb9cefb2f7");
                retValue = 0;
            } else {
                retValue = 4;
            }
        }
        return retValue;
    }

    /**
     * The command text comes from BleCommandBuilder, and the writeString code is returned, so 4
     * can also come from there.
     */
    public int setEcho (String mac, boolean bTurnOff){
        String requestString;
        int retValue = 1;
        String cmdTxUUID = "1cce1ea8-bd34-4813-a00a-c76e028fadcb";

        if (mac != null && mac.length () == 17) {
            if (isDeviceConnected (mac)) {
                logger.logf("LIBHandler:setEcho" + "[%s]" + " = %B" + "\n", mac, bTurnOff);
                requestString = BleCommandBuilder.echoCommand(bTurnOff);
                retValue = writeString(mac, cmdTxUUID, requestString);

            } else {
                retValue = 4;
            }
        }
        return retValue;
    }

    /**
     * Also requires an active session, returning 11 when the listed device is inactive, the same
     * code lookupCode uses.
     */
    public int setResponseHeader (String mac, boolean bTurnOff){
        String requestString;
        int retValue = 1;
        String cmdTxUUID = "1cce1ea8-bd34-4813-a00a-c76e028fadcb";
        if (mac != null && mac.length () == 17) {
            if (isDeviceConnected (mac)) {
                if (hasActiveSession (mac)){
                    logger.logf("LIBHandler:setResponseHeader" + "[%s]" + " = %B" + "\n", mac, bTurnOff);
                    requestString = BleCommandBuilder.responseHeaderCommand(bTurnOff);
                    retValue = writeString(mac, cmdTxUUID, requestString);
                } else {
                    retValue = 11;
                }
            } else {
                retValue = 4;
            }
        }
        return retValue;
    }

    @Override
    public void setAutoConnect(String mac, boolean bActive){

        NamedItem itemAdr = (NamedItem) autoConnectList.findByName (mac);
        if (itemAdr != null) {
            itemAdr.enabled = bActive;
        } else {
            itemAdr = new NamedItem(mac, bActive);
        }
        autoConnectList.add(itemAdr);
    }


    /**
     * True only for an active device at status 1 to 3, which message 109 uses to hold back write
     * notifications; at status 4 and 5 they reach clients again.
     */
    boolean isReadingName (String mac)
    {
        boolean bRet = false;

        BleDeviceState bleDev = findDevice(mac);
        if (bleDev == null) {
            return false;
        }
        if (bleDev.isActive()) {
            int status = bleDev.getStatus ();
            if ((status >= 1) && (status <= 3)){
                bRet = true;
            }
        }

        logger.logf ("LIBHandler:isReadingBLEname " + "[%s]: %s" + "\n", mac, bRet ? "TRUE" : "FALSE");

        return bRet;

    }

    /**
     * Resets status to 0 so processData passes data through again, cancels the timeout, and
     * reports FAILED (0) followed by FINISHED (6) so clients always see the sequence end.
     */
    void notifyNameFailed(BleDeviceState bleDev){
        if (bleDev != null)
        {
            String deviceAddress = bleDev.getAddress();
            logger.logf ("LIBHandler:BleNameFailed " + "[%s]" + " \n", deviceAddress);
            bleDev.setStatus (0); //Cancel getting name
            notifyClients(8, deviceAddress, 0, null);

            timeoutWaitingName.removeCallbacks(rWaitingBleName);

            notifyClients(8, deviceAddress, 6, null);
        }
    }

    // List of Supported BleNameStates
    public static final String[] BLENAME_STATES = {
            "BLENAME_FAILED",
            "BLENAME_START",
            "BLENAME_READ_NAME",
            "BLENAME_SEND_CMD",
            "BLENAME_RECEIVED",
            "BLENAME_SEND_STREAM",
            "BLENAME_FINISHED",
            "BLENAME_BAD_RESULT",

    };

    /**
     * Turns the codes sent through onWriteResult into names: 6 gives "BLENAME_FINISHED", while -1
     * or 8 (the array holds indices 0 to 7) give "INVALID_STATE".
     */
    public static String stateName(int state) {
    	if ( (state < 0) || (state >= BLENAME_STATES.length) ) {
    		return "INVALID_STATE";
    	}
    	return BLENAME_STATES [state];
    }

    /**
     * Given to the service as its messenger; handleMessage runs on whatever thread the service
     * uses, and dispatchMessage runs on the main thread.
     */
    MessageHandler clientHandler = new MessageHandler () {

        // Handles service events by msg.what; Status, the address, the "info" text and the data
        // come pre-read from the bundle, and the Message is recycled after handling.
        private void dispatchMessage (Message msg, int Status, String deviceAddress, String errorMessage, byte[] receivedData, Bundle msgData) {

            switch (msg.what) {
                case 106: {
                    logger.log ("LIBHandler:STATE_SERVICES_DISCOVERED\n");
                    break;
                }

                case 1: {
                    logger.log ("LIBHandler:MSG_REGISTER_CLIENT\n");
                    notifyClients (1, null, null, null);
                    break;
                }

                case 2:{
                    logger.log ("LIBHandler:MSG_UNREGISTER_CLIENT\n");
                    break;
                }

                case 11: {
                    logger.log ("LIBHandler:MSG_STOP_SERVICE\n");
                    // The service is stopping: devices are reported disconnected and the client is
                    // marked unbound.
                    onDisconnected ();
                    isBound = false;
                    break;
                }

                case 111: {
                    logger.log ("LIBHandler:MSG_ON_READ_CHARACTERISTICS\n");

                    if (msgData != null) {
                        ArrayList<String> characteristics = (ArrayList<String>)msgData.getSerializable ("CharacteristicsList");

                        // A missing or empty list counts as a failed discovery: clients get error
                        // 9 through onCharacteristicRead and the device is disconnected.
                        if ((characteristics != null) && (characteristics.size () != 0)) {
                            BleDeviceState bleDev = findDevice (deviceAddress);
                            if (bleDev != null) {
                                bleDev.setCharacteristics (characteristics);
                            }

                            notifyClients (5, deviceAddress, characteristics, null);
                        } else {
                            logger.log ("LIBHandler:Couldn't read characteristics\n");
                            notifyClients(0, deviceAddress, 9, "Couldn't read characteristics");
                            enableNotifications(deviceAddress, false);
                        }
                    }
                    break;
                }

                case 110: {
                    logger.log ("LIBHandler:MSG_ACTION_DATA_DESCRIPTION_WRITE\n");
                    break;
                }

                case 109: {
                    logger.log ("LIBHandler:MSG_ACTION_GATT_CHARACTERISTIC_WRITE\n");

                    // Write confirmations are hidden from clients while a name read is at status 1
                    // to 3, because those writes belong to the sequence.
                    if (!isReadingName(deviceAddress)){

                        notifyClients(7, deviceAddress, errorMessage, null);
                    }
                    break;
                }

                case 103:
                    logger.logf ("LIBHandler:MSG_ACTION_GATT_ERROR: %d\n", Status);
                    // The device leaves the list before clients hear of the error (code 8), so
                    // later calls for it return 4.
                    removeDevice (deviceAddress);
                    notifyClients (0, deviceAddress, 8, errorMessage);
                    break;

                case 112: {
                    logger.log ("LIBHandler:MSG_CONNECTION_ERROR\n");
                    notifyClients (0, deviceAddress, 9, errorMessage);
                    break;
                }

                case 107: {
                    logger.log ("LIBHandler:MSG_ACTION_DATA_AVAILABLE_READ\n");
                    // For data messages the "info" text carries the characteristic UUID that
                    // processData compares.
                    processData (deviceAddress, errorMessage, receivedData);
                    break;
                }

                case 108: {
                    processData (deviceAddress, errorMessage, receivedData);
                    break;
                }

                case 114: {
                    boolean notify = true;
                    BleDeviceState bleDev = null;

                    logger.logf ("LIBHandler:MSG_ACTION_STATE Status:%d\n", Status);

                    // With no client registered, state changes are ignored completely, the device
                    // list included.
                    if (clients.size() > 0) {
                        bleDev = findDevice (deviceAddress);

                        switch (Status) {
                            // State 4 for an unlisted device is logged and not forwarded, so
                            // clients do not see a loss for a device they never saw connect.
                            case 4: {
                                if (bleDev == null) {
                                    logger.log ("--- LIBHandler:STATE_CONNECTION_LOST when device not connected\n");
                                    notify = false;
                                }
                                removeDevice (deviceAddress);
                                break;
                            }
                            case 0:
                            case 1: {
                                removeDevice (deviceAddress);
                                break;
                            }
                            case 3: {
                                // State 3 adds the device, with the "info" text as its second
                                // argument; it starts with no name read running.
                                bleDev = new BleDeviceState(deviceAddress, errorMessage);
                                devices.add (bleDev);
                                bleDev.setState (Status);
                                break;
                            }
                        }

                        if (notify) {
                            notifyClients (4, deviceAddress, errorMessage, Status);
                        }
                    }
                    break;
                }

                case 115: {
                    if (msgData != null) {
                        ArrayList ListAvailableDevices;
                        // The count key is used as it stands and only logged; the device list goes
                        // to clients as onServicesFound.
                        int count_devices = msgData.getInt ("cound_device", 0);

                        logger.logf ("LIBHandler:MSG_NOTIFICATION_OF_CONNECT. status=%d cound_device=%d\n", Status, count_devices);

                        ListAvailableDevices = (ArrayList)msgData.getSerializable ("devices");
                        notifyClients (9, deviceAddress, Status, ListAvailableDevices);
                    }

                    break;
                }
                case 113: {
                    String address = msgData.getString ("address");
                    // cmd_type is an ordinal into BleOperation.values(), so a value beyond its
                    // range throws ArrayIndexOutOfBoundsException.
                    BleOperation oper = BleOperation.values()[msgData.getInt("cmd_type")];
                    int status = msgData.getInt("status");
                    String strError = msgData.getString ("error_message");
                    String service = msgData.getString ("service");
                    String characteristic = msgData.getString ("characteristic");
                    String str_data = msgData.getString ("data_str");
                    boolean bool_data = msgData.getBoolean ("data_bool");
                    ByteBuffer data = null;
                    byte[] byte_data = msgData.getByteArray ("data_bytes");
                    if (byte_data != null) {
                        data = ByteBuffer.wrap(byte_data);
                    }

                    BleCommandResult cmdRes = new BleCommandResult(address, oper,service, characteristic, str_data);
                    cmdRes.setError(strError);
                    cmdRes.setStatus(status);
                    cmdRes.setData(data);

                    logger.logf ("LIBHandler:MSG_RESULT_OF_COMMAND:\n" + "[%s]" + " type:%d status:%d\n", address, oper.ordinal(), status);

                    // The result object carries the bundle's "address", while the listener address
                    // is the deviceAddress read by handleMessage from the same key.
                    notifyClients (10, deviceAddress, Status, cmdRes);
                    break;
                }
            }

            // Returns the Message to the pool once handled; handleMessage does not recycle it,
            // because the posted lambda still reads it later.
            msg.recycle ();
        }

        @Override
        public void handleMessage (Message msg) {
            logger.logf ("LIBHandler:BleCmdProcData" +". Msg=%d\n", msg.what);

            Bundle bundle = msg.getData ();
            final String deviceAddress = bundle.getString ("address");
            final int Status = bundle.getInt ("status");
            final String errorMessage = bundle.getString ("info");
            final byte[] receivedData = bundle.getByteArray("data");
            final long id = bundle.getLong ("id", 0);


            if (id != clientId) {
                logger.logf ("LIBHandler:Wrong ID: our id=%d, recieved id=%d\n", clientId, id);
            } else {
                // Reposting makes dispatchMessage, the device list changes and every listener
                // callback run on the main thread, whatever thread the service calls from.
                mainHandler.post (() -> dispatchMessage (msg, Status, deviceAddress, errorMessage, receivedData, bundle));
            }
        }
    };
}
