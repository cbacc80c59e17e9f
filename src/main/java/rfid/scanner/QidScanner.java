/*
 * Drives an RFID reader over a byte stream of framed binary commands. Static helpers build frames
 * from a 10-byte big-endian header followed by flag/length/code/value records (Avp), and the
 * instance sends pre-built blobs from m_cmds through a command queue, each with a response
 * timeout. Received bytes collect in inputBuffer; processStandardFrame2 finds a header, splits the
 * rest into records with parseAvp, and processAvp acts on each record code (tag EPC, user data,
 * reader info, RSSI). processCommandResponse then sends the next queued command, or marks
 * configuration finished once the queue is empty. A configuration timer and a watchdog timer run
 * on their own threads, share the same flags, and restart the setup sequence.
 */
package rfid.scanner;

import android.os.SystemClock;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Keeps per-reader protocol state in instance fields, but the command blobs in m_cmds and the
 * timing values are static. Changes made through setBeepDuration, setRssiPost or writeEpc
 * therefore reach the shared arrays, and every instance of the class sees them.
 */
public class QidScanner extends RfidScanner {
    /**
     * Scanning time in milliseconds, set by setVibrateDuration as level × 100. It is static, so
     * one value is shared by all instances.
     */
    static int m_iScanningTime = 400;
    /**
     * Interval time in milliseconds, set by setBeepVolume as level × 100. It is static, and each
     * constructor call resets it to 0.
     */
    static int m_iIntervalTime = 400;
    // ============== class-fields ===========================
    int m_iAntenna = -1;
    /**
     * RSSI from the latest 0x7a record. It is passed with every postData call until a newer RSSI
     * record replaces it.
     */
    int m_iRSSI = 0;
    /**
     * Set true when a CMD_SET_CONTINUOUS_MODE reply is accepted, and false when a
     * CMD_START_INVENTORY reply is accepted.
     */
    boolean m_bContinuousRead = false;
    /**
     * True from the moment a header is parsed until parseAvp reaches the header's length. While it
     * is true, processStandardFrame2 skips the header search and parses records from offset 0.
     */
    boolean m_bHeaderFound = false;
    /**
     * Reused header instance filled by getHeader. Its m_iLen tells parseAvp where the frame ends
     * and tells processStandardFrame2 how many bytes to wait for.
     */
    FrameHeader m_header = new FrameHeader();
    /**
     * Records parsed from the current buffer. processStandardFrame2 clears it before each parse,
     * delayedStartConfig clears it on restart, and processAvp reads its first entry.
     */
    ArrayList<Avp> m_avps = new ArrayList<>();

    // indices into m_cmds, in the order of its comments
    static final int CMD_NULL = 0;
    static final int CMD_ABORT = 1;
    static final int CMD_SET_READ_CYCLE_0 = 2;
    static final int CMD_SET_TRIGGER_DISCOVERY = 3;
    static final int CMD_SET_CONTINUOUS_MODE = 4;
    static final int CMD_START_INVENTORY = 5;
    /**
     * Index 6 has no constant. processAvp stores the read-user-memory frame in that slot and
     * queues it, and processCommandResponse matches it by the literal 6.
     */
    static final int CMD_GET_INFO = 7;
    static final int CMD_GET_FW_REV = 8;
    /**
     * setBeepDuration writes the scaled power as a big-endian int into bytes 24 to 27 of this
     * 28-byte blob.
     */
    static final int CMD_SET_POWER = 9;
    static final int CMD_SET_BAUDRATE = 10;
    /**
     * writeEpc rebuilds this slot with makeWriteEpcCommand. The result-code handling in processAvp
     * queues it after the abort that follows a tag read.
     */
    static final int CMD_PROGRAMID_EPC = 11;

    // command blobs, indexed by command id
    protected static final byte[][] m_cmds = new byte[][]{
            // no command
            new byte[] {},
            // Abort command
            new byte[] {(byte) 0xAB,},
            // Set read cycle to 0
            new byte[] {},
            // Set trigger to Discovery
            new byte[64],
            // Set trigger to Constant Read
            new byte[64],
            // Start inventory
            new byte[64],
            // read user data
            new byte[] {},
            // get info
            new byte[] {},
            // Get FW revision
            new byte[] {},
            // Set antenna power level
            new byte[28],
            // Set baudrate
            new byte[] {},
            // write EPC
            new byte[] {},
            // 12 - 15: read point of source for antennas 0 - 3
            new byte[] {},
            new byte[] {},
            new byte[] {},
            new byte[] {}
    };

    /**
     * Byte sequence that parseAvp searches for with findMarker when a record length falls outside
     * 8 to 32, so it can resume at the match.
     */
    private static final byte[] m_bControlMarker = {};
    /**
     * Template of 0x2B bytes. makeReadPointOfSource copies it and sets the enable byte, the source
     * digit and the antenna digit in the copy.
     */
    private static final byte[] m_RPOS_templ = new byte[0x2B];

    /**
     * Hex string of the last EPC received. It is used to build the read-user-memory frame and the
     * posted data, and it is cleared after a 0x4D record is posted.
     */
    String m_strTag;
    /**
     * m_strWriteEpcTmp holds the EPC passed to writeEpc; m_strTid holds the hex of the first 8
     * value bytes of a 0x4D record when TID posting is on.
     */
    String m_strWriteEpcTmp, m_strTid;

    /**
     * Passed as the header address of each read-user-memory frame. It is incremented after each
     * such request and after the abort that precedes an EPC write.
     */
    int m_iReadRound = 5;
    /**
     * Filled by parseStringAvp from 0x76 (model and serial) and 0x5C (firmware) records, and shown
     * together in the toast on reader info.
     */
    String m_strModel = "", m_strSerial = "", m_strFwRel = "";
    String m_strAntenna = "";
    /**
     * Set once a 0x76 record arrives. After that, delayedStartConfig stops queuing CMD_GET_FW_REV
     * and CMD_GET_INFO.
     */
    boolean m_bReaderInfo = false;
    /**
     * Second step of the EPC write handshake: true after the write has been queued, so the next
     * result code reports the write status.
     */
    boolean m_bEpcWritten = false;
    /**
     * First step of the EPC write handshake: true after an abort is sent on a tag read in state 5,
     * so the next result code queues the write.
     */
    boolean m_bModeAbort = false;
    final int kModeIdle = 0x0000;
    final int kModeActive = 0x0001;
    /**
     * Initialised to -1 and not read elsewhere in this class.
     */
    int m_iAdr = -1;
    /**
     * Once releaseResource sets this, both timer-start methods return before scheduling anything.
     */
    boolean bReleaseResource;
    /**
     * Set by the watchdog after it polls for firmware revision, and cleared when any frame yields
     * records. If it is still set on a later tick, the watchdog restarts configuration.
     */
    boolean bWaitResponse = false;
    /**
     * Counts the reconfigurations started by onNoResponse. Once it reaches 2, further timeouts go
     * to the base handler; a completed setup resets it to 0.
     */
    int m_iReconfig = 0;
    protected int[] m_iPower;
    /**
     * Full-scale power used by setBeepDuration. A level of 100 maps to this value, and 50 maps to
     * half of it.
     */
    protected int m_iPwrMax;
    /**
     * While true, processStandardFrame2 drops all input and reports success. It starts true and
     * only delayedStartConfig clears it, so data before the first configuration run is ignored.
     */
    boolean m_bResetWaiting;
    /**
     * True once the command queue drains after a setup. While it and bConfiguring are both false,
     * each incoming packet starts the configuration timer.
     */
    boolean bConfigured2;

    /**
     * Leaves the timers unset and sets m_bResetWaiting, so input is ignored until the first
     * configuration run. It also resets the shared counters that the logging gates check.
     */
    QidScanner(String strName, String strAddress, ScannerConfig configs, int iScannerType) {
        super(strName, strAddress, configs, iScannerType);

        m_tWDTask = null;
        m_twd = null;
        bReleaseResource = false;
        // one elem for one byte
        int iPower[] = {};
        m_iPower = iPower;
        m_iPwrMax = 150;
        m_bResetWaiting = true;
        // delayedStartConfig compares setupMode with 38. With this initial 20 and constantRead
        // off, configuration starts discovery mode.
        setupMode = 20;
        m_iIntervalTime = 0;
        bConfiguring = false;
        bConfigured2 = false;
        // The shown code reads instanceCount only to enable extra logging when it equals 2.
        // Setting it to 0 keeps that logging off.
        ScannerBase.instanceCount = 0;
        ScannerHandler.log.print("ScanfobQIDScanner scanner object created\n");
    }

    /**
     * One record of a frame: 16-bit flag, 16-bit length, 16-bit code, then the value. parseAvp
     * treats the length as covering the 6-byte prefix plus the value.
     */
    public static class Avp {

