/*
 * Drives an RFID reader whose frames carry a one-byte XOR checksum. sendCommand sends entries from
 * commands2 with the checksum appended, and processCommandResponse picks a handler by lastCommand.
 * Each handler pulls frames from inputBuffer through readCommonResponse and nextPacket, then sends
 * the next queued command or ends the mode or the configuration. Configuration asks the reader for
 * its status to read a firmware string, and sendStartScanning sends the continuous-mode setting
 * followed by start scan. Tag reports arriving outside command mode go through parsePacket, which
 * finds a header byte, slices the payload and stores the tag as reversed hex text in outputBuffer
 * and lastPacket.
 */
package rfid.scanner;

import static rfid.scanner.ScannerHandler.log;

public class IdBlueScanner extends RfidScanner {
	
	/**
	 * Distance from HEADER_BYTE to the payload length byte in parsePacket.
	 */
	private static int LENGTH_OFFSET = 6;
	
	private static final byte HEADER_BYTE = 0x70;
	/**
	 * Reply first bytes accepted by nextPacket besides the table entries; they are held as
	 * unsigned values and cast back to byte for comparison.
	 */
	private static final short NO_OP = ((byte) 0xF1 & 0xFF);
	private static final short ALT_PACKET = ((byte) 0x1F & 0xFF);
	
	/**
	 * Indexed by the command number passed to sendCommand. The first byte of entries 1 to 5 also
	 * identifies the reply frame. Bytes 1 and 2 hold a big-endian count of the bytes after the
	 * three-byte head, excluding the checksum, which is the value nextPacket reads.
	 */
	private static final short commands2[][] = new short[][] {
		// 0x00 - NO_COMMAND
		new short[] {0x01}, 
		// 0x01 - Start scan
		new short[] {0x32, 0x00, 0x01, 0x01}, 
		// 0x02 - Set cont mode (after start scan)
		new short[] {0x08, 0x00, 0x03, 0x00, 0x00, 0x01}, 
		// 0x03 - Save properties 
		new short[] {0x10, 0x00, 0x00},
		// 0x04 - No operation
		new short[] {0x00, 0x00, 0x00},
		// 0x05 - Get status
		new short[] {0x23, 0x00, 0x00}};
	
	String tagBuffer = "";
	
	IdBlueScanner(String address, String caption, ScannerConfig cb, int ph) {
		super(address, caption, cb, ph);
		setupMode = 5;
		startByte = 0x00;
		actionByte = 0x0D;
		log.log("IDBlue scanner object created\n");
	}
	
	/**
	 * XOR of the first len bytes, starting from buf[0], so the buffer must hold at least one byte.
	 * Bytes are sign-extended, but only the low eight bits are compared.
	 */
	private static final int xorChecksum(byte buf[], int len) {
	    int res = buf[0];
	    for (int i = 1; i < len; i++) {
	      res ^= buf[i];
	    }
	    return res;
	}
	
	/**
	 * Checksum for outgoing entries. Example: {0x23, 0x00, 0x00} gives 0x23, and {0x08, 0x00,
	 * 0x03, 0x00, 0x00, 0x01} gives 0x0A.
	 */
	private static final int xorChecksumShorts(short buf[]) {
	    int res = buf[0];
	    for (int i = 1; i < buf.length; i++) {
	      res ^= buf[i];
	    }
	    return res;
	}

