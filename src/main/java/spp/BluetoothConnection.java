package spp;

import logging.Logger2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * One Bluetooth SPP (RFCOMM) link: either to a given device (connect) or from the first device
 * that connects to this one (listen). Every state change is posted to the handler as what=113
 * (arg1 the state, "address" in the bundle), and every block of received bytes as what=112 (arg1
 * the byte count, "address" and "data" in the bundle). States: 0 disconnected, 1 connection
 * failed, 2 connecting or waiting for a connection, 3 connected, 4 connection lost, 5
 * disconnecting.
 */
public class BluetoothConnection {

    /**
     * The Serial Port Profile service class.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Service record name while listening.
     */
    private static final String SERVICE_NAME = "SerialDeviceManager";

    private static final String[] stateNames = new String[]{"Disconnected", "Fail", "Connecting", "Connected", "Lost", "Disconnecting", "Trying...", "Ready"};

    private final BluetoothAdapter adapter;
    private final Handler handler;
    private final Logger2 log;
    /**
     * The remote address. A listening connection starts with the label it was created with and
     * takes the remote address once a device has connected.
     */
    private volatile String address;
    private int state;
    /**
     * True from listen() until the accepted connection has been reported. Its state messages
     * carry "wait_connection" = true.
     */
    private boolean waitConnection;
    private volatile boolean logData;

    BluetoothSocket socket;
    private ConnectThread connectThread;
    private AcceptThread acceptThread;
    private ConnectedThread connectedThread;

    public BluetoothConnection(Handler handler, String address, Logger2 log) {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.handler = handler;
        this.address = address;
        this.log = log;
        this.state = 0;
    }

    public static String getStateName(int state) {
        String stateName = "INVALID_STATE";
        if (state >= 0 && state < stateNames.length) {
            stateName = stateNames[state];
        }
        return stateName;
    }

    /**
     * Switches the hex dump of sent and received bytes in the log on or off.
     */
    public void logEvent(boolean enabled, String dir) {
        logData = enabled;
        log.printf("BluetoothConnection.logEvent [%s]: %B (%s)\n", address, enabled, dir);
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int newState) {
        log.printf("BluetoothConnection.setState [%s] %s -> %s\n", address, getStateName(state), getStateName(newState));
        state = newState;

        Message msg = handler.obtainMessage(113, newState, -1);
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        if (waitConnection) {
            bundle.putBoolean("wait_connection", true);
        }
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private void cancelThreads() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
    }

    /**
     * Connects to the device at addr in a thread of its own and reports 2, then 3 or 1.
     */
    public synchronized void connect(String addr, boolean secure) {
        log.printf("BluetoothConnection.connect [%s] secure=%B\n", addr, secure);
        cancelThreads();
        address = addr;
        waitConnection = false;

        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(addr)) {
            setState(1);
            return;
        }

