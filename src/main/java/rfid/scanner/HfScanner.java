/*
 * Drives an HF tag reader on top of the UhfScanner command machinery. It builds ASCII command
 * frames that read and write tag user data, and picks the read layout from the ISO standard
 * setting. When a tag packet arrives, parsePacket either carries out a pending user-data write,
 * starts a user-data read, or formats the tag for output. Public requests store their inputs in
 * shared fields (tagId, userDataOffset, dataLength, state, commandFrames[9]), and sendCommand and
 * the frame builders then read those fields. The static size limits are set from the tag's UID
 * before a read frame is built in parsePacket.
 */
package rfid.scanner;

import static rfid.scanner.ScannerHandler.log;

public class HfScanner extends UhfScanner {

	/**
	 * Both limits are static, so applyUidLimits changes them for every HfScanner instance;
	 * maxReadSize / 4 is the largest bank count one read frame may request.
	 */
	private static int blockSize = 100;
	private static int maxReadSize = 32;
	int readMode;

	// Constructors

	/**
	 * Constructor for HF scanner
	 *
	 * @param aName     Bluetooth connection name
	 * @param aAddress  Bluetooth connection address
	 * @param aCallback Reader callback
	 * @param aProtocol Communication protocol
	 */
	HfScanner(String aName, String aAddress, ScannerConfig aCallback, int aProtocol) {
		super(aName, aAddress, aCallback, aProtocol);

		setupMode = 7;
		startByte = 0;
		actionByte = 0x0D;
		readMode = 0;

		log.print("ScanfobHF scanner object created\n");
	}

	/**
	 * Reads hex characters 4 and 5 of the UID as one byte, so "E0040150" gives 0x01. A UID shorter
	 * than six characters or with non-hex digits there is logged and yields 0.
	 */
	private int getUidType(String uid) {
		int uidType = 0;
		try {
			uidType = Integer.parseInt(uid.substring(4, 6), 16);
			log.printf("UID type: %02X\n", uidType);
		} catch(NumberFormatException ex) {
			log.printf("getUidType NumberFormatException: %s\n", ex.toString());
		} catch(StringIndexOutOfBoundsException ex) {
			log.printf("getUidType StringIndexOutOfBoundsException: %s\n", ex.toString());
		}
		return uidType;
	}

	/**
	 * A type of 0, including a failed parse, falls to the default 32/32, which allows 8 banks per
	 * read frame. Types 0x23, 0xC5, 0x01 and 0x35 cap reads at 2 banks.
	 */
	private void applyUidLimits(String uid) {
		switch(getUidType(uid)) {
			case 0x23:
			case 0xC5:
				blockSize = 8;
				maxReadSize = 8;
				break;
			case 0x01:
				blockSize = 4;
				maxReadSize = 8;
				break;
			case 0x35:
				blockSize = 8;
				maxReadSize = 8;
				break;
			default:
				blockSize = 32;
				maxReadSize = 32;
		}
	}

	@Override
	protected byte[] makeReadUserDataCommand(int offset, int bankNum, String epc) {
		// The comparison ignores case; any startFlag other than isoStandards[0] gets the 14443A
		// frame.
		if(settings.startFlag.equalsIgnoreCase(ScannerConstants.isoStandards[0]))
			return makeReadUserDataCommand15693(offset, bankNum, epc);
		return makeReadUserDataCommand14443A(offset, bankNum, epc);
	}

