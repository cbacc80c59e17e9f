package app.rs4;

import java.util.Arrays;

import nfc.ck51x7.Ck51x7Chip;
import nfc.config.Rs4ContactlessConfig;

/**
 * RS4 engine: the reader's USB CCID messages travel in the ck51x7 frames, the frame type being
 * the message type. The card is reached with APDUs (ApduCommands): each reply is a data block
 * holding the response data and the status word SW1 SW2 (9000 ok). The reader reports a card
 * entering or leaving its slot by itself; the engine then powers the card up and makes its tag
 * from the ATR (BasicTag.createTag).
 */
public class SioCk51x7Chip extends Ck51x7Chip
{
	/** from the reader: slot change, [state]: bit 0 set = card present */
	public static final int MSG_SLOT_CHANGE = 0x50;
	/** power the card up; answered by a data block holding the ATR */
	public static final int MSG_POWER_ON = 0x62;
	/** setup: slot status; answered by MSG_SLOT_STATUS */
	public static final int MSG_GET_SLOT_STATUS = 0x65;
	/** [APDU]; answered by a data block holding the response APDU */
	public static final int MSG_XFR_BLOCK = 0x6F;
	public static final int MSG_DATA_BLOCK = 0x80;
	/** [status]: bits 0-1 card (0, 1 present, 2 none), bits 6-7 command (0 ok, 1 failed) */
	public static final int MSG_SLOT_STATUS = 0x81;

	// What the next data block answers
	private static final int PENDING_NONE = 0;
	private static final int PENDING_ATR = 1;
	private static final int PENDING_BLOCK = 2;
	private static final int PENDING_TAG_ID = 3;
	private static final int PENDING_PACS = 4;
	private static final int PENDING_CONFIG_WRITE = 5;
	private static final int PENDING_CONFIG_READ = 6;

	private int pending = PENDING_NONE;
	private Rs4ContactlessConfig contactlessConfig;
	private boolean cardPresent;

	public SioCk51x7Chip(ChipHost host)
	{
		super(host);
	}

	public int getStatusWord()
	{
		return statusWord;
	}

	public boolean isCardPresent()
	{
		return tag != null;
	}

	/** Failure text of a status word (ISO 7816-4, PC/SC storage card commands). */
	public static String keyTypeName(int status)
	{
		switch (status)
		{
			case 0x9000:
				return "Operation successful";
			case 0x6281:
				return "Part of returned data may be corrupted";
			case 0x6282:
				return "End of data reached before Le bytes";
			case 0x6300:
				return "Operation failed";
			case 0x6700:
				return "Wrong length";
			case 0x6981:
				return "Command incompatible";
			case 0x6982:
				return "Security status not satisfied";
			case 0x6986:
				return "Command not allowed";
			case 0x6A81:
				return "Function not supported";
			case 0x6A82:
				return "File or block not found";
			case 0x6B00:
				return "Wrong parameter P1-P2";
			case 0x6D00:
				return "Instruction code not supported";
			case 0x6E00:
				return "Class not supported";
			default:
				return String.format("RS4 operation failed. Status: %04X", status);
		}
	}

	/**
	 * The frame of a job's command. The APDUs of the tag id (108), PACS (106, 109, 110) and
	 * contactless configuration (104, 105) commands are among those ApduCommands lost.
	 */
	@Override
	public byte[] getCommandData(int cmd)
	{
		switch (cmd)
		{
			case 101:
				return buildFrame(MSG_GET_SLOT_STATUS, null);
			case 104:
				return buildFrame(MSG_XFR_BLOCK, buildConfigCommand());
			case 105:
			case 106:
			case 108:
			case 109:
			case 110:
				return buildFrame(MSG_XFR_BLOCK, ApduCommands.emptyCommand());
			default:
				return null;
		}
	}

