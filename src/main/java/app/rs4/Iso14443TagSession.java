package app.rs4;

/**
 * MIFARE Classic 1K: 64 blocks of 16 bytes, 4 per sector, each sector opened with a key. The last
 * block of a sector is its trailer (keys, access bits) and is never read or written as data. User
 * data and NDEF start at block 4, after the MAD in sector 0.
 */
public class Iso14443TagSession extends BasicTag
{
	protected int blockCount = 64;

	public Iso14443TagSession(TagCallback callback)
	{
		super(callback);
		sequence = 1;
		blockSize = 16;
		defaultBlockSize = 16;
		readStartBlock = 4;
		writeSize = 4;
		readable = true;
		ndefReadable = true;
		ndefAllowed = true;
	}

	@Override
	public boolean isPasswordProtected()
	{
		return true;
	}

	/** Reads size bytes of data blocks from block 4, stepping over the trailers. */
	@Override
	public void readUserData(int _userBytesCount)
	{
		super.readUserData(_userBytesCount);
		int iBlocks = (_userBytesCount + blockSize - 1) / blockSize;
		readStartBlock = 4;
		m_iBlockNumber = Math.min(4 + iBlocks + (iBlocks - 1) / 3, blockCount);
		BasicChip.logger.logFormat("Iso14443TagSession.readUserData to block %d\n", m_iBlockNumber);
	}

	@Override
	public int getNextBlock(int iCurrBlock)
	{
		int iNext = super.getNextBlock(iCurrBlock);
		if (iNext >= 0 && BasicChip.isTrailerBlock(iNext))
			iNext = super.getNextBlock(iNext);
		return iNext;
	}

	/** The message (an NDEF TLV) goes into the data blocks from block 4 on. */
	@Override
	public void writeNdefMessage(int blocksToWrite, byte[] secondPartData)
	{
		BasicChip.logger.logFormat("Iso14443TagSession.writeNdefMessage from block %d\n", blocksToWrite);
		if (blocksToWrite > writeSize)
			writeSize = blocksToWrite;
		userData = padToBlockSize(secondPartData);
	}
}
