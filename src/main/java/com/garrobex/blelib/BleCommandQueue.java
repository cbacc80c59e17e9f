/*
 * Keeps a queue of pending BLE GATT operations and sends them one at a time. Callers enqueue
 * commands under lock and then call triggerNextCommand. It runs processNextCommand only while no
 * command is marked in progress, sends the head command through the matching BLEConnection, and
 * marks it in progress when the send returns status 0. The in-progress flag is cleared by a
 * setCommandInProgress(false) call, by clearCommands when the queue empties, or by the write
 * timer, which then triggers the next command. Write commands stay at the head until they succeed
 * or run out of retries; other commands are removed before sending.
 */
package com.garrobex.blelib;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

import app.ble2.BleOperation;
import app.ble2.NamedList;
import app.ble2.UuidNames;

/*
 * Queue of BLE commands, sent to the devices one at a time.
 */
public class BleCommandQueue {

    /**
     * Status 8 (a failed WRITE_STRING) is resent up to this many times after the first attempt.
     */
    private static final int RETRY_COUNT_MAX=3;
    /**
     * Static, so every queue and every address shares one retry counter. It starts again from 0
     * whenever a different write is sent, so failed writes on one device do not use up the
     * retries of another.
     */
    public static int retryCount=0;
    /**
     * The write the shared retry counter belongs to, compared by identity with each write that is
     * sent.
     */
    private static BleCommandResult retryCommand;
    /**
     * May be null; every send then returns status 1.
     */
    DeviceList connections;

    private boolean commandInProgress=false;
    private BleCommandResult currentCommand;
    /**
     * All queue changes and the in-progress flag are guarded by this monitor. Java monitors are
     * reentrant, so the nested synchronized calls from triggerNextCommand into processNextCommand
     * and nextCommand do not deadlock.
     */
    public volatile Object lock = new Object();

    /**
     * Per-address timer length for write commands. An entry under the address "all" is used for
     * any address that has no entry of its own.
     */
    public class WriteTimeout {
        String address;
        long timeoutMillis;
        public WriteTimeout(String address, long delay) {
            this.address=address;
            this.timeoutMillis=delay;
        }

        @Override
        public String toString() {
            return address;
        }
    }
    /**
     * The values of the most recent setWriteTimeout call. A timer's length comes from the
     * per-address entry, which also decides whether a timer runs.
     */
    long timeoutDelay=0L;
    String timeoutAddress="";
    NamedList writeTimeouts = new NamedList();

    /**
     * Both are non-null only while a write timer is pending; processNextCommand checks
     * timeoutRunnable to detect that.
     */
    private Handler BLEWriteHandler;
    private Runnable timeoutRunnable;

    /**
     * Backing store: used for add, getFirst, removeFirst, removeByAddress and size, always under
     * lock except in log calls.
     */
    private ChipConfig queue;

    BleCommandQueue(DeviceList connections) {

        this.connections = connections;
        queue = new ChipConfig();
    }


    /**
     * Runs on the main Looper when a write timer expires. It clears the in-progress flag even if
     * the write's result has not arrived, then sends whatever is at the head of the queue.
     */
    private void onWriteTimeout() {
        timeoutRunnable = null;
        BLEWriteHandler = null;
        setCommandInProgress(false);
        BLEService.logger.logFormat("BLEQueueHandler[TimeoutWrite]:timeoutWriteRunnable.run() (Queue size: %d)\n", queue.size());
        triggerNextCommand();
    }


