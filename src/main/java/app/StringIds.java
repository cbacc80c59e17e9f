/*
 * Holds reassignable static ints: literal triples stringX, stringX0 and stringX1 for the letters a
 * to z and A to Z, then values copied from R.string fields. The literal columns do not overlap:
 * every plain value is below every value ending in 0, and every value ending in 0 is below every
 * value ending in 1, each column rising by letter. LlrpOctaneSettingsFragment passes stringi1 to
 * getResources().getString, so that value must name a string resource.
 */
package app;

public abstract class StringIds {
	/**
	 * Reading down, each column rises with gaps, as stringa to stringb by 1 and stringb to stringc
	 * by 2, so no value can be computed from its neighbour.
	 */
	public static int stringa = 2131951627;	
	public static int stringa0 = 2131951865;	
	public static int stringa1 = 2131952103;	
	
	public static int stringb = 2131951628;	
	public static int stringb0 = 2131951869;	
	public static int stringb1 = 2131952104;	
	
	public static int stringc = 2131951630;	
	public static int stringc0 = 2131951879;	
	public static int stringc1 = 2131952108;
	
	public static int stringd = 2131951660;	
	public static int stringd0 = 2131951880;	
	public static int stringd1 = 2131952109;	
	
	public static int stringe = 2131951662;
	public static int stringe0 = 2131951882;	
	public static int stringe1 = 2131952110;	
	
	public static int stringf = 2131951663;
	public static int stringf0 = 2131951885;	
	public static int stringf1 = 2131952111;	
	
	public static int stringg = 2131951666;
	public static int stringg0 = 2131951886;	
	public static int stringg1 = 2131952112;	
	
	public static int stringh = 2131951675;
	public static int stringh0 = 2131951887;	
	public static int stringh1 = 2131952116;	
	
	public static int stringi = 2131951681;
	public static int stringi0 = 2131951992;	
	/**
	 * LlrpOctaneSettingsFragment shows this as the summary of pref_llrp_location when the location
	 * kind is Direction.
	 */
	public static int stringi1 = 2131952117;	
	
	public static int stringj = 2131951682;
	public static int stringj0 = 2131951993;	
	public static int stringj1 = 2131952123;	
	
	public static int stringk = 2131951683;
	public static int stringk0 = 2131951994;	
	public static int stringk1 = 2131952127;	
	
	public static int stringl = 2131951684;
	public static int stringl0 = 2131951995;	
	public static int stringl1 = 2131952137;	
	
	public static int stringm = 2131951685;
	public static int stringm0 = 2131951997;	
	public static int stringm1 = 2131952139;	
	
	public static int stringn = 2131951688;
	public static int stringn0 = 2131951998;	
	public static int stringn1 = 2131952142;	
	
	public static int stringo = 2131951689;
	public static int stringo0 = 2131952001;	
	public static int stringo1 = 2131952143;	
	
	public static int stringp = 2131951696;
	public static int stringp0 = 2131952002;	
	public static int stringp1 = 2131952145;	
	
	public static int stringq = 2131951702;
	public static int stringq0 = 2131952003;	
	public static int stringq1 = 2131952149;
	
	public static int stringr = 2131951707;
	public static int stringr0 = 2131952005;	
	public static int stringr1 = 2131952150;	
	
	public static int strings = 2131951708;
	public static int strings0 = 2131952006;
	public static int strings1 = 2131952151;	
	
	public static int stringt = 2131951716;
	public static int stringt0 = 2131952007;	
	public static int stringt1 = 2131952154;	
	
	public static int stringu = 2131951782;
	public static int stringu0 = 2131952008;	
	public static int stringu1 = 2131952161;	
	
	public static int stringv = 2131951784;
	public static int stringv0 = 2131952009;	
	public static int stringv1 = 2131952164;	
	
	public static int stringw = 2131951785;
	public static int stringw0 = 2131952010;	
	public static int stringw1 = 2131952165;	
	
	public static int stringx = 2131951786;
	public static int stringx0 = 2131952024;	
	public static int stringx1 = 2131952171;
	
	public static int stringy = 2131951787;
	public static int stringy0 = 2131952025;	
	public static int stringy1 = 2131952172;	
	
