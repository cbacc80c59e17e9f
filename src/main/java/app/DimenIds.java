/*
 * Holds public static ints that are not final: literals dimenA to dimenO, then a group read from
 * R.xml fields. LlrpOctaneSettingsFragment passes dimenI to addPreferencesFromResource, so that
 * value must name a preference XML resource.
 */
package app;

	public abstract class DimenIds {
	/**
	 * The literals rise in declaration order but skip values, as from dimenC to dimenD and from
	 * dimenK to dimenL, so none can be derived from another by adding an offset.
	 */
	public static int dimenA =  2132148224;					
	public static int dimenB =  2132148225;
	public static int dimenC =  2132148226;
	public static int dimenD =  2132148229;
	public static int dimenE =  2132148230;
	public static int dimenF =  2132148231;
	public static int dimenG =  2132148232;
	public static int dimenH =  2132148233;
	public static int dimenI =  2132148234;
	public static int dimenJ =  2132148235;
	public static int dimenK =  2132148236;
	public static int dimenL =  2132148239;
	public static int dimenM =  2132148240;
	public static int dimenN =  2132148241;		public static int dimenO =  2132148242;	
	/**
	 * Copied from R.xml when the class initializes; being non-final, none of these fields can
	 * serve as a switch case label, so code branching on them needs if comparisons.
	 */
	public static int devicePreferences = R.xml.device_preferences;
	public static int nf4Settings = R.xml.nf4_prefered_data_type;

	public static int builtInReaderSettings = R.xml.builtin_reader_settings;
	public static int triggerPreferences = R.xml.trigger_preferences;
	public static int dataFilterSettings = R.xml.data_filter_settings;
	public static int itagSettings = R.xml.itag_settings;
	public static int scanModificationSettings = R.xml.scan_modification_settings;
	public static int nf4PacsSettings = R.xml.nf4_pacs_settings;
	public static int rs4ContactlessSettings = R.xml.rs4_contactless_settings;
	public static int nf4FacSettings = R.xml.nf4_fac_settings;
	public static int nf4PacSettings = R.xml.nf4_pac_settings;
	public static int facBitBarAttrs = R.xml.fac_bit_bar_attrs;
	public static int pacsBitBarAttrs = R.xml.pacs_bit_bar_attrs;
	 }
