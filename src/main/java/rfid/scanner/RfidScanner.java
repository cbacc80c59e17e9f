/*
 * Holds the per-field output settings shared by RFID readers and the static helpers that turn tag
 * data, read as hex text, into the form each field is posted in. Setters store a format string per
 * field and derive its enable flag from that string. The formatting helpers take a hex string and
 * may reverse its byte order and trim it to a bit count. They then pick a decoder by data-mode
 * string from ScannerConstants: hex to ASCII, whole-value decimal, pair-by-pair decimal,
 * 4-character block reversal, or marker stripping. Device messages go out through sendMessage of
 * the base type.
 */
package rfid.scanner;

import android.nfc.NdefMessage;

import java.math.BigInteger;

/**
 * Base for RFID readers: per-field posting formats with matching enable flags, plus static hex
 * conversion helpers. Each posting setter derives its flag from the format. A format equal to
 * ScannerConstants.dataModes[0] switches that field off; anything else switches it on.
 */
public abstract class RfidScanner extends ScannerBase {
    protected String pcPostingFormat;
    protected String epcPostingFormat;
    protected String tidPostingFormat;
    protected String utidPostingFormat;
    protected String userDataPostingFormat;
    protected String crcPostingFormat;

    protected String writeIdFormat;
    /**
     * Holds the separator chosen by setDelimiter: a space, comma, dot, empty string, or the text
     * of ScannerConstants.separatorModes[4] itself.
     */
    protected String delimiter;

    protected boolean epcPostingEnabled;
    protected boolean pcPostingEnabled;
    protected boolean crcPostingEnabled;
    protected boolean tidPostingEnabled;
    protected boolean utidPostingEnabled;
    protected boolean userDataPostingEnabled;
    /**
     * Unlike the flags above, idPostingEnabled and dataPostingEnabled have no setter in this class
     * and start false from the constructor.
     */
    protected boolean idPostingEnabled;
    protected boolean dataPostingEnabled;
    /**
     * Read-mode and RSSI flags start false and change through setConstantRead and setRssiPost in
     * this class.
     */
    protected boolean constantRead = false;
    protected boolean rssiPost = false;

    /**
     * User data size is in bytes, 64 by default; setUserDataSize also accepts a K suffix meaning
     * 1024.
     */
    protected int userDataSize;
    protected int userDataOffset;


    /**
     * Defaults post the EPC in dataModes[1] and leave PC and CRC off with dataModes[0].
     */
    RfidScanner(String name, String address, ScannerConfig callback, int scannerType) {
        super(name, address, callback, scannerType);

        pcPostingFormat = ScannerConstants.dataModes[0];
        epcPostingFormat = ScannerConstants.dataModes[1];
        // TID, UTID and user-data formats start empty, and their flags are set false directly
        // below instead of being derived from the format as the setters do.
        tidPostingFormat = "";
        utidPostingFormat = "";
        userDataPostingFormat = "";
        crcPostingFormat = ScannerConstants.dataModes[0];

        writeIdFormat = "";
        delimiter = "";

        epcPostingEnabled = true;
        pcPostingEnabled = false;
        crcPostingEnabled = false;
        tidPostingEnabled = false;
        utidPostingEnabled = false;
        userDataPostingEnabled = false;
        idPostingEnabled = false;
        dataPostingEnabled = false;

        userDataSize = 64;
        userDataOffset = 0;
    }



    /**
     * Convert byte array to an upper-case hex string.
     *
     * @param bytes source bytes
     * @param intNbBytes number of bytes to convert, or -1 for all of them
     * @return hex string
     */
    
    protected static String bytesToHex(byte[] bytes, int intNbBytes) {
        String str = new String("");
        int nbBytes = bytes.length;
        // Any count other than -1 is used as given, so it must not exceed bytes.length or indexing
        // throws.
        if (intNbBytes != -1) {
            nbBytes = intNbBytes;
        }

        for (int i = 0; i < nbBytes; i++) {
            // Each byte becomes two upper-case digits, with negative bytes shown as their unsigned
            // value, so {0x0A, (byte)0xFF} gives "0AFF".
            str += String.format("%02X", bytes[i]);
        }
        return str;
    }

