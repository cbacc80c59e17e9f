/*
 * Runs a bound Android service that queues Bluetooth LE operations per device address and reports
 * their results and link events back to one client. A client gets the service through LocalBinder,
 * installs a MessageHandler with setClientMessenger, then passes command Messages to
 * handleMessage. handleMessage adds entries to a BleCommandQueue and starts them with
 * triggerNextCommand. BLEConnection callbacks arrive in broadcastAction, which advances the queue
 * with processNextCommand when the device has no pending operation and forwards the event to the
 * client. deviceList, deviceNames and commandQueue are created together in initialize during
 * onCreate and are shared by every path, and every outgoing message passes through
 * sendMessageToClient, which stamps it with the client id.
 */
package com.garrobex.blelib;

import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import app.ble2.BleOperation;
import app.ble2.BleStrings;
import app.ble2.NamedList;
import app.ble2.DeviceNamePair;
import app.ble2.MessageHandler;
import app.ble2.BleScanCallback;
import app.ble2.UuidNames;
import logging.Logger2;

/**
 * Serves as both listener arguments of every BLEConnection that connectDevice creates, and as the
 * last argument to AccessReport; of the scan callbacks only onDeviceConnected does any work here.
 */
public class BLEService extends Service implements BLEConnection.ConnectionListener, BleScanCallback {
    private final static String logTag = BLEService.class.getSimpleName();
    /**
     * Static, so setLogger and the MSG_LOGGING command change the logger used by every instance
     * and by the adapter state receiver.
     */
    static public Logger2 logger = new Logger2();
    private BluetoothAdapter bluetoothAdapter;
    public static int mode = 1;
    // Commands from the client
    private final static int MSG_CLIENT_REGISTER = 1;
    private final static int MSG_CLIENT_UNREGISTER = 2;
    private final static int MSG_CONNECT = 3;
    private final static int MSG_DISCONNECT = 4;
    private final static int MSG_SET_NOTIFY = 6;
    private final static int MSG_READ_CHARACTERISTIC = 7;
    private final static int MSG_WRITE_DATA_STRING = 8;
    private final static int MSG_WRITE_DATA_BINARY = 9;
    private final static int MSG_LOGGING = 10;
    private final static int MSG_STOP_SERVICE = 11;
    private final static int MSG_AUTO_RECONNECTION = 12;
    private final static int MSG_WRITE_TIMEOUT = 13;
    // Messages to the client
    private final static int MSG_ACTION_GATT_ERROR = 103;  
    private final static int MSG_ACTION_GATT_SERVICES_DISCOVERED = 106;
    private final static int MSG_ACTION_DATA_AVAILABLE_READ = 107;
    private final static int MSG_ACTION_DATA_AVAILABLE_CHANGED = 108;
    private final static int MSG_ACTION_GATT_CHARACTERISTIC_WRITE = 109;
    private final static int MSG_ACTION_DATA_DESCRIPTION_WRITE = 110;
    private final static int MSG_ACTION_GATT_DATA = 111;
    private final static int MSG_ACTION_DATA = 113;
    private final static int MSG_ACTION_GATT_STATE = 114;
    private final static int MSG_INFORMATION = 115;
    // States (used in notifications and messages)
    private final static int STATE_ONLINE = 0; // for Notification
    private final static int STATE_OFFLINE = 1; // for Notification
    private final static int STATE_CONNECTED = 2;
    private final static int STATE_DISCONNECTED = 3;
    private final static int STATE_CONNECTION_FAILED = 4;
    private final static int STATE_CONNECTION_LOST = 5;
    private final static int STATE_GATT_ERROR = 6;
    private final static int STATE_STOP_SERVICE = -1;
    private static final String KEY_BLE_ADDRESS = "address";
    private static final String KEY_BLE_STATUS = "status";
    /**
     * Indexed directly by msg.what in handleMessage, so it needs an entry for every command code
     * from 0 to 13; index 5 has a name but no case in the switch.
     */
    static final String[] commandNames = {"0", "CMD_REGISTER_CLIENT", "CMD_UNREGISTER_CLIENT", "CMD_CONNECT",
            "CMD_DISCONNECT", "CMD_CHATACTERISTICS_LIST", "CMD_SET_NOTIFY", "CMD_READ_CHARACTERISTIC", "CMD_WRITE_DATA_STRING",
            "CMD_WRITE_DATA_BINARY", "CMD_LOGGING", "CMD_STOP_SERVICE", "CMD_AUTO_RECONNECT", "CMD_WRITE_TIMEOUT"};
    /**
     * Outgoing messages are delivered by calling its handleMessage directly; while it is null they
     * are recycled instead.
     */
    MessageHandler clientMessenger; // messenger for sending messages to the client.
    /**
     * Created in initialize and set to null by closeConnections, which is why each user checks it
     * for null first.
     */
    DeviceList deviceList = null;
    /**
     * Created once in initialize when an adapter exists; stopReconnectTimer uses it to stop an
     * active scan.
     */
    AccessReport scannerController = null;
    TimerTask reconnectTask;
    Timer reconnectTimer = null;
    final Handler handler = new Handler();
    /**
     * Written into every outgoing bundle under the key "id" by sendMessageToClient.
     */
    long clientId = 0;
    /**
     * Maps device address to device name. connectDevice adds keys and MSG_DISCONNECT removes them,
     * and showNotification and findAndTryToConnect walk these keys rather than deviceList.
     */
    HashMap deviceNames;
    /**
     * Built over deviceList; connectDevice and handleMessage feed it, and the connection callbacks
     * advance it.
     */
    BleCommandQueue commandQueue;
    NotificationManager notificationManager;
    // Notification ID
    private static final int NOTIFICATION_ID = 1234;
    BleEventListener gattHelper;
    LocalBinder binder = new LocalBinder();
    /**
     * Holds the replyTo Messengers of registered clients. Registration clears the list first, so
     * it keeps at most one entry, while replies still go through clientMessenger.
     */
    ArrayList clients = new ArrayList();
    private void updateState() {
    }

