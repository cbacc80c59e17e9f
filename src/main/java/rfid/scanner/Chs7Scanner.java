/*
 * Adapts the shared scanner base to a reader whose replies arrive in frames. parsePacket finds a
 * fixed three-byte start marker and reads the frame length from the byte just before it. It copies
 * the payload into outputBuffer and lastPacket, and puts any bytes after the frame back into
 * inputBuffer for the next parse. Configuration runs the base steps and then finishes at once,
 * without sending any device command.
 */
package rfid.scanner;

import java.nio.charset.StandardCharsets;

public class Chs7Scanner extends ScannerBase {

    String scanBuffer = "";

    Chs7Scanner(String readerName, String address, ScannerConfig settings, int setup_mode) {
        super(readerName, address, settings, setup_mode);
        // The subclass's fixed setup mode replaces whatever the base constructor stored from
        // setup_mode.
        this.setupMode = 15;
        startByte = 0;
        actionByte = 0x0D;
        ScannerHandler.log.print("CHS7 scanner object  created\n");
    }

    @Override
    public void startConfig() {
        ScannerHandler.log.print("CHS7Scanner.startConfig\n");
        super.startConfig();
        finishConfig();
    }

    @Override
    protected boolean parsePacket(GrowableBuffer buffer) {
        boolean bFound = false;
        byte[] packetStart = new byte[]{-13, 0, 0};
        // Decoding both the marker and the buffer as ISO-8859-1 maps each byte to exactly one
        // char, so the string index found below equals the byte offset in packetData.
        String s = new String(packetStart, StandardCharsets.ISO_8859_1);
        byte[] packetData = buffer.toByteArray();
        String buffStr = new String(packetData, StandardCharsets.ISO_8859_1);

        int index = buffStr.indexOf(s);
        // the length byte precedes the packet start marker
        if (index > 0) {
            // A marker at index 0 has no length byte in front of it, so it is left unparsed.
            int packetLen = buffer.byteAt(index - 1);
            ScannerHandler.log.printf("CHS7 packet length: %d\n", packetLen);
            // The frame spans packetLen + 2 bytes from the length byte, and the payload is
            // packetLen - 5 bytes starting one byte past the marker. Example: marker at 3 and
            // packetLen 9 give payload bytes 7 to 10, and the frame ends before 13, so the buffer
            // needs 13 bytes.
            if (packetLen >= 5 && buffer.size() >= index - 1 + packetLen + 2
                    && index + 4 + packetLen - 5 <= buffStr.length()) {
                byte[] packet = new byte[packetLen - 5];
                System.arraycopy(packetData, index + 4, packet, 0, packetLen - 5);
                lastPacket = new String(packet);
                outputBuffer.reset();
                outputBuffer.writeBytes(packet, 0, packet.length);
                // inputBuffer is refilled from packetData, the copy taken on entry, so only the
                // bytes after the consumed frame remain.
                inputBuffer.reset();
               
                if (packetData.length > (index - 1 + packetLen + 2)) {
                    inputBuffer.writeBytes(packetData, index - 1 + packetLen + 2, packetData.length - (index - 1 + packetLen + 2));
                }

                bFound = true;
            }
        }
        return bFound;
    }

    @Override
    protected boolean processCommandResponse(GrowableBuffer buffer) {

        boolean res = super.processCommandResponse(buffer);
        ScannerHandler.log.print("CHS7Scanner.processCommandResponse\n");
        return res;
    }

}
