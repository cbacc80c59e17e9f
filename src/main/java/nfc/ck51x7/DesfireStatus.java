/*
 * Turns a one-byte status code into a readable message: getMessage switches on the code and
 * returns the matching entry of MESSAGES, whose hex comments give the code each entry belongs to.
 */
package nfc.ck51x7;

public abstract class DesfireStatus {

    /**
     * getMessage reads these entries by fixed index, so inserting or reordering an entry shifts
     * every later mapping; a new code belongs at the end, with a matching case.
     */
    public static final String[] MESSAGES = {
            "Successful operation", // 00h
            "No changes done to backup files, CommitTransaction / AbortTransaction not necessary", // 0Ch
            "Insufficient NV-Memory to complete command", // 0Eh
            "Command code not supported ", // 1Ch
            "CRC or MAC does not matchdata Padding bytes not valid", // 1Eh
            "Invalid key number specified", // 40h
            "Length of command string invalid", // 7Eh
            "Current configuration / status does not allow the requested command", // 9Dh
            "Value of the parameter(s) invalid", // 9Eh
            "Requested AID not present on PICC", // A0h
            "Unrecoverable error within application, application will be disabled", // A1h
            "Current authentication status does not allow the requested command", // AEh
            "Additional data frame is expected to be sent", // AFh
            "Attempt to read/write data from/to beyond the files’/record’s limits Attempt to exceed the limits of value file", // BEh
            "Unrecoverable error within PICC, PICC will be disabled", // C1h
            "Previous Command was not fully completed Not all Frames were requested or provided by the PCD", // CAh
            "PICC was disabled by an unrecoverable error", // CDh
            "Number of Applications limited to 28, no additional CreatApplication possible", // CEh
            "Creation of file/application failed because file/application with same number already exists", // DEh
            "Could not complete NV-write operation due to loss of power, internal backup/rollback mechanism active", // EEh
            "Specified file number does not exist", // F0h
            "Unrecoverable error within file, file will be disabled" // F1h
    };

    /**
     * The argument is compared as an int, so a status taken from a signed byte must be masked
     * first: (byte) 0xAF widens to -81 and falls to the default, while (0xAF & 0xff) is 175 and
     * returns the additional-frame message. Codes with no case, such as 0x01, give an empty string
     * rather than null, so callers can concatenate the result without a null check.
     */
    public static final String getMessage(int status) {
        switch (status) {
            case 0x00:
                return MESSAGES[0];
            case 0x0c:
                return MESSAGES[1];
            case 0x0e:
                return MESSAGES[2];
            case 0x1c:
                return MESSAGES[3];
            case 0x1e:
                return MESSAGES[4];
            case 0x40:
                return MESSAGES[5];
            case 0x7e:
                return MESSAGES[6];
            case 0x9d:
                return MESSAGES[7];
            case 0x9e:
                return MESSAGES[8];
            case 0xa0:
                return MESSAGES[9];
            case 0xa1:
                return MESSAGES[10];
            case 0xae:
                return MESSAGES[11];
            case 0xaf:
                return MESSAGES[12];
            case 0xbe:
                return MESSAGES[13];
            case 0xc1:
                return MESSAGES[14];
            case 0xca:
                return MESSAGES[15];
            case 0xcd:
                return MESSAGES[16];
            case 0xce:
                return MESSAGES[17];
            case 0xde:
                return MESSAGES[18];
            case 0xee:
                return MESSAGES[19];
            case 0xf0:
                return MESSAGES[20];
            case 0xf1:
                return MESSAGES[21];
            // The empty string marks an unknown code; isEmpty() tells it apart from a known
            // status.
            default:
                return "";
        }
    }
}
