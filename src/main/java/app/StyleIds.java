/*
 * Holds five rising int literals, styleA to styleE, and four values read from R.menu fields, all
 * as reassignable static ints.
 */
package app;

public abstract class StyleIds {

	public static int styleA = 2131689472;	

	public static int styleB = 2131689473;	

	public static int styleC = 2131689474;	

	public static int styleD = 2131689475;	

	public static int styleE = 2131689477;	
	public static int device_list = R.menu.device_list;
	public static int device_context = R.menu.device_context;
	public static int deviceSettingsMenu = R.menu.device_settings;
	public static int device_manager = R.menu.device_manager;

 }
