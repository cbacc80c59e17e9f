/*
 * Drives an RFID reader over a text protocol in which each command is a "#@..." or "#..." line
 * ending in a carriage return, and each command is held in a static table indexed by command
 * number. Each setup or write sends its first command directly and queues the rest by index.
 * processCommandResponse acknowledges each reply and sends the next queued command, then calls
 * finishConfig when the queue is empty. startConfig picks an EPC, user-data or combined read setup
 * and patches the format and separator commands so the reader emits dash-separated fields, which
 * parsePacket splits and reformats into outputBuffer. writeEpc and writeUserData queue a write
 * sequence, and once write-memory is acknowledged the next data packet is reported as the tag that
 * was written. readTag starts continuous reading, guarded by a four-second timer that sends the
 * stop command if the read is still pending.
 */
package rfid.scanner;

import java.util.Timer;
import java.util.TimerTask;

public class U1862Scanner extends RfidScanner {
    /**
     * Each constant is an index into commandTable and also a case in processCommandResponse; the
     * unnamed slots are used by their bare numbers.
     */
    protected static final int CMD_FORMAT_EPC = 3;
    protected static final int CMD_FORMAT_WR_EPC = 7;
    protected static final int CMD_FORMAT_WR_ADDR = 8;
    protected static final int CMD_FORMAT_WR_SIZE = 9;
    protected static final int CMD_FORMAT_WR_DATA = 10;
    protected static final int CMD_ADDR_USER_MEM = 11;
    protected static final int CMD_ADDR_EPC = 12;
    protected static final int CMD_FUNCTION_WRITE_MEMORY = 15;
    protected static final int CMD_CONTINUOUSE_READ = 17;
    protected static final int CMD_ONE_SHOT_STOP = 19;
    protected static final int CMD_WRITE_BUFFER = 20;
    protected static final int CMD_WRITE_EXECUTE = 21;
    protected static final int CMD_BATTERY_INFORMATION = 27;
    protected static final int CMD_AUTO_POWER_OFFE = 28;
    protected static final int CMD_AUTO_POWER_OFFE0 = 29;

    // Reader commands, indexed by command number; some entries are filled or patched at runtime
    private static final byte[][] commandTable =
            {new byte[0],
                    new byte[]// 1
                            {'#', '@', 'd', 'a', 't', '_', 's', 'e', 'q', '=', '3', ',', '0', ',', '0', '\r'},

                    new byte[]// 2
                            {'#', '@', 'd', 'a', 't', '_', 'f', 'm', 't', '=', '1', '\r'},

                    new byte[]//CMD_FORMAT_EPC
                            {'#', '@', 'd', 'a', 't', '_', 'r', 'f', 's', 'e', 'q', '=', '3', ',',
                                    '0', ',', '0', ',', '0', ',', '0', '\r'},

                    new byte[0],// 4, power level, set by setBeepDuration

                    new byte[]// 5
                            {'#', '@', 'd', 'a', 't', '_', 'p', 'f', 'x', 'i', 'd', 'x', '=', '6', '\r'},

                    new byte[]// 6
                            {'#', '@', 'd', 'a', 't', '_', 'p', 'f', 'x', '=', '0', ',', '0', 'd', '\r'},

                    new byte[]//CMD_FORMAT_WR_EPC
                            {'#', '@', 'r', 'f', '_', 'r', 'w', 'i', 'd', 'x', '=', '1', '\r'},
                    new byte[]//CMD_FORMAT_WR_ADDR
                            {'#', '@', 'r', 'f', '_', 'r', 'w', 'i', 'd', 'x', '=', '2', '\r'},
                    new byte[]//CMD_FORMAT_WR_SIZE
                            {'#', '@', 'r', 'f', '_', 'r', 'w', 'i', 'd', 'x', '=', '3', '\r'},
                    new byte[]//CMD_FORMAT_WR_DATA
                            {'#', '@', 'r', 'f', '_', 'r', 'w', 'p', 'r', '=', '0', '0', '\r'},
                    new byte[]//CMD_ADDR_USER_MEM
                            {'#', '@', 'r', 'f', '_', 'r', 'w', 'p', 'r', '=', '0', '0', '\r'},
                    new byte[]//CMD_ADDR_EPC
                            {'#', '@', 'r', 'f', '_', 'r', 'w', 'p', 'r', '=', '3', '\r'},
                    new byte[]// 13
                            {'#', '@', 'r', 'f', '_', 'f', 'u', 'n', 'c', '=', '0', '\r'},
                    new byte[]// 14
                            {'#', '@', 'r', 'f', '_', 'f', 'u', 'n', 'c', '=', '1', '\r'},
                    new byte[]//CMD_FUNCTION_WRITE_MEMORY
                            {'#', '@', 'r', 'f', '_', 'f', 'u', 'n', 'c', '=', '2', '\r'},

                    new byte[]// 16, separators, patched by setFormatAndSeparator
                            {'#', '@', 'd', 'a', 't', '_', 'r', 'f', 's', 'p', 'r', 'h', '=', '0', ',',
                                    '0', '0', ',', '0', '0', ',', '0', '0', ',', '0', '0', '\r'},

                    new byte[]//CMD_CONTINUOUSE_READ
                            {'#', '@', 'r', 'f', '_', 's', 'c', 'a', 'n', '=', '7', '\r'},

                    new byte[]// 18
                            {'#', '@', 'r', 'f', '_', 's', 'c', 'a', 'n', '=', '6', '\r'},

                    new byte[]//CMD_ONE_SHOT_STOP
                            {'#', '@', 'r', 'f', '_', 's', 'c', 'a', 'n', '=', '9', '\r'},

                    new byte[0],//CMD_WRITE_BUFFER

                    new byte[]//CMD_WRITE_EXECUTE
                            {'#', '@', 'r', 'f', '_', 'w', 'b', 'u', 'f', '=', '0', '0', '0', '0', '\r'},

                    new byte[]// 22
                            {'#', '@', 'r', 'f', '_', 'm', 't', 'a', 'g', 'c', 'n', 't', '=', '0', '\r'},

                    new byte[]// 23
                            {'#', 'T', 'R', 'I', 'G', 'O', 'N', '\r'},

                    new byte[]// 24
                            {'#', 'T', 'R', 'I', 'G', 'O', 'F', 'F', '\r'},

                    new byte[]// 25
                            {'#', '@', 's', 'y', 's', '_', 'm', 'e', 'm', 'e', 'n', '=', '1', '\r'},

                    new byte[]// 26
                            {'#', '@', 's', 'y', 's', '_', 'm', 'e', 'm', 'e', 'n', '=', '0', '\r'},

                    new byte[]//CMD_BATTERY_INFORMATION
                            {'#', '@', 's', 'y', 's', '_', 'b', 'a', 't', 't', 'e', 'r', 'y', '?', '\r'},
                    new byte[0],//CMD_AUTO_POWER_OFFE
                    new byte[0]//CMD_AUTO_POWER_OFFE0
            };

