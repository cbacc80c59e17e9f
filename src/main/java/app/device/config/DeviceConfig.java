/*
 * Static, app-wide configuration: the device models the app knows, storage directories, and the
 * file names it uses for databases and format files. Everything is a public static, and all but
 * the three arrays can be reassigned at runtime, so the values at load time are only starting
 * points.
 */
package app.device.config;

import android.os.Environment;

public abstract class DeviceConfig
{
	public static String packageName = "com.garrobex.serialdevicemanager";
	/**
	 * deviceModelNames and deviceModelCodes list the same 22 models in the same order, so index 3
	 * pairs "idChamp® RS3-LE" with "RS3"; a new model must go into both at the same position.
	 */
	public static final String deviceModelNames[] = {"Scanfob\u00AE NFC-BB2-LE", "Scanfob\u00AE Ultra-BB2-LE", "Scanfob\u00AE Ultra-RE40e", "idChamp\u00AE RS3-LE", "BlueSnap caBLE DB9", "Scanfob\u00AE 2006-LE", "idChamp\u00AE EUA", "idChamp\u00AE RS4-LE", "idChamp\u00AE 1862", "Leica DISTO", "BlueSnap GPS", "idChamp\u00AE NF2", "idChamp\u00AE DX1", "idChamp\u00AE Ultra-RSA", "BlueSnap BLE RTS", "iTag beacon", "idChamp\u00AE EUB4", "idChamp\u00AE NF4", "EziWeight Scales", "SDS", "WiEx", "Scanfob\u00AE PX-20"};
	public static final String deviceModelCodes[] = {"SNF", "SUH", "SU2", "RS3", "DB9", "Scanfob", "EUA", "RS4", "idChamp-1862", "DISTO", "GPS", "NF2", "DX1", "RSA", "RTS", "ITAG", "EUB4", "NF4", "S3", "bLED", "WiEx", "PX20"};
	public static final String deviceTypeNames[] = {"DB9", "DEX", "idChamp Ultra-RSA", "BlueSnap BLE RTS", "idChamp IDC-U5109"};

	/**
	 * replace removes every "/mnt", so "/mnt/sdcard" becomes "/sdcard".
	 */
	public static String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath().replace("/mnt", "");
	/**
	 * These directories start empty until set at runtime.
	 */
	public static String exportDir = "";
	public static String databaseDir = "";
	public static String tempDir = "";
	public static String logDir = "";
	/**
	 * Built once at class load, while databaseDir is still empty, so it reads "/devices.sql" until
	 * AppLog.connect sets the full path; it does not follow later changes to databaseDir.
	 */
	public static String dbPath = databaseDir + "/devices.sql";
	/**
	 * Bare file names with no directory part.
	 */
	public static String devicesSqlName = "devices.sql";
	public static String devicesZipName = "devices.zip";
	public static String persistentFilterName = "persistent_filter.sql";
	public static String tableAndTagFiltersName = "table_and_tag_filters.sql";
	public static String ndefDataHistoryName = "ndef_data_history.sql";
	public static String userDataName = "user_data.sql";
	public static String nf4PacsFormatName = "nf4_pacs_format.json";
	public static String nf4CredTypeFormatName = "nf4_cred_type_format.json";
	public static String nf4FacFormatName = "nf4_fac_format.json";
	public static boolean enabled = true;

	/**
	 * Index 0 is an empty entry, so the named operations sit at indexes 1 to 3.
	 */
	public static final String[] operationTypes = { "", "receive product", "use product", "physical inventory" };

}