    /**
     * Returns 0 on success, or the first failure found: 1 no connection list, 2 unknown address, 3
     * not connected, 4 connect, 5 disconnect, 6 notify, 7 read, 8 string write, 9 byte write, 10
     * characteristic not found, 11 other type. On failure it also sets an error text on the
     * command.
     */
    int sendCommandToBle(BleCommandResult cmd) {
        String address = cmd.getAddress();
        BleOperation type = cmd.getType();
        boolean enable = cmd.getEnable();
        String serviceUuid = cmd.getServiceUuid();
        String charUuid = cmd.getCharUuid();

        int result = 0;
        if (connections != null) {
            BLEConnection bleConnection = connections.find(address);

            if (bleConnection == null) {
                BLEService.logger.log("Connection == null\n");
                result = 2;
                cmd.setError("connection is null");
            } else if (type != BleOperation.CONNECT && !isConnected(address)) {
                BLEService.logger.log("GATT == null\n");
                result = 3;
                cmd.setError("GATT is null");
            } else {
                BluetoothGattCharacteristic gattCharacteristic = null;

                // With a service UUID the characteristic is looked up within that service;
                // otherwise it is found by its own UUID alone. A null charUuid leaves it null, so
                // NOTIFY, READ and writes return 10.
                if (charUuid != null) {
                    if(serviceUuid!=null && serviceUuid.length()>0)
                        gattCharacteristic=bleConnection.getCharacteristic2(serviceUuid, charUuid);
                    else
                        gattCharacteristic=bleConnection.findCharacteristic(charUuid);
                }



                String logstr = String.format("SendBLECommand.[characteristic=%s]:\n[addr=%s] [type=%s]\n",
                        gattCharacteristic != null ? UuidNames.lookupName(charUuid, gattCharacteristic.getUuid().toString()) : "", address, type.toString());

                switch (type) {
                    case CONNECT:
                        logstr += " CONNECT\n";
                        if (!bleConnection.connect(address, enable))
                        {
                            result = 4;
                            cmd.setError("CONNECT error");
                        }
                        break;

                    case DISCONNECT:
                        logstr += " DISCONNECT\n";
                        if (!bleConnection.disconnect()) {
                            result = 5;
                            cmd.setError("DISCONNECT error");
                        }
                        break;

                    case NOTIFY:
                        if (gattCharacteristic != null) {
                            logstr += String.format(" NOTIFY: %B\n", cmd.getEnable());
                            if (!bleConnection.setCharacteristicNotification(gattCharacteristic, cmd.getEnable())) {
                                result = 6;
                                cmd.setError("NOTIFY error");
                            }
                        } else {
                            result = 10;
                            cmd.setError("NOTIFY error: Characteristic is null");
                        }
                        break;

                    case READ:
                        if (gattCharacteristic != null) {
                            logstr += " READ\n";
                            if (!bleConnection.readCharacteristic(gattCharacteristic)) {
                                result = 7;
                                cmd.setError("READ error");
                            }
                        } else {
                            result = 10;
                            cmd.setError("READ error: Characteristic is null");
                        }
                        break;

                    case WRITE_STRING:
                        if (gattCharacteristic != null) {
                            String value = cmd.getStringValue();
                            logstr += String.format(" WRITE_STRING[%d]: %s\n", value.length(), value);


                            gattCharacteristic.setValue(value);
                            if (!bleConnection.writeCharacteristic(gattCharacteristic)) {
                                result = 8;
                                cmd.setError("WRITE_STRING error");
                            }
                        } else {
                            result = 10;
                            cmd.setError("WRITE_STRING error: Characteristic is null");
                        }
                        break;

                    case WRITE_BYTES:
                        if (gattCharacteristic != null) {

                            // array() yields the whole backing array regardless of the buffer's
                            // position and limit, so the logged and written length is the array
                            // length.
                            byte[] value = cmd.getBytes().array();
                            logstr += String.format(" WRITE_BYTES:[%d] ", value.length);
                            for (int i = 0; i < value.length; i++)
                                logstr += String.format("[%02X]", value[i]);
                            logstr += "\n";

                            gattCharacteristic.setValue(cmd.getBytes().array());
                            if (!bleConnection.writeCharacteristic(gattCharacteristic)) {
                                result = 9;
                                cmd.setError("WRITE_BYTES error");
                            }
                        } else {
                            result = 10;
                            cmd.setError("WRITE_BYTES error: Characteristic is null");
                        }

                        break;

                    default:
                        result = 11;
                        cmd.setError("Undefined command");
                        break;
                }
                BLEService.logger.log(logstr);
            }
        } else {
            BLEService.logger.log("ConnectionList == null\n");
            result = 1;
            cmd.setError("device is not connected");
        }

        BLEService.logger.logFormat("*** BLEQueueHandler:SendCommandToBLE.End. Status:%d ****\n", result);

        return result;
    }


    /**
     * Only enqueues and returns the queue's add result; nothing is sent until triggerNextCommand
     * runs.
     */
    boolean addStringCommand(String address, BleOperation type, String serviceUuid, String uuid, String value) {
        synchronized (lock) {

            BLEService.logger.logFormat("BLEQueueHandler:addCommand:[%s] size: %d type: %s characteristic: %s\n", address, queue.size(), type.name(), UuidNames.lookupName(uuid,uuid));
            return queue.add(new BleCommandResult(address, type, serviceUuid, uuid, value));
        }
    }

