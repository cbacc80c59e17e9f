package ndef;

import java.util.Locale;

/**
 * Reads the position out of an NMEA 0183 GGA sentence (a GPS fix), such as
 * "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47".
 */
public class GpsParser {
    public Location location;

    public static class Location {
        /** Degrees, south and west negative. */
        public double latitude;
        public double longitude;
        /** Fix quality: 0 no fix, 1 GPS, 2 differential GPS... */
        public int quality;

        @Override
        public String toString() {
            return String.format(Locale.US, "%.6f,%.6f", latitude, longitude);
        }
    }

    /**
     * Returns the location of a GGA sentence, or null for any other sentence, a wrong checksum or
     * a missing position.
     */
    public Location parse(String line) {
        location = null;
        if (line == null || !line.startsWith("$")) return null;
        String body = line.trim().substring(1);
        int star = body.indexOf('*');
        if (star >= 0) {
            int sum = 0;
            for (int i = 0; i < star; i++) sum ^= body.charAt(i);
            try {
                if (sum != Integer.parseInt(body.substring(star + 1).trim(), 16)) return null;
            } catch (NumberFormatException e) {
                return null;
            }
            body = body.substring(0, star);
        }
        String[] f = body.split(",", -1);
        if (f.length < 7 || !f[0].endsWith("GGA") || f[2].isEmpty() || f[4].isEmpty()) return null;
        try {
            Location result = new Location();
            result.latitude = degrees(f[2], 2) * ("S".equals(f[3]) ? -1 : 1);
            result.longitude = degrees(f[4], 3) * ("W".equals(f[5]) ? -1 : 1);
            result.quality = f[6].isEmpty() ? 0 : Integer.parseInt(f[6]);
            location = result;
        } catch (NumberFormatException e) {
            return null;
        }
        return location;
    }

    /** ddmm.mmmm (or dddmm.mmmm) to degrees. */
    private static double degrees(String value, int degreeDigits) {
        return Integer.parseInt(value.substring(0, degreeDigits))
                + Double.parseDouble(value.substring(degreeDigits)) / 60.0;
    }
}
