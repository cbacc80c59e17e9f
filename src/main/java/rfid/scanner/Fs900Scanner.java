/*
 * Drives an RFID reader over a byte link. sendCommand sends entries from commandTable with a
 * CRC-16 appended, and replies go to processCommandResponse, which picks a handler by lastCommand.
 * Each handler pulls frames out of the shared inputBuffer through readResponse, which uses
 * nextPacket to find a start byte and cut one length-prefixed frame, then checks the frame's
 * trailing CRC. Tag frames are sliced by parseData into parsedData, rendered by formatTagData in
 * the configured posting format and posted. A search begins with startSearchEpc or startSearchTid,
 * and sendStopSearch ends it; when no firmware string is stored yet, sendStopSearch also queues
 * the product-info request to follow the stop reply.
 */
package rfid.scanner;

import static rfid.scanner.ScannerHandler.log;

public class Fs900Scanner extends RfidScanner {
	
	/**
	 * Indexed by the command number passed to sendCommand and compared against lastCommand. The
	 * first byte of each entry also identifies the matching reply frame in nextPacket and the
	 * handlers. In entries 1 to 7 the second byte equals the entry length, so {0xC1, 0x02} goes
	 * out as four bytes with its CRC. Entries 0x03 and 0x04 share their first byte.
	 */
	public static final short commandTable[][] = new short[][] {
			//0x00 - tag data packet
			new short[] { 0x01 },
			new short[] { 0xBF, 0x04, 0x01, 0x0A },
			new short[] { 0xBF, 0x04, 0x02, 0x0A },
			//0x03 - start search tags EPC
			new short[] { 0xC0, 0x03, 0x01 },
			//0x04 - start search tags TID
			new short[] { 0xC0, 0x03, 0x02 },
			//0x05 - STOP searching
			new short[] { 0xC1, 0x02 },
			new short[] { 0xD2, 0x02 },
			//0x07 - get product info
			new short[] { 0xC5, 0x02 } };
	
	/**
	 * Payload of the latest tag frame; parseData replaces it on each call and formatTagData reads
	 * it.
	 */
	public GrowableBuffer parsedData = null; 
	
	/**
	 * Byte 2 of the latest START, STOP or product-info reply; it is only logged here.
	 */
	private byte status = 0x00;
	
	Fs900Scanner(String address, String caption, ScannerConfig cb, int ph) {
		super(address, caption, cb, ph);
		setupMode = 4;
		startByte = 0x02;
		actionByte = 0x0D;
		log.log("FS900 scanner object created\n");
	}
	
	/**
	 * Handles the buffered packets after a TID search start. It returns true once a START or tag
	 * packet was handled, and other packet types are skipped without counting. In single-read mode
	 * the first tag stops the search and false is returned.
	 */
	private boolean processStartSearchTagTidResponse() {
		log.log("FS900Scanner.processStartSearchTagTidResponse\n");
		byte b[] = readResponse();
		boolean f = false;
		// Frames are drained until readResponse returns null, which happens when no complete frame
		// is buffered or a CRC check fails.
		while (b != null) {
			// Entries 0x03 and 0x04 start with the same byte, so a START reply to either search is
			// accepted here.
			if (((byte) commandTable[0x04][0] == b[0])) {
				// have START response
				log.log("Response is OK\n");
				status = b[2];
				log.logf("response status: %d\n", status);
			} else if ((byte) commandTable[0x00][0] == b[0]) {
				// have TAG data!
				log.log("Got DATA!!!\n");
				parseData(b);
				String blb = formatTagData(parsedData);
				postData(blb);
				// In single-read mode the search is stopped from inside this loop, and any frames
				// still buffered are left for later reads.
				if (!constantRead) {
					showProgress(false, null);
					finishConfig();
					sendStopSearch();
					return false;
				}
			} else {
				b = readResponse();
				continue;
			}
			f = true;
			b = readResponse();
		}
		// Reached whenever the buffer runs dry, so this line is logged after successful reads too;
		// f tells the caller whether anything was handled.
		log.log("Response is FAIL\n");
		return f;
	}
	
	private boolean processStopSearchTagsResponse() {
		log.log("FS900Scanner.processStopSearchTagsResponse\n");
		byte b[] = readResponse();
		// Tag frames that arrive before the STOP reply are discarded; the first STOP frame ends
		// the loop with true.
		while (b != null) {
			if (((byte) commandTable[0x05][0] == b[0])) {
				// have STOP response
				log.log("Response is OK\n");
				status = b[2];
				log.logf("response status: %d\n", status);
				return true;
			} else if ((byte) commandTable[0x00][0] == b[0]) {
				// have TAG data!
				log.log("have DATA packet instead of STOP\n");
			}
			
			b = readResponse();
		}
		log.log("Response is FAIL\n");
		return false;
	}