        BluetoothDevice device = adapter.getRemoteDevice(addr);
        connectThread = new ConnectThread(device, secure);
        connectThread.start();
        setState(2);
    }

    /**
     * Waits in a thread of its own for one device to connect. Reports 2 while waiting and 3, with
     * the remote address, once a device has connected.
     */
    public synchronized void listen() {
        log.printf("BluetoothConnection.listen [%s]\n", address);
        cancelThreads();
        waitConnection = true;

        if (adapter == null) {
            setState(1);
            return;
        }

        acceptThread = new AcceptThread();
        acceptThread.start();
        setState(2);
    }

    /**
     * Closes the link and reports 0.
     */
    public synchronized void stop() {
        log.printf("BluetoothConnection.stop [%s]\n", address);
        cancelThreads();
        socket = null;
        setState(0);
    }

    public void writeBytes(byte[] data) {
        ConnectedThread thread;
        synchronized (this) {
            if (state != 3) {
                return;
            }
            thread = connectedThread;
        }
        if (thread != null) {
            thread.write(data);
        }
    }

    public void writeByte(byte data) {
        ConnectedThread thread;
        synchronized (this) {
            if (state != 3) {
                return;
            }
            thread = connectedThread;
        }
        if (thread != null) {
            thread.write(new byte[]{data});
        }
    }

    private synchronized void connected(BluetoothSocket connectedSocket, BluetoothDevice device) {
        log.printf("BluetoothConnection.connected [%s]\n", device.getAddress());
        connectThread = null;
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }

        address = device.getAddress();
        socket = connectedSocket;
        connectedThread = new ConnectedThread(connectedSocket);
        // The state goes out before the first data, so the receiver knows the link when data
        // arrives.
        setState(3);
        waitConnection = false;
        connectedThread.start();
    }

    private synchronized void connectionFailed() {
        connectThread = null;
        acceptThread = null;
        setState(1);
    }

    /**
     * Only a live connection is lost: after stop() the read error of the closed socket is not
     * reported.
     */
    private synchronized void connectionLost(ConnectedThread thread) {
        if (thread != connectedThread || state != 3) {
            return;
        }
        thread.cancel();
        connectedThread = null;
        socket = null;
        setState(4);
    }

    private void postData(byte[] buffer, int count) {
        if (logData) {
            log.logBytes(buffer, count);
        }
        byte[] data = new byte[count];
        System.arraycopy(buffer, 0, data, 0, count);

        Message msg = handler.obtainMessage(112, count, -1);
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putByteArray("data", data);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /**
     * Opens the RFCOMM socket to one device.
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private final boolean secure;
        private BluetoothSocket connectSocket;

        ConnectThread(BluetoothDevice device, boolean secure) {
            this.device = device;
            this.secure = secure;
            setName("BluetoothConnection.Connect");
        }

        @Override
        public void run() {
            BluetoothSocket tmp;
            try {
                if (secure) {
                    tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
                } else {
                    tmp = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                }
                synchronized (this) {
                    connectSocket = tmp;
                }
                // Discovery slows the connection down.
                try {
                    adapter.cancelDiscovery();
                } catch (SecurityException e) {
                    log.printf("BluetoothConnection.cancelDiscovery: %s\n", e.getMessage());
                }
                tmp.connect();
            } catch (IOException | SecurityException e) {
                log.printf("BluetoothConnection.connect failed [%s]: %s\n", device.getAddress(), e.getMessage());
                cancel();
                synchronized (BluetoothConnection.this) {
                    if (connectThread == this) {
                        connectionFailed();
                    }
                }
                return;
            }

            synchronized (BluetoothConnection.this) {
                if (connectThread != this) {
                    // stopped or replaced meanwhile
                    cancel();
                    return;
                }
                connected(tmp, device);
            }
        }

        void cancel() {
            BluetoothSocket tmp;
            synchronized (this) {
                tmp = connectSocket;
                connectSocket = null;
            }
            close(tmp);
        }
    }

    /**
     * Waits for one incoming RFCOMM connection.
     */
    private class AcceptThread extends Thread {
        private BluetoothServerSocket serverSocket;
        private boolean canceled;

        AcceptThread() {
            setName("BluetoothConnection.Accept");
        }

        @Override
        public void run() {
            BluetoothSocket accepted;
            try {
                BluetoothServerSocket tmp = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID);
                synchronized (this) {
                    if (canceled) {
                        close(tmp);
                        return;
                    }
                    serverSocket = tmp;
                }
                accepted = tmp.accept();
            } catch (IOException | SecurityException e) {
                log.printf("BluetoothConnection.listen failed [%s]: %s\n", address, e.getMessage());
                cancel();
                synchronized (BluetoothConnection.this) {
                    if (acceptThread == this) {
                        connectionFailed();
                    }
                }
                return;
            }

            synchronized (BluetoothConnection.this) {
                if (acceptThread != this || accepted == null) {
                    close(accepted);
                    return;
                }
                connected(accepted, accepted.getRemoteDevice());
            }
        }

        void cancel() {
            BluetoothServerSocket tmp;
            synchronized (this) {
                canceled = true;
                tmp = serverSocket;
                serverSocket = null;
            }
            close(tmp);
        }
    }

    /**
     * Reads the connected socket and posts what it receives; writes go out on the caller's thread.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket connectedSocket;
        private InputStream inStream;
        private OutputStream outStream;

        ConnectedThread(BluetoothSocket connectedSocket) {
            this.connectedSocket = connectedSocket;
            setName("BluetoothConnection.Connected");
            try {
                inStream = connectedSocket.getInputStream();
                outStream = connectedSocket.getOutputStream();
            } catch (IOException e) {
                log.printf("BluetoothConnection: no socket streams: %s\n", e.getMessage());
            }
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            try {
                if (inStream == null) {
                    throw new IOException("no input stream");
                }
                while (true) {
                    int count = inStream.read(buffer);
                    if (count < 0) {
                        throw new IOException("end of stream");
                    }
                    if (count > 0) {
                        postData(buffer, count);
                    }
                }
            } catch (IOException e) {
                log.printf("BluetoothConnection.read [%s]: %s\n", address, e.getMessage());
                connectionLost(this);
            }
        }

        void write(byte[] data) {
            if (data == null || outStream == null) {
                return;
            }
            try {
                if (logData) {
                    log.logBytes(data, data.length);
                }
                outStream.write(data);
                outStream.flush();
            } catch (IOException e) {
                log.printf("BluetoothConnection.write [%s]: %s\n", address, e.getMessage());
            }
        }

        void cancel() {
            close(connectedSocket);
        }
    }
}
