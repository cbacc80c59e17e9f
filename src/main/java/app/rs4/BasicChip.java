package app.rs4;

import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Stack;

import logging.Logger2;

/**
 * Base of the RS4/NF2 chip engines. The tags, jobs and UART parsers log through its static logger.
 * It holds the tag in the field, the running job (ReaderJob) with its queue (IdQueue, whose id is
 * the reader state) and the MIFARE key bookkeeping, and walks the tag's blocks for the read and
 * write jobs. Subclasses send one block step (authenticate, read, write) in their own frames and
 * hand each reply to onBlockReply.
 */
public abstract class BasicChip implements TagCallback, BlockProvider
{
	public static Logger2 logger = new Logger2();

	// Queue ids (reader states). BasicTag stops an NDEF read early except in states 0 and 9.
	public static final int STATE_IDLE = 0;
	public static final int STATE_SETUP = 1;
	public static final int STATE_TAG_INFO = 2;
	public static final int STATE_READ_DATA = 3;
	public static final int STATE_READ_NDEF = 4;
	public static final int STATE_WRITE = 5;
	public static final int STATE_LOCK = 6;
	public static final int STATE_CREDENTIAL = 7;
	public static final int STATE_CONFIG = 8;
	public static final int STATE_READ_CHECK = 9;

	// The block step waiting for its reply
	protected static final int STEP_NONE = 0;
	protected static final int STEP_AUTH = 1;
	protected static final int STEP_READ = 2;
	protected static final int STEP_WRITE = 3;

	protected ChipHost host;
	protected BasicTag tag;
	protected ReaderJob reader = new ReaderJob(0);
	protected IdQueue queue;

	protected int step = STEP_NONE;
	// STEP_READ or STEP_WRITE: what the block walk does once the sector is open
	protected int blockStep = STEP_NONE;
	protected int blockIndex;
	protected int firstBlock;
	protected int lastBlock;
	protected int writeState;
	protected byte[] data;
	protected byte[] chunk;
	protected int dataOffset;
	protected int statusWord;

	/**
	 * resetDefaultKeys pushes the keys of BasicTag.byteArrays in reverse, so pops give them in
	 * order: FF.., A0..A5, D3F7...
	 */
	protected Stack keyStack = new Stack();
	protected HashMap authSectors = new HashMap();
	protected byte[] currentKey;

	public BasicChip(ChipHost host)
	{
		this.host = host;
		resetDefaultKeys();
	}

	public static void setLogger(Logger2 l) { logger = l; }

	public BasicTag getMemory()
	{
		return tag;
	}

	// ---- jobs ----

	protected void startJob(int jobId, int state)
	{
		logger.logFormat("BasicChip.startJob %d state %d\n", jobId, state);
		reader = new ReaderJob(jobId);
		reader.startJob();
		queue = new IdQueue(this, state);
		queue.activate();
		step = STEP_NONE;
		authSectors.clear();
	}

	/**
	 * Ends the running job and reports it. The host may start the next job from jobDone, so
	 * callers return right after.
	 */
	protected void finishJob(int result)
	{
		logger.logFormat("BasicChip.finishJob %d result %d\n", reader.getJobId(), result);
		step = STEP_NONE;
		if (queue != null)
			queue.deactivate();
		reader.endJob();
		host.jobDone(reader.getJobId(), result);
	}

	/**
	 * Tag jobs need a card in the field; without one they end at once with result 3. Only a
	 * range the tag sets up for this job bounds its reads.
	 */
	protected boolean startTagJob(int jobId, int state)
	{
		startJob(jobId, state);
		if (tag == null)
		{
			finishJob(3);
			return false;
		}
		tag.m_iLastReadBlock = -1;
		return true;
	}

	public void readUserData(int size)
	{
		if (!startTagJob(102, STATE_READ_DATA))
			return;
		if (!tag.isReadable())
		{
			finishJob(6);
			return;
		}
		tag.readUserData(size);
		startBlockRead(tag.getReadStartBlock());
	}

	public void readNdef()
	{
		if (!startTagJob(103, STATE_READ_NDEF))
			return;
		if (!tag.isNdefReadable())
		{
			finishJob(6);
			return;
		}
		tag.setNdefToReadParameters();
		startBlockRead(tag.getReadStartBlock());
	}

