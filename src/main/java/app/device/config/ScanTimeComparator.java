package app.device.config;

import java.util.Comparator;

/**
 * Comparador de dispositivos por tempo, do mais recente ao mais antigo.
 *
 */
public class ScanTimeComparator implements Comparator
{
    public ScanTimeComparator() {
    }

    //-----------------------------------------------------------------------------------------
    public int compareScanTime(SioDevice dev1, SioDevice dev2) {
        Long time1 = dev1.getLastActiveTime();
        Long time2 = dev2.getLastActiveTime();

        // The arguments are swapped so later times sort first: 300 comes before 100.
        return time2.compareTo(time1);
    }

    //-----------------------------------------------------------------------------------------
    @Override
    public int compare(Object o1, Object o2) {
        // Both arguments must be SioDevice instances, or the cast throws ClassCastException.
        return this.compareScanTime((SioDevice)o1, (SioDevice)o2);
    }
}
