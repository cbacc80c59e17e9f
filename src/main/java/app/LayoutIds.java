/*
 * Holds reassignable static ints: literals layoutA to layoutN, then values read from both R.array
 * and R.layout fields. Check which R group a field reads before passing it to an API that expects
 * one kind.
 */
package app;

public abstract class LayoutIds {
	/**
	 * The literals rise in declaration order with gaps, so none can be computed from its
	 * neighbour.
	 */
	public static int layoutA = 2130903042;		
	public static int layoutB = 2130903043;		
	public static int layoutC = 2130903045;		
	public static int layoutD = 2130903050;		
	public static int layoutE = 2130903052;		
	public static int layoutF = 2130903054;		
	public static int layoutG = 2130903068;		
	public static int layoutH = 2130903070;		
	public static int layoutI = 2130903073;		
	public static int layoutJ = 2130903077;		
	public static int layoutK = 2130903079;		
	public static int layoutL = 2130903082;		
	public static int layoutM = 2130903083;		
	public static int layoutN = 2130903084;		
	/**
	 * builtin_reader_keys and triggerCommandModes read R.array, not R.layout; so do unitTypes
	 * through epcPostFormats, dataPostFormats, collectSeparators and itagActions.
	 */
	public static int builtin_reader_keys = R.array.builtin_reader_keys;
	public static int triggerCommandModes = R.array.triggerCommandModes;
	public static int preference_seek_bar = R.layout.preference_seek_bar;
	public static int preference_by_pacsbit_start_and_count = R.layout.preference_by_pacsbit_start_and_count;
	public static int unitTypes = R.array.unitTypes;
	public static int blueSnapTypes = R.array.blueSnapTypes;
	public static int antennaPostTypes = R.array.antennaPostTypes;
	public static int autoOffTimes = R.array.autoOffTimes;
	public static int rfidOrBarcodeModes = R.array.rfidOrBarcodeModes;
	public static int credentialFormats = R.array.credentialFormats;
	public static int epcPostFormats = R.array.epcPostFormats;
	/**
	 * tagLayout and ndefLayout read activity_write_tag and activity_write_ndef, and
	 * octanellrpsettings reads octane_llrp_settings, so search by the R name rather than the field
	 * name.
	 */
	public static int tagLayout = R.layout.activity_write_tag;
	public static int ndefLayout = R.layout.activity_write_ndef;

	public static int nfcblesetup = R.layout.nfcblesetup;
	public static int octanellrpsettings = R.layout.octane_llrp_settings;
	public static int dataPostFormats = R.array.dataPostFormats;
	public static int collectSeparators = R.array.collect_separators;
	public static int itagActions = R.array.itag_actions;
	public static int filterTableManagerActivity = R.layout.activity_filter_table_manager;
	public static int filterTableItem = R.layout.filter_table_item;
	public static int tagFilterItem = R.layout.tag_filter_item;
	public static int tagFilterRow = R.layout.tag_filter_row;
	public static int tagFilterEditDialog = R.layout.tag_filter_edit_dialog;
 }
