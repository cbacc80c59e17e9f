package app.ble;

/**
 * Splits the name a scanner reports over BLE, laid out as device name, version and model joined
 * by dots ("name.version.model", as DeviceRegistry.fixBleName reads it). A name without those
 * parts gives "".
 */
public class BleCommand {

    public static String parseDeviceName(String bleName) {
        if (bleName == null)
            return "";
        int nVersionPos = bleName.indexOf(".");
        if (nVersionPos <= 0)
            return "";
        return bleName.substring(0, nVersionPos);
    }

    public static String parseModel(String bleName) {
        if (bleName == null)
            return "";
        int nVersionPos = bleName.indexOf(".");
        if (nVersionPos <= 0)
            return "";
        String strVersion = bleName.substring(nVersionPos + 1);
        int nModelPos = strVersion.indexOf(".");
        if (nModelPos <= 0)
            return "";
        return strVersion.substring(nModelPos + 1);
    }
}
