/*
 * Stores each device and its scanner settings as one row of a SQLite table named main, keyed by
 * the device_addr text column. openDatabase, called from the constructor, opens or creates the
 * file at DeviceConfig.dbPath, creates the table with its full column list when the table is
 * absent, and adds any later column that an older file lacks. insertDevice writes a row from an
 * SioDevice's own fields plus its ScanSettings2, and readDevice turns a cursor row back into both.
 * The update methods rewrite a single column, or a group of columns, for one address. Every query
 * goes through mDBHelper, and each address filter is built by addressClause.
 */
package app.device.config;

import app.bluetooth.DeviceList;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rfid.scanner.ScanSettings2;

public class DeviceDatabase {

    /**
     * Replaced by each openDatabase call and used by every other method, so openDatabase must have
     * run before anything else; the constructor ensures that.
     */
    private DatabaseHelper mDBHelper;

    /**
     * Package-private, so instances are made only from within app.device.config, and each new
     * instance opens and migrates the database at once.
     */
    DeviceDatabase() {
        openDatabase();
    }

    // Quotes the address as an SQL literal so it cannot change the WHERE clause.
    private static String addressClause(String address) {
        // String.valueOf turns a null address into the four-letter text null, so a null ID matches
        // rows stored with that text instead of throwing. For example, the address O'B becomes the
        // clause device_addr='O''B', because the embedded quote is doubled inside the literal.
        return "device_addr=" + DatabaseUtils.sqlEscapeString(String.valueOf(address));
    }