	/**
	 * Creates write command for specific EPC
	 *
	 * @param reservedTagId - EPC to write
	 * @param offset        - offset to write at
	 * @param data          data to write
	 */
	@Override
	protected byte[] makeWriteUserDataCommand(String reservedTagId, String data, int offset) {
		// Data is hex-encoded, so each byte becomes two characters and a block holds 4 of them:
		// "ABCD" gives 8 hex characters, 2 blocks and, with a 16-character tag id, length field 38 = "26".
		byte[] bytes = data.getBytes();
		String hexData = RfidScanner.bytesToHex(bytes, bytes.length);

		if(!licensed)
			log.printf("ScanfobHFScanner.makeWriteUserDataCommand: %s\n", "Unlicensed SDM.");
		else
			log.printf("ScanfobHFScanner.makeWriteUserDataCommand: %s\n", hexData);
		// Fits the two copied digits only while the counted length is at most 0xFF.
		String strLen = String.format("%02X", hexData.length() + 14 + reservedTagId.length());
		// This rounds up to whole 4-character blocks: 9 hex characters gives (8/4)+1 = 3. Empty
		// data gives (-1/4)+1 = 1, because Java division truncates toward zero.
		int blocKNum = ((hexData.length() - 1) / 4) + 1;
		String strBlockNum = String.format("%02X", blocKNum);
		// An offset above 0xFFFF formats to more than four digits, and only the first four are
		// copied, so 0x12345 is sent as "1234".
		String strOffset = String.format("%04X", offset);

		// Layout: 10-byte header, tag id, 4 offset digits, 2 block digits, data, CR LF. The array
		// size and the CR LF positions follow the tag id and data lengths.
		byte[] packet = new byte[18 + reservedTagId.length() + hexData.length()];
		packet[0] = '$'; packet[1] = ':';
		packet[2] = (byte)strLen.charAt(0); packet[3] = (byte)strLen.charAt(1);
		packet[4] = '0'; packet[5] = '0'; packet[6] = '2'; packet[7] = '4';
		packet[8] = '0'; packet[9] = '0';

		System.arraycopy(reservedTagId.getBytes(), 0, packet, 10, reservedTagId.length());

		packet[10 + reservedTagId.length()] = (byte)strOffset.charAt(0);
		packet[11 + reservedTagId.length()] = (byte)strOffset.charAt(1);
		packet[12 + reservedTagId.length()] = (byte)strOffset.charAt(2);
		packet[13 + reservedTagId.length()] = (byte)strOffset.charAt(3);

		packet[14 + reservedTagId.length()] = (byte)strBlockNum.charAt(0);
		packet[15 + reservedTagId.length()] = (byte)strBlockNum.charAt(1);

		System.arraycopy(hexData.getBytes(), 0, packet, 16 + reservedTagId.length(), hexData.length());
		packet[hexData.length() + 16 + reservedTagId.length()] = 0x0D;
		packet[hexData.length() + 17 + reservedTagId.length()] = 0x0A;

		return packet;
	}

	@Override
	public void startConfig() {
		log.print("ScanfobHF.startConfig\n");

		commands.clear();

		// triggerMode is 1 only after setIsoMode received isoStandards[0]; any other value selects
		// frame 7. Both frames are queued before the superclass configuration runs.
		int cmd = triggerMode == 1 ? 8 : 7;
		queueCommand(cmd);
		queueCommand(17);

		super.startConfig();
	}

