/*
 * Holds the fixed option lists that settings and scanner classes look up by index, so each entry's
 * position is part of its meaning. For example, IdChampDX1Scanner tests separatorModes[4] and maps
 * tagTypeNames onto its tag types by index. The class is abstract and has only static members, so
 * it is used without instances.
 */
package rfid.scanner;

public abstract class ScannerConstants {

    /**
     * final fixes only the array references; the elements of these arrays can still be assigned.
     */
    public static final String[] dataFormats = new String[]{"HEX", "ASCII", "DEC", "HEX-BINARY"};
    public static final String[] dataModes = new String[]{"OFF", "HEX", "ASCII", "DEC", "DEC BYTEWISE", "Gen-Probe1", "RFID Journal 2013", "PAC DEC"};

    public static final String[] nfcFormats = {"Scanfob\u00AE NFC format", "Little-endian format"};
    public static final String[] ndefModes = {"OFF", "HEX", "ASCII", "DEC", "NDEF", "Gen-Probe1", "RFID Journal 2013"};

    /**
     * readerModels and readerCodes both hold 22 entries, and each code sits at the same index as
     * the display name it matches.
     */
    public static final String[] readerModels = {"Scanfob\u00ae NFC-BB2-LE",
            "Scanfob\u00ae Ultra-BB2-LE",
            "Scanfob\u00ae Ultra-RE40e",
            "idChamp\u00ae RS3-LE",
            "BlueSnap caBLE DB9",
            "Scanfob\u00ae 2006-LE",
            "idChamp\u00ae EUA",
            "idChamp\u00ae RS4-LE",
            "idChamp\u00ae 1862",
            "Leica DISTO",
            "BlueSnap GPS",
            "idChamp\u00ae NF2",
            "idChamp\u00ae DX1",
            "idChamp\u00ae Ultra-RSA",
            "BlueSnap BLE RTS",
            "iTag",
            "idChamp\u00ae EUB4",
            "idChamp\u00ae NF4",
            "EziWeight Scales",
            "SDS",
            "WiEx",
            "Scanfob\u00ae PX-20"
           
    };

    public static final String[] readerCodes = {"SNF", "SUH", "SU2", "RS3", "DB9", "Scanfob", "EUA", "RS4", "idChamp-1862",
            "DISTO", "GPS", "NF2", "DX1", "RSA", "RTS", "ITAG", "EUB4", "NF4", "S3", "bLED", "WiEx", "PX20", 
            };

    public static final String[] idTypes = new String[]{"EPC", "TID"};
    public static final String[] separators = new String[]{"OFF", "space", "comma", "dot"};
    /**
     * The same as separators, plus index 4, the mode in which each user-data page is posted on its
     * own.
     */
    public static final String[] separatorModes = new String[]{"OFF", "space", "comma", "dot", "separate post"};
    public static final String[] memorySizes = new String[]{"64", "112", "128", "256", "512", "1K", "2K", "4K", "8K"};
    public static final String[] cardNumberFormats = {"CSN",
            "Corporate 1000 - 35-bit Card Number",
            "Corporate 1000 - 48-bit Card Number",
            "H10301 26-bit",
            "HID 37-bit",
            "HID 40-bit",
            "HID iClass CSN",
            "HID 37-bit/40-bit/iClass CSN"};

    
    public static final String[] isoStandards = {"ISO 15693",
            "ISO 14443-A",};
    
  
            
	
  public static final String[] tagStandards = {"ISO14443A", "ISO14443B",  "ISO15693", " I.CODE 1"};
    
    public static final String[] mifareTypes = {"Undefined",
            "Mifare Classic",
            "Mifare Ultralight",};



    public static final String[] lengthUnits = { "Meters", "Feet", "Inch" };
    public static final String[] fractions= { "1/2", "1/4", "1/8" };
    /**
     * The order matches TagType codes 0 to 4, and tagTypeFor depends on it.
     */
    public static final String[] tagTypeNames = new String[]{"EM4100", "T55xx", "FDX-B/HDX", "TIRIS 64 bit / Multi-page", "EM4205/EM4305"};
    
    /**
     * Repeats tagTypeNames entries 2 and 3 exactly, so these strings compare equal to them.
     */
    public static final String[] hdxTagTypes = new String[]{"FDX-B/HDX", "TIRIS 64 bit / Multi-page"};
}
