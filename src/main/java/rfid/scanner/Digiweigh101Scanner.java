/*
 * Cuts a raw DigiWeigh 101 reading down to the span between a fixed header byte sequence and a
 * fixed footer byte sequence. It writes that span back into the same input buffer and hands it to
 * the base class parser. Configuration sends no device commands: startConfig finishes as soon as
 * the base setup returns.
 */
package rfid.scanner;

/**
 * Class for DigiWeigh 101 Scale.
 */
public class Digiweigh101Scanner extends ScannerBase {
    String buffer = "";

    Digiweigh101Scanner(String deviceName, String macAddress, ScannerConfig parameters, int instance) {
        super(deviceName, macAddress, parameters, instance);
        this.setupMode = 10;
        startByte = 0;
        actionByte = 13;
        ScannerHandler.log.print("Digiweigh101 scanner object created\n");
    }

    @Override
    public void startConfig() {
        ScannerHandler.log.print("Digiweigh101.startConfig\n");
        super.startConfig();
        finishConfig();
    }

    @Override
    protected boolean parsePacket(GrowableBuffer pIn) {
        // The footer is searched only from the header position onward, so a footer that comes
        // before the header is not matched. With no header, the search starts at index 0.
        byte[] footer = {0x0A, 0x54, 0x41, 0x52, 0x45, 0x0D, 0x0A, 0x4E, 0x45, 0x54, 0x0D, 0x0A, 0x0A, 0x0A};
        String footerValue = new String(footer);
        byte[] header = {0x47, 0x52, 0x4F, 0x53, 0x53};
        String headerValue = new String(header);
        String dataStr = new String(pIn.toByteArray());
        int headerPos = dataStr.indexOf(headerValue);
        int footerPos = dataStr.indexOf(footerValue, Math.max(headerPos, 0));
        if (footerPos == -1) {
            ScannerHandler.log.print("DIgiweigh - junk not found\n");
            return false;
        } else if (headerPos == -1) {
            ScannerHandler.log.print("DIgiweigh - begin not found\n");
            return false;
        } else {
            // Keeps the header but drops the footer and everything after it. The buffer is cleared
            // and refilled so the base parser sees only this span.
            dataStr = dataStr.substring(headerPos, footerPos);
            pIn.reset();
            pIn.writeBytes(dataStr.getBytes(), 0, dataStr.length());
            ScannerHandler.log.print("DIgiweigh - found junk, removed\n");
        }
        return super.parsePacket(pIn);
    }
}
