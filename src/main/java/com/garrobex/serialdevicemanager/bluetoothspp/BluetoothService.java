/*
 * Keeps a registry of scanner devices keyed by address and runs each one's link, choosing
 * Bluetooth SPP, USB serial or LLRP by the entry's device type (1, 4 or 5). Clients call
 * processMessage, directly or through dispatchMessage, with a command code in Message.what and the
 * device address in the bundle. Replies and events go back as Messages to the single
 * ServiceCallback set by registerCallback, always through sendDataToClients. Connection status and
 * raw bytes come in through the IncomingHandler passed to each connection: state 3 makes
 * processConnected build a ScannerHandler and start the entry's parse thread, whose packets return
 * through onPacket, while states 0 and 4 tear the entry down and remove it. ScannerHandler answers
 * through ScannerCallbacks, which relays events to the client or writes bytes to the device with
 * sendData. The devices list, adapter and client callback are shared by all paths, and the context
 * for USB, scanner creation and broadcasts comes only from setContext.
 */
package com.garrobex.serialdevicemanager.bluetoothspp;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import callbacks.ServiceCallback;

import app.device.config.AppLog;
import app.device.config.DeviceConfig;
import app.device.config.InstanceHolder;
import app.device.config.SioDevice;

import app.LlrpManager;


import nfc.config.Rs4ContactlessConfig;

import app.bluetooth.DeviceList;

import rfid.scanner.GrowableBuffer;
import rfid.scanner.ScannerConfig;
import rfid.scanner.ScanSettings2;
import rfid.scanner.ScannerHandler;

import spp.BluetoothConnection;

import app.usbserial.SioUsbManager;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.Arrays;

/**
 * As a PacketParseThread.PacketListener, this service receives each packet that a device's parse
 * thread assembles; the thread is started in processConnected with this service as its listener,
 * and the packets reach clients through onPacket.
 */
public class BluetoothService extends Service implements PacketParseThread.PacketListener {

    /**
     * Adapter for current bluetooth interface
     */
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * List of registered devices.
     */
    DeviceList devices = new DeviceList();
    /**
     * Callbacks from ScannerHandler
     */
    ScannerCallbacks scannerCallbacks = new ScannerCallbacks();
    /**
     * Binder instance to attach to
     */
    LocalBinder binder = new LocalBinder();

    /**
     * Client callback
     */
    ServiceCallback clientCallback;

    /**
     * Stays null until setContext is called. It is handed to every ScannerHandler, to
     * SioUsbManager for USB connect and disconnect, and to LocalBroadcastManager for the config
     * broadcast; sendData alone uses the service itself for SioUsbManager.
     */
    Context context;

