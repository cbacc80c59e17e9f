/*
 * Bridges the serial scanner framework and a Ck51x7Chip engine. Incoming bytes from parsePacket
 * and processCommandResponse are handed to the engine, whose returned bytes replace the buffer
 * contents. In sendCommand, the engine supplies the command bytes. The engine calls back through
 * the ChipHost methods: onCardData decides per card whether to write staged data, read NDEF or
 * user data, or post the CSN. jobDone maps task ids and results to text, toasts, listener notices
 * and posted data. writeBlock, readBlock and writeUserData only stage data that the next detected
 * card consumes, and startConfig arms a 3-second setup timer that jobDone stops on task 101.
 */
package rfid.scanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.rs4.BasicTag;
import app.rs4.ChipHost;
import nfc.ck51x7.Ck51x7Chip;
import nfc.config.Rs4ContactlessConfig;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 *   Handle NF2 devices
 * */
public class NF2Scanner extends RfidScanner implements ChipHost {

    private boolean ready = false;
    private boolean scanning = false;
    /**
     * Set by readBlock and read and reset in onCardData when the staged NDEF is handed to the
     * engine.
     */
    private boolean writeWithCheck = false;

    private String logTag = "NF2";

    private TimerTask configTask = null;
    private Timer configTimer = null;
    private Context context;
    /**
     * Null means no NDEF write is staged; holds a cloned copy, so later changes by the caller do
     * not reach it.
     */
    private byte[] pendingNdef;
    /**
     * Empty string means no user-data write is staged; onCardData tests its length, so it must
     * never be null.
     */
    private String pendingUserData;
    /**
     * Shared by both kinds of staged write, so the most recent staging call decides the block
     * used.
     */
    private int blockNumber;
    /**
     * Holds the raw tag data when a user-data read starts, or the formatted CSN when the CSN is
     * posted; handleUserData prefixes it to user data.
     */
    private String lastCsn ;
    private Ck51x7Chip engine;

    public NF2Scanner(String name, String address, ScannerConfig config, int baudRate, Context context) {
        super(name, address, config, baudRate);
        ScannerHandler.log.print("NF2Scanner scanner object created\n");

        this.context = context;
        setupMode = 31;
        actionByte = 0;
        startByte = 0;
        // The engine gets this object as its host, so its job and card callbacks land in the
        // ChipHost methods below.
        engine = new Ck51x7Chip(this);
        engine.setLogger(ScannerHandler.log);
        // Must be set before any card arrives, because onCardData calls length() on it.
        pendingUserData = "";
        ScannerHandler.log.print("NF2Scanner scanner object created END\n");
    }

    private static final char[] ARH = "0123456789ABCDEF".toCharArray();

    /**
     * Writes each byte as two uppercase hex digits, high nibble first; e.g. {0x01, (byte)0xFF}
     * gives "01FF".
     */
    public static String toHex(byte[] ab) {
        char[] ac = new char[ab.length * 2];

        for (int i = 0; i < ab.length; ++i) {
            // The mask 255 keeps a negative byte from sign-extending; 0xA5 becomes 165, and 165
            // >>> 4 is 10, which gives 'A'.
            ac[i * 2] = ARH[(ab[i] & 255) >>> 4];
            ac[i * 2 + 1] = ARH[ab[i] & 15];
        }
        return new String(ac);
    }

    /**
     * Reached only when task 101 did not report before the timer ran out; still calls
     * finishConfig, so configuration ends even though setup failed.
     */
    private void onSetupTimeout() {
        showToast("Something went wrong.\nNF2 scanner setup stage not finished.\nPlease try to connect scanner again");
        sendDisconnectMessage();
        finishConfig();
    }

