/*
 * Holds one int literal and the value of R.color.defaultText, both reassignable.
 */
package app;

public abstract class BoolIds {
	public static int boolA = 2131099716;			
	public static int defaultText = R.color.defaultText;

 }
