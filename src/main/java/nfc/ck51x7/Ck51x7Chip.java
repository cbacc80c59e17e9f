package nfc.ck51x7;

import java.util.Arrays;

import app.rs4.BasicChip;
import app.rs4.BasicTag;
import app.rs4.ByteArrayBuilder;
import app.rs4.ChipHost;
import app.rs4.Iso14443TagSession;
import app.rs4.Iso14443bTagSession;
import app.rs4.TagDesfire;
import app.rs4.TagMifareUltralight;

/**
 * NF2 engine on the ck51x7 frames: short frames (UartParser) for payloads up to 250 bytes, long
 * frames (LongUartParser) above; a frame whose first byte is 0x00 or 0x01 is a long one. The
 * module answers each command with a frame of the same type whose first data byte is the status
 * (0x00 ok; for a DESFire tag the card's own status byte), and reports by itself the tags that
 * enter and leave its field.
 */
public class Ck51x7Chip extends BasicChip {

	// Frame types. The module's own command codes are not in the tree: these values stand in.
	/** setup: [quiet 0/1]; reply [status] */
	public static final int FRAME_SETUP = 0x10;
	/** from the module: ISO 14443A tag in the field, [ATQA 2 bytes][UID] */
	public static final int FRAME_TAG_A = 0x20;
	/** from the module: ISO 15693 tag in the field, [UID 8 bytes, LSB first] */
	public static final int FRAME_TAG_V = 0x21;
	/** from the module: the tag left the field */
	public static final int FRAME_TAG_GONE = 0x22;
	/** open a MIFARE sector: [block][0x60 key A][key 6 bytes]; reply [status] */
	public static final int FRAME_AUTH = 0x30;
	/** read: [block]; reply [status][block data] */
	public static final int FRAME_READ = 0x31;
	/** write: [block][block data]; reply [status] */
	public static final int FRAME_WRITE = 0x32;

	/** A short frame's length byte counts at most 252: itself, the type and 250 data bytes. */
	static final int SHORT_FRAME_DATA_MAX = 250;

	protected boolean quietMode;

	public Ck51x7Chip(ChipHost host) {
		super(host);
	}

	public void setQuietMode(boolean quiet) {
		quietMode = quiet;
	}

	/** Job 101: the setup command; its reply ends the job. */
	public void startDefaultJob() {
		startJob(101, STATE_SETUP);
		host.sendRawData(getCommandData(101));
	}

	/** The frame of a fixed command (101 setup); null for others. */
	public byte[] getCommandData(int cmd) {
		if (cmd == 101) {
			return buildFrame(FRAME_SETUP, new byte[] { (byte) (quietMode ? 1 : 0) });
		}
		return null;
	}

	/** A short frame, or a long one when the data does not fit. */
	protected byte[] buildFrame(int type, byte[] data) {
		if (data != null && data.length > SHORT_FRAME_DATA_MAX) {
			return LongUartParser.create(type, 0, data);
		}
		UartParser parser = new UartParser();
		parser.frame.type = (byte) type;
		parser.frame.setData(data);
		return parser.toBytes();
	}

	/**
	 * Handles every whole frame at the front of the bytes and returns what is left (empty when
	 * all were used), which the caller keeps and passes again with the next bytes. A frame with a
	 * wrong checksum is dropped.
	 */
	public byte[] onDataReceived(byte[] bytes) {
		ByteArrayBuilder input = new ByteArrayBuilder(0);
		input.appendBytes(bytes, 0, bytes.length);

		while (input.size() > 0) {
			int before = input.size();
			int first = input.byteAt(0) & 0xff;

			if (first < 2) {
				LongUartParser longFrame = LongUartParser.getUartFrame(input);
				if (longFrame != null) {
					onFrame(longFrame.frame.type & 0xff, frameData(longFrame.frame));
				}
			} else if (first > 252) {
				// no frame starts with this byte: skip it
				byte[] rest = input.toByteArray();
				input.reset();
				input.appendBytes(rest, 1, rest.length - 1);
			} else {
				UartParser shortFrame = UartParser.getUartFrame(input);
				if (shortFrame != null) {
					onFrame(shortFrame.frame.type & 0xff, frameData(shortFrame.frame));
				}
			}

			if (input.size() == before) {
				// an incomplete frame waits for more bytes
				break;
			}
		}
		return input.toByteArray();
	}