        int m_iFlag;
        int m_iLen;
        int m_iCode;
        GrowableBuffer m_bVal;

        /**
         * Writes flag, length and code high byte first, then the value bytes. For example, flag 0,
         * length 8, code 0x01 and an empty value give 00 00 00 08 00 01. Lengths are written as
         * stored, not recomputed from the value.
         */
        byte[] toBytes() {
            GrowableBuffer gb = new GrowableBuffer(1);

            int bFlagH = (m_iFlag >> 8) & 0xff;
            gb.writeByte(bFlagH);

            int bFlagL = m_iFlag & 0xff;
            gb.writeByte(bFlagL);

            int bLenH = (m_iLen >> 8) & 0xff;
            gb.writeByte(bLenH);
            int bLenL = m_iLen & 0xff;
            gb.writeByte(bLenL);

            int bCodeH = (m_iCode >> 8) & 0xff;
            gb.writeByte(bCodeH);
            int bCodeL = m_iCode & 0xff;
            gb.writeByte(bCodeL);

            byte[] bData = m_bVal.toByteArray();
            gb.writeBytes(bData, 0, m_bVal.size());
            return gb.toByteArray();
        }
    }

    /**
     * Fixed 10-byte frame header: 16-bit flag, 16-bit address, 32-bit vendor field and 16-bit
     * total length, all big-endian.
     */
    public static class FrameHeader {

        int m_iFlag;
        int m_iAdr;
        int m_iVendor;
        int m_iLen;

        /**
         * Serialises the fields in declaration order, high byte first. For example, address 5 and
         * length 67 produce 00 05 at bytes 2 and 3 and 00 43 at bytes 8 and 9.
         */
        byte[] toBytes() {
            GrowableBuffer gb = new GrowableBuffer(1);

            int bFlagH = (m_iFlag >> 8) & 0xff;
            gb.writeByte(bFlagH);

            int bFlagL = m_iFlag & 0xff;
            gb.writeByte(bFlagL);

            int bAdrH = (m_iAdr >> 8) & 0xff;
            gb.writeByte(bAdrH);
            int bAdrL = m_iAdr & 0xff;
            gb.writeByte(bAdrL);

            int bVendorHH = (m_iVendor >> 24) & 0xff;
            gb.writeByte(bVendorHH);

            int bVendorHL = (m_iVendor >> 16) & 0xff;
            gb.writeByte(bVendorHL);

            int bVendorLH = (m_iVendor >> 8) & 0xff;
            gb.writeByte(bVendorLH);

            int bVendorLL = m_iVendor & 0xff;
            gb.writeByte(bVendorLL);

            int bLenH = (m_iLen >> 8) & 0xff;
            gb.writeByte(bLenH);
            int bLenL = m_iLen & 0xff;
            gb.writeByte(bLenL);

            return gb.toByteArray();
        }
    }

    /**
     * Fills the fixed flag and vendor values. The caller passes 10 as the starting length and adds
     * each record's m_iLen afterwards. The vendor value 21336 serialises as 00 00 53 58, the same
     * bytes findHeaderOffset looks for in received frames.
     */
    public static FrameHeader buildHeader(int iAddress, int iLen) {
        FrameHeader fh = new FrameHeader();
        fh.m_iFlag = 32769;
        fh.m_iAdr = iAddress;
        fh.m_iVendor = 21336;
        fh.m_iLen = iLen;
        return fh;
    }

    /**
     * The flag is always 0, and iLen is stored as given rather than derived from bVal. The value
     * is copied into a fresh buffer, so later changes to bVal do not affect the record.
     */
    public static Avp makeCmd(int iLen, int iCode, byte[] bVal) {
        Avp avp = new Avp();
        avp.m_iFlag = 0;
        avp.m_iLen = iLen;
        avp.m_iCode = iCode;
        avp.m_bVal = new GrowableBuffer(bVal.length);
        avp.m_bVal.writeBytes(bVal, 0, bVal.length);
        return avp;
    }

    /**
     * Concatenates the header and then each record in array order. The header's m_iLen is not
     * checked against the resulting byte count, so callers must sum it beforehand.
     */
    public static byte[] buildCmdBroadcast(FrameHeader fh, Avp[] cmds) {
        GrowableBuffer gb = new GrowableBuffer(1);
        byte[] blob1 = fh.toBytes();
        gb.writeBytes(blob1, 0, blob1.length);

        for (Avp cmd : cmds) {
            blob1 = cmd.toBytes();
            gb.writeBytes(blob1, 0, blob1.length);
        }
        return gb.toByteArray();
    }

    /**
     * Builds a seven-record frame with the EPC bytes as the value of code 0x11. The header length
     * is 10 plus every record's length. For example, a 12-byte EPC gives 10 + 8 + 15 + 8 + 18 + 8
     * + 8 + 8 = 83. The EPC hex string is converted with RfidScanner.hexToBytes.
     */
    public static byte[] readUserMemory2(int iReadRound, int iUserDataAddr, int iUserDataLen, String strEpcTmp) {
        ScannerHandler.log.printf("generateReadUserMemoryCommand: %s, %d, %d\n", strEpcTmp, iUserDataAddr, iUserDataLen);

        Avp cmds[] = new Avp[7];
        byte[] bEPC = RfidScanner.hexToBytes(strEpcTmp);
        FrameHeader fh = buildHeader(iReadRound, 10/*sizeof(fh)*/);
        cmds[0] = makeCmd(8, 0x01, new byte[]{});
        cmds[1] = makeCmd(8 + 7, 0xFB, new byte[]{});
        cmds[2] = makeCmd(8, 0x0F, new byte[]{});
        cmds[3] = makeCmd(bEPC.length + 6, 0x11, bEPC);
        cmds[4] = makeCmd(8, 0x71, new byte[]{});
        cmds[5] = makeCmd(8, 0x4E, new byte[]{});
        cmds[6] = makeCmd(8, 0x50, new byte[]{});

        // summary length
        for (int i = 0; i < cmds.length; i++) {
            Avp avp = cmds[i];
            // Header length must cover every record, because findHeaderOffset and
            // processStandardFrame2 on the reader's replies rely on the same field.
            fh.m_iLen += avp.m_iLen;
        }

        return buildCmdBroadcast(fh, cmds);
    }

    /**
     * Same layout as the read frame, but with five records ending in code 0x74. For a 12-byte EPC
     * the header length is 10 + 8 + 15 + 8 + 18 + 8 = 67.
     */
    public static byte[] makeWriteEpcCommand(int iReadRound, String strEpcTmp) {
        ScannerHandler.log.printf("generateWriteEPC: %s\n", strEpcTmp);
        Avp cmds[] = new Avp[5];
        byte[] bEPC = RfidScanner.hexToBytes(strEpcTmp);
        FrameHeader fh = buildHeader(iReadRound, 10/*sizeof(fh)*/);
        cmds[0] = makeCmd(8, 0x01, new byte[]{});
        cmds[1] = makeCmd(8 + 7, 0xFB, new byte[]{});
        cmds[2] = makeCmd(8, 0x0F, new byte[]{});
        cmds[3] = makeCmd(bEPC.length + 6, 0x11, bEPC);
        cmds[4] = makeCmd(8, 0x74, new byte[]{});

        for (int i = 0; i < cmds.length; i++) {
            Avp avp = cmds[i];
            fh.m_iLen += avp.m_iLen;
        }
        return buildCmdBroadcast(fh, cmds);
    }

