/*
 * Pulls the NDEF message bytes out of a tag memory dump laid out as TLV blocks. extractNdefMessage
 * first asks findStartByteIndex for the first 0x03 that opens an NDEF TLV and drops everything
 * before it. It then walks the remaining blocks, reading each type byte and a one- or three-byte
 * length. It keeps the value of each NDEF TLV and stops at the 0xFE terminator.
 */
package ndef;

import rfid.scanner.ScannerHandler;

public abstract class NdefTlvParser {
    /**
     * Returns the index of the first 0x03 that starts an NDEF TLV, or -1 when no such byte exists.
     * A 0x03 right after 0x01 or 0x02 is the length of a lock-control or memory-control TLV, whose
     * three value bytes are skipped, unless that 0x01 or 0x02 ends a capability container (E1 or
     * E2 four bytes back).
     */
    static int findStartByteIndex(byte[] buffer) {
        int startByteIndex = -1;
        for(int i = 0; i < buffer.length; ++i) {
            if(buffer[i] == 3 && i > 0 && (buffer[i - 1] == 1 || buffer[i - 1] == 2)
                    && !(i >= 4 && (buffer[i - 4] == (byte) 0xE1 || buffer[i - 4] == (byte) 0xE2))) {
                // Together with the loop increment this moves on to i + 4: in 01 03 A0 10 44 03,
                // the 03 at index 1 is skipped and the scan resumes at index 5, which is returned.
                i += 3;
            }
            else if(buffer[i] == 3) {
                ScannerHandler.log.printf("NDEFMessageTVLParser foundStartByteIndex %d\n", i);
                startByteIndex = i;
            }

            if(startByteIndex != -1) {
                break;
            }
        }

        return startByteIndex;
    }

    public static byte[] extractNdefMessage(byte[] buffer) {
        ScannerHandler.log.print("NDEFMessageTVLParser getNDEFMessageFromTLVStructure START\n");
        int startByteIndex = NdefTlvParser.findStartByteIndex(buffer);
        if(startByteIndex != -1) {
            // When no start byte is found, the whole buffer is walked from index 0.
            byte[] extractedBuffer = new byte[buffer.length - startByteIndex];
            System.arraycopy(buffer, startByteIndex, extractedBuffer, 0, extractedBuffer.length);
            buffer = extractedBuffer;
        }
        if(buffer == null) {
            return null;
        }

        ScannerHandler.log.print("NDEFMessageTVLParser getNDEFMessageFromTLVStructure START ndefMessageWithTLV \n");
        byte[] data = (byte[])buffer.clone();
        byte[] ndefBytes = null;
        int i = 0;
        // walk the TLV blocks: 0x03 holds an NDEF message, 0xFE terminates
        while(true) {
            // Stops once at most two bytes remain from i, too few for a type, a length and a value
            // byte.
            if(i >= data.length - 2) {
                break;
            }

            byte type = data[i];
            int len = data[i + 1] & 255;
            int offset = i + 1 + 1;
            if(len == 255) {
                ScannerHandler.log.print("NDEFMessageTVLParser getNDEFMessageFromTLVStructure len == 255\n");
                // Both bytes of the three-byte length form must be present before they are read.
                if(offset + 1 >= data.length) {
                    ScannerHandler.log.printf("NDEF data not full. need %d bytes but have only %d\n", offset + 2, data.length);
                    return null;
                }
                // The two bytes after 0xFF form a big-endian length: FF 01 2C means 300, and the
                // value starts after them.
                len = (data[offset] & 255) << 8;
                offset++;
                len |= data[offset] & 255;
                offset++;
                i = offset;
                // From here i points at the first value byte and offset holds the value length.
                offset = len;
            }
            else {
                i = offset;
                offset = len;
            }

            // For 03 05 D1 01 01 54 02 FE, the value D1 01 01 54 02 is copied and i reaches 7,
            // which ends the loop before the FE is read.
            if(type == 3) {
                ScannerHandler.log.print("NDEFMessageTVLParser getNDEFMessageFromTLVStructure found [03] byte!\n");
                // len is reused as the end index of the value; an end beyond the data means the
                // message was only partly read.
                len = i + offset;
                if(len > data.length) {
                    ScannerHandler.log.printf("NDEF data not full. need %d bytes but have only %d\n", len, data.length);
                    return null;
                }

                ScannerHandler.log.print("Full NDEF received\n");
                ndefBytes = new byte[offset];
                System.arraycopy(data, i, ndefBytes, 0, offset);
                // The walk continues past the value, so a later NDEF TLV would replace these
                // bytes.
                i += offset;
            }
            else if(type == -2) {
                ScannerHandler.log.print("NDEFMessageTVLParser getNDEFMessageFromTLVStructure found [FE] byte!\n");
                break;
            }
            else {
                // Any other TLV type is skipped by its length.
                i += offset;
            }
        }

        ScannerHandler.log.print("NDEFMessageTVLParser getNDEFMessageFromTLVStructure END\n");
        return ndefBytes;
    }
}