	public void writeUserData(int block, String text)
	{
		if (!startTagJob(129, STATE_WRITE))
			return;
		if (!tag.isReadable())
		{
			finishJob(6);
			return;
		}
		tag.writeUserData(block, text);
		startWrite(tag.padToBlockSize(tag.getUserData()));
	}

	/** Job 131 reads the written blocks back and checks them; job 130 does not. */
	public void writeNdef(int block, byte[] ndef, boolean withReadCheck)
	{
		if (!startTagJob(withReadCheck ? 131 : 130, STATE_WRITE))
			return;
		if (!tag.ndefAllowed)
		{
			finishJob(6);
			return;
		}
		tag.writeNdefMessage(block, ndef);
		startWrite(tag.getUserData());
	}

	/**
	 * Writes from the tag's write block on. A tag that set up an info range for the write has
	 * those blocks read first: unreadable gives 4, a locked tag -13.
	 */
	protected void startWrite(byte[] writeData)
	{
		if (writeData == null)
		{
			finishJob(6);
			return;
		}
		data = tag.transformWriteData(writeData);
		firstBlock = tag.getWriteSize();
		writeState = queue.getQueueId();
		if (tag.m_iLastReadBlock > 0)
		{
			queue = new IdQueue(this, STATE_TAG_INFO);
			queue.activate();
			startBlockRead(tag.getReadStartBlock());
		}
		else
			startBlockWrite();
	}

	protected void startBlockRead(int block)
	{
		blockStep = STEP_READ;
		blockIndex = block;
		requestBlock();
	}

	protected void startBlockWrite()
	{
		blockStep = STEP_WRITE;
		blockIndex = firstBlock;
		lastBlock = -1;
		dataOffset = 0;
		chunk = readNextChunk();
		if (chunk == null)
			writeDone();
		else
			requestBlock();
	}

	/** Opens the block's sector first where the tag needs it, trying the keys in turn. */
	protected void requestBlock()
	{
		if (isAuthenticationRequired(blockIndex))
		{
			resetDefaultKeys();
			sendNextKey();
		}
		else
			sendBlockStep();
	}

	protected void sendNextKey()
	{
		currentKey = popDefaultKey();
		if (currentKey == null)
		{
			logger.logFormat("BasicChip: no key opens the sector of block %d\n", blockIndex);
			blockFailed();
			return;
		}
		step = STEP_AUTH;
		sendAuth(blockIndex, currentKey);
	}

	protected void sendBlockStep()
	{
		step = blockStep;
		if (blockStep == STEP_READ)
			sendRead(blockIndex);
		else
			sendWrite(blockIndex, chunk);
	}

	/** The reply to the pending block step: ok, and the data it carries (read steps). */
	protected void onBlockReply(boolean ok, byte[] reply)
	{
		logger.logFormat("BasicChip.onBlockReply step %d block %d ok %B\n", step, blockIndex, ok);
		switch (step)
		{
			case STEP_AUTH:
				if (ok)
				{
					authSectors.put(getSector(blockIndex), Boolean.TRUE);
					sendBlockStep();
				}
				else
					sendNextKey();
				break;

			case STEP_READ:
				if (!ok)
				{
					blockFailed();
					break;
				}
				int size = tag.getBlockSize();
				tag.appendReadData(blockIndex, reply.length > size ? Arrays.copyOf(reply, size) : reply);
				blockIndex = tag.getNextBlock(blockIndex);
				notifyProgress(blockIndex < 0 ? 100 : 0, tag.getData().length);
				if (blockIndex < 0)
					readDone();
				else
					requestBlock();
				break;

			case STEP_WRITE:
				if (!ok)
				{
					blockFailed();
					break;
				}
				lastBlock = blockIndex;
				chunk = readNextChunk();
				notifyProgress(dataOffset * 100 / data.length, dataOffset);
				if (chunk == null)
					writeDone();
				else
				{
					blockIndex = nextWriteBlock(blockIndex);
					requestBlock();
				}
				break;

			default:
				logger.log("BasicChip.onBlockReply: no block step pending\n");
				break;
		}
	}

