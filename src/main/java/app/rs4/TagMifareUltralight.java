package app.rs4;

/**
 * MIFARE Ultralight (NFC Forum type 2): 16 pages of 4 bytes. Pages 2-3 hold the lock bytes and
 * the capability container; user data and NDEF start at page 4.
 */
public class TagMifareUltralight extends BasicTag
{
	protected int pageCount = 16;

	public TagMifareUltralight(TagCallback callback)
	{
		super(callback);
		sequence = 3;
		readStartBlock = 4;
		writeSize = 4;
		readable = true;
		ndefReadable = true;
		ndefAllowed = true;
	}

	@Override
	public void readUserData(int _userBytesCount)
	{
		super.readUserData(_userBytesCount);
		readStartBlock = 4;
		m_iBlockNumber = Math.min(4 + (_userBytesCount + blockSize - 1) / blockSize, pageCount);
		BasicChip.logger.logFormat("TagMifareUltralight.readUserData to page %d\n", m_iBlockNumber);
	}

	/** Pages 2 and 3 are read before a write, so that a locked tag is not written. */
	private void readInfoBeforeWrite()
	{
		m_iBlockNumber = pageCount;
		setReadTagInfoDataParameters(2, 2);
	}

	@Override
	public void writeUserData(int iWriteSize, String strUserData)
	{
		super.writeUserData(iWriteSize, strUserData);
		readInfoBeforeWrite();
	}

	@Override
	public void writeNdefMessage(int blocksToWrite, byte[] secondPartData)
	{
		BasicChip.logger.logFormat("TagMifareUltralight.writeNdefMessage from page %d\n", blocksToWrite);
		if (blocksToWrite > writeSize)
			writeSize = blocksToWrite;
		userData = padToBlockSize(secondPartData);
		readInfoBeforeWrite();
	}

	/**
	 * Pages 2 and 3: bytes 2-3 are the static lock bits, byte 7 (capability container byte 3) the
	 * write access, 0x0F meaning read only.
	 */
	@Override
	public void parseTagDataInfoBlocks(byte[] bytes)
	{
		if (bytes.length >= 8)
		{
			userLocked = (bytes[3] & 0xFF) == 0xFF;
			tagLocked = (bytes[7] & 0x0F) == 0x0F;
		}
		BasicChip.logger.logFormat("TagMifareUltralight.parseTagDataInfoBlocks locked %B\n", isLocked());
	}

	/** Sets all static lock bits: page 2, bytes 2-3 (bytes 0-1 are not written by the tag). */
	@Override
	public void setLockTagParameters()
	{
		userData = new byte[] {0x00, 0x00, (byte)0xFF, (byte)0xFF};
		writeSize = 2;
	}
}
