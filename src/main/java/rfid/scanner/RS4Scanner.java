/*
 * Connects an RS4 reader to the generic RfidScanner machinery. In keyboard mode the base class
 * parses the reader's packets. Otherwise parsePacket and processCommandResponse hand every packet
 * to a SioCk51x7Chip, and that chip reports back through the ChipHost callbacks: newCSN,
 * onResponse, onCardData and jobDone. onCardData decides what to start on each card, from the
 * pending write, lock and read state that writeUserData, writeBlock and lockTag stage. jobDone
 * turns each job's result into posted data, user text and listener notifications. A one-shot
 * response timer, armed in startConfig and sendRawData, drives resending and the direct-mode
 * prompt.
 */
package rfid.scanner;

import android.content.Context;
import android.util.Log;

import app.rs4.BasicTag;
import app.rs4.ChipHost;
import app.rs4.SioCk51x7Chip;
import nfc.config.Rs4ContactlessConfig;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Scanner for the RS4 reader. Outside keyboard mode every inbound packet goes through
 * SioCk51x7Chip, which calls back through ChipHost; job results arrive in jobDone keyed by
 * job ID.
 */
public class RS4Scanner extends RfidScanner implements ChipHost {

    /**
     * Static, so every RS4Scanner shares it. It picks between the keyboard-wedge PACS paths
     * (storeValue, then parseKeyboardWedgeResponse in onResponse) and the secure-channel or
     * readBlock paths in onCardData.
     */
    private static boolean useKeyboardWedge = true;

    /**
     * Indexed by a nibble value 0 to 15 in bytesToHex.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    Context context;
    /**
     * Last serial number reported through newCSN. Job 108 posts it, and jobs 102/103 prefix it to
     * user data when EPC posting is on.
     */
    private String csn;
    /**
     * Set by parsePacsData only when a non-empty result was parsed, so it keeps its earlier value
     * otherwise. Jobs 109, 106 and 110 post it.
     */
    private String pacs;
    private SioCk51x7Chip rs4Handler;
    /**
     * An empty string means no write is pending; the constructor sets it to "" so the length()
     * checks in onCardData never see null. onCardData resets it once the write has been started.
     */
    private String userDataToWrite;
    /**
     * Block offset shared by both pending write kinds. Whichever of writeUserData or writeBlock
     * ran last decides it.
     */
    private int userDataBlock;
    /**
     * Pending NDEF payload, with null meaning none. onCardData clears it after starting the write,
     * so it applies to one card only.
     */
    private byte[] ndefBytes;
    boolean sendFlag = false;
    /**
     * Last raw command passed through sendRawData. onNoResponse resends it.
     */
    byte[] lastCommand2;
    /**
     * Set by lockTag and cleared in onBusy. While set, the next card runs transferValue instead of
     * any read or write.
     */
    boolean tagLockRequested = false;
    String logTag = "RS4";
    /**
     * Volatile because the timer thread compares it against itself to tell whether it has been
     * replaced or stopped.
     */
    volatile TimerTask responseTimerTask = null;
    Timer responseTimer = null;
    /**
     * Only stored and logged here. The end byte, by contrast, becomes actionByte in keyboard mode.
     */
    private int directModeStartByte = 0;
    private int directModeEndByte = 2;

    /**
     * Seeds the inherited setupMode, actionByte and startByte fields. It then creates the chip
     * handler with this object as its ChipHost, so every handler callback lands in this class.
     */
    public RS4Scanner(String address, String name, ScannerConfig callback, int timeoutPeriod,  Context context) {
        super(address, name, callback, timeoutPeriod);
        ScannerHandler.log.writeLine("idChamp RS4-LE scanner object created\n");
        this.context = context;
        setupMode = 23;
        actionByte = 10;
        startByte = 0;
        rs4Handler = new SioCk51x7Chip(this);
        rs4Handler.setLogger(ScannerHandler.log);
        ScannerHandler.log.writeLine("idChamp RS4-LE scanner object created END\n");

        userDataToWrite = "";
    }
    /**
     * The two modes split here. Outside keyboard mode, a 7500 ms response timer is armed and the
     * handler starts a contactless config update; if job 101 has not reported before the timer
     * fires, showConfigNotFinished offers direct mode. In keyboard mode no exchange happens:
     * actionByte takes the direct-mode end byte and configuration finishes at once.
     */
    @Override
    public void startConfig() {
        super.startConfig();

        ScannerHandler.log.writeFormat("RS4Scanner.startConfig. (Keyboard mode: %B) ActionByte.start %X\n", settings.keyboardFlag, actionByte);

        //Timer reset
        stopConfigTimer();

        // Clearing both buffers drops any half-received packet from an earlier mode or attempt
        // before new traffic starts.
        outputBuffer.reset();
        inputBuffer.reset();

        retryCount = 3;

        if (!settings.keyboardFlag) {
            actionByte = 10;
            // The timer is armed before the handler sends anything, so a fast reply cannot arrive
            // before the timer exists.
            startResponseTimer(7500);
            rs4Handler.startContactlessConfigUpdate();

        } else {
            // This is 2 unless setDirectModeBytes changed it. The new value takes effect only when
            // startConfig runs again.
            actionByte = directModeEndByte;
            finishConfig();
        }

        ScannerHandler.log.writeFormat("RS4Scanner.startConfig. (Keyboard mode: %B) ActionByte.end %X\n", settings.keyboardFlag, actionByte);
    }

    /**
     * Takes effect at the next startConfig. The log line prints the parameter startByte and the
     * field directModeEndByte.
     */
    public void setDirectModeBytes(int startByte, int endByte) {
        directModeStartByte = startByte;
        directModeEndByte = endByte;
        ScannerHandler.log.writeFormat("setByteOfPackageDirectMode [%X, %X]\n", startByte, directModeEndByte);
    }