	/**
	 * Parse packet received from scanner
	 *
	 * @param pack - top parsing packet
	 * @return true if a tag packet was parsed
	 */
	@Override
	protected boolean parsePacket(GrowableBuffer pack) {
		log.print("ScanfobHFScanner.parsePacket\n");

		boolean result = false;

		byte[] bytes = pack.toByteArray();

		// bytes[0] is read without a length check, so pack must hold at least one byte.
		if((short)bytes[0] == 0x7F){
			// Leading 0x7F byte is cut from the packet
			log.print("0x7F found!\n");

			pack.reset();
			pack.writeBytes(bytes, 1, bytes.length - 1);
		}

		// The copy keeps the packet size from before parseDefaultPacket receives pack. The size
		// check below relies on it.
		GrowableBuffer pack2 = new GrowableBuffer(pack.size());
		pack2.writeBytes(pack.toByteArray(), 0, pack.size());

		if(super.parseDefaultPacket(pack)) {
			result = true;

			// When the packet has more than one byte, the result is true only in the plain-tag
			// branch; a packet of one byte returns the default parser's true.
			if(pack2.size() > 1) {
				result = false;

				stopResponseTimer();

				if(writeUserDataPending) {
					state = 6;
					tagId = lastPacket.contains("$:080000") ? extractEpc(lastPacket) : lastPacket;

					applyUidLimits(tagId);

					if(!licensed)
						log.printf("have tag, try to write user data: %s\n", "Unlicensed SDM.");
					else
						log.printf("have tag, try to write user data: %s\n", tagId);

					// 0x30 and 0x31 are ASCII '0' and '1'. Frame 14 (the write built from tagId)
					// is queued ahead of frame 2, and frame 2 is sent first.
					commandFrames[2][12] = 0x30;
					commandFrames[2][13] = 0x31;
					queueCommand(14);
					queueCommand(2);
					sendCommand(2);

					lastPacket = "";
					writeUserDataPending = false;
				} else if(userDataPostingEnabled) {
					log.print("Try to read user's data\n");
					userDataOffset = 0;
					dataLength = userDataSize;

					// Types 0x23 and 0xC5 fall through to an empty default after setting the start
					// offset to 4. Every other type keeps offset 0.
					switch(getUidType(lastPacket.contains("$:080000") ? extractEpc(lastPacket) : lastPacket)) {
						case 0x23:
						case 0xC5:
							userDataOffset = 4;
							userDataStart = 4;
						default:
					}

					// Rounds the byte count up to 4-byte banks: a userDataSize of 10 gives (9/4)+1
					// = 3 banks.
					int bankNum = ((dataLength - 1) / 4) + 1;
					userDataBuffer = "";

					if(lastPacket.contains("$:080000")) {
						lastPacket = extractEpc(lastPacket);
						epcData = lastPacket;
						latestEpc = lastPacket;

						applyUidLimits(epcData);

						log.printf("ScanfobHF 1 Try to read user's data offset = %s, m_iDataLength =%d, m_strLatestEPC =%s\n",
								userDataOffset, dataLength, epcData);
						commandFrames[9] = makeReadUserDataCommand(userDataOffset, bankNum, epcData);

						outputBuffer.reset();
						inputBuffer.reset();
						lastPacket = "";
						state = 8;
						sendCommand(9);
					} else {
						log.print("no tag cnt info in packet\n");

						epcData = lastPacket;
						latestEpc = lastPacket;

						applyUidLimits(epcData);

						log.printf("ScanfobHF 2 Try to read user's data offset = %s, m_iDataLength =%d, m_strLatestEPC =%s\n",
								userDataOffset, dataLength, epcData);
						commandFrames[9] = makeReadUserDataCommand(userDataOffset, bankNum, epcData);

						outputBuffer.reset();
						inputBuffer.reset();
						lastPacket = "";
						state = 8;

						// In constant read mode, frame 2 goes first and frame 9 waits in the
						// queue. The "$:080000" branch above sends frame 9 at once whatever this
						// flag holds.
						if(constantRead) {
							log.print("constant read mode IS enabled, need to disable it for reading UD\n");

							queueCommand(9);
							sendCommand(2);
						} else
							sendCommand(9);

					}
					showProgress(true, "Reading tag...");
				} else {
					// set tag id;
					epcData = lastPacket;

					// Tag with no pending write or read: the formatted text replaces lastPacket
					// and becomes the only content of outputBuffer, and the method returns true.
					String tmp = formatData();

					lastPacket = tmp;

					outputBuffer.reset();
					byte[] packetBytes = lastPacket.getBytes();
					outputBuffer.writeBytes(packetBytes, 0, packetBytes.length);
					result = true;
				}

				if(!licensed)
					log.printf("parsed packet: %s\n", "Unlicensed SDM.");
				else {
					log.printf("parsed packet: %s\n", lastPacket);
					log.printf("rest packet: %s\n", new String(outputBuffer.toByteArray()));
				}
			}
		}

		return result;
	}

