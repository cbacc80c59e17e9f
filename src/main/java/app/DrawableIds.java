/*
 * Holds reassignable static ints: literals drawableA to drawableG, then values read from
 * R.drawable fields whose names match the field name as written or in snake_case.
 */
package app;

public abstract class DrawableIds {
	/**
	 * The literals rise in declaration order with gaps, so none follows from another by offset.
	 */
	public static int drawableA = 2131230898;		
	public static int drawableB = 2131230908;		
	public static int drawableC = 2131230910;		
	public static int drawableD = 2131230911;		
	public static int drawableE = 2131230920;		
	public static int drawableF = 2131230921;		
	public static int drawableG = 2131230928;	
	/**
	 * Read once when the class initializes; since the field is not final, reassigning it changes
	 * the value for every later reader.
	 */
	public static int notificationIcon = R.drawable.notificationIcon;
	public static int ic_toolbar_filter = R.drawable.ic_toolbar_filter;
	public static int ic_toolbar_filter_filled = R.drawable.ic_toolbar_filter_filled;
	public static int ic_arrow_back_white_24dp = R.drawable.ic_arrow_back_white_24dp;
	public static int homeIndicator = R.drawable.home_indicator;
	public static int iconActive = R.drawable.icon_active;
	public static int iconInactive = R.drawable.icon_inactive;
	public static int homeAsUpIcon = R.drawable.home_as_up_icon;

	public static int ic_action_back = R.drawable.ic_action_back;
	public static int homeIcon = R.drawable.home_icon;
	public static int filterEnabledIcon = R.drawable.filter_enabled_icon;
	public static int filterDisabledIcon = R.drawable.filter_disabled_icon;
	public static int deleteIcon = R.drawable.delete_icon;
 }
