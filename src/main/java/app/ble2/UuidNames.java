/*
 * Maps known BLE service and characteristic UUID strings to readable names. A static block fills
 * one shared HashMap once, when the class is first initialized, and lookupName returns the stored
 * name or the caller's fallback when the UUID is absent. Keys are matched as exact strings, so
 * case, hyphens and length all count, and a full-length UUID and a four-character short key are
 * different entries. When a key is put twice, the later put wins.
 */
package app.ble2;

import java.util.HashMap;

/**
 * Abstract with only static members, so it is used only through lookupName.
 */
public abstract class UuidNames {
    /**
     * Raw HashMap of String to String, written only by the static block below; after class
     * initialization it is only read, so every thread sees the same finished contents.
     */
    private static HashMap uuidNames = new HashMap();

    /**
     * Returns the stored name for uuid, or name itself when there is no entry; for example
     * lookupName("0000180f-0000-1000-8000-00805f9b34fb", "x") gives Battery_Service_UUID while an
     * unlisted UUID gives back "x". A null uuid finds no entry and also yields the fallback, which
     * may itself be null.
     */
    public static String lookupName(String uuid, String name) {
        // The cast is needed because the map is raw; every stored value is a String, so it cannot
        // fail.
        String resolvedName = (String) uuidNames.get(uuid);
        return resolvedName != null ? resolvedName : name;
    }