	/**
	 * The command header (lost) followed by the tag families as a 16-bit mask, high byte first:
	 * bit 0 all, 1 HF, 2 LF, 3 ISO 14443A, 4 ISO 15693, 5 FeliCa, 6 MIFARE, 7 LEGIC, 8 Topaz.
	 */
	private byte[] buildConfigCommand()
	{
		Rs4ContactlessConfig c = contactlessConfig;
		int mask = (c.getAllTags() ? 0x001 : 0) | (c.getHfTags() ? 0x002 : 0) | (c.getLfTags() ? 0x004 : 0)
				| (c.getIso14443aTags() ? 0x008 : 0) | (c.getIso15693Tags() ? 0x010 : 0) | (c.getFelicaTags() ? 0x020 : 0)
				| (c.getMifareTags() ? 0x040 : 0) | (c.getLegicTags() ? 0x080 : 0) | (c.getTopazTags() ? 0x100 : 0);
		ByteArrayBuilder command = new ByteArrayBuilder(0);
		byte[] header = ApduCommands.emptyCommand();
		command.appendBytes(header, 0, header.length);
		command.appendByte(mask >> 8);
		command.appendByte(mask);
		return command.toByteArray();
	}

	private static Rs4ContactlessConfig parseConfig(byte[] data)
	{
		int mask = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
		Rs4ContactlessConfig c = new Rs4ContactlessConfig();
		c.setAllTags((mask & 0x001) != 0);
		c.setHfTags((mask & 0x002) != 0);
		c.setLfTags((mask & 0x004) != 0);
		c.setIso14443aTags((mask & 0x008) != 0);
		c.setIso15693Tags((mask & 0x010) != 0);
		c.setFelicaTags((mask & 0x020) != 0);
		c.setMifareTags((mask & 0x040) != 0);
		c.setLegicTags((mask & 0x080) != 0);
		c.setTopazTags((mask & 0x100) != 0);
		return c;
	}

	// ---- jobs ----

	/** Job 101 (slot status), then 104 when a configuration was set. */
	public void startContactlessConfigUpdate()
	{
		startJob(101, STATE_SETUP);
		host.sendRawData(getCommandData(101));
	}

	/** Job 105: the configuration read goes to ChipHost.onTagDetected. */
	public void startContactlessConfigReading()
	{
		startJob(105, STATE_CONFIG);
		send(PENDING_CONFIG_READ, getCommandData(105));
	}

	/** Keeps the configuration and writes it (job 104). */
	public void setContactlessConfig(Rs4ContactlessConfig config)
	{
		contactlessConfig = config;
		startJob(104, STATE_CONFIG);
		send(PENDING_CONFIG_WRITE, getCommandData(104));
	}

	/** Job 108: the card serial number goes to ChipHost.newCSN. */
	public void decrementValue()
	{
		if (!startTagJob(108, STATE_CREDENTIAL))
			return;
		send(PENDING_TAG_ID, getCommandData(108));
	}

	/** Job 111: locks the tag; 5 when its type has no lock. */
	public void transferValue()
	{
		if (!startTagJob(111, STATE_LOCK))
			return;
		tag.userData = null;
		tag.setLockTagParameters();
		if (tag.getUserData() == null)
		{
			finishJob(5);
			return;
		}
		startWrite(tag.getUserData());
	}

	/** Job 106: PACS of an LF card. */
	public void readBlock()
	{
		startPacsJob(106);
	}

	/** Job 110: PACS as the reader's keyboard wedge output. */
	public void storeValue()
	{
		startPacsJob(110);
	}

	/** Job 109: PACS over the secure channel. */
	public void restoreValue()
	{
		startPacsJob(109);
	}

	private void startPacsJob(int jobId)
	{
		if (!startTagJob(jobId, STATE_CREDENTIAL))
			return;
		if (jobId == 106 && tag.getSequence() != 6)
		{
			finishJob(6);
			return;
		}
		send(PENDING_PACS, getCommandData(jobId));
	}

	private void send(int awaited, byte[] frame)
	{
		pending = awaited;
		host.sendRawData(frame);
	}