    /**
     * Cancels any notification with NOTIFICATION_ID, then builds a summary of the connected
     * devices and sends it to the client as MSG_INFORMATION; no new notification is posted here.
     * For STATE_STOP_SERVICE it returns right after the cancel and sends nothing.
     */
    public void showNotification(int status, String address) {
	    if (notificationManager != null) {
		    try {
			    notificationManager.cancel(NOTIFICATION_ID);
		    }
		    catch (Exception e) {}
	    }
        if (status == STATE_STOP_SERVICE) {
            logger.log(String.format("BLEService:showNotification stopSelf\n"));
            return;
        }
        Context context = getApplicationContext();
        String msgState = "";
        // msgState only feeds the log line below.
        switch (status) {
            case STATE_CONNECTED:
                msgState = "sioBLE: connected device";
                break;
            case STATE_CONNECTION_FAILED:
                msgState = "sioBLE: connection failed";
                break;
            case STATE_CONNECTION_LOST:
                msgState = "sioBLE: connection lost";
                break;
            case STATE_DISCONNECTED:
                msgState = "sioBLE: disconnected device";
                break;
            case STATE_GATT_ERROR:
                msgState = "sioBLE: gatt_error";
                break;
            case STATE_OFFLINE:
                msgState = "sioBLE stopped!";
                break;
            case STATE_ONLINE:
                msgState = "sioBLE started!";
                break;
            case STATE_STOP_SERVICE:
                msgState = "sioBLE: stopSelf service";
                break;
        }
        String devices = "";
        int connectedCount = 0;
        ArrayList logEntryList = new ArrayList();
        // Walks the deviceNames keys, so a connection whose address was removed from deviceNames
        // is never counted even if it is still in deviceList.
        Iterator it = deviceNames.keySet().iterator();
        while (it.hasNext())
        {
            String addr = (String)it.next();
            String s="";
            if (deviceList!=null) {
                BLEConnection conn = deviceList.find(addr);
                if  (conn != null) {
                    int n=conn.getState();
                    // Only connections whose getState() returns 3 are counted and listed.
                    if (n == 3) {
                        connectedCount++;
                        String name=conn.getDeviceName();
                        logEntryList.add(new DeviceNamePair(addr, name));
                        // The size is checked after the add, so a newline goes before every entry
                        // but the first: two devices give "[A] nameA\n[B] nameB".
                        if (logEntryList.size()>1) devices+="\n";
                        s=String.format("[%s] %s", addr, name);
                        devices+=s;
                    }
                }
            }
        }
        String nDevices="";
        if (context != null) {
	        try {
		        nDevices = String.format("%d %s", connectedCount, context.getString(getResourceIdByName("com.garrobex.blelib", "string", "devices_connected")));
	        }
	        catch(Exception e){}
        }
        int numberOfDevice = connectedCount;
        String notificaionText = "";
        if (context!=null) {
	        try {
		        // The text comes from string resources found by reflection. If a lookup returns 0,
		        // getString throws and the catch leaves the text empty. With 2 devices the text is
		        // "sioBLE: 2 " followed by the connected_devices string.
		        if (numberOfDevice == 0) {
			        notificaionText = "sioBLE: " + context.getString(getResourceIdByName("com.garrobex.blelib", "string", "no_connected_devices"));
		        } else if (numberOfDevice == 1) notificaionText = "sioBLE: " + context.getString(getResourceIdByName("com.garrobex.blelib", "string", "one_connected_device"));
		        else if (numberOfDevice > 1) notificaionText = String.format("sioBLE: %d %s", numberOfDevice, context.getString(getResourceIdByName("com.garrobex.blelib", "string", "connected_devices")));
	        }
	        catch (Exception e) {}
        }
        else {
            // Without a context the same three cases use fixed English text.
            if (numberOfDevice == 0) {
                notificaionText = "sioBLE: no connected device";
            } else if (numberOfDevice == 1) {
                notificaionText = "sioBLE: 1 connected device";
            } else if (numberOfDevice > 1) {
                notificaionText = String.format("sioBLE: %d connected devices", numberOfDevice);
            }
        }
        logger.log(String.format("BLEService.showNotification:%s (%s)\n%s\n", msgState, notificaionText, devices));
        Message msg = Message.obtain(null, BLEService.MSG_INFORMATION);
	    Bundle bundle = new Bundle();
	    // Receivers read this message under the keys address, status, cound_device (the count) and
	    // devices (a list of DeviceNamePair).
	    bundle.putString(KEY_BLE_ADDRESS, address);
	    bundle.putInt(KEY_BLE_STATUS, status);
	    bundle.putInt("cound_device" , numberOfDevice);
	    bundle.putSerializable("devices", logEntryList);
	    msg.setData(bundle);
	    sendMessageToClient(msg);
    }