	private int indexOfByte(byte buffer[], byte ch) {
		for (int i = 0; i < buffer.length; i++) {
			if (buffer[i] == ch) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Writes the bytes in reverse order as uppercase hex ASCII, two characters each; {0x01, 0xAB}
	 * becomes "AB01".
	 */
	private GrowableBuffer toDisplayable(byte data[]) {
		log.log("getDisplayable\n");
		GrowableBuffer blb = new GrowableBuffer(0);
		for (int i = data.length; i != 0; i--) {
			String s = String.format("%02X", data[i - 1]);
			blb.writeBytes(s.getBytes(), 0, 2);
		}
		log.logf("Displayable data lenbgth: %d\n", blb.size()); 
		return blb;
	}
	
	/**
	 * There is no search for a start byte: byte 0 must be a known reply byte, or null is returned
	 * and nothing is consumed.
	 */
	private byte[] nextPacket() {
		log.log("IDBlueScanner.getNextPacket\n");
		if (inputBuffer.size() > 3) {
			if (((byte) inputBuffer.byteAt(0) == (byte) commands2[1][0]) ||
					((byte) inputBuffer.byteAt(0) == (byte) commands2[2][0]) ||
					((byte) inputBuffer.byteAt(0) == (byte) commands2[3][0]) ||
					((byte) inputBuffer.byteAt(0) == (byte) commands2[4][0]) ||
					((byte) inputBuffer.byteAt(0) == (byte) commands2[5][0]) ||
					((byte) inputBuffer.byteAt(0) == (byte) NO_OP) ||
					((byte) inputBuffer.byteAt(0) == (byte) ALT_PACKET)
				) {
				// The frame size is the big-endian length in bytes 1 and 2 plus three head bytes
				// and one checksum byte. Example: 32 00 01 01 32 has length 1 and takes 5 bytes.
				int n = ((inputBuffer.byteAt(1) & 0xFF) << 8) + (inputBuffer.byteAt(2) & 0xFF);
				log.logf("detected packet length: %d\n", n);
				n += 4;
				if (inputBuffer.size() < n) {
					return null;
				} else {
					byte[] data = new byte[n];
					byte[] full = inputBuffer.toByteArray();
					System.arraycopy(full, 0, data, 0, n);
					inputBuffer.reset();
					inputBuffer.writeBytes(full, n, full.length - n);
					return data;
				}				
			}
		}
		return null;
	}

	/**
	 * Byte 6 is the tag length, clamped to the bytes from index 7 onward, where the tag starts. An
	 * input of seven bytes or fewer gives an empty tag.
	 */
	private static final byte[] extractTag(byte raw[]) {
		int tagLength = (raw.length > 6) ? Math.min(raw[6] & 0xFF, raw.length - 7) : 0;
		byte res[] = new byte[tagLength]; // TAG length
		log.logf("TAG length: %d\n", tagLength);
		log.logf("packet length: %d\n", raw.length); 
		System.arraycopy(raw, Math.min(7, raw.length), res, 0, res.length);
		return res;
	}
	
	/**
	 * Returns the next frame whose last byte equals the XOR of all the bytes before it. A failing
	 * frame is already consumed when null is returned, which ends the caller's loop.
	 */
	private byte[] readCommonResponse() {
		log.log("IDBlueScanner.processCommonResponse\n");
		byte[] data = inputBuffer.toByteArray();
		log.logf("Data begin (%d):\n", data.length);
		log.logBytes(data);
		byte[] packet = nextPacket();
		if (packet != null) {
			log.logf("Detected packet (%d):\n", packet.length);
			if (licensed) {
				log.logBytes(packet);
			}
			int crc = xorChecksum(packet, packet.length - 1);
			log.logf("calculated CRC: %X\n", (int) crc);
			log.logf("received CRC: %X\n", packet[packet.length - 1]);
			if (packet[packet.length - 1] == (byte) (crc & 0xff)) {
				log.log("CRC is EQUAL\n");
			} else {
				log.log("CRC is NOT equal\n");
				packet = null;
			}
		}
		return packet;
	}
	
	/**
	 * Each reply handler here drops frames whose first byte does not match its reply. It returns
	 * true at the first match and false when no further valid frame is available.
	 */
	boolean processNoOpResponse() {
		log.log("IDBlueScanner.processNoOpResponse\n");
		byte b[] = readCommonResponse();
		while (b != null) {
			if ((byte) NO_OP == b[0]) {
				// have no operation response
				log.log("Response is OK\n");
				return true;
			}
			b = readCommonResponse();
		}
		log.log("Response is FAIL\n");
		return false;
	}

	boolean processSavePropertiesResponse() {
		log.log("IDBlueScanner.processSavePropertiesResponse\n");
		byte b[] = readCommonResponse();
		while (b != null) {
			if ((byte) commands2[3][0] == b[0]) {
				// have SAVE_PROPERTIES response:
				log.log("Response is OK\n");
				return true;
			}
			b = readCommonResponse();
		}
		log.log("Response is FAIL\n");
		return false;
	}
	
	boolean processSetContModeResponse() {
		log.log("IDBlueScanner.processSetContModeResponse\n");
		byte b[] = readCommonResponse();
		while (b != null) {
			if ((byte) commands2[2][0] == b[0]) {
				// have SET_CONT_MODE response:
				log.log("Response is OK\n");
				return true;
			}
			b = readCommonResponse();
		}
		log.log("Response is FAIL\n");
		return false;
	}

	boolean processStartScanResponse() {
		log.log("IDBlueScanner.processStartScanResponse\n");
		byte b[] = readCommonResponse();
		while (b != null) {
			if ((byte) commands2[1][0] == b[0]) {
				// have START_SCAN response:
				log.log("Response is OK\n");
				// Starting the scan ends the mode here; processCommandResponse may call finishMode
				// again when the queue is empty.
				finishMode();
				return true;
			}
			b = readCommonResponse();
		}
		log.log("Response is FAIL\n");
		return false;
	}
	
	@Override
	public void startConfig() {
		log.log("IDBlueScanner.startConfig\n");
		super.startConfig();
		// Configuration begins with the status request; processGetStatusResponse reads the
		// firmware, and configuration ends when no command is queued.
		sendCommand(0x05);
	}

	/**
	 * While busy, it only queues start scan and returns false. Otherwise it clears the queue,
	 * queues start scan and sends set-continuous-mode first, so start scan follows once that reply
	 * is handled.
	 */
	public boolean sendStartScanning() {
		log.log("IDBlueScanner.sendStartScanning\n");
		if (state != 0) {
			log.log("already waiting for response\n");
			queueCommand(0x01);
			return false;
		}
		commands.clear();
		state = 2;
		queueCommand(0x01);
		sendCommand(0x02);
		return true;
	}
	
	@Override
	protected boolean parsePacket(GrowableBuffer blb) {
		// Joins the leftover inputBuffer bytes with the new data and looks for HEADER_BYTE. The
		// length byte sits LENGTH_OFFSET bytes later, with the payload right after it. If the
		// header, the length byte or the byte after the payload is not yet present, everything is
		// kept in inputBuffer and false is returned.
		log.log("IDBlueScanner.parsePacket\n");
		GrowableBuffer combinedBuf = new GrowableBuffer(0);
		if (inputBuffer.size() > 0) {
			combinedBuf.writeBytes(inputBuffer.toByteArray(), 0, inputBuffer.size());
		}
		combinedBuf.writeBytes(blb.toByteArray(), 0, blb.size());
		log.logf("full packet length: %d\n", combinedBuf.size());
		
		int headerPos = indexOfByte(combinedBuf.toByteArray(), HEADER_BYTE);
		log.logf("HEADER_BYTE found at: %d\n", headerPos);
		if (headerPos < 0) {
			log.log("HEADER_BYTE not found\n");
			inputBuffer.reset();
			inputBuffer.writeBytes(combinedBuf.toByteArray(), 0, combinedBuf.size());
			return false;
		}
		
		int pos = headerPos + LENGTH_OFFSET;
		log.logf("length pos: %d\n", pos);
		if (pos >= combinedBuf.size()) {
			log.log("length pos not found\n");
			inputBuffer.reset();
			inputBuffer.writeBytes(combinedBuf.toByteArray(), 0, combinedBuf.size());
			return false;
		}
		
		int length = combinedBuf.byteAt(pos) & 0xFF;
		log.logf("packet length: %d\n", length);
		// pos becomes the index just past the payload. Example: a header at 0 and a length of 20
		// give payload indexes 7 to 26 and pos 27, so at least 28 bytes are needed.
		pos += length + 1;
		log.logf("packet end: %d\n", pos);
		if (pos >= combinedBuf.size()) {
			log.log("packet end is greater than received data length - interrupt\n");
			inputBuffer.reset();
			inputBuffer.writeBytes(combinedBuf.toByteArray(), 0, combinedBuf.size());
			return false;
		}
		
		byte tmp[] = new byte[length];
		System.arraycopy(combinedBuf.toByteArray(), headerPos + LENGTH_OFFSET + 1, tmp, 0, length);
		// The tag sits inside the payload: the payload's byte 6 is the tag length, and the tag
		// starts at its byte 7.
		byte tag[] = extractTag(tmp);
		log.log("Extracted TAG\n");
		if (licensed) {
			log.logBytes(tag);
		}
		outputBuffer = toDisplayable(tag);
		lastPacket = new String(outputBuffer.toByteArray());
		if (!licensed) {
			log.logf("Displayable data: %s\n", "Unlicensed SDM.");
		} else {
			log.logf("Displayable data: %s\n", lastPacket);
		}
		// Bytes before the header and the byte at pos are dropped; only the bytes after pos are
		// kept for the next call.
		inputBuffer.reset();
		if (pos + 1 < combinedBuf.size()) {
			log.logf("packet end pos: %d\n", pos);
			log.logf("full data length: %d\n", combinedBuf.size());
			log.logf("try to append rest data into global buffer: %d\n", combinedBuf.size() - pos - 1);
			inputBuffer.writeBytes(combinedBuf.toByteArray(), pos + 1, combinedBuf.size() - pos - 1);
		}
		return true;
	}
	
	@Override
	protected boolean processCommandResponse(GrowableBuffer blb) {
		boolean f = super.processCommandResponse(blb);
		log.log("IDBlueScanner.processCommandResponse\n");
		// Status replies continue with the next queued command or end configuration; the other
		// replies continue or end the mode. When a handler returns false, nothing is sent.
		switch (lastCommand) {
			case 0x05:
				if (processGetStatusResponse()) {
					int cmd = getNextCommand();
					if (cmd > -1) {
						sendCommand(cmd);
					} else {
						finishConfig();
					}
				}
				break;
			case 0x04:
				if (processNoOpResponse()) {
					int cmd = getNextCommand();
					if (cmd > -1) {
						sendCommand(cmd);
					} else {
						finishMode();
					}
				}
				break;
			case 0x03:
				if (processSavePropertiesResponse()) {
					int cmd = getNextCommand();
					if (cmd > -1) {
						sendCommand(cmd);
					} else {
						finishMode();
					}
				}
				break;
			case 0x02:
				if (processSetContModeResponse()) {
					int cmd = getNextCommand();
					if (cmd > -1) {
						sendCommand(cmd);
					} else {
						finishMode();
					}
				}
				break;
			case 0x01:
				if (processStartScanResponse()) {
					int cmd = getNextCommand();
					if (cmd > -1) {
						sendCommand(cmd);
					} else {
						finishMode();
					}
				}
				break;
		}
		return f;
	}

	@Override
	protected void sendCommand(int cmd) {
		log.log("IDBlueScanner.sendCommand\n");
		super.sendCommand(cmd);		
		
		// The XOR checksum is appended as one byte; for example, entry 0x01 goes out as 32 00 01
		// 01 32.
		int crc = xorChecksumShorts(commands2[cmd]);
		int len = commands2[cmd].length;
		byte[] buf = new byte[len + 1];
		for (int i = 0; i < len; i++) {
			buf[i] = (byte) commands2[cmd][i];
		}
		buf[len] = (byte) crc;
		
		sendRawData(buf);
	}
	
	/**
	 * Needs a status frame of at least 8 bytes. Bytes 5 to 7 become lastRaw as six hex digits,
	 * which is passed to notifyListener.
	 */
	boolean processGetStatusResponse() {
		log.log("IDBlueScanner.processGetStatusResponse\n");
		byte b[] = readCommonResponse();
		while (b != null) {
			if (((byte) commands2[5][0] == b[0]) && (b.length > 7)) {
				log.log("Response is OK\n");
				lastRaw = String.format("%02X%02X%02X", b[5], b[6], b[7]);
				log.logf("Scanner FW: %s\n", lastRaw);
				notifyListener(111, -1, lastRaw);
				return true;
			}
			b = readCommonResponse();
		}
		log.log("Response is FAIL\n");
		return false;
	}
	
}
