/*
 * Holds fixed label tables for the BLE layer, all static, so the abstract class is used only
 * through its name. stateName turns a connection-state int into text, while public arrays give
 * mode labels, full and short device names, and service UUID strings. deviceNames and
 * deviceShortNames each hold 17 entries that match by index, so the same index picks the same
 * device in both; add new devices to both at the same position.
 */
package app.ble2;

public abstract class BleStrings {
    // connection state names
    private static final String[] stateNames = {
            "Disconnected"
            , "Fail"
            , "Connecting"
            , "Connected"
            , "Lost"
            , "Disconnecting"
    };

    /**
     * Indexes stateNames directly by the state value, so the int must follow the array order 0 to
     * 5: for example 3 gives Connected and 5 gives Disconnecting.
     */
    public static String stateName(int state) {
        // The bounds check keeps negative or too-large codes from throwing
        // ArrayIndexOutOfBoundsException; for instance 6 and -1 both fall through to the
        // INVALID_STATE label.
        if ( state >= 0 && state < stateNames.length ) {
            return stateNames[state];
        }
        else {
            return "INVALID_STATE";
        }
    }

    // mode names
    public static final String[] modeNames = {
            "Stream"
            , "Command"
    };

    // full device names
    public static final String[] deviceNames = {
            "Scanfob® NFC-BB2-LE"
            , "Scanfob® Ultra-BB2-LE"
            , "idChamp RS3-LE"
            , "BlueSnap caBLE DB9"
            , "Wahoo"
            , "Scanfob® 2006-LE"
            , "idChamp-EUA"
            , "idChamp RS4-LE"
            , "idChamp-1862"
            , "Leica DISTO"
            , "BlueSnap GPS"
            , "NF2"
            , "idChamp DX1"
            , "idChamp Ultra-RSA"
            , "BlueSnap BLE RTS"
            , "iTag"
            , "idChamp-EUB4"
    };

    // abbreviated device names
    public static final String[] deviceShortNames = {
            "SNF"
            , "SUH"
            , "RS3"
            , "DB9"
            , "AMS"
            , "Scanfob"
            , "EUA"
            , "RS4"
            , "idChamp-1862"
            , "DISTO"
            , "GPS"
            , "NF2"
            , "DX1"
            , "RSA"
            , "RTS"
            , "ITAG"
            , "EUB4"
    };

    /**
     * Sixteen lowercase service UUID strings, not index-aligned with the 17 device names; all but
     * the 90f17e8c entry also appear as keys in UuidNames, so lookupName on that one returns the
     * caller's fallback.
     */
    public static final String[] serviceUuids = {
            "175f8f23-a570-49bd-9627-815a6a27de2a"  // SERVICE_TRUCONNECT_UUID
            , "46409be5-6967-4557-8e70-784e1e55263b"  // SERVICE_OPTICON_OPN2006_UUID
            , "3a1bc6e0-fb06-11e1-b9c2-0002a5d5c51b"  // SERVICE_1862_UHF_UUID
            , "3ab10100-f831-4395-b29d-570977d5bf94"  // DISTO_SERVICE
            , "90f17e8c-01ea-4cb1-9822-c0282a797b2f"
            , "0000ffe0-0000-1000-8000-00805f9b34fb"  // ITAG
            , "00001803-0000-1000-8000-00805f9b34fb"    // LINK_LOSS_SERVICE ITAG
            , "00001802-0000-1000-8000-00805f9b34fb"    // IMMEDIATE_ALERT_SERVICE ITAG
            , "5a44c004-4112-4274-880e-cd9b3daedf8e"  // SERVICE_TWN4_UUID twn4
            , "6e400001-b5a3-f393-e0a9-e50e24dcca9e"    // UART_SERVICE
            , "0000181d-0000-1000-8000-00805f9b34fb"    // WEIGHT_SCALE_SERVICE
            , "5347aac0-fb94-11e2-a8e4-f23c91aec05e"  // PROBE_UUID_SERV
            , "3cc30001-cb91-4947-bd12-80d2f0535a30"  // BB2-LE Nordic
            , "d7080001-052c-46c4-9978-c0977bebf328"  // Ultra-BB2-LE
            , "90f80001-137b-4adb-b340-fcac2437cd55"  // BB3 bootloader
            , "c1ff0001-c47e-424d-9495-fb504404b8f5"  // Ultra-RE40
    };
}