    /**
     * Cancels the reconnect task and timer if they exist, and turns off an active scan by passing
     * false to scanWithDefaultTimeout. Called from deinitialize, when the adapter turns off, and
     * from findAndTryToConnect when no devices are known.
     */
    public void stopReconnectTimer() {
        logger.log("BLEService:Reconnect stopTaskTimerMode\n");
        if (reconnectTask != null) {
            reconnectTask.cancel();
            reconnectTask = null;
        }
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        if (scannerController != null)
            if (scannerController.isScanning()) scannerController.scanWithDefaultTimeout(false);
    }

    /**
     * Reconnects at most one device per call: the first address in deviceNames whose connection
     * exists, has auto-reconnect on, has no open GATT and whose state is not 3. The argument is
     * only logged.
     */
    private void findAndTryToConnect(String addr_data) {
        int size = deviceNames.size();
        logger.logf("BLEService:FindAndTryToConnect.[size devices = %d] addr:%s\n", size, addr_data);
        if (deviceList != null) {
            for (Iterator<String> iterator = deviceNames.keySet().iterator(); iterator.hasNext(); ) {
                String addr = iterator.next();
                BLEConnection conn = deviceList.find(addr);
                if (conn == null) continue;
                if (!conn.isAutoReconnect()) continue;
                if (conn.isGattOpen()) continue;
                if (conn.getState() != 3) {
                    logger.logf("BLEService:reconnect. addr:%s\n", conn.getDeviceAddress());
                    conn.reconnect();
                    // Returning here skips the empty check below, so reconnect and scanning stay
                    // as they are while this reconnect runs.
                    return;
                }
            }
        }
        // Reconnect and scanning stop only when deviceNames is empty; if devices are known but
        // none qualifies, nothing changes.
        if (size < 1) stopReconnectTimer();
    }

    private void sendMessageToClient(Message msg) {
	    // Message.getData creates an empty bundle when none was set, so even a bare message such
	    // as the register acknowledgement carries the id.
	    msg.getData().putLong("id", clientId);
        if (clientMessenger != null) {
            // A direct call, so the client code runs synchronously on the thread that produced the
            // event.
            clientMessenger.handleMessage(msg);
        }
        else {
            logger.log("BLEService:SendMessToClient.msg.recycle()\n");
            msg.recycle();
        }
    }

    /**
     * Maps a connection action string to a client message code and sends address, action, info,
     * status and data in one bundle. Only seven actions have a code; the connected, disconnected,
     * fail, lost and connecting actions are logged as msg == null and are not sent.
     */
    private void sendMessageToLibHandler(String addr, String action, String info, int status, byte[] data) {
        Message msg = null;
        if ("com.garrobex.bluetooth.le.ACTION_GATT_ERROR".equals(action)) {
	        msg = Message.obtain(null, BLEService.MSG_ACTION_GATT_ERROR);
        } else if ("com.garrobex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
		    msg = Message.obtain(null, BLEService.MSG_ACTION_GATT_SERVICES_DISCOVERED);
        } else if ("com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_READ".equals(action)) {
	        msg = Message.obtain(null, BLEService.MSG_ACTION_DATA_AVAILABLE_READ);
        } else if ("com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_CHANGED".equals(action)) {
	        msg =  Message.obtain(null, BLEService.MSG_ACTION_DATA_AVAILABLE_CHANGED);
        } else if ("com.garrobex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE".equals(action)) {
	        msg =  Message.obtain(null, BLEService.MSG_ACTION_GATT_CHARACTERISTIC_WRITE);
        } else if ("com.garrobex.le.ACTION_DATA_DESCRIPTION_WRITE".equals(action)) {
	        msg =  Message.obtain(null, BLEService.MSG_ACTION_DATA_DESCRIPTION_WRITE);
        } else if ("com.garrobex.ACTION_GATT_STATE".equals(action)) {
	        msg =  Message.obtain(null, BLEService.MSG_ACTION_GATT_STATE);
        }
        if (null != msg) {
	        Bundle bundle = new Bundle();
	        bundle.putString(KEY_BLE_ADDRESS, addr);
	        bundle.putString("action", action);
	        bundle.putString("info", info);
	        bundle.putInt(KEY_BLE_STATUS,  status);
	        bundle.putByteArray("data", data);
	        msg.setData(bundle);
            sendMessageToClient(msg);
        }
        else {
	        logger.log("BLEService:SendMessageToLibHandlerFromConnection: msg == null\n");
        }
    }
    