    private void handleUserData(String strTagUserData) {
        String strUserData ;

        if (userDataPostingFormat.equals(ScannerConstants.ndefModes[4])) {
            // The byte count is half the hex length; e.g. "0A0B0C" is reported as 3 bytes.
            final String doneMsg = "NDEF done (" + formatByteCount(strTagUserData.length() / 2) + ")";
            sendText(doneMsg);
        } else {
            final String doneMsg = "User Data read done (" + formatByteCount(strTagUserData.length() / 2) + ")";
            sendText(doneMsg);
        }

        String strToLog = strTagUserData;
        // Without a license, the log gets a placeholder instead of the tag data.
        if (!licensed) {
            strToLog = "Unlicensed SDM.";
        }
        ScannerHandler.log.printf("NF@  2userdata = %s\n", strToLog);

        // In NDEF mode the hex is built into an NDEF message and posted; every other mode converts
        // the hex to the chosen format and posts text.
        if (userDataPostingFormat.contentEquals(ScannerConstants.ndefModes[4])) {
            postNdefMessage(getNdefMessage(strTagUserData, setupMode));
        } else {
            strUserData = convertUserData(strTagUserData, userDataPostingFormat);

            // With CSN posting on and a CSN remembered, the posted text becomes the formatted CSN,
            // a comma, then the converted user data.
            if (epcPostingEnabled && (!userDataPostingFormat.equals(ScannerConstants.ndefModes[4]))) {
                // combine epc and user data
                if (lastCsn != null) {
                    String epcString = formatEpcTidData(lastCsn, epcPostingFormat,
                        settings.byteOrderFormat);
                    strUserData = epcString + ',' + strUserData;
                }

            }
            // A null or empty conversion result posts nothing.
            if (strUserData != null && strUserData.length() > 0) {
                postData(strUserData);
            }
        }

    }

    @Override
    public void startConfig() {
        super.startConfig();
        ScannerHandler.log.print("NF2Scanner.startConfig\n");

        stopConfigTimer();
        // Task 101 must report within 3000 ms, or onSetupTimeout disconnects the scanner.
        startConfigTimer(3000);
        retryCount = 3;
        engine.setQuietMode(!settings.autoFlag);
        engine.startDefaultJob();

    }

    @Override
    protected void onNoResponse() {
        showProgress(false, null);
        showToast("Could not communicate with the NF2 engine. Please check device setup and connections");
        sendDisconnectMessage();
    }

    @Override
    protected boolean parsePacket(GrowableBuffer rawData) {
        ScannerHandler.log.print("NF2Scanner.parsePacket\n");
        if (licensed) {
            Log.d(logTag, "NF2Scanner.parsePacket = " + toHex(rawData.toByteArray()));
        }
        stopResponseTimer();
        // The engine consumes the bytes and may return reply bytes; a null return leaves the
        // buffer untouched.
        byte[] data = engine.onDataReceived(rawData.toByteArray());
        if (data != null) {
            rawData.reset();
            rawData.writeBytes(data, 0, data.length);
        }
        // Always false: this method never reports a complete packet, and the engine reports its
        // results through the ChipHost callbacks.
        return false;
    }

