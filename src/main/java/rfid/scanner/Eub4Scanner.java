/*
 * Sets up an EUB4 reader as an EUA reader with a higher power limit and with the inherited power
 * table reversed in place.
 */
package rfid.scanner;

/**
 * EUB4 modules RFID-reader class
 */
public class Eub4Scanner extends EucaScanner {
    Eub4Scanner(String deviceName, String macAddress, ScannerConfig parameters, int instance) {
        super(deviceName, macAddress, parameters, instance);
        this.setupMode = 38;
        m_iPwrMax = 1000;
        // m_iIntervalTime is static, so this sets it for every QidScanner-based object.
        QidScanner.m_iIntervalTime=400;
        invertPowerMass();
        ScannerHandler.log.print("EUB4 scanner object created\n");
    }

    /**
     * Copies the table reversed into a temporary array, then copies it back element by element.
     */
    void invertPowerMass(){
        ScannerHandler.log.print("EUB4.invertPowerMass\n");
        int [] temp = new int [m_iPower.length];
        for (int i = 0; i < temp.length; i++)
            temp[i] = m_iPower[m_iPower.length-1-i];
        for (int i = 0; i < m_iPower.length; i++)
            m_iPower[i] = temp[i];
    }
}