    protected int retryCount2;
    /**
     * At most one of the two write flags is true, because both write methods refuse to start while
     * either is set. They are cleared when write-memory is answered, when the reader rejects a
     * command during a write, or when startConfig runs.
     */
    protected boolean writingUserData = false;
    protected boolean writingEpc = false;
    /**
     * Set once write-memory is acknowledged; the next data packet is then treated as the EPC of
     * the tag that was written, not as a normal read.
     */
    boolean awaitingTagWrite = false;
    protected String lastData = "";
    /**
     * Set by readTag; while true, an EPC read or the timeout sends the stop command. Only
     * startConfig and onNoResponse clear it.
     */
    boolean tagReadPending = false;
    /**
     * Both fields stay null when no timeout is armed; stopTimeoutSingleReadTimer cancels them and
     * nulls them again.
     */
    TimerTask scanTask = null;
    Timer scanTimer = null;

    U1862Scanner(String n, String a, ScannerConfig c, int t) {
        super(n, a, c, t);

        retryCount2 = 0;
        setupMode = 22;
        startByte = 0;
        // 0x0d is the carriage return that ends every command in the table and every OK or ERR
        // reply that processAck accepts.
        actionByte = 0x0d;

        ScannerHandler.log.print("U1862 scanner object created\n");
    }

    /**
     * Builds the EPC-only read setup. When bOnce is true it ends with the continuous-read command;
     * otherwise it ends with command 22 followed by the stop command.
     */
    private void startReadingEpc(boolean bOnce) {
        ScannerHandler.log.print("U1862Scanner startReadingEPC\n");
        // Dropping any leftover queue means this setup runs alone, even if it interrupts one still
        // in progress.
        commands.clear();

        // Slots 28 and 29 are empty until setAutoOffCommand fills them, and startConfig does that
        // before calling any start method.
        queueCommand(CMD_AUTO_POWER_OFFE);
        queueCommand(CMD_AUTO_POWER_OFFE0);
        queueCommand(CMD_BATTERY_INFORMATION);

        // The queue holds only indexes, and sendCommand reads commandTable when a command goes
        // out. Slots 3 and 16 must therefore be patched now, and they keep this content until the
        // next patch.
        setFormatAndSeparator(true, false);
        queueCommand(CMD_FORMAT_EPC);
        queueCommand(2);
        queueCommand(4);
        queueCommand(5);
        queueCommand(16);
        queueCommand(6);
        queueCommand(26);

        if (bOnce) {
            queueCommand(CMD_CONTINUOUSE_READ);
        } else {
            queueCommand(22);
            queueCommand(CMD_ONE_SHOT_STOP);
        }
        // Command 1 is sent straight away rather than queued; each later reply that processAck
        // accepts releases the next queued index.
        sendCommand(1);
    }

