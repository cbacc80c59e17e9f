package nfc.chip;

import android.content.Context;

import app.profile.BitFormat;
import app.profile.ProfileEngine;
import app.rs4.ReaderJob;
import profile.ProfileFormat;
import profile.ProfileManager;
import rfid.scanner.GrowableBuffer;
import rfid.scanner.ScannerHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Engine of the NF4 reader (TWN4 simple protocol, frames from FrameBuilder). Each command starts one
 * job; its frames go out through ChipCallback.sendData and every reply line (hex text, its first
 * byte the reader's status, 00 = no error) moves the job on. A job ends through sendKeyCommand,
 * which reports (job, result) to the callback: 1 done, 0 failed, 4 tag info not readable, 6 tag
 * type not supported, -13 write refused by the tag (locked).
 *
 * Jobs: 101 setup (version, then the enabled tag types), 102 read user data, 103 read NDEF, 112
 * stop search, 129 write user data, 130 write NDEF, 131 write NDEF and read it back, 132 search
 * tag, 133 read hash, 134 write AFI.
 */
public class TwnChip extends BasicChip {

	static final int STEP_NONE = 0;
	static final int STEP_VERSION = 1;
	static final int STEP_TAG_TYPES = 2;
	static final int STEP_SEARCH = 3;
	static final int STEP_ATQA = 4;
	static final int STEP_SAK = 5;
	static final int STEP_PAC = 6;
	static final int STEP_STOP = 7;
	static final int STEP_HASH = 8;
	static final int STEP_AFI = 9;
	static final int STEP_LOGIN = 10;
	static final int STEP_RESELECT = 11;
	static final int STEP_BLOCK = 12;
	static final int STEP_SELECT_APP = 13;

	/** Block operations: tag info blocks, data read, data write, read back after a write. */
	static final int OP_INFO = 1;
	static final int OP_READ = 2;
	static final int OP_WRITE = 3;
	static final int OP_VERIFY = 4;

	/**
	 * Set from the scanner's forceFlag before each search: a found tag ends the search at once,
	 * without the PACS and MIFARE type reads.
	 */
	public boolean ignoreSearchTag;

	protected Context context;

	/** In auto mode a tag left on the reader is reported once, until a search finds no tag. */
	protected boolean autoMode;
	protected boolean showTechInfo;

	/** FAC read: on/off, and the start bit and bit count used when no FAC profile has the bit length. */
	protected boolean facCheck;
	protected int facStart = 2;
	protected int facCount = 8;

	protected int step = STEP_NONE;
	protected int op;
	protected int currentBlock;
	protected int authBlock;
	protected byte[] currentKey;
	protected boolean appSelected;
	protected byte[] pendingChunk;

	protected String lastTagId;
	protected int foundType;
	protected int foundBits;
	protected byte[] foundId;
	protected byte[] atqa;

	protected ArrayList<Integer> writtenBlocks = new ArrayList<Integer>();
	protected int verifyIndex;
	protected GrowableBuffer verifyData;

	public TwnChip(ChipCallback callback, Context ctx) {
		super(callback);
		this.context = ctx;
		// The capacity is the tags' block limit; 0 and 9 would turn off their NDEF-complete stop.
		this.queue = new BlockQueue(this, 16);
		loadDefaultKeys();
	}

	public void setAutoMode(boolean autoMode) {
		this.autoMode = autoMode;
	}

	public void setShowTechInfo(boolean showTechInfo) {
		this.showTechInfo = showTechInfo;
	}

	public void setFacReadParams(boolean check, int start, int count) {
		this.facCheck = check;
		this.facStart = start;
		this.facCount = count;
	}

	/**
	 * Starts job cmd. Returns false, sending nothing, while another job runs, when a tag job has no
	 * tag, or for an unknown command.
	 */
	@Override
	public boolean sendCommand(int cmd) {
		ScannerHandler.log.printf("TwnChip.sendCommand %d\n", cmd);

		if (reader != null && reader.isJobActive()) {
			ScannerHandler.log.printf("TwnChip.sendCommand job %d still active\n", reader.getJobId());
			return false;
		}
		switch (cmd) {
		case 101: case 112: case 132: case 133:
			break;
		case 102: case 103: case 129: case 130: case 131: case 134:
			if (tag == null) {
				ScannerHandler.log.print("TwnChip.sendCommand no tag\n");
				return false;
			}
			break;
		default:
			return false;
		}

		reader = new ReaderJob(cmd);
		reader.startJob();

		switch (cmd) {
		case 101:
			if (FrameBuilder.countActiveTags(context) == 0) {
				callback.showDebug("No NF4 tag type is enabled.\nNo tag can be read until one is enabled in the NF4 tag type settings.");
			}
			send(STEP_VERSION, FrameBuilder.getVersion());
			break;
		case 102:
			if (isTagState(1, 3, 4)) startRead(); else finishJob(6);
			break;
		case 103:
			if (isTagState(1, 3, 4, 7)) startRead(); else finishJob(6);
			break;
		case 112:
			send(STEP_STOP, FrameBuilder.stopSearch());
			break;
		case 129: case 130: case 131:
			if (isTagState(1, 3, 4)) startWrite(); else finishJob(6);
			break;
		case 132:
			send(STEP_SEARCH, FrameBuilder.searchTag());
			break;
		case 133:
			send(STEP_HASH, FrameBuilder.readHash());
			break;
		case 134:
			// The AFI belongs to ISO15693 tags only.
			if (tag.getState() == 4) {
				send(STEP_AFI, FrameBuilder.iso15693WriteAfi(callback.readStatus()));
			} else {
				callback.setBusy(true);
				finishJob(6);
			}
			break;
		}
		return true;
	}

	/**
	 * One reply line (hex text). With no command pending the line is the reader's own tag output
	 * and goes to the callback as a serial number.
	 */
	public void newData(byte[] data) {
		String text = new String(data, StandardCharsets.US_ASCII).trim();

		if (reader == null || !reader.isJobActive() || step == STEP_NONE) {
			ScannerHandler.log.print("TwnChip.newData without a pending command: tag ID\n");
			if (text.length() > 0) {
				callback.showError(text);
			}
			return;
		}

		byte[] reply = parseHex(text);
		if (reply == null || reply.length == 0) {
			ScannerHandler.log.printf("TwnChip.newData unexpected reply (%d chars) in step %d\n", text.length(), step);
			callback.showMessage("NF4 reader: unexpected reply");
			failJob(0);
			return;
		}
		if (reply[0] != 0) {
			ScannerHandler.log.printf("TwnChip.newData status %d in step %d\n", reply[0] & 0xFF, step);
			callback.showMessage("NF4 reader error: " + statusText(reply[0] & 0xFF));
			failJob(0);
			return;
		}
		boolean ok = reply.length > 1 && reply[1] != 0;

		switch (step) {
		case STEP_VERSION:
			onVersion(reply);
			break;
		case STEP_TAG_TYPES:
		case STEP_STOP:
			finishJob(1);
			break;
		case STEP_SEARCH:
			onSearchTag(reply, ok);
			break;
		case STEP_ATQA:
			atqa = ok && reply.length >= 4 ? Arrays.copyOfRange(reply, 2, 4) : new byte[2];
			send(STEP_SAK, FrameBuilder.getSak());
			break;
		case STEP_SAK:
			createTag(BasicTag.createMifareTag(atqa, ok && reply.length >= 3 ? reply[2] : 0, this));
			break;
		case STEP_PAC:
			if (ok && reply.length >= 4) {
				decodePacs(payload(reply, 3), reply[2] & 0xFF);
			} else {
				tag.setName("-1");
			}
			finishJob(1);
			break;
		case STEP_HASH:
			if (ok && reply.length >= 3) {
				callback.showWarning(new String(payload(reply, 2), StandardCharsets.US_ASCII));
			}
			finishJob(ok ? 1 : 0);
			break;
		case STEP_AFI:
			// The tag's own answer starts with its flags byte, 00 when the write was accepted.
			boolean written = ok && (reply.length < 4 || reply[3] == 0);
			callback.setBusy(!written);
			finishJob(written ? 1 : 0);
			break;
		case STEP_LOGIN:
			onLogin(ok);
			break;
		case STEP_RESELECT:
			if (ok) {
				beginAuthentication(authBlock);
			} else {
				failJob(op == OP_INFO ? 4 : 0);
			}
			break;
		case STEP_SELECT_APP:
			if (ok) {
				appSelected = true;
				send(STEP_BLOCK, readFrame(currentBlock));
			} else {
				failJob(0);
			}
			break;
		case STEP_BLOCK:
			onBlock(reply, ok);
			break;
		}
	}

	/**
	 * The command timed out: the callback resends the last frame or reconnects.
	 */
	public void noResponse(int lastCmd) {
		ScannerHandler.log.printf("TwnChip.noResponse %d (step %d)\n", lastCmd, step);
		callback.disconnect();
	}

	@Override
	protected void beginAuthentication(int block) {
		authBlock = block;
		int sector = block / tag.getBlocksPerSector();
		Integer slot = (Integer) sectorKeys.get(sector);
		byte[] key;

		if (slot != null) {
			key = getKeyForSlot(slot);
		} else {
			if (currentKey == null) {
				currentKey = popDefaultKey();
			}
			key = currentKey;
		}
		ScannerHandler.log.printf("TwnChip.beginAuthentication block %d sector %d\n", block, sector);
		send(STEP_LOGIN, FrameBuilder.mifareLogin(key, sector));
	}

	@Override
	public void handleBlockRetry(int blockNum) {
		currentBlock = blockNum;
		if (op == OP_WRITE) {
			send(STEP_BLOCK, writeFrame(blockNum, pendingChunk));
		} else if (tag.getState() == 7 && !appSelected) {
			send(STEP_SELECT_APP, FrameBuilder.desfireSelectNdefApplication());
		} else {
			send(STEP_BLOCK, readFrame(blockNum));
		}
	}

	private void send(int nextStep, byte[] frame) {
		step = nextStep;
		callback.sendData(frame, reader.getJobId());
	}

	private void finishJob(int result) {
		ScannerHandler.log.printf("TwnChip.finishJob %d result %d\n", reader.getJobId(), result);
		step = STEP_NONE;
		sendKeyCommand(result);
	}

	/** A write-AFI job that fails still has to report its AFI result. */
	private void failJob(int result) {
		if (reader.getJobId() == 134) {
			callback.setBusy(true);
		}
		finishJob(result);
	}

	private boolean isTagState(int... states) {
		for (int s : states) {
			if (tag.getState() == s) {
				return true;
			}
		}
		return false;
	}

	private void onVersion(byte[] reply) {
		if (reply.length >= 2) {
			String version = new String(payload(reply, 1), StandardCharsets.US_ASCII);
			callback.logInfo(version);

			// The third field names the reader's App, its working mode, e.g. "TWN4/B1.64/NCF4.06".
			String[] fields = version.split("/");
			if (fields.length > 2 && !fields[2].equals(callback.getDeviceId())) {
				callback.showStatus(fields[2]);
			}
		}
		send(STEP_TAG_TYPES, FrameBuilder.setTagTypes(context));
	}

	private void onSearchTag(byte[] reply, boolean found) {
		if (!found || reply.length < 5) {
			lastTagId = null;
			finishJob(0);
			return;
		}
		foundType = reply[2] & 0xFF;
		foundBits = reply[3] & 0xFF;
		foundId = payload(reply, 4);

		String id = BasicTag.toHex(foundId, -1);
		if (autoMode && id.equals(lastTagId)) {
			ScannerHandler.log.print("TwnChip.onSearchTag same tag, not reported again\n");
			finishJob(0);
			return;
		}
		lastTagId = id;

		if (foundType == 0x80 && !ignoreSearchTag) {
			// ISO14443A: ATQA and SAK tell the MIFARE type.
			send(STEP_ATQA, FrameBuilder.getAtqa());
			return;
		}
		createTag(BasicTag.createTagForType(this, (byte) foundType));
	}

	private void createTag(BasicTag newTag) {
		tag = newTag;
		tag.cardType = (byte) foundType;
		tag.setSerialNumber(BasicTag.toHex(foundId, -1));
		ScannerHandler.log.printf("TwnChip.createTag type %02X, %d bits, state %d\n", foundType, foundBits, tag.getState());

		callback.signalReady();
		if (showTechInfo) {
			callback.showMessage("Tag type: " + FrameBuilder.describeTagType(foundType) + "\nID bits: " + foundBits);
		}

		if (ignoreSearchTag) {
			finishJob(1);
		} else if (foundType == 0x84) {
			// HID iClass: the PAC is read apart from the serial number.
			send(STEP_PAC, FrameBuilder.getPacBits());
		} else {
			if (foundType < 0x80) {
				// LF credentials carry their PAC bits as the ID.
				decodePacs(foundId, foundBits);
			}
			finishJob(1);
		}
	}

	/**
	 * Sends the raw PAC to the wizards ("26-bit,hex"), then sets the tag's name to the badge number
	 * that the PACS profile of this bit length selects, and with FAC read on its tag ID to the FAC
	 * followed by the delimiter. Without a profile the name stays null and the tag is marked not
	 * writable; bits out of range give the name "-1".
	 */
	private void decodePacs(byte[] pac, int bitCount) {
		callback.showInfo(bitCount + "-bit," + BasicTag.toHex(pac, -1));
		tag.lastSector = bitCount;

		ProfileManager pacsProfiles = ProfileManager.getInstance(context);
		pacsProfiles.loadProfile();
		ProfileFormat format = null;
		for (Object item : pacsProfiles.profile.getFormats()) {
			if (((ProfileFormat) item).getFormatId() == bitCount) {
				format = (ProfileFormat) item;
			}
		}
		if (format == null) {
			ScannerHandler.log.printf("TwnChip.decodePacs no PACS profile for %d bits\n", bitCount);
			tag.isWritable = false;
			return;
		}
		long badge = readBits(pac, format.getStartBit(), format.getBitCount());
		tag.setName(badge < 0 ? "-1" : String.valueOf(badge));

		if (facCheck) {
			int start = facStart;
			int count = facCount;
			String delimiter = ":";
			ProfileEngine facProfiles = ProfileEngine.getInstance(context);
			facProfiles.load();
			for (Object item : facProfiles.profile.getFormats()) {
				BitFormat facFormat = (BitFormat) item;
				if (facFormat.getFormatId() == bitCount) {
					start = facFormat.getStartBit();
					count = facFormat.getBitCount();
					delimiter = facFormat.getDelimiter();
				}
			}
			long fac = readBits(pac, start, count);
			if (fac >= 0) {
				tag.setTagId(fac + delimiter);
			}
		}
	}

	/**
	 * Value of count bits from bit start, bit 0 being the top bit of the first byte (the bit order
	 * of the hex the wizards show). -1 when the range does not fit.
	 */
	static long readBits(byte[] data, int start, int count) {
		if (start < 0 || count <= 0 || count > 63 || start + count > data.length * 8) {
			return -1;
		}
		long value = 0;
		for (int i = start; i < start + count; i++) {
			value = (value << 1) | ((data[i / 8] >> (7 - i % 8)) & 1);
		}
		return value;
	}

	private void startRead() {
		prepareBlockJob();
		// MIFARE Classic first reads its tag info blocks (the MAD sector).
		op = tag.requiresAuthentication() ? OP_INFO : OP_READ;
		requestBlock(tag.getStartBlock());
	}

	private void startWrite() {
		prepareBlockJob();
		if (tag.requiresAuthentication()) {
			op = OP_INFO;
			requestBlock(tag.getStartBlock());
		} else {
			beginWrite();
		}
	}

	private void prepareBlockJob() {
		appSelected = false;
		currentKey = null;
		resetDefaultKeys();
		authSectors.clear();
	}

	/**
	 * Queues authentication when the block needs it, then the block itself.
	 */
	private void requestBlock(int block) {
		currentBlock = block;
		if (tag.requiresAuthentication() && isAuthenticationRequired(block)) {
			queue.activate();
			queue.addItem(block);
		}
		reader.addPending(block);
		if (!processNextCommand()) {
			finishJob(0);
		}
	}

	/**
	 * A refused key is followed by the next default key; the tag has to be selected again first.
	 */
	private void onLogin(boolean ok) {
		int sector = authBlock / tag.getBlocksPerSector();
		if (ok) {
			authSectors.put(sector, true);
			currentKey = null;
			resetDefaultKeys();
			if (!processNextCommand()) {
				finishJob(0);
			}
			return;
		}
		sectorKeys.remove(sector);
		currentKey = popDefaultKey();
		if (currentKey == null) {
			ScannerHandler.log.printf("TwnChip.onLogin no key for sector %d\n", sector);
			failJob(op == OP_INFO ? 4 : 0);
		} else {
			send(STEP_RESELECT, FrameBuilder.searchTag());
		}
	}

	private void onBlock(byte[] reply, boolean ok) {
		if (op == OP_WRITE) {
			if (ok) {
				writeNextBlock();
			} else {
				finishJob(-13);
			}
			return;
		}
		if (!ok) {
			// A read that stops midway leaves the part read in the tag.
			finishJob(op == OP_INFO ? 4 : 0);
			return;
		}
		byte[] blockData = blockData(reply);
		switch (op) {
		case OP_INFO:
			tag.appendData(currentBlock, blockData);
			if (currentBlock + 1 < tag.lastReadBlock) {
				requestBlock(currentBlock + 1);
			} else {
				onTagInfo();
			}
			break;
		case OP_READ:
			tag.appendData(currentBlock, blockData);
			int next = tag.getNextBlock(currentBlock);
			if (next < 0) {
				finishJob(1);
			} else {
				requestBlock(next);
			}
			break;
		case OP_VERIFY:
			verifyData.writeBytes(blockData, 0, blockData.length);
			verifyIndex++;
			if (verifyIndex < writtenBlocks.size()) {
				requestBlock(writtenBlocks.get(verifyIndex));
			} else {
				finishJob(BasicTag.containsSequence(tag.getDataBytes(), verifyData.toByteArray()) ? 1 : 0);
			}
			break;
		}
	}

	/**
	 * The tag info blocks are in: the tag parses them, then sets up the data read or the write.
	 */
	private void onTagInfo() {
		tag.parseDataBlocks(tag.getBufferData());
		if (!tag.isReadComplete()) {
			finishJob(4);
			return;
		}
		int job = reader.getJobId();
		if (job == 102 || job == 103) {
			if (job == 103) {
				tag.prepareNdefRead();
			} else {
				tag.onNdefReadPrepared();
			}
			op = OP_READ;
			requestBlock(tag.getStartBlock());
		} else {
			tag.onCardReady();
			beginWrite();
		}
	}

	private void beginWrite() {
		data = tag.getWriteData();
		if (data == null) {
			finishJob(0);
			return;
		}
		// User data goes to any tag layout; NDEF and MIFARE layouts are checked for space.
		if ((reader.getJobId() != 129 || tag.requiresAuthentication()) && !tag.supportsNdef()) {
			finishJob(0);
			return;
		}
		dataOffset = 0;
		writtenBlocks.clear();
		op = OP_WRITE;
		writeBlock(tag.getWriteBlockCount());
	}

	private void writeBlock(int block) {
		pendingChunk = readNextChunk();
		writtenBlocks.add(block);
		requestBlock(block);
	}

	private void writeNextBlock() {
		if (!hasMoreData()) {
			onWriteDone();
			return;
		}
		// MIFARE Classic steps over its sector trailers.
		int next = tag.requiresAuthentication() ? tag.getNextBlock(currentBlock) : currentBlock + 1;
		if (next < 0) {
			callback.showMessage("Error. Data to write is bigger than tag capacity");
			finishJob(0);
			return;
		}
		writeBlock(next);
	}

	/**
	 * Job 131 reads the written blocks back (MIFARE trailers left out) and checks that they hold
	 * the data.
	 */
	private void onWriteDone() {
		if (reader.getJobId() != 131) {
			finishJob(1);
			return;
		}
		ArrayList<Integer> blocks = new ArrayList<Integer>();
		for (Integer block : writtenBlocks) {
			if (!(tag.requiresAuthentication() && block % tag.getBlocksPerSector() == tag.getBlocksPerSector() - 1)) {
				blocks.add(block);
			}
		}
		writtenBlocks = blocks;
		if (writtenBlocks.isEmpty()) {
			finishJob(1);
			return;
		}
		op = OP_VERIFY;
		verifyIndex = 0;
		verifyData = new GrowableBuffer(0);
		authSectors.clear();
		requestBlock(writtenBlocks.get(0));
	}

	private byte[] readFrame(int block) {
		switch (tag.getState()) {
		case 1:
			return FrameBuilder.mifareReadBlock(block);
		case 3:
			return FrameBuilder.ultralightReadPage(block);
		case 7:
			// The DESFire tag counts its blocks from 1 in steps of its block size: block 1 is
			// offset 0 of the NDEF file.
			return FrameBuilder.desfireReadData(block - 1, tag.getBlockSize());
		default:
			return FrameBuilder.iso15693ReadBlock(block);
		}
	}

	private byte[] writeFrame(int block, byte[] chunk) {
		switch (tag.getState()) {
		case 1:
			return FrameBuilder.mifareWriteBlock(block, chunk);
		case 3:
			return FrameBuilder.ultralightWritePage(block, chunk);
		default:
			return FrameBuilder.iso15693WriteBlock(block, chunk);
		}
	}

	/**
	 * The block bytes of a read reply: ISO15693 replies give a length first; the others give the
	 * bytes, of which one block is kept.
	 */
	private byte[] blockData(byte[] reply) {
		if (tag.getState() == 4) {
			return payload(reply, 2);
		}
		int end = Math.min(reply.length, 2 + tag.getBlockSize());
		return Arrays.copyOfRange(reply, 2, end);
	}

	/** The bytes after the length byte at index lengthIndex, cut to what the reply holds. */
	private static byte[] payload(byte[] reply, int lengthIndex) {
		if (reply.length <= lengthIndex) {
			return new byte[0];
		}
		int length = reply[lengthIndex] & 0xFF;
		int end = Math.min(reply.length, lengthIndex + 1 + length);
		return Arrays.copyOfRange(reply, lengthIndex + 1, end);
	}

	/** Null when the text is not whole hex bytes. */
	static byte[] parseHex(String text) {
		if (text.length() % 2 != 0) {
			return null;
		}
		byte[] result = new byte[text.length() / 2];
		for (int i = 0; i < result.length; i++) {
			int hi = Character.digit(text.charAt(2 * i), 16);
			int lo = Character.digit(text.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			result[i] = (byte) ((hi << 4) | lo);
		}
		return result;
	}

	/** The reader's simple protocol status codes. */
	static String statusText(int status) {
		switch (status) {
		case 1: return "unknown function";
		case 2: return "missing parameter";
		case 3: return "unused parameters";
		case 4: return "invalid function";
		case 5: return "parser error";
		default: return "status " + status;
		}
	}
}