	private void powerOn()
	{
		send(PENDING_ATR, buildFrame(MSG_POWER_ON, null));
	}

	// ---- block steps as APDUs ----

	@Override
	protected void sendAuth(int block, byte[] key)
	{
		send(PENDING_BLOCK, buildFrame(MSG_XFR_BLOCK, ApduCommands.buildExternalAuthCommand(block, 0x60, key)));
	}

	@Override
	protected void sendRead(int block)
	{
		send(PENDING_BLOCK, buildFrame(MSG_XFR_BLOCK, ApduCommands.buildEmptyCommandB(0, block, tag.getBlockSize())));
	}

	@Override
	protected void sendWrite(int block, byte[] blockData)
	{
		send(PENDING_BLOCK, buildFrame(MSG_XFR_BLOCK, ApduCommands.buildUpdateBinaryCommand(block, 0, blockData)));
	}

	// ---- replies ----

	@Override
	protected void onFrame(int type, byte[] data)
	{
		logger.logFormat("SioCk51x7Chip.onFrame type %02X length %d\n", type, data.length);

		switch (type)
		{
			case MSG_SLOT_CHANGE:
				cardPresent = data.length > 0 && (data[0] & 0x01) != 0;
				if (cardPresent)
					powerOn();
				else
				{
					pending = PENDING_NONE;
					onTagRemoved();
				}
				break;

			case MSG_SLOT_STATUS:
				onSlotStatus(data.length > 0 ? data[0] & 0xFF : 0x40);
				break;

			case MSG_DATA_BLOCK:
				onDataBlock(data);
				break;

			default:
				logger.logFormat("SioCk51x7Chip: frame type %02X ignored\n", type);
				break;
		}
	}

	private void onSlotStatus(int status)
	{
		if (getReaderState() != STATE_SETUP)
			return;
		statusWord = status;
		cardPresent = (status & 0x03) != 2;
		if ((status & 0xC0) != 0)
		{
			finishJob(0);
			return;
		}
		finishJob(1);
		if (contactlessConfig != null)
			setContactlessConfig(contactlessConfig);
		else
			powerOnPresentCard();
	}

	/** After the setup, a card already in the slot is handled as if it had just come. */
	private void powerOnPresentCard()
	{
		if (cardPresent && tag == null && getReaderState() == STATE_IDLE)
			powerOn();
	}

	private void onDataBlock(byte[] data)
	{
		int awaited = pending;
		pending = PENDING_NONE;

		if (awaited == PENDING_ATR)
		{
			onTagFound(BasicTag.createTag(this, data.length > 0 ? data : null));
			return;
		}

		byte[] body = data.length >= 2 ? Arrays.copyOf(data, data.length - 2) : new byte[0];
		statusWord = data.length >= 2 ? ((data[data.length - 2] & 0xFF) << 8) | (data[data.length - 1] & 0xFF) : 0;
		boolean ok = statusWord == 0x9000;

		switch (awaited)
		{
			case PENDING_BLOCK:
				onBlockReply(ok, body);
				break;

			case PENDING_TAG_ID:
				if (ok)
				{
					String csn = BasicTag.toHexString(body, -1);
					host.setLastData(csn);
					host.newCSN(csn);
				}
				finishJob(ok ? 1 : 0);
				break;

			case PENDING_PACS:
				if (ok && body.length > 0)
					host.onResponse(body);
				finishJob(!ok ? 0 : (body.length > 0 ? 1 : 2));
				break;

			case PENDING_CONFIG_WRITE:
				finishJob(ok ? 1 : 0);
				powerOnPresentCard();
				break;

			case PENDING_CONFIG_READ:
				if (ok && body.length >= 2)
					host.onTagDetected(parseConfig(body));
				finishJob(!ok ? 0 : (body.length >= 2 ? 1 : 2));
				break;

			default:
				logger.log("SioCk51x7Chip: data block not awaited\n");
				break;
		}
	}
}