	/**
	 * Bitwise CRC-16 over the first len bytes, least significant bit first, with the reflected
	 * polynomial 0x8408, an initial value of 0 and no final XOR. The result fits in 16 bits.
	 * Example: the single byte 0x01 gives 0x1189.
	 */
	public static final int crc16(byte data[], int len) {
        int crc = 0;
        int poly = 0x8408;
        for (int i = 0; i < len; i++) {
            int x = (data[i] & 0xFF);
            for (int j = 0; j < 8; j++) {
                int a = x % 2;
                int b = crc % 2;
                crc = (crc / 2);
                if (a != b)
                    crc ^= poly;
                x = (x / 2);
            }
        }
        return crc;
    }
	
	/**
	 * Same CRC as crc16, over a whole short array, using the low eight bits of each element.
	 * Outgoing frames built from commandTable and incoming frames checked by readResponse
	 * therefore use one algorithm.
	 */
	public static final int crc16Shorts(short data[]) {
        int crc = 0;
        int poly = 0x8408;
        int len = data.length;
        for (int i = 0; i < len; i++) {
            int x = data[i];
            for (int j = 0; j < 8; j++) {
                int a = x % 2;
                int b = crc % 2;
                crc = (crc / 2);
                if (a != b)
                    crc ^= poly;
                x = (x >> 1);
            }
        }
        return crc;
	}
	
	/**
	 * Renders the payload according to epcPostingFormat. dataModes[1] gives two uppercase hex
	 * digits per byte ({0x30, 0xA5} gives "30A5"). dataModes[2] keeps letters, digits and '_' as
	 * characters and writes other bytes as <XX> ({0x41, 0x2D} gives "A<2D>"). dataModes[3] joins
	 * unsigned decimals with no separator ({0x0A, 0x01} gives "101"). Any other format yields an
	 * empty string.
	 */
	private String formatTagData(GrowableBuffer blb) {
		log.log("FS900SCanner.formatRfidData\n");
		String res = "";
		String fmt = "";
		if (epcPostingFormat.contentEquals(ScannerConstants.dataModes[1])) {
			for (int i = 0; i < blb.size(); i++) {
				int ch = (byte) blb.byteAt(i) & 255;
				res += String.format("%02X", ch);
			}
		} else if (epcPostingFormat.contentEquals(ScannerConstants.dataModes[2])) {
			log.logf("formatRfidData - try to convert ASCII (%d)\n", blb.size());
			for (int i = 0; i < blb.size(); i++) {
				byte ch = (byte) blb.byteAt(i);
				if (Character.isLetterOrDigit(ch) || (ch == '_')) {
					fmt = "%C";
				} else {
					fmt = "<%02X>";
				}
				res += String.format(fmt, (byte) ch);
			}
		} else if (epcPostingFormat.contentEquals(ScannerConstants.dataModes[3])) {
			for (int i = 0; i < blb.size(); i++) {
				int ch = (byte) blb.byteAt(i) & 255;
				res += String.format("%d", ch);
			}
		}
		log.log("formatRfidData - converted\n");
		return res;
	}
	
	/**
	 * Cuts one frame from inputBuffer. It returns null and leaves the buffer unchanged when four
	 * or fewer bytes are buffered, when no candidate start byte is found, or when the frame is
	 * still incomplete.
	 */
	private byte[] nextPacket() {
		log.log("FS900Scanner.getNextPacket\n");
		if (inputBuffer.size() > 3) {
			int st = -1;
			boolean bad = false;
			// skip bytes until a known packet start byte
			for (int i = 0; i < inputBuffer.size(); i++) {
				byte stCh = (byte) inputBuffer.byteAt(i);
				if (stCh == 0x01 ||
						stCh == 0x05 ||
						(-0x41 <= stCh) && (stCh <= -0x3F) ||
						(-0x3D <= stCh) && (stCh <= -0x39) ||
						(-0x36 <= stCh) && (stCh <= -0x30) ||
						(-0x2E <= stCh) && (stCh <= -0x2C) ||
						(-0x28 <= stCh) && (stCh <= -0x25)
					) {
					st = i;
					break;
				} else {
					bad = true;
				}
				if (bad) {
					log.logf("detected BAD data at position: %d\n", i);
				}
			}
			if ((st != -1) && (st < inputBuffer.size())) {
				log.logf("begin of packet found at %d\n", st);
				byte b = (byte) inputBuffer.byteAt(st);
				if ((b == (byte) commandTable[0x03][0]) ||
						(b == (byte) commandTable[0x04][0]) ||
						(b == (byte) commandTable[0x05][0]) ||
						(b == (byte) commandTable[0x00][0]) ||
						(b == (byte) commandTable[0x06][0]) ||
						(b == (byte) commandTable[0x07][0])
					) {
					if (inputBuffer.size() < (st + 2)) {
						return null;
					}
					// The total length is the length byte plus the two CRC bytes. Example: for the
					// buffer 7F C1 02 xx yy 01, st is 1 and n is 4, so C1 02 xx yy is returned and
					// only 01 is kept.
					int n = (inputBuffer.byteAt(st + 1) & 0xFF) + 2;
					if (inputBuffer.size() < (st + n)) {
						return null;
					} else {
						byte[] data = new byte[n];
						byte[] full = inputBuffer.toByteArray();
						System.arraycopy(full, st, data, 0, n);
						inputBuffer.reset();
						if ((full.length - n - st) > 0) {
							inputBuffer.writeBytes(full, (st + n), (full.length - n - st));
						}
						return data;
					}
				} else {
					// A candidate start byte that no commandTable entry begins with is dropped
					// along with everything before it, and the search restarts on the shorter
					// buffer.
					log.logf("response is not detected: %d\n", b);
					byte[] full = inputBuffer.toByteArray();
					inputBuffer.reset();
					if ((full.length - st - 1) > 0) {
						inputBuffer.writeBytes(full, (st + 1), (full.length - st - 1));
					}
					return nextPacket();
				}
			} else {
				log.log("begin of packet not found - quit\n");
			}
		}
		return null;
	}
	
