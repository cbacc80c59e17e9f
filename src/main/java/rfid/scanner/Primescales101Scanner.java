/*
 * Reformats a scale's text reading before passing it to the base parser. parsePacket finds a US,
 * ST or OL marker and the next CR, and splits the text into a prefix of up to seven characters and
 * a trimmed weight. A pound weight is converted to kilograms with two decimals. The prefix is
 * padded with spaces by its length minus the weight's length, and the rebuilt line with CR
 * replaces the buffer contents. Configuration finishes as soon as it starts.
 */
package rfid.scanner;

public class Primescales101Scanner extends ScannerBase {

    String text = "";

    Primescales101Scanner(String serviceUUID, String readCharUUID, ScannerConfig config, int mbNumber) {
        super(serviceUUID, readCharUUID, config, mbNumber);

        this.setupMode  = 12;
        this.startByte = (byte) 0x00;
        this.actionByte = 0x0d; // CR
        ScannerHandler.log.print("Primescales101 scanner object created\n");
    }

    @Override
    public void startConfig() {
        ScannerHandler.log.print("LaserchampScanner.startConfig\n");
        super.startConfig();
        // Configuration is finished right after the base start, with no exchange with the device.
        finishConfig();
    }

    @Override
    protected boolean parsePacket(GrowableBuffer buf) {
        final byte delimiterChar = 0x0d;

        ScannerHandler.log.print("Primescales - parsePacket\n");

        // A reading runs from its two-letter marker up to the first CR after it.
        byte[] delimiter = {delimiterChar}; // CR
        String suffix = new String(delimiter);

        byte[] usBegin = {0x55, 0x53}; // "US"
        byte[] stBegin = {0x53, 0x54}; // "ST"
        byte[] olBegin = {0x4f, 0x4c}; // "OL"

        String preBeginUs = new String(usBegin);
        String preBeginSt = new String(stBegin);
        String preBeginOl = new String(olBegin);

        String weightString;
        String text = new String(buf.toByteArray());

        String prefix; // 7 chars
        String postfix = suffix; // 1 char

        int begin;
        int end;

        // The markers are tried in the order US, ST, OL, each against the whole text, so a US
        // anywhere wins over an earlier ST.
        begin = text.indexOf(preBeginUs);
        if (begin == -1) {
            ScannerHandler.log.print("Primescales - US begin not found\n");
            begin = text.indexOf(preBeginSt);
            if (begin == -1) {
                ScannerHandler.log.print("Primescales - ST begin not found\n");
                begin = text.indexOf(preBeginOl);
                if (begin == -1) {
                    ScannerHandler.log.print("Primescales - OL begin not found\n");
                    return false;
                }
            }
        }
        end = text.indexOf(suffix, begin);

        if (end == -1) {
            ScannerHandler.log.print("primescales end not found\n");
            return false;
        }
        // Takes up to 7 characters from the marker onward, stopping at the CR.
        prefix = text.substring(begin, Math.min(begin + 7, end));

        // The weight is everything between the prefix and the CR, trimmed; e.g. "US,GS,  2.5lb\r"
        // gives prefix "US,GS, " and weight "2.5lb".
        weightString = text.substring(begin + prefix.length(), end).trim();

        // "2.5lb" becomes 2.5 × 0.453592 = 1.134, formatted with the default locale as "1.13kg";
        // if parsing fails, the weight keeps "lb" removed and gets no unit.
        if (weightString.endsWith("lb")) {
            weightString = weightString.replace("lb", "");
            if (!this.licensed) {
                ScannerHandler.log.printf("pounds detected: %s\n", "Unlicensed SDM.");
            } else {
                ScannerHandler.log.printf("pounds detected: %s\n", weightString);
            }
            try {
                Float number;
                number = Float.valueOf(weightString);
                number *= 0.453592F; // convert 1 lbs to kg
                weightString = String.format("%.02fkg", number);
                if (!this.licensed) {
                    ScannerHandler.log.printf("round weight in kg: %s\n", "Unlicensed SDM.");
                } else {
                    ScannerHandler.log.printf("round weight in kg: %s\n", weightString);
                }
            } catch (NumberFormatException e) {
                ScannerHandler.log.printf("float parse exception: %s\n", e.toString());
            }
        }

        int spaceCount;

        // Adding "1.13kg" (6 characters) to a 7-character prefix adds one space; a weight as long
        // as the prefix or longer adds none.
        spaceCount = prefix.length() - weightString.length();
        for (int i = 0; i < spaceCount; i++) {
            prefix = prefix + " ";
        }

        // The rebuilt line replaces the buffer's contents so the base parser sees the converted
        // text.
        String result = prefix + weightString + postfix;
        buf.reset();
        buf.writeBytes(result.getBytes(), 0, result.length());
        return super.parsePacket(buf);
    }
}