    /**
     * Older rows get -1 here, and readDevice passes that value to setConnectAttempts.
     */
    private void ensureDevicePartnerColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "device_partner", "INTEGER", "-1");
    }

    /**
     * Each has*Column helper asks mDBHelper whether main already has the named column.
     * openDatabase calls it before the matching ensure*Column, so a column is added only when it
     * is missing.
     */
    private boolean hasStreamMonitorTimeColumn() {
        return mDBHelper.isColumnExist("main", "stream_monitor_time");
    }

    /**
     * Older rows read back OFF, which readScannerSettings loads into pcPostingFormat.
     */
    private void ensurePcPostingFormatColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "pc_posting_format", "TEXT", "OFF");
    }

    private boolean hasVibrateOnScanColumn() {
        return mDBHelper.isColumnExist("main", "vibrate_on_scan");
    }

    private void ensureRs4BleModeColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "rs4_ble_mode", "INTEGER", "0");
    }

    private boolean hasWatchDogTimerColumn() {
        return mDBHelper.isColumnExist("main", "watch_dog_timer");
    }

    private void ensureRs4PacsCredentialFormatColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "rs4_pacs_credential_format", "TEXT", "");
    }

    private boolean hasWriteIdFormatColumn() {
        return mDBHelper.isColumnExist("main", "write_id_format");
    }

    /**
     * raw_mode 0 reads back as rawModeFlag false, because readScannerSettings treats only nonzero
     * values as true.
     */
    private void ensureRawModeColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "raw_mode", "INTEGER", "0");
    }

    private boolean hasAutoOffTimeColumn() {
        return mDBHelper.isColumnExist("main", "auto_off_time");
    }

    private void ensureScannerWorkingModeColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "scanner_working_mode", "TEXT", "");
    }

    /**
     * setup_time is stored as a number but read back as a flag, so the 0 default gives setupTime
     * false.
     */
    private void ensureSetupTimeColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "setup_time", "INTEGER", "0");
    }

    private void ensureShowTechInfoColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "show_tech_info", "INTEGER", "0");
    }

    private void ensureSoundOnScanColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "sound_on_scan", "TEXT", "");
    }

    private void ensureStartByteColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "start_byte", "INTEGER", "0");
    }

    /**
     * The 0 default reaches readScannerSettings as delayMs, not as a field named after the column.
     */
    private void ensureStreamMonitorTimeColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "stream_monitor_time", "INTEGER", "0");
    }

    private void ensureVibrateOnScanColumn() {
        // Rows that existed before this column read back vibrate_on_scan = 1, so
        // readScannerSettings sets vibrateOnScan to true for them.
        mDBHelper.addColumnWithDefaultValue("main", "vibrate_on_scan", "INTEGER", "1");
    }

    private void ensureWatchDogTimerColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "watch_dog_timer", "INTEGER", "0");
    }

    private void ensureWriteIdFormatColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "write_id_format", "TEXT", "");
    }

    /**
     * Older rows get 5, which readScannerSettings loads into maxLength.
     */
    private void ensureAutoOffTimeColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "auto_off_time", "INTEGER", "5");
    }

    private boolean hasActionByteColumn() {
        return mDBHelper.isColumnExist("main", "action_byte");
    }

    private boolean hasAntennaPostTypeColumn() {
        return mDBHelper.isColumnExist("main", "antenna_post_type");
    }

    private boolean hasAntennasColumn() {
        return mDBHelper.isColumnExist("main", "antennas");
    }

    private boolean hasAutoclearBatchColumn() {
        return mDBHelper.isColumnExist("main", "autoclear_batch");
    }

    private boolean hasBatchModeColumn() {
        return mDBHelper.isColumnExist("main", "batch_mode");
    }

    private boolean hasIdBitCountColumn() {
        return mDBHelper.isColumnExist("main", "id_bit_count");
    }

    private boolean hasBleServiceTypeColumn() {
        return mDBHelper.isColumnExist("main", "ble_service_type");
    }

    private boolean hasByteOrderFormatColumn() {
        return mDBHelper.isColumnExist("main", "byte_order_format");
    }

    private boolean hasCompareConnectTimeColumn() {
        return mDBHelper.isColumnExist("main", "compare_connect_time");
    }

    private void ensureActionByteColumn() {
        // Older rows get action_byte 13, which readScannerSettings loads into actionByte.
        mDBHelper.addColumnWithDefaultValue("main", "action_byte", "INTEGER", "13");
    }

    private boolean hasConnectionTimeCurSessionColumn() {
        return mDBHelper.isColumnExist("main", "connection_time_cur_session");
    }

    private void ensureAntennaPostTypeColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "antenna_post_type", "INTEGER", "0");
    }

    private boolean hasCrcPostingFormatColumn() {
        return mDBHelper.isColumnExist("main", "crc_posting_format");
    }

    /**
     * antennas feeds scanMode and antenna_post_type feeds scanCount in readScannerSettings, so the
     * 0 defaults of both become those two fields.
     */
    private void ensureAntennasColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "antennas", "INTEGER", "0");
    }

    private boolean hasDelayBleBlockColumn() {
        return mDBHelper.isColumnExist("main", "delay_ble_block");
    }

    private void ensureAutoclearBatchColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "autoclear_batch", "INTEGER", "0");
    }

    private boolean hasDeviceBtTypeColumn() {
        return mDBHelper.isColumnExist("main", "device_bt_type");
    }

    /**
     * batch_mode maps to sendAck, so the 0 default reads back as false.
     */
    private void ensureBatchModeColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "batch_mode", "INTEGER", "0");
    }

    private boolean hasDiscoveredTimeColumn() {
        return mDBHelper.isColumnExist("main", "discovered_time");
    }

    private void ensureIdBitCountSideColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "id_bit_count_side", "INTEGER", "0");
    }

    private boolean hasFixedNumberDigitsColumn() {
        return mDBHelper.isColumnExist("main", "fixed_number_digits");
    }

    private void ensureBleServiceTypeColumn() {
        // Migrated rows get -1 here, and readDevice passes bleServiceType on as the scanner code, so
        // those devices get scanner code -1.
        mDBHelper.addColumnWithDefaultValue("main", "ble_service_type", "INTEGER", "-1");
    }

    private boolean hasBGroupColumn() {
        return mDBHelper.isColumnExist("main", "bGroup");
    }

    private void ensureByteOrderFormatColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "byte_order_format", "TEXT", "");
    }

    private boolean hasKeyboardModeColumn() {
        return mDBHelper.isColumnExist("main", "keyboard_mode");
    }

    private void ensureCompareConnectTimeColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "compare_connect_time", "INTEGER", "0");
    }

    private boolean hasNdefReadColumn() {
        return mDBHelper.isColumnExist("main", "ndef_read");
    }

    private void ensureConnectionTimeCurSessionColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "connection_time_cur_session", "INTEGER", "0");
    }

    private boolean hasIdBitCountSideColumn() {
        return mDBHelper.isColumnExist("main", "id_bit_count_side");
    }

    /**
     * Like pc_posting_format, older rows read back OFF, here loaded into crcPostingFormat.
     */
    private void ensureCrcPostingFormatColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "crc_posting_format", "TEXT", "OFF");
    }

    private boolean hasNf4FacPostColumn() {
        return mDBHelper.isColumnExist("main", "nf4_fac_post");
    }

    private void ensureDelayBleBlockColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "delay_ble_block", "INTEGER", "0");
    }

    private boolean hasNf4SearchTagDelayColumn() {
        return mDBHelper.isColumnExist("main", "nf4_search_tag_delay");
    }

    private void ensureDeviceBtTypeColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "device_bt_type", "INTEGER", "0");
    }

    private boolean hasNeedToReadBleNameColumn() {
        return mDBHelper.isColumnExist("main", "need_to_read_ble_name");
    }

    private boolean hasPacketByTimerColumn() {
        return mDBHelper.isColumnExist("main", "packet_by_timer");
    }

    private void ensureDiscoveredTimeColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "discovered_time", "INTEGER", "0");
    }

    private boolean hasDevicePartnerColumn() {
        return mDBHelper.isColumnExist("main", "device_partner");
    }

    private void ensureFixedNumberDigitsColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "fixed_number_digits", "INTEGER", "0");
    }

    private boolean hasPcPostingFormatColumn() {
        return mDBHelper.isColumnExist("main", "pc_posting_format");
    }

    /**
     * The 0 default gives group false, which readDevice hands to setBusy, so migrated devices
     * start as not busy.
     */
    private void ensureBGroupColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "bGroup", "INTEGER", "0");
    }

    private boolean hasRs4BleModeColumn() {
        return mDBHelper.isColumnExist("main", "rs4_ble_mode");
    }

    private void ensureIdBitCountColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "id_bit_count", "INTEGER", "0");
    }

    private boolean hasRs4PacsCredentialFormatColumn() {
        return mDBHelper.isColumnExist("main", "rs4_pacs_credential_format");
    }

    private void ensureKeyboardModeColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "keyboard_mode", "INTEGER", "0");
    }

    private boolean hasRawModeColumn() {
        return mDBHelper.isColumnExist("main", "raw_mode");
    }

    private void ensureNdefReadColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "ndef_read", "INTEGER", "0");
    }

    private boolean hasScannerWorkingModeColumn() {
        return mDBHelper.isColumnExist("main", "scanner_working_mode");
    }

    /**
     * This column is TEXT, but readScannerSettings reads it with getInt into maxDelay. SQLite
     * converts the numeric text, so migrated rows give maxDelay 500.
     */
    private void ensureNf4SearchTagDelayColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "nf4_search_tag_delay", "TEXT", "500");
    }

    private boolean hasSetupTimeColumn() {
        return mDBHelper.isColumnExist("main", "setup_time");
    }

    private void ensureNeedToReadBleNameColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "need_to_read_ble_name", "INTEGER", "0");
    }

    private boolean hasShowTechInfoColumn() {
        return mDBHelper.isColumnExist("main", "show_tech_info");
    }

    private void ensureNf4FacPostColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "nf4_fac_post", "INTEGER", "0");
    }

    private boolean hasSoundOnScanColumn() {
        return mDBHelper.isColumnExist("main", "sound_on_scan");
    }

    private void ensurePacketByTimerColumn() {
        mDBHelper.addColumnWithDefaultValue("main", "packet_by_timer", "INTEGER", "0");
    }

    private boolean hasStartByteColumn() {
        return mDBHelper.isColumnExist("main", "start_byte");
    }

    /**
     * Opens the database file and brings its schema up to date. Each call builds a new
     * DatabaseHelper in mDBHelper, and createFile tells the helper whether the file is new. The
     * table is created only if it is missing. The column migration then runs on every call, even
     * when the table was just created.
     */
    public void openDatabase() {
        Log.d("SerialDeviceManager", "openDevicesDatabase()");
        boolean createFile = false;
        File dbFile = new File(DeviceConfig.dbPath);
        if (!dbFile.exists()) {
            Log.d("SerialDeviceManager", "openDevicesDatabase(). file does not exist");
            createFile = true;
        }

        AppLog.LOG.log("SQLiteDevices.openDevicesDatabase[create:%B]: %s\n", createFile, DeviceConfig.dbPath);

        // createFile is computed before this call because the helper may create the file, and
        // after that exists() would report true.
        mDBHelper = new DatabaseHelper(DeviceConfig.dbPath, createFile, true);
        if (mDBHelper.isOpen()) {

            // Written as the schema version on every open that reaches this block, whether or not
            // the table was just created; no step here compares it with the version already
            // stored.
            final int loVersion = 5;
            // columns and types are parallel lists: entry i of types is the SQL type of entry i of
            // columns, so each types.add must be paired with the columns.add that follows it. A
            // new column also needs a has/ensure pair and a step in the migration run below. It
            // also needs matching lines in readScannerSettings and putScannerSettings, or in
            // readDevice and putDeviceFields.
            final ArrayList<String> columns = new ArrayList<>();
            final ArrayList<String> types = new ArrayList<>();
            // The first fourteen columns hold SioDevice fields. The trailing notes name the value
            // each column holds, and putDeviceFields and readDevice use the same pairing, for
            // example device_bt_type for the connection state.
            types.add("TEXT");
            columns.add("device_addr"); // String ID
            types.add("TEXT");
            columns.add("device_name"); // String Name
            types.add("TEXT");
            columns.add("device_sn"); // String Sn
            types.add("INTEGER");
            columns.add("active"); // boolean state
            types.add("INTEGER");
            columns.add("device_type"); // int type
            types.add("INTEGER");
            columns.add("ble_type"); // int ch
            types.add("TEXT");
            columns.add("ble_name"); // String DisplayName
            types.add("INTEGER");
            columns.add("rssi"); // int signal
            types.add("INTEGER");
            columns.add("connection_time"); // long stateTimestamp
            types.add("INTEGER");
            columns.add("connection_time_cur_session"); // long lastDataTime
            types.add("INTEGER");
            columns.add("compare_connect_time"); // long lastActiveTime
            types.add("INTEGER");
            columns.add("discovered_time"); // long pairTime
            types.add("INTEGER");
            columns.add("device_bt_type"); // int connState
            types.add("INTEGER");
            columns.add("device_partner"); // int connectAttempts

            //Scanner + Batch params
            types.add("INTEGER");
            // From here on the columns hold ScanSettings2 values, written by putScannerSettings
            // and read by readScannerSettings, often under an unrelated field name, such as beep
            // into autoFlag.
            columns.add("raw_mode");
            types.add("INTEGER");
            columns.add("beep");
            types.add("INTEGER");
            columns.add("b_autoreconnect");
            types.add("INTEGER");
            columns.add("rfid_constant_read");
            types.add("INTEGER");
            columns.add("rfid_rssi_post");
            types.add("INTEGER");
            columns.add("show_batt");
            types.add("INTEGER");
            columns.add("rfid_scanning_time");
            types.add("INTEGER");
            columns.add("rfid_interval_time");
            types.add("INTEGER");
            columns.add("delay_ble_block");
            types.add("INTEGER");
            columns.add("rfid_ip30_power");
            types.add("TEXT");
            columns.add("rfid_scanfob_nfc_mode");
            types.add("TEXT");
            columns.add("epc_posting_format");
            types.add("TEXT");
            columns.add("pc_posting_format");
            types.add("TEXT");
            columns.add("crc_posting_format");
            types.add("TEXT");
            columns.add("tid_posting_format");
            types.add("TEXT");
            columns.add("utidu_posting_format");
            types.add("TEXT");
            columns.add("userdata_posting_format");
            types.add("TEXT");
            columns.add("write_id_format");
            types.add("TEXT");
            columns.add("userdata_size");
            types.add("INTEGER");
            columns.add("ndef_read");
            types.add("TEXT");
            columns.add("tag_type");
            types.add("TEXT");
            columns.add("rfid_delimiter");

            types.add("INTEGER");
            columns.add("vibrate_on_scan");
            types.add("INTEGER");
            columns.add("start_byte");
            types.add("INTEGER");
            columns.add("action_byte");
            types.add("INTEGER");
            columns.add("batch_mode");
            types.add("INTEGER");
            columns.add("autoclear_batch");
            types.add("INTEGER");
            columns.add("setup_time");
            types.add("TEXT");
            columns.add("sound_on_scan");
            types.add("INTEGER");
            columns.add("stream_monitor_time");
            types.add("INTEGER");
            columns.add("packet_by_timer");
            types.add("INTEGER");
            columns.add("rs4_ble_mode");

            types.add("INTEGER");
            columns.add("auto_off_time");

            types.add("TEXT");
            columns.add("rs4_pacs_credential_format");

            types.add("TEXT");
            columns.add("byte_order_format");
            types.add("INTEGER");
            columns.add("fixed_number_digits");

            types.add("INTEGER");
            columns.add("antennas");
            types.add("INTEGER");
            columns.add("antenna_post_type");

            types.add("INTEGER");
            columns.add("watch_dog_timer");

            types.add("INTEGER");
            columns.add("id_bit_count");

            types.add("INTEGER");
            columns.add("nf4_fac_post");

            types.add("INTEGER");
            columns.add("bGroup");

            types.add("TEXT");
            columns.add("scanner_working_mode");

            types.add("INTEGER");
            columns.add("need_to_read_ble_name");
            types.add("INTEGER");
            columns.add("id_bit_count_side");
            types.add("INTEGER");
            columns.add("show_tech_info");
            types.add("INTEGER");
            columns.add("ble_service_type");
            types.add("INTEGER");
            columns.add("keyboard_mode");
            types.add("INTEGER");
            columns.add("nf4_search_tag_delay");

            // createTable runs only when the table is missing. An existing table keeps its columns
            // and depends on the migration steps below for any newer ones.
            if (!mDBHelper.tableExists("main"))
                mDBHelper.createTable("main", columns, types);
            mDBHelper.setVersion(loVersion);
        }

        // Older databases may lack later columns; add them with their defaults.
        if (!hasDeviceBtTypeColumn())
            ensureDeviceBtTypeColumn();

        // These steps sit outside the isOpen block, so they run after every open attempt. Every
        // column checked here is also in the create list, so a table that createTable has just
        // made should need none of them. They matter for files made with fewer columns, where each
        // added column gets its default on every existing row.
        if (!hasDiscoveredTimeColumn())
            ensureDiscoveredTimeColumn();

        if (!hasPcPostingFormatColumn())
            ensurePcPostingFormatColumn();

        if (!hasCrcPostingFormatColumn())
            ensureCrcPostingFormatColumn();

        if (!hasVibrateOnScanColumn())
            ensureVibrateOnScanColumn();

        if (!hasStartByteColumn())
            ensureStartByteColumn();

        if (!hasActionByteColumn())
            ensureActionByteColumn();

        if (!hasBatchModeColumn())
            ensureBatchModeColumn();

        if (!hasAutoclearBatchColumn())
            ensureAutoclearBatchColumn();

        if (!hasSetupTimeColumn())
            ensureSetupTimeColumn();

        if (!hasRawModeColumn())
            ensureRawModeColumn();

        if (!hasSoundOnScanColumn())
            ensureSoundOnScanColumn();

        if (!hasNdefReadColumn())
            ensureNdefReadColumn();

        if (!hasStreamMonitorTimeColumn())
            ensureStreamMonitorTimeColumn();

        if (!hasPacketByTimerColumn())
            ensurePacketByTimerColumn();

        if (!hasRs4BleModeColumn())
            ensureRs4BleModeColumn();

        if (!hasAutoOffTimeColumn())
            ensureAutoOffTimeColumn();

        if (!hasRs4PacsCredentialFormatColumn())
            ensureRs4PacsCredentialFormatColumn();

        if (!hasByteOrderFormatColumn())
            ensureByteOrderFormatColumn();

        if (!hasCompareConnectTimeColumn())
            ensureCompareConnectTimeColumn();

        if (!hasDevicePartnerColumn())
            ensureDevicePartnerColumn();

        if (!hasWriteIdFormatColumn())
            ensureWriteIdFormatColumn();

        if (!hasFixedNumberDigitsColumn())
            ensureFixedNumberDigitsColumn();

        if (!hasAntennasColumn())
            ensureAntennasColumn();

        if (!hasAntennaPostTypeColumn())
            ensureAntennaPostTypeColumn();

        if (!hasWatchDogTimerColumn())
            ensureWatchDogTimerColumn();

        if (!hasDelayBleBlockColumn())
            ensureDelayBleBlockColumn();

        if (!hasConnectionTimeCurSessionColumn())
            ensureConnectionTimeCurSessionColumn();

        if (!hasIdBitCountColumn())
            ensureIdBitCountColumn();

        if (!hasNf4FacPostColumn())
            ensureNf4FacPostColumn();

        if (!hasBGroupColumn())
            ensureBGroupColumn();

        if (!hasScannerWorkingModeColumn())
            ensureScannerWorkingModeColumn();

        if (!hasNeedToReadBleNameColumn())
            ensureNeedToReadBleNameColumn();

        if (!hasIdBitCountSideColumn())
            ensureIdBitCountSideColumn();

        if (!hasShowTechInfoColumn())
            ensureShowTechInfoColumn();

        if (!hasBleServiceTypeColumn())
            ensureBleServiceTypeColumn();
        if (!hasKeyboardModeColumn())
            ensureKeyboardModeColumn();
        if (!hasNf4SearchTagDelayColumn())
            ensureNf4SearchTagDelayColumn();
    }

    /**
     * Writes four columns shared with putScannerSettings: showBattery to show_batt, autoReconnect to
     * b_autoreconnect, vibrateOnScan to vibrate_on_scan and soundOnScan to sound_on_scan. params must be
     * non-null. Whichever of updateScanFlags or updateScannerSettings runs last decides these
     * columns.
     */
    void putScanFlags(ContentValues values, DownloadOptions params) {
        // A null values map makes this a no-op. The three booleans become 1 or 0, matching
        // readScannerSettings, which maps any nonzero value back to true.
        if (values == null) return;
        values.put("show_batt", params.showBattery ? 1 : 0);
        values.put("b_autoreconnect", params.autoReconnect ? 1 : 0);
        values.put("vibrate_on_scan", params.vibrateOnScan ? 1 : 0);
        values.put("sound_on_scan", params.soundOnScan);
    }

    /**
     * Copies the thirteen SioDevice columns other than device_addr. Because of that, updateDevice
     * cannot change a row's address, and insertDevice must add the address itself. A null map
     * returns at once, and params is used without a check.
     */
    void putDeviceFields(ContentValues device, SioDevice params) {

        if (device == null) return;

        device.put("device_name", params.getName());
        device.put("device_sn", params.getModel());
        // active is put as a boolean; readDevice treats any nonzero active value as connected.
        device.put("active", params.isConnected());
        device.put("device_type", params.getDeviceType());

        // ble_type and ble_name are always written, but readDevice keeps them only for device
        // types 2 and 4.
        device.put("ble_type", params.getChannel());
        device.put("ble_name", params.getDisplayName());

        device.put("rssi", params.getSignal());
        device.put("connection_time", params.getStateTimestamp());
        device.put("connection_time_cur_session", params.getLastDataTime());
        device.put("compare_connect_time", params.getLastActiveTime());
        device.put("discovered_time", params.getPairTime());
        device.put("device_bt_type", params.getConnState());
        device.put("device_partner", params.getConnectAttempts());
    }

    /**
     * Like the other single-column updates below, this changes every row whose device_addr matches
     * ID and leaves the table unchanged when no row matches. state true stores 1 and false stores
     * 0.
     */
    public void updateActive(String ID, boolean state) {
        int newValue = state ? 1 : 0;
        mDBHelper.updateLongValue("main", "active", newValue, addressClause(ID));
    }

    /**
     * Moves a row to a new key, so later lookups and updates must use newID. Nothing happens when
     * the helper is not open.
     */
    public void updateDeviceAddr(String ID, String newID) {
        if (mDBHelper.isOpen())
            mDBHelper.updateStringValue("main", "device_addr", newID, addressClause(ID));
    }

    public void updateBleName(String ID, String value) {
        if (mDBHelper.isOpen())
            mDBHelper.updateStringValue("main", "ble_name", value, addressClause(ID));
    }

    /**
     * The stored number reaches SioDevice through setScannerCode on the next readDevice; this call
     * does not change any SioDevice already in memory.
     */
    public void updateBleServiceType(String ID, int value) {
        mDBHelper.updateLongValue("main", "ble_service_type", value, addressClause(ID));
    }

    /**
     * The int is passed as text. The column's INTEGER affinity stores numeric text such as 5 as
     * the number 5, which readDevice reads back with getInt as the channel.
     */
    public void updateBleType(String ID, int value) {
        mDBHelper.updateStringValue("main", "ble_type", String.valueOf(value), addressClause(ID));
    }

    /**
     * Takes the same text path as updateBleType; readDevice loads device_bt_type into the
     * connection state through setConnState.
     */
    public void updateDeviceBtType(String ID, int value) {
        mDBHelper.updateStringValue("main", "device_bt_type", String.valueOf(value), addressClause(ID));
    }

    /**
     * readDevice reads compare_connect_time back into setLastActiveTime, which matches how
     * putDeviceFields fills it.
     */
    public void updateCompareConnectTime(String ID, long lastActiveTime) {
        mDBHelper.updateLongValue("main", "compare_connect_time", lastActiveTime, addressClause(ID));
    }

    /**
     * Deletes every row whose device_addr equals ID and returns whatever deleteRows reports.
     */
    public boolean deleteDevice(String ID) {
        return mDBHelper.deleteRows("main", addressClause(ID));
    }

    /**
     * The value named pairTime goes into connection_time, which readDevice loads as the state
     * timestamp; the pairing time column is discovered_time, set by updateDiscoveredTime.
     */
    public void updateConnectionTime(String ID, long pairTime) {
        mDBHelper.updateLongValue("main", "connection_time", pairTime, addressClause(ID));
    }

    /**
     * Reads every row through readDevice into a new list, and an empty table gives an empty list.
     * An SQLiteException is logged and stops the walk, so the list then holds only the rows read
     * before the failure. The cursor is closed in every case.
     */
    public DeviceList getAllDevices() {
        DeviceList list = new DeviceList();
        Cursor cursor = null;
        try {

            cursor = mDBHelper.selectCursor("main", "*", null, false);
            if (cursor != null && cursor.moveToFirst())
                do {
                    list.add(readDevice(cursor));
                } while (cursor.moveToNext());
        } catch (SQLiteException e) {
            AppLog.LOG.log("Can't read is Column Exist: %s\n", e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    public void updateConnectionTimeCurSession(String ID, long lastDataTime) {
        mDBHelper.updateLongValue("main", "connection_time_cur_session", lastDataTime, addressClause(ID));
    }

    /**
     * Returns null when no row has that address (selectCursor then gives no cursor). Otherwise
     * readDevice reads the first matching row.
     */
    public SioDevice getDevice(String ID) {
        // selectCursor runs outside the try, so a failure there leaves no cursor to close. Unlike
        // getAllDevices, any SQLiteException here reaches the caller. When several rows share the
        // address, only the first is read.
        Cursor cursor = mDBHelper.selectCursor("main", "*", addressClause(ID), false);
        try {
            if (cursor != null && cursor.moveToFirst())
                return readDevice(cursor);
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * The value named pairTime is stored here in discovered_time, which readDevice loads with
     * setPairTime.
     */
    public void updateDiscoveredTime(String ID, long pairTime) {
        mDBHelper.updateLongValue("main", "discovered_time", pairTime, addressClause(ID));
    }

    /**
     * Reads the row the cursor is on without moving the cursor, so callers must position it first;
     * a null cursor gives null. Most columns are copied only when getColumnIndex finds them, since
     * -1 means absent; otherwise SioDevice keeps its own value.
     */
    private SioDevice readDevice(Cursor cursor) {
        if (cursor != null) {
            SioDevice device = new SioDevice();
            int iAddressPart = cursor.getColumnIndex("device_addr");
            int iDeviceNamePart = cursor.getColumnIndex("device_name");
            int iDeviceSnPart = cursor.getColumnIndex("device_sn");
            int iActivePart = cursor.getColumnIndex("active");
            int iTypePart = cursor.getColumnIndex("device_type");

            int iTypeContentPart = cursor.getColumnIndex("ble_type");
            int iDisplayNamePart = cursor.getColumnIndex("ble_name");

            int iSignalPart = cursor.getColumnIndex("rssi");
            int iStateTimestampPart = cursor.getColumnIndex("connection_time");
            int iLastDataTimePart = cursor.getColumnIndex("connection_time_cur_session");
            int iLastActiveTimePart = cursor.getColumnIndex("compare_connect_time");
            int iPairTime = cursor.getColumnIndex("discovered_time");
            int iConnStateTime = cursor.getColumnIndex("device_bt_type");
            int iConnectAttempts = cursor.getColumnIndex("device_partner");

            if (iAddressPart != -1)
                device.setIdentifier(cursor.getString(iAddressPart));

            if (iDeviceNamePart != -1)
                device.setDeviceName(cursor.getString(iDeviceNamePart));

            if (iDeviceSnPart != -1)
                device.setModel(cursor.getString(iDeviceSnPart));

            if (iSignalPart != -1)
                device.setSignal(cursor.getInt(iSignalPart));

            if (iStateTimestampPart != -1)
                device.setStateTimestamp(cursor.getLong(iStateTimestampPart));

            if (iLastDataTimePart != -1)
                device.setLastDataTime(cursor.getLong(iLastDataTimePart));

            if (iLastActiveTimePart != -1)
                device.setLastActiveTime(cursor.getLong(iLastActiveTimePart));

            if (iPairTime != -1)
                device.setPairTime(cursor.getLong(iPairTime));

            if (iConnectAttempts != -1)
                device.setConnectAttempts(cursor.getInt(iConnectAttempts));

            // device_type and active have no index check, so the row must contain both. The type
            // is read before the branch below because it decides whether the BLE columns are kept.
            int iType = cursor.getInt(iTypePart);
            device.setDeviceType(iType);

            if (iConnStateTime >= 0)
                device.setConnState(cursor.getInt(iConnStateTime));

            // Any nonzero value counts as connected. For example, 1 or 2 give true and 0 gives
            // false.
            boolean iActive = cursor.getInt(iActivePart) == 0 ? false : true;
            device.setConnected(iActive);

            // Only device types 2 and 4 carry a BLE name and type
            if (iType == 2 || iType == 4) {

                // For example, device_type 2 with ble_name R1 and ble_type 3 yields display name
                // R1 and channel 3. The same row with device_type 1 yields channel -1 and an empty
                // display name.
                device.setDisplayName(cursor.getString(iDisplayNamePart));
                device.setChannel(cursor.getInt(iTypeContentPart));
            } else {
                device.setChannel(-1);
                device.setDisplayName("");
            }

            // The settings come from the same row. busy comes from bGroup (group), the
            // need-BLE-name value from need_to_read_ble_name (needToReadBleName), and the scanner code
            // from ble_service_type (bleServiceType).
            ScanSettings2 ScannerParams = readScannerSettings(cursor);
            device.setSettings(ScannerParams);
            device.setBusy(ScannerParams.group);
            device.setNeedBleName(ScannerParams.needToReadBleName);
            device.setScannerCode(ScannerParams.bleServiceType);

            return device;
        }
        return null;
    }

    /**
     * Rewrites the device columns of rows that match the device's own address. The scanner-setting
     * columns are left alone, so updateScannerSettings is needed for those. A null device is
     * ignored.
     */
    public void updateDevice(SioDevice dbDevice) {
        if (dbDevice != null) {
            String ID = dbDevice.getAddress();
            ContentValues deviceFields = new ContentValues();
            putDeviceFields(deviceFields, dbDevice);
            mDBHelper.updateRows("main", deviceFields, addressClause(ID));
        }
    }

    public void updateDeviceName(String ID, String value) {
        if (mDBHelper.isOpen())
            mDBHelper.updateStringValue("main", "device_name", value, addressClause(ID));
    }

    /**
     * device_sn holds the model: putDeviceFields fills it from getModel, and readDevice passes it
     * to setModel.
     */
    public void updateDeviceSn(String ID, String value) {
        mDBHelper.updateStringValue("main", "device_sn", value, addressClause(ID));
    }

    /**
     * Only the four columns that putScanFlags fills are changed; the rest of each matching row
     * keeps its values.
     */
    public void updateScanFlags(String ID, DownloadOptions info) {

        ContentValues deviceFields = new ContentValues();
        putScanFlags(deviceFields, info);
        mDBHelper.updateRows("main", deviceFields, addressClause(ID));
    }

    /**
     * Builds a ScanSettings2 from the current cursor row. Each field is set only when its column
     * exists, so an absent column leaves the ScanSettings2 default. A null cursor returns an
     * all-default object rather than null. Integer flags count any nonzero value as true.
     */
    ScanSettings2 readScannerSettings(Cursor cursor) {
        ScanSettings2 specs = new ScanSettings2();
        if (cursor != null) {
            // Several columns feed fields with unrelated names: rfid_scanning_time feeds
            // startFlagType, rfid_ip30_power feeds timeoutSeconds, rfid_scanfob_nfc_mode feeds
            // startFlag, tid_posting_format feeds separator and tag_type feeds modeText.
            // putScannerSettings uses the same pairs, so renaming one side means changing both.
            int iRawMode = cursor.getColumnIndex("raw_mode");
            if (iRawMode >= 0)
                specs.rawModeFlag = cursor.getInt(iRawMode) == 0 ? false : true;
            int iBeep = cursor.getColumnIndex("beep");
            if (iBeep >= 0)
                specs.autoFlag = cursor.getInt(iBeep) == 0 ? false : true;
            int iAutoReconnect = cursor.getColumnIndex("b_autoreconnect");
            if (iAutoReconnect >= 0)
                specs.autoReconnect = cursor.getInt(iAutoReconnect) == 0 ? false : true;
            int iEchoReconnect = cursor.getColumnIndex("rfid_constant_read");
            if (iEchoReconnect >= 0)
                specs.constantRead = cursor.getInt(iEchoReconnect) == 0 ? false : true;
            int itRssi = cursor.getColumnIndex("rfid_rssi_post");
            if (itRssi >= 0)
                specs.rssiPost = cursor.getInt(itRssi) == 0 ? false : true;
            int itBatt = cursor.getColumnIndex("show_batt");
            if (itBatt >= 0)
                specs.showBattery = cursor.getInt(itBatt) == 0 ? false : true;
            int iTimer = cursor.getColumnIndex("rfid_scanning_time");
            if (iTimer != -1) {
                specs.startFlagType = cursor.getInt(iTimer);
            }
            int iFlag = cursor.getColumnIndex("rfid_interval_time");
            if (iFlag >= 0)
                specs.stopFlagType = cursor.getInt(iFlag);
            int iDelay = cursor.getColumnIndex("delay_ble_block");
            if (iDelay >= 0)
                specs.delayBleBlock = cursor.getInt(iDelay);
            int ip30 = cursor.getColumnIndex("rfid_ip30_power");
            if (ip30 >= 0)
                specs.timeoutSeconds = cursor.getInt(ip30);
            int iScanfobNfc = cursor.getColumnIndex("rfid_scanfob_nfc_mode");
            if (iScanfobNfc >= 0)
                specs.startFlag = cursor.getString(iScanfobNfc);
            int iEPC = cursor.getColumnIndex("epc_posting_format");
            if (iEPC >= 0)
                specs.epcPostingFormat = cursor.getString(iEPC);
            int iPc = cursor.getColumnIndex("pc_posting_format");
            if (iPc >= 0)
                specs.pcPostingFormat = cursor.getString(iPc);
            int iCrc = cursor.getColumnIndex("crc_posting_format");
            if (iCrc >= 0)
                specs.crcPostingFormat = cursor.getString(iCrc);
            int iTid = cursor.getColumnIndex("tid_posting_format");
            if (iTid >= 0)
                specs.separator = cursor.getString(iTid);
            int iUTidu = cursor.getColumnIndex("utidu_posting_format");
            if (iUTidu >= 0)
                specs.utidPostingFormat = cursor.getString(iUTidu);
            int icredentialFormat = cursor.getColumnIndex("rs4_pacs_credential_format");
            if (icredentialFormat >= 0)
                specs.rs4CredentialFormat = cursor.getString(icredentialFormat);
            int iUData = cursor.getColumnIndex("userdata_posting_format");
            if (iUData >= 0)
                specs.userDataPostingFormat = cursor.getString(iUData);
            int iWriteIdFormat = cursor.getColumnIndex("write_id_format");
            if (iWriteIdFormat >= 0)
                specs.writeIdFormat = cursor.getString(iWriteIdFormat);
            int iDataSize = cursor.getColumnIndex("userdata_size");
            // userdata_size is a TEXT column and is read as a string into userDataSize.
            if (iDataSize >= 0)
                specs.userDataSize = cursor.getString(iDataSize);
            int iTagType = cursor.getColumnIndex("tag_type");
            if (iTagType >= 0)
                specs.modeText = cursor.getString(iTagType);
            int iDelimiter = cursor.getColumnIndex("rfid_delimiter");
            if (iDelimiter >= 0)
                specs.delimiter = cursor.getString(iDelimiter);
            int iVibrate = cursor.getColumnIndex("vibrate_on_scan");
            if (iVibrate >= 0)
                specs.vibrateOnScan = cursor.getInt(iVibrate) == 0 ? false : true;
            int iStartByte = cursor.getColumnIndex("start_byte");
            if (iStartByte >= 0)
                specs.startByte = cursor.getInt(iStartByte);
            int iActionByte = cursor.getColumnIndex("action_byte");
            if (iActionByte >= 0)
                specs.actionByte = cursor.getInt(iActionByte);
            int iBatchMode = cursor.getColumnIndex("batch_mode");
            if (iBatchMode >= 0)
                specs.sendAck = cursor.getInt(iBatchMode) == 0 ? false : true;
            int iAutoClear = cursor.getColumnIndex("autoclear_batch");
            if (iAutoClear >= 0)
                specs.autoClearBatch = cursor.getInt(iAutoClear) == 0 ? false : true;
            int iSetupTime = cursor.getColumnIndex("setup_time");
            // setup_time is read as a flag: 0 gives false and any other number gives true.
            if (iSetupTime >= 0)
                specs.setupTime = cursor.getInt(iSetupTime) == 0 ? false : true;
            int iPrefix = cursor.getColumnIndex("sound_on_scan");
            if (iPrefix >= 0)
                specs.soundOnScan = cursor.getString(iPrefix);
            int iStreamMonitorTime = cursor.getColumnIndex("stream_monitor_time");
            if (iStreamMonitorTime >= 0)
                specs.delayMs = cursor.getInt(iStreamMonitorTime);
            int iPacketByTimer = cursor.getColumnIndex("packet_by_timer");
            if (iPacketByTimer >= 0)
                specs.packetTimerMs = cursor.getInt(iPacketByTimer);
            int iRS4BleMode = cursor.getColumnIndex("rs4_ble_mode");
            if (iRS4BleMode >= 0)
                specs.rs4BleMode = cursor.getInt(iRS4BleMode) == 0 ? false : true;
            int iAutoOFFTime = cursor.getColumnIndex("auto_off_time");
            // auto_off_time feeds maxLength, so a row that got the migration default reads 5 here.
            if (iAutoOFFTime >= 0)
                specs.maxLength = cursor.getInt(iAutoOFFTime);
            int iByteOrder = cursor.getColumnIndex("byte_order_format");
            if (iByteOrder >= 0)
                specs.byteOrderFormat = cursor.getString(iByteOrder);
            int iNumberDigits = cursor.getColumnIndex("fixed_number_digits");
            if (iNumberDigits >= 0)
                specs.fixedNumberDigits = cursor.getInt(iNumberDigits);
            int iAntennas = cursor.getColumnIndex("antennas");
            if (iAntennas >= 0)
                specs.scanMode = cursor.getInt(iAntennas);
            int iAntennaPostType = cursor.getColumnIndex("antenna_post_type");
            if (iAntennaPostType >= 0)
                specs.scanCount = cursor.getInt(iAntennaPostType);

            int iWdt = cursor.getColumnIndex("watch_dog_timer");
            if (iWdt >= 0)
                specs.watchDogTimer = cursor.getInt(iWdt);

            int iIdBitCount = cursor.getColumnIndex("id_bit_count");
            if (iIdBitCount >= 0)
                specs.idBitCount = cursor.getInt(iIdBitCount);
            int iNf4FacPost = cursor.getColumnIndex("nf4_fac_post");
            if (iNf4FacPost >= 0)
                specs.nf4FacPost = cursor.getInt(iNf4FacPost) == 0 ? false : true;
            int iNeedToReadBleName = cursor.getColumnIndex("need_to_read_ble_name");
            // need_to_read_ble_name stays an int here, and readDevice copies it to setNeedBleName.
            if (iNeedToReadBleName >= 0)
                specs.needToReadBleName = cursor.getInt(iNeedToReadBleName);
            int iBGroup = cursor.getColumnIndex("bGroup");
            if (iBGroup >= 0)
                specs.group = cursor.getInt(iBGroup) == 0 ? false : true;
            int iScannerWorkingMode = cursor.getColumnIndex("scanner_working_mode");
            // The index is logged before the check, so a table without this column logs -1 and the
            // second log line is skipped.
            AppLog.LOG.log("ReadScannerSettingsFromDB scanner_working_mode iPos =%d\n", iScannerWorkingMode);
            if (iScannerWorkingMode >= 0) {
                specs.scannerWorkingMode = cursor.getString(iScannerWorkingMode);
                AppLog.LOG.log("ReadScannerSettingsFromDB scanner_working_mode =%s\n", specs.scannerWorkingMode);
            }

            int iIdBitCountSide = cursor.getColumnIndex("id_bit_count_side");
            if (iIdBitCountSide >= 0)
                specs.idBitCountSide = cursor.getInt(iIdBitCountSide) == 0 ? false : true;

            int iShowTechInfo = cursor.getColumnIndex("show_tech_info");
            if (iShowTechInfo >= 0)
                specs.showTechInfo = cursor.getInt(iShowTechInfo) == 0 ? false : true;

            int iScanner_code = cursor.getColumnIndex("ble_service_type");
            if (iScanner_code >= 0)
                specs.bleServiceType = cursor.getInt(iScanner_code);

            int iKeyboard_mode = cursor.getColumnIndex("keyboard_mode");
            if (iKeyboard_mode >= 0)
                specs.keyboardFlag = cursor.getInt(iKeyboard_mode) == 0 ? false : true;

            int iNf4SearchDelay = cursor.getColumnIndex("nf4_search_tag_delay");
            if (iNf4SearchDelay >= 0)
                specs.maxDelay = cursor.getInt(iNf4SearchDelay);
        }
        return specs;
    }

    /**
     * Writes each ScanSettings2 value under the column that readScannerSettings reads it from,
     * including the four columns that putScanFlags also writes, so updateScannerSettings
     * overwrites those too. A null values map returns at once, and settings is used without a
     * check.
     */
    void putScannerSettings(ContentValues values, ScanSettings2 settings) {

        if (values == null) return;

        values.put("raw_mode", settings.rawModeFlag ? 1 : 0);
        values.put("beep", settings.autoFlag ? 1 : 0);
        values.put("b_autoreconnect", settings.autoReconnect ? 1 : 0);
        values.put("rfid_constant_read", settings.constantRead ? 1 : 0);
        values.put("rfid_rssi_post", settings.rssiPost ? 1 : 0);
        values.put("show_batt", settings.showBattery ? 1 : 0);
        values.put("rfid_scanning_time", settings.startFlagType);
        values.put("rfid_interval_time", settings.stopFlagType);
        values.put("delay_ble_block", settings.delayBleBlock);
        values.put("rfid_ip30_power", settings.timeoutSeconds);
        values.put("rfid_scanfob_nfc_mode", settings.startFlag);
        values.put("epc_posting_format", settings.epcPostingFormat);
        values.put("pc_posting_format", settings.pcPostingFormat);
        values.put("crc_posting_format", settings.crcPostingFormat);
        values.put("tid_posting_format", settings.separator);
        values.put("utidu_posting_format", settings.utidPostingFormat);
        values.put("userdata_posting_format", settings.userDataPostingFormat);
        values.put("write_id_format", settings.writeIdFormat);
        values.put("userdata_size", settings.userDataSize);
        values.put("tag_type", settings.modeText);
        values.put("rfid_delimiter", settings.delimiter);
        values.put("vibrate_on_scan", settings.vibrateOnScan ? 1 : 0);
        values.put("start_byte", settings.startByte);
        values.put("action_byte", settings.actionByte);
        // These booleans, like rs4BleMode, nf4FacPost, group and idBitCountSide below, are put as
        // Boolean objects rather than as 1 or 0; readScannerSettings reads each one with getInt
        // and a zero test.
        values.put("batch_mode", settings.sendAck);
        values.put("autoclear_batch", settings.autoClearBatch);
        values.put("setup_time", settings.setupTime);
        values.put("sound_on_scan", settings.soundOnScan);

        values.put("stream_monitor_time", settings.delayMs);
        values.put("packet_by_timer", settings.packetTimerMs);
        values.put("rs4_ble_mode", settings.rs4BleMode);
        values.put("auto_off_time", settings.maxLength);
        values.put("rs4_pacs_credential_format", settings.rs4CredentialFormat);
        values.put("byte_order_format", settings.byteOrderFormat);
        values.put("fixed_number_digits", settings.fixedNumberDigits);
        values.put("antennas", settings.scanMode);
        values.put("antenna_post_type", settings.scanCount);

        values.put("watch_dog_timer", settings.watchDogTimer);

        values.put("id_bit_count", settings.idBitCount);
        values.put("nf4_fac_post", settings.nf4FacPost);

        values.put("bGroup", settings.group);
        values.put("scanner_working_mode", settings.scannerWorkingMode);

        values.put("need_to_read_ble_name", settings.needToReadBleName);

        values.put("id_bit_count_side", settings.idBitCountSide);

        values.put("show_tech_info", settings.showTechInfo ? 1 : 0);

        values.put("ble_service_type", settings.bleServiceType);

        values.put("keyboard_mode", settings.keyboardFlag ? 1 : 0);

        // maxDelay is an int written to a TEXT column; readScannerSettings reads it back with
        // getInt.
        values.put("nf4_search_tag_delay", settings.maxDelay);

        AppLog.LOG.log("SetScanParamInContentValue: %s\n", values.toString());
    }

    /**
     * Replaces every scanner-setting column for rows with that address and leaves the device
     * columns alone. settings2 must be non-null.
     */
    public void updateScannerSettings(String ID, ScanSettings2 settings2) {

        ContentValues deviceFields = new ContentValues();
        putScannerSettings(deviceFields, settings2);
        AppLog.LOG.log("updateScannerParams: %s\n", deviceFields.toString());
        mDBHelper.updateRows("main", deviceFields, addressClause(ID));
    }

    /**
     * Returns -2 for a null device, otherwise the result of insertOrThrow. device.getScanSettings()
     * must be non-null. Nothing here looks for an existing row with the same address, and later
     * updates touch every row that shares it.
     */
    public long insertDevice(SioDevice device) {
        long status;
        if (device != null) {
            String ID = device.getAddress();
            ContentValues deviceFields = new ContentValues();
            // device_addr is added here because putDeviceFields leaves it out; without it the new
            // row would have no key for later lookups.
            deviceFields.put("device_addr", ID);

            putDeviceFields(deviceFields, device);
            ScanSettings2 ScannerParams = device.getScanSettings();
            // The settings half of the row comes from getScanSettings, so one insert stores both
            // the device fields and all the scanner columns.
            putScannerSettings(deviceFields, ScannerParams);
            status = mDBHelper.insertOrThrow("main", deviceFields);

        } else status = -2L;

        return status;
    }

    /**
     * The int is stored unchanged; readScannerSettings loads it into needToReadBleName, and
     * readDevice then passes it to setNeedBleName.
     */
    public void updateNeedToReadBleName(String ID, int value) {
        mDBHelper.updateLongValue("main", "need_to_read_ble_name", value, addressClause(ID));
    }

    /**
     * Stored as 1 or 0; readScannerSettings sets rawModeFlag from a nonzero test.
     */
    public void updateRawMode(String ID, boolean value) {
        int newValue = 0;
        if (value) {
            newValue = 1;
        }
        mDBHelper.updateLongValue("main", "raw_mode", newValue, addressClause(ID));
    }

    /**
     * Stored as 1 or 0; readScannerSettings sets keyboardFlag from a nonzero test.
     */
    public void updateKeyboardMode(String ID, boolean value) {
        int newValue = 0;
        if (value) {
            newValue = 1;
        }
        mDBHelper.updateLongValue("main", "keyboard_mode", newValue, addressClause(ID));
    }
}
