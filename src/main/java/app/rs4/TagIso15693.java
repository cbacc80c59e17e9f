package app.rs4;

/**
 * ISO 15693 tag (NFC Forum type 5): 4-byte blocks from block 0. An NDEF message is written
 * behind a four-byte capability container.
 */
public class TagIso15693 extends BasicTag
{
	public TagIso15693(TagCallback callback)
	{
		super(callback);
		BasicChip.logger.log("TagISO15693.created\n");
		this.sequence = 4;
		this.readable = true;
		this.ndefReadable = true;
		this.ndefAllowed = true;
	}

	/**
	 * Prepends the four GD_TAG_CAP_C bytes to the message.
	 */
	private byte[] addCapabilityContainer(byte[] ndefMessage)
	{
		byte[] GD_TAG_CAP_C = new byte[]{(byte) 225, (byte) 64, (byte) 14, (byte) 1};
		ByteArrayBuilder fullNdefData = new ByteArrayBuilder(0);
		fullNdefData.appendBytes(GD_TAG_CAP_C, 0, GD_TAG_CAP_C.length);
		fullNdefData.appendBytes(ndefMessage, 0, ndefMessage.length);
		return fullNdefData.toByteArray();
	}

	@Override
	public void writeNdefMessage(int offset, byte[] ndefMessage)
	{
		BasicChip.logger.log("TagISO15693.writeNDEFMessage \n");

		if (ndefMessage != null)
		{
			this.writeSize = 0;
			// rawData keeps the message without the capability container.
			this.rawData = ndefMessage.clone();

			userData = padToBlockSize(addCapabilityContainer(ndefMessage));
			// Rounds up, so with blockSize 4 a 10-byte message needs 3 blocks.
			int len = (this.userData.length + this.blockSize) - 1;
			this.m_iBlockNumber = len / this.blockSize;

			BasicChip.logger.logFormat("TagISO15693.writeNDEFMessage m_iBlockNumber = %d\n", this.m_iBlockNumber);
		}
		else
		{
			BasicChip.logger.log("TagISO15693.writeNDEFMessage ndef msg is NULL!!! \n");
		}
	}

	@Override
	public void setNdefToReadParametersAlt()
	{
		this.ndefToRead = true;
		this.readStartBlock = 0;
		this.m_iLastReadBlock = this.m_iBlockNumber;

		BasicChip.logger.logFormat("TagISO15693.setReadNDEFWithoutTagInfoParameters set offset =%d, page numbers =%d\n", 0, this.m_iBlockNumber);
	}

	@Override
	public void readUserData(int _userBytesCount)
	{
		super.readUserData(_userBytesCount);

		// This runs after the super call, so block 0 replaces whatever start the base method set.
		this.readStartBlock = 0;
	}

	@Override
	public void onNdefReadSetup()
	{
		// User-data reads start at block 4, while setNdefToReadParametersAlt starts at block 0.
		this.readStartBlock = 4;
		this.m_iLastReadBlock = this.m_iBlockNumber;

		BasicChip.logger.logFormat("TagISO15693.setReadUserDataWithoutTagInfoParameters set offset =%d, page numbers =%d\n", 4, this.m_iBlockNumber);
	}

	@Override
	public void writeUserData(int writeOffset, String message)
	{
		BasicChip.logger.logFormat("TagISO15693.writeUserData (%d)\n", message.length());

		byte[] messageBytes = message.getBytes();
		this.userData = new byte[messageBytes.length];
		System.arraycopy(messageBytes, 0, this.userData, 0, messageBytes.length);
		this.rawData = this.userData.clone();
		// The end block is the write offset plus the blocks of the unformatted length. The tag's
		// own size is not known here, so the check below finds no message too big.
		this.m_iBlockNumber = writeOffset + ((this.userData.length + this.blockSize) - 1) / this.blockSize;

		BasicChip.logger.logFormat("TagISO15693.writeUserData m_iBlockNumber = %d\n", this.m_iBlockNumber);
		this.writeSize = writeOffset;
		this.userData = padToBlockSize(this.userData);

		BasicChip.logger.logFormat("TagISO15693.writeDataAfterGetTagInfo data size is %d\n", this.userData.length);

		int dataLenth = this.userData.length;
		int tagCapacity = (this.m_iBlockNumber * this.blockSize) - (this.writeSize * this.blockSize);
		if (dataLenth > tagCapacity)
		{
			int howMuchMore = this.userData.length - tagCapacity;
			BasicChip.logger.logFormat("!!!!TagISO15693.Error. Data to write is bigger than tag capacity !!!!!!! %d\n", howMuchMore);
			callback.log("Error. Data to write is bigger than tag capacity of " + howMuchMore + " bytes");
		}
	}
}
