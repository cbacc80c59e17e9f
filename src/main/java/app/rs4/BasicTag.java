/*
 * Base tag model for a card session. createTag picks a subclass from the ATR, the reader pushes
 * block data through appendReadData into a shared buffer, and getNextUserMemoryBlock tells the
 * caller which block to read next until a limit is hit. The limits are m_iBlockNumber, set by
 * readUserData, and m_iLastReadBlock, set by setReadTagInfoDataParameters. With NDEF reading on,
 * appendReadData clears m_iBlockNumber once the buffered bytes hold a complete NDEF TLV, which
 * ends the read loop.
 */
package app.rs4;

import android.util.Log;

import java.util.Arrays;

public class BasicTag
{
	protected String dataString;

	protected  boolean  enabled = false;
	protected  int      readStartBlock = 0;
	protected  int      writeSize = 1;
	protected  int      blockSize = 4;
	protected  int      defaultBlockSize = 4;
	protected  byte[]   userData;
	protected  byte[]   rawData;
	protected  int      sequence;
	protected  boolean  readable;
	protected boolean   tagLocked;
	protected boolean   userLocked;
	protected boolean   ndefReadable;
	protected boolean   ndefToRead;
    /**
     * Collects the bytes of every appendReadData call; clearBuffer, readUserData and
     * setReadTagInfoDataParameters empty it.
     */
    public volatile ByteArrayBuilder 		buffer;
	protected TagCallback 	callback;

	/**
	 * Exclusive upper bound on the block numbers getNextUserMemoryBlock hands out; at -1 it hands
	 * out none.
	 */
	public int m_iBlockNumber=-1;
    /**
     * Exclusive end of a tag-info read range; a value of 0 or less turns this bound off.
     */
    public int m_iLastReadBlock=-1;
	
