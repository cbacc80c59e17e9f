/*
 * Builds Android NdefRecord objects from raw bytes for a chosen RecordType. createRecord logs the
 * request and hands off to one private builder per type. Text records are built by hand: a status
 * byte, a language code and UTF-8 text, in the layout NdefMessageParser's text branch reads back.
 * The other kinds use NdefRecord factory methods or its constructor.
 */
package ndef;

import rfid.scanner.ScannerHandler;

import android.content.Context;
import android.nfc.NdefRecord;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public abstract class NdefRecordCreator {
    public enum RecordType {
        External,
        ApplicationRecord,
        MimeRecord,
        TextRecord,
        UriRecord,
        EmptyRecord;
    }

    private static NdefRecord createApplicationRecord(byte[] data) {
        // The payload bytes are taken as the package name, decoded with the platform default
        // charset.
        return NdefRecord.createApplicationRecord(new String(data));
    }

    private static NdefRecord createExternalRecord(Context context, byte[] data) {
        // The external type's domain is the calling app's package name and its type is the fixed
        // string "externalType".
        return NdefRecord.createExternal(context.getPackageName(), "externalType", data);
    }

    private static NdefRecord createMimeRecord(byte[] data, String mimeType) {
        return NdefRecord.createMime(mimeType, data);
    }

    public static NdefRecord createRecord(Context context, RecordType recordType, byte[] payload, String mimeType) throws Exception {
        ScannerHandler.log.printf("NDEFRecordCreator createNDEFRecord record type = %s\n", recordType);
        NdefRecord ndefRecord;
        switch(recordType) {
            case UriRecord: {
                ScannerHandler.log.print("NDEFRecordCreator createNDEFRecord UriRecord\n");
                ndefRecord = NdefRecordCreator.createUriRecord(payload);
                break;
            }
            case MimeRecord: {
                ScannerHandler.log.print("NDEFRecordCreator createNDEFRecord MimeRecord\n");
                ndefRecord = NdefRecordCreator.createMimeRecord(payload, mimeType);
                break;
            }
            case TextRecord: {
                ScannerHandler.log.print("NDEFRecordCreator createNDEFRecord TextRecord\n");
                // Text records are always written in UTF-8 with the language of Locale.US, which
                // is "en".
                ndefRecord = NdefRecordCreator.createTextRecord(new String(payload, StandardCharsets.UTF_8), Locale.US, true);
                break;
            }
            case External: {
                ScannerHandler.log.print("NDEFRecordCreator createNDEFRecord External\n");
                ndefRecord = NdefRecordCreator.createExternalRecord(context, payload);
                break;
            }
            case ApplicationRecord: {
                ScannerHandler.log.print("NDEFRecordCreator createNDEFRecord ApplicationRecord\n");
                ndefRecord = NdefRecordCreator.createApplicationRecord(payload);
                break;
            }
            case EmptyRecord: {
                ScannerHandler.log.print("NDEFRecordCreator createNDEFRecord EmptyRecord\n");
                // TNF 0 is the empty record, built here with no type, id or payload.
                ndefRecord = new NdefRecord(((short)0), null, null, null);
                break;
            }
            default: {
                ScannerHandler.log.print("NDEFRecordCreator createNDEFRecord default\n");
                // Every current RecordType constant has its own case, so this branch is reached
                // only by a constant without one.
                throw new Exception("Creating NDEF Records fails : Not supported NDEF type");
            }
        }

        return ndefRecord;
    }

    private static NdefRecord createTextRecord(String payload, Locale locale, boolean encodeInUtf8) {
        byte[] langBytes = locale.getLanguage().getBytes(Charset.forName("US-ASCII"));
        byte[] textBytes = payload.getBytes(Charset.forName(encodeInUtf8 ? "UTF-8" : "UTF-16"));
        int utfBit = encodeInUtf8 ? 0 : 128;
        // The status is the UTF-16 flag (0 or 128) plus the language length: "en" in UTF-8 gives 0
        // + 2 = 0x02.
        char status = ((char)(utfBit + langBytes.length));
        byte[] data = new byte[1 + langBytes.length + textBytes.length];
        data[0] = ((byte)status);
        System.arraycopy(langBytes, 0, data, 1, langBytes.length);
        System.arraycopy(textBytes, 0, data, langBytes.length + 1, textBytes.length);
        // TNF 1 with the text record type and an empty id; the payload is the status byte, the
        // language bytes, then the text bytes.
        return new NdefRecord(((short)1), NdefRecord.RTD_TEXT, new byte[0], data);
    }

    private static NdefRecord createUriRecord(byte[] data) {
        // The bytes are decoded with the platform default charset before NdefRecord.createUri
        // parses the string.
        return NdefRecord.createUri(new String(data));
    }
}