	protected void readDone()
	{
		switch (queue.getQueueId())
		{
			case STATE_TAG_INFO:
				tag.parseTagDataInfoBlocks(tag.getData());
				tag.m_iLastReadBlock = -1;
				if (tag.isLocked())
				{
					notifyError(-13);
					return;
				}
				queue = new IdQueue(this, writeState);
				queue.activate();
				startBlockWrite();
				break;

			case STATE_READ_CHECK:
				if (BasicTag.containsBytes(data, tag.getData()))
					notifyDone();
				else
					notifyError(0);
				break;

			default:
				notifyDone();
				break;
		}
	}

	protected void writeDone()
	{
		if (reader.getJobId() == 131 && lastBlock >= 0)
		{
			// Reads the written blocks back and looks for the written bytes in them; the sectors
			// are opened again.
			queue = new IdQueue(this, STATE_READ_CHECK);
			queue.activate();
			authSectors.clear();
			tag.setReadTagInfoDataParameters(firstBlock, lastBlock - firstBlock + 1);
			tag.m_iBlockNumber = lastBlock + 1;
			startBlockRead(firstBlock);
		}
		else
			notifyDone();
	}

	protected void blockFailed()
	{
		notifyError(queue.getQueueId() == STATE_TAG_INFO ? 4 : 0);
	}

	/** The next block-size piece of the write data, zero padded at the end; null when done. */
	protected byte[] readNextChunk()
	{
		if (dataOffset >= data.length)
			return null;
		int size = tag.getBlockSize();
		byte[] piece = new byte[size];
		System.arraycopy(data, dataOffset, piece, 0, Math.min(size, data.length - dataOffset));
		dataOffset += size;
		return piece;
	}

	protected int nextWriteBlock(int block)
	{
		int next = block + 1;
		if (tag.isPasswordProtected() && isTrailerBlock(next))
			next++;
		return next;
	}

	// ---- card in the field ----

	protected void onTagFound(BasicTag found)
	{
		logger.log("BasicChip.onTagFound\n");
		tag = found;
		host.onCardInserted();
		host.onCardData(found);
	}

	/** A tag job still running ends with result 3. */
	protected void onTagRemoved()
	{
		logger.log("BasicChip.onTagRemoved\n");
		int state = getReaderState();
		tag = null;
		if (state != STATE_IDLE && state != STATE_SETUP && state != STATE_CONFIG)
			finishJob(3);
		host.onBusy();
	}

	// ---- MIFARE keys and sectors ----

	public void resetDefaultKeys()
	{
		keyStack.clear();
		for (int i = BasicTag.byteArrays.length - 1; i >= 0; --i)
			keyStack.push(BasicTag.byteArrays[i]);
	}

	/** Returns null once every key was tried. */
	public byte[] popDefaultKey()
	{
		byte[] key = null;
		try
		{
			key = (byte[]) keyStack.pop();
		}
		catch (EmptyStackException e)
		{
			// no keys left
		}
		return key;
	}

	/** Only password protected (MIFARE Classic) tags, and only for a sector not opened yet. */
	public boolean isAuthenticationRequired(int block)
	{
		return tag.isPasswordProtected() && !Boolean.TRUE.equals(authSectors.get(getSector(block)));
	}

	/** MIFARE Classic: 4 blocks per sector below block 128, 16 above. */
	protected static int getSector(int block)
	{
		return block < 128 ? block / 4 : 32 + (block - 128) / 16;
	}

	/** The last block of each sector holds its keys and access bits. */
	protected static boolean isTrailerBlock(int block)
	{
		return block < 128 ? block % 4 == 3 : block % 16 == 15;
	}

	// ---- TagCallback ----

	public int getReaderState()
	{
		return (queue != null && queue.isActive()) ? queue.getQueueId() : STATE_IDLE;
	}

	/** Tags report their errors here; the host shows them. */
	public void log(String msg)
	{
		logger.logFormat("%s\n", msg);
		host.showMessage(msg);
	}

	public void notifyProgress(int iPercent, int bytesRead)
	{
		logger.logFormat("BasicChip.progress %d%% (%d bytes)\n", iPercent, bytesRead);
	}

	public void notifyDone()
	{
		finishJob(1);
	}

	public void notifyError(int iErrorCode)
	{
		finishJob(iErrorCode);
	}

	// ---- one block step in the subclass's frames ----

	protected abstract void sendAuth(int block, byte[] key);

	protected abstract void sendRead(int block);

	protected abstract void sendWrite(int block, byte[] blockData);
}
