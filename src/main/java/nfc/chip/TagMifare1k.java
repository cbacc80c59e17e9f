/*
 * Handles a tag of 64 blocks of 16 bytes in 16 sectors of four, where the fourth block of each
 * sector is a trailer. Each write or user-data read first stores its parameters and requests a
 * tag-info read of blocks 1 to 3. parseDataBlocks takes that 48-byte reply, records whether the
 * MAD flag is set and assigns sector keys. onCardReady chooses the start block and turns writeData
 * into either formatted data or a full sector layout. appendData collects read blocks per sector,
 * getBufferData joins them, and getNextBlock picks each next block.
 */
package nfc.chip;

import rfid.scanner.GrowableBuffer;
import rfid.scanner.ScannerHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TagMifare1k extends BasicTag {

    /**
     * 48 bytes is three 16-byte data blocks, the message bytes each sector carries before its
     * trailer. The field is public, static and not final, so a change affects every instance and
     * buildSectorData.
     */
    public static int sectorDataSize = 48;
    /**
     * Set only by parseDataBlocks and cleared by each write or user-data read setup. It selects
     * onCardReady's path and whether reads drop earlier sector data.
     */
    boolean isMad1;
    /**
     * Holds one FrameQueue per sector, with the data blocks as frames and the trailer as payload.
     */
    List sectors;

    public TagMifare1k(ChipHandler host) {
        super(host);

        this.state = 1;
        this.blockSize = 16;
        this.blockCount = 64;
        this.startBlock = 1;
        this.writeBlockCount = 1;

        this.sectors = new ArrayList();
        host.clearAuthState();
    }

    // Sector 0 holds the MAD; each further sector gets up to 48 bytes of NDEF data and a trailer block.
    private byte[] buildSectorData(byte[] rawMessageData) {
        GrowableBuffer outputData = new GrowableBuffer(0);

        GrowableBuffer ndefData = new GrowableBuffer(0);
        ndefData.writeBytes(rawMessageData, 0, rawMessageData.length);

        // The output is 48 bytes for sector 0 (blocks 1–3) plus 64 bytes for each of sectors 1–15,
        // 1008 bytes in all. That equals supportsNdef's limit when writeBlockCount is 1. Only 15 ×
        // 48 = 720 message bytes fit; anything beyond that is appended after the layout, so
        // supportsNdef refuses the write.
        for (int sectorIndex = 0; sectorIndex < 16; sectorIndex++) {
            // For example, a 100-byte message puts bytes 0–47 in sector 1, 48–95 in sector 2, and
            // the last 4 plus 44 zero bytes in sector 3, leaving sectors 4–15 empty.
            if (sectorIndex == 0) {
                appendMad1SectorOData(outputData);
            } else if (ndefData.size() == 0 || ndefData.size() >= sectorDataSize) {
                if (ndefData.size() == 0 || ndefData.size() < sectorDataSize) {
                    appendEmptyNdefSectorData(outputData);
                } else {
                    outputData.writeBytes(ndefData.toByteArray(), 0, sectorDataSize);

                    GrowableBuffer remainingData = new GrowableBuffer(0);
                    remainingData.writeBytes(ndefData.toByteArray(), sectorDataSize, ndefData.size() - sectorDataSize);

                    appendTrailerBlockForNfcSector(outputData);
                    ndefData = remainingData;
                }
            } else {
                updateNdefDataWithTrailingBytes(ndefData);
                outputData.writeBytes(ndefData.toByteArray(), 0, ndefData.size());
                appendTrailerBlockForNfcSector(outputData);
                ndefData.reset();
            }
        }
        outputData.writeBytes(ndefData.toByteArray(), 0, ndefData.size());
        return outputData.toByteArray();
    }

    private void appendEmptyNdefSectorData(GrowableBuffer buffer) {
        ScannerHandler.log.print("TagMifare1k.appendEmptyNDEFSectorData\n");
        byte[] block1 = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
        buffer.writeBytes(block1, 0, block1.length);
        byte[] block2 = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
        buffer.writeBytes(block2, 0, block2.length);
        byte[] block3 = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
        buffer.writeBytes(block3, 0, block3.length);
        appendTrailerBlockForNfcSector(buffer);
    }

    /**
     * Three fixed 16-byte blocks, 48 bytes, with no trailer added, the same length parseDataBlocks
     * accepts.
     */
    private void appendMad1SectorOData(GrowableBuffer buffer) {
        ScannerHandler.log.print("TagMifare1k.appendMAD1SectorOData\n");
        byte[] block1 = new byte[]{(byte) 20, (byte) 1, (byte) 3, (byte) 225, (byte) 3, (byte) 225, (byte) 3, (byte) 225, (byte) 3, (byte) 225, (byte) 3, (byte) 225, (byte) 3, (byte) 225, (byte) 3, (byte) 225};
        buffer.writeBytes(block1, 0, block1.length);
        byte[] block2 = new byte[]{(byte) 3, (byte) 225, (byte) 3, (byte) 225, (byte) 3, (byte) 225, (byte) 3, (byte) 225, (byte) 3, (byte) 225, (byte) 3, (byte) 225, (byte) 3, (byte) 225, (byte) 3, (byte) 225};
        buffer.writeBytes(block2, 0, block2.length);
        byte[] block3 = new byte[]{(byte) 160, (byte) 161, (byte) 162, (byte) 163, (byte) 164, (byte) 165, (byte) 255, (byte) 7, (byte) 128, (byte) 193, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255};
        buffer.writeBytes(block3, 0, block3.length);
    }

    private void appendTrailerBlockForNfcSector(GrowableBuffer buffer) {
        ScannerHandler.log.print("TagMifare1k.appendTrailerBlockForNFCSector\n");
        byte[] trailerBlock = new byte[]{(byte) 211, (byte) 247, (byte) 211, (byte) 247, (byte) 211, (byte) 247, (byte) 255, (byte) 7, (byte) 128, (byte) 64, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255};
        buffer.writeBytes(trailerBlock, 0, trailerBlock.length);
    }

    /**
     * Pads with zeros up to the next multiple of 48: 4 bytes gain 44, and 100 bytes gain 44 to
     * reach 144. An empty buffer or an exact multiple is left alone.
     */
    private void updateNdefDataWithTrailingBytes(GrowableBuffer ndefData) {
        ScannerHandler.log.print("TagMifare1k.updateNDEFDataWithTrailingBytes\n");
        if (ndefData.size() % 48 != 0) {
            int bytesToAdd = 48 - (ndefData.size() % 48);
            for (int i = 0; i < bytesToAdd; i++) {
                ndefData.writeByte(0);
            }
            ScannerHandler.log.printf("updateNDEFDataWithTrailingBytes Added %d zero bytes to end of ndef data\n", bytesToAdd);
        }
    }

    @Override
    public boolean supportsNdef() {
        int dataLenth = this.writeData.length;
        int tagCapacity = (this.blockCount * this.blockSize) - (this.writeBlockCount * this.blockSize);
        if (dataLenth > tagCapacity) {
            int howMuchMore = this.writeData.length - tagCapacity;
            ScannerHandler.log.printf("!!!!TagMifare1k. isTagHasEnoughSpaceToWriteError. Data to write is bigger than tag capacity !!!!!!!%d\n", howMuchMore);
            host.logMessage("Error. Data to write is bigger than tag capacity of " + howMuchMore + " bytes");
            return false;
        }

        ScannerHandler.log.printf("TagMifare1k.isTagHasEnoughSpaceToWrite Message = %s\n", Arrays.toString(this.writeData));
        return true;
    }

    @Override
    public void parseDataBlocks(byte[] data) {
        ScannerHandler.log.print("TagMifare1k.parseTagDataInfoBlocks\n");
        ScannerHandler.log.printBytes(data);

        host.clearAuthState();

        if (data.length == 48) {
            ScannerHandler.log.print("TagMifare1k.parseTagDataInfoBlocks length correct\n");
            this.isMad1 = new Mad1Sector(data.clone()).isMad1();
            ScannerHandler.log.printf("TagMifare1k.parseTagDataInfoBlocks isMAD1 found %b\n", this.isMad1);

            if (this.isMad1) {
                ScannerHandler.log.print("TagMifare1k.parseTagDataInfoBlocks as sector -key map\n");
                for (int i = 0; i < 16; i++) {
                    if (i == 0) {
                        host.assignKeyToSector(i, Arrays.asList(BasicTag.ALL_KEYS).indexOf(BasicTag.SECOND_KEY));
                    } else {
                        host.assignKeyToSector(i, Arrays.asList(BasicTag.ALL_KEYS).indexOf(BasicTag.THIRD_KEY));
                    }
                }
            }
            this.readComplete = true;
        } else {
            this.readComplete = false;
            ScannerHandler.log.print("TagMifare1k parseTagDataInfoBlocks MAD1 sector not received so we don't know info about tag and can't write\n");
        }
    }

    @Override
    public void writeNdefMessage(int offset, byte[] ndefMessage) {
        ScannerHandler.log.print("TagMifare1k.setNDEFToWriteParameters\n");
        ScannerHandler.log.printf("TagMifare1k.setNDEFToWriteParameters offset =%d \n", offset);
        ScannerHandler.log.printBytes(ndefMessage);

        this.hasNdefWrite = true;
        this.writeData = ndefMessage;
        this.dataBytes = ndefMessage.clone();

        this.writeBlockCount = offset;
        this.blockCount = 64;
        this.isMad1 = false;
        this.isEmulated = false;

        setReadTagInfoParameters(1, 3);
    }

    @Override
    public void prepareNdefRead() {
        if (this.isMad1) {
            clearBuffer();
        }
        this.ndefReadRequested = true;
        this.startBlock = 4;
        this.lastReadBlock = this.blockCount;
        ScannerHandler.log.printf("TagMifareUltralight.setReadNDEFWithoutTagInfoParameters set offset =%d, page numbers =\n", 4, this.blockCount);
    }

    @Override
    public void setReadUserDataParameters(int readOffset) {
        // This is the ceiling of readOffset / 16, so 40 bytes give 3 blocks. blockCount can be
        // lowered to this value here but is not raised here.
        int iBlockNumber = ((readOffset + this.blockSize) - 1) / this.blockSize;
        if (this.blockCount < iBlockNumber) {
            ScannerHandler.log.printf("TagMifare1k.readUserData m_iBlockNumber < iBlockNumber m_iBlockNumber =%d\n", iBlockNumber);
        } else if (this.blockCount > iBlockNumber) {
            ScannerHandler.log.printf("TagMifare1k.readUserData m_iBlockNumber > iBlockNumber m_iBlockNumber =%d\n", iBlockNumber);
            this.blockCount = iBlockNumber;
        } else if (this.blockCount == -1) {
            ScannerHandler.log.print("TagMifare1k.readUserData m_iBlockNumber == -1\n");
            this.blockCount = iBlockNumber;
        } else {
            ScannerHandler.log.printf("TagMifare1k.readUserData m_iBlockNumber = %d\n", this.blockCount);
        }

        ScannerHandler.log.printf("TagMifare1k.readUserData from %d size %d\n", 1, readOffset);
        ScannerHandler.log.printf("TagMifare1k.readUserData to block %d\n", this.blockCount);
        clearBuffer();

        // Block 0 is never read as user data; a start below 1 is raised to 1.
        if (this.startBlock < 1) this.startBlock = 1;
        ScannerHandler.log.print("TagMifare1k.readUserData before read UD we need to know tag data layout\n");

        // isMad1 is reset so that the coming parseDataBlocks decides it afresh. ndefEnabled stays
        // set until onNdefReadPrepared clears it.
        this.ndefEnabled = true;
        this.isMad1 = false;

        setReadTagInfoParameters(1, 3);
    }

    @Override
    public void onNdefReadPrepared() {
        this.ndefEnabled = false;
        if (isMad1) {
            clearBuffer();
        }
        this.startBlock = 4;
        this.lastReadBlock = this.blockCount;
        ScannerHandler.log.printf("TagMifare1k.setReadUserDataParameter set offset =%d, page numbers =%d\n", 4, this.blockCount);
    }

    @Override
    public void onCardReady() {
        this.lastReadBlock = this.blockCount;

        if (this.writeData != null) {
            byte[] NDEFMessage = this.writeData.clone();
            ScannerHandler.log.print("TagMifare1k.writeDataAfterGetTagInfo\n");

            if (this.isMad1) {
                ScannerHandler.log.print("TagMifare1k.writeDataAfterGetTagInfo card have MAD1 so we want to write UserData or NDEF from sector 1\n");
                // MAD path: the start is raised to at least 4 and rounded down to a sector start,
                // so 1 becomes 4, 6 becomes 4 and 9 becomes 8.
                if (this.writeBlockCount < 4) {
                    this.writeBlockCount = 4;
                }
                this.writeBlockCount -= this.writeBlockCount % 4;
                ScannerHandler.log.printf("TagMifare1k.writeNDEFMessage2 from block %d\n", this.writeBlockCount);

                this.writeData = formatData(NDEFMessage);
            } else if (this.hasNdefData) {
                ScannerHandler.log.print("TagMifare1k.writeDataAfterGetTagInfo write User Data\n");
                // User-data path: offsets below 4 become 1, and others round down to a sector
                // start, so 7 becomes 4. A result of 0 is moved to 1 so that block 0 is skipped.
                if (this.writeBlockCount < 4) {
                    this.writeBlockCount = 1;
                }
                this.writeBlockCount -= this.writeBlockCount % 4;
                if (this.writeBlockCount == 0) this.writeBlockCount = 1;
                ScannerHandler.log.printf("TagMifare1k.writeDataAfterGetTagInfo from block %d\n", this.writeBlockCount);

                this.writeData = formatData(NDEFMessage);
            } else {
                // Blank-tag path: the whole layout from buildSectorData is written from block 1,
                // with emulated mode on so that getNextBlock also visits trailer blocks.
                ScannerHandler.log.print("TagMifare1k.writeDataAfterGetTagInfo write NDEF  ALL DATA!!!\n");
                this.writeBlockCount = 1;
                this.isEmulated = true;
                this.writeData = buildSectorData(NDEFMessage);
                ScannerHandler.log.printBytes(this.writeData);
            }

            ScannerHandler.log.printf("TagMifare1k.writeDataAfterGetTagInfo data size is %d\n", this.writeData.length);
        } else {
            ScannerHandler.log.print("TagMifareUltralight.m_WriteUserData IS NULL!!!\n");
        }

        this.hasNdefWrite = false;
        this.hasNdefData = false;
    }

    @Override
    public void setWriteUserDataParameters(int writeOffset, String message) {
        ScannerHandler.log.print("TagMifare1k.writeUserData\n");
        this.writeBlockCount = writeOffset;
        this.blockCount = 64;
        byte[] messageBytes = message.getBytes();
        this.writeData = new byte[messageBytes.length];
        System.arraycopy(messageBytes, 0, this.writeData, 0, messageBytes.length);
        this.dataBytes = this.writeData.clone();
        this.writeData = formatData(this.writeData);

        ScannerHandler.log.print("TagMifare1k.writeNDEFMessage before writing NDEF we need to know tag data layout\n");
        this.hasNdefData = true;
        this.isMad1 = false;

        setReadTagInfoParameters(1, 3);
    }

    @Override
    public void appendData(int blockNumber, byte[] rawData) {
        FrameQueue frame;
        int sectorNumber = blockNumber / 4;
        ScannerHandler.log.printf("TagMifare1k.appendUserData to block %d (sector %d) length %d\n", blockNumber, sectorNumber, rawData.length);

        if (((blockNumber % 4) + 1) == 4) {
            if (this.sectors.size() <= sectorNumber) {
                frame = new FrameQueue(sectorNumber);
                frame.setPayload(rawData);
                this.sectors.add(frame);
            } else {
                ((FrameQueue) this.sectors.get(sectorNumber)).setPayload(rawData);
            }
            ScannerHandler.log.print("set trailer\n");
        } else if (this.sectors.size() <= sectorNumber) {
            ScannerHandler.log.print("add new sector\n");
            frame = new FrameQueue(sectorNumber);
            frame.addFrame(rawData);
            this.sectors.add(frame);
        } else {
            ScannerHandler.log.print("add new block to sector\n");
            ((FrameQueue) this.sectors.get(sectorNumber)).addFrame(rawData);
        }

        // The whole buffer is rebuilt after every block to test for a complete message. The walk
        // is reset only during a requested NDEF read with a host block limit other than 0 and 9.
        byte[] dataBuffer = getBufferData();
        if (host.getBlockLimit() != 0 && host.getBlockLimit() != 9) {
            if (this.ndefReadRequested && isNdefDataStartAndEndFound(dataBuffer) && isNdefDataFull(dataBuffer)) {
                resetBlockNumber();
            }
        }
    }

    @Override
    public void clearBuffer() {
        this.sectors.clear();
    }

    @Override
    public int getNextBlock(int currentBlock) {
        int nextBlock = currentBlock + 1;
        if (!this.isEmulated) {
            int nextBlock2 = currentBlock + 2;
            if (nextBlock2 % 4 == 0) {
                nextBlock = nextBlock2;
            }
        }
        // A positive lastReadBlock ends the walk first. Ending the walk also leaves emulated
        // mode. From block 62 the next block is 64, so −1 is returned.
        if (this.lastReadBlock > 0 && nextBlock >= this.lastReadBlock) {
            this.isEmulated = false;
            return -1;
        } else if (nextBlock >= this.blockCount) {
            this.isEmulated = false;
            return -1;
        } else {
            return nextBlock;
        }
    }

    @Override
    public int getBlocksPerSector() {
        return 4;
    }

    @Override
    public String getDataHex() {
        return toHex(getBufferData(), -1);
    }

    @Override
    public byte[] getBufferData() {
        int sectorNumber;
        FrameQueue sector;
        GrowableBuffer ndefData = new GrowableBuffer(0);
        ScannerHandler.log.print("TagMifare1k.getUserData\n");
        ScannerHandler.log.printf("memory has %d sectors\n", this.sectors.size());

        int allBytesCount = 0;
        for (sectorNumber = 0; sectorNumber < this.sectors.size(); sectorNumber++) {
            sector = (FrameQueue) this.sectors.get(sectorNumber);
            ScannerHandler.log.printf("sector %d has %d blocks\n", sectorNumber, sector.frames.size());
            for (int blockNum = 0; blockNum < sector.frames.size(); blockNum++) {
                byte[] data = sector.getFrame(blockNum);
                if (data != null) {
                    ScannerHandler.log.printf("block %d has length %d\n", blockNum, data.length);
                    allBytesCount += data.length;
                    ndefData.writeBytes(data, 0, data.length);
                }
            }
            if (hasNdef() || isNdefEnabled()) {
                ScannerHandler.log.print("TagMifare1k.getUserData try to append trailer\n");
                byte[] trailer = sector.getPayload();
                if (trailer != null) {
                    ScannerHandler.log.print("TagMifare1k.getUserData trailer appended\n");
                    allBytesCount += trailer.length;
                    ndefData.writeBytes(trailer, 0, trailer.length);
                }
            }
        }
        ScannerHandler.log.printf("total bytes read from memory: %d\n", allBytesCount);
        return ndefData.toByteArray();
    }

    @Override
    public boolean requiresAuthentication() {
        return true;
    }

    public static class Mad1Sector {
        static final byte[] aidAppOne = new byte[]{(byte) 1, (byte) 0};
        static final byte[] aidAppTwo = new byte[]{(byte) 2, (byte) 0};
        static final byte[] aidAppFour = new byte[]{(byte) 4, (byte) 0};
        static final byte[] aidAppFive = new byte[]{(byte) 5, (byte) 0};
        static final byte[] aidEmpty = new byte[]{(byte) 0, (byte) 0};
        static final byte[] aidNdef = new byte[]{(byte) 3, (byte) 225};
        byte[] madApps;
        byte madFlags;
        byte madInfoByte;
        byte[] madReserved;
        byte madVersion;

        /**
         * Tests one bit, with pos 0 as the lowest; a value of 0x80 with pos 7 gives true.
         */
        private static Boolean testBit(byte value, int pos) {
            return Boolean.valueOf((value & (1 << pos)) != 0);
        }

        /**
         * The payload needs at least 42 bytes. Bytes 32–37 and any byte from 42 on are not read.
         */
        Mad1Sector(byte[] payload) {
            this.madVersion = payload[0];
            this.madFlags = payload[1];
            this.madApps = Arrays.copyOfRange(payload, 2, 32);
            this.madReserved = Arrays.copyOfRange(payload, 38, 41);
            this.madInfoByte = payload[41];
        }

        /**
         * Byte 41 is byte 9 of the third 16-byte block in the reply; only its bit 7 decides the
         * result.
         */
        boolean isMad1() {
            return testBit(this.madInfoByte, 7).booleanValue();
        }
    }

}