	/**
	 * Sends command for reading user data in HF mode
	 *
	 * @param iOffset - offset for reading
	 * @param iLength - data length for reading
	 * @param tagId   - EPC to read
	 */
	@Override
	public void readUserData(int iOffset, int iLength, String tagId) {
		userDataOffset = iOffset;
		epcData = tagId;
		dataLength = iLength;
		// Same bank rounding as in parsePacket: iLength 16 gives 4 banks. Unlike parsePacket, this
		// path does not call applyUidLimits, so the limits set by the last tag stay in effect.
		int bankNum = ((iLength - 1) / 4) + 1;

		if(!licensed)
			log.printf("ScanfobHFScanner.readUserData. Offset:%d Length:%d[%d]  Tag:%s \n", iOffset, bankNum, iLength, "Unlicensed SDM.");
		else
			log.printf("ScanfobHFScanner.readUserData. Offset:%d Length:%d[%d]  Tag:%s \n", iOffset, bankNum, iLength, tagId);

		commandFrames[9] = makeReadUserDataCommand(iOffset, bankNum, tagId);

		outputBuffer.reset();
		inputBuffer.reset();
		lastPacket = "";
		state = 8;

		// Frame 9 is built first, queued, and sent after frame 2.
		queueCommand(9);
		sendCommand(2);
	}

	/**
	 * Set reader to constant read mode
	 */
	@Override
	public void sendContinuousReadMode() {
		log.print("ScanfobHFScanner.sendConstantReadMode\n");

		commandFrames[2][12] = 0x30;
		commandFrames[2][13] = 0x31;

		state = 3;
		// Continuous mode queues frame 1 behind frame 3, where single mode queues frame 2; both
		// patch frame 2 to '0','1' first.
		queueCommand(1);
		sendCommand(3);
	}

	/**
	 * Set reader default single read mode
	 */
	@Override
	public void sendSingleReadMode() {
		log.print("ScanfobHFScanner.sendSingleReadMode\n");

		state = 3;
		commandFrames[2][12] = 0x30;
		commandFrames[2][13] = 0x31;
		queueCommand(2);
		sendCommand(3);
	}

	/**
	 * Writes user data
	 *
	 * @param tagId     - EPC tag
	 * @param iDataLen  - offset to write at
	 * @param strPacket - user data
	 */
	@Override
	public void writeUserData(String tagId, String strPacket, int iDataLen) {
		log.printf("ScanfobHFScanner.writeUserData: Tag:%s Offset:%d Data:%s\n", tagId, iDataLen, strPacket);

		this.tagId = tagId;
		userDataOffset = iDataLen;
		writeUserDataValue = strPacket;

		lastCommand = 0;

		state = 6;

		// With no tag id, the write is deferred: continuous reading starts, and the next tag
		// packet in parsePacket supplies tagId and sends frame 14.
		writeUserDataPending = (tagId == null);
		commands.clear();

		if(tagId != null) {
			sendCommand(14);
		} else {
			lastCommand = -1;
			commands.clear();

			sendContinuousReadMode();
		}
	}

	protected byte[] makeReadUserDataCommand14443A(int offset, int bankNum, String epc) {
		log.printf("ScanfobHF.makeReadUserDataCommand14443A for tag %s from offset %d and banks %d\n", epc, offset, bankNum);

		remainingLength = bankNum;

		// Splits large reads. With maxReadSize 8 and 5 banks requested, this frame asks for 2
		// banks, remainingLength becomes 3 and userDataStart grows by 2. A read that fits resets
		// both to 0.
		if(bankNum > (maxReadSize / 4)) {
			log.print("ScanfobHF.makeReadUserDataCommand14443A  iOveralBankNumToRead > (MAX_READ_SIZE / 4)\n");

			bankNum = maxReadSize / 4;
			remainingLength -= bankNum;
			userDataStart += bankNum;
		} else {
			remainingLength = 0;
			userDataStart = 0;
		}

		String strBankNum = String.format("%02X", bankNum);
		String strOffset = String.format("%04X", offset);

		log.printf("ScanfobHF.makeReadUserDataCommand14443A. iBankNum=%d iOffset=%d )\n", bankNum, offset);

		// A fixed 18-byte frame: 10 header characters, 4 offset digits, 2 bank digits, CR LF. The
		// tag id is only logged, never sent.
		byte[] bytes = new byte[] {
				'$', ':', '0', 'E', '0', '0', '3', '3', '0', '5',
				(byte)strOffset.charAt(0), (byte)strOffset.charAt(1),
				(byte)strOffset.charAt(2), (byte)strOffset.charAt(3),
				(byte)strBankNum.charAt(0), (byte)strBankNum.charAt(1),
				(byte)0x0D, (byte)0x0A
		};
		commandFrames[9] = bytes;

		return bytes;
	}