    @Override
    public void broadcastAction(String addr, String action, String info, int status, byte[] data) {
        logger.logf("BLEService.OnBLEData:[%s] Action:%s:  %s\n", addr, action, info);
        if ("com.garrobex.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            logger.log("BLEService:ACTION_GATT_CONNECTED\n");
            // Advances the queue now that the link is up, so commands queued while connecting can
            // start.
            processNextCommand();
            updateState();
            showNotification(STATE_CONNECTED, addr);
        } 
        else if ("com.garrobex.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action) ||
        		"com.garrobex.bluetooth.le.ACTION_GATT_ERROR".equals(action) ||
                "com.garrobex.bluetooth.le.ACTION_GATT_FAIL".equals(action) ||
                "com.garrobex.bluetooth.le.ACTION_GATT_LOST".equals(action)) {
            // Commands queued for this address are dropped before the queue is advanced, so
            // operations meant for the lost link are not started by processNextCommand below.
            commandQueue.clearCommands(addr);
            updateState();
            if ("com.garrobex.bluetooth.le.ACTION_GATT_LOST".equals(action)) {
                logger.log("BLEService:ACTION_GATT_LOST\n");
                showNotification(STATE_CONNECTION_LOST, addr);
            }
            else if ("com.garrobex.bluetooth.le.ACTION_GATT_FAIL".equals(action)) {
                logger.log("BLEService:ACTION_GATT_FAIL\n");
                showNotification(STATE_CONNECTION_FAILED, addr);
            }
            else
            if ("com.garrobex.bluetooth.le.ACTION_GATT_ERROR".equals(action)) {
                logger.log("BLEService:ACTION_GATT_ERROR\n");
                showNotification(STATE_GATT_ERROR, addr);
            }
            else {
                logger.log("BLEService:ACTION_GATT_DISCONNECTED\n");
                showNotification(STATE_DISCONNECTED, addr);
            }
            processNextCommand();
        }
        else if ("com.garrobex.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
            logger.log("BLEService:ACTION_GATT_CONNECTING\n");
        }
        else if ("com.garrobex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            logger.log("BLEService:ACTION_GATT_SERVICES_DISCOVERED\n");
            ArrayList servicesList=null;
            if (deviceList != null) {
	            BLEConnection conn = deviceList.find(addr);
	            if (conn!=null) {
		            BluetoothGatt g = conn.getGatt();
		            // The service list is collected from the GATT before refreshDeviceCache runs
		            // on that same GATT.
		            servicesList = conn.collectServices(g);
		            // Refresh gatt cache
		            BLEConnection.refreshDeviceCache(g);
		            if (servicesList!=null) {
			            logger.logf("BLEService:getServices : %d\n", servicesList.size());
		            } else logger.log("BLEService:getServices : NULL\n");
	            }
            }
            // Sent even when no connection was found, with a null list. The call at the end of
            // this method then sends MSG_ACTION_GATT_SERVICES_DISCOVERED as well, so the client
            // gets two messages for this action.
            Message msg = Message.obtain(null, MSG_ACTION_GATT_DATA);
            Bundle bundle = new Bundle();
            bundle.putString(KEY_BLE_ADDRESS + "", addr);
            bundle.putSerializable("CharacteristicsList", servicesList);
            msg.setData(bundle);
            sendMessageToClient(msg);
        }
        else if ("com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_READ".equals(action)) {
            logger.log("BLEService:DATA_AVAILABLE_READ\n");
            // The queue advances only when this connection has no pending operations; otherwise a
            // later completion or onWaitTimeout advances it.
            if (!isOperationWaiting(addr)) processNextCommand();
        }
        else if ("com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_CHANGED".equals(action)) {
            if (!isOperationWaiting(addr)) processNextCommand();
        }
        else if ("com.garrobex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE".equals(action)) {
            // Reads data.length, so this action needs non-null data.
            logger.logf("BLEService:WRITE CHARACTERISTIC END. status: %s, L=%d\n", status, data.length);
            if (!isOperationWaiting(addr)) processNextCommand();
        }
        else if ("com.garrobex.le.ACTION_DATA_DESCRIPTION_WRITE".equals(action)) {
            logger.logf("BLEService:WRITE DESCRIPTION END. action: %s\n", action);
            if (!isOperationWaiting(addr)) processNextCommand();
        }
        sendMessageToLibHandler(addr, action, info, status, data);
    }

    /**
     * True only when a connection exists for the address and it reports more than zero pending
     * operations; an unknown or null address counts as not waiting.
     */
    private boolean isOperationWaiting(String addr) {
	    BLEConnection c = findConnection(addr);
	    boolean waiting = (c!=null && c.getPendingOperations()>0);
	    if (waiting) {
		    logger.logf("BLEService:isOperationWaiting: %B\n" , waiting);
	    }
	    return waiting;
    }

    public void setLogger(Logger2 l) {
	    Log.d(logTag, "setLogger");
	    // Replaces the static logger for all instances; a null argument fails on the logf call
	    // below.
	    logger = l;
	    l.logf("BLEService.Logging: %B (%s)\n",  logger!=null, logger.getFileName());
    }
    
    @Override
    public void onConnectionStateChanged(String addr, String name, int status) {
	    Log.d(logTag, "OnBleConnectionStatus: "+"addr: "+addr+"  status:["+status+"] name: "+name);
	    logger.logf("BLEService:OnBleConnectionStatus: %s\n", BleStrings.stateName(status));
	    sendMessageToLibHandler(addr, "com.garrobex.ACTION_GATT_STATE", name, status, null);
    }
    
    @Override
    public void onDeviceConnected(BluetoothDevice dev, int state) {
        findAndTryToConnect(dev.getAddress());    
    }

