/*
 * Runs a command queue for one reader model on top of ScanfobScanner. startConfig fills the queue
 * and sends command 6 first. Each accepted reply then sends the next queued command; when the
 * queue is empty, either configuration or a mode change is finished. Command 0xD's bytes are
 * rebuilt from the auto-off setting before it is queued. The constant-read setting picks the
 * command pair that ends the queue, and with constant read on, disconnect sends 0x1A and 0x1B.
 */
package rfid.scanner;

import android.os.SystemClock;

public class Scanfob2DiScanner  extends ScanfobScanner {
    /**
     * A reply to this command, arriving when the queue is empty, finishes configuration instead of
     * a mode change; startConfig leaves it at 0xD.
     */
    int pendingCommand;

    Scanfob2DiScanner(String name, String address, ScannerConfig parentHandler, int scannerType) {
        super(name, address, parentHandler, scannerType);
        setupMode = 0x10;
        startByte = 2;
        actionByte = 3;
        ScannerHandler.log.print("Scanfob2Di scanner object created\n");
    }

    @Override
    public void startConfig() {
        ScannerHandler.log.print("Scanfob2DiScanner.startConfig\n");
        configured = false;
        state = 3;
        commands.clear();
        queueCommand(0x9);
        queueCommand(0xA);
        queueCommand(0xB);
        pendingCommand = 0xB;
        // command 0xD carries the auto-off time set here
        setAutoOffCommand(settings.maxLength);
        queueCommand(0xD);
        // This overwrites the 0xB stored just before.
        pendingCommand = 0xD;
        if (settings.constantRead) {
            queueCommand(0x18);
            queueCommand(0x19);
        } else {
            queueCommand(0x1A);
            queueCommand(0x1B);
        }
        // Command 6 is sent directly, and the queued commands follow from its replies.
        sendCommand(0x0006);

    }

    @Override
    public void startDisconnect() {
        ScannerHandler.log.printf("Scanfob2DiScanner.startDisconnect [cMode:%B]\n", settings.constantRead);
        if (settings.constantRead) {
            sendCommand(0x1A);
            // SystemClock.sleep blocks the calling thread, which spaces the two sends 100 ms
            // apart.
            SystemClock.sleep(100);
            sendCommand(0x1B);
            SystemClock.sleep(100);
        }
    }

    @Override
    protected void onNoResponse() {
        // When command 6 gets no reply, command 14 is sent, 6 is queued behind it and retryCount
        // is set to 3. Any other missing reply goes to the base handler.
        if (lastCommand == 6) {
            retryCount = 3;
            queueCommand(6);
            sendCommand(14);
        } else {
            super.onNoResponse();
        }
    }

    @Override
    public void setConstantRead(boolean value) {
        ScannerHandler.log.printf("Scanfob2DiScanner.setConstantRead: %B\n", value);
        state = 3;
        // Turning constant read on sends 0x18 and queues 0x19; turning it off sends 0x1A and
        // queues 0x1B.
        if (value) {
            queueCommand(0x19);
            sendCommand(0x18);
        } else {
            queueCommand(0x1B);
            sendCommand(0x1A);
        }
    }

    @Override
    protected boolean processCommandResponse(GrowableBuffer data) {
        ScannerHandler.log.print("Scanfob2DiScanner.processCommandResponse\n");
        // A reply the base handler consumed ends processing here.
        boolean isBeeped = super.processCommandResponse(data);
        if (isBeeped) {
            return isBeeped;
        }

        // Past the base handler, only a reply to command 0x0A that extractResponse accepts can
        // advance the queue.
        if (lastCommand == 0x0A) {
            isBeeped = extractResponse();
        }
        if (isBeeped) {
            int command = getNextCommand();
            if (command > -1) {
                sendCommand(command);
            } else {
                // With the queue empty, a reply to pendingCommand ends configuration, and any
                // other last command ends a mode change.
                if (lastCommand == pendingCommand) {
                    finishConfig();
                } else {
                    finishMode();
                }
            }
        }
        return isBeeped;
    }

    void setAutoOffCommand(int seconds) {
        // Seconds become whole minutes limited to 0 to 60: 150 gives 2 and the bytes ESC A D 0 2
        // CR, while 4000 gives 66, which is stored as 60.
        int minutes = seconds / 60;
        if (minutes < 0) {
            minutes = 0;
        } else if (minutes > 60) {
            minutes = 60;
        }
        String command = String.format("\u001BAD%02d\r", minutes);
        ScannerHandler.log.printf("Scanfob2DiScanner setAutoOffCommand[%d min]: [%s]\n", minutes, command);
        // This replaces entry 0xD in the command table, so it must run before 0xD is queued and
        // sent.
        COMMANDS[0xD] = command.getBytes();
    }

    @Override
    public void releaseResource() {
        super.releaseResource();
    }
}
