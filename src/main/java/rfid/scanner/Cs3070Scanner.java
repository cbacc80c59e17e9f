/*
 * Configures a reader on the shared scanner base with setup mode 25, start byte 0 and action byte
 * 0x0D; startConfig finishes right after the base steps, and packet parsing is left to the base.
 */
package rfid.scanner;

public class Cs3070Scanner extends ScannerBase {



    Cs3070Scanner(String readerName, String address, ScannerConfig settings, int setup_mode) {
        super(readerName, address, settings, setup_mode);
        this.setupMode = 25;
        startByte = 0;
        actionByte = 0x0D;
        ScannerHandler.log.print("CS3070 scanner object created\n");
    }

    @Override
    public void startConfig() {
        ScannerHandler.log.print("CS3070.startConfig\n");
        super.startConfig();
        finishConfig();
    }
}
