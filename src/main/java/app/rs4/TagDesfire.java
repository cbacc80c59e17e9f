package app.rs4;

/**
 * MIFARE DESFire: its data file is read and written in 32-byte pieces from offset 0; a block
 * number is the piece's index.
 */
public class TagDesfire extends BasicTag
{
	public TagDesfire(TagCallback callback)
	{
		super(callback);
		sequence = 7;
		blockSize = 32;
		defaultBlockSize = 32;
		writeSize = 0;
		readable = true;
		ndefReadable = true;
		ndefAllowed = true;
	}

	@Override
	public void readUserData(int _userBytesCount)
	{
		super.readUserData(_userBytesCount);
		readStartBlock = 0;
	}

	@Override
	public void writeNdefMessage(int blocksToWrite, byte[] secondPartData)
	{
		BasicChip.logger.log("TagDesfire.writeNdefMessage\n");
		writeSize = blocksToWrite;
		userData = padToBlockSize(secondPartData);
	}
}