    /**
     * Receives what the connections report: the same handler object is given to each
     * BluetoothConnection, to registerUartApp and to SioUsbManager.connect2, so status changes
     * (113) and received bytes (112) from every transport funnel through here, on the thread of
     * this Handler's Looper.
     */
    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message message) {
            // Defaults used when the bundle has no address or flag, so an unaddressed status
            // message falls through the empty-address check below.
            String strAddress = "";
            boolean bWaitConn = false;


            Bundle extras = message.getData();
            if (extras != null) {
                // The wait_connection flag marks events from the listening connection that
                // waitConnection opened, as opposed to an outgoing connection to a known address.
                strAddress = extras.getString("address", "");
                bWaitConn = extras.getBoolean("wait_connection", false);
            }


            switch (message.what) {
                // Connection status: arg1 carries the new state number.
                case 113:
                    final int iState = message.arg1;
                    // Listening-connection events go to waitConnectionStatus, which reports them
                    // to clients as 133 rather than 113 and names the remote device on state 3.
                    if (bWaitConn) {
                        if (AppLog.LOG != null) {
                            AppLog.LOG.logf("BluetoothService.IncomingHandler.MSG_CONNECTION_STATUS.bWaitConn. Address=%s\n", strAddress);
                        }
                        waitConnectionStatus(iState, strAddress);
                    } else if (strAddress.length() > 0) {
                        if (AppLog.LOG != null) {
                            AppLog.LOG.logf("BluetoothService.IncomingHandler.MSG_CONNECTION_STATUS [%s] State=%s\n", strAddress, BluetoothConnection.getStateName(iState));
                        }
                        // The status is applied before the client hears of it, so on state 3 the
                        // ScannerHandler already exists when the client receives 113 and may send
                        // commands to it at once.
                        processConnectionStatus(iState, strAddress);
                        sendDataToClients(113, strAddress, iState, -1, null, null);
                    }
                    break;

                // Received bytes: the array under "data" may be larger than the payload, and arg1
                // says how many leading bytes are valid.
                case 112:

                    if (extras != null) {
                        final byte[] buf = extras.getByteArray("data");
                        if (strAddress != null) {
                            // Copies only the first arg1 bytes into a fresh buffer; for example
                            // arg1 = 5 with a 1024-byte array forwards exactly 5 bytes.
                            GrowableBuffer buffer = new GrowableBuffer(0);
                            buffer.writeBytes(buf, 0, message.arg1);
                            // processData forwards only if the entry is in state 3; bytes from a
                            // device not yet connected are logged and dropped.
                            processData(strAddress, buffer);
                        }
                    }
                    break;
                // A client registration is answered by echoing 100 back through the callback with
                // an empty address.
                case 100:
                    AppLog.LOG.log("BluetoothService.IncomingHandler.handleMessage: MSG_REGISTER_CLIENT\n");
                    sendDataToClients(100, "", -1, -1, null, null);
                    break;

                case 101:
                    AppLog.LOG.log("BluetoothService.handleMessage: MSG_UNREGISTER_CLIENT\n");
                    break;

                // Codes this handler does not know go to the base Handler.
                default:
                    super.handleMessage(message);
                    break;
            }
        }
    }


    /**
     * Writes outgoing bytes to a device, choosing the channel by the entry: bytes for clients-side
     * transports are sent to the client as messages, USB bytes go to SioUsbManager, and SPP bytes
     * go to the BluetoothConnection. Unknown addresses send nothing. iParam is a per-byte pause in
     * milliseconds for SPP, and is passed as arg1 for the client-side variants.
     */
    private void sendData(String strAddress, int iParam, byte[] buf) {
        // -1 in the log marks a null buffer, as distinct from an empty one (0).
        int bufLen = -1;
        if (buf != null) {
            bufLen = buf.length;
        }

        AppLog.LOG.logf("BluetoothService.sendTo: %s  iParam=%d Len=%d\n", strAddress, iParam, bufLen);

        BtDevice device = (BtDevice) devices.get(strAddress);
        if (device != null) {
            // The EmConnector test runs before any type test, so such a device is routed to the
            // client as message 184 whatever its device type.
            if (InstanceHolder.getInstance().isEmConnectorDevice(strAddress)) {
                Bundle data = new Bundle();
                data.putByteArray("data", buf);
                sendDataToClients(184, strAddress, iParam, -1, null, data);
            } else if (device.getDeviceType() == 2) {
                Bundle data = new Bundle();
                data.putByteArray("data", buf);
                sendDataToClients(143, strAddress, iParam, -1, null, data);
            } else if (device.getDeviceType() == 4) {
                Bundle data = new Bundle();
                data.putByteArray("data", buf);
                SioUsbManager.getInstance(this).write(device.getSerialNumber(), buf);
            } else if (device.getDeviceType() == 5) {
                Bundle data = new Bundle();
                data.putByteArray("data", buf);
            } else {
                // Type 1 and any other type not matched above take the SPP path.
                BluetoothConnection connection = device.getConnection();
                if (connection != null) {
                    int connState = connection.getState();
                    // Bytes are written only in state 3; in any other state, or with no connection
                    // yet, they are silently dropped.
                    if (connState == 3) {
                        if (iParam > 0) {
                            // byte by byte, pausing iParam ms after each byte
                            try {
                                for (int i = 0; i < buf.length; i++) {
                                    connection.writeByte(buf[i]);
                                    // wait() here is this service's own wait, so the lock must be
                                    // held on the same object, BluetoothService.this; without it
                                    // wait throws IllegalMonitorStateException. With 4 bytes and
                                    // iParam 10 the send takes at least about 40 ms, unless a
                                    // notify on this object ends a pause early.
                                    synchronized (BluetoothService.this) {
                                        wait(iParam);
                                    }
                                }
                            } catch (InterruptedException e) {
                                // The catch sits outside the loop, so an interrupt abandons the
                                // bytes not yet written.
                                e.printStackTrace();
                            }
                        } else {
                            // iParam of 0 or less sends the whole buffer in one write.
                            connection.writeBytes(buf);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates connection adapter
     */
    private void initAdapter() {
        // Fetches the default adapter once; releaseResources sets the field back to null, so a
        // later onCreate fetches it again. The adapter is used to look up remote device names by
        // address.
        AppLog.LOG.log("BluetoothService.startService\n");

        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

    }

    /**
     * Static bridges from ScannerCallbacks and other callers into this instance's private
     * handlers; each one just calls the matching method on the given service.
     */
    static void notifyConnectionStatus(BluetoothService object, int status, String strAddresssx) {
        object.processConnectionStatus(status, strAddresssx);
    }

    static void notifyData(BluetoothService object, String strAddresssx, GrowableBuffer buffer) {
        object.processData(strAddresssx, buffer);
    }

    static void notifyScans(BluetoothService object, String strAddresssx) {
        object.sendScanList(strAddresssx);
    }

    static void notifySendData(BluetoothService object, String strAddresssx, int iParam, byte[] buf) {
        object.sendData(strAddresssx, iParam, buf);
    }

    /**
     * Start listening any connection from external device.
     */
    private void waitConnection(boolean bStart) {
        // Opens or closes a listening SPP connection held in a registry entry under the fixed key
        // wait_connection, so only one listener can exist at a time.
        AppLog.LOG.logf("BluetoothService.WaitConnection. bStart\n", bStart);
        if (bStart) {
            // A second start while the listening entry exists only logs and leaves the existing
            // listener running.
            BtDevice device = (BtDevice) devices.get("wait_connection");
            if (device == null) {
                AppLog.LOG.log("BluetoothService: Create BtDevice\n");
                // The placeholder uses wait_connection as both address and name, type 1 (SPP) and
                // flags -1; waitConnectionStatus replaces the name and address once a remote
                // device connects.
                device = new BtDevice("wait_connection", "wait_connection", "", 1, -1);
                devices.add(device);
                // The connection reports through the shared handler; its messages carry the
                // wait_connection flag, which routes them to waitConnectionStatus.
                BluetoothConnection connection = new BluetoothConnection(handler, "wait_connection", AppLog.LOG);
                connection.logEvent(DeviceConfig.enabled, DeviceConfig.tempDir);
                device.setConnection(connection);
                device.getConnection().listen();
            } else {
                AppLog.LOG.log("BluetoothService.WaitConnection: not null\n");
            }
        } else {
            // Stopping tears down the listening entry through processNone, the same path used when
            // a device's connection ends, which also removes it from the registry.
            processNone("wait_connection");
        }
    }

    /**
     * Main connect procedure
     */
    private void connectTo(String strAddress) {
        AppLog.LOG.logf("BluetoothService.connectTo: %s\n", strAddress);

        // Only registered entries connect, and case 102 adds the entry first. A repeated connect
        // reuses the entry's BluetoothConnection: connect() cancels its old threads and socket
        // without the state 0 that stop() would report, which would drop the entry.
        BtDevice device = (BtDevice) devices.get(strAddress);
        // An address not in the registry is ignored; message 102 creates the entry before it calls
        // here.
        if (device != null) {
            BluetoothConnection connection = device.getConnection();
            // The first connect of an entry creates its connection bound to the shared handler and
            // this address, so its status and data come back through IncomingHandler.
            if (connection == null) {
                connection = new BluetoothConnection(handler, strAddress, AppLog.LOG);
                device.setConnection(connection);
            }
            // Event logging is reapplied on every connect, so a change to DeviceConfig takes
            // effect at the next connect.
            connection.logEvent(DeviceConfig.enabled, DeviceConfig.tempDir);
            connection.connect(device.getAddress(), true);
        }
    }

    /**
     * Type 5 connects are handed entirely to LlrpManager; this service neither changes the entry
     * nor waits for a result here.
     */
    private void connectToLLRPDevice(String address) {
        AppLog.LOG.logf("BluetoothService.connectToLLRPDevice: %s\n", address);
        LlrpManager.peekInstance().connect(address);
    }

    private void connectToUSBDevice(String address) {
        AppLog.LOG.logf("BluetoothService.connectToUSBDevice: %s\n", address);
        BtDevice device = (BtDevice) devices.get(address);
        if (device != null) {
            // registerUartApp is tried first; only when it returns false is the port opened
            // through SioUsbManager.connect2. Both get the shared handler, the serial number,
            // address and name, so status and data return through IncomingHandler.
            if (!InstanceHolder.getInstance().registerUartApp(handler, device.getSerialNumber(), device.getAddress(), device.getName())) {
                SioUsbManager.getInstance(context).connect2(handler, device.getSerialNumber(), device.getAddress(), device.getName());
            }
        }
    }

    /**
     * Disconnects a Bluetooth device
     */
    private void disconnectFrom(String strAddress) {
        AppLog.LOG.logf("BluetoothService.disconnectFrom: %s\n", strAddress);
        BtDevice device = (BtDevice) devices.get(strAddress);
        if (device != null) {
            if (device.getAddress().length() >= 0) {
                BluetoothConnection connection = device.getConnection();
                if (connection != null) {
                    // stop() reports state 0 through the handler, so the entry is torn down and
                    // removed later by processConnectionStatus, not here.
                    connection.stop();
                }
            } else {
                AppLog.LOG.log("can't disconnect because it is already disconnected\n");
            }
        }
    }


    private void disconnectFromLLRP(String address) {
        AppLog.LOG.logf("BluetoothService.disconnectFromLLRP: %s\n", address);
    }

    private void disconnectFromUSB(String address) {
        AppLog.LOG.logf("BluetoothService.disconnectFromUSB: %s\n", address);
        BtDevice device = (BtDevice) devices.get(address);
        if (device != null) {
            if (device.getAddress().length() >= 0) {
                // disconnect2 is addressed by serial number and address and reports back through
                // the shared handler, the same way connect2 does.
                SioUsbManager.getInstance(context).disconnect2(handler, device.getSerialNumber(), device.getAddress());
            } else {
                AppLog.LOG.log("can't disconnect because it is already disconnected\n");
            }
        }
    }


    /**
     * Called when device connects
     */
    private void processConnected(String address) {

        // Builds the per-connection scanner state; called on state 3 and again by message 160
        // after the entry's name changes. Nothing happens for an unknown or empty address.
        BtDevice btDevice = (BtDevice) devices.get(address);
        if (btDevice != null && address != null && address.length() > 0) {

            AppLog.LOG.logf("BluetoothService.processConnected Address:%s DeviceType=%d\n", address, btDevice.getDeviceType());

            AppLog.LOG.logf("BluetoothService.Param ScannerHandler\nAddd=%s\nName=%s\nBleName=%s\nDeviceType=%d\nEnableLogging=%B\nPath=%s\n", address, btDevice.getName(), btDevice.getSerialNumber(), btDevice.getDeviceType(), DeviceConfig.enabled, DeviceConfig.tempDir);

            ScannerHandler scannerHandler;

            // For SPP (type 1) a missing name is filled from the Bluetooth adapter's record for
            // that address and stored on the entry, so later rebuilds reuse it without another
            // lookup.
            if (btDevice.getDeviceType() == 1) {
                String strName = btDevice.getName();
                if (strName == null || strName.length() == 0) {
                    BluetoothDevice btRemoteDevice = bluetoothAdapter.getRemoteDevice(address);
                    strName = btRemoteDevice.getName();
                    btDevice.setName(strName);
                }

                AppLog.LOG.log("BluetoothService.new ScannerHandler SPP 1\n");
                // SPP scanners get flags -1, while every other type passes the entry's flags,
                // which message 102 fills from service_type.
                scannerHandler = new ScannerHandler(address, strName, btDevice.getSerialNumber(), scannerCallbacks, btDevice.getDeviceType(), AppLog.LOG, context, -1);
                AppLog.LOG.log("BluetoothService.new ScannerHandler SPP 2\n");
            } else {
                AppLog.LOG.log("BluetoothService.new ScannerHandler BLE\\USB 1\n");
                scannerHandler = new ScannerHandler(address, btDevice.getName(), btDevice.getSerialNumber(), scannerCallbacks, btDevice.getDeviceType(), AppLog.LOG, context, btDevice.getFlags());
                AppLog.LOG.log("BluetoothService.new ScannerHandler BLE\\USB 2\n");
            }

            scannerHandler.setLogging(DeviceConfig.enabled, DeviceConfig.tempDir);

            // The scanner is stored on the entry before the parse thread starts, so commands
            // addressed to the device find it; the thread gets the scanner and this service as its
            // packet listener.
            btDevice.setScanner(scannerHandler);
            btDevice.startParsingThread(scannerHandler, this);

            // Tells the client the scanner's start and action bytes (message 154) right after each
            // connect or rebuild.
            sendPacketFlags(address);
        }
    }

    /**
     * Called on connection status change
     *
     * @param iStatus New connectio status
     */
    private void processConnectionStatus(int iStatus, String strAddresssx) {
        // Applies a new connection state to the entry and runs the matching setup or teardown;
        // status for an address not in the registry is ignored.
        AppLog.LOG.logf("BluetoothService.processConnectionStatus Address:%s iStatus=%d\n", strAddresssx, iStatus);
        BtDevice stateDevice = (BtDevice) devices.get(strAddresssx);
        if (stateDevice != null) {
            // The state is stored first: processDataChannel and ScannerCallbacks.sendToDevice gate
            // on state 3, so data and commands are accepted only from this point.
            stateDevice.setConnectionState(iStatus);

            // 3 builds the scanner and parse thread, 0 and 4 tear the entry down; any other state
            // is only stored and passed to the scanner.
            switch (iStatus) {
                case 3:
                    processConnected(strAddresssx);
                    break;

                case 0:
                case 4:
                    processNone(strAddresssx);
                    break;
            }

            // The local reference still holds the entry after processNone removed it from the
            // list, so the scanner receives the final state too; on state 3 this is the scanner
            // just created.
            ScannerHandler pHandler = stateDevice.getScanner();
            if (pHandler != null) {
                pHandler.setOption(iStatus);
            }
        }
    }

    /**
     * Called when data received from device
     */
    private void processData(String strAddresssx, GrowableBuffer buffer) {
        // Data from SPP and USB has no characteristic, so an empty one is passed to the parse
        // thread.
        processDataChannel(strAddresssx, "", buffer);
    }

    private void processDataChannel(String strAddresssx, String characteristic, GrowableBuffer buffer) {

        BtDevice stateDevice = (BtDevice) devices.get(strAddresssx);
        // A missing entry counts as state 0, so its data takes the not-connected branch.
        int mScannerState = (stateDevice != null) ? stateDevice.getConnectionState() : 0;

        if (mScannerState == 3) {
            if (stateDevice != null) {
                PacketParseThread connection = stateDevice.getParseThread();
                if (connection != null) {
                    // The parse thread receives the bytes with their characteristic and later
                    // hands finished packets to onPacket.
                    connection.forwardPacket(characteristic, buffer);
                }
            }
        } else {
            AppLog.LOG.logf("BluetoothService.processData. Device [%s] is not connected yet!!!!!!!!!!!!!\n", strAddresssx);
        }
    }


    /**
     * Called when scanner disconnected
     */
    private void processNone(String strAddresssx) {
        AppLog.LOG.logf("BluetoothService.processNone Address:%s\n", strAddresssx);
        BtDevice btDevice = (BtDevice) devices.get(strAddresssx);
        if (btDevice != null) {
            // Tears down an entry: stops its parse thread, calls start() on its scanner, then
            // removes the entry, so the next connect through message 102 builds a fresh entry.
            btDevice.stopParsingThread();

            ScannerHandler scannerHandler = btDevice.getScanner();
            if (scannerHandler != null) {
                scannerHandler.start();
            }

            devices.removeByAddress(strAddresssx);
        }
    }

    private void releaseResources() {
        AppLog.LOG.log("BluetoothService.releaseResources\n");

        // For each entry: the scanner is told to disconnect, the parse thread stops, USB entries
        // close their port, and every entry's SPP connection, if it has one, is stopped.
        for (Object item : devices) {
            BtDevice device = (BtDevice) item;
            ScannerHandler scanner = device.getScanner();
            if (scanner != null) {
                scanner.startDisconnect();
            }
            device.stopParsingThread();
            if (device.getDeviceType() == 4) {
                disconnectFromUSB(device.getAddress());
            }
            disconnectFrom(device.getAddress());
        }

        // The registry is emptied after the loop, so any status that a stop reports later finds no
        // entry and is ignored by processConnectionStatus.
        devices.clear();
        bluetoothAdapter = null;
    }

    /**
     * Sends the scanner's tag list to the client as message 41, under "scans" with both args 0;
     * nothing is sent if the entry or its scanner is missing.
     */
    private void sendScanList(String strAddresssx) {
        BtDevice stateDevice = (BtDevice) devices.get(strAddresssx);
        if (stateDevice != null) {
            ScannerHandler handler = stateDevice.getScanner();
            if (handler != null) {
                Bundle data = new Bundle();
                data.putStringArrayList("scans", handler.getTagList());

                sendDataToClients(41, strAddresssx, 0, 0, null, data);
            }
        }
    }

    /**
     * Single exit to the client: packs the address, and the text when given, into the bundle and
     * delivers a Message whose what is param.
     */
    public void sendDataToClients(final int param, String strAddresssx, final int arg1, final int arg2, final String str, Bundle data) {
        AppLog.LOG.logf("BluetoothService.sendDataToClients [Addr:%s] Msg:%d arg1:%d arg2:%d \n", strAddresssx, param, arg1, arg2);

        String toast = String.format("Msg=%d Arg1=%d, Arg2=%d", param, arg1, arg2);

        // The address is always written, overwriting any "address" key already in a caller's
        // bundle.
        if (data == null) {
            data = new Bundle();
            data.putString("address", strAddresssx);
        } else {
            data.putString("address", strAddresssx);
        }

        // A null text leaves "string" out of the bundle rather than storing null.
        if (str != null) {
            data.putString("string", str);
        }

        // The message comes from the Android Message pool with no target Handler; it only carries
        // what, arg1, arg2 and the bundle to the callback.
        android.os.Message msg = android.os.Message.obtain(null, param, arg1, arg2);
        msg.setData(data);
        // With no callback registered the message is dropped.
        if (clientCallback != null) {
            clientCallback.onMessage(msg);
        }
    }

    @Override
    public void onPacket(GrowableBuffer buffer, String address) {
        // The text form comes from GrowableBuffer's toString, and arg1 is that text's length,
        // which can differ from the byte count in "data".
        final String packetText = String.valueOf(buffer);
        Bundle data = new Bundle();
        data.putByteArray("data", buffer.toByteArray());
        sendDataToClients(112, address, packetText.length(), -1, packetText, data);

    }

    /**
     * Binder returning this service
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the service object itself, so a bound client in the same process calls
         * registerCallback, setContext and processMessage on it directly.
         */
        BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    /**
     * Handler receiving connection events.
     */
    final Handler handler = new IncomingHandler();

    /**
     * Handles a message from a client
     */
    public void dispatchMessage(Message msg) {
        // Runs the command on the caller's thread, unlike IncomingHandler, which runs on its
        // Looper's thread.
        this.processMessage(msg);
    }

    public void processMessage(Message message) {
        String strAddress = "";
        // Message.getData creates an empty Bundle when none was set, so absent keys fall back to
        // their defaults below.
        Bundle extras = message.getData();
        if (extras != null) {
            strAddress = extras.getString("address", "");
        }

        AppLog.LOG.logf("BluetoothService.IncomingProcLoc. handleMessage: addr: %s, cmd: %d\n", strAddress, message.what);

        switch (message.what) {

            // Same status path as in IncomingHandler, without the listening-connection branch.
            case 113:
                final int iState = message.arg1;
                if (strAddress.length() > 0) {

                    AppLog.LOG.logf("BluetoothService.MSG_CONNECTION_STATUS [%s] State=%s\n", strAddress, BluetoothConnection.getStateName(iState));
                    processConnectionStatus(iState, strAddress);
                    sendDataToClients(113, strAddress, iState, -1, null, null);
                }

                break;

            // Data tagged with a characteristic; arg1 is the count of valid bytes in "data", and
            // only that many are copied before processDataChannel checks for state 3.
            case 212:

                if (extras != null) {
                    final byte[] buf = extras.getByteArray("data");
                    final String notifserttext = extras.getString("characteristic", "");
                    BtDevice stateDevice = (BtDevice) devices.get(strAddress);
                    if (stateDevice != null) {
                        GrowableBuffer buffer = new GrowableBuffer(0);
                        if (buf != null) {
                            buffer.writeBytes(buf, 0, message.arg1);
                            processDataChannel(strAddress, notifserttext, buffer);
                        } else {
                            AppLog.LOG.log("data = NULL!!!\n");
                        }
                    } else {
                        AppLog.LOG.log("BluetoothService.handleMessage: MSG_RECEIVE_DATA_B - NULL data detected!\n");
                    }
                } else {
                    AppLog.LOG.log("BluetoothService.handleMessage: MSG_RECEIVE_DATA_B - bundle == null!\n");
                }
                break;

            // Registration and unregistration are only logged here; the callback itself is set
            // through registerCallback.
            case 100:
                AppLog.LOG.log("BluetoothService.IncomingProc.MSG_REGISTER_CLIENT\n");
                break;

            case 101:
                AppLog.LOG.log("BluetoothService.IncomingProc.MSG_UNREGISTER_CLIENT\n");
                break;

            // Sends the bytes to a registered device at once (pause 0); sendData picks the channel
            // by the entry's type.
            case 103: {
                AppLog.LOG.log("BluetoothService.MSG_SEND_DATA\n");
                BtDevice stateDevice = (BtDevice) devices.get(strAddress);
                if (stateDevice != null) {
                    final byte[] buf = extras.getByteArray("data");
                    sendData(strAddress, 0, buf);
                }
                break;
            }

            // Connect when arg1 > 0, disconnect otherwise. device_type defaults to 1 (SPP) when
            // absent.
            case 102:
                final int iConnect = message.arg1;
                int deviceType = extras.getInt("device_type", 1);
                AppLog.LOG.logf("BluetoothService:MSG_CONNECT_DISCONNECT Address:%s  iConnect=%d  deive_type=%d\n", strAddress, iConnect, deviceType);

                // getInt without a default yields 0 when service_type is absent, so reusing an
                // entry then sets its flags to 0; only an explicit -1 keeps the old flags.
                int service_type = extras.getInt("service_type");

                if (iConnect > 0) {
                    BtDevice btDevice = (BtDevice) devices.get(strAddress);
                    if (btDevice == null) {
                        AppLog.LOG.log("BluetoothService: Create BtDevice\n");
                        // ble_name becomes the entry's serial number, which USB uses to address
                        // its port and scanners receive on creation.
                        btDevice = new BtDevice(strAddress, extras.getString("name"), extras.getString("ble_name"), deviceType, extras.getInt("service_type"));
                        devices.add(btDevice);
                    } else {
                        AppLog.LOG.log("BluetoothService: Try to reuse BtDevice\n");
                        btDevice.setDeviceType(deviceType);
                        if (service_type != -1) {
                            btDevice.setFlags(service_type);
                        }
                    }

                    // Types other than 1, 4 and 5 get an entry but no connect call; type 2
                    // entries, for example, only route outgoing bytes to the client.
                    if (btDevice.getDeviceType() == 1) {
                        connectTo(btDevice.getAddress());
                    } else if (btDevice.getDeviceType() == 4) {
                        connectToUSBDevice(btDevice.getAddress());
                    } else if (btDevice.getDeviceType() == 5) {
                        connectToLLRPDevice(btDevice.getAddress());
                    }

                } else {
                    BtDevice btDevice = (BtDevice) devices.get(strAddress);
                    if (btDevice != null) {
                        // The scanner is told first so it can finish its own disconnect before the
                        // transport closes. The entry stays registered until state 0 or 4 comes
                        // back.
                        ScannerHandler scannerHandler = btDevice.getScanner();
                        if (scannerHandler != null) {
                            scannerHandler.startDisconnect();
                        }

                        if (btDevice.getDeviceType() == 1) {
                            disconnectFrom(btDevice.getAddress());
                        } else if (btDevice.getDeviceType() == 4) {
                            disconnectFromUSB(btDevice.getAddress());
                        } else if (btDevice.getDeviceType() == 5) {
                            disconnectFromLLRP(btDevice.getAddress());
                        }
                    }
                }

                break;


            // Stores ble_name as the entry's serial number and as the scanner's address, so both
            // sendData for USB and the scanner use the new value.
            case 144: {
                AppLog.LOG.log("BluetoothService:MSG_SET_NAME_FOR_BLE_DEVICE\n");
                if (extras != null) {
                    AppLog.LOG.logf("BluetoothService:MSG_SET_NAME_FOR_BLE_DEVICE Address:%s ble_name=%s\n", strAddress, extras.getString("ble_name"));
                    final String ble_name = extras.getString("ble_name");
                    BtDevice stateDevice = (BtDevice) devices.get(strAddress);
                    if (stateDevice != null) {
                        stateDevice.setSerialNumber(ble_name);
                        ScannerHandler pHandler = stateDevice.getScanner();
                        if (pHandler != null) {
                            pHandler.setAddress(ble_name);
                        }
                    }
                }
                break;
            }

            // arg2 == 1 turns constant reading on, any other value off; the label is set to "OFF"
            // before the options are applied.
            case 145: {
                AppLog.LOG.log("BluetoothService:MESSAGE_SET_CONSTANT_READ\n");
                if (extras != null) {
                    final boolean bBeep_rfid = extras.getBoolean("beep", false);
                    AppLog.LOG.logf("MESSAGE_SET_CONSTANT_READ. Address:%s bBeep_rfid=%B\n", strAddress, bBeep_rfid);

                    BtDevice device = (BtDevice) devices.get(strAddress);
                    if (device != null) {
                        ScannerHandler scanner = device.getScanner();
                        if (scanner != null) {
                            scanner.setLabel("OFF");
                            scanner.setScanOptions(message.arg2 == 1, bBeep_rfid, true);
                        } else {
                            AppLog.LOG.log("MESSAGE_SET_CONSTANT_READ. Address. scanner == null\n");
                        }
                    } else {
                        AppLog.LOG.log("MESSAGE_SET_CONSTANT_READ. Address. BtDevice == null\n");
                    }
                }
                break;
            }

            // Each per-device command below needs a registry entry and its scanner; the scanner
            // exists only after processConnected, so commands sent before state 3 do nothing.
            case 124: {
                AppLog.LOG.logf("BluetoothService:MESSAGE_SETTIME Address:%s\n", strAddress);

                BtDevice stateDevice3 = (BtDevice) devices.get(strAddress);
                if (stateDevice3 != null) {
                    ScannerHandler pHandler3 = stateDevice3.getScanner();
                    if (pHandler3 != null)
                        pHandler3.syncCurrentTime();
                }
                break;
            }

            case 114: {
                AppLog.LOG.logf("BluetoothService:MSG_START_BATCH Address:%s\n", strAddress);

                BtDevice stateDevice4 = (BtDevice) devices.get(strAddress);
                if (stateDevice4 != null) {
                    ScannerHandler pHandler4 = stateDevice4.getScanner();
                    if (pHandler4 != null) {
                        pHandler4.reset();
                    }

                }
                break;
            }

            // Needs both the entry and a config under rs4_contactless_config; either missing makes
            // this a no-op.
            case 164: {
                AppLog.LOG.log("BluetoothService:MESSAGE_RS4_CONTACTLESS_CONFIG_FOR_WRITING\n");
                if (extras != null) {
                    Rs4ContactlessConfig config = (Rs4ContactlessConfig) extras.getSerializable("rs4_contactless_config");
                    BtDevice stateDevice4 = (BtDevice) devices.get(strAddress);
                    if (stateDevice4 != null) {
                        if (config != null) {
                            ScannerHandler pHandler4 = stateDevice4.getScanner();
                            if (pHandler4 != null) {
                                pHandler4.setupContactlessConfig(config);
                            }
                        }
                    }
                }
                break;
            }

            // Any config ScannerHandler reports back with code 163 reaches listeners as the local
            // broadcast sent in ScannerCallbacks.
            case 165: {
                AppLog.LOG.log("BluetoothService:MESSAGE_RS4_CONTACTLESS_CONFIG_FOR_READING\n");
                if (extras != null) {
                    BtDevice stateDevice4 = (BtDevice) devices.get(strAddress);
                    if (stateDevice4 != null) {
                        ScannerHandler pHandler4 = stateDevice4.getScanner();
                        if (pHandler4 != null) {
                            pHandler4.startContactlessConfigRead();
                        }
                    }
                }
                break;
            }

            // The rawmode flag is passed to the scanner's setEnabled.
            case 152: {
                AppLog.LOG.log("MESSAGE_SET_RAW_MODE\n");

                if (extras != null) {
                    boolean rawmode = extras.getBoolean("rawmode");
                    AppLog.LOG.logf("BluetoothService:MESSAGE_SET_RAW_MODE Address:%s RawMode=%B\n", strAddress, rawmode);

                    BtDevice stateDevice = (BtDevice) devices.get(strAddress);
                    if (stateDevice != null) {
                        ScannerHandler pHandler = stateDevice.getScanner();
                        if (pHandler != null) {
                            pHandler.setEnabled(rawmode);
                        }
                    }
                }

                break;
            }

            // Rebuilds the scanner with new names: the old parse thread stops and the old scanner
            // gets start(), the name and serial are replaced, then processConnected creates a new
            // scanner and parse thread. It does not check the entry's state first.
            case 160: {
                AppLog.LOG.log("BluetoothService:MSG_UPDATE_DEVICE\n");
                if (extras != null) {
                    BtDevice stateDevice3 = (BtDevice) devices.get(strAddress);
                    if (stateDevice3 != null) {
                        String strName = extras.getString("name");
                        String strBleName = extras.getString("ble_name");

                        stateDevice3.stopParsingThread();

                        ScannerHandler scannerHandler = stateDevice3.getScanner();
                        if (scannerHandler != null) {
                            scannerHandler.start();
                        }

                        stateDevice3.setName(strName);
                        stateDevice3.setSerialNumber(strBleName);

                        processConnected(strAddress);
                    }
                }
                break;
            }

            // Passes the remote address, pin, auto-connect and authentication flags to the
            // scanner's BlueSnap setup.
            case 155: {
                AppLog.LOG.log("BluetoothService:MSG_BLUESNAP_SETUP\n");
                if (extras != null) {
                    String strRemoteAddess = extras.getString("remote_addr");
                    String strPin = extras.getString("pin");
                    boolean bConnect = extras.getBoolean("auto_connect");
                    boolean bAuthen = extras.getBoolean("authen");
                    AppLog.LOG.logf("BluetoothService:MSG_BLUESNAP_SETUP Address:%s remote_addr=%s pin=%s auto_connect=%B authen=%B\n", strAddress, strRemoteAddess, strPin, bConnect, bAuthen);
                    BtDevice stateDevice = (BtDevice) devices.get(strAddress);
                    if (stateDevice != null) {
                        ScannerHandler pHandler = stateDevice.getScanner();
                        if (pHandler != null) {
                            pHandler.setupBlueSnap(strRemoteAddess, strPin, bConnect, bAuthen);
                        }
                    }
                }
                break;
            }

            // arg2 == 1 enables RF, any other value disables it.
            case 1145: {
                AppLog.LOG.log("BluetoothService:MESSAGE_SET_CONSTANT_READ_LOCAL\n");

                if (extras != null) {
                    BtDevice stateDevice = (BtDevice) devices.get(strAddress);
                    if (stateDevice != null) {
                        ScannerHandler pHandler4 = stateDevice.getScanner();
                        if (pHandler4 != null)
                            pHandler4.setRfEnabled(message.arg2 == 1);
                    }
                }

                break;
            }


            // The isIgnore flag is passed to the scanner's setLed.
            case 216: {
                AppLog.LOG.log("MESSAGE_SET_IGONRE_SCANNING_MODE\n");

                if (extras != null) {
                    boolean bIgnoreScanningMode = extras.getBoolean("isIgnore");
                    AppLog.LOG.logf("BluetoothService:MESSAGE_SET_RAW_MODE Address:%s RawMode=%B\n", strAddress, bIgnoreScanningMode);

                    BtDevice stateDevice = (BtDevice) devices.get(strAddress);
                    if (stateDevice != null) {
                        ScannerHandler pHandler = stateDevice.getScanner();
                        if (pHandler != null) {
                            pHandler.setLed(bIgnoreScanningMode);
                        }
                    }
                }

                break;
            }


            // Resumes scanning on the addressed scanner.
            case 122: {
                AppLog.LOG.logf("BluetoothService:MSG_SCAN Address:%s\n", strAddress);
                BtDevice stateDevice2 = (BtDevice) devices.get(strAddress);
                if (stateDevice2 != null) {
                    ScannerHandler pHandler2 = stateDevice2.getScanner();
                    if (pHandler2 != null)
                        pHandler2.resumeScanner();
                }
                break;
            }

            // Echoed to the client with both args; obj must be a String or null, since any other
            // type fails the cast.
            case 123:
                AppLog.LOG.logf("BluetoothService:MESSAGE_BAD_DATA_FORMAT Address:%s\n", strAddress);
                sendDataToClients(123, strAddress, message.arg1, message.arg2, (String) message.obj, null);
                break;

            // start_stop true opens the listening connection, false or absent closes it.
            case 133: {
                boolean bStart = false;
                if (extras != null) {
                    bStart = extras.getBoolean("start_stop");
                }
                AppLog.LOG.logf("BluetoothService:MSG_WAIT_CONNECTION. Start:%B\n", bStart);
                waitConnection(bStart);
                break;
            }

            // show_batt is passed to the scanner's setScanEnabled.
            case 108: {
                AppLog.LOG.log("BluetoothService.MSG_SET_SHOW_BATTERY\n");
                if (extras != null) {
                    AppLog.LOG.logf("BluetoothService:MSG_SET_SHOW_BATTERY Address:%s\n", strAddress);
                    BtDevice stateDevice4 = (BtDevice) devices.get(strAddress);
                    if (stateDevice4 != null) {
                        boolean show_batt = extras.getBoolean("show_batt");
                        ScannerHandler pHandler4 = stateDevice4.getScanner();
                        if (pHandler4 != null)
                            pHandler4.setScanEnabled(show_batt);
                    }
                }
                break;
            }

            // mode defaults to 0 and is passed to the scanner's setPowerLevel.
            case 214: {
                AppLog.LOG.log("BluetoothService.MSG_SET_KEYBOARD_MODE\n");
                if (extras != null) {
                    AppLog.LOG.logf("BluetoothService:MSG_SET_KEYBOARD_MODE Address:%s\n", strAddress);
                    BtDevice stateDevice4 = (BtDevice) devices.get(strAddress);
                    if (stateDevice4 != null) {
                        int mode = extras.getInt("mode", 0);
                        ScannerHandler pHandler4 = stateDevice4.getScanner();
                        if (pHandler4 != null) {
                            pHandler4.setPowerLevel(mode);
                        } else {
                            AppLog.LOG.logf("BluetoothService:MSG_SET_KEYBOARD_MODE Address:%s SCANNER NOT FOUND\n", strAddress);
                        }
                    }
                }
                break;
            }

            // Responses 106 and 107 are only logged.
            case 106:
                AppLog.LOG.logf("BluetoothService:MSG_RFID_START_SEARCHTAGS_RESP Address:%s\n", strAddress);
                break;

            case 107:
                AppLog.LOG.log("BluetoothService:MSG_RFID_STOP_SEARCHTAGS_RESP\n");
                break;

            // Builds a partial ScanSettings2 for applyConfig; string keys absent from the bundle
            // arrive as null, and tid_posting_format is stored in the separator field.
            case 104:

                if (extras != null) {

                    ScanSettings2 settings = new ScanSettings2();
                    settings.constantRead = extras.getBoolean("rfid_constant_read");
                    settings.modeText = extras.getString("tag_type");
                    settings.epcPostingFormat = extras.getString("epc_posting_format");
                    settings.pcPostingFormat = extras.getString("pc_posting_format");
                    settings.crcPostingFormat = extras.getString("crc_posting_format");
                    settings.separator = extras.getString("tid_posting_format");
                    settings.utidPostingFormat = extras.getString("utidu_posting_format");
                    settings.userDataPostingFormat = extras.getString("userdata_posting_format");
                    settings.writeIdFormat = extras.getString("write_id_format");
                    settings.delimiter = extras.getString("rfid_delimiter");

                    AppLog.LOG.logf("BluetoothService.setTidPostingFormat: %s\n", settings.separator);


                    AppLog.LOG.logf("BluetoothService:MSG_RFID_START_SEARCHTAGS Address:%s\n" +
                                    "bConstantRead=%B " +
                                    "strTAG=%s " +
                                    "strEpcPostingFormat=%s " +
                                    "strpcPostingFormat=%s " +
                                    "strcrcPostingFormat=%s " +
                                    "strTidPostingFormat=%s " +
                                    "strUTidUPostingFormat=%s " +
                                    "strUserDataPostingFormat=%s " +
                                    "strDelimiter=%s\n",
                            strAddress,
                            settings.constantRead,
                            settings.modeText,
                            settings.epcPostingFormat,
                            settings.pcPostingFormat,
                            settings.crcPostingFormat,
                            settings.separator,
                            settings.utidPostingFormat,
                            settings.userDataPostingFormat,
                            settings.delimiter);

                    BtDevice stateDevice = (BtDevice) devices.get(strAddress);
                    if (stateDevice != null) {
                        ScannerHandler pHandler = stateDevice.getScanner();
                        if (pHandler != null) {
                            pHandler.applyConfig(settings);

                        }
                    }
                }
                break;

            case 105: {
                AppLog.LOG.log("BluetoothService:MSG_RFID_STOP_SEARCHTAGS\n");
                AppLog.LOG.logf("BluetoothService:MSG_RFID_STOP_SEARCHTAGS Address:%s\n", strAddress);
                BtDevice stateDevice = (BtDevice) devices.get(strAddress);
                if (stateDevice != null) {
                    ScannerHandler pHandler = stateDevice.getScanner();
                    if (pHandler != null)
                        pHandler.finishConnect();
                }
                break;
            }

            // Builds the full ScanSettings2 for startConfig. Bundle keys and field names differ
            // (rfid_reader_power goes to timeoutSeconds, beep to autoFlag, batch_mode to sendAck),
            // so follow the assignments. Absent keys give 0, false or null, except auto_off_time
            // 300 and bleServiceType -1.
            case 120:
                AppLog.LOG.log("BluetoothService.MSG_RFID_SET_SETTINGS\n");

                if (extras != null) {

                    ScanSettings2 settings = new ScanSettings2();
                    settings.constantRead = extras.getBoolean("rfid_constant_read");
                    settings.rssiPost = extras.getBoolean("rfid_rssi_post");
                    settings.showBattery = extras.getBoolean("show_batt");
                    settings.startFlagType = extras.getInt("rfid_scanning_time");
                    settings.stopFlagType = extras.getInt("rfid_interval_time");
                    settings.timeoutSeconds = extras.getInt("rfid_reader_power");
                    settings.startFlag = extras.getString("rfid_scanfob_nfc_mode");
                    settings.epcPostingFormat = extras.getString("epc_posting_format");
                    settings.pcPostingFormat = extras.getString("pc_posting_format");
                    settings.crcPostingFormat = extras.getString("crc_posting_format");
                    settings.byteOrderFormat = extras.getString("byte_order_post");
                    settings.separator = extras.getString("tid_posting_format");
                    settings.utidPostingFormat = extras.getString("utidu_posting_format");
                    settings.userDataPostingFormat = extras.getString("userdata_posting_format");
                    settings.writeIdFormat = extras.getString("write_id_format");
                    settings.userDataSize = extras.getString("userdata_size");
                    settings.modeText = extras.getString("tag_type");
                    settings.delimiter = extras.getString("rfid_delimiter");
                    settings.startByte = extras.getInt("start_byte");
                    settings.actionByte = extras.getInt("action_byte");
                    settings.autoFlag = extras.getBoolean("beep");
                    settings.sendAck = extras.getBoolean("batch_mode");
                    settings.autoClearBatch = extras.getBoolean("autoclear_batch");
                    settings.setupTime = extras.getBoolean("setup_time");
                    settings.rawModeFlag = extras.getBoolean("raw_mode");
                    settings.packetTimerMs = extras.getInt("packet_by_timer");
                    settings.rs4BleMode = extras.getBoolean("rs4_ble_mode");
                    settings.maxLength = extras.getInt("auto_off_time", 300);
                    settings.rs4CredentialFormat = extras.getString("rs4_pacs_credential_format");
                    settings.fixedNumberDigits = extras.getInt("fixed_number_digits", 0);
                    settings.scanMode = extras.getInt("antennas", 0);
                    settings.watchDogTimer = extras.getInt("watch_dog_timer", 0);
                    settings.bleServiceType = extras.getInt("bleServiceType", -1);
                    settings.idBitCount = extras.getInt("id_bit_count", 0);
                    settings.nf4FacPost = extras.getBoolean("nf4_fac_post");
                    settings.group = extras.getBoolean("bGroup");
                    settings.scannerWorkingMode = extras.getString("scanner_working_mode");
                    settings.needToReadBleName = extras.getInt("need_to_read_ble_name");
                    settings.idBitCountSide = extras.getBoolean("id_bit_count_side");
                    settings.showTechInfo = extras.getBoolean("show_tech_info");
                    settings.keyboardFlag = extras.getBoolean("keyboard_mode");
                    settings.maxDelay = extras.getInt("nf4_search_tag_delay");

                    AppLog.LOG.logf("\nBluetoothService:MSG_RFID_SET_SETTINGS Address:%s\n" +
                                    "rfid_constant_read=%B\n" +
                                    "beep=%B\n" +
                                    "rfid_rssi_post=%B\n" +
                                    "show_batt=%B\n" +
                                    "rfid_scanning_time=%d\n" +
                                    "rfid_interval_time=%d\n" +
                                    "rfid_reader_power=%d\n" +
                                    "rfid_scanfob_nfc_mode=%s\n" +
                                    "epc_posting_format=%s\n" +
                                    "pc_posting_format=%s\n" +
                                    "crc_posting_format=%s\n" +
                                    "tid_posting_format=%s\n" +
                                    "utidu_posting_format=%s\n" +
                                    "strUserDataPostingFormast=%s\n" +
                                    "userdata_size=%s\n" +
                                    "tag_type=%s\n" +
                                    "rfid_delimiter=%s\n" +
                                    "start_byte=%d\n" +
                                    "action_byte=%d\n" +
                                    "batch_mode=%B\n" +
                                    "autoclear_batch=%B\n" +
                                    "setup_time=%B\n" +
                                    "packet_by_timer=%B\n" +
                                    "rs4_BLE_Mode=%B\n" +
                                    "auto_off_time=%d\n" +
                                    "RS4PACSCredentialFormat=%s\n" +
                                    "byte_order_post = %s\n" +
                                    "fixed_number_digits = %d\n" +
                                    "antennas = %d\n" +
                                    "watch_dog_timer = %d\n" +
                                    "bleServiceType = %d\n" +
                                    "id_bit_count = %d\n" +
                                    "nf4_fac_post = %B\n" +
                                    "bGroup = %B\n" +
                                    "scanner_working_mode=%s\n" +
                                    "id_bit_count_side=%s\n" +
                                    "show_tech_info= %B\n" +
                                    "keyboard_mode= %B\n" +
                                    "nf4_search_tag_delay= %d\n",
                            strAddress,
                            settings.constantRead,
                            settings.autoFlag,
                            settings.rssiPost,
                            settings.showBattery,
                            settings.startFlagType,
                            settings.stopFlagType,
                            settings.timeoutSeconds,

                            settings.startFlag,
                            settings.epcPostingFormat,
                            settings.pcPostingFormat,
                            settings.crcPostingFormat,
                            settings.separator,
                            settings.utidPostingFormat,

                            settings.userDataPostingFormat,
                            settings.userDataSize,
                            settings.modeText,
                            settings.delimiter,
                            settings.startByte,
                            settings.actionByte,
                            settings.sendAck,
                            settings.autoClearBatch,
                            settings.setupTime,
                            settings.packetTimerMs,
                            settings.rs4BleMode,
                            settings.maxLength,
                            settings.rs4CredentialFormat,
                            settings.byteOrderFormat,
                            settings.fixedNumberDigits,
                            settings.scanMode,
                            settings.watchDogTimer,
                            settings.bleServiceType,
                            settings.idBitCount,
                            settings.nf4FacPost,
                            settings.group,
                            settings.scannerWorkingMode,
                            settings.idBitCountSide,
                            settings.showTechInfo,
                            settings.keyboardFlag,
                            settings.maxDelay
                    );


                    // The settings reach the scanner only if the device is connected and its
                    // scanner exists; otherwise they are discarded.
                    BtDevice stateDevice = (BtDevice) devices.get(strAddress);
                    if (stateDevice != null) {
                        ScannerHandler pHandler = stateDevice.getScanner();
                        if (pHandler != null) {
                            pHandler.startConfig(settings);
                        }
                    }
                }
                break;

            // The new tag text is handed to the scanner's writeEpc.
            case 126: {
                AppLog.LOG.log("BluetoothService.MSG_WRITE_EPC\n");
                if (extras != null) {
                    AppLog.LOG.logf("BluetoothService:MSG_WRITE_EPC Address:%s strNewTag=%s\n", strAddress, extras.getString("tag"));
                    String strNewTag = extras.getString("tag");
                    BtDevice stateDevice = (BtDevice) devices.get(strAddress);
                    if (stateDevice != null) {
                        ScannerHandler pHandler = stateDevice.getScanner();
                        if (pHandler != null)
                            pHandler.writeEpc(strNewTag);
                    }
                }
                break;
            }

            // The NDEF bytes, tag id and offset go to writeBytes; the bytes are also dumped to the
            // log.
            case 151: {
                AppLog.LOG.log("MESSAGE_WRITE_NDEF\n");
                if (extras != null) {
                    byte[] data = extras.getByteArray("ndef_data");
                    String strId = extras.getString("id");
                    int iOffset = extras.getInt("offset");
                    AppLog.LOG.logf("BluetoothService:MESSAGE_WRITE_NDEF Address:%s data=%s strId=%s iOffset=%d\n", strAddress, Arrays.toString(data), strId, iOffset);
                    AppLog.LOG.dump(data);
                    BtDevice stateDevice = (BtDevice) devices.get(strAddress);
                    if (stateDevice != null) {
                        ScannerHandler pHandler = stateDevice.getScanner();
                        if (pHandler != null) {
                            pHandler.writeBytes(strId, data, iOffset);
                        }
                    }
                }
                break;
            }

            // Same bundle as 151 but goes to writeRawBytes.
            case 202: {
                AppLog.LOG.log("MESSAGE_WRITE_NDEF_WITH_READ_CHECK\n");
                if (extras != null) {
                    byte[] data = extras.getByteArray("ndef_data");
                    String strId = extras.getString("id");
                    int iOffset = extras.getInt("offset");
                    AppLog.LOG.logf("BluetoothService:MESSAGE_WRITE_NDEF_WITH_READ_CHECK Address:%s data=%s strId=%s iOffset=%d\n", strAddress, Arrays.toString(data), strId, iOffset);
                    BtDevice stateDevice = (BtDevice) devices.get(strAddress);
                    if (stateDevice != null) {
                        ScannerHandler pHandler = stateDevice.getScanner();
                        if (pHandler != null) {
                            pHandler.writeRawBytes(strId, data, iOffset);
                        }
                    }
                }
                break;
            }

            // The NDX text is written through writeData with a fixed second argument of 0.
            case 208: {
                AppLog.LOG.log("MESSAGE_WRITE_NDX\n");
                if (extras != null) {
                    String strNdx = extras.getString("ndx");
                    AppLog.LOG.logf("BluetoothService:MESSAGE_WRITE_NDX Address:%s data=%s \n", strAddress, strNdx);
                    BtDevice stateDevice = (BtDevice) devices.get(strAddress);
                    if (stateDevice != null) {
                        ScannerHandler pHandler = stateDevice.getScanner();
                        if (pHandler != null) {
                            pHandler.writeData(strNdx, 0);
                        }
                    }
                }
                break;
            }

            // Signals a timeout to the addressed scanner.
            case 157: {
                AppLog.LOG.logf("BluetoothService:MESSAGE_TIMEOUT_WRITE_EPC Address:%s \n", strAddress);

                BtDevice stateDevice = (BtDevice) devices.get(strAddress);
                if (stateDevice != null) {
                    ScannerHandler pHandler = stateDevice.getScanner();
                    if (pHandler != null) {
                        pHandler.onTimeout();
                    }
                }
                break;
            }

            // The payload text is passed unchanged to the scanner's sendCommand.
            case 149: {
                AppLog.LOG.log("MESSAGE_LOCK_TAG\n");
                if (extras != null) {
                    AppLog.LOG.logf("BluetoothService:MESSAGE_LOCK_TAG Address:%s payload=%s\n", strAddress, extras.getString("payload"));
                    String payload = extras.getString("payload");
                    BtDevice stateDevice = (BtDevice) devices.get(strAddress);
                    if (stateDevice != null) {
                        ScannerHandler pHandler = stateDevice.getScanner();
                        if (pHandler != null) {
                            pHandler.sendCommand(payload);
                        }
                    }
                }
                break;
            }

            // Passes tag, user data and offset, in that order, to writeCommand.
            case 128: {
                AppLog.LOG.log("MSG_WRITE_USERDATA\n");
                if (extras != null) {
                    AppLog.LOG.logf("BluetoothService:MSG_WRITE_USERDATA Address:%s Tag=%s UD=%s Offset=%d\n", strAddress, extras.getString("tag"), extras.getString("user_data"), extras.getInt("offset"));
                    String strData = extras.getString("tag");
                    String userData = extras.getString("user_data");
                    int offset = extras.getInt("offset");
                    BtDevice stateDevice = (BtDevice) devices.get(strAddress);
                    if (stateDevice != null) {
                        ScannerHandler pHandler = stateDevice.getScanner();
                        if (pHandler != null) {
                            pHandler.writeCommand(strData, userData, offset);
                        }
                    }
                }
                break;
            }


            // onDataReceived takes offset, length, tag, which is a different order from the log
            // line and bundle keys.
            case 148: {
                AppLog.LOG.log("MSG_READ_USERDATA\n");
                if (extras != null) {
                    AppLog.LOG.logf("BluetoothService:MSG_READ_USERDATA Address:%s Tag=%s length=%s offset=%d\n", strAddress, extras.getString("tag"), extras.getInt("length"), extras.getInt("offset"));
                    String strTag = extras.getString("tag");
                    int strLength = extras.getInt("length");
                    int offset = extras.getInt("offset");
                    BtDevice stateDevice = (BtDevice) devices.get(strAddress);
                    if (stateDevice != null) {
                        ScannerHandler pHandler = stateDevice.getScanner();
                        if (pHandler != null) {
                            pHandler.onDataReceived(offset, strLength, strTag);
                        }
                    }
                }
                break;
            }

            // Resends the start and action bytes on request, the same message 154 sent after each
            // connect.
            case 153: {
                AppLog.LOG.log("BluetoothService:MESSAGE_GET_PACKET_FLAGS\n");
                sendPacketFlags(strAddress);
                break;
            }


            // cmd and ms go to the scanner's checkBlock.
            case 182: {
                AppLog.LOG.log("BluetoothService:MESSAGE_MESSAGE_SET_RTS_LINE\n");
                if (extras != null) {
                    int iCmd = extras.getInt("cmd");
                    int iMS = extras.getInt("ms");
                    AppLog.LOG.logf("BluetoothService:MESSAGE_MESSAGE_SET_RTS_LINE Address:%s cmd=%d mime ms=%d\n", strAddress, iCmd, iMS);
                    BtDevice stateDevice = (BtDevice) devices.get(strAddress);
                    if (stateDevice != null) {
                        ScannerHandler pHandler = stateDevice.getScanner();
                        if (pHandler != null) {
                            pHandler.checkBlock(iCmd, iMS);
                        }
                    }
                }
                break;
            }


            // cmd and param go to the scanner's tryHandleEvent.
            case 183: {
                AppLog.LOG.log("BluetoothService:MESSAGE_MESSAGE_SET_ITAG_CMD\n");
                if (extras != null) {

                    int iCmd = extras.getInt("cmd");
                    int iMS = extras.getInt("param");
                    AppLog.LOG.logf("BluetoothService:MESSAGE_MESSAGE_SET_ITAG_CMD Address:%s cmd=%d mime ms=%d\n", strAddress, iCmd, iMS);
                    BtDevice stateDevice = (BtDevice) devices.get(strAddress);
                    if (stateDevice != null) {
                        ScannerHandler pHandler = stateDevice.getScanner();
                        if (pHandler != null) {
                            pHandler.tryHandleEvent(iCmd, iMS);
                        }
                    }
                }
                break;
            }

            // getByte returns 0 when afi is absent, and that value is still passed to setModeByte.
            case 209: {
                AppLog.LOG.log("BluetoothService.MSG_WRITE_AFI\n");
                if (extras != null) {
                    AppLog.LOG.logf("BluetoothService:MSG_WRITE_AFI Address:%s bAFI=0x%X\n", strAddress, extras.getByte("afi"));
                    byte bAFI = extras.getByte("afi");
                    BtDevice stateDevice = (BtDevice) devices.get(strAddress);
                    if (stateDevice != null) {
                        ScannerHandler pHandler = stateDevice.getScanner();
                        if (pHandler != null)
                            pHandler.setModeByte(bAFI);
                    }
                }
                break;
            }

            // Unknown codes are logged and otherwise ignored.
            default:
                AppLog.LOG.logf("BluetoothService:UNKNOWN_COMMAND [%d]\n", message.what);
                break;
        }
    }

    /**
     * Reports the scanner's start and action bytes to the client as message 154 (arg1 0, arg2 -1);
     * nothing is sent without an entry and scanner.
     */
    void sendPacketFlags(String strAddresssx) {
        AppLog.LOG.log("BluetoothService:SendPacketFlagsToClient\n");


        BtDevice stateDevice = (BtDevice) devices.get(strAddresssx);
        if (stateDevice != null) {
            ScannerHandler pHandler = stateDevice.getScanner();
            if (pHandler != null) {
                int start_byte = pHandler.getStartByte();
                int action_byte = pHandler.getActionByte();
                Bundle data = new Bundle();
                data.putInt("start_byte", start_byte);
                data.putInt("action_byte", action_byte);

                sendDataToClients(154, strAddresssx, 0, -1, null, data);
            }
        }
    }


    /**
     * Must be called before USB connects, scanner creation or the config broadcast, since those
     * read the context field.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Holds one callback only; a new registration replaces the previous one, and null stops all
     * delivery.
     */
    public void registerCallback(ServiceCallback handler) {
        this.clientCallback = handler;
    }


    /**
     * Called on connection status change of the waiting connection
     *
     * @param iStatus New connectio status
     */
    void waitConnectionStatus(int iStatus, String strAddresssx) {
        // Only on state 3 is the listening entry given the remote device's name and address. The
        // client gets 133 before the status is processed for the remote address, which is the
        // reverse of the order used for plain 113 messages. The name is empty for any other state.
        AppLog.LOG.logf("BluetoothService.WaitConnectionStatus: Address=%s State=%s\n", strAddresssx, SioDevice.getStateName(iStatus));
        String strName = "";
        if (iStatus == 3) {
            // The listening entry is found by its fixed key, before setAddress replaces that
            // address with the remote one.
            BtDevice device = (BtDevice) devices.get("wait_connection");
            if (device != null) {

                // getRemoteDevice takes the remote address as the listening connection reported
                // it.
                BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(strAddresssx);
                if (remoteDevice != null) {

                    // Android may return null here. A null name leaves "string" out of the 133
                    // bundle.
                    strName = remoteDevice.getName();

                    device.setName(strName);

                    AppLog.LOG.logf("BluetoothService.WaitConnectionStatus.Updated: Address=%s Name=%s\n", strAddresssx, strName);

                    // The entry takes the remote address and the connected state, so it now reads
                    // as a connected device at that address.
                    device.setAddress(strAddresssx);
                    device.setConnectionState(iStatus);
                }
            }
        }
        sendDataToClients(133, strAddresssx, iStatus, -1, strName, null);
        processConnectionStatus(iStatus, strAddresssx);
    }

    /**
     * Called when a client binds
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder and so the same service instance.
        AppLog.LOG.log("BluetoothService.onBind\n");
        return binder;
    }

    /**
     * On initialization
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.LOG.log("BluetoothService.onCreate\n");
        // Only fetches the Bluetooth adapter; the registry starts empty and devices are added by
        // message 102 or 133.
        initAdapter();

        AppLog.LOG.log("adapter initialized\n");
    }


    /**
     * Called on destroy
     */
    @Override
    public void onDestroy() {
        AppLog.LOG.log("BluetoothService.onDestroy\n");
        // Disconnects and drops every registered device before the service goes away.
        releaseResources();
    }


    /**
     * Called when a client unbinds
     */
    @Override
    public boolean onUnbind(Intent intent) {
        AppLog.LOG.log("BluetoothService.onUnbind\n");
        return super.onUnbind(intent);
    }

    /**
     * The ScannerConfig given to every ScannerHandler created here; scanners report events and
     * request writes through it, and it maps each code onto a client message or a device write.
     */
    public class ScannerCallbacks implements ScannerConfig {

        @Override
        public void sendToDevice(String strAddresssx, int iMsg, int arg1, int arg2, Object obj) {

            // Nothing is relayed unless the device is in state 3, which covers every code below,
            // including the write request 103.
            BtDevice stateDevice = (BtDevice) devices.get(strAddresssx);
            int mScannerState = (stateDevice != null) ? stateDevice.getConnectionState() : 0;

            if (mScannerState != 3) {
                AppLog.LOG.logf("ScannerLibCallbacks. Scanner %s not connected. command ignored [state: %d]\n", strAddresssx, mScannerState);
                return;
            }

            // Text events: arg1 becomes the text length and arg2 the scanner's arg1. For example
            // obj "ABCD" with arg1 7 gives arg1 4, arg2 7. obj must be a non-null String.
            switch (iMsg) {
                case 12:
                case 13:
                case 14:
                case 109:
                case 111:
                case 116:
                case 118:
                case 119:
                case 125:
                case 161:
                case 169:
                case 174:
                case 183:
                case 204:
                case 205:
                case 206:
                case 207:
                case 215: {
                    String str1 = (String) obj;

                    sendDataToClients(iMsg, strAddresssx, str1.length(), arg1, str1, null);

                    break;
                }

                // For these codes the scanner's arg1 stays in arg1 and the text length goes in
                // arg2.
                case 127:
                case 129:
                case 130: {
                    String str1 = (String) obj;

                    sendDataToClients(iMsg, strAddresssx, arg1, str1.length(), str1, null);

                    break;
                }

                // Plain notifications carrying only the code and address.
                case 117:
                case 134:
                case 156:
                case 158:
                case 159:
                case 162:
                case 170:
                case 171:
                case 172:
                case 181:
                case 1162: {
                    sendDataToClients(iMsg, strAddresssx, -1, -1, null, null);
                    break;
                }

                // Only the scanner's arg1 is passed on.
                case 150:
                case 166:
                case 180:
                case 203:
                case 210:
                case 211: {
                    sendDataToClients(iMsg, strAddresssx, arg1, -1, null, null);
                    break;
                }

                // Code 167 moves the scanner's arg1 into arg2.
                case 167: {
                    sendDataToClients(iMsg, strAddresssx, -1, arg1, null, null);
                    break;
                }

                // A write request: the bytes go to the device through sendData, with arg1 as the
                // per-byte pause used on SPP.
                case 103: {
                    if (obj != null) {
                        byte[] buffer = (byte[]) obj;
                        notifySendData(BluetoothService.this, strAddresssx, arg1, buffer);
                    } else {
                        AppLog.LOG.log("ScannerLibCallbacks.handleMessage: MSG_SEND_DATA - NULL data detected!\n");
                    }
                    break;
                }

                // Raw data for the client: arg1 is the byte count, arg2 the scanner's arg1, and
                // the scanner's arg2 travels as rssi in the bundle. Null data is sent with count 0
                // and a null "data" entry.
                case 115: {
                    byte[] message_data_from_scanner = (byte[]) obj;

                    AppLog.LOG.log("ScannerLibCallbacks.MSG_POST_RAWDATA\n");
                    Bundle data = new Bundle();
                    data.putInt("rssi", arg2);

                    if (message_data_from_scanner != null) {
                        data.putByteArray("data", message_data_from_scanner);
                        sendDataToClients(115, strAddresssx, message_data_from_scanner.length, arg1, "", data);
                    } else {
                        AppLog.LOG.log("ScannerLibCallbacks.MSG_POST_RAWDATA. empty data\n");
                        data.putByteArray("data", null);
                        sendDataToClients(115, strAddresssx, 0, arg1, "", data);
                    }
                    break;
                }

                // Sends the scanner's tag list to the client via sendScanList.
                case 41: {
                    notifyScans(BluetoothService.this, strAddresssx);
                    break;
                }

                // The config goes out as a local broadcast with action rs4_configuration and extra
                // rs4_config instead of through the client callback, so the context must have been
                // set.
                case 163: {

                    Rs4ContactlessConfig rs4ContactlessConfig = (Rs4ContactlessConfig) obj;
                    Intent intent = new Intent("rs4_configuration");
                    intent.putExtra("rs4_config", rs4ContactlessConfig);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    break;

                }

                // passed on to the client callback as is
                case 168:
                // These codes bypass sendDataToClients, so obj keeps its type instead of being
                // packed into a Bundle.
                case 177: {
                    // Read once into a local so the null check and the call use the same callback.
                    ServiceCallback handler = clientCallback;
                    if (handler != null) {
                        handler.onCommandObject(strAddresssx, iMsg, obj);
                    }
                    break;
                }

                // Codes 175 and 176 are dropped without the log line that unknown codes get.
                case 175:
                case 176:
                    break;

                default:
                    AppLog.LOG.log("***** ScannerLibCallbacks.SendMessage!!! *****\n");
                    break;
            }
        }


        /**
         * Sends a name and value pair to the client as message 201 under mgap_name and mgap_value;
         * unlike sendToDevice it does not check the connection state.
         */
        @Override
        public void notifyInfo(String strAddresssx, String strClass, String str) {
            Bundle data = new Bundle();

            data.putString("mgap_name", strClass);
            data.putString("mgap_value", str);
            sendDataToClients(201, strAddresssx, -1, -1, null, data);
        }
    }

    /**
     * Returns null when the address has no entry or the entry has no scanner yet, that is before
     * it first reached state 3.
     */
    public ScannerHandler getScanner(String strAddress) {
        ScannerHandler handler = null;
        BtDevice stateDevice = (BtDevice) devices.get(strAddress);
        if (stateDevice != null) {
            handler = stateDevice.getScanner();
        }

        return handler;
    }


}