    @Override
    public void onDeviceScanned(ScanResult result) {
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onErrorCode(int code, String message) {
    }

    @Override
    public void onWaitTimeout(String addr) {
	    logger.logf("BLEService:OnBleOperationTimeout: %s\n", addr);
	    processNextCommand();
    }
    
    /**
     * Returned from onBind. getService hands in-process clients this instance, so calls such as
     * setClientMessenger and handleMessage run on the caller's thread.
     */
    public class LocalBinder extends Binder {
        BLEService getService() {
            return BLEService.this;
        }
    }

    /**
     * Releases connections from last to first, then empties and drops deviceList. After this,
     * findConnection returns null and connectDevice does nothing until initialize runs again.
     */
    void closeConnections() {
        if (deviceList != null) {
            logger.logf("BLEService:Close. n=%d\n", deviceList.size());
            for (int i = deviceList.size() - 1; i >= 0; i--) {
                BLEConnection conn = deviceList.get(i);
                conn.release();
            }
            deviceList.clear();
            deviceList = null;
        }
    }
    
    /**
     * Dispatches a client command by msg.what. The address read here defaults to "null" and is
     * used only for the log line; codes without a case are only logged.
     */
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        String addr = bundle != null ? bundle.getString("DeviceAddress", "null") : "null";
        logger.logf("BLEService:handleMessage [addr=%s] [cmd=%d]: %s\n", addr, msg.what, commandNames[msg.what]);
        switch (msg.what) {
            case MSG_CLIENT_REGISTER: {
                Log.d(logTag, "IncomingProc.CMD_REGISTER_CLIENT: " + clients.size());
                // Any earlier registration is discarded, so only the latest replyTo is kept; the
                // acknowledgement goes through clientMessenger, not through replyTo.
                if (clients.size() > 0) {
                    logger.logf("BLEService:CMD_REGISTER_CLIENT. size=%d\n", clients.size());
                    clients.remove(msg.replyTo);
                    clients.clear();
                }
                clients.add(msg.replyTo);
                logger.logf("BLEService:handleMessage CMD_REGISTER_CLIENT: %d\n", clients.size());
                Message m = Message.obtain(null, MSG_CLIENT_REGISTER);
                sendMessageToClient(m);
            }
            break;
            case MSG_CLIENT_UNREGISTER: {
                Log.d(logTag, "CMD_UNREGISTER_CLIENT");
                clients.remove(msg.replyTo);
                logger.logf("BLEService:handleMessage CMD_UNREGISTER_CLIENT: %d\n", clients.size());
                Message m = Message.obtain(null, MSG_CLIENT_UNREGISTER);
                sendMessageToClient(m);
            }
            break;
            case MSG_CONNECT:
                if (bundle != null) {
                    String ad = bundle.getString("DeviceAddress");
                    boolean autoReconnection = bundle.getBoolean("autoReconnect");
                    Log.d(logTag, "IncomingProc.CMD_CONNECT. Address:" + ad + "  autoReconnect:" + autoReconnection);
                    connectDevice(ad, autoReconnection);
                }
                break;
            case MSG_DISCONNECT:
                if (bundle != null) {
                    String ad = bundle.getString("DeviceAddress");
	                Log.d(logTag, "IncomingProc.CMD_DISCONNECT. Address: "+ad);
	                boolean disableTxNotification = bundle.getBoolean("disableTxNotification");
                    if (deviceList!=null) {
                        BLEConnection mConn = deviceList.find(ad);
                        if (mConn != null) {
                            int n=mConn.getState();
                            // Only states 2 and 3 queue a DISCONNECT; other states are only
                            // logged.
                            if (n == 2 || n == 3) {
                                commandQueue.addCommand(ad, BleOperation.DISCONNECT, disableTxNotification);
                                triggerNextCommand();
                            } else logger.log("BLEService:CMD_DISCONNECT not connected");
                        } else logger.log("BLEService:CMD_DISCONNECT mConn=null\n");
                    }
                    else logger.log("BLEService:CMD_DISCONNECT mConnList=null\n");
	                // The address leaves deviceNames even when no disconnect was queued, so it
	                // drops out of notification counts and reconnect attempts.
	                deviceNames.remove(ad);
                }

                else logger.log("BLEService:CMD_DISCONNECT bundle=null\n");
                break;
            case MSG_SET_NOTIFY: {
                if (bundle != null) {
                    String ad = bundle.getString("DeviceAddress");
	                String service = bundle.getString("Service");
                    String uuid = bundle.getString("Characteristic");
                    boolean flValue = bundle.getBoolean("bEnable");
                    logger.logf("BLEService:handleMessage CMD_SET_NOTIFY: [%B] %s\n", flValue, UuidNames.lookupName(uuid, uuid));
                    // Each data command is queued first and started only when the device has no
                    // pending operation; otherwise it runs later, when a completion callback
                    // advances the queue.
                    commandQueue.addBooleanCommand(ad, BleOperation.NOTIFY, service, uuid, flValue);
                    if (!isOperationWaiting(ad)) triggerNextCommand();
                    else logger.logf("BLEService:CMD_SET_NOTIFY - waiting ***** (%s)\n", ad);
                }
            }
            break;
            case MSG_READ_CHARACTERISTIC: {
                if (bundle != null) {
                    String ad = bundle.getString("DeviceAddress");
                    String uuid = bundle.getString("Characteristic");
	                String service = bundle.getString("Service");
                    // Reads are queued with an empty string as their value.
                    commandQueue.addStringCommand(ad, BleOperation.READ, service, uuid, "");
	                if (!isOperationWaiting(ad)) triggerNextCommand();
                    else logger.logf("BLEService:CMD_READ_CHARACTERISTIC - waiting ***** (%s)\n", ad);
                }
            }
            break;
            case MSG_WRITE_DATA_STRING: {
                if (bundle != null) {
                    String ad = bundle.getString("DeviceAddress");
                    String uuid = bundle.getString("Characteristic");
	                String service = bundle.getString("Service");
	                String data = bundle.getString("data");
                    commandQueue.addStringCommand(ad, BleOperation.WRITE_STRING, service, uuid, data);
	                if (!isOperationWaiting(ad)) triggerNextCommand();
                    else logger.logf("BLEService:CMD_WRITE_DATA_STRING - waiting ***** (%s)\n", ad);
                }
            }
            break;
            case MSG_WRITE_DATA_BINARY: {
                if (bundle != null) {
                    String ad = bundle.getString("DeviceAddress");
                    String service = bundle.getString("Service");
                    String uuid = bundle.getString("Characteristic");
                    byte[] data = bundle.getByteArray("data");
                    // ByteBuffer.wrap does not copy, so the queued buffer shares the array taken
                    // from the bundle.
                    commandQueue.addBytesCommand(ad, BleOperation.WRITE_BYTES, service, uuid, ByteBuffer.wrap(data));
	                if (!isOperationWaiting(ad)) triggerNextCommand();
                    else logger.logf("BLEService:CMD_WRITE_DATA_BINARY - waiting ***** (%s)\n", ad);
                }
            }
            break;
            case MSG_LOGGING: {
                if (bundle != null) {
	                boolean flValue = bundle.getBoolean("enable");
	                String filename = bundle.getString("filename");
                    logger.logf("BLEService:Logging: %B (%s)\n", flValue, filename);
                    // Enabling closes any current log before opening the named file; disabling
                    // closes the log only if it is open.
                    if (flValue) {
                        logger.close();
                        boolean b = logger.open(filename, true);
                        logger.logf("LIBHandler:gLogger.isOpened() result=%B\n", b);
                    } else {
                        if (logger.isOpened()) logger.close();
                    }
                    logger.logf("BLEService:Logging1: %B (%s)\n", flValue, filename);
                }
            }
            break;
            case MSG_STOP_SERVICE:
                logger.log("BLEService:MSG_STOP_SERVICE.stopSelf\n");
                // The acknowledgement goes out before release, while the messenger is still set;
                // showNotification(-1) afterwards only cancels the notification.
                sendMessageToClient(Message.obtain(null, MSG_STOP_SERVICE));
                releaseResources();
	            showNotification(-1, "");
                stopSelf();
                break;
			case MSG_AUTO_RECONNECTION:
				if (bundle != null) {
					String ad = bundle.getString("DeviceAddress");
					boolean autoReconnection = bundle.getBoolean("autoReconnect");
					// The address "all" applies the flag to every connection.
					setAutoConnect(ad, autoReconnection);
				}
	            break;
	        case MSG_WRITE_TIMEOUT:
		        if (bundle != null) {
			        if (commandQueue != null) {
				        String ad = bundle.getString("DeviceAddress");
				        long timeout = bundle.getLong("WriteTimeout");
				        commandQueue.setWriteTimeout(ad, timeout);
			        }
		        }
	            break;
        }
    }

