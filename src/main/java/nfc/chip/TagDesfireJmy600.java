/*
 * Rebuilds the inherited dataBuffer in place during a read. Once the buffer holds at least as many
 * bytes as its leading two-byte size says, the trailing zero bytes are cut, the first byte is
 * dropped, and the rest is wrapped between a leading 3 and a closing 254. parseTagInfoBytes is
 * static and separate: it splits a 15-byte reply into the static fields of the two nested holder
 * classes, which every caller shares.
 */
package nfc.chip;

import rfid.scanner.GrowableBuffer;
import rfid.scanner.ScannerHandler;

import java.util.Arrays;

public class TagDesfireJmy600 extends BasicTag{
    TagDesfireJmy600(ChipHandler host) {
        super(host);
        this.state = 7;
        this.blockSize = 8;
        this.startBlock = 1;
        this.writeBlockCount = 1;
    }

    /**
     * Runs last on the read path, after stripFirstByte. Both branches write 3, then the message,
     * then 254. The long branch adds one extra byte (-1 passed to writeByte) after the 3. In the
     * short branch, the byte right after 3 is whatever stripFirstByte left at the front, which is
     * the low byte of the two-byte size that isNdefDataFull read.
     */
    private void appendTvlStructure() {
        ScannerHandler.log.print("TagDESFireJMY600.appendTVLStrucure\n");

        byte[] ndefMessageBytes = this.dataBuffer.toByteArray();
        ScannerHandler.log.printBytes(ndefMessageBytes);
        GrowableBuffer fullNdefData;
        if (ndefMessageBytes.length >= 255) {
            ScannerHandler.log.print("TagDESFireJMY600.appendTVLStrucure length >= 255\n");
            fullNdefData = new GrowableBuffer(0);
            fullNdefData.writeByte(3);
            fullNdefData.writeByte(-1);
            fullNdefData.writeBytes(ndefMessageBytes, 0, ndefMessageBytes.length);
            fullNdefData.writeByte(254);
        } else {
            ScannerHandler.log.print("TagDESFireJMY600.appendTVLStrucure < 255\n");
            fullNdefData = new GrowableBuffer(0);
            fullNdefData.writeByte(3);
            fullNdefData.writeBytes(ndefMessageBytes, 0, ndefMessageBytes.length);
            fullNdefData.writeByte(254);
        }

        this.dataBuffer = fullNdefData;
        ScannerHandler.log.printBytes(dataBuffer.toByteArray());
    }

    /**
     * Any length other than 15 returns without touching the shared fields, so they keep the last
     * accepted reply. Bytes 9–10 and 11–12 of the input become blockA and blockB, and flagByte is
     * the last input byte.
     */
    public static void parseTagInfoBytes(byte[] allData) {
        if (allData.length != 15) return;
        ParsedTagInfo.versionBytes = Arrays.copyOfRange(allData, 0, 2);
        ParsedTagInfo.optionByte = allData[2];
        ParsedTagInfo.reservedBytes = Arrays.copyOfRange(allData, 3, 5);
        ParsedTagInfo.lengthBytes = Arrays.copyOfRange(allData, 5, 7);
        ParsedTagInfo.payload = Arrays.copyOfRange(allData, 7, 15);
        ParsedLayout.blockA = Arrays.copyOfRange(ParsedTagInfo.payload, 2, 4);
        ParsedLayout.blockB = Arrays.copyOfRange(ParsedTagInfo.payload, 4, 6);
        ParsedLayout.flagByte = ParsedTagInfo.payload[7];
    }

    /**
     * Scans back from the end for the first zero that has a non-zero byte before it, which is
     * where the trailing run of zeros starts, and keeps only the bytes before it. For example, [5,
     * 7, 0, 0] stops at index 2 and leaves [5, 7]. If the last byte is non-zero, or every byte is
     * zero, the buffer stays as it is. The buffer must not be empty.
     */
    private void removeNullFromEnd() {
        ScannerHandler.log.print("TagDESFireJMY600.removeNullFromEnd\n");
        byte[] data = this.dataBuffer.toByteArray();
        if(data[data.length - 1] == 0){
            int lastNull;
            int i = data.length - 1;
            while (true) {
                if (i < 0) {
                    lastNull = -1;
                    break;
                } else if (data[i] == 0 && i - 1 >= 0 && data[i - 1] != 0) {
                    ScannerHandler.log.print("TagDESFireJMY600.removeNullFromEnd not null value from the end\n");
                    lastNull = i;
                    break;
                } else {
                    i--;
                }
            }

            if (lastNull != -1) {
                byte[] newData = Arrays.copyOfRange(data, 0, lastNull);
                this.dataBuffer = new GrowableBuffer(0);
                this.dataBuffer.writeBytes(newData, 0, newData.length);
                ScannerHandler.log.printBytes(dataBuffer.toByteArray());
            }
        }
    }

    @Override
    public boolean requiresAuthentication() {
        return false;
    }

    @Override
    public boolean isNdefDataFull(byte[] data) {
        int offset = 0;
        int ndefSize = ((data[offset] & 0xFF) << Byte.SIZE) | (data[offset + 1] & 0xFF);

        if (data.length >= ndefSize) {
            ScannerHandler.log.printf("TagDESFireJMY600 isNDEFDataFull NDEF msg size OK %d\n", ndefSize);
            return true;
        }

        return false;
    }

    @Override
    public void setWriteUserDataParameters(int writeOffset, String message) {
        ScannerHandler.log.print("TagDesfire.writeUserData\n");
    }

    public void stripFirstByte(){
        GrowableBuffer ndefmessage = new GrowableBuffer(0);

        ndefmessage.writeBytes(dataBuffer.toByteArray(),1, dataBuffer.toByteArray().length - 1);

        dataBuffer = ndefmessage;
    }

    @Override
    public void appendData(int offset, byte[] data) {
        ScannerHandler.log.print("TagDESFireJMY600.appendUserData\n");
        ScannerHandler.log.printBytes(data);
        byte[] buffer = data.clone();
        this.dataBuffer.writeBytes(buffer, 0, buffer.length);
        ScannerHandler.log.printBytes(this.dataBuffer.toByteArray());

        if(host.getBlockLimit() != 0){
            if(this.ndefReadRequested && isNdefDataFull(dataBuffer.toByteArray())){
                removeNullFromEnd();
                stripFirstByte();
                appendTvlStructure();
                resetBlockNumber();
            }
        }
    }

    @Override
    public int getNextUserMemoryBlock(int currentBlock) {
        if (this.blockCount < 0) {
            return this.blockCount;
        }
        return currentBlock + blockSize;
    }

    @Override
    public int getBlocksPerSector() {
        return 4;
    }

    abstract static class ParsedLayout {
        public static byte[] blockA;
        static byte[] blockB;
        static byte flagByte;

        ParsedLayout() {
        }
    }

    abstract static class ParsedTagInfo {
        static byte[] versionBytes;
        static byte optionByte;
        static byte[] reservedBytes;
        static byte[] lengthBytes;
        static byte[] payload;

        ParsedTagInfo() {
        }
    }
}