    boolean addBytesCommand(String address, BleOperation type, String serviceUuid, String uuid, ByteBuffer values) {
        synchronized (lock) {

            BLEService.logger.logFormat("BLEQueueHandler:addCommand:[%s] size: %d type: %s characteristic: %s\n", address, queue.size(), type.name(), UuidNames.lookupName(uuid,uuid));
            return queue.add(new BleCommandResult(address, type, serviceUuid, uuid, values));
        }
    }

    boolean addBooleanCommand(String address, BleOperation type, String serviceUuid, String uuid, boolean enable) {
        synchronized (lock) {

            BLEService.logger.logFormat("BLEQueueHandler:addCommand:[%s] size: %d type: %s characteristic: %s\n", address, queue.size(), type.name(), UuidNames.lookupName(uuid,uuid));
            return queue.add(new BleCommandResult(address, type, serviceUuid, uuid, enable));
        }
    }

    /**
     * For commands with no characteristic, such as CONNECT and DISCONNECT.
     */
    boolean addCommand(String address, BleOperation type, boolean enable) {
        synchronized (lock) {

            BLEService.logger.logFormat("BLEQueueHandler:addCommand:[%s] size: %d type: %s\n", address, queue.size(), type.name());
            return queue.add(new BleCommandResult(address, type, enable));
        }
    }

    /**
     * Cancels a pending write timer and drops every queued command for the address. The
     * in-progress flag is reset only if the queue ends up empty, so a command for another device
     * may still be awaited.
     */
    public void clearCommands(String address) {
        BLEService.logger.logFormat("BLEQueueHandler:clearQueue commands: %s\n", address);
        removeTimeoutCallbacks();
        synchronized (lock) {
            queue.removeByAddress(address);
            if (queue.size() == 0) {
                setCommandInProgress(false);
            }
        }
    }


    /**
     * Removes the head; returns null when removeFirst throws NoSuchElementException on an empty
     * queue.
     */
    BleCommandResult takeCommand() {
        synchronized (lock) {
            try {
                return queue.removeFirst();
            } catch (NoSuchElementException ex) {
            }
            return null;
        }
    }

    /**
     * Same as takeCommand but leaves the head in place.
     */
    BleCommandResult nextCommand() {
        synchronized (lock) {
            try {
                return queue.getFirst();
            } catch (NoSuchElementException ex) {
            }
            return null;
        }
    }

    boolean isCommandInProgress() {
        synchronized (lock) {
            return commandInProgress;
        }
    }

    public boolean isConnected(String address) {
        BLEConnection con;
        if (connections != null) {

            con = connections.find(address);
            if (con != null && con.getState() == 3) return true;
        }
        return false;
    }


    /**
     * Sends the head command and returns it with its status set, or returns null when the queue is
     * empty. Non-write commands are removed before sending; writes stay queued until the retry
     * logic below removes them.
     */
    BleCommandResult processNextCommand() {

        synchronized (lock) {

            BleCommandResult command = nextCommand();
            currentCommand = command;

            if (currentCommand != null) {
                if (currentCommand.getType() == BleOperation.WRITE_BYTES || currentCommand.getType() == BleOperation.WRITE_STRING ) {
                    // An entry for the command's own address takes precedence over the "all"
                    // entry; with neither, or with a delay of 0, no timer runs.
                    WriteTimeout wto = (WriteTimeout) writeTimeouts.findByName(currentCommand.getAddress());
                    if (wto == null)
                        wto = (WriteTimeout) writeTimeouts.findByName("all");
                    if (wto != null && wto.timeoutMillis>0) {
                        BLEService.logger.logFormat("BLEQueueHandler[TimeoutWrite]:processNextCommand[%s]: %d \n", wto.address, wto.timeoutMillis);
                        // Another write's timer is still pending, so this write is not sent: it
                        // gets status -1 and stays at the head. Because the status is not 0,
                        // triggerNextCommand does not mark it in progress, and the timer's expiry
                        // is what resumes the queue.
                        if (timeoutRunnable != null) {
                            BLEService.logger.log("BLEQueueHandler[TimeoutWrite]:processNextCommand. In timeout of Write \n");
                            currentCommand.setStatus(-1);
                            setCommandInProgress(false);
                            currentCommand = null;
                            return command;
                        }

                        // Write commands can have a timeout interval; start its timer.
                        startTimeoutWrite(wto.timeoutMillis);

                    }
                } else
                    takeCommand();


                // currentCommand is the same object as the returned command, so its status is what
                // triggerNextCommand checks.
                int status = sendCommandToBle(currentCommand);
                currentCommand.setStatus(status);
                BLEService.logger.logFormat("status :%d\n",status);

                // Retry logic runs only for writes; the identity check restarts the count when a
                // different write object comes up.
                if( currentCommand.getType() == BleOperation.WRITE_BYTES || currentCommand.getType() == BleOperation.WRITE_STRING) {
                    if (retryCommand != currentCommand) {
                        retryCount = 0;
                        retryCommand = currentCommand;
                    }
                    // Example: a string write fails with 8 on its first send, so retryCount goes 0
                    // to 1 and the command stays at the head for the next trigger. After the
                    // fourth failed send, retryCount is 3, the else branch resets it and removes
                    // the command. Any other status, including a byte-write failure, also removes
                    // it at once.
                    if (status==8 && retryCount < RETRY_COUNT_MAX) {
                        BLEService.logger.logFormat("BLEQueueHandler:processNextCommand. write error. (RetryCount=%d) \n", retryCount);
                        if (retryCount < RETRY_COUNT_MAX) {
                            retryCount++;
                            BLEService.logger.log("BLEQueueHandler:processNextCommand. mRetryCount < RETRY_COUNT_MAX \n");
                        } else {
                            takeCommand();
                        }
                    } else {
                        retryCount = 0;
                        takeCommand();
                    }
                }
            } else {
                // Empty queue: takeCommand finds nothing, and the flag and current command are
                // cleared.
                takeCommand();
                setCommandInProgress(false);
                currentCommand = null;
            }

            return command;
        }
    }