	protected boolean ndefAllowed = false;
    public static final byte[] filledBytes = new byte[] {(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};
    public static final byte [] sequenceBytes = new byte[] {(byte)0xa0, (byte)0xa1, (byte)0xa2, (byte)0xa3, (byte)0xa4, (byte)0xa5};
    public static final byte [] emptyBytes = new byte[] {(byte)0xd3, (byte)0xf7, (byte)0xd3, (byte)0xf7, (byte)0xd3, (byte)0xf7};

    public static byte [][] byteArrays = { filledBytes, sequenceBytes, emptyBytes };



    /**
     * Plain search for the first index where readData occurs as a contiguous run inside
     * dataToWrite, or -1 if it never does. For example, {2,3} in {1,2,3,4} gives 1. An empty
     * readData matches at 0, and a readData longer than dataToWrite skips the loop and gives -1.
     */
    public static int indexOf(byte[] dataToWrite, byte[] readData)
    {
        int i = 0;
        Loop: while (i <= dataToWrite.length - readData.length) {
            for (int j = 0; j < readData.length; ++j) {
                if (dataToWrite[i + j] != readData[j]) {
                    i++;
                    continue Loop;
                }
            }
            return i;
        }
        return -1;
    }

	public BasicTag(TagCallback _callback)
	{
		callback = _callback;
		sequence = 0;

		buffer = new ByteArrayBuilder(0);
	}

	/**
	 * A null atr returns null. Any non-null ATR that matches no case still yields a plain
	 * BasicTag.
	 */
	public static BasicTag createTag(TagCallback callback, byte[] atr)
	{
		BasicTag  result = null;
		
		if(atr==null)
		{
			BasicChip.logger.log("Unable to get ATR of tag\n");
		}
		else
		{
			if(atr.length==20)
			{
				// For 20-byte ATRs, byte 12 picks the card family, and for family 0x03, byte 14
				// picks the subtype. Both are masked to 0..255 so the hex case labels match.
				int iCardType = atr[12]&0xFF;
				switch(iCardType)
				{
					// Mifare classic
					case 0x03:
						int iCardSubType = atr[14]&0xFF;
						switch(iCardSubType)
						{
							case 0x01:
								result = new Iso14443TagSession(callback);
								BasicChip.logger.log("Mifare Classic 1K card detected.\n");
								break;
							case 0x02:
								result = new Iso14443bTagSession(callback);
								BasicChip.logger.log("Mifare Classic 4K card detected.\n");
								break;
							case 0x3: // Mifare UltraLight
								result = new TagMifareUltralight(callback);
								BasicChip.logger.log("Mifare Ultralight card detected.\n");
								break;

                            case 0x3a:
                                result = new TagMifareUltralightC(callback);
                                BasicChip.logger.log("Mifare UltralightC card detected.\n");
                            break;

							default:
								result = new BasicTag(callback);
								BasicChip.logger.log("Undefined ATR card detected\n");
                                BasicChip.logger.logBytes(atr);
								break;

						}
						break;
					// I13.56
					case 0x0B:
						result = new TagIso15693(callback);
						BasicChip.logger.log("15693 card detected.\n");
						break;

					case 0x0A:
						result = new TagTypeFive(callback);
						BasicChip.logger.log("iClass H10301 card detected.\n");
						break;

                    // This case creates the tag without writing a log line.
                    case 0x40:
                        result = new TagTypeSix(callback);
                    break;

					default:
						result = new BasicTag(callback);
						BasicChip.logger.logFormat("Undefined card type detected: %02X\n", iCardType);
						break;
				}
			}
			else if(atr.length==5)
            {


                BasicChip.logger.log("createTag ATR length is 5\n");


                byte [] atTag = new byte []{};


                if(Arrays.equals(atTag,atr))
                {
                    BasicChip.logger.log("createTag ATR length is 5 and it's SIO Card \n");
                    result = new TagTypeNine(callback);
                }
                else
                {
                    BasicChip.logger.log("createTag ATR length is 5 and but it doesn't SIO Card \n");

                    result = new BasicTag(callback);
                    BasicChip.logger.log("Undefined ATR card detected\n");
                    BasicChip.logger.logBytes(atr);
                }






            }
			else if(atr.length==6)
            {


                BasicChip.logger.log("createTag ATR length is 6\n");


                byte [] atTag = new byte []{};


                if(Arrays.equals(atTag,atr))
                {
                    BasicChip.logger.log("createTag ATR length is 6 and it's NXPDesFire \n");
                    result = new TagDesfire(callback);
                }
                else
                {
                    BasicChip.logger.log("createTag ATR length is 6 and but it doesn't NXPDesFire \n");

                    result = new BasicTag(callback);
                    BasicChip.logger.log("Undefined ATR card detected\n");
                    BasicChip.logger.logBytes(atr);
                }






            }
            else if(atr.length==12)
            {
                    BasicChip.logger.log("createTag Mifare 2K S\n");

                byte [] atTag = new byte []{};


                if(Arrays.equals(atTag,atr))
                {
                    BasicChip.logger.log("createTag ATR length is 12 and it's Mifare2K_S \n");
                    result = new TagMifare2KS(callback);
                }
                else
                {
                    BasicChip.logger.log("createTag ATR length is 12 and but it doesn't Mifare2K_S \n");

                    result = new BasicTag(callback);
                    BasicChip.logger.log("Undefined ATR card detected\n");
                    BasicChip.logger.logBytes(atr);
                }

            }
			else
			{
                BasicChip.logger.log("");
                BasicChip.logger.logBytes(atr);
				result = new BasicTag(callback);
				BasicChip.logger.log("Undefined ATR card detected\n");

			}
		}
		return result;
	}

	/**
	 * A byteCount of -1 means the whole array. A null array gives an empty string, and a byteCount
	 * past the array's end throws. For example, {0x0A, (byte)0xFF} gives "0AFF".
	 */
	protected static String toHexString(byte[] data, int byteCount)
	{
		String strResult="";
		if(data!=null)
		{
			int iLen = data.length;
			if(byteCount==-1) byteCount = iLen;
			for(int i=0; i<byteCount; ++i)
				strResult += String.format("%02X", data[i]);
		}
		return strResult;
	}
	/**
	 * Returns a new array in reverse order, for example {1,2,3} gives {3,2,1}; the input is left
	 * as it is.
	 */
	public final static byte[] reverseBytes(byte[] bytes) {
		byte[] result = new byte[bytes.length];

        BasicChip.logger.log("change byte order\n");

        for (int i = bytes.length - 1; i >= 0; i--)
			result[bytes.length - i - 1] = bytes[i];
		return result;
	}

	/**
	 * Returns true when dataToWrite appears as a contiguous run inside readData, which is passed
	 * as indexOf's first parameter, the array searched. A null on either side returns false.
	 */
	public static boolean  containsBytes(byte[] dataToWrite, byte[] readData)
	{
		if(dataToWrite==null || readData == null)
        {

            BasicChip.logger.log("BasicTag dataToWrite == null || readData == null !!!!!\n");
        	return false;
        }
        else
        {
            BasicChip.logger.logBytes(readData);
            BasicChip.logger.logBytes(dataToWrite);

            int index = indexOf(readData, dataToWrite );
            BasicChip.logger.logFormat("BasicTag index %d\n", index);
            return (index >=0 );
        }
	}
	/**
	 * Returns the index of the first 0x03 byte, taken as the NDEF TLV tag, or -1 if there is none.
	 * For example, {0x00, 0x03, 0x10} gives 1.
	 */
	static int findNdefStart(byte[] NDEFData)
	{
		int foundStartByteIndex = -1;
		for (int i = 0; i < NDEFData.length; i++)
		{
			if (NDEFData[i] == 0x03)
			{
				foundStartByteIndex = i;
                BasicChip.logger.logFormat("NDEFMessageTVLParser foundStartByteIndex %d\n", foundStartByteIndex);
				break;
			}
		}
		return foundStartByteIndex;
	}
	
	
	public byte[] getData()
	{
		return buffer.toByteArray(); 
	}
	
	
	/**
	 * Returns a copy of sourceBuffer with zero bytes added up to the next multiple of blockSize.
	 * With blockSize 4, 6 bytes gain 2 zeros and become 8, while 8 bytes come back unchanged.
	 * blockSize must be nonzero or the modulo throws.
	 */
	protected byte[] padToBlockSize(byte[] sourceBuffer)
	{
		
		ByteArrayBuilder dbPaddedData = new ByteArrayBuilder(0);
		
		dbPaddedData.appendBytes(sourceBuffer, 0, sourceBuffer.length);
		
		byte [] paddedData = new byte[]{};
		
		if (sourceBuffer.length % blockSize != 0)
		{
			
			int dbNumberOfPadChars = blockSize - sourceBuffer.length % blockSize;
			
			for (int i = 0; i < dbNumberOfPadChars; ++i)
			{
				dbPaddedData.appendByte(0x00);
			}
            BasicChip.logger.logFormat("Added %d zero bytes to end of write data\n",dbNumberOfPadChars);
		}
		
		paddedData = dbPaddedData.toByteArray();
		
		return paddedData;
	}
	
		
	public int getReadStartBlock()
	{
		return readStartBlock;
	}
	
	public int getWriteSize()
	{
		return writeSize;
	}
	
	public byte[] getUserData()
	{
		return userData;
	}
	
	public boolean hasExtendedAddressing()
	{
		return false;
	}
	
	public boolean isPasswordProtected()
	{
		return false;
	}
	
	public boolean isReadable()
	{
		return readable;
	}
	
	public boolean isNdefReadable()
	{
		return ndefReadable;
	}
	
	public boolean isLocked()
	{
		return tagLocked||userLocked;
	}
	
	public void setLockTagParameters()
	{
		BasicChip.logger.log("setLockTagParameters. not implemented in base class\n");
	}

	/**
	 * Turns on the NDEF completion check in appendReadData and limits the read to 1024 bytes'
	 * worth of blocks, which is 256 blocks at the default block size of 4.
	 */
	public void setNdefToReadParameters()
	{
        BasicChip.logger.logFormat("BasicTag.setNDEFToReadParameters set user data size to %d\n", 1024);
		ndefToRead = true;
		
		readUserData(1024);
	}
	

	/**
	 * Sets the same flag as setNdefToReadParameters but leaves block limits to the onNdefReadSetup
	 * hook, which does nothing in this class.
	 */
	public void setNdefToReadParametersAlt()
	{

        BasicChip.logger.logFormat("BasicTag.setNDEFToReadParameters set user data size to %d\n",1024);
        ndefToRead = true;

        onNdefReadSetup();
    }

	public void onNdefReadSetup()
	{

	}
	
	public void onNdefWriteSetup()
	{
		
	}

	public void resetBlockNumber()
	{
		m_iBlockNumber = -1;
	}

	/**
	 * Returns iCurBlock+1 while it is below m_iBlockNumber and, when m_iLastReadBlock is positive,
	 * also below m_iLastReadBlock; otherwise it returns -1 to mark the end. With m_iBlockNumber
	 * 256 and m_iLastReadBlock 8, block 6 yields 7 and block 7 yields -1. After resetBlockNumber
	 * every call yields -1.
	 */
	public int getNextUserMemoryBlock(int iCurBlock)
	{
		BasicChip.logger.logFormat("BasicTag.getNextUserMemoryBlock iCurBlock = %d m_iLastReadBlock = %d, block number %d\n",iCurBlock, m_iLastReadBlock, m_iBlockNumber);
        int iNextBlock = -1;
		if(!(m_iLastReadBlock>0 && (iCurBlock+1)>=m_iLastReadBlock) && (iCurBlock+1)<m_iBlockNumber)
				iNextBlock = iCurBlock + 1;
		return iNextBlock;
	}

	public void clearBuffer()
    {
        buffer.reset();

    }
	/**
	 * Sets an exclusive end block. Start 4 with count 4 gives m_iLastReadBlock 8, so stepping from
	 * block 4 covers blocks 4 to 7. The buffer is cleared first so the info bytes start at offset
	 * 0.
	 */
	public void setReadTagInfoDataParameters(int iStartBlock, int iCount)
	{
		clearBuffer();

		readStartBlock = iStartBlock;

		m_iLastReadBlock = iStartBlock + iCount;

		BasicChip.logger.logFormat("BasicTag.setReadTagInfoDataParameters from %d to block %d\n", iStartBlock, m_iLastReadBlock);
	}
	
	/**
	 * writeSize only grows here. The string is encoded with the platform default charset and
	 * copied into a new userData array.
	 */
	public void writeUserData(int iWriteSize, String strUserData)
	{
        BasicChip.logger.log("BasicTag.writeUserData\n");

		if(iWriteSize>writeSize) writeSize = iWriteSize;
		byte[] strBytes = strUserData.getBytes();
		userData = new byte[strBytes.length];

		System.arraycopy(strBytes, 0, userData, 0, strBytes.length);
	}

	/**
	 * iBlockIndex is not used, and blocks are appended in call order, so callers must deliver them
	 * in block order.
	 */
	public void appendReadData(int iBlockIndex, byte[] _userData)
	{
		buffer.appendBytes(_userData, 0, _userData.length);

        byte[] bufferdata = buffer.toByteArray();
        bufferdata = bufferdata.clone();

        // When the reader state is 0 or 9, the NDEF completion check is skipped.
        if(callback.getReaderState() != 0 && callback.getReaderState() != 9)
        {
            if (ndefToRead)
            {
                // Both tests must pass before resetBlockNumber makes getNextUserMemoryBlock return
                // -1, which stops further reads.
                if (hasNdefStartAndEnd(bufferdata))

                {

                    if (isNdefDataFull(bufferdata))
                    {
                        resetBlockNumber();

                    }
                }
            }

        }
    }
	
	public void setEnabled(boolean _enabled)
	{
		enabled = _enabled;
	}
	
	public int getBlockSize()
	{
		return blockSize;
	}

	public int getNextBlock(int iCurrBlock)
    {
        iCurrBlock = getNextUserMemoryBlock(iCurrBlock);
        return iCurrBlock;
    }

	public void writeNdefMessage(int blocksToWrite, byte[] secondPartData)
	{
		BasicChip.logger.log("BasicTag.writeNDEFMessage\n");
		BasicChip.logger.log("BasicTag. not implemented\n");
	}

	public byte[] transformWriteData(byte[] byteBuffer)
	{
		return byteBuffer;
	}

	public String getDataString()
    {
        Log.d("","" + dataString);
		return dataString;
	}
	
	/**
	 * The block count rounds up: 1024 bytes at blockSize 4 gives 256 blocks, and 10 bytes gives 3.
	 */
	public void readUserData(int _userBytesCount)
	{
        int blockNumberI = 1,

                userBytesCount = _userBytesCount;
        int iBlockCount = (userBytesCount + blockSize - 1) / blockSize;
        // Every branch leaves m_iBlockNumber equal to iBlockCount; the nested tests only choose
        // the log message.
        if (m_iBlockNumber < iBlockCount)
        {
            BasicChip.logger.logFormat("BasicTag.readUserData m_iBlockNumber < iBlockNumber m_iBlockNumber =%d\n", iBlockCount);

            m_iBlockNumber = iBlockCount;
        }
        else
        {
            if(m_iBlockNumber>iBlockCount)
            {
                BasicChip.logger.logFormat("BasicTag.readUserData m_iBlockNumber > iBlockNumber m_iBlockNumber =%d\n", iBlockCount);

                m_iBlockNumber = iBlockCount;
            }
            else
            {
                if(m_iBlockNumber==-1)
                {
                    BasicChip.logger.log("BasicTag.readUserData m_iBlockNumber == -1\n");
                    m_iBlockNumber = iBlockCount;
                }
                else
                {
                    BasicChip.logger.logFormat("BasicTag.readUserData m_iBlockNumber = %d\n", m_iBlockNumber);

                }
            }
        }



        BasicChip.logger.logFormat("BasicTag.readUserData from %d size %d\n", blockNumberI, userBytesCount);

        BasicChip.logger.logFormat("BasicTag.readUserData to block %d\n", m_iBlockNumber);
		clearBuffer();

		// Raises readStartBlock to at least 1 and never lowers it.
		if(blockNumberI>readStartBlock) readStartBlock = blockNumberI;


	}
	
	/**
	 * Checks whether the bytes from the first 0x03 tag onward hold the whole TLV. The TLV is a tag
	 * byte, then a one-byte length or 0xFF plus a two-byte big-endian length, then the value. A
	 * length byte of 0x10 needs 18 bytes from the tag, and FF 01 00 means 256 and needs 260. Input
	 * that cuts off the length field returns false.
	 */
	public boolean isNdefDataFull(byte[] userData)
	{
		boolean isNDEFDataFull = false;
		int NDEFStartIndex = findNdefStart(userData);
        int startNDEFIndex = NDEFStartIndex + 1;
        if(startNDEFIndex >= userData.length)
        {
        	return false;
        }
        int messageSize =  userData[startNDEFIndex] & 0xFF;
        int iOffsetAdd = 0;
        // 0xFF marks a three-byte length field
        if(messageSize==0xFF)
        {
        	if(startNDEFIndex+2 >= userData.length)
        	{
        		return false;
        	}
        	messageSize = userData[startNDEFIndex+1]&0xFF;
        	messageSize <<= 8;
        	messageSize|=(userData[startNDEFIndex+2]&0xFF);
        	iOffsetAdd = 2;
        }

        BasicChip.logger.logFormat("isNDEFDataFull NDEF msg size sholud be %d\n",messageSize);

        // Counts the bytes from the tag to the end of the array. The size needed adds one tag byte
        // and one length byte, plus the two extra length bytes when present.
        int dataSize = userData.length - NDEFStartIndex;
		messageSize += (1+iOffsetAdd+1);

		isNDEFDataFull = (dataSize>=messageSize);
		
		return isNDEFDataFull;
	}

    public byte[] getRawData() {
        return rawData;
    }
    public int getFirstBlock() {
        return 1;
    }
    /**
     * True when a 0x03 byte and a 0xFE byte both appear anywhere in the array. Their order and
     * positions are not checked, so FE before 03 also counts.
     */
    public boolean hasNdefStartAndEnd(byte[] userData)
	{
		boolean isNDEFDataStartAndEndBytesFound = false;

		boolean ndefStartByteFound     = false;
		boolean ndefEndByteFound       = false;

		for (int i = 0; i < userData.length; i++)
		{
			byte byfteBuf = userData[i];
			if (byfteBuf == (byte)0x03)
			{
                BasicChip.logger.log("BasicTag isNDEFDataStartAndEndBytesFound found START [03] byte!\n");
				ndefStartByteFound = true;
			}
			else if (byfteBuf == (byte) 0xFE)
			{
                BasicChip.logger.log("BasicTag isNDEFDataStartAndEndBytesFound found END [FE] byte!\n");
				ndefEndByteFound = true;
			}
		}
		if (ndefStartByteFound && ndefEndByteFound)
		{
			isNDEFDataStartAndEndBytesFound = true;
		}
		return isNDEFDataStartAndEndBytesFound;
	}

	public int getSequence()
	{
		return sequence;
	}

	public void parseTagDataInfoBlocks(byte[] bytes)
	{
		BasicChip.logger.log("BasicTag parseTagDataInfoBlocks NOT IMPLEMENTED\n");
	}

	/**
	 * Hex text of a copy of everything buffered so far.
	 */
	public String getDataHex()
	{
		return toHexString(buffer.toByteArray(),-1);
	}

	/**
	 * Stores the hex form of the given bytes, not of the buffer; null gives an empty string.
	 */
	public void setDataString(byte[] userData)
	{
		dataString = toHexString(userData,-1);
        Log.d("","" + dataString);
	}
}