    static {
        // Entries are grouped by device family; order matters only where a key is put again, since
        // HashMap.put replaces the earlier value.
        uuidNames.put("999f9f99-a999-49bd-9627-815a6a27de2a", "VIRTUAL_PERIPHERAL_UUID");
        // Short uppercase keys such as 180A and 2A29 match only callers passing that exact
        // four-character text; they do not match the lowercase full-length keys below.
        uuidNames.put("180A", "SERVICE_DEVICE_INFORMATION_UUID");
        uuidNames.put("2A26", "CHARACTERISTIC_FIRMWARE_REVISION_STRING_UUID");
        uuidNames.put("2A29", "CHARACTERISTIC_MANUFACTURER_NAME_UUID");

        // device information and common BLE services
        uuidNames.put("0000180a-0000-1000-8000-00805f9b34fb", "DEVICE_INFORMATION_UUID");
        uuidNames.put("00001801-0000-1000-8000-00805f9b34fb", "SERVICE_GATT_UUID");
        uuidNames.put("00001800-0000-1000-8000-00805f9b34fb", "SERVICE_GAP_UUID");

        uuidNames.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
        // Same key as the DEVICE_INFORMATION_UUID entry above; this later put replaces it, so
        // lookups of that UUID return Device Information Service.
        uuidNames.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
        uuidNames.put("00002a24-0000-1000-8000-00805f9b34fb", "Model_Number");
        uuidNames.put("00002a25-0000-1000-8000-00805f9b34fb", "Serial_Number");
        uuidNames.put("00002a28-0000-1000-8000-00805f9b34fb", "Software_Revision");
        uuidNames.put("00002a27-0000-1000-8000-00805f9b34fb", "Hardware_Revision");

        uuidNames.put("0000180f-0000-1000-8000-00805f9b34fb", "Battery_Service_UUID");
        uuidNames.put("00002a19-0000-1000-8000-00805f9b34fb", "Battery_Level_UUID");

        uuidNames.put("b2e7d564-c077-404e-9d29-b547f4512dce", "SERVICE_OTA_UPGRADE_UUID");
        uuidNames.put("48cbe15e-642d-4555-ac66-576209c50c1e", "CHARACTERISTIC_OTA_UPGRADE_CONTROL_POINT_UUID");
        uuidNames.put("db96492d-cf53-4a43-b896-14cbbf3bf4f3", "CHARACTERISTIC_OTA_DATA_UUID");

        uuidNames.put("175f8f23-a570-49bd-9627-815a6a27de2a", "SERVICE_TRUCONNECT_UUID");
        uuidNames.put("1cce1ea8-bd34-4813-a00a-c76e028fadcb", "CHARACTERISTIC_TRUCONNECT_PER_RX_UUID");
        uuidNames.put("cacc07ff-ffff-4c48-8fae-a9ef71b75e26", "CHARACTERISTIC_TRUCONNECT_PER_TX_UUID");
        uuidNames.put("20b9794f-da1a-4d14-8014-a0fb9cefb2f7", "CHARACTERISTIC_TRUCONNECT_MODE_UUID");

        uuidNames.put("46409be5-6967-4557-8e70-784e1e55263b", "SERVICE_OPTICON_OPN2006_UUID");
        uuidNames.put("720330f4-1db7-4fd7-ae5a-87e5bd942880", "CHARACTERISTIC_OPTICON_OPN2006_READ_UUID");
        uuidNames.put("708346f9-2a8f-4df6-aba8-b94625aede49", "CHARACTERISTIC_OPTICON_OPN2006_WRITE_UUID");

        // 1862 UHF
        uuidNames.put("3a1bc6e0-fb06-11e1-b9c2-0002a5d5c51b", "SERVICE_1862_UHF_UUID");
        uuidNames.put("cc330a40-fb09-11e1-a84d-0002a5d5c51b", "CHARACTERISTIC_1862_UHF_UUID");

        // Leica DISTO
        uuidNames.put("3ab10100-f831-4395-b29d-570977d5bf94", "DISTO_SERVICE");
        // Characteristic keys in this group count up in the first block from 3ab10101 to 3ab1010A,
        // all sharing the service key's remaining blocks.
        uuidNames.put("3ab10101-f831-4395-b29d-570977d5bf94", "DISTO_CHARACTERISTIC_DISTANCE");
        uuidNames.put("3ab10102-f831-4395-b29d-570977d5bf94", "DISTO_CHARACTERISTIC_DISTANCE_DISPLAY_UNIT");
        uuidNames.put("3ab10103-f831-4395-b29d-570977d5bf94", "DISTO_CHARACTERISTIC_INCLINATION");
        uuidNames.put("3ab10104-f831-4395-b29d-570977d5bf94", "DISTO_CHARACTERISTIC_INCLINATION_DISPLAY_UNIT");
        uuidNames.put("3ab10105-f831-4395-b29d-570977d5bf94", "DISTO_CHARACTERISTIC_GEOGRAPHIC_DIRECTION");
        uuidNames.put("3ab10106-f831-4395-b29d-570977d5bf94", "DISTO_CHARACTERISTIC_GEOGRAPHIC_DIRECTION_DISTPLAY_UNIT");
        uuidNames.put("3ab10107-f831-4395-b29d-570977d5bf94", "DISTO_CHARACTERISTIC_HORIZONTAL_INCLINE");
        uuidNames.put("3ab10108-f831-4395-b29d-570977d5bf94", "DISTO_CHARACTERISTIC_VERTICAL_INCLINE");
        uuidNames.put("3ab10109-f831-4395-b29d-570977d5bf94", "DISTO_CHARACTERISTIC_COMMAND");
        // Contains an uppercase A, so only a caller passing this exact mixed case gets the name;
        // the all-lowercase form of the same UUID gets the fallback.
        uuidNames.put("3ab1010A-f831-4395-b29d-570977d5bf94", "DISTO_CHARACTERISTIC_STATE_RESPONSE");

        uuidNames.put("3ab1010A-f831-4395-b29d-570977d5bf94", "DISTO_CHARACTERISTIC_STATE_RESPONSE");

        // ITAG
        uuidNames.put("0000ffe0-0000-1000-8000-00805f9b34fb", "iTagDev.BUTTON_SERVICE");
        uuidNames.put("0000ffe1-0000-1000-8000-00805f9b34fb", "iTagDev.BUTTON_STATE");

        uuidNames.put("00001803-0000-1000-8000-00805f9b34fb", "iTagDev.LINK_LOSS_SERVICE");
        uuidNames.put("00002a06-0000-1000-8000-00805f9b34fb", "iTagDev.LINK_LOSS_ALERT_LEVEL");

        uuidNames.put("00001802-0000-1000-8000-00805f9b34fb", "iTagDev.IMMEDIATE_ALERT_SERVICE");
        // Same key as the LINK_LOSS_ALERT_LEVEL put just above, so this later value is the one
        // returned for 00002a06-0000-1000-8000-00805f9b34fb.
        uuidNames.put("00002a06-0000-1000-8000-00805f9b34fb", "iTagDev.IMMEDIATE_ALERT_LEVEL");

        uuidNames.put("00001804-0000-1000-8000-00805f9b34fb", "SERVICE_TX_POWER");
        uuidNames.put("00002a07-0000-1000-8000-00805f9b34fb", "CHARACTERISTIC_TX_POWER_LEVEL");

        // Twn4
        uuidNames.put("5a44c004-4112-4274-880e-cd9b3daedf8e", "SERVICE_TWN4_UUID");
        uuidNames.put("43c29edf-2f0a-4c43-aa22-489d169ec752", "CHARACTERISTIC_TWN4_UUID");

        uuidNames.put("6e400001-b5a3-f393-e0a9-e50e24dcca9e", "UART_SERVICE");
        uuidNames.put("6e400003-b5a3-f393-e0a9-e50e24dcca9e", "CHARACTERISTIC_UART_TX");
        uuidNames.put("6e400002-b5a3-f393-e0a9-e50e24dcca9e", "CHARACTERISTIC_UART_RX");

        uuidNames.put("0000181d-0000-1000-8000-00805f9b34fb", "WEIGHT_SCALE_SERVICE");
        uuidNames.put("00002a9e-0000-1000-8000-00805f9b34fb", "CHARACTERISTIC_WEIGHT_SCALE_FEATURE");
        uuidNames.put("00002a9d-0000-1000-8000-00805f9b34fb", "CHARACTERISTIC_WEIGHT_SCALE_MEASURE");

        // The ffe0 service and ffe1 characteristic keys were already put in the button group
        // above; these later puts replace them, so lookups return the names given here.
        uuidNames.put("0000ffe0-0000-1000-8000-00805f9b34fb", "HM10Dev.HM10_SERVICE");
        uuidNames.put("0000ffe1-0000-1000-8000-00805f9b34fb", "HM10_CHARACTERISTIC");

        // probe
        uuidNames.put("5347aac0-fb94-11e2-a8e4-f23c91aec05e", "PROBE_UUID_SERV");
        uuidNames.put("5347aac8-fb94-11e2-a8e4-f23c91aec05e", "PROBE_UUID_modes");
        uuidNames.put("5347aac1-fb94-11e2-a8e4-f23c91aec05e", "PROBE_UUID_probe_type");
        uuidNames.put("5347aac2-fb94-11e2-a8e4-f23c91aec05e", "PROBE_UUID_probe_sn");
        uuidNames.put("5347aac6-fb94-11e2-a8e4-f23c91aec05e", "PROBE_UUID_reading_enable");
        uuidNames.put("5347aac7-fb94-11e2-a8e4-f23c91aec05e", "PROBE_UUID_reading");
        uuidNames.put("5347aad1-fb94-11e2-a8e4-f23c91aec05e", "PROBE_UUID_reset_poweroff");

        // BB2-LE
        uuidNames.put("3cc30001-cb91-4947-bd12-80d2f0535a30", "SERVICE_BB2E_NORDIC_UUID");
        uuidNames.put("3cc30002-cb91-4947-bd12-80d2f0535a30", "CHARACTERISTIC_BB2E_NORDIC_RX_UUID");
        uuidNames.put("3cc30003-cb91-4947-bd12-80d2f0535a30", "CHARACTERISTIC_BB2E_NORDIC_TX_UUID");

        // Ultra-BB2-LE
        uuidNames.put("d7080001-052c-46c4-9978-c0977bebf328", "SERVICE_ULTRA_BB2_NORDIC_UUID");
        uuidNames.put("d7080002-052c-46c4-9978-c0977bebf328", "CHARACTERISTIC_ULTRA_BB2_NORDIC_RX_UUID");
        uuidNames.put("d7080003-052c-46c4-9978-c0977bebf328", "CHARACTERISTIC_ULTRA_BB2_NORDIC_TX_UUID");

        uuidNames.put("90f80001-137b-4adb-b340-fcac2437cd55", "SERVICE_BB3_BOOTLOADER_UUID");
        uuidNames.put("90f80002-137b-4adb-b340-fcac2437cd55", "CHARACTERISTIC_BB3_BOOTLOADER_UUID");

        // Ultra-RE40
        uuidNames.put("c1ff0001-c47e-424d-9495-fb504404b8f5", "SERVICE_ULTRA_RE40_UUID");
        uuidNames.put("c1ff0002-c47e-424d-9495-fb504404b8f5", "CHARACTERISTIC_ULTRA_RE40_RX_UUID");
        uuidNames.put("c1ff0003-c47e-424d-9495-fb504404b8f5", "CHARACTERISTIC_ULTRA_RE40_TX_UUID");

    }
}
