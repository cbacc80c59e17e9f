/*
 * Sets up NDEF and user-data reads and writes for a tag whose block size is inherited. An NDEF
 * write gets a fixed 4-byte header, is passed through formatData, and sizes blockCount to the
 * blocks it needs. supportsNdef then compares writeData with the blocks from writeBlockCount to
 * blockCount. prepareNdefRead and setReadUserDataParameters start reading at block 0 and
 * onNdefReadPrepared at block 4, all stopping at the current blockCount.
 */
package nfc.chip;

import rfid.scanner.GrowableBuffer;
import rfid.scanner.ScannerHandler;

import java.util.Arrays;

public class TagIso15693 extends BasicTag {
    public TagIso15693(ChipHandler host) {
        super(host);
        ScannerHandler.log.print("TagISO15693.created\n");
        this.state = 4;
    }

    /**
     * Returns a new array: the four fixed bytes followed by the whole message. A 20-byte message
     * gives 24 bytes.
     */
    private byte[] addCapabilityContainer(byte[] ndefMessage) {
        byte[] GD_TAG_CAP_C = new byte[]{(byte) 225, (byte) 64, (byte) 14, (byte) 1};
        GrowableBuffer fullNdefData = new GrowableBuffer(0);
        fullNdefData.writeBytes(GD_TAG_CAP_C, 0, GD_TAG_CAP_C.length);
        fullNdefData.writeBytes(ndefMessage, 0, ndefMessage.length);
        return fullNdefData.toByteArray();
    }

    @Override
    public boolean supportsNdef() {
        int dataLenth = this.writeData.length;
        int tagCapacity = (this.blockCount * this.blockSize) - (this.writeBlockCount * this.blockSize);
        if (dataLenth > tagCapacity) {
            int howMuchMore = this.writeData.length - tagCapacity;
            ScannerHandler.log.printf("!!!!TagISO15693.Error. Data to write is bigger than tag capacity !!!!!!! %d\n", howMuchMore);
            host.logMessage("Error. Data to write is bigger than tag capacity of " + howMuchMore + " bytes");
            return false;
        }

        ScannerHandler.log.printf("TagMifare1k.isTagHasEnoughSpaceToWrite Message = %s\n", Arrays.toString(this.writeData));
        return true;
    }

    @Override
    public void writeNdefMessage(int offset, byte[] ndefMessage) {
        ScannerHandler.log.print("TagISO15693.writeNDEFMessage \n");

        if (ndefMessage != null) {
            this.isEmulated = true;
            this.writeBlockCount = 0;
            byte[] ndefCopy = ndefMessage.clone();
            this.dataBytes = ndefCopy;

            writeData = formatData(addCapabilityContainer(ndefMessage));
            int len = (this.writeData.length + this.blockSize) - 1;
            this.blockCount = len / this.blockSize;

            ScannerHandler.log.printf("TagISO15693.writeNDEFMessage m_iBlockNumber = %d\n", this.blockCount);
            ScannerHandler.log.print("TagISO15693.writeNDEFMessage \n");
            ScannerHandler.log.printBytes(writeData);
        } else {
            ScannerHandler.log.print("TagISO15693.writeNDEFMessage ndef msg is NULL!!! \n");
        }
    }

    @Override
    public void prepareNdefRead() {
        this.ndefReadRequested = true;
        this.startBlock = 0;
        this.lastReadBlock = this.blockCount;

        ScannerHandler.log.printf("TagISO15693.setReadNDEFWithoutTagInfoParameters set offset =%d, page numbers =\n", 0, this.blockCount);
    }

    @Override
    public void setReadUserDataParameters(int readOffset) {
        super.setReadUserDataParameters(readOffset);

        this.startBlock = 0;
    }

    @Override
    public void onNdefReadPrepared() {
        this.startBlock = 4;
        this.lastReadBlock = this.blockCount;

        ScannerHandler.log.printf("TagISO15693.setReadUserDataWithoutTagInfoParameters set offset =%d, page numbers =\n", 4, this.blockCount);
    }

    @Override
    public void setWriteUserDataParameters(int writeOffset, String message) {
        ScannerHandler.log.printf("TagISO15693.writeUserData %s\n", message);

        // getBytes uses the platform default charset, so the byte count can differ from the string
        // length.
        byte[] messageBytes = message.getBytes();
        this.writeData = new byte[messageBytes.length];
        System.arraycopy(messageBytes, 0, this.writeData, 0, messageBytes.length);
        this.dataBytes = this.writeData.clone();
        // The block count is the write offset plus the blocks of the unformatted length. The
        // tag's own size is not known here, so the check below finds no message too big.
        this.blockCount = writeOffset + ((this.writeData.length + this.blockSize) - 1) / this.blockSize;

        ScannerHandler.log.printf("TagISO15693.writeUserData m_iBlockNumber = %d\n", this.blockCount);
        this.writeBlockCount = writeOffset;
        this.writeData = formatData(this.writeData);

        ScannerHandler.log.printf("TagISO15693.writeDataAfterGetTagInfo data size is %d\n", this.writeData.length);

        int dataLenth = this.writeData.length;
        // Here capacity equals the block count from the unformatted length times blockSize, since
        // writeBlockCount was just set to writeOffset. A mismatch is only logged and reported to
        // the host; the write state is kept.
        int tagCapacity = (this.blockCount * this.blockSize) - (this.writeBlockCount * this.blockSize);
        if (dataLenth > tagCapacity) {
            int howMuchMore = this.writeData.length - tagCapacity;
            ScannerHandler.log.printf("!!!!TagISO15693.Error. Data to write is bigger than tag capacity !!!!!!! %d\n", howMuchMore);
            host.logMessage("Error. Data to write is bigger than tag capacity of " + howMuchMore + " bytes");
        }
    }
}