    void setCommandInProgress(boolean value) {
        synchronized (lock) {
            commandInProgress = value;
            if (BLEService.mode == 2)
                BLEService.logger.logFormat("BLEQueueHandler:setCommandInProgress=%B\n", value);
        }
    }

    /**
     * Replaces the entry for the address or appends a new one. Its delay is used by later write
     * timers for that address.
     */
    void setWriteTimeout(String address, long delay) {
        // Only these two fields are overwritten in place; the list entry is a fresh object.
        timeoutAddress=address;
        timeoutDelay=delay;
        WriteTimeout wto = new WriteTimeout(address, delay);
        int ind = writeTimeouts.replaceByName(address, wto );
        if( ind==-1 )
            writeTimeouts.add(wto);
        BLEService.logger.logFormat("BLEQueueHandler:setWriteTimeout. [%s] Delay:%d ListSize:%d Ind:%d\n", address, delay, writeTimeouts.size(), ind);
    }

    /**
     * Overwrites the handler and runnable fields; processNextCommand calls it only when no timer
     * is pending, so no earlier timer is lost.
     */
    void startTimeoutWrite(long delay) {
        BLEService.logger.logFormat("BLEQueueHandler[TimeoutWrite]:StartTimeoutWrite (Queue size: %d)\n", queue.size());
            BLEWriteHandler = new Handler(Looper.getMainLooper());
            timeoutRunnable = () -> onWriteTimeout();
            BLEWriteHandler.postDelayed(timeoutRunnable, delay);
    }

    /**
     * Called by clearCommands before it takes the lock; it only cancels a timer posted by
     * startTimeoutWrite.
     */
    void removeTimeoutCallbacks() {
        if( BLEWriteHandler !=null ) {
            BLEService.logger.log("BLEQueueHandler[TimeoutWrite]:removeCallbacksTimeoutWrite.true\n");
            if (timeoutRunnable !=null) {
                BLEWriteHandler.removeCallbacks(timeoutRunnable);
                timeoutRunnable=null;
            }
            BLEWriteHandler =null;
        } else {
            BLEService.logger.log("BLEQueueHandler[TimeoutWrite]:removeCallbacksTimeoutWrite.false\n");
        }
    }


    /**
     * Sends at most one command per call. A command that fails to send (status not 0) leaves the
     * flag clear, so the next call moves on at once.
     */
    public BleCommandResult triggerNextCommand() {
        BleCommandResult command = null;
        synchronized (lock) {
            if (!isCommandInProgress()) {
                command = processNextCommand();

                if (command != null && command.getStatus() == 0)
                    setCommandInProgress(true);
            } else {
                BLEService.logger.log("BLEQueueHandler:Command in progress, not triggering\n");
            }
        }

        // The logging below runs outside the lock and only when BLEService.mode is 2.
        if (BLEService.mode == 2)
            if( command!=null )
                BLEService.logger.logFormat("BLEQueueHandler:triggerNextCommand. Type:%s\n", command.getType());
            else
                BLEService.logger.log("BLEQueueHandler:triggerNextCommand. NULL\n");
        return command;
    }


}
