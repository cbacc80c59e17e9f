/*
 * Turns a gauge's raw byte reading into display text. The constructor fixes a mode, setUnit takes
 * the unit code from a buffer's first byte, and formatReading then picks, by mode, how many
 * little-endian IEEE-754 floats to read from the data array, at which offsets, and which bytes
 * give each value's decimal places. Each value is followed by the name unitName gives the stored
 * unit, and for the air-temperature modes a wet-bulb figure is derived from the decoded values.
 * toString gives the mode's short label.
 */
package rfid.scanner;

public class GaugeReading {
    /**
     * Only stored and returned by its accessors; formatReading takes decimal places from the data
     * bytes instead.
     */
    private int precision;
    /**
     * Unit code passed to unitName; it stays 0, which unitName shows as "mils", until setUnit is
     * called.
     */
    private int unit;
    /**
     * Chooses both the byte layout in formatReading and the label in toString; it is fixed at
     * construction.
     */
    private int mode;

    /**
     * Maps a flag byte: 0 gives 'F', 1 gives 'N', anything else a space, so the single-value
     * output always starts with one character.
     */
    private char toFlag(int i) {
        if (i == 0) return 'F';
        if (i != 1) {
            return ' ';
        }
        return 'N';
    }

    public static Float toFahrenheit(Float f) {
        // Multiplies by 9/5 and adds 32, e.g. 100 gives 212; a null argument throws
        // NullPointerException on unboxing.
        return Float.valueOf((f.floatValue() * 9.0f) / 5.0f) + 32.0f;
    }

    public static Float toCelsius(Float f) {
        // Subtracts 32 then scales by 5/9, e.g. 212 gives 100, undoing toFahrenheit.
        return Float.valueOf((f.floatValue() - 32.0f) * 5.0f) / 9.0f;
    }

    // Wet-bulb temperature from air temperature, relative humidity and dew point
    private Float computeWetBulb(Float temp, Float rh, Float dewPoint) {
        Float result = 0.0f;
        float ta;
        float humidity;
        float td;
        // Unit 5 is the one unitName labels "F", so temperatures go to Celsius for the formula and
        // the result goes back at the end; humidity is a percentage and passes unchanged.
        if (this.unit == 5) {
            ta = toCelsius(temp);
            humidity = rh;
            td = toCelsius(dewPoint);
        } else {
            ta = temp;
            humidity = rh;
            td = dewPoint;
        }
        // delta is humidity/100 times 0.611*exp(17.27*ta/(ta+237.3)), scaled by 4098/(237.3+td)^2;
        // every factor but humidity is positive, so delta has humidity's sign.
        float delta = humidity / 100.0f * 0.611f * (float) Math.exp(17.27f * ta / (ta + 237.3f))
                * 4098.0f / (float) Math.pow(237.3f + td, 2.0);
        float denominator = delta + 0.0668745f;
        if (denominator != 0.0f) {
            // A weighted mean of ta and td with weights 0.0668745 and delta, so for non-negative
            // delta the result lies between them; with humidity 0, delta is 0 and the result
            // equals ta. A zero denominator leaves 0.
            result = (ta * 0.0668745f + delta * td) / denominator;
        }
        return this.unit == 5 ? toFahrenheit(result) : result;
    }

