package app.device.config;

import java.util.Comparator;

public class DescendingTimeComparator implements Comparator<Device> {

   @Override
   public int compare(Device a, Device b) {
       // Arguments are swapped so larger pair times sort first; compareTo avoids subtraction
       // overflow.
       Long time = a.getPairTime();
	   return Long.valueOf(b.getPairTime()).compareTo(time);
   }
}
