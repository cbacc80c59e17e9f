/*
 * Holds five consecutive int literals, pluralsA to pluralsE, in reassignable static fields.
 */
package app;

public abstract class PluralsIds {
	public static int pluralsA = 2131886080;	
	public static int pluralsB = 2131886081;
	public static int pluralsC = 2131886082;	
	public static int pluralsD = 2131886083;	
	public static int pluralsE = 2131886084;
	

 }