    public String formatReading(byte[] data) {

        // Each case reads 4-byte floats little-endian, data[0] being the lowest byte, so bytes 00
        // 00 80 3F give 0x3F800000, that is 1.0f. A precision byte n becomes "%.nf", so n=2 prints
        // 1.0 as "1.00". An array shorter than a case indexes throws
        // ArrayIndexOutOfBoundsException.
        switch (this.mode) {
            case 24:
            case 25:
            case 54:
            case 63:
            case 66:
            case 69:
                // Layout: Ta in bytes 0-3, Ts 4-7, RH 8-11, Td 12-15, and decimal places for Ta,
                // Ts, RH and Td in bytes 16-19, so the array needs at least 20 bytes.
                float ta = Float.intBitsToFloat(((((data[0] & 255) | ((data[1] & 255) << 8)) | ((data[2] & 255) << 16)) | ((data[3] & 255) << 24)));
                float rh = Float.intBitsToFloat(((((data[8] & 255) | ((data[9] & 255) << 8)) | ((data[10] & 255) << 16)) | ((data[11] & 255) << 24)));
                float ts = Float.intBitsToFloat(((((data[4] & 255) | ((data[5] & 255) << 8)) | ((data[6] & 255) << 16)) | ((data[7] & 255) << 24)));
                float td = Float.intBitsToFloat(((((data[12] & 255) | ((data[13] & 255) << 8)) | ((data[14] & 255) << 16)) | ((data[15] & 255) << 24)));
                // Wet bulb is derived from Ta, RH and Td only; Ts takes no part.
                Float tw = computeWetBulb(Float.valueOf(ta), Float.valueOf(rh), Float.valueOf(td));
                // RH gets a literal "%" in place of the unit name, and Tw reuses Ta's precision
                // byte 16.
                return String.format("Ta %." + (data[16] & 255) + "f %s | Ts %." + (data[17] & 255) + "f %s | RH %." + (data[18] & 255) + "f %s | Td %." + (data[19] & 255) + "f %s | Tw %." + (data[16] & 255) + "f %s", new Object[]{Float.valueOf(ta), unitName(this.unit), Float.valueOf(ts), unitName(this.unit), Float.valueOf(rh), "%", Float.valueOf(td), unitName(this.unit), tw, unitName(this.unit)});
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 48:
            case 49:
            case 50:
            case 51:
            case 55:
            case 56:
            case 64:
            case 67:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 76:
                // One value in bytes 0-3, its decimal places in byte 4 and a flag in byte 5 passed
                // through toFlag, so at least 6 bytes; e.g. flag 0, precision 1, value 1.0 and
                // unit 2 give "F 1.0 mm".
                return String.format("%s %." + (data[4] & 255) + "f %s", new Object[]{Character.valueOf(toFlag(data[5] & 255)), Float.valueOf(Float.intBitsToFloat(((((data[0] & 255) | ((data[1] & 255) << 8)) | ((data[2] & 255) << 16)) | ((data[3] & 255) << 24)))), unitName(this.unit)});
            case 45:
            case 46:
            case 47:
                // Three values in bytes 0-11 with decimal places in bytes 12-14; the text ends
                // with a trailing " | ".
                return String.format("Layer1 %." + (data[12] & 255) + "f %s | Layer2 %." + (data[13] & 255) + "f %s | Layer3 %." + (data[14] & 255) + "f %s | ", new Object[]{Float.valueOf(Float.intBitsToFloat(((((data[0] & 255) | ((data[1] & 255) << 8)) | ((data[2] & 255) << 16)) | ((data[3] & 255) << 24)))), unitName(this.unit), Float.valueOf(Float.intBitsToFloat(((((data[4] & 255) | ((data[5] & 255) << 8)) | ((data[6] & 255) << 16)) | ((data[7] & 255) << 24)))), unitName(this.unit), Float.valueOf(Float.intBitsToFloat(((((data[8] & 255) | ((data[9] & 255) << 8)) | ((data[10] & 255) << 16)) | ((data[11] & 255) << 24)))), unitName(this.unit)});
            case 52:
            case 53:
                // Two values in bytes 0-7 share the single precision byte 8.
                return String.format("H %." + (data[8] & 255) + "f %s | HL %." + (data[8] & 255) + "f %s", new Object[]{Float.valueOf(Float.intBitsToFloat(((((data[0] & 255) | ((data[1] & 255) << 8)) | ((data[2] & 255) << 16)) | ((data[3] & 255) << 24)))), unitName(this.unit), Float.valueOf(Float.intBitsToFloat(((((data[4] & 255) | ((data[5] & 255) << 8)) | ((data[6] & 255) << 16)) | ((data[7] & 255) << 24)))), unitName(this.unit)});
            case 58:
            case 59:
                // The second value gets a fixed "s" suffix rather than the unit name; precisions
                // come from bytes 8 and 9.
                return String.format("%." + (data[8] & 255) + "f %s | %." + (data[9] & 255) + "f s", new Object[]{Float.valueOf(Float.intBitsToFloat(((((data[0] & 255) | ((data[1] & 255) << 8)) | ((data[2] & 255) << 16)) | ((data[3] & 255) << 24)))), unitName(this.unit), Float.valueOf(Float.intBitsToFloat(((((data[4] & 255) | ((data[5] & 255) << 8)) | ((data[6] & 255) << 16)) | ((data[7] & 255) << 24))))});
            case 60:
                float value1 = Float.intBitsToFloat(((((data[0] & 255) | ((data[1] & 255) << 8)) | ((data[2] & 255) << 16)) | ((data[3] & 255) << 24)));
                float value2 = Float.intBitsToFloat(((((data[4] & 255) | ((data[5] & 255) << 8)) | ((data[6] & 255) << 16)) | ((data[7] & 255) << 24)));
                int prec1 = data[8] & 255;
                int prec2 = data[9] & 255;
                // A NaN second value means only the first is shown, unlabelled; otherwise both
                // appear, labelled N and Zn.
                if (Float.valueOf(value2).isNaN()) {
                    return String.format("%." + prec1 + "f %s", new Object[]{Float.valueOf(value1), unitName(this.unit)});
                }
                return String.format("N %." + prec1 + "f %s | Zn %." + prec2 + "f %s", new Object[]{Float.valueOf(value1), unitName(this.unit), Float.valueOf(value2), unitName(this.unit)});
            default:
                // Modes without a case, such as 57, 61, 62, 65 and 68, which toString does name,
                // give an empty string.
                return "";
        }
    }

    public GaugeReading(int mode) {
        this.mode = mode;
    }

    public int getPrecision() {
        return this.precision;
    }

    public int getUnit() {
        return this.unit;
    }