    /**
     * Builds the user-data-only read setup. Unlike the other two start methods it does not clear
     * the queue first, so commands already queued are sent ahead of these.
     */
    private void startReadingUserData() {
        ScannerHandler.log.print("U1862Scanner startReadingUserData:\n");

        queueCommand(CMD_AUTO_POWER_OFFE);
        queueCommand(CMD_AUTO_POWER_OFFE0);
        queueCommand(CMD_BATTERY_INFORMATION);

        setFormatAndSeparator(false, true);
        queueCommand(CMD_FORMAT_EPC);
        queueCommand(2);
        queueCommand(4);
        queueCommand(5);
        queueCommand(6);
        queueCommand(16);
        queueCommand(CMD_FORMAT_WR_EPC);

        // These patches restore the read values in slots 11, 12 and 10: '3', "00" and "00".
        // writeEpc puts '1' in slot 12, and both write methods change the address and size digits.
        commandTable[CMD_ADDR_EPC][10] = '3';
        queueCommand(CMD_ADDR_EPC);
        queueCommand(CMD_FORMAT_WR_ADDR);
        commandTable[CMD_ADDR_USER_MEM][10] = '0';
        commandTable[CMD_ADDR_USER_MEM][11] = '0';
        queueCommand(CMD_ADDR_USER_MEM);
        queueCommand(CMD_FORMAT_WR_SIZE);
        commandTable[CMD_FORMAT_WR_DATA][10] = '0';
        commandTable[CMD_FORMAT_WR_DATA][11] = '0';
        queueCommand(CMD_FORMAT_WR_DATA);
        queueCommand(14);
        queueCommand(26);


        // Read here from the field; startReadingEpc gets the same value as a parameter from
        // startConfig.
        if (constantRead) {
            queueCommand(CMD_CONTINUOUSE_READ);
        } else {
            queueCommand(22);
            queueCommand(CMD_ONE_SHOT_STOP);
        }

        sendCommand(1);
    }

    /**
     * Builds the combined EPC and user-data setup. It is the same sequence as startReadingUserData
     * except that it clears the queue first and the format command also includes the EPC fields.
     */
    private void startReadingUserDataWithEpc() {
        ScannerHandler.log.print("U1862Scanner startReadingUserDataWithEPC\n");
        commands.clear();

        queueCommand(CMD_AUTO_POWER_OFFE);
        queueCommand(CMD_AUTO_POWER_OFFE0);
        queueCommand(CMD_BATTERY_INFORMATION);

        setFormatAndSeparator(true, true);
        queueCommand(CMD_FORMAT_EPC);
        queueCommand(2);
        queueCommand(4);
        queueCommand(5);
        queueCommand(16);
        queueCommand(6);
        queueCommand(CMD_FORMAT_WR_EPC);

        commandTable[CMD_ADDR_EPC][10] = '3';
        queueCommand(CMD_ADDR_EPC);

        queueCommand(CMD_FORMAT_WR_ADDR);
        commandTable[CMD_ADDR_USER_MEM][10] = '0';
        commandTable[CMD_ADDR_USER_MEM][11] = '0';
        queueCommand(CMD_ADDR_USER_MEM);

        queueCommand(CMD_FORMAT_WR_SIZE);

        commandTable[CMD_FORMAT_WR_DATA][10] = '0';
        commandTable[CMD_FORMAT_WR_DATA][11] = '0';
        queueCommand(CMD_FORMAT_WR_DATA);

        queueCommand(14);
        queueCommand(26);

        if (constantRead) {
            queueCommand(CMD_CONTINUOUSE_READ);
        } else {
            queueCommand(22);
            queueCommand(CMD_ONE_SHOT_STOP);
        }
        sendCommand(1);
    }

    /**
     * Returns the first dash-separated field. For "E2001234-00FF" that is "E2001234". A packet
     * without a dash is returned whole, since split then yields a single element.
     */
    private String getEpcData(String data) {
        if (!licensed)
            ScannerHandler.log.printf("U1862Scanner getEPCData data = %s\n", "Unlicensed SDM.");
        else
            ScannerHandler.log.printf("U1862Scanner getEPCData data = %s\n", data);

        String sEPCData = "";
        String[] items = data.split("-");

        if (items != null && items.length > 0) {
            sEPCData = items[0];
            if (!licensed)
                ScannerHandler.log.printf("U1862Scanner detected EPC: %s\n", "Unlicensed SDM.");
            else
                ScannerHandler.log.printf("U1862Scanner detected EPC: %s\n", sEPCData);
        }
        return sEPCData;
    }

    /**
     * Returns the last dash-separated field, or "" when the packet has no dash. For
     * "3000-E2001234-ABCD-00FF" it returns "00FF".
     */
    private String getUserData(String data) {
        if (!licensed)
            ScannerHandler.log.printf("U1862Scanner getUserData data = %s\n", "Unlicensed SDM.");
        else
            ScannerHandler.log.printf("U1862Scanner getUserData data = %s\n", data);

        String sUserData = "";
        String[] items = data.split("-");

        if (items != null && items.length > 1) {
            sUserData = items[items.length - 1];
            if (!licensed)
                ScannerHandler.log.printf("U1862Scanner detected User Data: %s\n", "Unlicensed SDM.");
            else
                ScannerHandler.log.printf("U1862Scanner detected User Data: %s\n", sUserData);
        }
        return sUserData;
    }