    @Override
    protected boolean processCommandResponse(GrowableBuffer rawData) {
        ScannerHandler.log.print("NF2Scanner.processCommandResponse\n");
        if (licensed) {
            Log.d(logTag, "NF2Scanner.processCommandResponse  = " + toHex(rawData.toByteArray()));
        }

        // The base gets the first chance. When it declines, the engine takes the bytes, the buffer
        // is cleared or replaced by the engine reply, and the result is forced to true.
        boolean result = super.processCommandResponse(rawData);
        if (!result) {
            byte[] data = engine.onDataReceived(rawData.toByteArray());
            rawData.reset();
            if (data != null) {
                 rawData.writeBytes(data, 0, data.length);
            }
            result = true;
        }
        return result;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void showMessage(String message) {
        ScannerHandler.log.printf("NF2Scanner.showMessage: %s\n", message);
        sendText(message);
    }

    @Override
    public void jobDone(int taskId, int taskResult) {
        ScannerHandler.log.printf("NF2Scanner.jobDone: %d=%d\n", taskId, taskResult);

        // scanner setup is done.
        if (taskId == 101) {
            // finishConfig runs before the result is checked, so configuration ends on success and
            // failure alike; results other than 0 and 1 end it silently.
            finishConfig();
            stopConfigTimer();
            showProgress(false, null);
            if (taskResult == 0) {
                ScannerHandler.log.print("Task JOB_SCANNER_SETUP failed\n");
                sendText("Scanner setup failed");
            } else if (taskResult == 1) {
                ScannerHandler.log.print("Task JOB_SCANNER_SETUP Scanner setup done\n");
                sendText("Scanner setup done");
            }
        }

        if (taskId == 132) {
            showProgress(false, null);
            if (taskResult == 1) {
                ScannerHandler.log.print("Task JOB_SUCCESS success\n");
                // Only result 1 posts the engine memory as a data string; other results just hide
                // the progress.
                String epcData = engine.getMemory().getDataString();
                if (epcData != null) {
                    postData(epcData);
                }
            }
        }

        // reading of user data is done.
        if (taskId == 102) {
            showProgress(false, null);
            if (taskResult == 0) {
                ScannerHandler.log.print("Task TASK_GET_USER_DATA failed\n");
                // On failure, any partial hex still read is processed as if complete, with a
                // notice first; an empty result shows only the failure text.
                String strTagUserData = engine.getMemory().getDataHex();
                if (strTagUserData != null && strTagUserData.length() > 0) {
                    sendText("Full user data not received but get a portion of user data");
                    handleUserData(strTagUserData);
                } else {
                    sendText("Get user data failed");
                }
            } else if (taskResult == 6) {

                sendText("Sorry\nCan't read user data for this tag type");
            } else if (taskResult == 4) {
                sendText("Can't read user data (Unable to read tag info blocks)");
            } else if (taskResult == 1) {
                String strTagUserData =  engine.getMemory().getDataHex();
                if (strTagUserData != null) {
                    handleUserData(strTagUserData);
                }
            }
        }

        // reading of NDEF message is done.
        if (taskId == 103) {
            showProgress(false, null);
            if (taskResult == 0) {
                ScannerHandler.log.print("Task JOB_READ_NDEF_DATA failed\n");
                String strTagUserData = engine.getMemory().getDataHex();
                if (strTagUserData != null && strTagUserData.length() > 0) {
                    sendText("Full user data not received but get a portion of user data");
                    handleUserData(strTagUserData);
                } else {
                    sendText("Get user data failed");
                }
            } else if (taskResult == 4) {
                sendText("Can't read NDEF (Unable to read tag info blocks)");
            } else if (taskResult == 6) {

                sendText("Sorry\nCan't read NDEF for this tag type");
            } else if (taskResult == 1) {
                String strTagUserData =  engine.getMemory().getDataHex();
                if (strTagUserData != null) {
                    handleUserData(strTagUserData);
                }
            }
        }

        // writing of user data message is done.
        if (taskId == 129) {
            // Tasks 129 and 130 both report under id 129, and task 131 reports under id 130.
            // Result 6 only shows text; notifyListener is not called for it.
            showProgress(false, null);
            if (taskResult == 0) {
                ScannerHandler.log.print("Task JOB_WRITE_USER_DATA failed\n");
                sendText("Write user data failed");
                notifyListener(129, 0, "Write user data failed");
            } else if (taskResult == -13) {
                sendText("Can't write data on Tag. Tag is locked");
                notifyListener(129, 0, "Can't write data on Tag. Tag is locked");
            } else if (taskResult == 4) {
                sendText("Can't write data on Tag. Unable to read tag info");
                notifyListener(129, 0, "Can't write data on Tag. Unable to read tag info");
            } else if (taskResult == 6) {

                sendText("Sorry\nCan't write user data for this tag type");
            } else if (taskResult == 1) {
                sendText("Data was written successfully...");
                showToast("Data (NDEF) was written successfully");
                // fire and forget
                (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendAbort();
                    }
                }, 4000);
                notifyListener(129, 1, "Data (NDEF) was written successfully");
            }
        }