	protected byte[] makeReadUserDataCommand15693(int offset, int bankNum, String epc) {
		log.printf("ScanfobHF.makeReadUserDataCommand for tag %s from offset %d and banks %d\n", epc, offset, bankNum);

		int lenTagIdToSend = epc.length();

		remainingLength = bankNum;

		if(bankNum > (maxReadSize / 4)) {
			log.print("ScanfobHF.makeReadUserDataCommand  iOveralBankNumToRead > (MAX_READ_SIZE / 4)\n");

			bankNum = maxReadSize / 4;
			remainingLength -= bankNum;
			userDataStart += bankNum;
		} else {
			remainingLength = 0;
			userDataStart = 0;
		}

		String strBankNum = String.format("%02X", bankNum);
		String strOffset = String.format("%04X", offset);

		log.printf("ScanfobHF.makeReadUserDataCommand15693. iBankNum=%d iOffset=%d )\n", bankNum, offset);

		// Sized as 10 header bytes + tag id + 4 offset digits + 2 bank digits + CR LF. The cap
		// above keeps the bank count at 8 or less, so two hex digits always suffice.
		byte[] bytes = new byte[lenTagIdToSend + 2 + 16];
		bytes[0] = '$';
		bytes[1] = ':';
		bytes[2] = '1';
		bytes[3] = 'E';
		bytes[4] = '0';
		bytes[5] = '0';

		bytes[6] = '2';
		bytes[7] = '3';
		bytes[8] = '0';
		bytes[9] = '5';

		System.arraycopy(epc.getBytes(), 0, bytes, 10, epc.length());

		bytes[10 + epc.length()] = (byte)strOffset.charAt(0);
		bytes[11 + epc.length()] = (byte)strOffset.charAt(1);
		bytes[12 + epc.length()] = (byte)strOffset.charAt(2);
		bytes[13 + epc.length()] = (byte)strOffset.charAt(3);

		bytes[14 + epc.length()] = (byte)strBankNum.charAt(0);
		bytes[15 + epc.length()] = (byte)strBankNum.charAt(1);

		bytes[lenTagIdToSend + 16] = 0x0D;
		bytes[lenTagIdToSend + 17] = 0x0A;

		commandFrames[9] = bytes;

		return bytes;
	}

	public void setIsoMode(String mode) {
		log.printf("ScanfobHF scanner setIsoMode: %s\n", mode);

		// A null mode selects triggerMode 2, as any other mode does.
		if(mode != null && mode.equalsIgnoreCase(ScannerConstants.isoStandards[0]))
			triggerMode = 1;
		else
			triggerMode = 2;
	}

	@Override
	protected void sendCommand(int command) {
		log.printf("ScanfobHFScanner.sendCommand: %d\n", command);

		errorCode = 0;
		lastCommand = command;
		switch(command) {
			case 14:
				sendRawData(makeWriteUserDataCommand(tagId, writeUserDataValue, userDataOffset));
				break;
			case 2:
				// Every send of frame 2 forces byte 13 to '1', whatever other code left there.
				commandFrames[2][13] = 0x31;
				sendRawData(commandFrames[command]);
				break;
			case 13:
				sendRawData(makeWriteIdCommand(writeEpcValue));
				break;
			default:
				sendRawData(commandFrames[command]);
		}
	}

	public void writeAFI(byte afi) {
		log.printf("ScanfobHFScanner.writeAFI: 0x%X\n", afi);

		// Only stores the value in reserved; no frame is sent here.
		reserved = afi;
	}

	@Override
	public void writeBlock(String tagId, byte[] block, int blockSize) {
		log.print("HFScanner writeNDEFMessage: NOW NOT SUPPORTED\n");

		// Sends nothing to the reader; the listener gets code 129 with 0 and an empty string.
		notifyListener(129, 0, "");
	}
}