	public static int stringz = 2131951792;
	public static int stringz0 = 2131952026;	
	public static int stringz1 = 2131952173;	
	
	public static int stringA = 2131951794;
	public static int stringA0 = 2131952028;
	public static int stringA1 = 2131952174;	
	
	public static int stringB = 2131951797;
	public static int stringB0 = 2131952044;
	public static int stringB1 = 2131952178;	
	
	public static int stringC = 2131951798;
	public static int stringC0 = 2131952045;
	public static int stringC1 = 2131952179;
	
	public static int stringD = 2131951799;
	public static int stringD0 = 2131952046;
	public static int stringD1 = 2131952180;	
	
	public static int stringE = 2131951801;
	public static int stringE0 = 2131952047;
	public static int stringE1 = 2131952181;	
	
	public static int stringF = 2131951805;
	public static int stringF0 = 2131952048;
	public static int stringF1 = 2131952183;	
	
	public static int stringG = 2131951810;
	public static int stringG0 = 2131952051;	
	public static int stringG1 = 2131952187;	
	
	public static int stringH = 2131951811;
	public static int stringH0 = 2131952054;
	public static int stringH1 = 2131952190;	
	
	public static int stringI = 2131951813;
	public static int stringI0 = 2131952056;
	public static int stringI1 = 2131952191;	
	
	public static int stringJ = 2131951814;
	public static int stringJ0 = 2131952057;
	public static int stringJ1 = 2131952192;	
	
	public static int stringK = 2131951816;
	public static int stringK0 = 2131952058;
	public static int stringK1 = 2131952193;	
	
	public static int stringL = 2131951823;
	public static int stringL0 = 2131952063;
	public static int stringL1 = 2131952194;	
	
	public static int stringM = 2131951824;
	public static int stringM0 = 2131952067;
	public static int stringM1 = 2131952195;	
	
	public static int stringN = 2131951825;
	public static int stringN0 = 2131952068;
	public static int stringN1 = 2131952198;	
	
	public static int stringO = 2131951826;
	public static int stringO0 = 2131952078;
	public static int stringO1 = 2131952199;	
	
	public static int stringP = 2131951834;
	public static int stringP0 = 2131952079;
	public static int stringP1 = 2131952200;	
	
	public static int stringQ = 2131951835;
	public static int stringQ0 = 2131952080;
	public static int stringQ1 = 2131952201;	
	
	public static int stringR = 2131951840;
	public static int stringR0 = 2131952081;
	public static int stringR1 = 2131952202;	
	
	public static int stringS = 2131951850;
	public static int stringS0 = 2131952082;
	public static int stringS1 = 2131952204;	
	
	public static int stringT = 2131951851;
	public static int stringT0 = 2131952083;
	public static int stringT1 = 2131952205;	
	
	public static int stringU = 2131951854;
	public static int stringU0 = 2131952085;
	public static int stringU1 = 2131952209;	
	
	public static int stringV = 2131951855;
	public static int stringV0 = 2131952086;
	public static int stringV1 = 2131952211;	
	
	public static int stringW = 2131951856;
	public static int stringW0 = 2131952089;
	public static int stringW1 = 2131952212;	
	
	public static int stringX = 2131951857;
	public static int stringX0 = 2131952090;
	public static int stringX1 = 2131952213;	
	
	public static int stringY = 2131951859;
	public static int stringY0 = 2131952101;
	public static int stringY1 = 2131952214;	
	
