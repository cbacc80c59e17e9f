/*
 * Wraps an NDEF message in a TLV block: type byte 0x03, a length field, the message bytes, then a
 * 0xFE terminator and a trailing zero byte.
 */
package ndef;

import rfid.scanner.ScannerHandler;

public abstract class NdefMessageCreator {
    public static byte[] createTlvMessage(byte[] data) {
        ScannerHandler.log.print("NDEFMessageTLVCreator createNDEFMessageWithTLVStructure START\n");
        // lengths of 255 and above use the three-byte form
        byte[] lenBytes = data.length < 255 ? new byte[1] : new byte[3];
        if(data.length < 255) {
            lenBytes[0] = ((byte)data.length);
        }
        else {
            lenBytes[0] = -1;
            lenBytes[1] = ((byte)(data.length >> 8 & 255));
            lenBytes[2] = ((byte)(data.length & 255));
        }

        // The 3 extra bytes are the 0x03 type, the 0xFE terminator and the final zero.
        byte[] resultBytes = new byte[lenBytes.length + 3 + data.length];
        resultBytes[0] = 3;
        System.arraycopy(lenBytes, 0, resultBytes, 1, lenBytes.length);
        System.arraycopy(data, 0, resultBytes, 1 + lenBytes.length, data.length);
        resultBytes[1 + lenBytes.length + data.length] = -2;
        resultBytes[2 + lenBytes.length + data.length] = 0;
        ScannerHandler.log.print("NDEFMessageTLVCreator createNDEFMessageWithTLVStructure END\n");
        return resultBytes;
    }
}