    /**
     * Linear search from iStartIndex for the whole marker, returning the first matching index. It
     * returns -1 when either array is empty, when the marker is longer than the data, or when
     * nothing matches. For example, data 01 02 03 02 03 with marker 02 03 from index 0 returns 1.
     */
    public static int findMarker(GrowableBuffer buff, byte[] bMarker, int iStartIndex) {
        byte[] data = buff.toByteArray();
        ScannerHandler.log.printf("ScanfobQIDScanner.getMarkerOffset. source buffer length=%d, marker length=%d\n", data.length, bMarker.length);
        if (data.length == 0 || bMarker.length == 0) return -1;
        if (bMarker.length > data.length) return -1;
        int i = iStartIndex;
        marker_cycle:
        while (i < data.length) {
            if (data[i] == bMarker[0]) {
                // need to check whole string
                for (int j = 0; j < bMarker.length; j++) {
                    // The length check makes a match that runs past the end of the data count as a
                    // mismatch, instead of reading out of bounds.
                    if (data.length > i + j && bMarker[j] == data[i + j]) {
                        // all ok
                    } else {
                        // On a mismatch the search resumes one byte after the current start, so
                        // overlapping candidates are still tested.
                        i++;
                        continue marker_cycle;
                    }
                }
                // we found marker
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Rebuilds slots 12 to 15 of the shared m_cmds and queues them. Antenna 0 is always enabled.
     * When antennas > 0, antennas 1, 2 and 3 follow bits 1, 2 and 3 of the mask. For example, 0x05
     * enables antenna 2 and disables antennas 1 and 3. With antennas ≤ 0, only slot 12 is queued.
     */
    private void m_set_rpos_info(int antennas) {
        ScannerHandler.log.printf("ScanfobQIDScanner.setupAntennas: antenna=%d\n", antennas);

        m_cmds[12] = makeReadPointOfSource((byte) 0, (byte) 0, true);
        queueCommand(12);

        if (antennas > 0) {
            m_cmds[13] = makeReadPointOfSource((byte) 0, (byte) 1, (antennas & 0x0002) == 0x0002);
            queueCommand(13);
            m_cmds[14] = makeReadPointOfSource((byte) 0, (byte) 2, (antennas & 0x0004) == 0x0004);
            queueCommand(14);
            m_cmds[15] = makeReadPointOfSource((byte) 0, (byte) 3, (antennas & 0x0008) == 0x0008);
            queueCommand(15);
        }
    }

    /**
     * m_tWDTask and m_twd are only set to null in the constructor. The configuration and watchdog
     * timers use the four fields below.
     */
    TimerTask m_tWDTask;
    Timer m_twd;
    TimerTask tsCmConfig = null;
    Timer tmCmConfig = null;
    TimerTask tsWatchDog = null;
    Timer tmWatchDog = null;

    /**
     * after 700 ms (then every 30 sec.) the timer restarts the configuration
     */
    private void startCmConfigTimer() {
        // Cancelling any previous timer first keeps only one configuration task pending. The call
        // also clears bConfiguring, but only when no command is outstanding.
        stopCmConfigTimer();
        ScannerHandler.log.printf("ScanfobQIDScanner.startDelayedConfigTimer (bReleaseResource=%B)\n", bReleaseResource);
        if (bReleaseResource == true) {
            return;
        }

        // Setting this before scheduling stops processStandardFrame2 from restarting the timer on
        // every packet that arrives while the delay runs.
        bConfiguring = true;

        tsCmConfig = new TimerTask() {

            @Override
            public void run() {
                ScannerHandler.log.print("ScanfobQIDScanner.startDelayedConfigTimer.run()\n");

                // The task cancels its own timer on its first run, so each startCmConfigTimer call
                // results in one delayedStartConfig after 700 ms.
                stopCmConfigTimer();

                delayedStartConfig();
            }
        };

        tmCmConfig = new Timer();
        try {
            // Timer.schedule throws if the timer or task is already cancelled or the arguments are
            // invalid. The exception is only logged, and no configuration task is then pending.
            tmCmConfig.schedule(tsCmConfig, 700, 30000);
        } catch (Exception e) {
            ScannerHandler.log.printf("ScanfobQIDScanner.timerDelayConfig.schedule. exception: %s\n", e.getMessage());
        }

        // Resetting lastCommand lets stopCmConfigTimer, when called from the task, clear
        // bConfiguring before delayedStartConfig sets it again.
        lastCommand = CMD_NULL;
    }

    /**
     * Watchdog tick counter. It is static and reset each time the watchdog starts. Tick 0 never
     * triggers a restart, so at least one poll has been sent before a missing answer counts.
     */
    static int m_iCnt = 0;

    /**
     * Schedules a task that waits 1 s and then runs every settings.watchDogTimer seconds. In state
     * 0 a tick sends CMD_GET_FW_REV and sets bWaitResponse. If a later tick finds bWaitResponse
     * still set, the task stops itself and calls startConfig. Timer.schedule rejects a period ≤ 0;
     * the only shown caller checks watchDogTimer > 0.
     */
    private void startWatchDogTimer() {
        ScannerHandler.log.printf("ScanfobQIDScanner.startWatchDogTimer[%d sec] (bReleaseResource=%B)\n", settings.watchDogTimer, bReleaseResource);
        if (bReleaseResource == true) {
            return;
        }

        stopWatchDogTimer();

        tsWatchDog = new TimerTask() {

            @Override
            public void run() {
                ScannerHandler.log.printf("ScanfobQIDScanner.startWatchDogTimer.run() iCntWD=%d bWaitResponse=%B\n", m_iCnt, bWaitResponse);
                // bWaitResponse is cleared only when processStandardFrame2 parses at least one
                // record. A still-set flag therefore means nothing parseable arrived since the
                // previous poll.
                if (m_iCnt > 0 && bWaitResponse == true) {
                    ScannerHandler.log.print("ScanfobQIDScanner.WATCH DOG !!!! -----\n");
                    stopWatchDogTimer();
                    startConfig();
                }
                // check if we in idle mode
                else {
                    if (state == 0) {
                        sendCommand(CMD_GET_FW_REV);
                        bWaitResponse = true;
                    }
                }
                m_iCnt++;
            }
        };

        m_iCnt = 0;
        tmWatchDog = new Timer();
        // w8 for 1 sec at first time then run every AppSettings.watchDogPeriod sec
        tmWatchDog.schedule(tsWatchDog, 1000, settings.watchDogTimer * 1000);
    }

    /**
     * Cancels both the timer and its task and nulls them, so a second call does nothing.
     * bConfiguring is cleared only when lastCommand is CMD_NULL, so a configuration with a command
     * in flight stays marked as running.
     */
    private void stopCmConfigTimer() {
        ScannerHandler.log.print("ScanfobQIDScanner.stopDelayedConfigTimer\n");
        if (lastCommand == CMD_NULL) {
            bConfiguring = false;
            ScannerHandler.log.print("Configuring process stops\n");
        }

        // IF TIMER EXIST
        if (tmCmConfig != null) {
            tmCmConfig.cancel();
            tmCmConfig = null;
        }
        // IF TASK EXIST
        if (tsCmConfig != null) {
            tsCmConfig.cancel();
            tsCmConfig = null;
        }
    }

    /**
     * Cancels and nulls the watchdog timer and task. It is safe to call when neither exists, and
     * startWatchDogTimer relies on this before creating new ones.
     */
    private void stopWatchDogTimer() {
        ScannerHandler.log.print("ScanfobQIDScanner.stopWatchDogTimer\n");

        // IF TIMER EXIST
        if (tmWatchDog != null) {
            tmWatchDog.cancel();
            tmWatchDog = null;
        }
        // IF TASK EXIST
        if (tsWatchDog != null) {
            tsWatchDog.cancel();
            tsWatchDog = null;
        }
    }

    /**
     * Runs on the configuration timer's thread and is synchronized with parsePacket and
     * processCommandResponse. This stops the queue and buffers from being reset halfway through a
     * parse. It empties the queue, records and input, then queues info, power and antenna
     * commands. The chosen read mode sends the first queued command.
     */
    private synchronized void delayedStartConfig() {
        // INSIDE TIMER TASK AGAIN
        ScannerHandler.log.print("ScanfobQIDScanner.delayedStartConfig\n");

        m_bResetWaiting = false;
        bConfiguring = true;

        commands.clear();
        m_avps.clear();
        inputBuffer.reset();

        // Reader info is asked for only until a 0x76 record has been seen, so repeated
        // reconfigurations skip these two commands.
        if (m_bReaderInfo == false) {
            queueCommand(CMD_GET_FW_REV);
            queueCommand(CMD_GET_INFO);
        }
        queueCommand(CMD_SET_POWER);
        m_set_rpos_info(settings.scanMode);

        // With constantRead on, the reader is put into constant read. Otherwise setupMode 38
        // selects constant read and any other value selects discovery, whatever m_bContinuousRead
        // holds.
        if (constantRead == true) {
            ScannerHandler.log.print("m_bConstantRead = true\n");
            startConstantRead();
        } else {
            ScannerHandler.log.print("m_bConstantRead = false\n");
            if (m_bContinuousRead == true) {
                if (setupMode == 38) {
                    startConstantRead();
                } else {
                    startDiscovery();
                }
            } else {
                if (setupMode == 38) {
                    startConstantRead();
                } else {
                    startDiscovery();
                }
            }
        }
    }

    /**
     * Scans for a 10-byte window whose bytes 0 and 1 are 00 01 and bytes 4 to 7 are 00 00 53 58.
     * The address and length bytes may hold anything. It returns the window start, or -1 for fewer
     * than 10 bytes or no match. For example, a 15-byte buffer tests start positions 0 to 5.
     */
    int findHeaderOffset(GrowableBuffer gbDataPackageTmp) {
        int iVect = -1;
        if (gbDataPackageTmp != null) {
            iVect = gbDataPackageTmp.size();
        }
        ScannerHandler.log.printf("findHeaderOffset [l=%d]\n", iVect);

        int iHeadLen = 10;
        if (gbDataPackageTmp.size() >= iHeadLen) {
            int iIdx = 0;
            // The loop bound keeps iIdx + 9 inside the buffer, so every byteAt in the window check
            // is in range.
            while (iIdx < (gbDataPackageTmp.size() - (iHeadLen - 1))) {
                if (gbDataPackageTmp.byteAt(iIdx) == 0x00 && gbDataPackageTmp.byteAt(iIdx + 1) == 0x01 && gbDataPackageTmp.byteAt(iIdx + 4) == 0x00 && gbDataPackageTmp.byteAt(iIdx + 5) == 0x00 && gbDataPackageTmp.byteAt(iIdx + 6) == 0x53 && gbDataPackageTmp.byteAt(iIdx + 7) == 0x58) {
                    ScannerHandler.log.printf("header found at position: %d\n", iIdx);
                    return iIdx;
                }
                iIdx++;
            }
        }
        ScannerHandler.log.print("header NOT found\n");
        return -1;
    }

    /**
     * Resets the retry count and the done flag, runs the base setup, and arms the 700 ms
     * configuration task. It then sends an abort with a 300 ms timeout. That timeout expires
     * before the task runs, and onNoResponse treats an unanswered abort as skippable.
     */
    @Override
    public void startConfig() {
        ScannerHandler.log.print("ScanfobQIDScanner.startConfig\n");

        this.retryCount = 3;
        bConfigured2 = false;
        super.startConfig();

        startCmConfigTimer();

        ScannerHandler.log.print("ScanfobQIDScanner.send CMD_ABORT (Timeout: 300)\n");
        sendWithTimeout(300, m_cmds[CMD_ABORT]);
    }

    /**
     * Marks the abort as the outstanding command before sending it, then blocks the calling thread
     * for 100 ms.
     */
    @Override
    public void startDisconnect() {
        ScannerHandler.log.print("ScanfobQIDScanner.startDisconnect\n");
        this.lastCommand = CMD_ABORT;
        sendRawData(m_cmds[CMD_ABORT]);

        SystemClock.sleep(100);
    }

    // int to string hex
    protected String byteArrayToUnsignedHexString(byte[] bInput, int iLen) {
        // An iLen of -1, or one past the array end, means the whole array. For example, bytes 0A
        // FF with -1 give "0AFF", and with 1 give "0A".
        if (iLen == -1 || iLen > bInput.length) {
            iLen = bInput.length;
        }
        String strReturn = "";
        int b;

        for (int i = 0; i < iLen; i++) {
            // Masking with 0xff makes a byte such as -1 print as FF rather than a sign-extended
            // value.
            b = (short) bInput[i] & 0xff;
            strReturn += String.format("%02X", b);
        }
        return strReturn;
    }


    /**
     * Formats each Byte directly. Formatter's %X adds 256 to a negative byte, so the output
     * matches the masked overload for the whole array.
     */
    protected String byteArrayToUnsignedHexString(byte[] bInput) {
        String strReturn = "";

        for (int i = 0; i < bInput.length; i++) {
            strReturn += String.format("%02X", bInput[i]);
        }
        return strReturn;
    }

    /**
     * Reads 10 bytes at iOffsetTmp into the shared m_header, high byte first. It accepts them only
     * when the flag equals 1, sets m_bHeaderFound and returns the offset just past the header.
     * Otherwise it returns 0 and leaves m_bHeaderFound unchanged. For example, 00 01 00 07 … at
     * offset 3 returns 13.
     */
    int getHeader(GrowableBuffer gbDataPackageTmp, int iOffsetTmp) {
        ScannerHandler.log.print("getHeader\n");
        // 1-st 10 bytes will be header
        if (gbDataPackageTmp.size() >= 10) {
            int lastByteInHeader = 10;
            // first two bytes for message ID
            int[] dat = new int[lastByteInHeader];
            for (int i = 0; i < lastByteInHeader; i++) {
                dat[i] = gbDataPackageTmp.byteAt(iOffsetTmp + i) & 0xff;
            }
            // header fields are big-endian
            FrameHeader fh = m_header;
            fh.m_iFlag = (short) (dat[0] << 8) + dat[1];
            if (fh.m_iFlag == 0x01) {
                fh.m_iAdr = (short) (dat[2] << 8) + dat[3];
                fh.m_iVendor = (short) (dat[4] << 24) + (dat[5] << 16) + (dat[6] << 8) + dat[7];
                fh.m_iLen = (short) (dat[8] << 8) + dat[9];

                ScannerHandler.log.printf("message ID: %02X\n", fh.m_iAdr);
                ScannerHandler.log.printf("vendor ID: %04X\n", fh.m_iVendor);
                ScannerHandler.log.printf("message length: %d\n", fh.m_iLen);

                m_bHeaderFound = true;
                return iOffsetTmp + lastByteInHeader;
            }
        }

        // 0 tells processStandardFrame2 to parse records from the buffer start.
        return 0;
    }

    /**
     * Sets state 3 on any timeout. An unanswered abort is skipped: the timer stops and the next
     * queued command goes out, or configuration ends if the queue is empty. For other commands, a
     * retry count below 2 restarts configuration at most twice. Otherwise the base class handles
     * the timeout.
     */
    @Override
    protected void onNoResponse() {
        ScannerHandler.log.print("ScanfobQIDScanner.noResponse\n");

        state = 3;

        if (this.lastCommand == CMD_ABORT) {
            ScannerHandler.log.print("no response for abort command, skip it\n");
            stopResponseTimer();
            int iNextCmd = getNextCommand();
            // next command exist
            if (iNextCmd > -1) {
                bConfiguring = true;
                sendCommand(iNextCmd);
            }
            // no more command in queue
            else {
                ScannerHandler.log.print("no more command in queue\n");
                ScannerHandler.log.print("Configuring process stops\n");
                bConfiguring = false;
            }
        } else {
            ScannerHandler.log.printf("iCntNoResponseReconfig = %d\n", m_iReconfig);
            if (this.retryCount < 2 && m_iReconfig < 2) {
                ScannerHandler.log.printf("*****  most likely need reconfig [m_iCmdRetry = %d] ******\n", this.retryCount);
                stopWatchDogTimer();
                startConfig();
                m_iReconfig++;
            } else {
                super.onNoResponse();
            }
        }
    }

    /**
     * Status values 4 and 0 only produce an extra log line; no state changes here.
     */
    @Override
    public void onConnectionChanged(int status) {
        ScannerHandler.log.printf("ScanfobQIDScanner.notifyConnection. Status: %d\n", status);

        if (status == 4 || status == 0) {
            ScannerHandler.log.print("ScanfobQIDScanner.notifyConnection\n");
        }
    }


    /**
     * True while a setup sequence is in progress. onNoResponse, stopCmConfigTimer and
     * processCommandResponse clear it, and processStandardFrame2 checks it before re-arming the
     * configuration timer.
     */
    boolean bConfiguring = false;

    // parses a single Avp starting at the given offset
    // return new offset, or 0 if no more AVPs can be parsed
    int parseAvp(GrowableBuffer gbDataPackageTmp, int iOffsetTmp) {
        // instanceCount equal to 2 gates the verbose per-record logging here and in
        // processStandardFrame2.
        if (ScannerBase.instanceCount == 2)
            ScannerHandler.log.printf("getNextAvp at offset: %d\n", iOffsetTmp);

        // Reaching exactly the header's length means the frame is finished. The header flag is
        // cleared so the next packet searches for a new header, and 0 stops the caller's loop.
        if (iOffsetTmp == m_header.m_iLen && m_header.m_iLen > 0 && m_bHeaderFound == true) {
            ScannerHandler.log.print("We reached and of data, no more AVPs, exit\n");
            // reset header found status
            m_bHeaderFound = false;
            return 0;
        }

        // 1-st 6 bytes will be Avp flag, Len and Code
        if (gbDataPackageTmp.size() < iOffsetTmp + 6) {
            // Fewer than 6 bytes left means the record prefix is incomplete. Returning 0 makes the
            // caller keep the remaining bytes for the next packet.
            ScannerHandler.log.printf("buffer is too small: %d bytes but offset is %d\n", gbDataPackageTmp.size(), iOffsetTmp + 6);
            return 0;
        }

        Avp avp = new Avp();
        int[] dat = new int[6];
        for (int i = 0; i < dat.length; i++) {
            dat[i] = gbDataPackageTmp.byteAt(iOffsetTmp + i) & 0xff;
        }
        avp.m_iFlag = (dat[0] << 8) + (dat[1]);
        // A flag of 1 marks an embedded header. It is skipped as 10 bytes when enough data is
        // present; otherwise the offset is returned unchanged instead of moving past partial
        // header bytes.
        if (avp.m_iFlag == 0x01) {
            if (gbDataPackageTmp.size() >= iOffsetTmp + 9) {
                if (ScannerBase.instanceCount == 2)
                    ScannerHandler.log.print("header found, skip it\n");
                m_bHeaderFound = true;
                return iOffsetTmp + 10;
            } else {
                // we need more data - cancel this cycle
                ScannerHandler.log.print("header flag detected, but not full data received. interrupt processing\n");
                return iOffsetTmp;
            }
        }
        // Length and code are read high byte first from prefix bytes 2 to 5.
        avp.m_iLen = (dat[2] << 8) + dat[3];
        avp.m_iCode = (dat[4] << 8) + dat[5];

        if (ScannerBase.instanceCount == 2)
            ScannerHandler.log.printf("expected AVP length: %d\n", avp.m_iLen);

        // TMP WORKAROUND
        if (avp.m_iLen == 0) {
            ScannerHandler.log.print("ALARM!!! ZERO AVP size detected!!!\n");
            ScannerHandler.log.print("Lets fix zero AVP issue\n");
            // Recovery for a zero length: scan for the first non-zero byte at least 3 bytes past
            // the offset and resume 3 bytes before it. For example, offset 20 with zeros up to
            // byte 25 and a non-zero byte 26 returns 23, so that byte becomes the low length byte
            // of the next prefix.
            for (int iTmp = iOffsetTmp; iTmp < gbDataPackageTmp.size(); iTmp++) {
                if (gbDataPackageTmp.byteAt(iTmp) != 0x00) {
                    ScannerHandler.log.printf("Found non-Zero byte at position %d: [%02X]\n", iTmp, gbDataPackageTmp.byteAt(iTmp) & 0xff);
                    if ((iTmp - iOffsetTmp) >= 3) {
                        ScannerHandler.log.printf("Seems zero-AVP issue fixed. Lets wait for next AVP at: %d\n", iTmp - 3);
                        return iTmp - 3;
                    } else {
                        ScannerHandler.log.printf("ALARM!!! non-Zero byte found at position: %d\n", iTmp);
                    }
                }
            }

        }

        // The value buffer is created before the length checks, so a record added to m_avps always
        // has a non-null value.
        avp.m_bVal = new GrowableBuffer(0);

        // in normal condition length will be between 8 and 32, so if its more or less - we can find marker

        if (avp.m_iLen > 32 || avp.m_iLen < 8) {
            ScannerHandler.log.printf("ALARM!!!. something is going wrong!!!, AVP expected length has strange value %d!!!\n", avp.m_iLen);
            // On a match, parsing resumes at the marker. Without one, the header flag is cleared
            // and the record still goes through the completeness check below.
            int iFixedOffset = findMarker(gbDataPackageTmp, m_bControlMarker, iOffsetTmp);
            if (iFixedOffset >= 0) {
                ScannerHandler.log.printf("FIXED!!!. We found control marker offset: %d\n", iFixedOffset);
                return iFixedOffset;
            } else {
                ScannerHandler.log.print("NOT FIXED!!!. can't find marker offset\n");
                m_bHeaderFound = false;
            }
        }

        // The record is accepted only when all m_iLen bytes are present. The value is m_iLen − 6
        // bytes after the prefix. For example, length 18 at offset 10 needs 28 bytes, copies bytes
        // 16 to 27 and returns 28.
        if (avp.m_iLen + iOffsetTmp <= gbDataPackageTmp.size() && gbDataPackageTmp.size() >= (iOffsetTmp + 6) && avp.m_iLen >= 6) {
            // read AVP value
            avp.m_bVal.writeBytes(gbDataPackageTmp.toByteArray(), iOffsetTmp + 6, avp.m_iLen - 6);

            m_avps.add(avp);

            return iOffsetTmp + avp.m_iLen;
        } else {
            ScannerHandler.log.printf("buffer has rest of only: %d bytes\n", gbDataPackageTmp.size() - iOffsetTmp);
            ScannerHandler.log.printf("not full AVP received, expected %d bytes\n", avp.m_iLen);
        }
        // Incomplete record: 0 ends the caller's loop, and the unread bytes stay in inputBuffer
        // for the next packet.
        return 0;
    }

    /**
     * Copies the template and sets byte 0x11 to 0x5f when enabling or 0x60 when disabling. Bytes
     * 0x1f and 0x2a get the ASCII digits of source and antenna, so antenna 2 is written as '2'
     * (0x32). Only values 0 to 9 give a single digit.
     */
    protected byte[] makeReadPointOfSource(byte source, byte to, boolean activate) {
        ScannerHandler.log.printf("ScanfobQIDScanner.makeReadPointOfSource: source=%d antenna=%d Enable=%B\n", source, to, activate);
        byte[] strTmp = Arrays.copyOf(m_RPOS_templ, m_RPOS_templ.length);
        if (activate)
            strTmp[0x10 + 1] = (byte) 0x5f;
        else
            strTmp[0x10 + 1] = (byte) 0x60;
        //From - Source Byte 
        strTmp[0x1f] = (byte) ('0' + source);
        //To - Antenna
        strTmp[0x2a] = (byte) ('0' + to);
        return strTmp;
    }

    /**
     * Decodes the value as UTF-8 and splits it on spaces. Code 0x22 takes the first four
     * characters as the antenna string, 0x5C takes the first word as firmware, and 0x76 needs two
     * words: model then serial. Other codes and empty values change nothing.
     */
    protected void parseStringAvp(int iAvpCode, byte[] bVal) {
        if (bVal != null && bVal.length > 0) {
            String[] pair = new String[0];
            String sVal;
            try {
                // Every Java platform must support UTF-8, so the catch branch is not expected to
                // run.
                sVal = new String(bVal, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                sVal = "";
            }
            if (sVal.length() > 0) {
                pair = sVal.split(" ");
            }

            if (pair != null && pair.length >= 0) {
                switch (iAvpCode) {
                    case 0x22: // antenna
                        if (pair[0].length() >= 4) {
                            m_strAntenna = pair[0].substring(0, 4);
                            // Subtracting '0' from the fourth value byte turns an ASCII digit into
                            // a number. For example, a fourth byte of '3' sets m_iAntenna to 3.
                            m_iAntenna = bVal[3] - 0x30; // convert ascii number to byte number
                        }
                        break;
                    case 0x5C: // Firmware rev.
                        if (pair[0].length() >= 1) {
                            m_strFwRel = pair[0];
                        }
                        break;
                    case 0x76: // reader info
                        if (pair.length >= 2) {
                            m_strModel = pair[0];
                            m_strSerial = pair[1];
                        }
                        break;
                }
            }
        }
    }

    /**
     * Synchronized with processCommandResponse and delayedStartConfig, so parsing and queue resets
     * on different threads never interleave.
     */
    @Override
    protected synchronized boolean parsePacket(GrowableBuffer gbDataPackageTmp) {
        ScannerHandler.log.print("ScanfobQIDScanner.parsePacket\n");
        return processStandardFrame2(gbDataPackageTmp);
    }

    /**
     * Returns true only for records that count as a command reply: a 0x01 record naming command
     * 0x13, any 0x02 result code, and any 0x11 EPC. Other codes only update fields or post data,
     * and processCommandResponse then does not advance the queue.
     */
    boolean processAvp(Avp avp) {
        boolean bRes = false;
        switch (avp.m_iCode) {
            case 0x01:
                // Combines the first two value bytes into a command name. For example, 00 13 gives
                // 0x13.
                int c = avp.m_bVal.byteAt(0) << 8;
                c |= avp.m_bVal.byteAt(1) & 0xff;
                ScannerHandler.log.printf("command name: %02X\n", c);
                if (c == 0x13) {
                    ScannerHandler.log.print("have response for inventory command\n");
                    bRes = true;
                }
                break;
            case 0x02:  // result code
                // Reads the first two value bytes as a big-endian short. A value shorter than 2
                // bytes makes ByteBuffer throw BufferUnderflowException.
                short s = ByteBuffer.wrap(avp.m_bVal.toByteArray()).getShort();
                ScannerHandler.log.printf("mode: %d, waiting for abort: %d\n", state, m_bModeAbort ? 1 : 0);
                // An abort sent during the EPC write handshake has been answered, so the write
                // frame is queued and the second step flag is set.
                if (m_bModeAbort) { // abort done while constant read goes
                    m_bModeAbort = false;
                    m_bEpcWritten = true;

                    m_iReadRound++;
                    // The write is only queued here. processCommandResponse sends it when it
                    // advances the queue after this reply.
                    queueCommand(CMD_PROGRAMID_EPC);
                    ScannerHandler.log.print("constant read mode interrupted, write EPC\n");
                } else if (m_bEpcWritten) { // write EPC done
                    m_bEpcWritten = false;
                    ScannerHandler.log.print("EPC written\n");
                    ScannerHandler.log.printf("result code: %X\n", (int) s);
                    this.sendStatus(s, "");
                    // After the write status is reported, setup finishes and a new
                    // abort-and-configure cycle starts.
                    finishConfig();

                    startConfig();
                }

                ScannerHandler.log.printf("AVP ResultCode = %d\n", (int) s);

                bRes = true;
                break;
            case 0x11: // EPC code
                // A tag reply counts as the answer to the pending command, so the response timer
                // is stopped before anything else.
                stopResponseTimer();
                m_strTag = byteArrayToUnsignedHexString(avp.m_bVal.toByteArray(), -1);
                // When unlicensed, a fixed text is logged in place of the tag value.
                if (!licensed) {
                    ScannerHandler.log.printf("Got EPC value: %s\n", "Unlicensed SDM.");
                } else {
                    ScannerHandler.log.printf("Got EPC value: %s\n", m_strTag);
                }

                // State 5 is set by writeEpc. The first tag read after that aborts the current
                // read mode so the write can be queued once the abort is answered.
                if (state == 5 && !m_bModeAbort) {
                    ScannerHandler.log.print("Try to abort constant read mode\n");
                    sendCommand(CMD_ABORT);
                    m_bModeAbort = true;
                } else {
                    // With user data wanted, a read-user-memory frame for this EPC is queued into
                    // slot 6 unless an abort is outstanding, and an abort is sent. The queued read
                    // goes out after the abort reply. The EPC is posted here only when neither TID
                    // nor user data is wanted; otherwise posting waits for the 0x4D record.
                    if (this.userDataPostingEnabled == true) {
                        if (lastCommand != CMD_ABORT) {
                            ScannerHandler.log.print("Try to read user data\n");
                            m_cmds[6] = readUserMemory2(m_iReadRound, 0, userDataSize, m_strTag);
                            queueCommand(6);
                            m_iReadRound++;
                        }

                        sendCommand(CMD_ABORT);
                    }
                    String strRes = "";
                    if (epcPostingEnabled) {
                        strRes += RfidScanner.formatEpcTidData(m_strTag, epcPostingFormat, settings.byteOrderFormat);
                    }
                    if (!tidPostingEnabled && userDataPostingEnabled == false) {
                        postData(strRes, m_iAntenna, m_iRSSI);
                    }
                }
                bRes = true;
                break;
            case 0x4D: // user data
                ScannerHandler.log.print("Received user data\n");
                String strRes = "";
                if (epcPostingEnabled) {
                    strRes += RfidScanner.formatEpcTidData(m_strTag, epcPostingFormat, settings.byteOrderFormat);
                }
                // m_avps is non-empty here because processAvp is only called while iterating it.
                // The TID is the hex of the first 8 value bytes, 16 characters, skipped when the
                // first parsed record has code 150.
                if (tidPostingEnabled && m_avps.get(0).m_iCode != 150) {
                    m_strTid = byteArrayToUnsignedHexString(avp.m_bVal.toByteArray(), 8);
                    if (strRes.length() > 0) {
                        strRes += ",";
                    }
                    strRes += RfidScanner.formatEpcTidData(m_strTid, tidPostingFormat, settings.byteOrderFormat);
                }
                if (userDataPostingEnabled == false) {
                    postData(strRes, m_iAntenna, m_iRSSI);
                    m_strTag = "";
                } else {
                    ScannerHandler.log.print("need to newPACS user data\n");
                    String strUserData = byteArrayToUnsignedHexString(avp.m_bVal.toByteArray(), avp.m_bVal.size());
                    if (!licensed) {
                        ScannerHandler.log.printf("tag ID: %s\n", "Unlicensed SDM.");
                    } else {
                        ScannerHandler.log.printf("tag ID: %s\n", strRes);
                        ScannerHandler.log.printf("user data: %s\n", strUserData);
                    }

                    // The posted string joins EPC, TID and user data with commas, leaving out the
                    // parts that are disabled. For example, EPC and user data give "epc,userdata".
                    postData((strRes.length() > 0 ? strRes + "," : strRes) + RfidScanner.convertUserData(strUserData, userDataPostingFormat), m_iAntenna, m_iRSSI);
                    m_strTag = "";

                    // The base startConfig is called directly, bypassing this class's override, so
                    // reading resumes in constant mode without the abort and the configuration
                    // timer.
                    super.startConfig();
                    startConstantRead();
                }
                break;
            case 0x22:  // antenna string
                parseStringAvp(avp.m_iCode, avp.m_bVal.getBuffer());
                ScannerHandler.log.printf("ScanfobQIDScanner.processAvp.Antenna: %s [%d]\n", m_strAntenna, m_iAntenna);


                break;
            case 0x5C: // Firmware rev.
                parseStringAvp(avp.m_iCode, avp.m_bVal.getBuffer());
                ScannerHandler.log.printf("FW release: %s\n", m_strFwRel);

                break;
            case 0x76: // Reader Info model & serial Ref
                parseStringAvp(avp.m_iCode, avp.m_bVal.getBuffer());
                // The toast shows whatever model, serial and firmware have been parsed so far.
                // Firmware stays empty if no 0x5C record came before this one.
                this.showToastWithParam(1, String.format("Reader Information:\nModel:%s Serial:%s FW Rel:%s", m_strModel, m_strSerial, m_strFwRel));
                m_bReaderInfo = true;
                break;
            case 0x7a: // RSSI
                int rssi = 0;
                // The first two value bytes are read as a signed big-endian short; masking with
                // 0xffff and casting back keeps the sign. For example, FF C4 gives −60.
                short value = (short) (ByteBuffer.wrap(avp.m_bVal.getBuffer()).getShort() & 0xffff);
                rssi = value;
                ScannerHandler.log.printf("ScanfobQIDScanner.processAvp.RSSI: %02X(%d)\n", rssi, rssi);
                m_iRSSI = (short) rssi;
                break;
            // Power get result
            case 0x52:
                // Reads the first four value bytes as a big-endian int; the value is only logged.
                int iPower = ByteBuffer.wrap(avp.m_bVal.getBuffer()).getInt();
                ScannerHandler.log.printf("ScanfobQIDScanner.processAvp.PowerGet: %d\n", iPower);
                break;
        }
        return bRes;
    }

    /**
     * Parses buffered bytes into records and dispatches them. It drops input while waiting for the
     * first configuration, waits when there are fewer than 8 characters, and strips a leading
     * 0xFF. It then finds the header, waits for the full header length, parses up to 300 records,
     * trims consumed bytes from inputBuffer, and returns whether any record counted as a reply.
     */
    public boolean processStandardFrame2(GrowableBuffer gbDataPackageTmp) {
        ScannerHandler.log.printf("processStandardFrame data length: %d\n", gbDataPackageTmp.size());

        // Returning true while waiting reports the data as handled, so callers do not retry it.
        if (m_bResetWaiting == true) {
            ScannerHandler.log.print("processStandardFrame. WaitingReset. return\n");
            return true;
        }

        if (licensed && ScannerBase.instanceCount == 2) ScannerHandler.log.dump(gbDataPackageTmp.toByteArray());

        // The String is used only for length checks. Its character count under the default charset
        // can differ from the byte count.
        String strDataPackage = new String(gbDataPackageTmp.toByteArray());

        if (ScannerBase.instanceCount == 2)
            ScannerHandler.log.printf("Configured: %B, configuring: %B\n", bConfigured2, bConfiguring);
        // If setup has neither finished nor started, any incoming packet arms the configuration
        // timer.
        if (bConfigured2 == false && bConfiguring == false) {
            // START RECONFIG TIMER IF CONFIG IS NOT FINISED OR WASN`T EVEN RUN
            startCmConfigTimer();
        }

        int iOffset = 0;
        boolean bRes = false;

        // A short packet is kept for later unless it ends with 0xFE. In that case the input buffer
        // and the packet are cleared.
        if (strDataPackage.length() < 8 || gbDataPackageTmp.size() <= 0) {
            if (gbDataPackageTmp.size() > 0) {
                byte[] bDataPackage = gbDataPackageTmp.toByteArray().clone();
                if (bDataPackage.length > 0 && (bDataPackage[bDataPackage.length - 1] & 0xff) == 0x00FE) {
                    ScannerHandler.log.print("found 0xFE at the end, erase\n");
                    inputBuffer.reset();
                    gbDataPackageTmp.reset();
                }
            }
            return false;
        }


        byte[] bDataPackage = gbDataPackageTmp.toByteArray().clone();

        // A leading 0xFF is removed by rewriting inputBuffer without it, and parsing continues on
        // inputBuffer. bDataPackage keeps the original bytes for the trailing 0xFE check below.
        if ((bDataPackage[0] & 0xff) == 0x00FF) {
            ScannerHandler.log.print("found 0xFF at the begin, erase\n");
            inputBuffer.reset();
            inputBuffer.writeBytes(bDataPackage, 1, bDataPackage.length - 1);
            gbDataPackageTmp = inputBuffer;
        }

        // The header is searched for only when none is pending. Otherwise records continue from
        // offset 0 of the buffer.
        if (m_bHeaderFound == false) {
            iOffset = findHeaderOffset(gbDataPackageTmp);
            if (iOffset != -1) {
                // we have message header, process it
                iOffset = getHeader(gbDataPackageTmp, iOffset);
            } else {
                ScannerHandler.log.print("Header not found\n");
                iOffset = 0;
            }
        }

        if (strDataPackage.length() > iOffset) {
            m_avps.clear();

            // check if we had full ICAO-S frame
            // first package contain header
            if (this.m_bHeaderFound && iOffset > 0 && m_header.m_iLen > 0) {

                // A header was just read but the buffer holds fewer bytes than its length.
                // Returning false leaves inputBuffer intact so the next packet is parsed again
                // from the start. For example, length 67 with 40 bytes buffered waits.
                if (gbDataPackageTmp.size() < m_header.m_iLen) {
                    return false;
                }
            }

            ScannerHandler.log.printf("try to detect AVPs for packet[iffset:%d]:\n", iOffset);
            int iResOffset = 0;
            int iCtrl = 0;

            boolean bMoreData = true;

            // Each call returns the next offset or 0. The loop stops on 0, or after 300 calls as a
            // guard against a parse that never finishes.
            while (bMoreData) {
                iCtrl++;
                iResOffset = parseAvp(gbDataPackageTmp, iOffset);
                // we can get many avp`s in packet (parse from 1-st package byte)
                if (iResOffset > 0 && iCtrl < 300) {
                    iOffset = iResOffset;
                } else {
                    bMoreData = false;
                }
            }

            ScannerHandler.log.printf("offset after frame processing: %d  [iterations: %d]\n", iOffset, iCtrl);
            // Hitting the iteration guard discards all buffered input instead of parsing it again.
            if (iCtrl >= 300) {
                ScannerHandler.log.print("m_strSavedData.clear()\n");
                inputBuffer.reset(); // cleared rest of data
            }
            // shift startin offset
            if (inputBuffer.size() > iOffset) {
                // Keeps only the unconsumed tail. For example, 50 bytes buffered with offset 38
                // leave 12 bytes for the next packet.
                byte[] b = inputBuffer.toByteArray();
                // cleared saved data var
                inputBuffer.reset();
                // write only rest of data, omit processed
                inputBuffer.writeBytes(b, iOffset, b.length - iOffset);
                ScannerHandler.log.printf("rest of data after frame processing: %d (iOffset=%d)\n", inputBuffer.size(), iOffset);
            } else {
                inputBuffer.reset();
            }

            if (m_avps.size() > 0) {
                ScannerHandler.log.printf("", m_avps.size());
                boolean bCanDisableAbort = false;
                boolean bContainTagID = false;

                for (Avp avpTmp : m_avps) {
                    if (avpTmp.m_iCode == 0x11)
                        bContainTagID = true;
                    if (avpTmp.m_iCode == 0x5C)
                        bCanDisableAbort = true;

                    // Results are OR-ed together, so one reply-type record makes the whole packet
                    // count as a response even if other records return false.
                    bRes |= processAvp(avpTmp);
                }

                ScannerHandler.log.printf("", bContainTagID, bCanDisableAbort);
                // Any parsed record answers the watchdog's pending firmware poll.
                bWaitResponse = false;

                // The watchdog is re-armed only by packets carrying a tag ID, and only when a
                // period greater than 0 is configured.
                if (settings.watchDogTimer > 0 && bContainTagID) {
                    // if contain TAG ID - restart watch dog
                    startWatchDogTimer();
                }
                if (iResOffset > 0) {
                    // store data remained from receive
                    byte[] bb = inputBuffer.toByteArray();
                    int iLenRest = bb.length - iResOffset;
                    ScannerHandler.log.printf("processStandardFrame(rest data): SavedData(L=%d) iOffset=%d RestData=%d \n", inputBuffer.size(), iResOffset, iLenRest);
                    inputBuffer.reset();
                    if (iLenRest > 0) {
                        inputBuffer.writeBytes(bb, iResOffset, iLenRest);
                    }
                }
                return bRes;
            }

            // With no records parsed, a trailing 0xFE in the original packet clears both buffers
            // so the partial data is not carried forward.
            if ((bDataPackage[bDataPackage.length - 1] & 0xff) == 0x00FE) {
                ScannerHandler.log.print("found 0xFE at the end, erase\n");
                inputBuffer.reset();
                gbDataPackageTmp.reset();
            }
        }
        return bRes;
    }

    // sets the response timeout, then sends the raw data
    public void sendWithTimeout(int nTimeOut, byte[] bData) {
        // The timer is started before sending, so a reply that arrives immediately still finds a
        // running timer to stop.
        startResponseTimer(nTimeOut, nTimeOut);
        sendRawData(bData);
    }


    /**
     * true switches to constant read. false sends an abort immediately and then starts discovery;
     * the first queued discovery command is sent right after the abort.
     */
    public void setConstantMode(boolean bTmp) {
        ScannerHandler.log.printf("ScanfobQIDScanner.setCMode: %B\n", bTmp);
        if (bTmp == true) {
            startConstantRead();
        } else {
            stopConstantRead();
            startDiscovery();
        }
    }


    /**
     * Parses inputBuffer rather than the argument; the argument goes only to the base class when
     * parsing succeeds. A successful reply to a known command resets the retry count and sends the
     * next queued command. An empty queue after anything but an abort ends setup.
     */
    @Override
    protected synchronized boolean processCommandResponse(GrowableBuffer gbDataPackage) {
        boolean bRes;

        // Received bytes collect in inputBuffer, so the accumulated data is parsed here, including
        // remainders left by earlier packets.
        bRes = processStandardFrame2(this.inputBuffer);

        if (bRes) {
            super.processCommandResponse(gbDataPackage);
        }

        ScannerHandler.log.printf("ScanfobQIDScanner.processCommandResponse lastCmdSent = %d\n", this.lastCommand);

        switch (this.lastCommand) {
            case CMD_NULL:
                ScannerHandler.log.print("ScanfobQIDScanner.processCommandResponse NULL\n");
                if (bRes) {
                    ScannerHandler.log.print("ScanfobQIDScanner.processCommandResponse NULL true\n");
                    this.retryCount = 3;
                }
                break;
            case CMD_ABORT:
                ScannerHandler.log.printf("ScanfobQIDScanner.processCommandResponse CMD_ABORT (isProcessed=%B)\n", bRes);
                if (bRes) {
                    this.retryCount = 3;
                }
                break;
            case CMD_SET_READ_CYCLE_0:
                ScannerHandler.log.printf("ScanfobQIDScanner.processCommandResponse CMD_SET_READ_CYCLE_0 (isProcessed=%B)\n", bRes);
                if (bRes) {
                    this.retryCount = 3;
                }
                break;
            case CMD_SET_TRIGGER_DISCOVERY:
                ScannerHandler.log.printf("ScanfobQIDScanner.processCommandResponse CMD_SET_TRIGGER_DISCOVERY (isProcessed=%B)\n", bRes);
                if (bRes) {
                    this.retryCount = 3;
                }
                break;

            case CMD_SET_CONTINUOUS_MODE:
                ScannerHandler.log.printf("ScanfobQIDScanner.processCommandResponse CMD_SET_CONTINUOUS_MODE (isProcessed=%B)\n", bRes);
                if (bRes) {
                    this.retryCount = 3;
                    // Tracks the last accepted read mode: continuous here, inventory below.
                    m_bContinuousRead = true;
                }
                break;
            case CMD_START_INVENTORY:
                ScannerHandler.log.printf("ScanfobQIDScanner.processCommandResponse CMD_START_INVENTORY (isProcessed=%B)\n", bRes);
                if (bRes) {
                    this.retryCount = 3;
                    m_bContinuousRead = false;
                }
                break;

            case 6:
                ScannerHandler.log.printf("ScanfobQIDScanner.processCommandResponse CMD_READ_MEMORY (isProcessed=%B)\n", bRes);
                if (bRes) {
                    this.retryCount = 3;
                }
                break;
            case CMD_GET_INFO:
                ScannerHandler.log.printf("ScanfobQIDScanner.processCommandResponse CMD_GET_INFO (isProcessed=%B)\n", bRes);
                if (bRes) {
                    this.retryCount = 3;
                }
                break;
            case CMD_GET_FW_REV:
                ScannerHandler.log.printf("ScanfobQIDScanner.processCommandResponse CMD_GET_FW_REV (isProcessed=%B)\n", bRes);
                if (bRes) {
                    this.retryCount = 3;
                }
                break;
            case CMD_SET_POWER:
                ScannerHandler.log.printf("ScanfobQIDScanner.processCommandResponse CMD_SET_POWER (isProcessed=%B)\n", bRes);
                if (bRes) {
                    this.retryCount = 3;
                }
                break;
            case CMD_SET_BAUDRATE:
                ScannerHandler.log.printf("ScanfobQIDScanner.processCommandResponse CMD_SET_BAUDRATE (isProcessed=%B)\n", bRes);
                if (bRes) this.retryCount = 3;
                break;
            case CMD_PROGRAMID_EPC:
                ScannerHandler.log.printf("ScanfobQIDScanner.processCommandResponse CMD_PROGRAMID_EPC (isProcessed=%B)\n", bRes);
                if (bRes) this.retryCount = 3;
                break;
            case 12:
            case 13:
            case 14:
            case 15:
                // The log shows the slot minus 11, so slot 12 (antenna 0) appears as 1.
                ScannerHandler.log.printf("ScanfobQIDScanner.processCommandResponse CMD_POINT_OF_SOURCE.Antenna: %d (isProcessed=%B)\n", (this.lastCommand - 11), bRes);
                if (bRes) this.retryCount = 3;
                break;
            // Unknown command slots return at once, without advancing the queue or finishing
            // setup.
            default:
                return bRes;
        }

        if (bRes) {
            ScannerHandler.log.print("ScanfobQIDScanner.processCommandResponse bRes=true\n");
            int iNextCmd = getNextCommand();
            if (iNextCmd > -1) {
                ScannerHandler.log.print("ScanfobQIDScanner.processCommandResponse iNextCmd>-1\n");
                sendCommand(iNextCmd);
            } else {
                ScannerHandler.log.print("ScanfobQIDScanner.processCommandResponse finishMode\n");
                // after abort we should not finish configuring until receive response for abort
                if (lastCommand != CMD_ABORT)
                {
                    // lastCommand above CMD_NULL means a real command was answered. Setup is then
                    // marked done, the idle marker restored and the reconfiguration counter reset
                    // before finishConfig.
                    if (lastCommand > CMD_NULL) {
                        ScannerHandler.log.print("Configuring process stops. Setup done\n");
                        bConfiguring = false;
                        bConfigured2 = true;
                        lastCommand = CMD_NULL; // SHOULD SET IT TO IDLE state
                        m_iReconfig = 0; // reset check for incorrect setup
                        finishConfig();
                    }
                }
            }
        }

        return bRes;
    }


    /**
     * Does nothing if an EPC write is already queued. Otherwise it sets state 5, so processAvp
     * aborts reading on the next tag, empties the queue, and builds the write frame with round 0.
     * The frame is sent only after the abort handshake queues it.
     */
    public void writeEpc(String strEpc) {
        for (Integer key : (Vector<Integer>) commands) {
            if (key.intValue() == CMD_PROGRAMID_EPC) {
                ScannerHandler.log.print("writeId-return by reason of cmd present of m_lstCommands");
                return;
            }
        }
        ScannerHandler.log.printf("ScanfobQIDScanner.writeEPC (%s)\n", strEpc);
        this.state = 5;
        // clear queue
        commands.clear();

        m_strWriteEpcTmp = strEpc;
        m_cmds[CMD_PROGRAMID_EPC] = makeWriteEpcCommand(0, strEpc);
    }

    /**
     * bReleaseResource is set before the timers stop, so neither timer-start method can schedule a
     * new task afterwards.
     */
    @Override
    public void releaseResource() {
        ScannerHandler.log.print("ScanfobQIDScanner.releaseResource\n");
        super.releaseResource();
        bReleaseResource = true;
        stopCmConfigTimer();
        stopWatchDogTimer();
    }

    /**
     * lastCommand is recorded before sending so that both the reply handling and onNoResponse see
     * which command is pending. Each queued command gets a 1500 ms timeout.
     */
    @Override
    protected void sendCommand(int nCommand) {
        ScannerHandler.log.printf("ScanfobQIDScanner.sendCommand: %d (Timeout: %d)\n", nCommand, 1500);
        lastCommand = nCommand;
        sendWithTimeout(1500, m_cmds[nCommand]);
    }

    /**
     * Stores iLevel × 100 in the static m_iIntervalTime; for example, 4 becomes 400.
     */
    @Override
    public void setBeepVolume(int iLevel) { // interval time
        ScannerHandler.log.printf("ScanfobQIDScanner.setIntervalTime: %d\n", iLevel);
        m_iIntervalTime = iLevel * 100;
    }

    /**
     * Clamps the level to 0–100, scales it against m_iPwrMax, and writes the result big-endian
     * into the power blob. For example, 50 with max 150 gives 75, written as 00 00 00 4B. The
     * reader receives it only when CMD_SET_POWER is next sent during configuration.
     */
    @Override
    public void setBeepDuration(int iLevel) { // antenna power
        if (iLevel < 0) iLevel = 0;
        else if (iLevel > 100) iLevel = 100;

        int iPwr = this.m_iPwrMax * iLevel / 100;
        byte[] bVal = ByteBuffer.allocate(4).putInt(iPwr).array();
        ScannerHandler.log.printf("ScanfobQIDScanner.setPower[max=%d] %d : [%02X][%02X][%02X][%02X]\n", m_iPwrMax, iLevel, bVal[0], bVal[1], bVal[2], bVal[3]);
        byte[] bCmd = m_cmds[CMD_SET_POWER];
        bCmd[24] = bVal[0];
        bCmd[25] = bVal[1];
        bCmd[26] = bVal[2];
        bCmd[27] = bVal[3];
    }

    /**
     * Sets or clears bit 0 of the last byte of the discovery, continuous-mode and inventory blobs.
     * The change takes effect the next time one of those commands is sent.
     */
    @Override
    public void setRssiPost(boolean bOnOff) {
        super.setRssiPost(bOnOff);
        if (rssiPost == true) {
            m_cmds[CMD_SET_TRIGGER_DISCOVERY][63] |= 0x01;
            m_cmds[CMD_SET_CONTINUOUS_MODE][63] |= 0x01;
            m_cmds[CMD_START_INVENTORY][63] |= 0x01;
        } else {
            m_cmds[CMD_SET_TRIGGER_DISCOVERY][63] &= ~0x01;
            m_cmds[CMD_SET_CONTINUOUS_MODE][63] &= ~0x01;
            m_cmds[CMD_START_INVENTORY][63] &= ~0x01;
        }
        ScannerHandler.log.printf("ScanfobQIDScanner.setRssiPost [DISCOVERY=0x%X, CONTINUOUS=0x%X, INVENTORY=0x%X\n", m_cmds[CMD_SET_TRIGGER_DISCOVERY][63], m_cmds[CMD_SET_CONTINUOUS_MODE][63], m_cmds[CMD_START_INVENTORY][63]);
    }

    /**
     * Stores iLevel × 100 in the static m_iScanningTime; for example, 3 becomes 300.
     */
    @Override
    public void setVibrateDuration(int iLevel) { // scanning time
        ScannerHandler.log.printf("ScanfobQIDScanner.setScanningTime: %d\n", iLevel);
        m_iScanningTime = iLevel * 100;
    }

    @Override
    public void sendRawData(byte[] bData) {
        super.sendRawData(bData);
    }


    /**
     * Queues two commands and sends the first at once. processCommandResponse sends the second
     * after the first is answered.
     */
    public void startDiscovery() {
        ScannerHandler.log.print("ScanfobQIDScanner.Discovery\n");
        queueCommand(CMD_SET_READ_CYCLE_0);
        queueCommand(CMD_SET_TRIGGER_DISCOVERY);
        sendCommand(getNextCommand());
    }

    /**
     * Same pattern as startDiscovery, but the second command selects continuous mode instead of
     * discovery.
     */
    void startConstantRead() {
        ScannerHandler.log.print("ScanfobQIDScanner.StartConstantRead\n");
        queueCommand(CMD_SET_READ_CYCLE_0);
        queueCommand(CMD_SET_CONTINUOUS_MODE);
        sendCommand(getNextCommand());
    }

    /**
     * Queues an abort and sends the next queued command, which is the abort only when the queue
     * was empty before.
     */
    void stopConstantRead() {
        ScannerHandler.log.print("ScanfobQIDScanner.StopConstantRead\n");
        queueCommand(CMD_ABORT);
        sendCommand(getNextCommand());
    }

    /**
     * One inventory run: the read-cycle command goes out now and the inventory command follows
     * after its reply.
     */
    public void startScan() {
        ScannerHandler.log.print("ScanfobQIDScanner.doScan\n");
        queueCommand(CMD_SET_READ_CYCLE_0);
        queueCommand(CMD_START_INVENTORY);
        sendCommand(getNextCommand());
    }
}
