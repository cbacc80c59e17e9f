/*
 * Holds reassignable static ints: paired literals from menua and menuA onward, then values read
 * from R.layout fields. Two pairs of these fields read the same R.layout field and so hold equal
 * values.
 */
package app;

public abstract class MenuIds {
	/**
	 * Each lowercase literal sits beside the uppercase one of the same letter; every lowercase
	 * value is below every uppercase value, and each row rises by letter with gaps.
	 */
	public static int menua = 2131558430;	
	public static int menuA = 2131558500;		
	public static int menub = 2131558431;	
	public static int menuB = 2131558533;		
	public static int menuc = 2131558432;	
	public static int menuC = 2131558534;		
	public static int menud = 2131558433;	
	public static int menuD = 2131558551;		
	public static int menue = 2131558434;	
	public static int menuE = 2131558571;		
	public static int menuf = 2131558435;	
	public static int menuF = 2131558573;		
	public static int menug = 2131558438;	
	public static int menuG = 2131558577;		
	public static int menuh = 2131558456;	
	public static int menuH = 2131558578;		
	public static int menui = 2131558457;	
	public static int menuI = 2131558579;		
	public static int menuj = 2131558458;	
	public static int menuJ = 2131558581;		
	public static int menuk = 2131558459;	
	public static int menuK = 2131558585;		
	public static int menul = 2131558460;	
	public static int menuL = 2131558586;		
	public static int menum = 2131558461;	
	public static int menuM = 2131558588;		
	public static int menun = 2131558462;	
	public static int menuN = 2131558589;		
	public static int menuo = 2131558463;	
	public static int menuO = 2131558590;		
	public static int menup = 2131558464;	
	public static int menuP = 2131558591;		
	public static int menuq = 2131558465;	
	public static int menuQ = 2131558592;		
	public static int menur = 2131558468;	
	public static int menuR = 2131558593;		
	public static int menus = 2131558470;	
	public static int menuS = 2131558594;		
	public static int menut = 2131558471;	
	public static int menuT = 2131558595;		
	/**
	 * Uppercase names stop at menuT, so menuu to menuz have no uppercase partner.
	 */
	public static int menuu = 2131558472;	
	public static int menuv = 2131558473;	
	public static int menuw = 2131558474;	
	public static int menux = 2131558478;	
	public static int menuy = 2131558479;	
	public static int menuz = 2131558480;	
	/**
	 * From here on each field copies an R.layout value instead of holding a literal.
	 */
	public static int activity_device_manager = R.layout.activity_device_manager;
	public static int activity_device_list = R.layout.activity_device_list;
	public static int device_list_item = R.layout.device_list_item;
	/**
	 * deviceRow and deviceItem both read R.layout.device_row, so they hold equal values unless one
	 * is reassigned; selectableDeviceRow and selectableDeviceItem below pair up the same way.
	 */
	public static int deviceRow = R.layout.device_row;
	public static int deviceItem = R.layout.device_row;
	public static int selectableDeviceRow = R.layout.selectable_device_row;
	public static int selectableDeviceItem = R.layout.selectable_device_row;
	public static int removeDeviceDialog = R.layout.remove_device_dialog;
	public static int ignoredDevicesLayout = R.layout.activity_ignored_devices;
	/**
	 * Reads R.layout.ignored_device_row, not device_row.
	 */
	public static int deviceRowLayout = R.layout.ignored_device_row;
	public static int setup_bluesnap = R.layout.setup_bluesnap;
	public static int activityLayout = R.layout.activity_settings_host;
	public static int seekBarDialog = R.layout.seek_bar_dialog;
	public static int slider_preference_dialog = R.layout.slider_preference_dialog;
	public static int stream_monitor_preference = R.layout.stream_monitor_preference;
	public static int nf4_delay_dialog = R.layout.nf4_delay_dialog;
	public static int idBitDialogLayout = R.layout.id_bit_dialog;
	public static int facBitDialogLayout = R.layout.fac_bit_dialog;
	public static int send_command = R.layout.send_command;
	public static int activity_write_user_data = R.layout.activity_write_user_data;
	public static int activity_lock_tag = R.layout.activity_lock_tag;
	public static int activity_monitor_epc = R.layout.activity_monitor_epc;
	public static int activityCloneIdNdef = R.layout.activity_clone_id_ndef;
	public static int packageListDialog = R.layout.package_list_dialog;
	public static int listItemLayout = R.layout.icon_list_item;

	/**
	 * Like every field here, these are not final, so none can appear as a switch case label; code
	 * branching on them must use if comparisons.
	 */
	public static int messageDialog = R.layout.message_dialog;
	public static int messageDialogWithOpenSettings = R.layout.message_dialog_with_open_settings;
	public static int switchToKeyboardModeDialog = R.layout.switch_to_keyboard_mode_dialog;
	public static int disableUserDataPostDialog = R.layout.disable_user_data_post_dialog;
	public static int activity_register = R.layout.activity_register;
	public static int activity_nfc_ble_connect = R.layout.activity_nfc_ble_connect;
	public static int llrpLocationLayout = R.layout.llrp_location;
	public static int thresholdRssiActivity = R.layout.threshold_llrp_rssi;
	public static int tagRow = R.layout.llrp_tag_row;
	public static int preferenceLayout = R.layout.preference_layout;
	public static int activityCommonSettings = R.layout.activity_common_settings;
	public static int activityNf4FacWizard = R.layout.activity_nf4_fac_wizard;
 }