    /**
     * Works on lastPacket rather than a parameter. The expected field count is 1 for the EPC, plus
     * 1 if PC is posted, plus 1 if CRC is posted. Fields are read in the order PC, EPC, CRC,
     * matching the order setFormatAndSeparator writes them. With PC and CRC on,
     * "3000-E2001234-ABCD-00FF" gives 4 fields against 3 expected, so the first three are
     * formatted and the trailing user data is left for getUserData.
     */
    private String getEpcTagSection() {
        String sEpcTag = "";

        String[] items = lastPacket.split("-");

        int iItemsSet = 1;

        if (pcPostingEnabled)
            iItemsSet++;

        if (crcPostingEnabled)
            iItemsSet++;

        int iItemsCur = items.length;

        if (iItemsCur >= iItemsSet) {
            int index = 0;

            if (pcPostingEnabled) {
                sEpcTag += formatEpcTidData(items[index++], pcPostingFormat, settings.byteOrderFormat);
            }

            sEpcTag += formatEpcTidData(items[index++], epcPostingFormat, settings.byteOrderFormat);

            if (crcPostingEnabled) {
                sEpcTag += formatEpcTidData(items[index++], crcPostingFormat, settings.byteOrderFormat);
            }
        } else {
            // When fewer fields arrive than expected, the whole packet is formatted as one EPC
            // value instead of failing.
            sEpcTag += formatEpcTidData(lastPacket, epcPostingFormat, settings.byteOrderFormat);
        }

        if (!licensed)
            ScannerHandler.log.printf("U1862Scanner.EpcTagSection: set:%d, cur: %d  sEpcTag:%s\n", iItemsSet, iItemsCur, "Unlicensed SDM.");
        else
            ScannerHandler.log.printf("U1862Scanner.EpcTagSection: set:%d, cur: %d  sEpcTag:%s\n", iItemsSet, iItemsCur, sEpcTag);

        // Any dash left inside or between the formatted pieces is removed, so the returned value
        // has no dashes.
        sEpcTag = sEpcTag.replace("-", "");

        return sEpcTag;
    }

    void setFormatAndSeparator(boolean bEPC, boolean bUD) {
        int posDataFormatCmd = 12;

        if (bEPC) {
            if (pcPostingEnabled) {
                commandTable[CMD_FORMAT_EPC][posDataFormatCmd] = '2';
                posDataFormatCmd += 2;
            }
            commandTable[CMD_FORMAT_EPC][posDataFormatCmd] = '3';
            posDataFormatCmd += 2;

            if (crcPostingEnabled) {
                commandTable[CMD_FORMAT_EPC][posDataFormatCmd] = '1'; // 1 - CRC
                posDataFormatCmd += 2;
            }
        }

        if (bUD) {
            commandTable[CMD_FORMAT_EPC][posDataFormatCmd] = '4';
            posDataFormatCmd += 2;
        }

        // Clears leftover digits from an earlier, longer format so that fields from a previous
        // mode are not still requested.
        for (int pos = posDataFormatCmd; pos <= 20; pos += 2) {
            commandTable[CMD_FORMAT_EPC][pos] = '0';
        }
        // The index advanced by 2 per field, so (posDataFormatCmd - 12) / 2 is the field count,
        // which is at most 4 here.
        int iCntFormat = (posDataFormatCmd - 12) / 2;
        int iCntSeparatorPos = iCntFormat - 1;

        // '-' (0x2d) between formatted items, "00" for unused separator slots
        for (int pos = 0; pos < iCntSeparatorPos; pos++) {
            commandTable[16][15 + pos * 3] = '2';
            commandTable[16][15 + pos * 3 + 1] = 'd';
        }

        // Command 16 has four separator pairs at indexes 15, 18, 21 and 24. With 3 fields, the
        // pairs at 15 and 18 become "2d" and the pairs at 21 and 24 become "00".
        for (int pos = iCntSeparatorPos; pos < 4; pos++) {
            commandTable[16][15 + pos * 3] = '0';
            commandTable[16][15 + pos * 3 + 1] = '0';
        }

        ScannerHandler.log.printf("U1862Scanner.setFormatAndSeparator [bEPC=%B, bUD=%B] m_bpcPost=%B m_bcrcPost=%B  cntFormat=%d\n", bEPC, bUD, pcPostingEnabled, crcPostingEnabled, iCntFormat);


    }

    /**
     * Cancels a pending single read and any write in progress, refreshes the auto-off slots, then
     * starts one of the three read setups. EPC-only is used when EPC posting is on without user
     * data, and also when neither is enabled.
     */
    @Override
    public void startConfig() {
        super.startConfig();
        ScannerHandler.log.print("U1862Scanner.startConfig\n");

        tagReadPending = false;

        // Stops an armed timeout so that it cannot send a stop command in the middle of the new
        // setup.
        stopTimeoutSingleReadTimer();

        setAutoOffCommand(settings.maxLength);
        showProgress(true, "Setting up the scanner...");

        if (writingUserData) {
            ScannerHandler.log.print("U1862Scanner START CONFIG SCANNER IN PROCESS OF WRITING USER DATA\n");
            showToast("Writing User Data canceled\n start scanner config");
            writingUserData = false;
        }

        if (writingEpc) {
            ScannerHandler.log.print("U1862Scanner START CONFIG SCANNER IN PROCESS OF WRITING EPC\n");
            showToast("Writing EPC canceled\n  start scanner config");
            writingEpc = false;
        }

        // User data alone gives the user-data setup and both give the combined setup; any other
        // combination falls through to the EPC setup.
        if (epcPostingEnabled == false && userDataPostingEnabled) {
            startReadingUserData();
        } else if (epcPostingEnabled && userDataPostingEnabled) {
            startReadingUserDataWithEpc();
        } else
            startReadingEpc(constantRead);
    }

