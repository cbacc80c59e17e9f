/*
 * Holds the state of one tag: block geometry, the block range to read or write, the bytes read so
 * far, and helpers that look for an NDEF TLV in them. Two static factories pick a subclass from a
 * card type code or from ATR and SAK bytes, falling back to BasicTag itself. A read is set up by
 * setReadUserDataParameters or setReadTagInfoParameters, which clear dataBuffer and fix
 * startBlock, blockCount and lastReadBlock; blocks then arrive through appendData, and
 * getNextUserMemoryBlock gives the next block or -1 to stop. When an NDEF read was requested and
 * appendData sees a complete message, it resets blockCount so reading stops early.
 */
package nfc.chip;

import android.util.Log;
import rfid.scanner.GrowableBuffer;
import rfid.scanner.ScannerHandler;

public class BasicTag  {

	public final static byte DEFAULT_KEY[] = new byte[]{(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};
	public final static byte SECOND_KEY[] = new byte[]{(byte)0xA0, (byte)0xA1, (byte)0xA2, (byte)0xA3, (byte)0xA4, (byte)0xA5};
	public final static byte THIRD_KEY[] = new byte[]{(byte)0xd3, (byte)0xf7, (byte)0xd3, (byte)0xf7, (byte)0xd3, (byte)0xf7};

	/**
	 * BasicChip.loadDefaultKeys derives key slot numbers from the positions in this array.
	 */
	public static byte [][] ALL_KEYS = new byte[][]{DEFAULT_KEY,SECOND_KEY,THIRD_KEY};

	protected byte[] lastWriteBuffer;
	protected byte[] lastReadBuffer;

	protected int authBlockSize = 4;

	protected String serialNumber;
	protected String tagId;
	protected String name;

	protected byte[] dataBytes;
	public byte cardType;
	protected boolean isBusy = false;

	protected boolean ndefReadRequested;
	protected boolean hasNdefData;
	protected boolean hasNdefWrite;

	protected int state;
	protected int startBlock = 0;

	protected int writeBlockCount = 1;

	protected int blockSize = 4;

	/**
	 * -1 until a read is sized; at -1 getNextUserMemoryBlock returns -1 for any non-negative
	 * block.
	 */
	public int blockCount = -1;

	/**
	 * Exclusive end block set by setReadTagInfoParameters; values of 0 or less are ignored by
	 * getNextUserMemoryBlock.
	 */
	public int lastReadBlock= -1;

	protected boolean isEmulated = false;

	public volatile GrowableBuffer dataBuffer;

	public boolean isWritable = true;

	protected boolean readComplete;
	protected byte[] writeData;

	public int lastSector = 0;

	protected ChipHandler host;

	public BasicTag(ChipHandler host2)
	{
		this.host = host2;
		this.state = 0;
		this.dataBuffer = new GrowableBuffer(0);
	}

	public boolean supportsNdef(){
		return true;
    }
	protected boolean ndefEnabled;

	public boolean isNdefEnabled(){
    	return ndefEnabled;
    }

    public boolean hasNdef() {
		return hasNdefData || hasNdefWrite;
	}

    public void parseDataBlocks(byte[] data) {
		ScannerHandler.log.print("BasicTag parseTagDataInfoBlocks NOT IMPLEMENTED\n");
	}

	/**
	 * iLen -1 means the whole buffer; any other value is the byte count and must not exceed
	 * buffer.length. Each byte becomes two uppercase hex digits, so {0x0A, 0xFF} gives 0AFF; null
	 * gives an empty string.
	 */
	protected static String toHex(byte[] buffer, int iLen) {

		String str = new String("");
		if (buffer == null) {
			return str;
		}

		int _len = buffer.length;

		if (iLen != -1) {
			_len = iLen;
		}

		for (int i = 0; i < _len; i++) {
			String byteStr = String.format("%02X", buffer[i]);

			str+= byteStr;
		}

		return str;

	}

	/**
	 * Factory method, creates appropriate tag instance
	 *
	 * @param chip
	 * @param cardType
	 * @return
	 */
	public static BasicTag createTagForType(ChipHandler chip, byte cardType) {
		BasicTag tag;
		// Two card type codes map to subclasses; any other code yields a plain BasicTag and a log
		// line.
		switch (cardType) {
		case (byte) 0x82:
			tag = new TagIso15693(chip);
			break;
		case 0x49:
			tag = new TagLegacy(chip);
			break;

		default:
			tag = new BasicTag(chip);
			ScannerHandler.log.printf("Undefined card type detected: %02X\n",cardType);
		}
		return tag;
	}
	 /**
	  * Returns the index of the first 0x03 byte anywhere in data, or -1; nothing before it is
	  * checked, so a 0x03 inside other content is taken as the start.
	  */
	 static int findNdefStart(byte[] data) {
		int foundStartByteIndex = -1;

		// Find the 0x03 byte
		for (int index = 0; index < (data.length); index++) {
			if (data[index] == (byte) 0x03) {
				ScannerHandler.log.printf("NDEFMessageTVLParser foundStartByteIndex %d\n",index);
				foundStartByteIndex = index;
				break;
			}
		}

		return foundStartByteIndex;
	}

	public void setSerialNumber(String cSN) {
		this.serialNumber = cSN;

		Log.d("BasicTag" , "setCSN" +this.serialNumber);
	}

	public void setTagId(String t_id) {
		this.tagId = t_id;
	}

	/**
	 * Sizes the read for 1024 bytes and also sets the NDEF flag that lets appendData end the read
	 * once a whole message is buffered.
	 */
	public void setNdefReadParameters() {

		ScannerHandler.log.printf("BasicTag.setNDEFToReadParameters set user data size to %d\n",1024 );
		ndefReadRequested = true;
		setReadUserDataParameters(1024);
	}

	public void writeNdefMessage(int startBlock2, byte[] writeData) {
		ScannerHandler.log.print("BasicTag.writeNDEFMessage\n");
		ScannerHandler.log.print("BasicTag. not implemented\n");
	}

	public void setName(String name2) {
		this.name = name2;
	}

	/** Marks an NDEF read as requested and calls the read prepared hook */
	public void prepareNdefRead() {

		ScannerHandler.log.printf("BasicTag.setNDEFToReadParameters set user data size to %d\n",1024 );
		ndefReadRequested = true;
		// Unlike setNdefReadParameters, the read range and buffer are left as they are.
		onNdefReadPrepared();
	}

	/* Sets the block range to read for tag info */
	public void setReadTagInfoParameters(int startBlock2, int iBlockNumber) {

		// Clears earlier data before the new range is set. lastReadBlock is an exclusive end:
		// start 4 with 8 blocks gives 12, so blocks up to 11 are read.
		clearBuffer();
		startBlock = startBlock2;
		lastReadBlock = iBlockNumber +  startBlock2;

		ScannerHandler.log.printf("BasicTag.setReadTagInfoDataParameters from %d to block %d\n", startBlock2,lastReadBlock);
	}

	/* Set requested data amount to read */
	public void setReadUserDataParameters(int size) {

		int iBytesPerBlock = blockSize;
		// Rounds up to whole blocks: 1024 bytes at 4 per block is 256 blocks, 10 bytes is 3.
		int iBlockNumber = (size + iBytesPerBlock - 1) / iBytesPerBlock;

		// Every branch leaves blockCount equal to iBlockNumber; they differ only in what they log.
		if (blockCount < iBlockNumber) {
			ScannerHandler.log.printf("BasicTag.readUserData m_iBlockNumber < iBlockNumber m_iBlockNumber =%d\n", iBlockNumber);
			blockCount = iBlockNumber;
		} else if (blockCount > iBlockNumber) {
			ScannerHandler.log.printf("BasicTag.readUserData m_iBlockNumber > iBlockNumber m_iBlockNumber =%d\n", iBlockNumber);
			blockCount =  iBlockNumber;
		} else if (blockCount==-1) {
			ScannerHandler.log.print("BasicTag.readUserData m_iBlockNumber == -1\n");

			blockCount = iBlockNumber;
		} else {
			ScannerHandler.log.printf("BasicTag.readUserData m_iBlockNumber = %d\n", blockCount);
		}

		ScannerHandler.log.printf("BasicTag.readUserData from %d size %d\n", 1,size);
		ScannerHandler.log.printf("BasicTag.readUserData to block %d\n", blockCount);

		clearBuffer();

		// A start of 0 or below is raised to 1; a start already above 0 is kept.
		if (startBlock < 1) {
			startBlock = 1;
		}

	}

	public void onNdefReadPrepared() {

	}

	public void onCardReady(){

	}

	public void setWriteUserDataParameters(int iBlockNumber, String aData) {
		ScannerHandler.log.print("BasicTag.writeUserData\n");
		// writeBlockCount only grows: a smaller iBlockNumber leaves the earlier, larger value in
		// place.
		if (iBlockNumber > writeBlockCount) {
			writeBlockCount = iBlockNumber;
		}

		// Encodes with the platform default charset and copies the bytes into a fresh writeData
		// array.
		byte[] aDataBytes = aData.getBytes();
		writeData = new byte[aDataBytes.length];
		System.arraycopy(aDataBytes, 0, writeData, 0, aDataBytes.length);

		ScannerHandler.log.printf("BasicTag.setWriteUserDataParameters %s\n",writeData);
		ScannerHandler.log.printBytes(aData.getBytes());
	}
	public void resetBlockNumber() {
		blockCount = -1;
	}

	protected byte[] formatData(byte[] bytes) {
		GrowableBuffer sb = new GrowableBuffer(0);
		sb.writeBytes(bytes, 0, bytes.length);

		// Pads to whole blocks: 10 bytes with blockSize 4 gives modulus 2, so 2 zeros are added
		// for 12 bytes; a length already a multiple comes back unchanged.
		int modulus = bytes.length % blockSize;
		if (modulus != 0) {

			int len = blockSize - modulus;

			for(int i = 0;i < len; i++)
				sb.writeByte(0);
			ScannerHandler.log.printf("Added %d zero bytes to end of write data\n",len);
		}

		bytes = sb.toByteArray();
		return bytes;
	}

	public void appendData(int blockIndex, byte[] dataBuf) {

		// Appends to whatever is already buffered; the checks below look at the whole buffer, not
		// just the new block.
		dataBuffer.writeBytes(dataBuf, 0, dataBuf.length);

		byte[] full_dataBuf = dataBuffer.toByteArray().clone();

		// Skipped when the host's block limit is 0 or 9. Otherwise, once an NDEF read was
		// requested and the buffer holds a 0x03, a 0xFE and enough bytes for the declared length,
		// blockCount goes back to -1, so getNextUserMemoryBlock returns -1 and reading ends.
		if(host.getBlockLimit() != 0 && host.getBlockLimit() != 9){
			if (ndefReadRequested && isNdefDataStartAndEndFound(full_dataBuf) && isNdefDataFull(full_dataBuf)) {
				resetBlockNumber();
			}
		}

	}

	public void clearBuffer() {
    	dataBuffer.reset();

	}

    public byte[] getBufferData(){
		return dataBuffer.toByteArray();
	}

	/**
	 * Hook to transform data before writing, returns it unchanged
	 * @param dt
	 */
	public byte[] prepareWriteData(byte[] dt) {
		return dt;
	}

	/*==============Getters and setters==========*/

	public int getBlockSize() {
		return blockSize;
	}

	public String getSerialNumber() {
		Log.d("BasicTag" , "getCSN" +this.serialNumber);
		return serialNumber;
	}

	public String getTagId(){
		return tagId;

	}

	public byte[] getDataBytes() {
		return dataBytes;
	}

	public int getNextUserMemoryBlock(int curUserBlock) {

		ScannerHandler.log.printf("BasicTag.getNextUserMemoryBlock iCurBlock = %d m_iLastReadBlock = %d, block number %d\n", curUserBlock, lastReadBlock, blockCount);

		// Stops at whichever limit is hit first. With lastReadBlock 12 and blockCount 256, block
		// 11 returns -1; with lastReadBlock -1 and blockCount 3, block 1 returns 2 and block 2
		// returns -1.
		if (lastReadBlock > 0 && curUserBlock + 1 >= lastReadBlock)
			return -1;
		if (curUserBlock + 1 >= blockCount)
			return -1;
		return curUserBlock + 1;
	}

	public int getNextBlock(int curBlock){
		return getNextUserMemoryBlock(curBlock);
	}

    public String getName() {
	return name;
    }

    /**
     * Each block forms its own sector here, so BasicChip's sector number equals the block number.
     */
    public int getBlocksPerSector() {
    	return 1;
    }

	public int getState() {
		return state;
	}

	public String getDataHex() {
		byte[] data = dataBuffer.toByteArray();
		String dataString = toHex(data, -1);
		return dataString;
	}

	public int getStartBlock() {
		return startBlock;
	}

	public int getWriteBlockCount() {
		return writeBlockCount;
	}
	public byte[] getWriteData() {
		return writeData;
	}

	public boolean requiresAuthentication() {

		return false;
	}

	/**
	 * Only atr[0], atr[1] and sak are compared, so atr needs at least two bytes; three
	 * combinations select a subclass and anything else gives a plain BasicTag.
	 */
	public static final BasicTag createMifareTag (byte[] atr ,byte sak,ChipHandler chip){
		ScannerHandler.log.print("TagDesfire.getMifareCardType\n");
		BasicTag ret = null;

		if ((atr[1] & 0xFF) == 0x00 && (atr[0] & 0xFF) == 0x04 && (sak & 0xFF) == 0x08){
				// MIFARE Classic 1K
				ret= new TagMifare1k(chip);

		}else if((atr[1] & 0xFF) == 0x00 && (atr[0] & 0xFF) == 0x44 && (sak & 0xFF) == 0x00){
			ret= new TagDesfireStd(chip);
		}else if ((atr[1] & 0xFF) == 0x03 && (atr[0] & 0xFF) == 0x44  && (sak & 0xFF) == 0x20){
			ret= new TagDesfireJmy600(chip);
		}else{
			ret =   new BasicTag(chip);
			}
		return ret;
	}

	/**
	 * Naive search for the first position where smallerArray occurs in outerArray. An empty
	 * smallerArray matches at 0; one longer than outerArray returns -1 without looping.
	 */
	public static int indexOfSequence (byte[] outerArray, byte[] smallerArray) {
		   for(int i = 0 ; i < outerArray.length - smallerArray.length+1 ; ++i) {
		     boolean found = true;
		     for(int j = 0 ; j < smallerArray.length; ++j) {
		       if (outerArray[i+j] != 
		        smallerArray[j])
		         { found = false; break; }
		     }
		     if (found) return i;
		   }
		   return -1;
		 }  

	/**
	 * Argument order matters: the result is true when readData contains dataToWrite; either array
	 * null gives false.
	 */
	public static boolean containsSequence(byte[] dataToWrite, byte[] readData) {

		if (dataToWrite == null || readData == null) {
			ScannerHandler.log.print("BasicTag dataToWrite == null || readData == null !!!!!\n");

			return false;
		}
		ScannerHandler.log.printBytes(readData);
		ScannerHandler.log.printBytes(dataToWrite);
		int index = indexOfSequence(readData,dataToWrite);
		ScannerHandler.log.printf("BasicTag index %d\n",index);

		return index>=0;

	}

public boolean isNdefDataFull(byte[] ndefMessage){

	// appendData calls this only after a 0x03 was seen, so a start index exists on that path.
	int foundStartByteIndex = findNdefStart(ndefMessage);
	int arrayOfTwoSizeBytes =2;
	if (foundStartByteIndex + 1 >= ndefMessage.length) {
		return false;
	}
	// The byte after the marker is the length: 03 05 needs 5 payload bytes plus 2 header bytes, so
	// 7 bytes from the marker.
	int ndefDataSize =  ndefMessage[((foundStartByteIndex) + 1)] & 0xff;

	// 0xFF marks a three byte length field
	if( ndefDataSize == 255) {
		// Big-endian length in the next two bytes and a 4-byte header: 03 FF 01 00 declares 256
		// bytes and needs 260 from the marker. Missing length bytes give false.
		if (foundStartByteIndex + 3 >= ndefMessage.length) {
			return false;
		}
		int sizeDataConverted =   ndefMessage[foundStartByteIndex + 2] & 0xff;	
		ndefDataSize = ( (sizeDataConverted << 8) | ndefMessage[foundStartByteIndex + 3] & 0xff); 
		arrayOfTwoSizeBytes++;
		arrayOfTwoSizeBytes++;

	}

	ScannerHandler.log.printf("isNDEFDataFull NDEF msg size sholud be %d\n",ndefDataSize);

	// Compares the array length from the marker onward with length plus
	// header.
	if(ndefMessage.length - foundStartByteIndex >= ndefDataSize + arrayOfTwoSizeBytes) {
		return true;
	}else {
		return false;
	}

}

	public boolean isNdefDataStartAndEndFound(byte[] ndefMessage) {
		boolean isStartFound = false;
		boolean isEndFound = false;

		// Any 0x03 and any 0xFE anywhere count; their order is not compared, so an FE before the
		// 03 also passes.
		for(int i = 0; i < ndefMessage.length; i++) {

			if((ndefMessage[i]) == (byte)0x03) {
                    isStartFound = true;
                    ScannerHandler.log.print("BasicTag isNDEFDataStartAndEndBytesFound found START [03] byte!\n");

            }else if ((ndefMessage[i]) == (byte)0xfe) {
                    isEndFound = true;
                    ScannerHandler.log.print("BasicTag isNDEFDataStartAndEndBytesFound found END [FE] byte!\n");
            }
		}

		if(isStartFound && isEndFound) {

			return true;
		}else {

		    return false;
		}

	}

	public boolean isReadComplete() {

		return readComplete;
	}

}
