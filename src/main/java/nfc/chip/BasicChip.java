/*
 * Drives block-by-block work on one tag through a reader job, and tracks the keys and
 * authentication state it uses. processNextCommand takes block numbers from the BlockQueue and
 * hands each to the subclass's beginAuthentication, or passes a pending reader block to
 * handleBlockRetry. The public read and write methods first set parameters on the BasicTag, then
 * call sendCommand with a command code. Keys come from a stack of fallback keys popped in turn, or
 * from a slot map filled by loadKey. The tag, reader, queue and data fields start null and must be
 * set before the methods that use them.
 */
package nfc.chip;

import app.rs4.BlockProvider;
import app.rs4.ReaderJob;
import rfid.scanner.ScannerHandler;

import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public abstract class BasicChip implements BlockProvider, ChipHandler {

	public BasicTag tag;
	public ReaderJob reader;

	public BlockQueue queue;
	protected int dataOffset;

	protected byte[] data;

	protected int blockIndex = 0;
	protected int keyNum = 0;
	protected Stack keyStack = new Stack();

	protected HashMap keysBySlot = new HashMap();
	/**
	 * authBlocks, sectorKeys and authSectors are all emptied by clearAuthState; authSectors maps a
	 * sector number to a Boolean that lets isAuthenticationRequired skip sectors already
	 * authenticated.
	 */
	protected HashMap authBlocks = new HashMap();
	protected HashMap sectorKeys = new HashMap();
	protected HashMap authSectors = new HashMap();

	protected ChipCallback callback;

    protected int defaultKeySlot = 0;

	public BasicChip( ChipCallback callback2){
		resetDefaultKeys();
		this.callback=callback2;
		ScannerHandler.log.print("BasicChip object created END\n");
	}

	@Override
	public int getBlockLimit() {
		return queue.getCapacity();
	}

	@Override
	public void logMessage(String str) {
		callback.showMessage(str);
	}

	@Override
	public void clearAuthState() {
		authBlocks.clear();
		sectorKeys.clear();
		authSectors.clear();
	}

	@Override
	public void assignKeyToSector(int sector, int keynum) {
		setKeyForSector(sector, keynum);
	}

	/**
	 * Deactivates the queue only when both queue and reader are set, ends the reader job, then
	 * passes the reader's job id and the given jobId to the callback's writeKeySlot.
	 */
	protected void sendKeyCommand(int jobId) {

		if (queue != null && reader != null) {
			queue.deactivate();
		}

		reader.endJob();
		callback.writeKeySlot(reader.getJobId(), jobId);
	}

	/**
	 * A slot with no entry falls back to the shared static DEFAULT_KEY array itself, not a copy.
	 */
	protected byte[] getKeyForSlot(int slot) {
		ScannerHandler.log.printf("getKey m_keys size %d\n",keysBySlot.size());
		byte[] ret = (byte[]) keysBySlot.get(Integer.valueOf(slot));
		if (ret==null) {
			ScannerHandler.log.print("getKey BasicTag.KEY_MIFARE_DEFAULT\n");
			return BasicTag.DEFAULT_KEY;
		}
		return ret;
	}

	/**
	 * After resetDefaultKeys, keys come off as DEFAULT_KEY, SECOND_KEY, THIRD_KEY; once the stack
	 * is empty each call returns null instead of throwing.
	 */
	public byte[] popDefaultKey() {
		byte[] ret = null;

		try {
			ret = (byte[]) keyStack.pop();
		} catch (EmptyStackException e) {
			// no keys left, null is returned
		}

		return ret;
	}

	public BasicTag getTag() {
		return this.tag;
	}

	/** Returns the next block sized chunk of data, zero padded at the end */
	protected byte[] readNextChunk() {

		if (this.dataOffset >= this.data.length) {
			return null;
		}

		int blockSize = tag.getBlockSize();
		byte buffer[] = new byte[blockSize];

		// Only a chunk that leaves bytes after it takes this branch: with blockSize 4 and 8 bytes
		// of data, offset 4 goes to the else branch even though exactly 4 bytes remain.
		if (this.dataOffset + blockSize < this.data.length) {
			System.arraycopy(this.data, this.dataOffset, buffer, 0, blockSize);
			this.dataOffset += blockSize;
		} else {
			// Copies the remaining bytes; the rest of buffer is already zero because Java zeroes
			// new arrays, and the offset is pinned to the end so the next call returns null.
			System.arraycopy(this.data, this.dataOffset, buffer, 0, this.data.length
					- this.dataOffset);
			int p = blockSize - this.data.length - this.dataOffset - 1;
			int i;

			for (i = 0; i < p; i++) {
				buffer[blockSize - 1 - i] = (byte) 0;
			}
			this.dataOffset = this.data.length;
		}
		return buffer;
	}

	/**
	 * Sector is block divided by blocks per sector, e.g. block 9 with 4 per sector is sector 2. A
	 * sector marked true never needs auth; otherwise a block in authBlocks, the first block of a
	 * sector, or any block below 4 does. Tags whose requiresAuthentication is false, like the base
	 * BasicTag, always give false.
	 */
	public boolean isAuthenticationRequired(int block) {
		if (tag.requiresAuthentication()){
			Boolean authenticated = (Boolean) authSectors.get(block / tag.getBlocksPerSector());
			if( authenticated!=null && authenticated){
				ScannerHandler.log.print("BasicChip.isAuthenticationRequired sector is authenticated No need to auth again\n");
				return false;
			}

			if (authBlocks.containsKey(block)) {
				ScannerHandler.log.print("BasicChip.isAuthenticationRequired m_BlockMap contains key\n");
				return true;
			}
			if(block % tag.getBlocksPerSector() == 0 || block<4){
				ScannerHandler.log.print("BasicChip.isAuthenticationRequired m_BlockMap contains key\n");
				return true;
			}
		}
		return false;
	}

public boolean processNextCommand() {

	int i = queue.pollItem();
	if (i >= 0) {
		beginAuthentication(i);
		return true;
	} else if ( reader.isJobActive()) {
		int rd = reader.takePending();
		if (rd >= 0) {
			queue.deactivate();

			handleBlockRetry(rd);
			return true;
		}
	}
	return false;
}

	protected boolean hasMoreData() {
		return dataOffset < data.length;
	}

	public void loadDefaultKeys() {
		ScannerHandler.log.print("BasicChip.loadDefaultKeys\n");
		resetDefaultKeys();

		// indexOf compares arrays by reference, so each constant finds its own position in
		// ALL_KEYS: DEFAULT_KEY 0, SECOND_KEY 1, THIRD_KEY 2. Slots 2, 1 and 0 are loaded in that
		// order, leaving keyNum and defaultKeySlot at 0.
		List<byte[]> all_keys= Arrays.asList(BasicTag.ALL_KEYS);
		loadKey(all_keys.indexOf(BasicTag.THIRD_KEY),BasicTag.THIRD_KEY, false);
		loadKey(all_keys.indexOf(BasicTag.SECOND_KEY),BasicTag.SECOND_KEY, false);
		loadKey(all_keys.indexOf(BasicTag.DEFAULT_KEY),BasicTag.DEFAULT_KEY, true);

	}

	public void loadKey(int slot_num, byte[] key, boolean setAsDefault) {

		ScannerHandler.log.printf("BasicChip.loadKey to slot %d default: %B\n", slot_num, setAsDefault);

		// Stored as a clone, so later changes to the caller's array do not reach the map; loading
		// the same slot again overwrites it.
		keysBySlot.put(slot_num, key.clone());

		if (setAsDefault){
			defaultKeySlot=slot_num;
		}

		keyNum=slot_num;
	}

	public void resetDefaultKeys() {
		ScannerHandler.log.print("BasicChip.resetDefaultKeysStack\n");
    	keyStack.clear();
    	keyStack.push(BasicTag.THIRD_KEY);
    	keyStack.push(BasicTag.SECOND_KEY);
    	keyStack.push(BasicTag.DEFAULT_KEY);
	}

	/* Add key to the sector key map */
	public void setKeyForSector(int sector, int keyIndex) {
		ScannerHandler.log.printf("BasicChip.setKeyForSector sector %d to keynum %d\n", sector,keyIndex);
		sectorKeys.put(sector, keyIndex);
	}

	protected abstract void beginAuthentication(int block);

	public abstract boolean sendCommand(int cmd);
	public abstract void handleBlockRetry(int blockNum);

	/**
	 * The tag stores the message first and the command, chosen by classicTag, is sent after; the
	 * read and write methods below keep the same set-parameters-then-sendCommand order.
	 */
	public void writeTagData(int startBlock, byte[] writeData,
			boolean classicTag) {
		tag.writeNdefMessage(startBlock,writeData);
		if (classicTag){
			sendCommand(131);
		}else {
			sendCommand(130);
		}
	}

	public void readNdefMessage() {
		tag.setNdefReadParameters();
		sendCommand(103);
	}

	public void readUserData(int size){
		tag.setReadUserDataParameters(size);
		sendCommand(102);
	}

	public void writeUserData(int startBlock, String data) {
		tag.setWriteUserDataParameters(startBlock,data);
		sendCommand(129);
	}

}
