/*
 * Maps numeric error codes to fixed message strings by array position. Any code outside the table
 * gets a single fallback text instead.
 */
package app.device.config;

public abstract class ErrorMessages {
    /**
     * The error code is the index into this array, so inserting or removing an entry shifts every
     * later code. Slots 17 to 20 have no name but still hold their positions so that 21 onward
     * keep their numbers.
     */
    private static final String[] messages = new String[]{
            "SUCCESSFUL",// 0
            "WRONG_PARAMETER",// 1
            "BLE not supported on this device",// 2
            "NO_BLUETOOTH_ADAPTER",// 3
            "DEVICE_NOT_CONNECTE",// 4
            "CAN_NOT_BIND_BLE_SERVICE",// 5
            "DEVICE_ALREADY_CONNECTED",// 6
            "CONNECT_FAILED",// 7
            "GATT_ERROR",// 8
            "MSG_CONNECTION_ERROR",// 9
            "SCAN_FAILED",// 10
            "NO_TRUCONNECT_DEVICE",// 11
            "SERVICE_DISCOVERY_FAILED",// 12
            "NO_CHARACTERISTIC",// 13
            "SET_TX_NOTIFY_FAILED",// 14
            "DATA_READ_FAILED",// 15
            "DATA_WRITE_FAILED",// 16
            "",// 17
            "",// 18
            "",// 19
            "",// 20
            "UNKNOWN DEVICE",// 21
            "BT_OFF",// 22
            "SDM_INITIALIZATION_NOT_FINISHED",// 23
            "DEVICE_IS_CONNECTED",// 24
            "COMMAND_NOT_SUPPORTED_BY_DEVICE",// 25
            "LAST_CONNECTED_DEVICES_LIST_IS_EMPTY",// 26
            "SCANNER_SETUP_NOT_FINISHED",// 27
            "SCANNER_BAD_DATA_FORMAT",// 28
            "SDM_UI_SHOWING_IS_FORBIDDEN",// 29
            "CONTEXT_OF_APP_DID_NOT_SET",//30
            "PARAMETER_IS_EMPTY",//31
            "LOCATION_DISABLED",//32
            "DEVICE_DOES_NOT_SUPPORTED_THE_COMMAND",//33
            "DEVICE_RESPONDED_WITH_ERROR",//34
            "NO_SCAM_PERMISSION",//35
            "This version of SDM does not support DEX Download command. Contact vendor.example",//36
            "DEX Download has not started"//37
    };


    public static String getErrorMessage(int errorMessageCode) {
        // Both negative codes and codes at or past the table length take this branch. For example,
        // -1 and 38 both yield UNKNOWN_ERROR, while 37 returns the last entry.
        if (errorMessageCode < 0 || errorMessageCode >= messages.length) {
            return "UNKNOWN_ERROR";
        }

        return messages[errorMessageCode];
    }

}