	/**
	 * Cleanup runs only while deviceList exists. closeConnections sets it to null, so a later
	 * call, such as onDestroy after MSG_STOP_SERVICE, only calls stopSelf again.
	 */
	public void releaseResources() {
		if (deviceList != null) {
			Log.d(logTag, "releaseResource()");
			logger.log("BLEService:releaseResource()\n");
			if (notificationManager != null) notificationManager.cancel(NOTIFICATION_ID);
			closeConnections();
			deinitialize();
			// deviceList is null by now, so this MSG_INFORMATION reports a count of 0.
			showNotification(STATE_OFFLINE, "");
		}
		stopSelf();
	}

	/**
	 * Looks up packageName + ".R" by reflection and matches each nested class by the text after
	 * '$'; for example "com.garrobex.blelib.R$string" matches "string". Returns 0 when the class or
	 * field is missing.
	 */
	public int getResourceIdByName(String packageName,
	                                      String className, String name) {
		int id = 0;
		try {
			// R is loaded again for each use. Nested class names look like package.R$string, so
			// element 1 after splitting on '$' is the short name.
			for (int i = 0; i<Class.forName(packageName + ".R").getClasses().length; i++) {
				if (Class.forName(packageName + ".R").getClasses()[i]
						.getName().split("\\$")[1].equals(className)) {
					if (Class.forName(packageName + ".R").getClasses()[i] != null) {
						// Resource fields are static, so the object passed to getInt is ignored; a
						// missing field throws NoSuchFieldException and id stays 0.
						id = Class.forName(packageName + ".R").getClasses()[i].getField(name).getInt(Class.forName(packageName + ".R").getClasses()[i]);
						logger.log(String.format("+++ getResourseIdByName :%d\n", id));
					}
					// Stops at the first class with a matching short name, whether or not its
					// field was read.
					break;  }
			}
		} catch (ClassNotFoundException e) {
		} catch (IllegalArgumentException e) {
			logger.logf("getResourseIdByName.IllegalArgumentException: %s\n", e.getMessage());
		} catch (SecurityException e) {
			logger.logf("getResourseIdByName.SecurityException: %s\n", e.getMessage());
		} catch (IllegalAccessException e) {
			logger.logf("getResourseIdByName.IllegalAccessException: %s\n", e.getMessage());
		} catch (NoSuchFieldException e) {
			logger.logf("getResourseIdByName.NoSuchFieldException: %s\n", e.getMessage());
		}
		return id;
	}

