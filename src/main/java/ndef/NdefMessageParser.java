/*
 * Turns an Android NdefRecord into display text by branching on its TNF value in parseRecord.
 * Well-known text records go through parseTextPayload. Well-known URI records go through
 * parseUriPayload, which expands the leading identifier code with getUriPrefix. Absolute-URI
 * records read the URI from the type field via parseAbsoluteUri. Empty, unknown, unchanged and
 * unrecognised TNF values yield fixed message strings instead of payload contents.
 */
package ndef;

import rfid.scanner.ScannerHandler;

import android.nfc.NdefRecord;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public abstract class NdefMessageParser {
    // maps a URI identifier code to its prefix
    private static String getUriPrefix(byte code) {
        String prefix;
        if(code == 0) {
            prefix = "";
        }
        else if(code == 1) {
            prefix = "http://www.";
        }
        else if(code == 2) {
            prefix = "https://www.";
        }
        else if(code == 3) {
            prefix = "http://";
        }
        else if(code == 4) {
            prefix = "https://";
        }
        else if(code == 5) {
            prefix = "tel:";
        }
        else if(code == 6) {
            prefix = "mailto:";
        }
        else if(code == 7) {
            prefix = "ftp://anonymous:anonymous@";
        }
        else if(code == 8) {
            prefix = "ftp://ftp.";
        }
        else if(code == 9) {
            prefix = "ftps://";
        }
        else if(code == 10) {
            prefix = "sftp://";
        }
        else if(code == 11) {
            prefix = "smb://";
        }
        else if(code == 12) {
            prefix = "nfs://";
        }
        else if(code == 13) {
            prefix = "ftp://";
        }
        else if(code == 14) {
            prefix = "dav://";
        }
        else if(code == 15) {
            prefix = "news:";
        }
        else if(code == 16) {
            prefix = "telnet://";
        }
        else if(code == 17) {
            prefix = "imap:";
        }
        else if(code == 18) {
            prefix = "rtsp://";
        }
        else if(code == 19) {
            prefix = "urn:";
        }
        else if(code == 20) {
            prefix = "pop:";
        }
        else if(code == 21) {
            prefix = "sip:";
        }
        else if(code == 22) {
            prefix = "sips:";
        }
        else {
            if(code == 23) {
                prefix = "tftp:";
            }
            else if(code == 24) {
                prefix = "btspp://";
            }
            else if(code == 25) {
                prefix = "btl2cap://";
            }
            else if(code == 26) {
                prefix = "btgoep://";
            }
            else if(code == 27) {
                prefix = "tcpobex://";
            }
            else if(code == 28) {
                prefix = "irdaobex://";
            }
            else if(code == 29) {
                prefix = "file://";
            }
            else if(code == 30) {
                prefix = "urn:epc:id:";
            }
            else if(code == 31) {
                prefix = "urn:epc:tag:";
            }
            else if(code == 32) {
                prefix = "urn:epc:pat:";
            }
            else if(code == 33) {
                prefix = "urn:epc:raw:";
            }
            else if(code == 34) {
                prefix = "urn:epc:";
            }
            else if(code == 35) {
                prefix = "urn:nfc:";
            }
            else {
                prefix = null;
            }
        }

        return prefix;
    }

    private static String parseAbsoluteUri(byte[] data) {
        // A null or empty type returns null.
        if(data == null || data.length == 0) {
            return null;
        }

        // For TNF 3 the URI is carried in the record's type field, so the caller passes the type
        // bytes, not the payload.
        return new String(data, Charset.forName("UTF-8"));
    }

    public static String parseRecord(NdefRecord record) {
        if(record == null) {
            return null;
        }

        String result;
        // TNF values follow the NFC Forum numbering: 0 empty, 1 well-known, 2 media type, 3
        // absolute URI, 4 external, 5 unknown, 6 unchanged.
        if(record.getTnf() == 1) {
            if(Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                // A null from the helper is concatenated as the text "null" followed by the
                // newline.
                result = NdefMessageParser.parseTextPayload(record.getPayload()) + "\n";
            }
            else if(Arrays.equals(record.getType(), NdefRecord.RTD_URI)) {
                result = NdefMessageParser.parseUriPayload(record.getPayload()) + "\n";
            }
            else {
                // Other well-known types are decoded with the platform default charset, and their
                // type name and payload length are logged.
                result = (new String(record.getPayload())) + "\n";
                ScannerHandler.log.printf("NDEFMessageParser Found KNOWN DATA: %s, length: %d\n", new String(record.getType()), record.getPayload().length);
            }
        }
        else if(record.getTnf() == 3) {
            result = NdefMessageParser.parseAbsoluteUri(record.getType()) + "\n";
        }
        else if(record.getTnf() == 0) {
            result = "" + "NDEF RECORD : RECORD IS EMPTY\n";
        }
        else if(record.getTnf() == 4) {
            // External and media-type payloads are returned without the trailing newline the other
            // branches add.
            result = "" + new String(record.getPayload(), StandardCharsets.UTF_8);
        }
        else if(record.getTnf() == 2) {
            result = "" + new String(record.getPayload(), StandardCharsets.UTF_8);
        }
        else if(record.getTnf() == 6) {
            result = "" + "NDEF RECORD : UNCHANGED TYPE\n";
        }
        else if(record.getTnf() == 5) {
            result = "" + "NDEF RECORD : UNKNOWN TYPE\n";
        }
        else {
            result = "" + "NDEF RECORD : UNKNOWN TNF DATA\n";
        }

        return result;
    }

    private static String parseTextPayload(byte[] payload) {
        if(payload == null) {
            return null;
        }

        String textString = null;
        try {
            // status byte: bit 7 selects the encoding, bits 0-5 hold the language code length
            byte status = payload[0];
            // Bit 7 set means UTF-16; bit 6 is masked out, so only the low six bits give the
            // language code length.
            String encoding = (status & 128) == 0 ? "UTF-8" : "UTF-16";
            int languageLength = status & 63;
            // With payload 02 'e' 'n' 'H' 'i', the status 0x02 gives UTF-8 and a 2-byte language
            // code "en", so the text is read from index 3 and is "Hi".
            textString = new String(payload, languageLength + 1, payload.length - languageLength - 1, encoding);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return textString;
    }

    private static String parseUriPayload(byte[] payload) {
        if(payload == null || payload.length == 0) {
            return null;
        }

        // The first byte selects the prefix and the rest is UTF-8: code 5 followed by "123" yields
        // "tel:123", while an unlisted code's null prefix becomes the text "null".
        return NdefMessageParser.getUriPrefix(payload[0]) + new String(payload, 1, payload.length - 1, Charset.forName("UTF-8"));
    }
}