    /**
     * Arms a single timeout. The first run cancels the task and the timer, so despite the
     * fixed-rate schedule it fires only once, four seconds after being armed.
     */
    protected void startTimeoutSingleReadTimer() {
        ScannerHandler.log.print("U1862Scanner.strtTimeoutSingleReadTimer.\n");

        stopTimeoutSingleReadTimer();

        // run executes on the Timer's own thread, not the caller's, and sends the stop command
        // only if the read is still pending.
        scanTask = new TimerTask() {
            public void run() {
                ScannerHandler.log.print("U1862Scanner.startScanningTimer.run()\n");
                stopTimeoutSingleReadTimer();
                if (tagReadPending) {
                    setCMode(false);
                }
            }
        };
        scanTimer = new Timer();
        scanTimer.scheduleAtFixedRate(scanTask, 4000, 4000);
    }

    /**
     * Nulling both fields after cancelling makes a second call do nothing, which lets the timer
     * task call this on itself.
     */
    protected void stopTimeoutSingleReadTimer() {
        if (null != scanTask) {
            ScannerHandler.log.print("U1862Scanner.stopTimeoutSingleReadTimer\n");
            scanTask.cancel();
            scanTask = null;
        }

        if (null != scanTimer) {
            scanTimer.cancel();
            scanTimer = null;
        }
    }

    /**
     * Queues a write of epc and sends the first command at once. The execute-buffer command goes
     * out directly; the queued format, address, size and data commands and the buffer load follow
     * one per accepted reply, with write-memory last.
     */
    public void writeEpc(String epc) {
        ScannerHandler.log.printf("U1862Scanner writeEPC: %s, length = %d\n", epc, epc.length());
        if (writingEpc) {
            ScannerHandler.log.print("U1862Scanner CANN'T START Write EPC SCANNER IN PROCESS OF WRITING EPC\n");
            showToast("Can't start writing EPC\n Scanner in process of writing EPC");
            return;
        }
        if (writingUserData) {
            ScannerHandler.log.print("U1862Scanner CANN'T START Write EPC SCANNER IN PROCESS OF WRITING USER DATA\n");
            showToast("Can't start writing EPC\n Scanner in process of writing USER DATA");
            return;
        }
        state = 3;
        // Discards bytes left from an earlier exchange so the first reply processAck sees belongs
        // to this write.
        inputBuffer.reset();
        writingEpc = true;

        int shift = 0;
        int length = epc.length();
        final int maxEpcLength = 64;
        // Input beyond 64 hex characters is cut to its first 64, so at most 32 bytes are written.
        if (length > maxEpcLength) {
            epc = epc.substring(shift, shift + maxEpcLength);
            ScannerHandler.log.printf("U1862Scanner write EPC is too big, now we try to write: %s, length = %d\n", epc, epc.length());
        }

        // Hex characters are halved and then rounded up to an even byte count. For example, 24
        // characters gives 12 bytes, and 26 characters gives 13, which becomes 14.
        int lengthInBytes = epc.length() / 2;
        if (lengthInBytes % 2 != 0) {
            lengthInBytes += 1;
        }
        ScannerHandler.log.printf("U1862Scanner write EPC lengthInBytes = %d\n", lengthInBytes);

        commands.clear();

        // lengthInBytes is at most 32 here, so "%02d" always yields exactly the two digits copied
        // into slot 10.
        String writeSize = String.format("%02d", lengthInBytes);
        queueCommand(CMD_FORMAT_WR_EPC);

        // Index 10 of slot 12 gets '1' here, where the read setups and writeUserData use '3'.
        commandTable[CMD_ADDR_EPC][10] = '1';
        queueCommand(CMD_ADDR_EPC);
        queueCommand(CMD_FORMAT_WR_ADDR);

        commandTable[CMD_ADDR_USER_MEM][10] = '0';
        commandTable[CMD_ADDR_USER_MEM][11] = '0';
        queueCommand(CMD_ADDR_USER_MEM);
        queueCommand(CMD_FORMAT_WR_SIZE);

        commandTable[CMD_FORMAT_WR_DATA][10] = (byte) writeSize.charAt(0);
        commandTable[CMD_FORMAT_WR_DATA][11] = (byte) writeSize.charAt(1);
        queueCommand(CMD_FORMAT_WR_DATA);

        // Slot 20 is rebuilt for each write as the data line; for epc "E2001234" it holds
        // "#@rf_wbuf=E2001234\r".
        commandTable[CMD_WRITE_BUFFER] = String.format("#@rf_wbuf=%s\r", epc).getBytes().clone();

        queueCommand(CMD_WRITE_BUFFER);
        queueCommand(CMD_FUNCTION_WRITE_MEMORY);
        sendCommand(CMD_WRITE_EXECUTE);
    }