    public void setCommandListener(Rs4ContactlessConfig contactlessConfig) {
        rs4Handler.setContactlessConfig(contactlessConfig);
    }

    /**
     * The resend happens only while a response task is still registered and a command has been
     * recorded. Because the resend goes through sendRawData, it records the command again and
     * re-arms timing. Otherwise the user is warned, including the command hex when one exists, and
     * configuration restarts from scratch.
     */
    @Override
    protected void onNoResponse() {
        Log.d(logTag, " noResponse  " + (lastCommand2 != null ? bytesToHex(lastCommand2) : "null"));
        if (responseTimerTask != null && lastCommand2 != null) {
            Log.d(logTag, " re-sendData: " + bytesToHex(lastCommand2));
            sendRawData(lastCommand2);
        } else {
            if (lastCommand2 != null) {
                showMessage("No response from RS4 on cmd:[" + bytesToHex(lastCommand2) + "]\n" +
                        "Insure the RS4 has sufficient charge if battery powered.");
            } else {
                showMessage("No response from RS4 on cmd\n" +
                        "Insure the RS4 has sufficient charge if battery powered.");
            }
            startConfig();

        }
    }
    /**
     * Any previous timer is cancelled first, so at most one task is pending. Each call creates a
     * new java.util.Timer and therefore a new thread. Inside run, the identity check under the
     * monitor covers a task that started just as stopConfigTimer or a newer call replaced it. For
     * example, after startResponseTimer(7500) and then startResponseTimer(2000), a late run of the
     * first task returns without prompting.
     */
    protected synchronized void startResponseTimer(int timeout) {
        ScannerHandler.log.writeLine("Scanner.startRS4ConfigTimer\n");
        stopConfigTimer();

        responseTimerTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (RS4Scanner.this) {
                    if (responseTimerTask != this) {
                        return;
                    }
                    // The timer is cleared under the lock, but the prompt is shown outside it, so
                    // UI work never holds the scanner's monitor.
                    stopConfigTimer();
                }
                showConfigNotFinished();
            }
        };
        responseTimer = new Timer();
        responseTimer.schedule(responseTimerTask, timeout);
    }

    /**
     * Sends the handler back to reading the contactless config; no timer is armed here.
     */
    public void cancelOperation() {
       rs4Handler.startContactlessConfigReading();
    }

    /**
     * Safe to call repeatedly. Nulling responseTimerTask is what makes an already-running task
     * fail its identity check.
     */
    protected synchronized void stopConfigTimer() {
        ScannerHandler.log.writeLine("RS4Scanner.stopResponseTimer\n");

        if (responseTimerTask != null) {
            responseTimerTask.cancel();
            responseTimerTask = null;
        }

        if (responseTimer != null) {
            responseTimer.cancel();
            responseTimer = null;
        }
    }

    /**
     * Sent through sendTextCmd215 rather than plain sendText, and afterwards both buffers are
     * emptied so bytes left from the failed exchange do not reach the next parse.
     */
    private void showConfigNotFinished() {
        ScannerHandler.log.writeLine("RS4Scanner.configNotFinished. ShowDialog to ask to switch mode\n");
        sendTextCmd215("idChamp\u00ae RS4x Reader seems to be in Direct Mode/Keyboard Mode.\n" +
                "Tap 'Direct Mode' to connect in Direct Mode.\n" +
                "You can also change connection type in SDM Device Settings.\n" +
                "The default End Flag for Direct Mode is set to STX, change this as needed according to your HID configuration settings");

        outputBuffer.reset();
        inputBuffer.reset();
    }

    /**
     * Outside keyboard mode the whole buffer goes to the handler. If the handler returns bytes,
     * they replace the buffer contents; if it returns null, the buffer is left as it was. In both
     * cases the method returns false, whatever the handler did with the data.
     */
    @Override
    protected boolean parsePacket(GrowableBuffer packetData) {
        ScannerHandler.log.writeLine("RS4Scanner.parsePacket\n");
        stopResponseTimer();

        if (settings.keyboardFlag) {
            return super.parsePacket(packetData);
        } else {
            byte[] newData = rs4Handler.onDataReceived(packetData.toByteArray());
            if (newData != null) {
                packetData.reset();
                packetData.writeBytes(newData, 0, newData.length);
            }
            return false;
        }
    }

    @Override
    protected boolean processCommandResponse(GrowableBuffer packetData) {
        ScannerHandler.log.writeLine("RS4Scanner.processCommandResponse\n");
        boolean processed = super.processCommandResponse(packetData);
        if (settings.keyboardFlag) {
            return processed;
        }
        if (!processed) {
            byte[] newData = rs4Handler.onDataReceived(packetData.toByteArray());
            packetData.reset();
            if (newData != null) {
                packetData.writeBytes(newData, 0, newData.length);
            }
            processed = true;
        }
        return processed;
    }
    ////////////////////////////////////////////////////////////
    //
    // ChipHost Interface

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Handler messages are both logged and shown as plain text.
     */
    @Override
    public void showMessage(String message) {
        ScannerHandler.log.writeFormat("RS4Scanner.showMessage: %s\n", message);
        sendText(message);
    }

    /**
     * Each job ID matches exactly one of the blocks below. The status word is read once up front
     * and is only used on failure paths: it is logged in hex and shown by name through
     * keyTypeName. Across jobs, result 1 means success and 0 means failure with a status word.
     * Where handled, 3 means the tag was removed, 6 an unsupported tag type, 4 unreadable tag info
     * and -13 a locked tag.
     */
    @Override
    public void jobDone(int jobId, int result) {
        ScannerHandler.log.writeFormat("RS4Scanner.jobDone: %d=%d\n", jobId, result);

        int statusCode = rs4Handler.getStatusWord();
        // scanner setup
        if (jobId == 101) {
            // Whatever the result, configuration is marked finished and the timer is stopped, so
            // the direct-mode prompt cannot appear after the reader has answered.
            finishConfig();

            stopConfigTimer();

            if (result == 0) {
                Log.d(logTag, "RS4Scanner scanner setup failed");
                ScannerHandler.log.writeFormat("Task scanner setup done with result: %02X\n", statusCode);
                sendText(SioCk51x7Chip.keyTypeName(statusCode));
            } else if (result == 1) {
                Log.d(logTag, "RS4Scanner Scanner setup done");
                sendText("Scanner setup done");
            } else {
                sendText("RS4 scanner setup. Unknown result code: " + result);
            }
        }
        // read tag ID
        if (jobId == 108) {
            showProgress(false, null);

            // On success, reading the ID can chain a second job. NDEF-only mode starts readNdef,
            // enabled user-data posting starts readUserData, and only when neither applies is the
            // CSN posted here.
            if (result == 1) {
                if (userDataPostingFormat.equals(ScannerConstants.ndefModes[4])) {
                    showProgress(true, "Reading NDEF Data...");

                    ScannerHandler.log.writeLine("RS4Scanner.try to read only NDEF data %d\n");
                    rs4Handler.readNdef();
                } else if (userDataPostingEnabled) {
                    showProgress(true, "Reading user data...");

                    ScannerHandler.log.writeFormat("RS4Scanner.try to read UD size %d\n", userDataSize);
                    rs4Handler.readUserData(userDataSize);
                } else if (result == 1) {
                    // For the two iClass CSN formats, the CSN is converted by parseIClassCsn. If
                    // that yields nothing, an error is shown but the unconverted csn is still
                    // posted. Every other format posts the CSN through formatEpcTidData with the
                    // configured byte order.
                    if (settings.rs4CredentialFormat.contains(ScannerConstants.cardNumberFormats[6]) ||
                            settings.rs4CredentialFormat.contains(ScannerConstants.cardNumberFormats[7])) {
                        ScannerHandler.log.writeLine("RS4Scanner.parsePACSData HID iClass CSN\n");
                        String parsedPacs = parseIClassCsn(csn);
                        if (parsedPacs != null && parsedPacs.length() != 0) {
                            csn = parsedPacs;

                            if (!licensed) {
                                ScannerHandler.log.writeFormat("RS4Scanner.parsePACSData HID iClass CSN corporate %s\n", "Unlicensed SDM.");
                            } else {
                                ScannerHandler.log.writeFormat("RS4Scanner.parsePACSData HID iClass CSN corporate %s\n", parsedPacs);
                            }
                        } else {
                            sendText("Can't parse HID iClass CSN format");

                            ScannerHandler.log.writeLine("RS4Scanner.parsePACSData Can't parse HID iClass CSN format\n");
                        }
                        if (!licensed) {
                            ScannerHandler.log.writeFormat("RS4Scanner.HID iClass CSN: %s\n", "Unlicensed SDM.");
                        } else {
                            ScannerHandler.log.writeFormat("RS4Scanner.HID iClass CSN: %s\n", csn);
                        }
                        postData(csn);

                    } else {
                        if (!licensed) {
                            ScannerHandler.log.writeFormat("RS4Scanner.newCSN: %s\n", "Unlicensed SDM.");
                        } else {
                            ScannerHandler.log.writeFormat("RS4Scanner.newCSN: %s\n", formatEpcTidData(csn, epcPostingFormat, settings.byteOrderFormat));
                        }
                        postData(formatEpcTidData(csn, epcPostingFormat, settings.byteOrderFormat));
                    }
                }
            } else if (result == 0) {
                sendText("Get card ID is failed");
                ScannerHandler.log.writeLine("RS4Scanner.JOB_READ_TAG_ID card ID is failedn");
            } else if (result == 3) {
                sendText("Get card ID is failed. Card was removed");
                ScannerHandler.log.writeLine("RS4Scanner.JOB_READ_TAG_ID card ID is failed Card was removed");

            } else {
                sendText("RS4 read tag ID. Unknown result code: " + result);
            }
        }
        // write NDEF data with read check
        if (jobId == 131) {
            // Listeners hear code 130, with 1 for success and 0 for failure. Result 6 only shows
            // text and notifies no listener.
            String text = "";
            showProgress(false, null);
            if (result == 0) {
                ScannerHandler.log.writeLine("Task JOB_WRITE_NDEF_DATA_WITH_READ_CHECK failed\n");
                sendText("Write NDEF data with read check failed");
                notifyListener(130, 0, "Write NDEF data with read check failed");
            } else if (result == -13) {
                sendText("Can't write data on Tag. Tag is locked");
                notifyListener(130, 0, "Can't write data on Tag. Tag is locked");
            } else if (result == 4) {
                sendText("Can't write data on Tag. Unable to read tag info");
                notifyListener(130, 0, "Can't write data on Tag. Unable to read tag info");
            } else if (result == 1) {
                sendText("Data (NDEF) was written successfully with read check...");
                notifyListener(130, 1, "Data (NDEF) was written successfully with read check...");
            } else if (result == 6) {
                sendText("Sorry\nCan't write NDEF for this tag type");
            } else if (result == 3) {
                sendText("Can't write data (tag was removed during write)");
                notifyListener(130, 0, "Can't write data (tag was removed during write)");
            } else {
                text = String.format("RS4 write NDEF failed. Unknown result code: %d", result);
                sendText(text);
                notifyListener(130, 0, text);
            }
        }
        // read user data
        if (jobId == 102 || jobId == 103) {
            showProgress(false, null);

            if (result == 0) {
                ScannerHandler.log.writeFormat("JOB_READ_USER_DATA done with result: %02X\n", statusCode);
                sendText(SioCk51x7Chip.keyTypeName(statusCode));
            } else if (result == 4) {
                sendText("Can't read data (Unable to read tag info blocks)");
            } else if (result == 1) {
                // The memory dump is hex, so half its length is the byte count; for example, 64
                // hex characters are reported as 32 bytes.
                String userData = rs4Handler.getMemory().getDataHex();
                if (userData != null) {

                    if (userDataPostingFormat.equals(ScannerConstants.ndefModes[4])) {
                        sendText("NDEF done (" + RfidScanner.formatByteCount(userData.length() / 2) + ")");
                    } else {
                        sendText("User Data read done (" + RfidScanner.formatByteCount(userData.length() / 2) + ")");
                    }
                    if (!licensed) {
                        ScannerHandler.log.writeFormat("RS4  2userdata = %s\n", "Unlicensed SDM.");
                    } else {
                        ScannerHandler.log.writeFormat("RS4  2userdata = %s\n", userData);
                    }

                    // NDEF-only mode posts the parsed NDEF message and returns, so nothing below,
                    // including the CSN prefix, runs for it.
                    if (userDataPostingFormat.contentEquals(ScannerConstants.ndefModes[4])) {
                        postNdefMessage(getNdefMessage(userData, setupMode));
                        return;
                    }
                    String postString = convertUserData(userData, userDataPostingFormat);
                    if (epcPostingEnabled) {
                        if (!userDataPostingFormat.equals(ScannerConstants.ndefModes[4])) {
                            if (csn != null) {
                                String formattedCSN = RfidScanner.formatEpcTidData(csn, epcPostingFormat, settings.byteOrderFormat);
                                // For example, CSN "A1B2" and converted data "hello" post
                                // "A1B2,hello", with the CSN formatted by epcPostingFormat first.
                                postString = formattedCSN + "," + postString;
                            }
                        }
                    }
                    // A null or empty conversion posts nothing and shows no error beyond the
                    // earlier byte-count text.
                    if (postString != null && postString.length() > 0) {
                        postData(postString);
                    }
                }
            } else if (result == 6) {
                sendText("Sorry\nCan't read user data for this tag type");
            } else if (result == 3) {
                sendText("Can't read data (tag was removed during read)");
            } else {
                sendText("RS4 read user data. Unknown result code: " + result);
            }
        }
        // write user data / NDEF data
        if (jobId == 129 || jobId == 130) {
            String text = "";

            showProgress(false, null);

            if (result == 0) {
                text = String.format("Write UserData failed. ErrorCode: %d", statusCode);
                ScannerHandler.log.writeFormat("JOB_WRITE_USER_DATA done with result: %02X\n", statusCode);
                sendText(SioCk51x7Chip.keyTypeName(statusCode));
                notifyListener(129, 0, text);
            } else if (result == -13) {
                sendText("Can't write data on Tag. Tag is locked");
                notifyListener(129, 0, "Can't write data on Tag. Tag is locked");
            } else if (result == 1) {
                sendText("Data was written successfully...");
                notifyListener(129, 1, "Data was written successfully...");
            } else if (result == 4) {
                sendText("Can't read user data (Unable to read tag info blocks)");
            } else if (result == 6) {
                sendText("Sorry\nCan't write user data for this tag type");
            } else if (result == 3) {
                sendText("Can't write data to tag. Card was removed");
                ScannerHandler.log.writeLine("RS4Scanner.JOB_WRITE_USER_DATA Can't write data to tag. Card was removed");
                notifyListener(129, 0, "Can't write data to tag. Card was removed");
            } else {
                sendText("RS4 write user data. Unknown result code: " + result);
            }
        }
        // get PACS
        if (jobId == 109) {
            showProgress(false, null);

            if (result == 0) {
                ScannerHandler.log.writeFormat("Task TASK_GET_PACS done with result 0 code: %02X\n", statusCode);
                sendText(SioCk51x7Chip.keyTypeName(statusCode));
            } else if (result == 2) {
                ScannerHandler.log.writeFormat("Task TASK_GET_PACS done with result 2 code: %02X\n", statusCode);
                sendTextCommand("Could not read PACS data, is BLE credential device screen unlocked?");
            } else if (result == 1) {
                ScannerHandler.log.writeFormat("Task TASK_GET_PACS done OK with result 1 code: %02X\n", statusCode);
                // The PACS value was stored earlier by onResponse through parsePacsData. The abort
                // is sent before posting, and a null pacs posts nothing.
                sendAbort();
                if (pacs != null) {
                    postData(pacs);
                }
            } else {
                sendText("RS4 read PACS with secure channel. Unknown result code: " + result);
            }
        }

        // get PACS from LF card
        if (jobId == 106) {
            showProgress(false, null);

            if (result == 0) {
                ScannerHandler.log.writeFormat("Task TASK_GET_PACS_LF done with result 0 code: %02X\n", statusCode);
                sendText(SioCk51x7Chip.keyTypeName(statusCode));
            } else if (result == 2) {
                ScannerHandler.log.writeFormat("Task TASK_GET_PACS_LF done with result 2 code: %02X\n", statusCode);
                sendTextCommand("Could not read PACS data on LF card");
            } else if (result == 6) {
                sendText("Sorry\nCan't read PACS for this tag type");
            } else if (result == 1) {
                ScannerHandler.log.writeFormat("Task TASK_GET_PACS_LF done OK with result 1 code: %02X\n", statusCode);
                sendAbort();

                if (pacs != null) {
                    postData(pacs);
                }
            } else {
                sendText("RS4 read PACS. Unknown result code: " + result);
            }
        }
        // read PACS with keyboard wedge
        if (jobId == 110) {
            // Only success is handled; any other result shows no text.
            showProgress(false, null);

            if (result == 1) {
                ScannerHandler.log.writeFormat("Task JOB_READ_PACS_WITH_KEYBOARD_WEDGE done OK with result 1 code: %02X\n", statusCode);
                sendAbort();

                if (pacs != null) {
                    postData(pacs);
                }
            }
        }
        // setup contactless config
        if (jobId == 104) {
            showProgress(false, null);

            if (result == 0) {
                ScannerHandler.log.writeFormat("TASK_SETUP_CONTACTLESS_CONFIG done with result 0 code: %02X\n", statusCode);
                sendText(SioCk51x7Chip.keyTypeName(statusCode));
            } else if (result == 1) {
                ScannerHandler.log.writeFormat("Task TASK_GET_PACS done with result 1 code: %02X\n", statusCode);
                sendText("RS4 Credential Types Setup done");

            } else {
                sendText("RS4 setup contactless config. Unknown result code: " + result);
            }
        }
        // read contactless config
        if (jobId == 105) {
            showProgress(false, null);

            if (result == 0) {
                ScannerHandler.log.writeFormat("TASK_READ_CONTACTLESS_CONFIG done with result 0 code: %02X\n", statusCode);
                sendText(SioCk51x7Chip.keyTypeName(statusCode));

            } else if (result == 2) {
                ScannerHandler.log.writeFormat("TASK_READ_CONTACTLESS_CONFIG done with result 2 code: %02X\n", statusCode);
                sendText("RS4 Credential Types reading done with error");
            } else if (result == 1) {
                ScannerHandler.log.writeFormat("TASK_READ_CONTACTLESS_CONFIG done with result 1 code: %02X\n", statusCode);
                sendText("RS4 Credential Types reading done");
            } else {
                sendText("RS4 read contactless config. Unknown result code: " + result);
            }
        }

        // tag lock
        if (jobId == 111) {
            showProgress(false, null);
            if (result == 0) {
                ScannerHandler.log.writeFormat("TASK_DO_TAG_LOCK done with result 0 code: %02X\n", statusCode);
                sendText(SioCk51x7Chip.keyTypeName(statusCode));
                notifyListener(150, 0, null);

            } else if (result == 5) {
                ScannerHandler.log.writeFormat("TASK_DO_TAG_LOCK done with result 2 code: %02X\n", statusCode);
                sendText("RS4 TAG lock done with error(Lock not supported)");
                notifyListener(150, 0, null);

            } else if (result == 1) {
                ScannerHandler.log.writeFormat("TASK_DO_TAG_LOCK done with result 1 code: %02X\n", statusCode);
                sendText("RS4 TAG lock success");
                notifyListener(150, 1, null);
            } else {
                sendText("RS4 Lock tag. Unknown result code: " + result);
            }
        }
    }

    /**
     * The handler's bytes go straight to super.sendRawData, bypassing this class's override, so
     * lastCommand2 and the response timer are not updated by these commands.
     */
    @Override
    protected void sendCommand(int command) {
        lastCommand = command;
        ScannerHandler.log.writeFormat("RS4Scanner.sendCommand: %d\n", command);
        super.sendCommand(command);
        byte[] commandData = rs4Handler.getCommandData(command);
        super.sendRawData(commandData);

    }

    /**
     * The serial number is kept for jobs 108 and 102/103; the log hides it when unlicensed.
     */
    @Override
    public void newCSN(String text) {
        csn = text;
        if (!licensed) {
            ScannerHandler.log.writeFormat("RS4Scanner.newCSN: %s\n", "Unlicensed SDM.");
        } else {
            ScannerHandler.log.writeFormat("RS4Scanner.newCSN: %s\n", text);
        }
    }

    @Override
    public void onCardInserted() {
        sendText("Card inserted!");
        sendReset();
    }

    /**
     * Clearing the lock request here keeps a lock that never ran from carrying over to the next
     * card.
     */
    @Override
    public void onBusy() {
        sendText("Card Removed!");
        tagLockRequested  = false;
    }

    /**
     * First the card type is announced by its sequence number; 8 and values above 11 print
     * nothing. Then one action is chosen, in this order: a lock request, then the nothing-enabled
     * notice, a pending user-data write, a pending NDEF write, the LF user-data prompt, an NDEF
     * read, a user-data read, and finally PACS or CSN reads chosen by card type and credential
     * format. Listener code 166 fires after any non-null card, whichever branch ran.
     */
    @Override
    public void onCardData(BasicTag card) {
        ScannerHandler.log.writeLine("RS4Scanner.messageCardDiscovered\n");
        if (card != null) {
            switch (card.getSequence()) {
                case 0:
                    sendText("Undefined card type detected");
                    break;
                case 1:
                    sendText("Mifare Classic 1K card detected.");
                    break;
                case 2:
                    sendText("Mifare Classic 4K card detected.");
                    break;
                case 3:
                    sendText("Mifare Ultralight card detected.");
                    break;
                case 4:
                    sendText("15693 card detected.");
                    break;
                case 5:
                    sendText("iClass H10301 card detected.");
                    break;
                case 6:
                    sendText("LF/HID Prox card detected.");
                    break;
                case 7:
                    sendText("NXP DESFire card detected.");
                    break;
                case 9:
                    sendText("Seos card detected.");
                    break;
                case 10:
                    sendText("Ultralight C card detected.");
                    break;
                case 11:
                    sendText("MiFare Plus 2K \"S\"");
                    break;
                default:
                    break;
            }

            if (tagLockRequested) {
                rs4Handler.transferValue();

            } else if (!epcPostingEnabled && !userDataPostingEnabled && ndefBytes == null && userDataToWrite.length() == 0) {
                sendText("CSN and UserData are set to OFF, so nothing posted");
            } else {
                // A staged user-data write wins over a staged NDEF payload. The NDEF payload then
                // stays pending until a later card.
                if (userDataToWrite.length() > 0) {
                    ScannerHandler.log.writeLine("RS4Scanner.try to write user data to tag\n");
                    rs4Handler.writeUserData(userDataBlock, userDataToWrite);
                    userDataToWrite = "";
                } else if (ndefBytes != null) {
                    ScannerHandler.log.writeLine("RS4Scanner.try to write NDEF to tag\n");
                    ScannerHandler.log.writeHex(ndefBytes);
                    ScannerHandler.log.write("\n");
                    rs4Handler.writeNdef(userDataBlock, ndefBytes, false);
                    ndefBytes = null;
                } else if (userDataPostingEnabled && (card.getSequence() == 6
                        || card.getSequence() == 5)) {
                    sendTextCmd169("LF tags don't support reading User Data (NDEF).\nDo you want to disable User Data post option?");
                } else if (userDataPostingFormat.equals(ScannerConstants.ndefModes[4])) {
                    showProgress(true, "Reading NDEF data...");

                    ScannerHandler.log.writeLine("RS4Scanner.try to read only NDEF data %d\n");
                    rs4Handler.readNdef();
                } else if (userDataPostingEnabled) {
                    showProgress(true, "Reading user data...");

                    ScannerHandler.log.writeFormat("RS4Scanner.try to read UD size %d\n", userDataSize);
                    rs4Handler.readUserData(userDataSize);
                } else
                if ((card.getSequence() == 6
                    || card.getSequence() == 5)
                    && settings.rs4CredentialFormat.equals(ScannerConstants.cardNumberFormats[7])) {
                    if (card.getSequence() == 6) {
                        ScannerHandler.log.writeLine("RS4Scanner.PROX Reading PACS...\n");
                        showProgress(true, "Reading PACS...");
                        rs4Handler.readBlock();
                    } else {
                        ScannerHandler.log.writeLine("RS4Scanner.Reading CSN...\n");
                        showProgress(true, "Reading CSN...");
                        rs4Handler.decrementValue();
                    }
                } else if (((card.getSequence() == 9) || (card.getSequence() == 5)) && epcPostingEnabled
                        && !settings.rs4CredentialFormat.equals(ScannerConstants.cardNumberFormats[0]) && !settings.rs4CredentialFormat.equals(ScannerConstants.cardNumberFormats[6])) {
                    if (useKeyboardWedge) {
                        ScannerHandler.log.writeLine("RS4Scanner.reading PACS with keyboard wedge mode...\n");
                        showProgress(true, "Reading PACS...");
                        rs4Handler.storeValue();

                    } else {
                        ScannerHandler.log.writeLine("RS4Scanner.Setting Secure Channel...\n");
                        showProgress(true, "Setting Secure Channel...");
                        rs4Handler.restoreValue();
                    }
                } else if ((card.getSequence() == 6) && epcPostingEnabled && !settings.rs4CredentialFormat.equals(ScannerConstants.cardNumberFormats[0])) {
                    if (useKeyboardWedge) {
                        ScannerHandler.log.writeLine("RS4Scanner.reading PACS with keyboard wedge mode...\n");
                        showProgress(true, "Reading PACS...");
                        rs4Handler.storeValue();
                    } else {
                        ScannerHandler.log.writeLine("RS4Scanner.PROX Reading PACS...\n");
                        showProgress(true, "Reading PACS...");
                        rs4Handler.readBlock();
                    }
                } else if (epcPostingEnabled) {
                    // The last fallback reads only while the handler still sees a card. If it is
                    // gone, the attempt is just logged and nothing is shown or posted.
                    if (rs4Handler.isCardPresent()) {
                        ScannerHandler.log.writeLine("RS4Scanner.Reading CSN...\n");
                        showProgress(true, "Reading CSN...");
                        rs4Handler.decrementValue();
                    } else {
                        ScannerHandler.log.writeLine("RS4Scanner.can't read CSN tag was removed\n");
                    }
                }
            }

            notifyListener(166, -1, null);
        } else {
            sendText("Unable to get ATR of tag");
        }
    }
    @Override
    public void setLastData(String text) {
        super.setLastData(text);
    }

    /**
     * The handler's config is forwarded to listeners as message 163.
     */
    @Override
    public void onTagDetected(Rs4ContactlessConfig contactlessConfig) {
       sendMessage(163, -1, contactlessConfig);
    }

    /**
     * The response is parsed right away, but posting waits for the matching jobDone. In
     * keyboard-wedge mode the framing is first converted into the bit-string layout that
     * parsePacsData expects.
     */
    @Override
    public void onResponse(byte[] data) {
        if (useKeyboardWedge) {
            byte[] kbData = parseKeyboardWedgeResponse(data);
            parsePacsData(kbData);
        } else {
            parsePacsData(data);
        }
    }

    // Strips the keyboard wedge framing and rebuilds the response as a PACS TLV with status 9000
    private byte[] parseKeyboardWedgeResponse(byte[] data) {
        int endDataByteCount = 3;
        if (data[data.length - 3] != 0x02) {
            endDataByteCount = 2;
        }
        byte[] kb_data;
        if (data[0] == 0x1C) {
            kb_data = Arrays.copyOfRange(data, 1, data.length - endDataByteCount);
        } else {
            kb_data = Arrays.copyOfRange(data, 0, data.length - endDataByteCount);
        }

        ScannerHandler.log.writeLine("RS4Scanner.parseGetPacsFromKeybWedgeResponse\n");
        ScannerHandler.log.writeHexLine(kb_data);

        String strData = bytesToHexString(kb_data);
        String strPacs = hexToAscii(strData);
        // One byte per two hex characters, plus one for the 00 shift byte written after the
        // length.
        int length = strPacs.length() / 2 + 1;
        String lengthHexString = String.format("%02X", length);
        String tlvString = "03" +lengthHexString+"00" + strPacs +
                "9000";
        byte[] result = hexToBytes(tlvString);
        if (!licensed) {
            ScannerHandler.log.writeFormat("pacs as HEX\n", "Unlicensed SDM.");
        } else {
            ScannerHandler.log.writeFormat("pacs in string: %s\n", strData);
            ScannerHandler.log.writeFormat("pacs as ASCII: %s\n", tlvString);
            ScannerHandler.log.writeLine("pacs as HEX\n");
            ScannerHandler.log.writeHexLine(result);
        }
        return result;
    }

    /**
     * Any 0x03 byte anywhere counts as the bit-string tag, and the parsers work from its first
     * occurrence. Which parser runs depends on the credential format. Formats 1 and 2 are matched
     * with equals, while 3 and 7 match by contains. Any other format leaves the string empty and
     * ends in "PACS data is empty". When no 0x03 byte exists, the whole response is used as raw
     * hex.
     */
    private void parsePacsData(byte[] pacsData) {

        String pacsString = "";
        ScannerHandler.log.writeFormat("RS4Scanner.parsePACSData from LF format is %s\n", settings.rs4CredentialFormat);

        if (licensed) {
            ScannerHandler.log.writeHexLine(pacsData);
        }

        if (containsByte(pacsData, (byte) 0x03)) {
            if (settings.rs4CredentialFormat.equals(ScannerConstants.cardNumberFormats[1])) {
                ScannerHandler.log.writeLine("RS4Scanner.parsePACSData 35 bit corporate\n");
                long parsedPacs = parseBitField(pacsData, 0x1FFFFF, 1);
                if (parsedPacs != -1) {
                    pacsString = String.valueOf(parsedPacs);
                    ScannerHandler.log.writeFormat("RS4Scanner.parsePACSData 35 bit corporate %s\n", pacsString);
                } else {
                    sendText("Can't parse 35 Bit PACS Data format");

                    ScannerHandler.log.writeLine("RS4Scanner.parsePACSData Can't parse 35 Bit PACS Data format\n");
                }
            } else if (settings.rs4CredentialFormat.equals(ScannerConstants.cardNumberFormats[2])) {
                ScannerHandler.log.writeLine("RS4Scanner.parsePACSData 48 bit corporate\n");
                long parsedPacs = parseCorporate48(pacsData);
                if (parsedPacs != -1) {
                    pacsString = String.valueOf(parsedPacs);
                    ScannerHandler.log.writeFormat("RS4Scanner.parsePACSData 48 bit corporate %s\n", pacsString);
                } else {
                    sendText("Can't parse 48 Bit PACS Data format");

                    ScannerHandler.log.writeLine("RS4Scanner.parsePACSData Can't parse 48 Bit PACS Data format\n");
                }

            } else if (settings.rs4CredentialFormat.contains(ScannerConstants.cardNumberFormats[3])) {
                ScannerHandler.log.writeLine("RS4Scanner.parsePACSData H10301 26-bit Card Number corporate\n");
                long parsedPacs = parseWiegand26(pacsData);
                if (parsedPacs != -1) {
                    pacsString = String.valueOf(parsedPacs);
                    ScannerHandler.log.writeFormat("RS4Scanner.parsePACSData H10301 26-bit Wiegand Card Number corporate %s\n", pacsString);
                } else {
                    sendText("Can't parse H10301 26-bit Wiegand Card Number format");

                    ScannerHandler.log.writeLine("RS4Scanner.parsePACSData Can't parse H10301 26-bit Wiegand Card Number format\n");
                }

            } else if (settings.rs4CredentialFormat.contains(ScannerConstants.cardNumberFormats[7])) {
                ScannerHandler.log.writeLine("RS4Scanner.parsePACSData HID 37-bit/40-bit/iClass CSN\n");
                long cardNumberLabel = parseHidCardNumber(pacsData);
                if (cardNumberLabel != -1) {
                    pacsString = String.valueOf(cardNumberLabel);
                    ScannerHandler.log.writeFormat("RS4Scanner.parsePACSData HID 37-bit/40-bit/iClass CSN Number corporate %s\n", pacsString);
                } else {
                    sendText("Can't parse HID 40-bit Card Number format");

                    ScannerHandler.log.writeLine("RS4Scanner.parsePACSData Can't parse HID 37-bit/40-bit/iClass CSN Number format\n");
                }
            }
        } else {
            sendText("PACS Universal Bit String Tag not found\nPost raw PACS");
            byte[] byte_data = pacsData;
            pacsString = RfidScanner.bytesToHex(byte_data, -1);
        }
        // A failed parse leaves pacs unchanged, so a later successful PACS job can post the
        // previous card's value.
        if (pacsString != null && !pacsString.equals("")) {
            if (!licensed) {
                ScannerHandler.log.writeFormat("RS4Scanner.parsePACSData OK %s\n", "Unlicensed SDM.");
            } else {
                ScannerHandler.log.writeFormat("RS4Scanner.parsePACSData OK %s\n", pacsString);
            }

            pacs = pacsString;
        } else {
            sendText("PACS data is empty");

            ScannerHandler.log.writeLine("RS4Scanner.parsePACSData PACS data is empty\n");
        }

    }
    /**
     * Callers reach this only after containsByte has found a 0x03 byte, so the index lookup is not
     * -1 there.
     */
    private long parseHidCardNumber(byte[] pacsData) {
        if (pacsData.length > 3) {
            // bit count 3 after the bit string tag: 37-bit format
            if (pacsData[indexOfByte(pacsData, (byte) 0x03) + 2] == 0x03) {
                return parseBitField(pacsData, 0x7FFFFF, 5);
            }
            return parseHid40BitCard(pacsData);
        }
        return -1;
    }
    /**
     * Same layout as parseBitField, keeping 24 bits and dropping the low 8. For example, value
     * bytes 00 AA BB CC DD with a zero shift give 0xBBCCDD, which becomes 0xBBCC, that is 48076.
     */
    private long parseHid40BitCard(byte[] pacsData) {
        if (pacsData.length > 3) {
            int offset = indexOfByte(pacsData, (byte) 0x03);
            byte len = pacsData[1 + offset];
            byte numbits = pacsData[2 + offset];
            byte[] pacsValue = Arrays.copyOfRange(pacsData, offset + 2, offset + 2 + len);
            long pacsLong = bytesToLong(pacsValue);
            long pacsInLong = (pacsLong >> numbits) & 0xFFFFFF ;
            return (pacsInLong >> 8);
        }
        return -1;
    }

    /**
     * Keeps the last 14 hex characters (7 bytes) and converts them to decimal; a 16-character CSN
     * loses its first two. Shorter input yields "", which the caller treats as a parse failure.
     */
    private String parseIClassCsn(String hex) {
        String csn;
        if (hex.length() >= 14) {
            csn = String.copyValueOf(hex.toCharArray(), hex.length() - 14, 14);
            csn = hexToDecimal(csn);
        } else {
            csn = "";
        }
        return csn;
    }
    /**
     * Same layout as parseBitField, keeping the low 24 bits after the shift and then dropping one,
     * which leaves at most 23 bits.
     */
    private long parseCorporate48(byte[] pacsData) {
        if (pacsData.length > 3) {
            int offset = indexOfByte(pacsData, (byte) 0x03);
            byte len = pacsData[1+offset];
            byte numbits = pacsData[2+offset];
            byte[] pacsValue = Arrays.copyOfRange(pacsData, offset+2, offset+2+len);
            long pacsLong = bytesToLong(pacsValue);
            long pacsCorporate48 = (pacsLong >> numbits) & 0xFFFFFF ;
            return pacsCorporate48 >> 1;
        }
        return -1;
    }
    /**
     * For example, bytes 03 04 00 01 02 03 give offset 0, length 4, shift 0 and value 0x00010203.
     * Masking to 17 bits leaves 0x10203, and dropping one bit gives 0x8101, which is 33025.
     */
    private long parseWiegand26(byte[] pacsData) {
        if (pacsData.length > 3) {
            int offset = indexOfByte(pacsData, (byte) 0x03);
            byte len = pacsData[1+offset];
            byte numbits = pacsData[2+offset];
            byte[] pacsValue = Arrays.copyOfRange(pacsData, offset+2, offset+2+len);
            long pacsLong = bytesToLong(pacsValue);
            long pacsInLong = (pacsLong >> numbits) & 0x1FFFF;
            long result = pacsInLong >> 1;
            return result;
        }
        return -1;
    }

    // Extracts the bit string value after the tag, masks it and shifts out the low bits
    private long parseBitField(byte[] pacsData, long mask, int shift) {
        if (pacsData.length > 3) {
            int offset = indexOfByte(pacsData, (byte) 0x03);
            byte len = pacsData[1+offset];
            byte numbits = pacsData[2+offset];
            byte[] pacsValue = Arrays.copyOfRange(pacsData, offset+2, offset+2+len);
            long pacsLong = bytesToLong(pacsValue);
            long pacsInLong = (pacsLong >> numbits) & mask;
            return (pacsInLong >> shift);
        }
        return -1;
    }

    /**
     * Always uppercase, two characters per byte: {0x0A, 0xFF} gives "0AFF", and an empty array
     * gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Big-endian. {0x01, 0x02} gives 258. Beyond eight bytes the left shifts discard the earliest
     * ones, and a leading byte of 0x80 or more makes the result negative; the callers' masks then
     * remove the extended sign bits.
     */
    public static long bytesToLong(byte[] bytes) {
        long value = 0;
        for (int i = 0; i < bytes.length; i++) {
            value = (value << 8) + (bytes[i] & 0xFF);
        }
        return value;
    }

    /**
     * Returns the first match; null or no match gives -1.
     */
    public static int indexOfByte(byte[] data, byte b) {
        if (data != null) {
            for (int i = 0; i < data.length; i++){
                if (data[i] == b)

                    return i;
            }
        }
        return -1;
    }

    /**
     * Stops at the first match; null or an empty array gives false.
     */
    private boolean containsByte(byte[] data, byte b) {
        boolean contains = false;
        if (data != null) {
            for (byte _b : data) {
                contains = _b == b;
                if (contains) {
                    break;
                }
            }
        }
        return contains;
    }

    /**
     * After the base class records the mode, the state, configured flag and last command are reset
     * and configuration runs again at once, so the new mode's handshake or direct setup starts
     * without waiting.
     */
    @Override
    public void setKeyboardMode(int keyboardMode) {
        super.setKeyboardMode(keyboardMode);
        ScannerHandler.log.writeFormat("RS4Scanner.!!! setKeyboardMode = %d\n", keyboardMode);
        state = 3;
        configured = false;
        lastCommand = 0;
        startConfig();
    }

    /**
     * Only stages the payload. The clone keeps later changes by the caller out of the pending
     * write. tagId is not used, so the write goes to whichever card is detected next, unless a
     * staged user-data write is also pending.
     */
    @Override
    public void writeBlock(String tagId, byte[] ndefData, int userDataOffset) {
        ScannerHandler.log.writeFormat("writeNDEFMessage: %s (%d)\n", Arrays.toString(ndefData), ndefData.length);

        this.ndefBytes = ndefData.clone();
        this.userDataBlock = userDataOffset;
    }

    /**
     * Only stages the write for the next card. Passing "" leaves nothing pending, and it overrides
     * any earlier staged user data.
     */
    public void writeUserData(String tagId, String data, int userDataOffset) {
        ScannerHandler.log.writeFormat("writeUserData: %s (%d)\n", data, data.length());

        this.userDataToWrite = data;
        this.userDataBlock = userDataOffset;
    }
    /**
     * The command is recorded and timing armed before the bytes go out, so a reply cannot arrive
     * ahead of the timer. Resends from onNoResponse pass through here too and are recorded again.
     */
    @Override
    public void sendRawData(byte[] cmd) {
        lastCommand2 = cmd;
        startResponseTimer(2000, 1000000);
        super.sendRawData(cmd);
    }

    /**
     * Only sets the flag; the lock runs through transferValue on the next card detection. tagId is
     * not used.
     */
    public void lockTag(String tagId) {
        ScannerHandler.log.writeLine("RS4Scanner.lockTag\n");
        tagLockRequested = true;
    }
}
