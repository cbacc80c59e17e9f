package capabilities;

import rfid.scanner.ScannerHandler;

/**
 * Which tag tools a reader offers, judged by its name: the name gives the scanner type
 * (ScannerHandler.detectScannerType), and each tool is offered by the types whose scanner carries
 * its command out (ScannerHandler.writeEpc, writeCommand, writeData, setModeByte and the readers
 * whose writeBlock writes NDEF). A null or unknown name offers none.
 */
public final class DeviceCapabilities {

    private DeviceCapabilities() {
    }

    /** EPC/ID writing: the UHF, IP30, EUA-QID, 1862, EUA and EUB4 readers. */
    public static boolean supportsWriteTag(String deviceName) {
        switch (ScannerHandler.detectScannerType(deviceName, false)) {
            case 6:
            case 8:
            case 20:
            case 22:
            case 24:
            case 38:
                return true;
            default:
                return false;
        }
    }

    /** User data writing: UHF, HF, V-Wand, 1862, RS4, NF2, DX1 and NF4. */
    public static boolean supportsUserData(String deviceName) {
        switch (ScannerHandler.detectScannerType(deviceName, false)) {
            case 6:
            case 7:
            case 19:
            case 22:
            case 23:
            case 31:
            case 32:
            case 37:
                return true;
            default:
                return false;
        }
    }

    /** NDEF writing (and cloning an ID as NDEF): RS4, NF2 and NF4. */
    public static boolean supportsNdef(String deviceName) {
        switch (ScannerHandler.detectScannerType(deviceName, false)) {
            case 23:
            case 31:
            case 37:
                return true;
            default:
                return false;
        }
    }

    /** Animal tag (NDX) writing: the DX1 only. */
    public static boolean supportsWriteNdx(String deviceName) {
        return ScannerHandler.detectScannerType(deviceName, false) == 32;
    }

    /** AFI writing: the HF reader (BB2) and the NF4. */
    public static boolean supportsWriteAfi(String deviceName) {
        int type = ScannerHandler.detectScannerType(deviceName, false);
        return type == 7 || type == 37;
    }
}