    /**
     * Same sequence as writeEpc, except that slot 12 keeps '3' and the user-memory address is
     * taken from iStartPos.
     */
    public void writeUserData(String s, String sUserData, int iStartPos) {
        ScannerHandler.log.printf("U1862Scanner writeUserData: %s, length = %d, offset =%d\n", sUserData, sUserData.length(), iStartPos);
        if (writingEpc) {
            ScannerHandler.log.print("U1862Scanner CANN'T START Write EPC SCANNER IN PROCESS OF WRITING EPC\n");
            showToast("Can't start writing UserData\n Scanner in process of writing EPC");
            return;
        }
        if (writingUserData) {
            ScannerHandler.log.print("U1862Scanner CANN'T START Write EPC SCANNER IN PROCESS OF WRITING USER DATA\n");
            showToast("Can't start writing User Data\n Scanner in process of writing USER DATA");
            return;
        }
        state = 3;
        inputBuffer.reset();
        writingUserData = true;

        int shift = 0;
        int length = sUserData.length();
        // The 64-character cap and the even-byte rounding are the same as in writeEpc. For
        // example, 10 characters gives 5 bytes, which becomes 6.
        final int maxEpcLength = 64;
        if (length > maxEpcLength) {
            sUserData = sUserData.substring(shift, shift + maxEpcLength);
            ScannerHandler.log.printf("U1862Scanner writeUserData is too big, now we try to write: %s, length = %d\n", sUserData, sUserData.length());
        }

        int lengthInBytes = sUserData.length() / 2;
        if (lengthInBytes % 2 != 0) {
            lengthInBytes += 1;
        }
        ScannerHandler.log.printf("U1862Scanner writeUserData lengthInBytes = %d\n", lengthInBytes);

        commands.clear();

        // Only the first two characters of startPos are copied into the address command, so
        // iStartPos is expected to be between 0 and 99. For example, 4 becomes "04".
        String startPos = String.format("%02d", iStartPos);
        String writeSize = String.format("%02d", lengthInBytes);
        queueCommand(CMD_FORMAT_WR_EPC);

        commandTable[CMD_ADDR_EPC][10] = '3';
        queueCommand(CMD_ADDR_EPC);
        queueCommand(CMD_FORMAT_WR_ADDR);

        commandTable[CMD_ADDR_USER_MEM][10] = (byte) startPos.charAt(0);
        commandTable[CMD_ADDR_USER_MEM][11] = (byte) startPos.charAt(1);
        queueCommand(CMD_ADDR_USER_MEM);
        queueCommand(CMD_FORMAT_WR_SIZE);

        commandTable[CMD_FORMAT_WR_DATA][10] = (byte) writeSize.charAt(0);
        commandTable[CMD_FORMAT_WR_DATA][11] = (byte) writeSize.charAt(1);
        queueCommand(CMD_FORMAT_WR_DATA);

        commandTable[CMD_WRITE_BUFFER] = String.format("#@rf_wbuf=%s\r", sUserData).getBytes().clone();

        queueCommand(CMD_WRITE_BUFFER);
        queueCommand(CMD_FUNCTION_WRITE_MEMORY);
        sendCommand(CMD_WRITE_EXECUTE);
    }

    /**
     * Hides the progress indicator and drops a pending single read before the base class handles
     * the missing reply.
     */
    @Override
    protected void onNoResponse() {
        ScannerHandler.log.print("U1862Scanner.noResponse\n");
        showProgress(false, null);
        tagReadPending = false;
        super.onNoResponse();
    }

    /**
     * Runs only after the base parser has framed a packet. Event and trigger lines are discarded
     * and reported as no packet. OK and ERR replies, and packets that arrive while user data is
     * being written, are copied into outputBuffer unchanged. Other data is reformatted for the
     * active posting mode.
     */
    @Override
    protected boolean parsePacket(GrowableBuffer packet) {
        boolean res = super.parsePacket(packet);
        if (res) {
            if (!licensed)
                ScannerHandler.log.printf("U1862Scanner parsePacket detected packet: %s\n", "Unlicensed SDM.");
            else
                ScannerHandler.log.printf("U1862Scanner parsePacket detected packet: %s\n", lastPacket);

            // Returning false here means these packets never reach outputBuffer, so they are not
            // treated as tag data.
            if (lastPacket.startsWith("#@EVT") || lastPacket.startsWith("#@TRIGOFF") || lastPacket.startsWith("#@TRIGON")) {
                lastPacket = "";
                outputBuffer.reset();
                res = false;
            } else {
                ScannerHandler.log.print("U1862Scanner.parsePacket else\n");
                if (lastPacket.startsWith("OK")) {
                    ScannerHandler.log.print("U1862Scanner.parsePacket get OK\n");
                } else if (lastPacket.startsWith("ERR\r")) {
                    ScannerHandler.log.print("U1862Scanner.parsePacket get ERR\n");
                } else {
                    if (writingUserData) {
                        ScannerHandler.log.print("U1862Scanner parsePacket m_bWriteUserData\n");
                    } else {
                        // The first data packet after write-memory is acknowledged is taken as the
                        // written tag's EPC and shown to the user. The method then returns true
                        // with outputBuffer empty, so no data is posted.
                        if (awaitingTagWrite) {
                            lastPacket = formatEpcTidData(lastPacket, epcPostingFormat, settings.byteOrderFormat);
                            String str = lastPacket.replace("-", "");
                            showProgress(false, null);
                            showToast("Data was written to tag with EPC = " + str);
                            awaitingTagWrite = false;
                            lastPacket = "";
                            outputBuffer.reset();
                            return true;
                        } else if (epcPostingEnabled == false && userDataPostingEnabled) {
                            ScannerHandler.log.print("U1862Scanner parsePacket only newPACS UserData\n");
                            lastPacket = convertUserData(lastPacket, userDataPostingFormat);
                        } else if (epcPostingEnabled && userDataPostingEnabled) {
                            ScannerHandler.log.print("U1862Scanner parsePacket newPACS EPC and UserData\n");
                            // With PC or CRC posting on, the EPC part is rebuilt field by field by
                            // getEpcTagSection, and the last field is treated as user data.
                            if (pcPostingEnabled || crcPostingEnabled) {
                                String sUserData2 = getUserData(lastPacket);
                                lastPacket = getEpcTagSection();
                                lastPacket += delimiter + convertUserData(sUserData2, userDataPostingFormat);
                            } else {
                                String sEPCData = getEpcData(lastPacket);
                                String sUserData = getUserData(lastPacket);
                                lastPacket = formatEpcTidData(sEPCData, epcPostingFormat, settings.byteOrderFormat) + delimiter + convertUserData(sUserData, userDataPostingFormat);
                            }
                        } else if (epcPostingEnabled) {
                            ScannerHandler.log.print("U1862Scanner parsePacket newPACS EPC\n");

                            if (pcPostingEnabled || crcPostingEnabled) {
                                lastPacket = getEpcTagSection();
                            } else {
                                lastPacket = formatEpcTidData(lastPacket, epcPostingFormat, settings.byteOrderFormat);
                            }
                            // A successful EPC read ends a pending single read right away instead
                            // of waiting for the timeout. Only this branch does so.
                            if (tagReadPending)
                                setCMode(false);
                        }
                    }
                }

                // Whatever lastPacket now holds replaces the contents of outputBuffer, so the
                // formatted text is what gets posted.
                outputBuffer.reset();
                byte[] packetBytes = lastPacket.getBytes();
                outputBuffer.writeBytes(packetBytes, 0, packetBytes.length);

            }
        }
        return res;
    }