        // writing of NDEF message is done.
        if (taskId == 130) {
            showProgress(false, null);
            if (taskResult == 0) {
                ScannerHandler.log.print("Task JOB_WRITE_NDEF_DATA failed\n");
                sendText("Write NDEF data failed");
                notifyListener(129, 0, "Write NDEF data failed");
            } else if (taskResult == -13) {
                ScannerHandler.log.print("Task JOB_WRITE_NDEF_DATA Tag is locked\n");

                sendText("Can't write data on Tag. Tag is locked");
                notifyListener(129, 0, "Can't write data on Tag. Tag is locked");

            } else if (taskResult == 4) {
                sendText("Can't write data on Tag. Unable to read tag info");
                notifyListener(129, 0, "Can't write data on Tag. Unable to read tag info");
            } else if (taskResult == 6) {

                sendText("Sorry\nCan't write NDEF for this tag type");
            } else if (taskResult == 1) {
                ScannerHandler.log.print("Task JOB_WRITE_NDEF_DATA Data (NDEF) was written successfully\n");
                showToast("Data (NDEF) was written successfully");
                // fire and forget
                (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendAbort();
                    }
                }, 4000);
                // Unlike task 129, the toast here comes before the text message.
                sendText("Data (NDEF) was written successfully");
                notifyListener(129, 1, "Data (NDEF) was written successfully");
            }
        }

        // writing with read check of NDEF message is done.
        if (taskId == 131) {
            showProgress(false, null);
            if (taskResult == 0) {
                ScannerHandler.log.print("Task JOB_WRITE_NDEF_DATA_WITH_READ_CHECK failed\n");
                sendText("Write NDEF data with read check failed");
                notifyListener(130, 0, "Write NDEF data with read check failed");
            } else if (taskResult == -13) {
                sendText("Can't write data on Tag. Tag is locked");
                // Passes a null message for the locked case, unlike the other failure notices.
                notifyListener(130, 0, null);
            } else if (taskResult == 4) {
                sendText("Can't write data on Tag. Unable to read tag info");
                notifyListener(130, 0, "Can't write data on Tag. Unable to read tag info");
            } else if (taskResult == 6) {

                sendText("Sorry\nCan't write NDEF for this tag type");
            } else if (taskResult == 1) {
                sendText("Data (NDEF) was written successfully with read check...");
                showToast("Data (NDEF) was written successfully");
                // fire and forget
                (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendAbort();
                    }
                }, 4000);
                notifyListener(130, 1, "Data (NDEF) was written successfully");
            }
        }
    }


    @Override
    protected void sendCommand(int cmdIndex) {
        ScannerHandler.log.printf("NF2Scanner.sendCommand: %d\n", cmdIndex);

        super.sendCommand(cmdIndex);
        // The engine builds the bytes for this index. super.sendRawData skips this class's
        // override, so no response timer is armed, and stopResponseTimer then cancels any timer
        // already running.
        byte[] data = engine.getCommandData(cmdIndex);
        if (licensed) {
            Log.d(logTag, "NF2Scanner.sendCommand  = " + toHex(data));
        }
        super.sendRawData(data);
        stopResponseTimer();
    }

    @Override
    public void newCSN(String tagCsnData) {
        // prepare CSN by adding delimiter .
        tagCsnData = formatEpcTidData(tagCsnData, epcPostingFormat, settings.byteOrderFormat);
        String strToLog = tagCsnData ;
        if (!licensed) {
            strToLog = "Unlicensed SDM.";
        }
        ScannerHandler.log.printf("NF2Scanner.newCSN: %s\n", strToLog);
        // send out csn data to post processor
        postData(tagCsnData);

        // print out message which tag was scanned
        showMessage("Data posted:\n" + tagCsnData);
    }

    @Override
    public void onCardInserted() {
        sendText("Card inserted!");
    }

    @Override
    public void onBusy() {
        ;
    }

    @Override
    public void onCardData(BasicTag tag) {
        ScannerHandler.log.print("NF2Scanner.messageCardDiscovered\n");

        if (tag != null) {

            // Sequence values without a case, such as 5 and 6, show no card-type text.
            int atrType = tag.getSequence();
            switch (atrType) {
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

                case 7:
                    sendText("Mifare DESFire card detected.");
                    break;
            }

            // Branch order sets priority: a pending user-data write, then a pending NDEF write,
            // then an NDEF read, then a user-data read, then posting the CSN. Each pending write
            // is cleared once it is handed to the engine, so it goes to one card only. With both
            // postings off and no write pending, only the "nothing posted" notice is shown.
            if (!epcPostingEnabled && !userDataPostingEnabled && pendingNdef == null && pendingUserData.length() == 0) {
                sendText("CSN and UserData are set to OFF, so nothing posted");
            } else if (pendingUserData.length() > 0) {
                ScannerHandler.log.print("RS4Scanner.try to write user data to tag\n");
                engine.writeUserData(blockNumber, pendingUserData);
                // Cleared after the hand-off, so the next card does not get the same write again.
                pendingUserData = "";
            } else if (pendingNdef != null) {
                ScannerHandler.log.printf("NF2Scanner.try to write NDEF to tag, isWriteNDEFWithCheck %b\n", writeWithCheck);
                ScannerHandler.log.printBytes(pendingNdef);
                ScannerHandler.log.write("\n");
                engine.writeNdef(blockNumber, pendingNdef, writeWithCheck);
                // The check flag is reset along with the message, so a later writeBlock writes
                // without a check unless readBlock is used again.
                writeWithCheck = false;
                pendingNdef = null;
            } else if (userDataPostingFormat.equals(ScannerConstants.ndefModes[4])) {

                showProgress(true, "Reading NDEF data...");
                ScannerHandler.log.print("NF2Scanner.try to read only NDEF data %d\n");
                engine.readNdef();
            } else if (userDataPostingEnabled) {

                showProgress(true, "Reading user data...");
                // Stored raw here; handleUserData formats it when it builds the combined value.
                lastCsn = tag.getDataString();
                ScannerHandler.log.printf("NF2Scanner.try to read UD size %d\n", userDataSize);
                engine.readUserData(userDataSize);
            } else if (epcPostingEnabled) {
                if (tag.getDataString() != null) {
                    ScannerHandler.log.print("RS4Scanner.Post CSN\n");
                    // Stored already formatted, unlike the user-data branch.
                    lastCsn = formatEpcTidData(tag.getDataString(), epcPostingFormat, settings.byteOrderFormat);
                    postData(lastCsn);

                } else {
                    ScannerHandler.log.print("RS4Scanner.can't read CSN tag was removed\n");
                    sendText("Unable to get Tag ID");
                }
            }

        } else {
            sendText("Unable to get ATR of tag");
        }
    }

    @Override
    public void setLastData(String msg) {
        super.setLastData(msg);
    }

    @Override
    public void onTagDetected(Rs4ContactlessConfig signaler) {
    }

    @Override
    public void onResponse(byte[] data) {
        ScannerHandler.log.print("byte newPACS not implemented\n");
    }

    @Override
    public void writeBlock(String md5, byte[] ndefMessage, int blockIndex) {
        ScannerHandler.log.printf("writeNDEFMessage: %s (%d)\n", Arrays.toString(ndefMessage), ndefMessage.length);
        // Staging only: the write happens when the next card reaches onCardData, and a later call
        // replaces an earlier one.
        pendingNdef = ndefMessage.clone();
        blockNumber = blockIndex;
    }

    @Override
    public void sendRawData(byte[] c) {
        // Every send through this override arms the base response timer before writing;
        // sendCommand avoids it by calling the base method directly.
        startResponseTimer(3000, 1000000);
        super.sendRawData(c);
    }

    @Override
    public void readBlock(String atr, byte[] ndefMessage, int blockIndex) {
        ScannerHandler.log.printf("writeNDEFMessageWithReadCheck: %s (%d)\n", Arrays.toString(ndefMessage), ndefMessage.length);
        pendingNdef = ndefMessage.clone();
        blockNumber = blockIndex;
        // Makes onCardData write with a read check, which reports under task 131.
        writeWithCheck = true;
    }

    /**
     * Synchronized with stopConfigTimer and with the task's own check, so a task that fires late
     * cannot tear down a newer timer.
     */
    protected synchronized void startConfigTimer(int timeoutMilliseconds) {
        ScannerHandler.log.print("Scanner.startNF2ConfigTimer\n");
        stopConfigTimer();
        configTask =  new TimerTask(){
            @Override
            public void run(){
                // Cancelling from inside run ends the Timer's thread. onSetupTimeout runs on that
                // thread, not on the main looper. A task that a newer one replaced does nothing.
                synchronized (NF2Scanner.this) {
                    if (configTask != this) {
                        return;
                    }
                    stopConfigTimer();
                }
                onSetupTimeout();
            }
        };
        // A fresh Timer each time; the earlier one is cancelled by the stopConfigTimer call above.
        configTimer = new Timer();
        configTimer.schedule(configTask, timeoutMilliseconds);
    }

    /**
     * Does nothing when no timer is armed, so it can be called repeatedly.
     */
    protected synchronized void stopConfigTimer() {
        ScannerHandler.log.print("ScannerNF2.stopResponseTimer\n");
        if (configTask != null) {
            configTask.cancel();
            configTask = null;
        }
        if (configTimer != null) {
            configTimer.cancel();
            configTimer = null;
        }
    }

    /**
     * Staging only, like writeBlock; an empty strData stages nothing, because onCardData writes
     * only when the length is above zero.
     */
    public void writeUserData(String md5, String strData, int blockIndex) {
        ScannerHandler.log.printf("writeUserData: %s (%d)\n", strData, strData.length());
        pendingUserData = strData;
        blockNumber = blockIndex;
    }
}