	private static byte[] frameData(BaseFrame frame) {
		return frame.data != null ? frame.data : new byte[0];
	}

	protected void onFrame(int type, byte[] data) {
		logger.logFormat("Ck51x7Chip.onFrame type %02X length %d\n", type, data.length);

		switch (type) {
		case FRAME_TAG_A:
			onTagFound(createTag(data));
			break;

		case FRAME_TAG_V:
			BasicTag vicinityTag = new Transport(this);
			vicinityTag.setDataString(BasicTag.reverseBytes(data));
			host.setLastData(vicinityTag.getDataString());
			onTagFound(vicinityTag);
			break;

		case FRAME_TAG_GONE:
			onTagRemoved();
			break;

		case FRAME_SETUP:
			if (getReaderState() == STATE_SETUP) {
				statusWord = status(data);
				finishJob(statusWord == 0 ? 1 : 0);
			}
			break;

		case FRAME_AUTH:
		case FRAME_READ:
		case FRAME_WRITE:
			if (type != frameOfStep()) {
				logger.logFormat("Ck51x7Chip: reply %02X while step %d is pending\n", type, step);
				break;
			}
			statusWord = status(data);
			if (statusWord != 0 && tag instanceof TagDesfire) {
				host.showMessage(DesfireStatus.getMessage(statusWord));
			}
			onBlockReply(statusWord == 0, data.length > 1 ? Arrays.copyOfRange(data, 1, data.length) : new byte[0]);
			break;

		default:
			logger.logFormat("Ck51x7Chip: frame type %02X ignored\n", type);
			break;
		}
	}

	/** The first data byte; a reply without one counts as failed. */
	private static int status(byte[] data) {
		return data.length > 0 ? data[0] & 0xff : 0xff;
	}

	private int frameOfStep() {
		switch (step) {
		case STEP_AUTH:
			return FRAME_AUTH;
		case STEP_READ:
			return FRAME_READ;
		case STEP_WRITE:
			return FRAME_WRITE;
		default:
			return -1;
		}
	}

	/**
	 * The ATQA picks the tag class (CommandSet prefixes: Classic 1K, Classic 4K, Ultralight,
	 * DESFire); the UID follows it. Fewer than three bytes give no tag.
	 */
	protected BasicTag createTag(byte[] data) {
		if (data.length < 3) {
			logger.log("Ck51x7Chip.createTag: no ATQA and UID\n");
			return null;
		}
		byte[] atqa = Arrays.copyOf(data, 2);
		BasicTag found;
		if (Arrays.equals(atqa, CommandSet.FRAME_PREFIX_A)) {
			found = new Iso14443TagSession(this);
		} else if (Arrays.equals(atqa, CommandSet.FRAME_PREFIX_B)) {
			found = new Iso14443bTagSession(this);
		} else if (Arrays.equals(atqa, CommandSet.FRAME_PREFIX_C)) {
			found = new TagMifareUltralight(this);
		} else if (Arrays.equals(atqa, CommandSet.FRAME_PREFIX_D)) {
			found = new TagDesfire(this);
		} else {
			found = new BasicTag(this);
		}
		found.setDataString(Arrays.copyOfRange(data, 2, data.length));
		host.setLastData(found.getDataString());
		return found;
	}

	@Override
	protected void sendAuth(int block, byte[] key) {
		byte[] frameData = new byte[key.length + 2];
		frameData[0] = (byte) block;
		frameData[1] = 0x60;
		System.arraycopy(key, 0, frameData, 2, key.length);
		host.sendRawData(buildFrame(FRAME_AUTH, frameData));
	}

	@Override
	protected void sendRead(int block) {
		host.sendRawData(buildFrame(FRAME_READ, new byte[] { (byte) block }));
	}

	@Override
	protected void sendWrite(int block, byte[] blockData) {
		byte[] frameData = new byte[blockData.length + 1];
		frameData[0] = (byte) block;
		System.arraycopy(blockData, 0, frameData, 1, blockData.length);
		host.sendRawData(buildFrame(FRAME_WRITE, frameData));
	}
}