	/**
	 * stringZ and stringZ0 close the literal section; there is no stringZ1, and stringZ0 is one
	 * below stringa1.
	 */
	public static int stringZ = 2131951864;
	public static int stringZ0 = 2131952102;	
	/**
	 * From here every field copies the R.string field of exactly the same name, read once when the
	 * class initializes.
	 */
	public static int usbDeviceAttached = R.string.usbDeviceAttached;
	public static int usbDeviceDetached = R.string.usbDeviceDetached;
	/**
	 * Not final, like every field here, so none may be used as a switch case label; branch on them
	 * with if comparisons.
	 */
	public static int reader_name_alien = R.string.reader_name_alien;
	public static int reader_name_blubox_grail = R.string.reader_name_blubox_grail;
	public static int reader_name_blubox_1 = R.string.reader_name_blubox_1;
	public static int reader_name_blubox_v2 = R.string.reader_name_blubox_v2;
	public static int reader_name_blubox_nfc = R.string.reader_name_blubox_nfc;
	public static int reader_name_a9_uhf = R.string.reader_name_a9_uhf;
	public static int reader_name_rstec = R.string.reader_name_rstec;
	public static int reader_name_seuic = R.string.reader_name_seuic;
	public static int reader_name_blubox_oem = R.string.reader_name_blubox_oem;
	public static int reader_name_nowi_uhf_421 = R.string.reader_name_nowi_uhf_421;
	public static int reader_name_nowi_uhf_411 = R.string.reader_name_nowi_uhf_411;
	public static int reader_name_blubox_ble_oem = R.string.reader_name_blubox_ble_oem;
	public static int reader_name_phone = R.string.reader_name_phone;
	public static int reader_name_empty = R.string.reader_name_empty;
	public static int reader_name_held_adapter = R.string.reader_name_held_adapter;
	public static int reader_name_al8980 = R.string.reader_name_al8980;
	public static int reader_name_al8880m = R.string.reader_name_al8880m;
	public static int reader_name_al8880 = R.string.reader_name_al8880;
	/**
	 * These fields reference R.string by exact name, so renaming a string resource means renaming
	 * the reference here as well, or compilation fails.
	 */
	public static int TEXT_SCAN_MENU = R.string.TEXT_SCAN_MENU;
	public static int TEXT_UHF_READER = R.string.TEXT_UHF_READER;
	public static int DB_CONFIG_TITLE_DB = R.string.DB_CONFIG_TITLE_DB;
	public static int RFID_INDICATION = R.string.RFID_INDICATION;
	public static int SEUIC_INDICATION = R.string.SEUIC_INDICATION;
	public static int A9_INDICATION = R.string.A9_INDICATION;
	public static int ZEBRA3600_INDICATION = R.string.ZEBRA3600_INDICATION;
	public static int JANAM_INDICATION = R.string.JANAM_INDICATION;
	public static int LFR1102_INDICATION = R.string.LFR1102_INDICATION;
	public static int LFR1102BARCODE_INDICATION = R.string.LFR1102BARCODE_INDICATION;
	public static int LFR1115_INDICATION = R.string.LFR1115_INDICATION;
	public static int LFR1115BARCODE_INDICATION = R.string.LFR1115BARCODE_INDICATION;
	public static int JANAMXG200_INDICATION = R.string.JANAMXG200_INDICATION;
	public static int C5100_INDICATION = R.string.C5100_INDICATION;
	public static int C5100BARCODE_INDICATION = R.string.C5100BARCODE_INDICATION;
	public static int NB801_INDICATION = R.string.NB801_INDICATION;
	public static int NB801BARCODE_INDICATION = R.string.NB801BARCODE_INDICATION;
	public static int ALLEGRO_INDICATION = R.string.ALLEGRO_INDICATION;
	public static int epc_post_format_default = R.string.epc_post_format_default;
	public static int epc_byte_order = R.string.epc_byte_order;
	public static int ble_not_supported = R.string.ble_not_supported;
	public static int ble_type_title = R.string.ble_type_title;
	public static int bluetooth_adapter_unavailable = R.string.bluetooth_adapter_unavailable;
	public static int bluetooth_enable_failed = R.string.bluetooth_enable_failed;
	public static int bluetooth_not_available = R.string.bluetooth_not_available;
	public static int device_connected = R.string.device_connected;
	public static int device_filter_title = R.string.device_filter_title;
	public static int device_in_use = R.string.device_in_use;
	public static int filter_disabled_hint = R.string.filter_disabled_hint;
	public static int filter_enabled_hint = R.string.filter_enabled_hint;
	public static int found_devices = R.string.found_devices;
	public static int paired_devices = R.string.paired_devices;
	public static int ignored_devices = R.string.ignored_devices;
	public static int hid_mode_format = R.string.hid_mode_format;
	public static int remove_device_format = R.string.remove_device_format;
	/**
	 * remove_device_title and removeDeviceTitle, further down, read two distinct R.string fields;
	 * use the one whose exact name the calling code expects.
	 */
	public static int remove_device_title = R.string.remove_device_title;
	public static int rssi_format = R.string.rssi_format;
	public static int no_address = R.string.no_address;
	public static int no_devices = R.string.no_devices;
	public static int scan_for_devices = R.string.scan_for_devices;
	public static int scanning_all_title = R.string.scanning_all_title;
	public static int scanning_title = R.string.scanning_title;
	public static int select_device = R.string.select_device;
	public static int stop_scanning = R.string.stop_scanning;
	public static int type_ble = R.string.type_ble;
	public static int type_hid = R.string.type_hid;
	public static int type_spp = R.string.type_spp;
	public static int type_usb = R.string.type_usb;
	public static int type_wifi = R.string.type_wifi;
	public static int unknown_device = R.string.unknown_device;
	public static int usb_type_title = R.string.usb_type_title;
	public static int deviceType1 = R.string.deviceType1;
	public static int deviceType4 = R.string.deviceType4;
	public static int deviceType5 = R.string.deviceType5;
	public static int deviceType11 = R.string.deviceType11;
	/**
	 * noDeviceId and no_device_id, near the end, are separate fields reading separate R.string
	 * names.
	 */
	public static int noDeviceId = R.string.noDeviceId;
	public static int noDeviceName = R.string.noDeviceName;
	public static int noDeviceStatus = R.string.noDeviceStatus;
	public static int removeDeviceTitle = R.string.removeDeviceTitle;
	public static int listLabel = R.string.listLabel;
	public static int ignoredLabel = R.string.ignoredLabel;
	public static int unknownName = R.string.unknownName;
	public static int settings_prefix = R.string.settings_prefix;
	public static int notice_prefix = R.string.notice_prefix;
	public static int invalid_device_address = R.string.invalid_device_address;
	public static int invalid_device_pin = R.string.invalid_device_pin;
	public static int blueSnapTitle = R.string.blueSnapTitle;
	public static int busyMessage = R.string.busyMessage;
	public static int constantReadWarning = R.string.constantReadWarning;
	public static int epcPostOffValue = R.string.epcPostOffValue;
	public static int epcPostTitleRs4 = R.string.epcPostTitleRs4;
	public static int epcPostTitleNf4 = R.string.epcPostTitleNf4;
	public static int epcPostTitleGeneric = R.string.epcPostTitleGeneric;
	public static int epcPostTitleDx1 = R.string.epcPostTitleDx1;
	public static int tidPostTitle = R.string.tidPostTitle;
	public static int charCodeNone = R.string.charCodeNone;
	public static int charCode2 = R.string.charCode2;
	public static int charCode3 = R.string.charCode3;
	public static int charCode10 = R.string.charCode10;
	public static int charCode13 = R.string.charCode13;
	public static int charCode36 = R.string.charCode36;
	public static int rawModeWarning = R.string.rawModeWarning;
	public static int userDataPagesSummary = R.string.userDataPagesSummary;
	public static int lockTagNotSupported = R.string.lockTagNotSupported;
	public static int writeEpcWarning1862 = R.string.writeEpcWarning1862;
	public static int writeEpcTitle1862 = R.string.writeEpcTitle1862;
	public static int writeEpcTitle = R.string.writeEpcTitle;
	public static int writeEpcMessage = R.string.writeEpcMessage;
	public static int noTagDefined = R.string.noTagDefined;
	public static int placeTagMessage = R.string.placeTagMessage;
	public static int userDataMessage1862 = R.string.userDataMessage1862;
	public static int userDataMessageNf4 = R.string.userDataMessageNf4;
	public static int writeUserDataTitle = R.string.writeUserDataTitle;
	public static int noDataDefined = R.string.noDataDefined;
	public static int lockTagTitle = R.string.lockTagTitle;
	public static int writeNdefTitle = R.string.writeNdefTitle;
	public static int ndefMessageRs4 = R.string.ndefMessageRs4;
	public static int ndefMessageNf4 = R.string.ndefMessageNf4;
	public static int cloneIdTitle = R.string.cloneIdTitle;
	public static int writeTagNotSupported = R.string.writeTagNotSupported;
	public static int userDataProfilesWarning = R.string.userDataProfilesWarning;
	public static int notSupported = R.string.notSupported;
	public static int ndefProfilesWarning = R.string.ndefProfilesWarning;
	public static int notConnected = R.string.notConnected;
	public static int readerPowerDefault = R.string.readerPowerDefault;
	public static int readerPowerModelCode1 = R.string.readerPowerModelCode1;
	public static int readerPowerScanfobU = R.string.readerPowerScanfobU;
	public static int readerPowerIp30 = R.string.readerPowerIp30;
	public static int readerPower1128 = R.string.readerPower1128;
	public static int readerPower1153 = R.string.readerPower1153;
	public static int readerPowerModelCode5 = R.string.readerPowerModelCode5;
	public static int readerPowerModelCode15 = R.string.readerPowerModelCode15;
	public static int readerPowerEuaQid = R.string.readerPowerEuaQid;
	public static int readerPower1862 = R.string.readerPower1862;
	public static int readerPowerU5106 = R.string.readerPowerU5106;
	public static int readerPowerU5109 = R.string.readerPowerU5109;
	public static int powerSummary = R.string.powerSummary;
	public static int powerSummaryScaled = R.string.powerSummaryScaled;
	public static int cloneIdLabel = R.string.cloneIdLabel;
	public static int writingTitle = R.string.writingTitle;
	public static int writingMessage = R.string.writingMessage;
	public static int invalidLengthError = R.string.invalidLengthError;
	public static int emptyValueError = R.string.emptyValueError;
	/**
	 * write_tag_title and tagWriteTitle, near the end, read different R.string fields, as do
	 * write_tag_message and readTagMessage with their own names.
	 */
	public static int write_tag_title = R.string.write_tag_title;
	public static int write_tag_message = R.string.write_tag_message;
	public static int ndefCreateError = R.string.ndefCreateError;
	public static int ndefCreateFailed = R.string.ndefCreateFailed;
	public static int clearHistoryTitle = R.string.clearHistoryTitle;
	public static int invalidUrl = R.string.invalidUrl;
	public static int offset_required = R.string.offset_required;
	public static int wrong_data_format = R.string.wrong_data_format;
	/**
	 * Six separate fields, not an array, so code choosing one by number must map that number to a
	 * field itself.
	 */
	public static int default_data_1 = R.string.default_data_1;
	public static int default_data_2 = R.string.default_data_2;
	public static int default_data_3 = R.string.default_data_3;
	public static int default_data_4 = R.string.default_data_4;
	public static int default_data_5 = R.string.default_data_5;
	public static int default_data_6 = R.string.default_data_6;
	public static int clear_data_title = R.string.clear_data_title;
	public static int clear_data_message = R.string.clear_data_message;
	public static int tag_type_hint_default = R.string.tag_type_hint_default;
	public static int tag_type_hint_other = R.string.tag_type_hint_other;
	public static int lock_dialog_text = R.string.lock_dialog_text;
	public static int lock_action = R.string.lock_action;
	public static int lock_prompt = R.string.lock_prompt;
	public static int monitor_epc_info = R.string.monitor_epc_info;
	public static int monitor_epc_info_more = R.string.monitor_epc_info_more;



	public static int quit_message = R.string.quit_message;
	public static int no_device_id = R.string.no_device_id;
	public static int countdown_format = R.string.countdown_format;
	public static int status_registered = R.string.status_registered;
	public static int title_reg_type_one = R.string.title_reg_type_one;
	public static int register_button_type_one = R.string.register_button_type_one;
	public static int title_reg_type_other = R.string.title_reg_type_other;
	public static int status_not_registered = R.string.status_not_registered;
	public static int registering_progress = R.string.registering_progress;
	public static int tagWriteTitle = R.string.tagWriteTitle;
	public static int noTagDataMessage = R.string.noTagDataMessage;
	public static int readTagTitle = R.string.readTagTitle;
	public static int readTagMessage = R.string.readTagMessage;
 }
