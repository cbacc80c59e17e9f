/*
 * Polls a reader with one fixed seven-byte command frame and turns valid replies into decimal card
 * numbers. startConfig clears the command queue and sends command 1 directly. Replies arrive
 * through parsePacket or processCommandResponse, and both go to checkForAnswer. That method drops
 * all-zero noise and, while command 1 is outstanding, decodes the buffer as an Oem200Frame. After
 * each valid frame, command 1 is queued again and the next command is sent, so polling continues
 * as long as valid answers arrive.
 */
package rfid.scanner;

public class Nf3Scanner extends ScannerBase {

    /**
     * The index is the command number; index 0 is an empty frame.
     */
    private final static byte[][] commandFrames = {
        {},
        {0x53, 0x00, 0x07, 0x00, 0x00, 0x60, 0x46}
    };

    Oem200Frame frame;

    Nf3Scanner(String address, String type, ScannerConfig two, int inifinite) {
        super(address, type, two, inifinite);
        this.setupMode = 36;

        ScannerHandler.log.write("NF3Scanner scanner object created\n");
    }


    /**
     * Needs at least five bytes. Returns true for any valid frame, even one whose result is zero
     * and posts nothing, so the caller re-polls in either case.
     */
    private boolean handleStandardFrame(GrowableBuffer buffer) {
        ScannerHandler.log.write("NF3Scanner.processStandardFrame:\n");
        if (buffer == null || buffer.size() < 5) {
            ScannerHandler.log.write("NF3Scanner.processStandardFrame m_strSavedData.length()<5\n");
            return false;
        }
        if(licensed)
            ScannerHandler.log.dump(buffer.toByteArray());
        frame = new Oem200Frame(buffer);
        if (frame.isValid()) {
            ScannerHandler.log.write("NF3Scanner.processStandardFrame frame correct!!!\n");
            int payload = frame.getResult();
            if (payload != 0) {
                outputBuffer.reset();
                inputBuffer.reset();
                lastPacket = "";
                // A result of 1234, for example, is posted as the string "1234".
                String data = String.format("%d", payload);
                ScannerHandler.log.writef("NF3Scanner.detected PACS: %d\n", payload);
                postData(data);

            }
            ScannerHandler.log.write("NF3Scanner.processStandardFrame frame correct payload NOT null!!!\n");
            return true;
        } else {
            ScannerHandler.log.write("NF3Scanner.processStandardFrame frame not correct\n");
        }
        return false;
    }

    @Override
    public void startConfig() {
        ScannerHandler.log.write("NF3Scanner.startConfig\n");
        super.startConfig();
        this.retryCount = 3;
        commands.clear();
        // The queue was just cleared, so command 1 is sent directly rather than taken from the
        // queue.
        this.finishConfig();
        sendCommand(1);
    }

    boolean checkForAnswer(GrowableBuffer data) {
        ScannerHandler.log.write("NF3Scanner.CheckForAnswer\n");
        boolean result = false;
        if (data == null) {
            ScannerHandler.log.write("NF3Scanner.CheckForAnswer: data is 'null'. break.\n");
            return false;
        }
        if(licensed){
            ScannerHandler.log.write("rest of data:\n");
            ScannerHandler.log.dump(data.getBuffer());
        }

        ScannerHandler.log.writef("NF3Scanner.CheckForAnswer. m_iLastCmdSent=%d\n", lastCommand);
        ScannerHandler.log.writef("NF3Scanner.CheckForAnswer.Command list size : %d\n", commands.size());

        // A single zero byte or a pair of zero bytes counts as noise. Emptying data here makes
        // handleStandardFrame see fewer than five bytes and return false.
        if (data.size() == 1 && data.byteAt(0) == 0) {
            ScannerHandler.log.write("NF3Scanner.CheckForAnswer.clear 1 zero\n");
            data.reset();
            inputBuffer.reset();
        } else if (data.size() == 2 && data.byteAt(0) == 0 && data.byteAt(1) == 0) {
            ScannerHandler.log.write("NF3Scanner.CheckForAnswer.clear 2 zeros\n");
            data.reset();
            inputBuffer.reset();
        }


        // Only answers to command 1 are decoded. On success the queue is reset to hold command 1
        // alone, so the command fetched below can resend the poll.
        if ((lastCommand == 1) && handleStandardFrame(data)) {
            inputBuffer.reset();
            commands.clear();
            queueCommand(1);
            result = true;
        }
        if (result) {
            int cmd = getNextCommand();
            if (cmd > -1) {
                sendCommand(cmd);
            }
        }
        return result;
    }

    @Override
    protected boolean parsePacket(GrowableBuffer data) {
        ScannerHandler.log.write("NF3Scanner.parsePacket\n");
        return checkForAnswer(data);
    }


    @Override
    protected boolean processCommandResponse(GrowableBuffer data) {
        ScannerHandler.log.write("NF3Scanner.processCommandResponse\n");
        return checkForAnswer(data);
    }

    @Override
    protected void sendCommand(int command) {
        ScannerHandler.log.writef("NF3Scanner.sendCommand: %d\n", command);
        lastCommand = command;
        // Command 1 goes through the overriding sendRawData, which starts the response timer; any
        // other index goes straight to the base method without the timer.
        if (command != 1)
            super.sendRawData(commandFrames[command]);
        else
            sendRawData(commandFrames[command]);
    }

    @Override
    public void sendRawData(byte []data){
        startResponseTimer(1000, 1000);
        super.sendRawData(data);
    }
}
