/*
 * Configures another reader model on ScanfobScanner. startConfig rebuilds command 0xD from the
 * auto-off setting and queues 6, 9, 0xB, then 0xD when retryLimit is not negative, and 0x17. It
 * then sends 0xE first.
 */
package rfid.scanner;

public class Scanfob4000iScanner extends ScanfobScanner {
    Scanfob4000iScanner(String name, String address, ScannerConfig parentHandler, int scannerType) {
        super(name, address, parentHandler, scannerType);
        setupMode = 0x1A;
        startByte = 2;
        actionByte = 3;
        ScannerHandler.log.print("Scanfob4000i scanner object created\n");
    }

    @Override
    public void startConfig() {
        ScannerHandler.log.print("Scanfob4000iScanner.startConfig\n");
        configured = false;
        state = 3;
        commands.clear();
        // command 0xD carries the auto-off time set here
        setAutoOffCommand(settings.maxLength);
        queueCommand(0x6);
        queueCommand(0x9);
        queueCommand(0xB);
        if (retryLimit >= 0) {
            queueCommand(0xD);
        }
        queueCommand(0x17);
        sendCommand(0xE);
    }

    void setAutoOffCommand(int seconds) {
        // Uses the same limit as Scanfob2DiScanner: seconds divided by 60, held to 0 to 60, so 90
        // gives "01".
        int minutes = seconds / 60;
        if (minutes < 0) {
            minutes = 0;
        } else if (minutes > 60) {
            minutes = 60;
        }
        String command = String.format("\u001BAD%02d\r", minutes);
        ScannerHandler.log.printf("Scanfob4000i setAutoOffCommand[%d min]: [%s]\n", minutes, command);
        COMMANDS[0xD] = command.getBytes();
    }
}