   @Override
   public IBinder onBind(Intent intent) {
	    Log.d(logTag, "onBind");
	    logger.log("BLEService:onBind\n");
	    // Every bind returns the same LocalBinder.
	    return binder;
    }
    
    @Override
    public void onCreate() {
	    Log.d(logTag, "onCreate");
	    logger.log("BLEService:onCreate\n");
	    // initialize must run first: showNotification below walks deviceNames, which initialize
	    // creates.
	    initialize();
	    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    showNotification(STATE_ONLINE, "");
    }
    
    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy");
        logger.log("BLEService:onDestroy\n");
	    releaseResources();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.d(logTag, "onRebind");
        logger.log("BLEService:onRebind\n");
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(logTag, "onStartCommand. flags: "+flags);
		// With START_NOT_STICKY the system does not recreate the service after killing it unless a
		// new start request arrives.
		return START_NOT_STICKY;
	}

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(logTag, "onUnbind");
        logger.log("BLEService:onUnbind\n");
        // Service returns false here by default, so a later bind does not go through onRebind.
        return super.onUnbind(intent);
    }
 
    /**
     * Stops reconnection and scanning, then unregisters stateReceiver; a failure here, such as the
     * receiver not being registered, is logged and ignored.
     */
    public void deinitialize() {
	    Log.d(logTag, "deinitialize");
	    logger.log("BLEService:try to unregister BTReceiver\n");
        stopReconnectTimer();
	    try {
            if (stateReceiver != null)
                unregisterReceiver(stateReceiver);
	    }
        catch (Exception e) {
            logger.logf("BLEService:could not release receiver: %s\n",  e.toString());
        }
	    logger.log("BLEService:deinitialize end\n");
    }
    
    // Returns the connection for the given address, or null.
    BLEConnection findConnection(String address) {
        BLEConnection device = null;
	    if (address!=null && deviceList!=null) {
		    device = deviceList.find(address);
	    }
	    return device;
    }
    
    /**
     * Replaces any connection with the same address and records the device name. It then drops the
     * commands queued for that address, resets the in-progress flag and queues CONNECT. Nothing
     * happens when deviceList is null.
     */
    public void connectDevice(String address, boolean autoReconnection) {
	    if (deviceList!=null) {
		    if (deviceList.find(address)!=null) deviceList.remove(address);
		    final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		    if (device == null) {
			    logger.log("BLEService:Device not found.  Unable to connect.\n");
			    return;
		    }
		    deviceNames.put(address,device.getName());
		    BLEConnection con = new BLEConnection(device, this, this ,autoReconnection);
		    if (deviceList.add(con)) {
			    commandQueue.clearCommands(address);
			    commandQueue.setCommandInProgress(false);
			    commandQueue.addCommand(address, BleOperation.CONNECT, autoReconnection);
			    triggerNextCommand();
		    } else logger.log("BLEService:mConnList.add = false\n");
	    }
    }
    
    /**
     * Builds the shared lists and queue, registers for adapter on/off broadcasts and finds the
     * adapter. Returns false, without creating the scanner, when no adapter is available; the
     * scanner is created only on the first call that finds one.
     */
    public boolean initialize() {
	    Log.d(logTag, "initialize");
		deviceList = new DeviceList(new NamedList());
        gattHelper = new BleEventListener(new NamedList());
        commandQueue = new BleCommandQueue(deviceList);
        deviceNames = new HashMap();
        final IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	    // A registration failure is ignored here; deinitialize catches the unregister failure that
	    // follows from it.
	    try {registerReceiver(stateReceiver, intentFilter);
	    }catch (Exception ignored) {}
        BluetoothManager bluetoothManager = null;
        try {
	        bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        }
        catch (Exception e) {
	        bluetoothManager = null;
        }
        if (bluetoothManager != null) bluetoothAdapter = bluetoothManager.getAdapter();
	    if (bluetoothAdapter == null) {
		    return false;
        }
	    if (scannerController == null) scannerController = new AccessReport(bluetoothAdapter, gattHelper, this);
	    return true;
    }

	// Broadcast Receiver that detects Bluetooth adapter state changes
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		// When the adapter turns off, this stops reconnection and calls onGattLost on each
		// connection. When it turns on, each connection with auto-reconnect set calls reconnect.
		// Other states are ignored.
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing EXTRA_STATE reads as 0, which matches neither branch.
			int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
			if (state == BluetoothAdapter.STATE_OFF) {
				logger.log("BLEService:BluetoothAdapter.STATE_OFF\n");
				stopReconnectTimer();
				if (deviceList!=null) {
					for (int i = 0; i<deviceList.size(); i++) {
						BLEConnection conn = deviceList.get(i);
						conn.onGattLost();
					}
				}
			}
			else
			if (state == BluetoothAdapter.STATE_ON) {
				logger.log("BLEService:BluetoothAdapter.STATE_ON\n");
				if (deviceList!=null) {
					for (int i = 0; i<deviceList.size(); i++) {
						BLEConnection conn = deviceList.get(i);
						if (conn!=null) {
							if (conn.isAutoReconnect()) {
								conn.reconnect();
							}
						}
					}
				}
				updateState();
			}
		}
	};

	/**
	 * The literal "all" sets the flag on every connection; any other address changes only a
	 * matching connection, and unknown addresses are ignored. addr must be non-null because equals
	 * is called on it.
	 */
	public void setAutoConnect(String addr, boolean autoConnection) {
		logger.logf("BLEService:setAutoConnect. Addr=%s, Reconnect=%B\n", addr, autoConnection);
		if (deviceList!=null) {
			if (addr.equals("all")) {
				for (int i = 0; i<deviceList.size(); i++) {
					BLEConnection device = deviceList.get(i);
					if (device !=null) device.setAutoReconnect(autoConnection);
				}
			}
			else {
				BLEConnection conn = deviceList.find(addr);
				if (conn != null) {
					conn.setAutoReconnect(autoConnection);
				}
			}
		}
	}

	/**
	 * Asks the queue to start commands again and again while each result's status is above 0; a
	 * status of 0 or less, or a null result, ends the loop.
	 */
	void triggerNextCommand() {
		boolean more_commands=true;
		logger.log("BLEService:triggerNextCommandWpar - Start. \n");
		while (more_commands) {
			more_commands = false;
			// For results with statuses 1, 1, 0 the loop makes three passes and sends three client
			// messages; a null first result sends none.
			BleCommandResult cmd = commandQueue.triggerNextCommand();
			if (cmd != null) {
				logger.logf("BLEService:triggerNextCommandWpar. cmd.status=%d\n", cmd.getStatus());
				more_commands = cmd.getStatus() > 0;
				// status 8 is only reported when the retry count is 2
				if (cmd.getStatus() == 8) {
					if (BleCommandQueue.retryCount == 2)
						sendCommandResult(cmd);
				} else sendCommandResult(cmd);
			} else {
				more_commands = false;
				logger.log("BLEService:triggerNextCommandWpar. cmd=null\n");
				if (commandQueue.isCommandInProgress())
					logger.log("BLEService:triggerNextCommandWpar.cmd=null InProgress\n");
			}
		}
		logger.log("BLEService:triggerNextCommandWpar - End. \n");
	}

    /**
     * Works like triggerNextCommand but calls the queue's processNextCommand and sends every
     * result, including status 8. cnt counts passes for the log: statuses 2 then 0 give cnt 2.
     */
    void processNextCommand() {
        boolean more_commands=true;
        int cnt=0;
        logger.log("BLEService:process NextCommandWpar - Start. \n");
        while (more_commands){
            cnt++;
            BleCommandResult cmd = commandQueue.processNextCommand();
            if (cmd != null) {
                logger.logf("BLEService:process NextCommandWpar.cmd.status=%d\n", cmd.getStatus());
	            more_commands = cmd.getStatus() > 0;
	            sendCommandResult(cmd);
            }
            else {
                more_commands = false;
                if (commandQueue.isCommandInProgress()) logger.log("BLEService:processNextCommandWpar.cmd=null. InProgress\n");
            }
        }
        logger.logf("BLEService:process NextCommandWpar - End [cnt: %d]. \n", cnt);
    }

	/**
	 * Packs a command result into MSG_ACTION_DATA. data_str and data_bytes are added only when
	 * present, while data_bool and cmd_type are always written; cmd_type is the enum ordinal of
	 * getType(), so reordering that enum changes the codes the client receives.
	 */
	void sendCommandResult(BleCommandResult cmd) {
		if (cmd != null) {
			Message msg = Message.obtain(null, BLEService.MSG_ACTION_DATA);
			if (msg != null) {
				Bundle bundle = new Bundle();
				bundle.putString(KEY_BLE_ADDRESS, cmd.getAddress());
				bundle.putInt("status", cmd.getStatus());
				bundle.putString("error_message", cmd.getErrorMessage());
				bundle.putString("characteristic", cmd.getCharUuid());
				bundle.putString("service", cmd.getServiceUuid());
				String str = cmd.getStringValue();
				if (str != null) bundle.putString("data_str", str);
				ByteBuffer b = cmd.getBytes();
				// array() returns the whole backing array, ignoring the buffer's position and
				// limit.
				if (b != null) bundle.putByteArray("data_bytes", b.array());
				bundle.putBoolean("data_bool", cmd.getEnable());
				bundle.putInt("cmd_type", cmd.getType().ordinal());
				msg.setData(bundle);
				sendMessageToClient(msg);
			}
		}
	}

	/**
	 * Until this is called, sendMessageToClient recycles every message instead of delivering it.
	 */
	public void setClientMessenger(MessageHandler clientMessenger, long id) {
        this.clientMessenger = clientMessenger;
		this.clientId = id;
    }

	/**
	 * Does nothing when no scanner was created, which happens when initialize found no adapter.
	 */
	public void setScannerParams(boolean flDisconnect) {
		if (scannerController!=null) {
			logger.logf("BLEService:setScannerParams: %B\n", flDisconnect);
			scannerController.setScanFilter(flDisconnect);
		}
	}
}
