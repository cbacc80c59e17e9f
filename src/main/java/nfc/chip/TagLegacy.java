package nfc.chip;

import rfid.scanner.ScannerHandler;

/**
 * LF card (card type 0x49, HID Prox). It has no NDEF memory; state 6 is the LF/HID Prox card-type
 * code, which the NDEF read and write paths do not accept.
 */
public class TagLegacy extends BasicTag {
    public TagLegacy(ChipHandler host) {
        super(host);
        ScannerHandler.log.print("TagLegacy.created\n");
        this.state = 6;
    }
}
