package rfid.scanner;

/**
 * EUB4 modules RFID-reader class
 */
public class Eub4Scanner extends EucaScanner {
    /**
     * Runs after the EucaScanner constructor, so powerMax 500 becomes 1000. intervalTime is static
     * and shared by all ManagerFactory readers.
     */
    Eub4Scanner(String deviceName, String macAddress, ScannerConfig parameters, int instance) {
        super(deviceName, macAddress, parameters, instance);
        this.setupMode = 38;
        powerMax = 1000;
        ManagerFactory.intervalTime=400;
        invertPowerMass();
        ScannerHandler.log.print("EUB4 scanner object created\n");
    }

    void invertPowerMass(){
        ScannerHandler.log.print("EUB4.invertPowerMass\n");
        int [] temp = new int [pendingSizes.length];
        for (int i = 0; i < temp.length; i++)
            temp[i] = pendingSizes[pendingSizes.length-1-i];
        for (int i = 0; i < pendingSizes.length; i++)
            pendingSizes[i] = temp[temp.length-1-i];
    }
}