	/**
	 * Returns the next CRC-checked frame, or null when none is complete. A frame that fails the
	 * check has already been removed from inputBuffer, so it is lost and the calling loop stops
	 * there.
	 */
	private byte[] readResponse() {
		log.log("FS900Scanner.processCommonResponse\n");
		byte[] data = inputBuffer.toByteArray();
		log.logf("Data begin (%d):\n", data.length);
		log.logBytes(data, 5);
		byte[] packet = nextPacket();
		if (packet != null) {
			int crc = crc16(packet, packet.length - 2);
			log.logf("calculated CRC: %X\n", (int) crc);
			log.logf("received CRC: %X%X\n", packet[packet.length - 2], packet[packet.length - 1]);
			// The CRC is stored high byte first in the last two bytes of the frame.
			if ((packet[packet.length - 2] == (byte) ((crc >> 8) & 0xff)) && 
					(packet[packet.length - 1] == (byte) (crc & 0xff))) {
				log.log("CRC is EQUAL\n");
			} else {
				log.log("CRC is NOT equal\n");
				packet = null;
			}
		}
		return packet;
	}

	/**
	 * Takes the first product-info frame of at least 17 bytes. Bytes 9 to 11 become lastRaw as six
	 * hex digits and bytes 12 to 16 become lastBarcode as ten, and both are passed to
	 * notifyListener. A non-empty lastRaw keeps sendStopSearch from queueing this request again.
	 */
	private boolean processGetProductInfoResponse() {
		log.log("FS900Scanner.processGetProductInfoResponse\n");
		byte b[] = readResponse();
		while (b != null) {
			if (((byte) commandTable[0x07][0] == b[0]) && (b.length > 16)) {
				log.log("Response is OK\n");
				status = b[2];
				lastRaw = String.format("%02X%02X%02X", b[9], b[10], b[11]);
				log.logf("Scanner FW: %s\n", lastRaw);
				lastBarcode = String.format("%02X%02X%02X%02X%02X", b[12], b[13], b[14], b[15], b[16]);
				log.logf("Scanner SN: %s\n", lastBarcode); 
				notifyListener(109, -1, lastBarcode);
				notifyListener(111, -1, lastRaw);				
				return true;
			} else if ((byte) commandTable[0x00][0] == b[0]) {
				// have TAG data!
				log.log("have DATA packet instead of STOP\n");
			}
			
			b = readResponse();
		}
		log.log("Response is FAIL\n");
		return false;
	}

	/**
	 * Same flow as processStartSearchTagTidResponse, matching the EPC search entry's START reply.
	 */
	private boolean processStartSearchTagEpcResponse() {
		log.log("FS900Scanner.processStartSearchTagEpcResponse\n");
		byte b[] = readResponse();
		boolean f = false;
		while (b != null) {
			if (((byte) commandTable[0x03][0] == b[0])) {
				// have START response
				log.log("Response is OK\n");
				status = b[2];
				log.logf("response status: %d\n", status);
			} else if ((byte) commandTable[0x00][0] == b[0]) {
				// have TAG data!
				log.log("Got DATA!!!\n");
				parseData(b);
				String blb = formatTagData(parsedData);
				postData(blb);
				if (!constantRead) {
					showProgress(false, null);
					finishConfig();
					sendStopSearch();
					return false;
				}
			} else {
				b = readResponse();
				continue;
			}
			f = true;
			b = readResponse();
		}
		log.log("Response is FAIL\n");
		return f;
	}

