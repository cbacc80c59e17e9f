/*
 * Orders SioDevice objects by pair time, with the latest pair time first.
 */
package app.device.config;

import java.util.Comparator;

public class DescendingTimeComparator implements Comparator<SioDevice> {

   @Override
   public int compare(SioDevice a, SioDevice b) {
       Long time = a.getPairTime();
	   // Swapping operands gives descending order: with times 5 and 9, the device with 9 sorts
	   // first.
	   return Long.valueOf(b.getPairTime()).compareTo(time);
   }
}
