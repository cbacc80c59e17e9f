/*
 * Sets the setup mode, start byte and action byte that ScanfobScanner uses for this reader model,
 * and relies on that base for everything else, startConfig included.
 */
package rfid.scanner;

public class Scanfob2002iScanner extends ScanfobScanner {
    Scanfob2002iScanner(String name, String address, ScannerConfig parentHandler, int scannerType) {
        super(name, address, parentHandler, scannerType);
        setupMode = 0x1B;
        startByte = 2;
        actionByte = 0xD;
        ScannerHandler.log.print("Scanfob2002i scanner object created\n");
    }

    @Override
    public void startConfig() {
        ScannerHandler.log.print("Scanfob2002iScanner.startConfig\n");
        super.startConfig();
    }
}
