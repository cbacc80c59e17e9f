/*
 * Drives a scanner by sending command byte strings from a fixed table and matching each reply
 * against the last command sent. startConfig queues a series of table indexes and sends the first
 * one. Each time processCommandResponse accepts a reply, it clears lastCommand and sends the next
 * queued index, or calls finishConfig when none is left. extractResponse cuts replies out of the
 * shared inputBuffer and leaves the text before an ACK or NAK byte in the response field for the
 * per-command handlers. A Timer can request the battery level periodically, and parsePacket
 * filters out single-byte replies before handing other data to the base parser.
 */
package rfid.scanner;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class ScanfobScanner extends ScannerBase {
    /**
     * parsePacket compares this with a data byte after a cast to byte, so 166 matches the signed
     * byte value -90.
     */
    private static int fbtaByte = 166;
	/**
	 * Indexed by the command numbers passed to queueCommand and sendCommand and stored in
	 * lastCommand. Every non-empty entry starts with 27 and ends with 13, the same framing
	 * sendCommand builds by hand for index 15. lastCommand is reset to 0 once a reply is handled,
	 * so 0 also marks that no reply is pending.
	 */
	public final static byte[][] COMMANDS = new byte[][] {
			new byte[] {},
			new byte[] { 27, 77, 13 },
			new byte[] { 27, 84, 82, 73, 71, 13 },
			new byte[] { 27, 82, 89, 49, 66, 13 },
			new byte[] { 27, 82, 90, 49, 77, 13 },
			new byte[] { 27, 82, 89, 49, 66, 82, 90, 49, 77, 13 },
			new byte[] { 27, 82, 89, 49, 66, 82, 90, 49, 67, 13 },
			new byte[] { 27, 87, 56, 13 },
			new byte[] { 27, 87, 48, 13 },
			new byte[] { 27, 80, 83, 13 },
			new byte[] { 27, 93, 66, 65, 84, 84, 13 },//GetBatt
			new byte[] { 27, 90, 49, 13 },
			new byte[] { 27, 82, 89, 49, 66, 82, 90, 49, 74, 13 },
			new byte[] { 27, 65, 68, 48, 51, 13 },
			new byte[] { 27, 87, 67, 13 },
			// set time: built in sendCommand
			new byte[] {},
			new byte[] { 27, 93, 68, 84, 77, 69, 43, 80, 13 },
			new byte[] { 27, 93, 68, 84, 77, 68, 13 },
			new byte[] { 27, 43, 45, 77, 68, 76, 68, 45, 43, 13 },
			new byte[] { 27, 43, 45, 77, 67, 76, 82, 45, 43, 13 },
			new byte[] { 27, 78, 13 },
			new byte[] { 27, 84, 82, 73, 71, 79, 78, 13 },
			new byte[] { 27, 84, 82, 73, 71, 79, 70, 70, 13 },
			new byte[] { 27, 90, 50, 13 },
			new byte[] { 27, 83, 49, 89, 77, 13 },
			new byte[] { 27, 90, 13 },
			new byte[] { 27, 83, 48, 89, 50, 13 },
			new byte[] { 27, 89, 13 },
			new byte[] { 27, 85, 50, 13 },
			new byte[] { 27, 93, 69, 66, 76, 69, 13 },
			new byte[] { 27, 77, 87, 56, 90, 49, 82, 89, 49, 66, 82, 90, 49,
					77, 13 },
			new byte[] { 27, 87, 56, 90, 49, 82, 89, 49, 66, 82, 90, 49, 77,
					13 } };
	int retryLimit = 3;
    /**
     * Holds the text before the ACK or NAK that extractResponse found last. Each handler reads it
     * right after calling extractResponse, so it only describes the reply just extracted.
     */
    String response = "";
    /**
     * Readable form of the clock value last sent with command 15, kept so notifyTimeSet can show
     * it when the reply arrives.
     */
    String timeString = "";

    /**
     * Both are non-null while periodic battery requests run. setShowBatt tests battTask to decide
     * whether to start or stop, and stopGetBattLvlTimer nulls both.
     */
    TimerTask battTask = null;
    Timer battTimer = null;

    /**
     * Read only by startConfig, so a change made through setBatchMode takes effect on the next
     * configuration pass.
     */
    boolean batchMode = false;
    boolean autoClear = false;
    boolean setupTime = false;

    ScanfobScanner(String name, String mac, ScannerConfig sc, int type) {
        super(name, mac, sc, type);
        setupMode = 3;
        startByte = 2;
        actionByte = 10;
        ScannerHandler.log.print("Scanfob scanner object created\n");
    }



    /**
     * Stops the battery timer first, so sendGetBattLvl cannot slip a request into the sequence. It
     * then queues 1, then 7 or 8 depending on autoFlag, then 11 and the batch group, and sends 12
     * directly to start the chain. For example, with batchMode on and autoClear off, it queues 1,
     * 7 or 8, 11, 16, 20 and 18. processCommandResponse sends one of them per accepted reply,
     * starting when the reply to 12 arrives.
     */
    @Override
    public void startConfig() {
        ScannerHandler.log.print("ScanfobScanner.startConfig\n");
        super.startConfig();
        stopGetBattLvlTimer();
        queueCommand(1);
        if (settings.autoFlag)
            queueCommand(7);
        else {
            queueCommand(8);
        }
        queueCommand(11);
        if (batchMode) {
            queueCommand(16);
            queueCommand(20);
            queueCommand(18);
            if (autoClear) {
                queueCommand(19);
            }
        } else {
            queueCommand(17);
        }
        sendCommand(12);
    }

    /**
     * For the battery request, super.onNoResponse is not called and lastCommand is cleared, so the
     * next timer tick can simply ask again.
     */
    @Override
    protected void onNoResponse() {
        ScannerHandler.log.print("ScanfobScanner.noResponse\n");
        ScannerHandler.log.printf("Last command sent: %d\n", lastCommand);
        // a missing answer to the battery request is ignored
        if (lastCommand != 10) {
            super.onNoResponse();
        } else {
            lastCommand = 0;
        }
    }

    /**
     * The timer is stopped only for states 4 and 0, and only when battery display is on and a
     * timer exists. Any other state leaves it running.
     */
    @Override
    public void onConnectionChanged(int connState) {
        ScannerHandler.log.printf("notifyconnection: %d\n", connState);
        if ((connState == 4 || connState == 0) && settings.showBattery && battTimer != null) {
            stopGetBattLvlTimer();
        }
    }

    /**
     * Returns whether an ACK or NAK was found. The reply text is not checked further.
     */
    boolean processStatusResponse() {
        boolean ret = false;
        if (extractResponse()) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * A reply of exactly "0" clears lastCommand and calls finishMode, while other text is only
     * logged. It returns true whenever a reply was extracted, so the configuration chain goes on
     * in both cases.
     */
    boolean processModeResponse() {
        boolean ret = false;
        if (extractResponse()) {
            ret = true;
            if (response.length() > 0) {
                ScannerHandler.log.printf("N: %s\n", response);
                if (response.equals("0")) {
                    lastCommand = 0;
                    finishMode();
                }
            }
        } else {
            ret = false;
        }
        return ret;
    }


    /**
     * In state 0 the command is sent at once after state becomes 3. In any other state a reply is
     * outstanding, so command 2 is queued for processCommandResponse to send later.
     */
    public void toggleScanMode() {
        if (state == 0) {
            state = 3;
            sendCommand(2);
        } else {
            queueCommand(2);
        }
    }


    /**
     * The checks run in order. A pending battery request consumes its reply first: result 0 marks
     * the data handled, 1 leaves it unhandled, and 2 falls through to the next checks. A lone byte
     * 6 is discarded. A lone fbtaByte is discarded and reported to the listener with code 134.
     * Anything else goes to the base parser.
     */
    @Override
    protected boolean parsePacket(GrowableBuffer buffer) {
        final byte[] data = buffer.toByteArray();
        ScannerHandler.log.print("first bytes\n");
        if(licensed)
            ScannerHandler.log.dump(data);
        if (lastCommand == 10) {
            int res = processGetBattResponse();
            if (res == 0) {
                lastCommand = 0;
                return true;
            } else if(res==1){
                return false;
            }
        }
        if (data.length == 1 && data[0] == 6) {
            ScannerHandler.log.print("detected command response in BARCODE mode. remove\n");
            inputBuffer.reset();
            return false;
        }
        if(data.length == 1 && data[0]==(byte)fbtaByte){
            inputBuffer.reset();
            ScannerHandler.log.print("FBTA byte captured\n");
            notifyListener(134,0,null);
            return false;
        }
        return super.parsePacket(buffer);
    }


    // 0: battery level reported, 1: no valid response, 2: response without percent value
    int processGetBattResponse() {
        ScannerHandler.log.print("ScanfobScanner.processGetBattResponse\n");
        boolean validResponse = extractResponse();
        int res = validResponse ? 0 : 1;
        if (validResponse && response.length() > 0) {
            // Carriage returns are removed before the length check, so "85%\r" is tested as "85%".
            // Longer text, or text without a trailing %, gives result 2.
            response = response.replace("\r", "");
            if (response.length() > 4 || !response.endsWith("%")) {
                ScannerHandler.log.printf("ScanfobScanner.processGetBattResponse. No percent: %s\n", response);
                res = 2;
            } else {
                lastText = response.replace("%", "");
                int perc;
                // Non-numeric text such as "x%" gives perc 0 to the listener, while lastText keeps
                // "x".
                try {
                    perc = Integer.parseInt(lastText);
                } catch (NumberFormatException e) {
                    perc = 0;
                }
                // Values above 100 are clamped, so "120%" is reported as 100 and "100%".
                if(perc>100){
                    lastText = String.valueOf(100);
                    perc = 100;
                }
                notifyInfo("batt_level", lastText + "%");
                ScannerHandler.log.printf("Response is OK, batt level: %s\n", lastText);
                notifyListener(125, perc, lastText + "%");
            }
        } else {
            res = 1;
        }
        ScannerHandler.log.printf("ScanfobScanner.processGetBattResponse. Res: %d\n", res);
        return res;
    }


    /**
     * Starts the battery timer, with a first request after 2 s and then one every 2 minutes. This
     * happens only when the firmware text contains one of the three markers and battery display is
     * on. startConfig stopped the timer, so this restarts it.
     */
    boolean processGetFwResponse() {
        ScannerHandler.log.print("ScanfobScanner.processGetFwResponse\n");
        boolean ret = false;
        if (extractResponse()) {
            ret = true;
            ScannerHandler.log.printf("Response is OK, FW: %s\n", response);
            if (response.contains("RFLS") || response.contains("RFNS") || response.contains("_SIO_")) {
                ScannerHandler.log.print("scanfob 2005 detected\n");
                if (settings.showBattery) {
                    startGetBattLvlTimer(2 * 1000, 2 * 60 * 1000);
                }
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * On success the reply text becomes lastBarcode and is reported with code 109 and value -1.
     */
    boolean processReadScannerSNResponse() {
        ScannerHandler.log.print("ScanfobScanner.processReadScannerSNResponse\n");
        boolean ret = extractResponse();
        if (ret) {
            lastBarcode = response;
            notifyListener(109, -1, lastBarcode);
            ScannerHandler.log.printf("Response is OK, scanner SN: %s\n", lastBarcode);
        }
        return ret;
    }

    /**
     * Decodes with ISO-8859-1, so each byte maps to one char and string positions equal byte
     * offsets. For example, the bytes 'O','K',6,'X' give response "OK" and leave 'X' in
     * inputBuffer. When neither byte is present, the buffer is untouched and false is returned.
     */
    boolean extractResponse() {
        byte[] bytes = inputBuffer.toByteArray();
        boolean res = false;
        String str = new String(bytes, StandardCharsets.ISO_8859_1);
        // ACK, or NAK when there is no ACK
        int ind = str.indexOf(6);
        // NAK is searched for only when there is no ACK anywhere. So for 21,'A',6 the ACK wins,
        // and response keeps the leading NAK char.
        if (ind == -1) {
            ind = str.indexOf(21);
        }
        if (ind >= 0) {
            response = str.substring(0, ind);
            String leftover = str.substring(ind + 1);
            inputBuffer.reset();
            // ISO-8859-1 turns each char back into one byte, so leftover.length() equals the byte
            // count. Any start of a following reply stays buffered.
            inputBuffer.writeBytes(leftover.getBytes(StandardCharsets.ISO_8859_1), 0, leftover.length());
            res = true;
        }
        return res;
    }

    /**
     * Setting state to 1 before sending means a second tick that arrives while this request is
     * pending takes the queue branch.
     */
    protected void sendGetBattLvl(){
        ScannerHandler.log.printf("sendGetBattLvl. Mode: %d\n", state);
        // This runs on the Timer thread. Outside state 0 a command awaits its reply, so the request is queued.
        if (state == 0) {
            ScannerHandler.log.print("sendGetBattLvl\n");
            state = 1;
            sendCommand(10);
        } else {
            queueCommand(10);
        }

    }

    public void setBatchMode(boolean isChecked, boolean autoClear, boolean setupTime) {
        ScannerHandler.log.printf("ScanfobScanner.setBatchMode:%B autoclear:%B SetupTime\n", isChecked, autoClear, setupTime);
        this.batchMode = isChecked;
        this.autoClear = autoClear;
        this.setupTime = setupTime;
    }

    /**
     * Sets state to 3 and sends command 21 when checked and 22 otherwise, directly rather than
     * through the queue.
     */
    public void setConstantRead(boolean isChecked){
        ScannerHandler.log.printf("ScanfobScanner.setConstantRead: %B\n", isChecked);
        state = 3;
        if(isChecked){
            sendCommand(21);
        }else{
            sendCommand(22);
        }
    }

    /**
     * battTask serves as the running flag. A running timer is stopped when display is off, and one
     * is started with a 200 ms first delay and a 120 s period when display is on and none runs.
     * Otherwise nothing changes, so repeated calls do not add a timer.
     */
    public void setShowBatt() {
        ScannerHandler.log.printf("setShowBatt: %s\n", settings.showBattery ? "yes" : "no");
        if (!settings.showBattery && battTask != null) {
            stopGetBattLvlTimer();
        } else if (settings.showBattery && battTask == null) {
            startGetBattLvlTimer(200, 120 * 1000);
        }
    }

    /**
     * Each call creates a fresh Timer, whose own thread calls sendGetBattLvl at a fixed rate, and
     * overwrites both fields. stopGetBattLvlTimer cancels only the task and timer currently
     * referenced.
     */
    protected void startGetBattLvlTimer(int initialDelay, int timerPeriod) {
        ScannerHandler.log.print("startGetBattLvlTimer\n");
        battTask = new TimerTask() {
            @Override
            public void run() {
                sendGetBattLvl();
            }
        };
        battTimer = new Timer();
        battTimer.scheduleAtFixedRate(battTask, initialDelay, timerPeriod);
    }

    /**
     * After the base call, the reply is dispatched on lastCommand. Firmware, battery, serial
     * number, status, time and mode replies have their own handlers, and the other listed commands
     * only need an ACK or NAK. Battery result 2 also counts as accepted, so an odd battery string
     * does not stop the chain. Commands not listed keep the base result.
     */
    @Override
    protected boolean processCommandResponse(GrowableBuffer buffer) {
        boolean res = super.processCommandResponse(buffer);
        ScannerHandler.log.printf("ScanfobScanner.processCommandResponse. m_iLastCmdSent:%d\n", lastCommand);
        ScannerHandler.log.dump(buffer.toByteArray());
        switch (lastCommand) {
            case 11: {
                if (processGetFwResponse()) {
                    res = true;
                }
                break;
            }
            case 10: {
                int out = processGetBattResponse();
                if (out == 0 || out == 2) {
                    res = true;
                }
                break;
            }
            case 1: {
                if (processReadScannerSNResponse()) {
                    res = true;
                }
                break;
            }
            case 18: {
                res = processStatusResponse();
                break;
            }
            // notifyTimeSet receives extractResponse's result, so the message shows the sent time
            // whenever an ACK or NAK was found.
            case 15:{
                if (extractResponse()) {
                    notifyTimeSet(true);
                    res = true;
                }
                else{
                    notifyTimeSet(false);
                }
                break;
            }
            case 20: {
                res = processModeResponse();
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 12:
            case 13:
            case 14:
            case 16:
            case 17:
            case 19:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31: {
                res = extractResponse();
                if(!licensed)
                    ScannerHandler.log.printf("response: %s\n", "Unlicensed SDM.");
                else
                    ScannerHandler.log.printf("response: %s\n", response);
                break;
            }
        }
        if (res) {
            lastCommand = 0;
            int cmd = getNextCommand();
            if (cmd > -1) {
                sendCommand(cmd);
            } else {
                finishConfig();
            }
        } else {
            // Outside a firmware query, data that is not a command reply is parsed as a packet
            // and posted here, because parseBuffer reports no result in command states.
            if (lastCommand != 11) {
                if (parsePacket()) {
                    postData(lastPacket);
                    // lastCommand stays set because res is false, so the command reply is still
                    // awaited after the packet is posted.
                    return false;
                }
            }
        }
        return res;
    }

    /**
     * Cancels the task and the timer, which ends the timer thread, and nulls both so setShowBatt
     * and onConnectionChanged see that no timer runs. When nothing runs, it only logs.
     */
    protected void stopGetBattLvlTimer() {
        ScannerHandler.log.print("stopGetBattLvlTimer\n");
        if (battTask != null) {
            battTask.cancel();
            battTask = null;
        }
        if (battTimer != null) {
            battTimer.cancel();
            battTimer = null;
        }
    }

    /**
     * Stopping the timer here ends the timer thread, so no further battery request is sent from
     * it.
     */
    @Override
    public void releaseResource() {
        super.releaseResource();
        stopGetBattLvlTimer();
    }


    /**
     * Command 15 is built from the current local time. It is sent in three writes: byte 27, then
     * "SDT" followed by four year digits and two digits each for month, day, hour, minute and
     * second, then a carriage return. timeString keeps the same moment in readable form for
     * notifyTimeSet.
     */
    @Override
    protected void sendCommand(int command) {
        ScannerHandler.log.printf("ScanfobScanner.sendCommand[%d]\n", command);
        super.sendCommand(command);
        if (command != 15) {
            sendRawData(COMMANDS[command]);

        } else {
            Calendar currentTime = Calendar.getInstance();
            timeString = String.format("%tF %tT", currentTime, currentTime);
            String commandString = String.format("SDT%tY%tm%td%tH%tM%tS", currentTime, currentTime, currentTime, currentTime, currentTime, currentTime);
            ScannerHandler.log.printf("ScanfobScanner.CMD_SETTIME: %s (%s)\n", commandString, timeString);
            byte[] b = new byte[1];
            b[0] = '\033';
            sendRawData(b);
            sendRawData(commandString.getBytes());
            b = new byte[] { '\r' };
            sendRawData(b);
        }
    }

    /**
     * The clock command is sent right after the base call. Its reply is handled by case 15 of
     * processCommandResponse, which calls notifyTimeSet.
     */
    @Override
    public void enterConfigMode() {
        ScannerHandler.log.print("ScanfobScanner.setCurrentTime\n");
        super.enterConfigMode();
        sendCommand(15);
    }

    /**
     * timeString is only filled when command 15 is sent, so before that the success message shows
     * an empty time.
     */
    protected void notifyTimeSet(boolean res) {
        final String toast = res ? "Scanfob® 2002 clock set to " + timeString : "Unable to set current time";
        showToast(toast);
    }
}