    /**
     * Convert hex string to byte array; an odd-length string gets a leading zero.
     *
     * @param ep_tid_csn hex string
     * @return byte array
     */
    
    public static byte[] hexToBytes(String ep_tid_csn) {
        // The output buffer starts at one byte and grows as pairs decode.
        GrowableBuffer prefix = new GrowableBuffer(1);
        // Padding keeps pairs aligned: "ABC" becomes "0ABC" and decodes to {0x0A, 0xBC}.
        if (ep_tid_csn.length() % 2 == 1) {
            ep_tid_csn = "0" + ep_tid_csn;
        }
        byte[] ep_tid_csn_bytes = filterPrintableBytes(ep_tid_csn.getBytes());

        int i = 0;
        while (i < ep_tid_csn_bytes.length - 1) {
            String str = ep_tid_csn.substring(i, i + 2);
            try {
                // A pair that is not valid hex is logged and skipped, so the result gets shorter
                // rather than the call failing.
                int byte_val = Integer.decode("0x" + str);
                prefix.writeByte(byte_val);
            } catch (NumberFormatException nfe) {
                ScannerHandler.log.printf("can't convert block to int: %s\n", str);
            }
            i += 2;
        }
        return prefix.toByteArray();
    }

    
    /**
     * Same encoding as bytesToHex over the whole array, except that null yields an empty string
     * instead of throwing.
     */
    public static String bytesToHexString(byte[] bytes) {
        String str = new String("");

        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++) {
                str += String.format("%02X", bytes[i]);
            }
        }

        return str;
    }

    /**
     * Keeps every byte that is not an ISO control character, plus newline and carriage return, in
     * their original order. The first pass counts the kept bytes so the result array is sized
     * exactly, and the second pass copies them.
     */
    protected static byte[] filterPrintableBytes(byte[] byte_array) {
        int printable_count = 0;
        for (int i = 0; i < byte_array.length; i++) {
            if (Character.isLetterOrDigit(byte_array[i]) ||
                    !Character.isISOControl(byte_array[i]) ||
                    byte_array[i] == '\n' || byte_array[i] == '\r') {
                printable_count++;
            }
        }
        byte[] print_byte_array = new byte[printable_count];
        int j = 0;
        for (int i = 0; i < byte_array.length; i++) {
            if (Character.isLetterOrDigit(byte_array[i]) ||
                    !Character.isISOControl(byte_array[i]) ||
                    byte_array[i] == '\n' || byte_array[i] == '\r') {
                print_byte_array[j] = byte_array[i];
                j++;
            }
        }
        return print_byte_array;
    }

    /**
     * Classifies a reply by its first two bytes, the unsigned RSSI byte and the length of
     * defEPCID. It returns 1 for 00 04 with RSSI 0x08 and a 4-byte ID, 2 for 00 44 with RSSI 0x00
     * and a 7-byte ID, 3 for 03 44 with RSSI 0x20 and a 7-byte ID, and 0 otherwise. A null
     * defEPCID yields 0, and b must hold at least two bytes.
     */
    public static final int detectPacketType(byte[] b, byte rssi, byte[] extra, byte[] defEPCID) {
        if (b[0] == 0 && b[1] == 4 && (rssi & 0xFF) == 0x08 && defEPCID != null && defEPCID.length == 4) {
            return 1;
        }

        if (b[0] == 0 && b[1] == 0x44 && (rssi & 0xFF) == 0x00 && defEPCID != null && defEPCID.length == 7)
            return 2;
        if (b[0] == 0x03 && b[1] == 0x44 && (rssi & 0xFF) == 0x20 && defEPCID != null && defEPCID.length == 7)
            return 3;

        return 0;
    }

    // convert HEX in string to byte sequence
    public static byte[] hexStringToBytes(String s) {
        // Expects an even-length string of hex digits. Pairs are read at i and i+1, so an odd
        // length makes the last charAt(i+1) throw. For example, "1F0A" gives {0x1F, 0x0A}.
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < s.length(); i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    // convert HEX string to ASCII, stopping at the first zero byte after some text
    public static String hexToAscii(String hexStr) {
        ScannerHandler.log.print("try to convert HEX to ASCII\n");
        String result = new String("");
        // Null or one-character input returns an empty string.
        if (hexStr != null) {
            if (hexStr.length() > 1) {
                int index = 0;
                int val = 0;
                byte[] first_block = hexStr.getBytes();
                // skip a leading DEL character
                if ((short) first_block[index] == (short) 127) {
                    index = 1;
                }
                // An odd trailing character is ignored because the loop needs a full pair.
                while (index < first_block.length - 1) {
                    String str = hexStr.substring(index, index + 2);
                    try {
                        val = Integer.decode("0x" + str);
                    } catch (NumberFormatException nfe) {
                        ScannerHandler.log.print("hexToAscii.NumberFormatException\n");
                        // Unparseable pairs count as zero, so they are skipped before any text
                        // appears and end the result once text exists.
                        val = 0;
                    }
                    // Example: "00414200" skips the leading 00, appends 'A' and 'B', then returns
                    // "AB" at the next 00.
                    if (val != 0){
                        result += String.format("%c", val);
                    } else if (result.length() > 0) {
                        return result;
                    }
                    index += 2;
                }
            }
        }
        return result;
    }


    // convert HEX to DEC
    public static String hexToDecimal(String hex) {
        ScannerHandler.log.printf("hexToBigDec: \"%s\"\n", hex);
        BigInteger bi_hex;
        try {
            // Only a value ending in CRLF has its CRLFs removed before parsing, so "1F\r\n" gives
            // "31". Any other value is parsed as it is.
            if (hex.endsWith("\r\n")) {
                bi_hex = new BigInteger(hex.replace("\r\n", ""),16);
                ScannerHandler.log.printf("hexToBigDec result: \"%s\"\n", bi_hex.toString());
                return bi_hex.toString();
            } else {
                bi_hex = new BigInteger(hex,16);
                ScannerHandler.log.printf("hexToBigDec result: \"%s\"\n", bi_hex.toString());
                return bi_hex.toString();
            }
        } catch (NumberFormatException e) {
            ScannerHandler.log.printf("unable to convert hex to DEC: %s\n", e.toString());
            return "";
        }
    }

    // convert HEX string to decimal string
    protected static String hexToDecimalString(String hex) {
        // Writes each hex pair as its decimal value with no separator, so "0A1F" gives "1031". An
        // odd trailing character is ignored.
        String result = new String("");
        int val = 0;
        byte[] first_block = hex.getBytes();
        String valHex;
        int index = 0;
        while (index < first_block.length - 1) {
            valHex = hex.substring(index, index + 2);
            try {
                int byte_val = Integer.decode("0x" + valHex);
                val = byte_val;
                result += String.format("%d",val);
            } catch (NumberFormatException e) {
                // A bad pair clears everything decoded so far, but later pairs are still appended.
                result = "";
            }
            index += 2;
        }

        return result;
    }

    // convert HEX to decimal bytewise
    private static String hexToDecimalBytewise(String hex) {
        String result = new String("");
        int val = 0;
        byte[] first_block = hex.getBytes();
        String valHex;
        int index = 0;
        while (index < first_block.length - 1) {
            valHex = hex.substring(index, index + 2);
            try {
                int byte_val = Integer.decode("0x" + valHex);
                val = byte_val;
                result += String.format("%d",val);
            } catch (NumberFormatException e) {
                result = "";
            }
            index += 2;
        }

        return result;
    }


    // reverse the characters of each 4-character block
    public static String genProb1Decode(String hex) {
        String output = "";
        // Null or one-character input returns an empty string.
        if (hex != null) {
            if (hex.length() > 1) {
                int readIndex = 0;
                try {
                    // Each pass cuts five characters, reverses only the first four and then steps
                    // by four, so a block is reversed in this loop only while a fifth character
                    // follows it. When fewer than five characters remain, substring throws and the
                    // catch reverses whatever is left. Example: "ABCDEFGH" gives "DCBA", then
                    // "HGFE" from the catch, so "DCBAHGFE".
                    while (readIndex < hex.length()) {
                        String block = hex.substring(readIndex, readIndex + 5);
                        for (int i = 0; i < 4; i++) {
                            output += block.charAt(3-i);
                        }
                        readIndex += 4;
                    }
                } catch (IndexOutOfBoundsException e) {
                    if (readIndex < hex.length()) {
                        //Last block is partial, but whatever it is, reverse it
                        String block = hex.substring(readIndex);
                        for (int i = 0; i < block.length(); i++) {
                            output += block.charAt((block.length()-1) - i);
                        }
                    }
                }
            }
        }
        return output;
    }

    // convert UID to text using RFID Journal 2013
    public static String hexToRfidJournal2013(String hex) {
        ScannerHandler.log.print("hexToRFIDJournal2013\n");
        ScannerHandler.log.printf("data in Scanfob hex: %s\n", hex);
        String result = new String("");
        int val = 0;
        // Null or one-character input skips decoding and returns an empty string.
        if (hex != null && hex.length() > 1) {
            byte[] first_block = hex.getBytes();
            int index = 0;
            while (index < first_block.length - 1) {
                String str = hex.substring(index, index + 2);
                try {
                    val = Integer.decode("0x" + str);
                } catch (NumberFormatException nfe) {
                    ScannerHandler.log.printf("Integer.decode NumberFormatException %s\n", nfe.getMessage());
                    index += 2;
                    continue;
                }
                ScannerHandler.log.printf("decoded value: %d\n", val);
                // Bytes 0x02, 0x1A and 0x00 are dropped and 0x14 is written as a comma; every
                // other value is appended as a character. Example: "02414214421A" gives "AB,B".
                if (val == 2) {
                    ScannerHandler.log.print("start marker found\n");
                } else if (val == 26){
                    ScannerHandler.log.print("end marker found\n");
                } else if (val == 0){
                    ScannerHandler.log.print("null found, don't place it\n");
                } else {
                    if (val == 0x14){
                        ScannerHandler.log.print("separator found\n");
                        val = 0x2C;
                    }
                    result += String.format("%c",val);
                }
                index += 2;
            }
        }
        ScannerHandler.log.printf("data in ascii after decoding: %s\n", result);
        return result;
    }

    /**
     * When the length is even and the NFC format is nfcFormats[1], the byte pairs are reversed, so
     * "A1B2C3" becomes "C3B2A1"; an odd length keeps its order. Mode dataModes[1] keeps hex, [2]
     * decodes ASCII, [4] gives pair-by-pair decimal, and [5] decodes ASCII and then reverses
     * 4-character blocks. Mode [6] strips markers, and any other mode, [0] and [3] included, turns
     * the whole value into one decimal number.
     */
    public static String formatEpcTidData(String data, String dataMode, String nfcDataFormat){
        if ((data.length()%2) == 0 && nfcDataFormat.contentEquals(ScannerConstants.nfcFormats[1])){
            ScannerHandler.log.print("change byte order to little endian\n");
            String newData = "";
            int position = data.length();
            while (position > 0) {
                newData += data.substring(position - 2, position);
                position -= 2;
            }
            ScannerHandler.log.printf("formatEPC_TID_CSNData with bit count change byte order to little endian result = %s\n", newData);
            data = newData;
        }

        // This branch is empty on purpose: dataModes[1] posts the hex, reordered or not,
        // unchanged.
        if (dataMode.contentEquals(ScannerConstants.dataModes[1])) {
        }
        else if (dataMode.contentEquals(ScannerConstants.dataModes[2])) {   //HEX to ASCII
            String ascii_tid = hexToAscii(data);
            data = new String(ascii_tid);
        }
        else {
            if (dataMode.contentEquals(ScannerConstants.dataModes[4])) { // decimal bytewise
                ScannerHandler.log.print("try to convert ASCII to DEC BYTEWISE\n");
                String ascii_tid = hexToDecimalBytewise(data);
                data = new String(ascii_tid);
            } else {

                if (dataMode.contentEquals(ScannerConstants.dataModes[5])) { //gen probe 1 decoding of ID
                    ScannerHandler.log.print("try to convert gen-prob1\n");
                    String ascii_tid = genProb1Decode(hexToAscii(data));
                    data = new String(ascii_tid);
                } else if (dataMode.contentEquals(ScannerConstants.dataModes[6])){  //RFID Journal 2013
                    ScannerHandler.log.print("try to convert RFID Journal 2013\n");
                    String ascii_tid = hexToRfidJournal2013(data);
                    data = new String(ascii_tid);
                }else { //HEX to DEC
                    ScannerHandler.log.print("try to convert ASCII to DEC\n");
                    data = hexToDecimal(data);
                }
            }
        }
        return data;
    }

    /**
     * Uses the same reorder and mode dispatch as formatEpcTidData, with an optional bit trim
     * between them when id_bit_count is positive.
     */
    public static String formatEpcTidDataWithBitCount(String data, String dataMode, String nfcDataFormat, int id_bit_count, boolean inverted){

        ScannerHandler.log.print("formatEPC_TID_CSNData with id_bit_count\n");
        if ((data.length()%2) == 0 && nfcDataFormat.contentEquals(ScannerConstants.nfcFormats[1])){
            ScannerHandler.log.print("change byte order to little endian\n");
            String newData = "";
            int position = data.length();
            while (position > 0) {
                newData += data.substring(position - 2, position);
                position -= 2;
            }
            ScannerHandler.log.printf("change byte order to little endian rsult = %s\n", newData);
            data = newData;
        }
        if (id_bit_count > 0){
            // toString(2) drops leading zeros, so bits are counted from the first 1 bit and not
            // from the hex length. Non-hex data throws an uncaught NumberFormatException here.
            BigInteger big_int = new BigInteger(data,16);
            String bit_string = big_int.toString(2); // to bit string
            int bit_string_start_index = bit_string.length()-id_bit_count;

            // Example with "00F3" (binary 11110011) and 4 bits: inverted keeps "1111", giving "f";
            // otherwise "0011" is kept, giving "3". Trimmed results are lower-case hex with no
            // leading zeros.
            if (inverted) { //keep leading bits
                if (id_bit_count <= bit_string.length()){
                    data = new BigInteger(bit_string.substring(0, id_bit_count), 2).toString(16);
                    ScannerHandler.log.printf("formatEPC_TID_CSNData1 with id_bit_count res =%s\n",data);
                }
                else {
                    ScannerHandler.log.print("formatEPC_TID_CSNData1 with id_bit_count wrong params\n");
                }
            } else { // keep trailing bits
                // The trailing trim runs only when the binary form is longer than id_bit_count;
                // otherwise the data is left as it was.
                if (bit_string_start_index > 0){
                    data = new BigInteger(bit_string.substring(bit_string_start_index, bit_string.length()), 2).toString(16);
                    ScannerHandler.log.printf("formatEPC_TID_CSNData with id_bit_count res =%s\n",data);
                }
                else {
                    ScannerHandler.log.print("formatEPC_TID_CSNData with id_bit_count wrong params\n");
                }
            }
        }


        if (dataMode.contentEquals(ScannerConstants.dataModes[1])) {
        }
        else if (dataMode.contentEquals(ScannerConstants.dataModes[2])) {   //HEX to ASCII
            data = new String(hexToAscii(data));
            ScannerHandler.log.printf("formatEPC_TID_CSNData with id_bit_count res ASCII=%s\n",data);
        }
        else {
            if (dataMode.contentEquals(ScannerConstants.dataModes[4])) { // decimal bytewise
                ScannerHandler.log.print("try to convert ASCII to DEC BYTEWISE\n");
                data = new String(hexToDecimalBytewise(data));
            } else {
                if (dataMode.contentEquals(ScannerConstants.dataModes[5])){  //gen probe 1 decoding of ID
                    ScannerHandler.log.print("try to convert gen-prob1\n");
                    data = new String(genProb1Decode(hexToAscii(data)));
                }else  if (dataMode.contentEquals(ScannerConstants.dataModes[6])){  //RFID Journal 2013
                    ScannerHandler.log.print("try to convert RFID Journal 2013\n");
                    data = new String(hexToRfidJournal2013(data));
                } else { //HEX to DEC
                    ScannerHandler.log.print("try to convert ASCII to DEC\n");
                    data = hexToDecimal(data);
                    ScannerHandler.log.printf("formatEPC_TID_CSNData with id_bit_count res dec=%s\n",data);
                }
            }
        }
        return data;
    }

    /**
     * Decodes user-memory hex by the NDEF mode list: ndefModes[1] keeps hex, [2] decodes ASCII,
     * and [6] strips markers. Every other mode becomes one decimal number through hexToDecimal.
     */
    protected static String convertUserData(String data, String dataMode){
        ScannerHandler.log.printf("selected converter: %s\n", dataMode);
        if (dataMode.contentEquals(ScannerConstants.ndefModes[1])) {
            ScannerHandler.log.print("newPACS received HEX values\n");
        }
        else if (dataMode.contentEquals(ScannerConstants.ndefModes[2])) {   //HEX to ASCII
            ScannerHandler.log.print("try to convert ASCII\n");
            String ascii_tid = hexToAscii(data);
            data = new String(ascii_tid);
        } else if (dataMode.contentEquals(ScannerConstants.ndefModes[6])){  //RFID Journal 2013
            ScannerHandler.log.print("try to convert RFID Journal 2013\n");
            String rfid_journal_decode = hexToRfidJournal2013(data);
            data = new String(rfid_journal_decode);

        } else { //HEX to DEC
            ScannerHandler.log.print("try to convert ASCII to DEC\n");
            data = hexToDecimal(data);
        }

        return data;
    }



    public static String formatByteCount(int bytes) {
        // Switches to kbytes at 8192 and rounds down: 8191 gives "8191 bytes" and 10000 gives "9
        // kbytes".
        if (bytes < 8192) {
            return bytes + " bytes";
        }
        return bytes / 1024 + " kbytes";
    }

    public void sendReset() {
        sendMessage(158, -1, null);
    }

    /**
     * Converts the hex PACS string to bytes and passes them, with the ISO bits, to
     * getNdefMessageFromUserData. A null result is also reported through sendMessage code 123 with
     * a text, while a NumberFormatException returns null without that report.
     */
    protected NdefMessage getNdefMessage(String newPACS, int ISO_bits){
        ScannerHandler.log.printf("try to get NDEF Message [scanner type: %d]\n", ISO_bits);
        try {
            byte[] ndef_message_bytes = hexStringToBytes(newPACS);
            NdefMessage ndefMessage = getNdefMessageFromUserData(ndef_message_bytes, ISO_bits);
            if (ndefMessage != null) {
                ScannerHandler.log.print("### found NDEF message  newPACS it ###\n");
                return ndefMessage;
            }else{
                ScannerHandler.log.print("###  NDEF message NOT found ###\n");
                sendMessage(123, -1, "NDEF message NOT found");
                return null;
            }
        } catch (NumberFormatException nfe) {
            ScannerHandler.log.printf("formatUserData NumberFormatException %s\n", nfe.toString());
        }
        return null;
    }

        // - - -  setters
    public void setConstantRead(boolean value) {
        // This only records the flag; Scanfob2DiScanner overrides it to send read-mode commands as
        // well.
        constantRead = value;
        ScannerHandler.log.printf("RfidScanner.setConstantRead: %s\n", value ? "true" : "false");
    }

    public void setDelimiter(String value) {
        ScannerHandler.log.printf("RfidScanner.setDelimiter: %s\n", value);
        // Names match without regard to case. Each check runs on its own, and a name that matches
        // none of them leaves the current delimiter unchanged.
        if (value.equalsIgnoreCase("space")) {
            delimiter = " ";
        }
        if (value.equalsIgnoreCase("comma")) {
            delimiter = ",";
        }
        if (value.equalsIgnoreCase("dot")) {
            delimiter = ".";
        }
        if (value.equalsIgnoreCase("off")) {
            delimiter = "";
        }
        // The fifth separator mode is stored as its own text, so that constant is both the name
        // and the delimiter.
        if (value.equalsIgnoreCase(ScannerConstants.separatorModes[4])) {
            delimiter = ScannerConstants.separatorModes[4];
        }
    }

    public void setEpcPostingFormat(String value) {
        ScannerHandler.log.printf("RfidScanner.setEpcPostingFormat: %s\n", value);
        epcPostingFormat = value;
        // Any value other than dataModes[0], including an unknown one, turns EPC posting on.
        epcPostingEnabled = !value.contentEquals(ScannerConstants.dataModes[0]);
    }

    /**
     * Beep and vibrate settings are accepted and ignored in this class.
     */
    public void setBeepVolume(int value) {}

    public void setBeepDuration(int value) {}

    public void setRssiPost(boolean value) {
        rssiPost = value;
        ScannerHandler.log.printf("RfidScanner.setRSSIpost: %s\n", value ? "true" : "false");
    }

    public void setVibrateDuration(int value) {}

    public void setTidPostingFormat(String value) {
        ScannerHandler.log.printf("RfidScanner.setTidPostingFormat: %s\n", value);
        tidPostingFormat = value;
        tidPostingEnabled = !value.contentEquals(ScannerConstants.dataModes[0]);
    }

    public void setUtidPostingFormat(String value) {
        ScannerHandler.log.printf("RfidScanner.setUTidUPostingFormat: %s\n", value);
        utidPostingFormat = value;
        utidPostingEnabled = !value.contentEquals(ScannerConstants.dataModes[0]);
    }

    public void setUserDataPostingFormat(String value) {
        ScannerHandler.log.printf("RfidScanner.setUserDataPostingFormat: %s\n", value);
        userDataPostingFormat = value;
        userDataPostingEnabled = !value.contentEquals(ScannerConstants.dataModes[0]);
    }

    /**
     * Takes a plain byte count, or a count with K or k meaning 1024: "2K" stores 2048 and "64"
     * stores 64. Non-numeric input, a bare "K" included, is swallowed and the previous size stays.
     */
    void setUserDataSize(String value) {
        ScannerHandler.log.printf("RfidScanner.setUserDataSize: %s\n", value);
        int unit = 1;
        if (value.endsWith("K") || value.endsWith("k")) {
            unit = 1024;
            value = value.substring(0, value.length() - 1);
        }
        try {
            // The multiplication is not checked: "2097152K" is 2^31 bytes and wraps to
            // -2147483648.
            userDataSize = Integer.parseInt(value) * unit;
            ScannerHandler.log.printf("user data size in bytes: %d\n", userDataSize);
        } catch (NumberFormatException e) {
        }
    }
  
    public void setWriteIdFormat(String value){
        ScannerHandler.log.printf("RfidScanner.setWriteIDFormat: %s\n", value);
        writeIdFormat = value;
    }

    public void setCrcPostingFormat(String value) {
        ScannerHandler.log.printf("RfidScanner.setcrcPostingFormat: %s\n", value);
        crcPostingFormat = value;
        crcPostingEnabled = !value.contentEquals(ScannerConstants.dataModes[0]);
    }

    public void setPcPostingFormat(String value) {
        ScannerHandler.log.printf("RfidScanner.setpcPostingFormat: %s\n", value);
        pcPostingFormat = value;
        pcPostingEnabled = !value.contentEquals(ScannerConstants.dataModes[0]);
    }

    public void readBlock(String accessPwd, byte[] blockIndexes, int memoryBank) {
        // default implementation does nothing
    }

    public void writeBlock(String accessPwd, byte[] blockIndexes, int memoryBank) {
        // default implementation does nothing
    }    
}
