package nfc.chip;

import rfid.scanner.ScannerHandler;

/**
 * Card answering ATQA 0x0044 with SAK 0x00 (the NXP Ultralight / NTAG family): 4-byte pages, with
 * UID, lock bytes and capability container in pages 0-3 and the NDEF TLV from page 4. State 3 is
 * the Ultralight card-type code, for which NDEF read and write are allowed.
 */
public class TagDesfireStd extends BasicTag {
    TagDesfireStd(ChipHandler host) {
        super(host);
        ScannerHandler.log.print("TagDesfireStd.created\n");
        this.state = 3;
        this.blockSize = 4;
        this.startBlock = 4;
    }

    @Override
    public void writeNdefMessage(int offset, byte[] ndefMessage) {
        ScannerHandler.log.print("TagDesfireStd.writeNDEFMessage\n");

        if (ndefMessage != null) {
            this.hasNdefWrite = true;
            this.dataBytes = ndefMessage.clone();
            // The NDEF TLV always starts at page 4.
            this.writeBlockCount = 4;
            this.writeData = formatData(ndefMessage);
            ScannerHandler.log.printBytes(writeData);
        } else {
            ScannerHandler.log.print("TagDesfireStd.writeNDEFMessage ndef msg is NULL!!! \n");
        }
    }
}