    /**
     * Checks the reply to lastCommand and sends the next queued command when the reply is
     * accepted. processAck is evaluated before "|| res", so it always runs and always clears
     * inputBuffer, even if the base method already accepted the reply.
     */
    @Override
    protected boolean processCommandResponse(GrowableBuffer data) {
        boolean res = super.processCommandResponse(data);
        ScannerHandler.log.print("U1862Scanner.processCommandResponse\n");
        switch (lastCommand) {
            case 1:
            case 2:
            case CMD_FORMAT_EPC:
            case 4:
            case 5:
            case 6:
            case CMD_FORMAT_WR_EPC:
            case CMD_FORMAT_WR_ADDR:
            case CMD_FORMAT_WR_SIZE:
            case CMD_FORMAT_WR_DATA:
            case CMD_ADDR_USER_MEM:
            case CMD_ADDR_EPC:
            case 13:
            case 14:
            case 16:
            case CMD_CONTINUOUSE_READ:
            case 18:
            case CMD_ONE_SHOT_STOP:
            case CMD_WRITE_BUFFER:
            case CMD_WRITE_EXECUTE:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case CMD_AUTO_POWER_OFFE:
            case CMD_AUTO_POWER_OFFE0:
                res = processAck() || res;
                break;
            // The reply to the last command of a write sequence. If accepted, the user sees the
            // buffer confirmation and the scanner starts waiting for a tag. Either way the write
            // flags are cleared and listeners get code 129 with 1 or 0.
            case CMD_FUNCTION_WRITE_MEMORY:
                ScannerHandler.log.print("U1862Scanner.processCommandResponse CMD_FUNCTION_WRITE_MEMORY\n");
                res = processAck() || res;
                if (res) {
                    ScannerHandler.log.print("U1862Scanner.processCommandResponse CMD_FUNCTION_WRITE_MEMORY bRes=true\n");
                    if (writingUserData) {
                        showToast("Write UserData to scanner buffer Ok");
                    }
                    if (writingEpc) {
                        showToast("Write EPC to scanner buffer Ok");
                    }
                    showProgress(true, "Waiting for tag to write data");
                    awaitingTagWrite = true;
                }
                writingUserData = false;
                writingEpc = false;
                notifyListener(129, res ? 1 : 0, "");
                break;
            // The battery reply is parsed by parseBattery in place of a plain acknowledgement;
            // parseBattery falls back to processAck when the reply is not an OK line.
            case CMD_BATTERY_INFORMATION:
                res = parseBattery();
                break;
        }

        // When the queue is empty, setup is finished. The progress indicator stays visible if a
        // tag write is still awaited, because the "Waiting for tag" message must remain.
        if (res) {
            int command = getNextCommand();
            if (command > -1) {
                sendCommand(command);
            } else {
                if (!awaitingTagWrite) {
                    showProgress(false, null);
                }
                finishConfig();
            }
        }
        return res;
    }

    /**
     * The timeout is stopped after the base release so that no stop command can be scheduled on a
     * released scanner.
     */
    @Override
    public void releaseResource() {
        ScannerHandler.log.print("U1862Scanner.releaseResource\n");
        super.releaseResource();
        stopTimeoutSingleReadTimer();
    }

    /**
     * cmd must be a valid index from 0 to 29. The bytes are read from the table at send time, so
     * the latest patch of that slot is what gets sent.
     */
    @Override
    protected void sendCommand(int cmd) {
        ScannerHandler.log.print("U1862Scanner.sendCommand\n");
        ScannerHandler.log.logSent(commandTable[cmd]);
        super.sendCommand(cmd);
        sendRawData(commandTable[cmd]);
    }

    @Override
    public void setBeepDuration(int beepDuration) {
        ScannerHandler.log.printf("U1862Scanner.setPower: %d\n", beepDuration);
        if (beepDuration > 19) {
            ScannerHandler.log.print("U1862Scanner.power is more than 19 so set it to 19 (max value for this reader)\n");
            beepDuration = 19;
        }
        commandTable[4] = String.format("#@rf_plv=%d\r", beepDuration).getBytes().clone();
    }

