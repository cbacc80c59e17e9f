/*
 * Downloads a block-structured data stream from a device over a link whose writes go out through
 * CommandSender and whose incoming bytes arrive through onDataReceived. One shared instance starts
 * a worker thread that runs downloadDex. That thread first calls getConnection, which sends ENQ
 * probes to learn how the peer answers. transfer then runs connectAsMaster and connectAsSlave in
 * the order that answer selects, and exchangeData collects CRC-checked blocks into dexData. Bytes
 * are queued into receivedBytes on the caller's thread and taken one at a time by readByte on the
 * worker, while the send helpers sleep after each write and remember it so the loops can resend
 * it. A 25-second timer stops the run if it is not cleared first, and every step reports progress
 * to StatusListener.
 */
package app.device.config;

import android.os.Messenger;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DexDownloadHandler {

    /**
     * Created on the first getInstance call; later calls return this same object and ignore their
     * arguments.
     */
    private static DexDownloadHandler instance;

    /**
     * Receives every outgoing write, one byte or a whole frame, from sendData on whichever thread
     * is sending.
     */
    public interface CommandSender {
        void sendCommand(String deviceAddress, byte[] data);
    }

    /**
     * Called from the worker thread, from the timer thread through failNoResponse, and from the
     * threads that call onDataReceived or stopDownload; data is non-null only for DOWNLOADED.
     */
    public interface StatusListener {
        void onStatus(String deviceAddress, DownloadState state, String message, byte[] data);
    }

    CommandSender sender;
    StatusListener listener;
    String deviceAddress;

    /**
     * Identifier placed inside the DLE SOH ... DLE ETX frame that connectAsMaster sends when
     * getConnection returned 2; its 18 bytes give a 24-byte frame.
     */
    private static final byte[] masterSequence = "009264230092R01L01".getBytes();

    /**
     * Identifier used by connectAsMaster for any other connection result; its 17 bytes give a
     * 23-byte frame.
     */
    private static final byte[] slaveSequence = "9264230000RR01L01".getBytes();
    /**
     * Millisecond timestamps that sendData uses to log the gap between a send and the next reply;
     * zero means not yet set.
     */
    long lastSendTime;
    long lastReceiveTime;
    /**
     * Holds the trimmed payloads of all accepted blocks in arrival order; startTransfer empties it
     * and downloadDex hands it to the listener on success.
     */
    private byte[] dexData;

    /**
     * The last multi-byte write, kept so the loops can resend it when no reply arrived; sendByte
     * sets it to null.
     */
    byte[] lastPacket;

    /**
     * The last single-byte write; sendBytes sets it to -1 so the resend logic sends lastPacket
     * instead.
     */
    byte lastByte;

    /**
     * Passed to connectAsMaster as its retryCount, whose switch only has cases for 0 and 1.
     */
    private int transferMode = 1;

    /**
     * Synchronized because onDataReceived appends on the data callback's thread while readByte
     * removes from the front on the worker; elements are Byte objects.
     */
    private List receivedBytes = Collections.synchronizedList(new LinkedList());

    /**
     * Cleared by every send and set by onDataReceived; the loops use it to choose between
     * resending the last write and just waiting.
     */
    boolean dataReceived = false;


    /**
     * Set by stopDownload and reset by startDownloadThread; every wait loop checks it and returns
     * its failure code when it is true.
     */
    boolean stopped = false;
    private Thread workerThread;

    /**
     * Together with interruptPending, tracks the bytes that follow an ETB or ETX so
     * interruptThreadSleep can wake the worker once the second checksum byte has arrived.
     */
    private boolean blockEndWaiting;
    private boolean interruptPending;

    private int connectionId = 0;

    private Messenger messenger;

    private DexDownloadHandler(String deviceAddress, Messenger messenger, StatusListener listener, CommandSender sender) {
        dexData = new byte[]{};
        AppLog.LOG.log("DB9DEXAuditDownloadHandler\n");
        this.sender = sender;
        this.listener = listener;
        this.deviceAddress = deviceAddress;
        this.messenger = messenger;
    }

    /**
     * Not synchronized, so the single instance is only guaranteed when the first call is not made
     * from two threads at once.
     */
    public static DexDownloadHandler getInstance(String deviceAddress, Messenger messenger, StatusListener listener, CommandSender sender) {
        if (instance == null) {
            instance = new DexDownloadHandler(deviceAddress, messenger, listener, sender);
        }
        return instance;
    }

    /**
     * Writes each byte as two lowercase hex digits in brackets, negative bytes included; for
     * example {5, 16, -1} gives "[05][10][ff]".
     */
    private String formatBytes(byte[] data) {
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            buff.append(String.format("[%02x]", data[i]));
        }
        return buff.toString();
    }

    /**
     * Returns a new array holding arr1 followed by arr2; neither argument may be null.
     */
    public byte[] concat(byte[] arr1, byte[] arr2) {
        byte[] arr = new byte[arr1.length+ arr2.length];

        System.arraycopy(arr1, 0, arr, 0        , arr1.length);
        System.arraycopy(arr2, 0, arr, arr1.length, arr2.length);
        return arr;
    }

    void startDownloadThread() {
        // Cleared here so a stop from an earlier run does not end the new thread at once.
        stopped = false;

        // Each call creates a fresh thread, and workerThread is overwritten so stopDownload and
        // interruptThreadSleep act on the newest one.
        workerThread = new Thread(this::downloadDex);
        workerThread.start();
    }

    // CRC-16 with the reflected polynomial 0xA001, fed one byte at a time
    private int updateChecksum(int addedCRC, short data) {
        // Only the low 8 bits of data are used, least significant first, so a sign-extended
        // negative byte gives the same result as its unsigned value. For example,
        // updateChecksum(0, 1) yields 0xC0C1. When a sender appends the result low byte first,
        // feeding those two bytes through here brings the register to 0, which is what the receive
        // loops test for.
        int crc = addedCRC;
        for (int i = 0; i < 8; ++i, data >>= 1) {

            int bit = ((crc ^ data) & 0x01) > 0 ? 1 : 0;
            crc >>= 1;
            if (bit > 0) {
                crc ^= 0xA001;
            }
        }
        return crc;
    }

    /**
     * Drops zero bytes from the end only; {65, 66, 0, 0} becomes {65, 66}, and an all-zero or
     * empty array becomes empty. Zeros inside the data are kept, but real zero bytes at the end of
     * a block are removed as well.
     */
    static byte[] trimTrailingZeros(byte[] array) {
        int i = array.length - 1;
        while (i >= 0 && array[i] == 0) {
            --i;
        }

        return Arrays.copyOf(array, i + 1);
    }

    /**
     * Runs on the worker thread from start to finish, and the watchdog is armed before any I/O so
     * a peer that never answers still ends the run.
     */
    private void downloadDex() {
        startDownloadWatchdog("DEX downloading... ");

        listener.onStatus(deviceAddress, DownloadState.DOWNLOAD_STARTED, "Download started", null);

        // A result of 0 means every stage succeeded; any other value is a failure code returned by
        // the stage that gave up.
        int status = startTransfer(transferMode);
        if (status == 0) {
            AppLog.LOG.log("startGetDex\n");
            logMessage("DEX transfer success");
            logMessage(new String(dexData));
            listener.onStatus(deviceAddress, DownloadState.DOWNLOADED, "DEX transfer success", dexData);
        } else {
            logMessage("DEX transfer failed with code: " + status);
            listener.onStatus(deviceAddress, DownloadState.ERROR, "DEX transfer failed with code: " + status, null);
        }
        // Cleared on both outcomes so the 25-second timer cannot report a timeout after the run
        // has already ended.
        clearResponseTimer();
    }

    public void startDownloadWatchdog(String msg) {
        // Replaces any timer that is already armed; the message argument does not affect the
        // timeout.
        startResponseTimer(25000L);
    }

    /**
     * Runs on the timer thread. The listener first gets ERROR here, then STOPPED from
     * stopDownload, and then usually a second ERROR from the worker once its loop sees stopped and
     * returns a code.
     */
    private void failNoResponse() {
        listener.onStatus(deviceAddress, DownloadState.ERROR, "DEX transfer failed:  no response", null);
        stopDownload();
    }

    private void logMessage(String msg) {
        AppLog.LOG.logFormat("DEXDB9AuditDownloadHandler %s\n", msg);
    }

    /**
     * The caller passes the whole 512-byte receive buffer, so the unused zero tail is cut off
     * before the bytes are appended to dexData.
     */
    private void saveBlock(byte[] block) {
        AppLog.LOG.log("saveBlock\n");
        AppLog.LOG.logBytes(block);
        byte[] res = trimTrailingZeros(block);
        dexData = concat(dexData, res);
        AppLog.LOG.logBytes(dexData);
    }

    private int startTransfer(int transferMode) {
        lastReceiveTime = 0;
        lastSendTime = 0;
        // A fresh queue drops any bytes left over from an earlier run before the handshake begins.
        receivedBytes = Collections.synchronizedList(new LinkedList());
        dexData = new byte[]{};

        return this.transfer(transferMode);
    }

    public void stopDownload() {
        AppLog.LOG.log("stopDEXDownloadTask\n");
        // A thread whose interrupt flag is still set is treated as already stopping. Because the
        // send helpers' sleeps clear that flag when they catch the interrupt, a later call can act
        // again.
        if (workerThread != null && !workerThread.isInterrupted()) {
            AppLog.LOG.log("stopDEXDownloadTask_1\n");
            listener.onStatus(deviceAddress, DownloadState.STOPPED, "Stop DEX download task", null);
            logMessage("Stop DEX download task");
            stopped = true;
            // The interrupt ends any Thread.sleep the worker is in, so the next check of stopped
            // happens without waiting out the sleep.
            workerThread.interrupt();

            clearResponseTimer();
        }
    }
    /**
     * Sends this side's identifier frame and waits for it to be acknowledged, returning 0 on
     * success and 11 after five idle passes, a stop, or a byte other than DLE right after the
     * frame. States: 0 waits for DLE after ENQ, 1 waits for '0', 3 builds and sends the frame, 4
     * waits for DLE, and 5 waits for '0' or '1'.
     */
    private int connectAsMaster(int retryCount, int connectionResult) {

        AppLog.LOG.log("connectAsMaster\n");
        logMessage("Connect as master");
        listener.onStatus(deviceAddress, DownloadState.DOWNLOADING, "Connect as master", null);

        byte[] sendBuffer = new byte[masterSequence.length];
        int state;
        // 2 is what getConnection returns when the peer answered ENQ with ENQ, so this side starts
        // with its own ENQ; otherwise it goes straight to sending the frame in state 3.
        if (connectionResult == 2) {    // DEX_MASTER
            AppLog.LOG.log("connectAsMaster DEX_MASTER\n");
            Log.d("DB9DEXAudit", "connectAsMaster DEX_MASTER");
            state = 0;
        // Both cases copy the same sequence; any other retryCount leaves sendBuffer as zeros of
        // the master sequence's length.
        switch (retryCount) {
            case 0:
                AppLog.LOG.log("connectAsMaster DEX_MASTER case 0\n");
                sendBuffer = Arrays.copyOf(masterSequence, masterSequence.length);
                break;
            case 1:
                AppLog.LOG.log("connectAsMaster DEX_MASTER case 1\n");
                sendBuffer = Arrays.copyOf(masterSequence, masterSequence.length);
                break;
        }

        sendByte(connectionId, (byte) 5, 100);

        }else{
            state = 3;
            AppLog.LOG.log("connectAsMaster SLAVE\n");
            Log.d("DB9DEXAudit", "connectAsMaster SLAVE");
            switch (retryCount) {
                case 0:
                    AppLog.LOG.log("connectAsMaster SLAVE case 0\n");
                    sendBuffer = Arrays.copyOf(slaveSequence, slaveSequence.length);
                    break;
                case 1:
                    AppLog.LOG.log("connectAsMaster SLAVE case 1\n");
                    sendBuffer = Arrays.copyOf(slaveSequence, slaveSequence.length);
                    break;
            }

            Log.d("DB9DEXAudit", "connectAsMaster set state=3");
            AppLog.LOG.log("connectAsMaster SLAVE set state 3\n");
        }

        var i = sendBuffer.length;

        // Counts passes without progress; every handled byte resets it to 5, so about five idle
        // passes in a row end the attempt with 11.
        var outerCount = 5;
        while (true) {
            if (outerCount > 0 && !stopped) {
                AppLog.LOG.log("connectAsMaster while\n");
                Log.d("DB9DEXAudit", "connectAsMaster while");
            }
            else {
                return 11;
            }
            // readByte returns 0 when the queue is empty, so a zero here is read as no data.
            byte ch = (byte) readByte(0);

            // State 3 runs without waiting for a byte because it sends rather than reads, but the
            // byte taken from the queue on that pass is still consumed and dropped.
            if (state == 3 || (ch != 0)) {
                AppLog.LOG.log("connectAsMaster while state == 3 || (Ch != 0)\n");
                int k;
                switch (state) {
                    case 0:
                        AppLog.LOG.log("connectAsMaster while case 0\n");
                        if (ch == 16) {
                            AppLog.LOG.log("connectAsMaster while case 0 DLE\n");
                            state = 1;
                        } else {
                            sendByte(connectionId, (byte) 5, 100);
                        }
                        outerCount = 5;
                        break;
                    case 1:
                        AppLog.LOG.log("connectAsMaster while case 1\n");
                        if (ch == 48) {
                            AppLog.LOG.log("connectAsMaster while case 1 byte 0x30\n");
                            state = 3;
                        } else {
                            sendByte(connectionId, (byte) 5, 100);
                            state = 0;
                        }
                        outerCount = 5;
                        break;
                    case 2:
                    default:
                        break;
                    case 3:
                        AppLog.LOG.log("connectAsMaster while case 3\n");
                        // DLE SOH <identifier> DLE ETX <CRC low> <CRC high>
                        int index = 0;
                        // Two header bytes, the identifier, DLE ETX and two CRC bytes make i + 6
                        // bytes; with the 18-byte master identifier that is 24.
                        byte[] HexByteArr = new byte[i + 6];
                        HexByteArr[index++] = 16;
                        HexByteArr[index++] = 1;
                        // The CRC covers the identifier and the ETX, but not the leading DLE SOH
                        // or the DLE before ETX, matching what connectAsSlave checksums.
                        int checksum = 0;
                        for (k = 0; k < i; ++k) {
                            checksum = updateChecksum(checksum, sendBuffer[k]);
                            HexByteArr[index++] = sendBuffer[k];
                        }
                        HexByteArr[index++] = 16;
                        int etx = 3;
                        checksum = updateChecksum(checksum, (short) etx);
                        AppLog.LOG.logFormat("connectAsMaster while case 3 Transmit checksum: %s\n", Integer.toBinaryString(checksum));
                        HexByteArr[index++] = 3;
                        // The low byte goes first and then the high byte, the order that brings
                        // the receiver's register back to 0.
                        HexByteArr[index++] = (byte) checksum;
                        HexByteArr[index++] = (byte) (checksum >> 8);

                        sendBytes(connectionId, HexByteArr, 1000);

                        state = 4;
                        outerCount = 5;
                        break;
                    case 4:
                        if (ch == 16) {
                            state = 5;
                        } else {
                            return 11;
                        }
                        outerCount = 5;
                        break;
                    case 5:
                        // Either acknowledgement digit is accepted; EOT then closes this phase and
                        // the method reports success.
                        if (ch == 48 || ch == 49) {
                            sendByte(connectionId, (byte) 4, 5);
                            return 0;
                        } else {
                            // After a NAK the loop goes back to state 0, which waits for DLE '0'
                            // even if this attempt began in state 3.
                            sendByte(connectionId, (byte) 21,  200);
                            state = 0;
                        }
                        outerCount = 5;
                        break;
                }
            }
            // With no reply since the last write, the write is repeated and the thread waits 300
            // ms; if replies came but the queue is now empty, it just waits 500 ms.
            if (!this.dataReceived) {
                if (this.lastByte != -1) {
                    sendByte(this.connectionId, this.lastByte,  300);
                } else if (this.lastPacket != null) {
                    sendBytes(this.connectionId, this.lastPacket,  300);
                }
            } else if (receivedBytes.isEmpty()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException iex) {
                    AppLog.LOG.log("connectAsMaster InterruptedException\n");
                }
            }
            outerCount--;
        }
    }
    public void startResponseTimer(Long timeout){
        AppLog.LOG.log("Scanner.startResponseTimer\n");
        clearResponseTimer();
        // The task clears the timer references before reporting, so the stopDownload that follows
        // finds no timer left to cancel.
        responseTask= new TimerTask() {
            @Override
            public void run() {
                resetResponseTimer();
                onResponseTimeout();
            }
        };
        // Each call starts a new Timer, and with it a new timer thread; the old one was cancelled
        // by clearResponseTimer above.
        responseTimer = new Timer();
        responseTimer.schedule(responseTask,
                timeout);
    }


    private void onResponseTimeout() {
        failNoResponse();
    }

    private void resetResponseTimer() {
        clearResponseTimer();
    }
    /**
     * Does nothing when no timer is armed, so it is called both before arming and after every run.
     */
    private void clearResponseTimer(){
        AppLog.LOG.log("BluetoothManager.StopWaitingEndSession\n");
        // If a timer is already running
        // Stop the timer
        if (responseTask != null) {
            responseTask.cancel();
            responseTask = null;
        }
        if (responseTimer != null) {
            responseTimer.cancel();
            responseTimer = null;
        }
    }
    /**
     * Shared by the worker thread, which arms and clears the timer, and the timer thread, which
     * clears it when it fires.
     */
    private TimerTask responseTask = null;
    private Timer responseTimer = null;

    /**
     * getConnection's 0 becomes 13 and its 14 passes through unchanged. For 1 or 2 both handshakes
     * run in an order that depends on the peer's answer, then exchangeData runs, and the first
     * positive code from any stage is returned.
     */
    int transfer(int transferMode) {
        AppLog.LOG.log("transfer\n");
        int connectResult = getConnection(10);

        int exchangeResult;
        switch (connectResult) {
            case 0:
                AppLog.LOG.log("transfer DEX_FAIL\n");
                return 13;

            // The peer answered ENQ with DLE, so this side sends its frame first from state 3. A
            // byte still queued after that DLE is consumed by connectAsMaster's first pass. The
            // peer's frame is read afterwards.
            case 1:
                AppLog.LOG.log("transfer DEX_SLAVE\n");

                exchangeResult = this.connectAsMaster(transferMode, connectResult);
                if (exchangeResult > 0) {
                    return exchangeResult;
                }

                exchangeResult = this.connectAsSlave();
                if (exchangeResult > 0) {
                    return exchangeResult;
                }
                break;
            // The peer answered ENQ with ENQ, so its frame is read first, and then connectAsMaster
            // starts from its own ENQ.
            case 2:
                AppLog.LOG.log("transfer DEX_MASTER\n");

                exchangeResult = this.connectAsSlave();
                if (exchangeResult > 0) {
                    return exchangeResult;
                }

                exchangeResult = this.connectAsMaster(transferMode, connectResult);
                if (exchangeResult > 0) {
                    return exchangeResult;
                }
                break;

            case 14:
                AppLog.LOG.log("transfer DEX_STOPPED\n");

                exchangeResult = connectResult;
                return exchangeResult;

            default:
                AppLog.LOG.log("transfer default\n");
                return 3;
        }

        exchangeResult = this.exchangeData();
        if (exchangeResult > 0) {
            return exchangeResult;
        }

        return 0;
    }

    /**
     * Reads one frame of the form DLE SOH data DLE ETX crc crc. It answers ENQ with DLE '0',
     * accepts a good frame with DLE '1' and rejects a bad one with NAK. It returns 0 when EOT
     * arrives, and 10 after five idle passes or a stop.
     */
    int connectAsSlave() {
        AppLog.LOG.log("connectAsSlave\n");
        int ch = 0;
        int state = 0;
        int pos = 0;
        int crc = 0;
        byte[] receive = new byte[512];
        logMessage("Connect as slave");
        listener.onStatus(deviceAddress, DownloadState.DOWNLOADING, "Connect as slave", null);

        try {
            Thread.sleep(500L);
        } catch (InterruptedException iex) {
            AppLog.LOG.log("connectAsSlave InterruptedException\n");
            iex.printStackTrace();
        }

        int outerCount = 5;
        while (true){

            if (outerCount > 0 && !stopped) {
                AppLog.LOG.log("connectAsSlave retry\n");
            } else {
                AppLog.LOG.log("connectAsSlave return 10\n");
                return 10;
            }

            // Checked before readByte removes the byte, so a real 0x00 can be told apart from an
            // empty queue.
            boolean byteArrived = !receivedBytes.isEmpty();
            ch = (byte) readByte(0);
            // the CRC bytes after ETX are taken even when they are 0
            if (ch != 0 || (byteArrived && (state == 4 || state == 5))) {
                AppLog.LOG.log("connectAsSlave retry Ch != 0\n");
                switch (state) {
                    case 0:
                        AppLog.LOG.log("connectAsSlave retry case 0\n");
                        if (ch == 4) {
                            AppLog.LOG.log("connectAsSlave retry case 0 EOT\n");
                            return 0;
                        }

                        if (ch == 5) {
                            AppLog.LOG.log("connectAsSlave retry case 0 ENQ\n");
                            sendByte(connectionId, (byte) 16, 15);
                            sendByte(connectionId, (byte) 48,  600);
                            state = 0;
                        } else if (ch == 16) {
                            AppLog.LOG.log("connectAsSlave retry case 0 DLE\n");
                            state = 1;
                        }

                        outerCount = 5;
                        break;
                    case 1:
                        AppLog.LOG.log("connectAsSlave retry case 1\n");
                        if (ch == 1) {
                            AppLog.LOG.log("connectAsSlave retry case 1 SOH\n");
                            state = 2;
                            pos = 0;
                            crc = 0;
                        } else {
                            state = 0;
                        }

                        outerCount = 5;
                        break;
                    case 2:
                        AppLog.LOG.log("connectAsSlave retry case 2\n");
                        // A DLE always ends the data, so raw DLE bytes cannot appear inside the
                        // identifier here.
                        if (ch == 16) {
                            AppLog.LOG.log("connectAsSlave retry case 1 DEL\n");
                            state = 3;
                        } else {
                            receive[pos] = (byte) ch;
                            ++pos;
                            crc = this.updateChecksum(crc, (short) (ch & 255));
                            // A frame that would pass 512 bytes is dropped by going back to state
                            // 0 and waiting for a new DLE.
                            if (pos >= 512) {
                                AppLog.LOG.log("connectAsSlave retry case 1 pos>=MAX_BUFFER\n");
                                state = 0;
                            }
                        }

                        outerCount = 5;
                        break;
                    case 3:
                        AppLog.LOG.log("connectAsSlave retry case 3\n");
                        if (ch == 3) {
                            AppLog.LOG.log("connectAsSlave retry case 3 ETX\n");
                            state = 4;
                            crc = this.updateChecksum(crc, (short) (ch & 255));
                        } else {
                            state = 0;
                        }

                        outerCount = 5;
                        break;
                    case 4:
                        AppLog.LOG.log("connectAsSlave retry case 4\n");
                        state = 5;
                        crc = this.updateChecksum(crc, (short) (ch & 255));
                        outerCount = 5;
                        break;
                    case 5:
                        AppLog.LOG.log("connectAsSlave retry case 5\n");
                        state = 0;
                        crc = this.updateChecksum(crc, (short) (ch & 255));
                        // For an intact frame, running the data, the ETX and both received CRC
                        // bytes through the checksum leaves exactly 0.
                        if (crc == 0) {
                            AppLog.LOG.log("connectAsSlave retry case 5 CRC==0\n");
                            // After DLE '1' the state returns to 0, where EOT ends the method or
                            // another DLE starts a new frame.
                            sendByte(connectionId, (byte) 16, 15);
                            sendByte(connectionId, (byte) 49,  300);
                        } else {
                            AppLog.LOG.log("connectAsSlave retry case 5 else\n");
                            sendByte(connectionId, (byte) 21,  300);
                        }

                        outerCount = 5;
                }
            }
            if (!this.dataReceived) {
                if (this.lastByte != -1) {
                    sendByte(this.connectionId, this.lastByte, 300);
                } else if (this.lastPacket != null) {
                    sendBytes(this.connectionId, this.lastPacket,  300);
                }
            } else if (!byteArrived) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException iex) {
                    AppLog.LOG.log("connectAsSlave InterruptedException\n");
                }
            }
            outerCount--;

        }
    }

    /**
     * After a 2-second pause it reads blocks of the form DLE STX data DLE ETB crc crc, and the
     * last block of the form DLE STX data DLE ETX crc crc. Each good block is saved and
     * acknowledged. It returns 0 once EOT or a final DLE '0' or '1' follows the last block, and 12
     * on a stop, five idle passes, or an overfull block.
     */
    int exchangeData() {
        AppLog.LOG.log("exchangeData\n");
        int cs = 0;
        int state = 0;
        int pos = 0;
        // Alternates the acknowledgement digit: the first good block gets DLE '1', the second DLE
        // '0', the third DLE '1' again.
        int retryCount = 1;
        byte[] receive = new byte[512];

        try {
            Thread.sleep(2000);
        }
        catch (InterruptedException iex) {
            AppLog.LOG.log("exchangeData InterruptedException\n");
            iex.printStackTrace();
            // An interrupt from interruptThreadSleep can also end this pause; only a stop ends the
            // method here.
            if (stopped) {
                return 12;
            }
        }

        int i = 5;
        while (true) {
            if (i > 0 && !stopped) {
                AppLog.LOG.logFormat("exchangeData, retry=%d\n", i);
            }
            else {
                return 12;
            }

            boolean byteArrived = !receivedBytes.isEmpty();
            byte ch = (byte) readByte(0);
            // the checksum bytes after ETB or ETX are taken even when they are 0
            if (ch != 0 || (byteArrived && state >= 4 && state <= 7)) {
                switch (state) {
                    case 0:
                        AppLog.LOG.log("exchangeData case 0\n");
                        if (ch == 5) {
                            AppLog.LOG.log("exchangeData case 0 ENQ\n");
                            sendByte(connectionId, (byte) 16, 15);
                            sendByte(connectionId, (byte) 48,  1000);
                        } else if (ch == 16) {
                            AppLog.LOG.log("exchangeData case 0 DLE\n");
                            state = 1;
                        }
                        break;
                    case 1:
                        AppLog.LOG.log("exchangeData case 1\n");
                        if (ch == 2) {
                            AppLog.LOG.log("exchangeData case 1 STX\n");

                            state = 2;
                            pos = 0;
                            cs = 0;
                            break;
                        }
                        // any byte other than STX is handled as block data
                    case 2:
                        AppLog.LOG.log("exchangeData case 2\n");
                        // DLE always ends the data, and what follows decides whether the block is
                        // intermediate, final, or invalid.
                        if (ch == 16) {
                            AppLog.LOG.log("exchangeData case 1 DLE\n");
                            state = 3;
                        } else if (pos + 1 >= 512) {
                            AppLog.LOG.log("exchangeData case 1 DLE return 12\n");
                            return 12;
                        } else {
                            receive[pos] = (byte) ch;
                            ++pos;
                            cs = this.updateChecksum(cs, (short) (ch & 255));
                        }
                        break;
                    case 3:
                        AppLog.LOG.log("exchangeData case 3\n");
                        // ETB means more blocks follow and leads through states 4 and 5; ETX marks
                        // the last block and leads through states 6 and 7 to state 8.
                        if (ch == 23) {
                            AppLog.LOG.log("exchangeData case 3 ETB\n");
                            cs = this.updateChecksum(cs, (short) (ch & 255));
                            state = 4;
                        } else if (ch == 3) {
                            AppLog.LOG.log("exchangeData case 3 ETX\n");
                            state = 6;
                            cs = this.updateChecksum(cs, (short) (ch & 255));
                        } else {
                            sendByte(connectionId, (byte) 21,  200);
                            state = 0;
                        }
                        break;
                    case 4:
                        AppLog.LOG.log("exchangeData case 4\n");
                        state = 5;
                        cs = this.updateChecksum(cs, (short) (ch & 255));
                        break;
                    case 5:
                        AppLog.LOG.log("exchangeData case 5\n");
                        state = 0;
                        cs = this.updateChecksum(cs, (short) (ch & 255));
                        // Both checksum bytes have been included, so 0 means the block arrived
                        // intact; otherwise NAK asks for it again and the loop waits for a new
                        // DLE.
                        if (cs == 0) {
                            AppLog.LOG.log("exchangeData case 5 CRC==0\n");
                            sendByte(connectionId, (byte) 16, 15);
                            sendByte(connectionId, (byte) (retryCount % 2 == 1 ? 49 : 48),  1000);

                            ++retryCount;
                            saveBlock(receive);
                            // A new zeroed buffer keeps bytes from this block out of the next,
                            // shorter one.
                            receive = new byte[512];
                        } else {
                            sendByte(connectionId, (byte) 21,  200);
                            state = 0;
                        }
                        break;
                    case 6:
                        AppLog.LOG.log("exchangeData case 6\n");
                        state = 7;
                        cs = this.updateChecksum(cs, (short) (ch & 255));
                        break;
                    case 7:
                        AppLog.LOG.log("exchangeData case 7\n");
                        state = 8;
                        cs = this.updateChecksum(cs, (short) (ch & 255));
                        if (cs == 0) {
                            AppLog.LOG.log("exchangeData case 7 CRC 0\n");
                            sendByte(connectionId, (byte) 16, 15);
                            sendByte(connectionId, (byte) (retryCount % 2 == 1 ? 49 : 48),  1000);

                            ++retryCount;
                            saveBlock(receive);
                            receive = new byte[512];
                        } else {
                            sendByte(connectionId, (byte) 21,  1000);
                            state = 0;
                        }
                        break;
                    // Reached only after the last block: EOT or a DLE-prefixed '0' or '1' ends the
                    // download with success, a DLE alone is skipped, and any other byte gets a NAK
                    // and a return to state 0.
                    case 8:
                        AppLog.LOG.log("exchangeData case 8\n");
                        if (ch != 4) {
                            if (ch == 16) {
                                break;
                            }

                            if (ch == 48 || ch == 49) {
                                AppLog.LOG.log("exchangeData case 8 0x10 0x30 (0x31) decide to return success in this case\n");
                                return 0;
                            }
                        } else {
                            AppLog.LOG.log("exchangeData case 8 EOT\n");
                            return 0;
                        }

                        sendByte(connectionId, (byte) 21,  1000);
                        state = 0;
                }
                // Any byte that reached the switch counts as progress and restarts the idle count.
                i = 5;
            }

            // Same resend-or-wait logic as the handshakes, but with a 500 ms wait after each
            // resend.
            if (!this.dataReceived) {
                if (this.lastByte !=-1) {
                    sendByte(this.connectionId, this.lastByte,  500);
                } else if (this.lastPacket != null) {
                    sendBytes(this.connectionId, this.lastPacket,  500);
                }
            } else if (!byteArrived) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException iex) {
                    AppLog.LOG.log("exchangeData InterruptedException\n");
                }
            }

            i--;
        }

    }

    /**
     * Sends ENQ and waits 500 ms before each read, so ten attempts take about 5 seconds. Only the
     * first queued byte is examined, and bytes behind it stay queued for the next stage. A byte
     * other than ENQ or DLE just counts as a failed attempt.
     */
    int getConnection(int retryCount) {
        AppLog.LOG.log("getConnection\n");
        int i = 0;
        byte ch;

        do {
            this.sendByte(connectionId, (byte) 5, 500);
            ch = (byte) this.readByte(0);
            if (ch != 0) {
                AppLog.LOG.log("getConnection Ch != 0\n");
                if (ch == 5) {
                    AppLog.LOG.log("getConnection  ENQ\n");
                    Log.d("DB9DEXAudit","Connecting as master...");
                    logMessage("Connecting as master...");
                    listener.onStatus(deviceAddress, DownloadState.DOWNLOADING, "Connecting as master...", null);
                    AppLog.LOG.log(": Connecting as master...\n");
                    return 2;
                }

                if (ch == 16) {
                    AppLog.LOG.log("getConnection  DLE\n");
                    Log.d("DB9DEXAudit","Connecting as slave...\n");
                    logMessage("Connecting as slave...");
                    listener.onStatus(deviceAddress, DownloadState.DOWNLOADING, "Connecting as slave...", null);
                    AppLog.LOG.log(": Connecting as slave...\n");
                    return 1;
                }
            }
            ++i;
        } while (i < retryCount && !stopped);
        Log.d("DB9DEXAudit","DEX Connection failed...");
        AppLog.LOG.log("getConnection failed\n");

        // 14 lets transfer tell a user stop apart from a peer that never answered, which gives 0.
        return stopped ? 14 : 0;
    }

   void interruptThreadSleep(byte value) {
        // Only ETB or ETX can arm the tracker when it is idle. The next byte of any value moves it
        // to pending, and the byte after that interrupts the worker. For example, ETX, 0x12, 0x34
        // interrupts on 0x34. An interrupt that reaches a thread that is not sleeping stays set
        // and ends its next sleep at once.
        if (value != 23 && value != 3 || blockEndWaiting || interruptPending) {
            if (blockEndWaiting) {
                blockEndWaiting = false;
                interruptPending = true;
            } else if (interruptPending) {
                AppLog.LOG.log("###interruptThreadSleep interrupt\n");
                if (workerThread != null) {
                    workerThread.interrupt();
                }
                interruptPending = false;
                blockEndWaiting = false;
            }
        } else {
            AppLog.LOG.log("###interruptThreadSleep waitingBlockEnd\n");

            blockEndWaiting = true;
        }


    }

    void onDataReceived(byte[] data) {

            // Empty input, null input, and anything arriving after a stop are ignored, so stale
            // bytes are not queued after the worker gives up.
            if (data != null && data.length > 0 && !stopped) {
                dataReceived = true;

                // The assignment inside the log call records the arrival time that sendData later
                // uses to log the reply gap.
                AppLog.LOG.logFormat("lastReceiveMilliseconds %s\n", String.valueOf(lastReceiveTime = new Date().getTime()));

                logMessage(formatBytes(data));
                listener.onStatus(deviceAddress, DownloadState.RECEIVED_DATA_RESPONSE, formatBytes(data), null);
                for (int i = 0; i < data.length; i++) {
                    AppLog.LOG.logFormat("onDataReceived %s \n", String.format("%02x",data[i]));
                    receivedBytes.add(data[i]);
                    // Each byte is queued before the tracker sees it, so when the tracker wakes
                    // the worker the checksum byte can already be read.
                    interruptThreadSleep(data[i]);
                }
            }
    }

    byte readByte(int index) {
        byte res;
        // Always called with index 0 by the loops here, so it removes the oldest queued byte; an
        // empty queue gives 0 instead of blocking.
        if (receivedBytes.size() > index) {
            res = (Byte) receivedBytes.get(index);
            receivedBytes.remove(index);

            AppLog.LOG.logFormat("readByteData byte = %s\n", Byte.toString(res));
        } else {
            res = 0;
            AppLog.LOG.log("readByteData return 0\n");
        }
        return res;
    }



    void sendByte(int connectionId, byte data, int timeout) {

        // Cleared before the write so a reply that arrives during the sleep below sets it again
        // and stops the loops from resending.
        dataReceived = false;
        sendData(connectionId, new byte[]{data});
        lastPacket = null;
        lastByte = data;


        if (timeout > 0) {
            try {
                AppLog.LOG.logFormat("!!!!! sendByte and  sleep %d  ms !!!!!\n", timeout);
                // The sleep gives the peer time to answer. An interrupt ends it early and is
                // caught here, which also clears the thread's interrupt flag; a timeout of 0 or
                // less skips the wait.
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                AppLog.LOG.log("sendByte InterruptedException\n");
                e.printStackTrace();
            }
        }

    }

    void sendBytes(int connectionId, byte[] data, int timeout) {

        dataReceived = false;
        sendData(connectionId, data);
        lastPacket = data;
        // -1 tells the resend logic that the last write was a packet.
        lastByte = -1;
        if (timeout > 0) {
            try {
                AppLog.LOG.logFormat("!!!!! sendByte array and  sleep %d  ms !!!!!\n", timeout);
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                AppLog.LOG.log("sendByte InterruptedException\n");
                e.printStackTrace();
            }
        }

    }

    public void sendData(int connectionId, byte[] data) {
        // Logs the milliseconds between the previous send and the reply that followed, once per
        // reply; a send at 1000 and a reply at 1180 log "180".
        if (lastReceiveTime != 0 && lastSendTime != 0) {
            logMessage(String.valueOf(lastReceiveTime - lastSendTime));
            lastReceiveTime = 0;
        }


        AppLog.LOG.logFormat("lastSendMilliseconds %s\n", String.valueOf(lastSendTime = new Date().getTime()));

        Log.d("DB9DEXAudit", "sendData" + Arrays.toString(data));

        AppLog.LOG.log("send next command:\n");
        AppLog.LOG.logBytes(data);

        logMessage(formatBytes(data));
        listener.onStatus(deviceAddress, DownloadState.SENT_DATA_CMD, formatBytes(data), null);
        sender.sendCommand(deviceAddress, data);
    }
}
