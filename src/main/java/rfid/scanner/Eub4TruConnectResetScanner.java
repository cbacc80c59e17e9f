/*
 * Runs a TruConnect reset for EUB4. startInitSequence sends command 5 at once and queues commands
 * 6, 14, 15 and 3 behind it. handleResponseData answers replies to commands 14 and 15 with the
 * matching RTS1 text command.
 */
package rfid.scanner;

/**
 * EUB4 TruConnect reset scanner.
 */
public class Eub4TruConnectResetScanner extends TruConnectScanner {
    Eub4TruConnectResetScanner(String deviceName, String macAddress, ScannerConfig parameters, int instance) {
        super(deviceName, macAddress, parameters, instance);
        this.setupMode = 238;
        ScannerHandler.log.print("EUB4TruConnectResetScanner object created\n");
    }

    /**
     * Queues the initial command sequence.
     */
    @Override
    void startInitSequence() {
        ScannerHandler.log.print("EUB4TruConnectResetScanner.startConfig\n");
        // Clearing first stops commands left from an earlier sequence from running ahead of this
        // one.
        commands.clear();
        queueCommand(6);
        queueCommand(14);
        queueCommand(15);
        queueCommand(3);
        sendCommand(5);
    }

    /**
     * Handles a reply to the last command sent.
     * @param data - reply text
     * @return always true.
     */
    @Override
    public boolean handleResponseData(String data){
        ScannerHandler.log.printf("EUB4TruConnectResetScanner. Current command: %d\n", lastCommand);
        switch (lastCommand){
            case 14:
                // With lastCommand reset to 0, a further reply sends nothing until another command
                // is issued.
                lastCommand = 0;
                sendTextCmd13("RTS1 line ON");
                break;
            case 15:
                lastCommand = 0;
                sendTextCmd13("RTS1 line OFF");
                break;
        }
        return true;
    }
}