	/**
	 * Refuses while state is non-zero. Otherwise it clears the queued commands, sets state to 2
	 * and sends the EPC search, whose replies go through processCommandResponse.
	 */
	public boolean startSearchEpc() {
		log.log("FS900Scanner.sendStartSearchTagsEPC\n");
		if (state != 0) {
			log.log("already waiting for response\n");
			return false;
		}
		showProgress(true, "Searching for TAGs...");
		commands.clear();
		state = 2;
		sendCommand(0x03);
		return true;
	}

	/**
	 * Same as startSearchEpc, but sends the TID search entry.
	 */
	public boolean startSearchTid() {
		log.log("FS900Scanner.sendStartSearchTagsTID\n");
		if (state != 0) {
			log.log("already waiting for response\n");
			return false;
		}
		showProgress(true, "Searching for TAGs...");
		commands.clear();
		state = 2;
		sendCommand(0x04);
		return true;
	}

	@Override
	public void startConfig() {
		log.log("FS900Scanner.startConfig\n");
		// No commands are exchanged during configuration; it is closed right after the base setup.
		super.startConfig();
		finishConfig();
	}

	/**
	 * Runs whatever the state and drops any queued commands. When lastRaw is empty, command 0x07
	 * is queued so that processCommandResponse sends it after the STOP reply; otherwise the STOP
	 * reply ends configuration.
	 */
	public boolean sendStopSearch() {
		log.log("FS900Scanner.sendStopSearchTags\n");
		commands.clear();
		state = 2;
		if (lastRaw.length() == 0) {
			queueCommand(0x07);
		}
		sendCommand(0x05);
		return true;
	}

	@Override
	protected boolean parsePacket(GrowableBuffer blb) {
		// Data arriving outside command mode is ignored and reported as not parsed.
		log.log("FS900Scanner.parsePacket: have data out of command mode.\n");
		return false;
	}
	
	@Override
	protected boolean processCommandResponse(GrowableBuffer blb) {
		boolean f = super.processCommandResponse(blb);
		log.log("FS900Scanner.processCommandResponse\n");
		// STOP and product-info replies send the next queued command or finish configuration.
		// START replies only send a queued command, so an empty queue leaves the search running.
		// When a handler returns false, nothing further is sent.
		switch (lastCommand) {
			case 0x05:
				if (processStopSearchTagsResponse()) {
					int cmd = getNextCommand();
					if (cmd > -1) {
						sendCommand(cmd);
					} else {
						finishConfig();
					}
				}
				break;
			case 0x03:
				if (processStartSearchTagEpcResponse()) {
					int cmd = getNextCommand();
					if (cmd > -1) {
						sendCommand(cmd);
					}
				}
				break;
			case 0x04:
				if (processStartSearchTagTidResponse()) {
					int cmd = getNextCommand();
					if (cmd > -1) {
						sendCommand(cmd);
					}
				}
				break;
			case 0x07:
				if (processGetProductInfoResponse()) {
					int cmd = getNextCommand();
					if (cmd > -1) {
						sendCommand(cmd);
					} else {
						finishConfig();
					}
				}
				break;
		}
		return f;
	}

	@Override
	protected void sendCommand(int cmd) {
		log.log("FS900Scanner.sendCommand\n");
		super.sendCommand(cmd);
		// The CRC of the entry is appended high byte first. Example: entry {0x01} would go out as
		// 01 11 89.
		int crc = crc16Shorts(commandTable[cmd]);
		byte[] buf = new byte[commandTable[cmd].length + 2];
		for (int i = 0; i < commandTable[cmd].length; i++) {
		buf[i] = (byte) commandTable[cmd][i] ;
		}
		buf[buf.length - 2 + 0] = (byte) ((crc >> 8) & 0xff);
		buf[buf.length - 2 + 1] = (byte) (crc & 0xff);
		sendRawData(buf);
	}
	
	/**
	 * The payload starts at offset 4 and is the length byte minus 14 bytes long, clamped to at
	 * least 0 and to what the frame holds. Example: a length byte of 0x1E (30) means a 32-byte
	 * frame and 16 payload bytes at indexes 4 to 19.
	 */
	public void parseData(byte[] datagram) {
		int to = 4;
		int apid_size = datagram[1] & 0xFF;
		int size_ = Math.max(0, Math.min(apid_size - 14, datagram.length - to));
		log.log("parse data\n");
		parsedData = new GrowableBuffer(0);
		parsedData.writeBytes(datagram, to, size_);
	}
	
}
