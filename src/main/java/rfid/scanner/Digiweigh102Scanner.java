/*
 * Pulls the weight value out of a DigiWeigh 102 reading and hands it to the base class parser. It
 * finds a fixed header byte sequence and takes the text up to the next carriage return. A pound
 * value is converted to kilograms, and a kilogram suffix is stripped. The bare number plus a
 * carriage return is then written back into the input buffer.
 */
package rfid.scanner;

/**
 * Class for DigiWeigh 102 Scale.
 */
public class Digiweigh102Scanner extends ScannerBase {
    String buffer = "";

    Digiweigh102Scanner(String deviceName, String macAddress, ScannerConfig parameters, int instance) {
        super(deviceName, macAddress, parameters, instance);
        this.setupMode = 11;
        startByte = 0;
        actionByte = 13;
        ScannerHandler.log.print("Digiweigh102 scanner object created\n");
    }

    @Override
    public void startConfig() {
        ScannerHandler.log.print("Digiweigh102.startConfig\n");
        super.startConfig();
        finishConfig();
    }

    @Override
    protected boolean parsePacket(GrowableBuffer pIn) {
        ScannerHandler.log.print("DIgiweigh - parsePacket\n");

        byte[] crByte = {0x0D};
        String crValue = new String(crByte);

        byte[] headerBuf = {0x47, 0x52, 0x4F, 0x53, 0x53};
        String headerValue = new String(headerBuf);

        String dataStr = new String(pIn.toByteArray());
        int headerPos = dataStr.indexOf(headerValue);

        if (headerPos == -1) {
            ScannerHandler.log.print("DIgiweigh - GROSS begin not found\n");
            return false;
        } else {
            // The carriage return is searched from the header position, so one that comes before
            // the header is ignored.
            int crPos = dataStr.indexOf(crValue, headerPos);
            if (crPos == -1) {
                ScannerHandler.log.print("GROSS end not found\n");
                return false;
            } else {
                // The value starts right after the header and stops before the carriage return.
                // Trimming removes padding around the number and unit.
                String valueStr = dataStr.substring(headerPos + headerValue.length(), crPos);
                valueStr = valueStr.trim();
                if (valueStr.endsWith("lb")) {
                    valueStr = valueStr.replace("lb", "");
                    if (!licensed) ScannerHandler.log.printf("pounds detected: %s\n", "Unlicensed SDM.");
                    else ScannerHandler.log.printf("pounds detected: %s\n", valueStr);
                    try {
                        float roundWeight = Float.valueOf(valueStr);
                        // Pounds to kilograms: for example "10.0lb" gives 10.0 * 0.453592 =
                        // 4.53592, which is formatted as "4.54".
                        roundWeight = roundWeight * 0.453592f;
                        valueStr = String.format("%.02f", roundWeight);
                        if (!licensed) ScannerHandler.log.printf("round weight in kg: %s\n", "Unlicensed SDM.");
                        else ScannerHandler.log.printf("round weight in kg: %s\n", valueStr);
                    } catch (NumberFormatException pe) {
                        ScannerHandler.log.printf("float parse exception: %s\n", pe.toString());
                    }

                } else if (valueStr.endsWith("kg")) {
                    valueStr = valueStr.replace("kg", "");
                }
                // The rewritten buffer ends with a carriage return again, as the raw reading did
                // after the value.
                valueStr += "\r";
                pIn.reset();
                pIn.writeBytes(valueStr.getBytes(), 0, valueStr.length());
            }
        }
        return super.parsePacket(pIn);
    }

}