    public void setUnit(byte[] buffer) {
        // The byte is signed, so codes 128-255 arrive negative and unitName returns an empty
        // string for them; an empty buffer throws.
        this.unit = buffer[0];
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }


    /**
     * Codes 0 to 35 have names; any other code gives an empty string, which leaves a trailing
     * space in formatReading's text.
     */
    public String unitName(int unitNum) {
        switch (unitNum) {
            case 0:
                return "mils";
            case 1:
                return "microns";
            case 2:
                return "mm";
            case 3:
                return "inch";
            case 4:
                return "C";
            case 5:
                return "F";
            case 6:
                return "%";
            case 7:
                return "/inch^2";
            case 8:
                return "/mm^2";
            case 9:
                return "psi";
            case 10:
                return "MPa";
            case 11:
                return "N/mm^2";
            case 12:
                return "N";
            case 13:
                return "s";
            case 14:
                return "psi/s";
            case 15:
                return "MPa/s";
            case 16:
                return "N/mm^2/s";
            case 17:
                return "N/s";
            case 18:
                return "Shore D";
            case 19:
                return "Shore A";
            case 20:
                return "barcol";
            case 21:
                return "uS/cm";
            case 22:
                return "mg NaCl/m^2";
            case 23:
                return "ug NaCl/cm^2";
            case 24:
                return "mg Cl/m^2";
            case 25:
                return "ug Cl/cm^2";
            case 26:
                return "ml";
            case 27:
                return "1/mm";
            case 28:
                return "1/cm";
            case 29:
                return "1/in";
            case 30:
                return "m/s";
            case 31:
                return "ft/s";
            case 32:
                return "km/hr";
            case 33:
                return "mph";
            case 34:
                return "kn";
            case 35:
                return "ft/min";
            default:
                return "";
        }
    }

    @Override
    public String toString() {
        // Labels are not unique: 14 and 27 both give "FTS", 16 and 28 "FNTS", 25 and 54 "DPM", and
        // 44 and 73 "UTG-M", so a label cannot be mapped back to one mode.
        switch (this.mode) {
            case 1:
                return "F";
            case 2:
                return "N";
            case 3:
                return "FN";
            case 4:
                return "FT";
            case 5:
                return "FS";
            case 6:
                return "NS";
            case 7:
                return "FNS";
            case 8:
                return "F0S";
            case 9:
                return "F45S";
            case 10:
                return "F90S";
            case 11:
                return "N0S";
            case 12:
                return "N45S";
            case 13:
                return "N90S";
            case 14:
                return "FTS";
            case 15:
                return "NTS";
            case 16:
                return "FNTS";
            case 17:
                return "FHS";
            case 18:
                return "NHS";
            case 19:
                return "FRS";
            case 20:
                return "NRS";
            case 21:
                return "FNRS";
            case 22:
                return "SPFS";
            case 23:
                return "NAS";
            case 24:
                return "AH";
            case 25:
                return "DPM";
            case 26:
                return "UTS";
            case 27:
                return "FTS";
            case 28:
                return "FNTS";
            case 29:
                return "UCA";
            case 30:
                return "UCB";
            case 31:
                return "UCC";
            case 32:
                return "UCD";
            case 33:
                return "FKS";
            case 34:
                return "FP";
            case 35:
                return "NP";
            case 36:
                return "FNP";
            case 37:
                return "FW";
            case 38:
                return "NW";
            case 39:
                return "FNW";
            case 40:
                return "NKS";
            case 41:
                return "PC";
            case 42:
                return "SPG";
            case 43:
                return "UTG-C";
            case 44:
                return "UTG-M";
            case 45:
                return "200-B";
            case 46:
                return "200-C";
            case 47:
                return "200-D";
            case 48:
                return "FTHS";
            case 49:
                return "FLS";
            case 50:
                return "FNGS";
            case 51:
                return "FHXS";
            case 52:
                return "RTR-H";
            case 53:
                return "RTR-P";
            case 54:
                return "DPM";
            case 55:
                return "FXS";
            case 56:
                return "SPG-CS";
            case 57:
                return "ATA";
            case 58:
                return "SHD-D";
            case 59:
                return "SHD-A";
            case 60:
                return "FNDS";
            case 61:
                return "SST";
            case 62:
                return "DPM-A";
            case 63:
                return "DPM-D";
            case 64:
                return "SPG-TS";
            case 65:
                return "RTR-3D";
            case 66:
                return "DPM-IR";
            case 67:
                return "IRT";
            case 68:
                return "CMMIS";
            case 69:
                return "DPMR";
            case 70:
                return "BHI";
            case 71:
                return "UTG-P";
            case 72:
                return "SPG-OS";
            case 73:
                return "UTG-M";
            case 74:
                return "UTG-CLF";
            case 76:
                return "UTG-CA";
            // Any mode outside 1-74 and 76, including 0 and 75, is "UNKNOWN".
            default:
                return "UNKNOWN";
        }
    }
}
