package app;

	/**
	 * dimenI is passed to addPreferencesFromResource, so it must name a preference XML resource.
	 * Fields are not final.
	 */
	public abstract class DimenIds {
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
	public static int devicePreferences = R.xml.device_preferences;
	public static int nf4PreferedDataType = R.xml.nf4_prefered_data_type;

	 }