    /**
     * Marks a read as pending, arms the four-second timeout, and starts continuous reading; an EPC
     * packet or the timeout then sends the stop command.
     */
    public void readTag() {
        ScannerHandler.log.print("U1862Scanner.readTag\n");
        tagReadPending = true;
        startTimeoutSingleReadTimer();
        setCMode(true);
    }

    /**
     * Block writes are not performed; listeners immediately get code 129 with 0, the same signal a
     * failed write-memory reply produces.
     */
    @Override
    public void writeBlock(String s, byte[] payload, int block) {
        ScannerHandler.log.print("U1862Scanner writeNDEFMessage: NOW NOT SUPPORTED\n");
        notifyListener(129, 0, "");
    }

    /**
     * time is in seconds and is converted to whole minutes by integer division. For example, 300
     * gives 5, and anything under 60 gives 0. Slot 28 gets the tpoff line and slot 29 gets the tps
     * line.
     */
    void setAutoOffCommand(int time) {
        String tps_command = String.format("#@sys_tps=%d\r", time/60);
        String tpoff_command = String.format("#@sys_tpoff=%d\r", time/60);
        ScannerHandler.log.printf("U1862Scanner setAutoOffCommand[%d sec]: [%s] [%s]\n", time, tpoff_command, tps_command);
        commandTable[CMD_AUTO_POWER_OFFE] = tpoff_command.getBytes();
        commandTable[CMD_AUTO_POWER_OFFE0] = tps_command.getBytes();
    }

    /**
     * Accepts any reply that starts with "OK" and ends with a carriage return. Only a reply with
     * exactly three comma-separated fields is reported: the middle field without '%' is parsed, 0
     * is used when parsing fails, values above 100 are capped at 100, and listeners get code 125.
     * For example, "OK,85%,1\r" reports 85 and "85%".
     */
    boolean parseBattery()
    {
        ScannerHandler.log.print("U1862Scanner parseBattery:");
        ScannerHandler.log.logReceived(inputBuffer.toByteArray());
        String sData = new String(inputBuffer.toByteArray());

        if(sData.startsWith("OK") && sData.endsWith("\r"))
        {
            String[] parts = sData.split(",");
            if(parts.length == 3)
            {
                ScannerHandler.log.printf("U1862Scanner. Battery level(raw): %s", parts[1]);
                ScannerHandler.log.printf("U1862Scanner. charging status: %s", parts[2].replace("\r", ""));
                lastText = parts[1].replace("%", "");

                int batteryLevel = 0;
                try{
                    batteryLevel = Integer.parseInt(lastText);
                }catch(NumberFormatException ex)
                {
                    batteryLevel = 0;
                }
                if(batteryLevel > 100)
                {
                    batteryLevel = 100;
                    lastText = String.valueOf(100);
                }

                ScannerHandler.log.printf("U1862Scanner batt level: %s\n", lastText);
                notifyListener(125, batteryLevel, lastText+"%");
            }
            // An OK line with a different number of fields is still accepted, so the queue moves
            // on with no battery report.
            return true;
        }

        return processAck();
    }

    /**
     * An exact "OK\r", compared case-insensitively, is accepted. An "ERR...\r" line is also
     * accepted so the queue can move on, but during a write it cancels the write and empties the
     * queue. Any other content is dropped and reported as not yet answered. inputBuffer is reset
     * in every case.
     */
    boolean processAck() {
        ScannerHandler.log.print("U1862Scanner processACK:");
        ScannerHandler.log.logReceived(inputBuffer.toByteArray());
        String sData = new String(inputBuffer.toByteArray());

        boolean bRes = sData.equalsIgnoreCase("OK\r");

        if (bRes) {
            ScannerHandler.log.print("U1862Scanner processACK received command response OK\n");
            inputBuffer.reset();
        } else {
            boolean bRejection = sData.startsWith("ERR") && sData.endsWith("\r");
            if (bRejection) {
                ScannerHandler.log.print("U1862Scanner processACK received command response ERROR\n");
                inputBuffer.reset();
                if (writingEpc) {
                    showToast("Writing EPC canceled\n  Get ERROR response for command");
                    commands.clear();
                    writingEpc = false;
                } else {
                    if (writingUserData) {
                        showToast("Writing UserData canceled\n  Get ERROR response for command");
                        commands.clear();
                        writingUserData = false;
                    }
                }
                // Treating the rejection as handled lets processCommandResponse move on. After a
                // write was cancelled the queue is empty, so finishConfig runs next.
                bRes = true;
            } else {
                ScannerHandler.log.print("U1862Scanner processACK received packet data but wait for command response:\n");
                inputBuffer.reset();
            }
        }

        return bRes;
    }

    /**
     * Sends continuous-read or stop straight away, dropping whatever is still queued; it is used
     * both to start a single read and to end it.
     */
    public void setCMode(boolean bCMode) {
        ScannerHandler.log.printf("U1862Scanner.setCMode: %B\n", bCMode);
        commands.clear();
        state = 3;

        if (bCMode) {
            sendCommand(CMD_CONTINUOUSE_READ);
        } else {
            sendCommand(CMD_ONE_SHOT_STOP);
        }
    }
}
