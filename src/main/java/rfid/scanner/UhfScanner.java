/*
 * Talks to a UHF tag reader through short text command frames and turns its replies into posted
 * tag data. Each command is an index into the static commandFrames table. Some frames are patched
 * in place, and the rest are rebuilt per call by the make* methods. sendCommand sends one frame at
 * once, and queueCommand stacks further indexes. processCommandResponse parses the reply for
 * lastCommand, then sends getNextCommand's index or calls finishConfig when none is left. Tag
 * reads that arrive outside a command go through parsePacket, which either posts the EPC or chains
 * TID, user-data, write or kill commands. inputBuffer, lastPacket, lastResponse, errorCode and
 * state are shared across all of these steps.
 */
package rfid.scanner;

import java.nio.charset.StandardCharsets;

public class UhfScanner extends RfidScanner {

	/**
	 * Last reply line matched by a parser, without its line terminator; the READ_USERDATA and
	 * READ_TID paths also reuse it to hold the formatted text they post.
	 */
	String lastResponse = "";
	/**
	 * EPC text handed to formatData; parsePacket drops its first four characters when a TID or
	 * user-data read will follow.
	 */
	String epcData = "";
	/**
	 * Full tag text from the most recent read; automatic user-data reads use it as the tag
	 * address.
	 */
	String latestEpc = "";
	/**
	 * Collects the data of each READ_USERDATA reply until the last chunk arrives, then it is
	 * posted and cleared.
	 */
	String userDataBuffer = "";
	/**
	 * Filled by a READ_TID reply, read by formatData, and cleared once the TID-only path has
	 * posted.
	 */
	String tidData = "";
	GrowableBuffer packetBuffer = null;
	/**
	 * Updated only from a GET_MODE reply whose mode digit decodes; an undecodable digit leaves the
	 * earlier value.
	 */
	private int currentMode = 0;
	
	/**
	 * Only the value 1 selects TRIGGER_HF_MODE1 in sendStartTriggerHf; the default 8 and any other
	 * value select TRIGGER_HF.
	 */
	protected int triggerMode = 8;
	/**
	 * Set to 0 by every sendCommand call, then taken from the two hex characters at positions 6
	 * and 7 of the matched reply.
	 */
	protected int errorCode = 0;
	/**
	 * Start offset shared by user-data reads and by sendCommand when it builds the WRITE_USERDATA
	 * frame.
	 */
	protected int userDataOffset2 = 0;
	/**
	 * Set when writeUserData gets no tag id; the next tag read in parsePacket then runs
	 * requestWriteUserData, which clears it.
	 */
	protected boolean writeUserDataPending = false;
	/**
	 * Set by killTag; the next tag read in parsePacket runs requestKillTag, which clears it, so
	 * one kill is sent per request.
	 */
	protected boolean killPending = false;
	protected String tagId = "";
	protected String writeEpcValue = "";
	protected String writeUserDataValue = "";
	protected String killPassword = "";
	protected byte reserved = 0x00;
	protected boolean beepOn = true;
	protected boolean writeEpcPending = false;
	/**
	 * Overwritten with userDataSize before each automatic user-data read, so the initial 4 matters
	 * only until the first such read.
	 */
	protected int dataLength = 4;
	int userDataStart = 0;
	/**
	 * While this is positive after a READ_USERDATA reply, another chunk is requested;
	 * makeReadUserDataCommand sets it back to 0 each time it builds a frame.
	 */
	int remainingLength = 0;

	// Indexes into commandFrames
	private final static int CONTINUOUS_READ 				= 1;
	private final static int SINGLE_READ 					= 2;
	private final static int GET_MODE 						= 3;
	private final static int TRIGGER_HF_MODE1 				= 4;
	private final static int TRIGGER_HF 					= 5;
	private final static int TRIGGER_UHF 					= 6;
	private final static int READ_USERDATA 					= 9;
	private final static int READ_TID 						= 10;
	private final static int SET_POWER 						= 11;
	private final static int SET_AUTO_OFF 					= 12;
	private final static int WRITE_ID 						= 13;
	private final static int WRITE_USERDATA 				= 14;
	private final static int WRITE_EPC_INVENTORY 			= 15;
	private final static int KILL_TAG 						= 16;


	/**
	 * Sets the inherited protocol fields for this reader; setupMode is later handed to
	 * getNdefMessage when user data is posted as NDEF.
	 */
	UhfScanner(String sUrl, String sLogin, ScannerConfig sc, int port) {
		super(sUrl, sLogin, sc, port);
		
		setupMode = 6;
		startByte = 0;
		actionByte = 0x0D;
		userDataOffset = 4;
		
		ScannerHandler.log.info("ScanfobUHF scanner object created\n");
	}

	/**
	 * Builds the WRITE_ID frame: two start bytes, a two-hex-character length, a fixed head, the
	 * EPC text, then a fixed tail ending in CR LF. A null EPC yields null, which sendCommand
	 * passes on to sendRawData.
	 */
	protected static byte[] makeWriteIdCommand(String sEpc) {
		ScannerHandler.log.infof("ScanfobUHFScanner.makeWriteIdCommand (%s)\n", sEpc);
		
		if (sEpc == null) {
			return null;
		}
		
		byte[] frame;
		byte[] tail = { 0x30, 0x30, 0x30, 0x30, 0x0D, 0x0A };
		byte[] head = { 0x30, 0x30, 0x31, 0x32, 0x30, 0x41 };
		
		// Padding to an even length: "ABC" becomes "0ABC", and the length is 4 + 12 = 16.
		if (sEpc.length() % 2 == 1) {
			sEpc = "0" + sEpc;
		}
		int iLength = sEpc.length() + 12; // Actual length + header length

		ScannerHandler.log.infof("tag length: %d\n", sEpc.length());
		// When the character pairs are odd, two more zeros are added. For "ABCDEF", 6 / 2 = 3 is
		// odd, so the EPC becomes "00ABCDEF" and the length is 6 + 14 = 20, which equals 8 + 12.
		// The length is computed before the prefix is added.
		if (sEpc.length() / 2 % 2 == 1) {
			iLength = sEpc.length() + 14;
			sEpc = "00" + sEpc;
		}

		ScannerHandler.log.infof("frame (%d)\n", iLength);
		// Despite its name this holds the frame length as two uppercase hex characters, for
		// example 16 gives "10" and 20 gives "14"; it goes right after the two start bytes.
		String checksum = String.format("%02X", iLength);
		GrowableBuffer buffer = new GrowableBuffer(0);
		buffer.writeByte(0x24);
		buffer.writeByte(0x3A);
		buffer.writeBytes(checksum.getBytes(), 0, checksum.length());
		buffer.writeBytes(head, 0, head.length);
		buffer.writeBytes(sEpc.getBytes(), 0, sEpc.length());
		buffer.writeBytes(tail, 0, tail.length);
		frame = buffer.toByteArray();
		return frame;
	}

	/**
	 * Runs the standard "$:" parse, then reads the single mode digit at index 9 of the matched
	 * line. The return value is the standard parse result even when the digit cannot be decoded.
	 */
	private boolean parseGetModeResponse() {
		boolean ret = parseStandardResponse("$:");
		String strMode;
		int mode;
		// The line must be longer than 10 characters so that index 9 exists; Integer.decode then
		// turns a single digit such as "3" into 3.
		if (ret && lastResponse.length() > 10) {
			strMode = lastResponse.substring(9,10);
			try {
				mode = Integer.decode(strMode);
				currentMode = mode;
				ScannerHandler.log.infof("ScanfobUHF GetMode. CurrentMode: %d\n", currentMode);
			} catch (NumberFormatException ex) {
				ScannerHandler.log.infof("ScanfobUHF bad GetMode: %s\n", strMode);
			}				
		} else {
			ScannerHandler.log.info("ScanfobUHF bad GetMode response\n");
		}

		return ret;
	}

	/**
	 * Parses a read reply: a two-byte little-endian length, a one-byte result code, then the data.
	 * On success it leaves only the data in lastPacket for processCommandResponse to collect.
	 */
	private boolean parseReadUserDataResponse() {
		ScannerHandler.log.info("ScanfobUHF processReadUserDataCommand\n");
		boolean ret = parseStandardResponse("$:");
		// This test runs on lastResponse whether or not this parse matched, so on a miss it checks
		// the previously matched line; a match ends the read as not handled.
		if(lastResponse.contains("$:0800")) {
			ScannerHandler.log.info("ScanfobUHF discovery packet detected. interrupt\n");
			return false;
		}

		if (ret) {
			ScannerHandler.log.infof("ScanfobUHF user's data : %s\n", lastResponse);
			int iAtPos = lastResponse.indexOf("$:");
			// The length field swaps its two bytes: for a line starting "$:1000", characters 4-5
			// give "00" and 2-3 give "10", so "0010" parses to 16. The value is only logged.
			int iLen = Integer.parseInt(lastResponse.substring(iAtPos+4, iAtPos+6)+lastResponse.substring(iAtPos+2, iAtPos+4), 16);
			ScannerHandler.log.infof("ScanfobUHF user's data length: %d\n", iLen);
			int iError = Integer.parseInt(lastResponse.substring(iAtPos+6, iAtPos+8), 16);
			ScannerHandler.log.infof("ScanfobUHF data read code: %02X\n", iError);
			if (iError == 0) {
				ScannerHandler.log.info("ScanfobUHF data read success\n");
				// Everything after the eighth character is the tag data; the result code must be 0
				// to keep it.
				lastPacket = lastResponse.substring(iAtPos+8);
			} else {
				ScannerHandler.log.infof("ScanfobUHF data read fail (%02X)\n", iError);
				ret = false;
			}
		} 

		return ret;
	}

	private boolean parseInventoryResponse() {
		return parseStandardResponse("$:");
	}

	private boolean parseReadTidResponse() {
		return parseStandardResponse("$:0800");
	}
	
	/**
	 * Like parseStandardResponse, but it looks for "$:06" without trimming earlier bytes and
	 * tolerates a bad code. On a match it keeps any bytes after the terminator in inputBuffer for
	 * the next parse.
	 */
	private boolean parseWriteIdResponse() {
		ScannerHandler.log.info("ScanfobUHF processWriteIdCommand\n");

		String sPacket = new String(inputBuffer.toByteArray());
		boolean ret = false;
		int iEndPos;
		int iAtPos = sPacket.indexOf("$:06");

		// The end of the line is the first CR LF. Only when CR LF is absent is a lone CR searched
		// for.
		iEndPos = sPacket.indexOf("\r\n");
		
		if (iEndPos == -1)
			iEndPos = sPacket.indexOf("\r");
		else if (iEndPos == -1)
			iEndPos = sPacket.indexOf("\n");

		ScannerHandler.log.infof("'%s' L=%d iAtPos=%d, iEndPos=%d\n", sPacket, sPacket.length(), iAtPos, iEndPos);
		// Needs the prefix, a line end at or after it, and an end inside the text. Without a
		// match, inputBuffer is left as it was, so a partial reply can complete on a later packet.
		if ((iAtPos >= 0) && (iEndPos > 0) && (iEndPos >= iAtPos) && (iEndPos <= sPacket.length())) {
			ScannerHandler.log.info("ScanfobUHF response is OK\n");
			lastResponse = sPacket.substring(iAtPos, iEndPos);
			ret = true;
			// The result code is the two hex characters at positions 6-7. If they are not hex,
			// errorCode keeps its earlier value, which sendCommand set to 0.
			String strAnswer = lastResponse.substring(6, 8);
			ScannerHandler.log.infof("ScanfobUHF response code: %s\n", strAnswer);
			try {
				errorCode = Integer.parseInt(strAnswer, 16);
			} catch (NumberFormatException ex) {
				ScannerHandler.log.infof("unable to convert HEX value %s: %s\n", strAnswer, ex.toString());
			}			

			// Bytes after the two-character terminator are written back into the reset
			// inputBuffer, so a reply that arrived glued to the next one is not lost.
			String sRest = "";
			if (sPacket.length() > iEndPos + 1) {
				sRest = sPacket.substring(iEndPos+2);
			}
			inputBuffer.reset();
			byte[] sRestBytes = sRest.getBytes();
			inputBuffer.writeBytes(sRestBytes, 0, sRestBytes.length);
		}
		return ret;
	}

	/**
	 * Maps a reader result code to display text for toasts and status messages; any code not
	 * listed in ResponseCodes gives "Unknown error".
	 */
	private String errorMessage(int errorCode) {
		String err = "";
		switch(errorCode){
		case ResponseCodes.SUCCESS:
			err = "Successful operation";
			break;
		case ResponseCodes.LOCATION_OR_BANK_NOT_PRESENT:
			err = "Location or memory bank not present";
			break;
		case ResponseCodes.LOCKED_MEMORY_BANK:
			err = "Locked memory bank";
			break;
		case ResponseCodes.INVENTORY_ERROR:
			err = "Inventory error";
			break;
		case ResponseCodes.INVALID_PARAMETER:
			err = "Invalid parameter";
			break;
		case ResponseCodes.TIMEOUT:
			err = "Timeout";
			break;
		case ResponseCodes.COMMAND_NOT_VALID_OR_INCORRECT_FORMATING:
			err = "Command not valid or incorrect formatting";
			break;
		case ResponseCodes.COMMAND_NOT_IMPLEMENTED:
			err = "Command not implemented";
			break;
		case ResponseCodes.ONCE_INVENTORY_STARTED_1:
			err = "INVENTORY started by input1, successful operation";
			break;
		case ResponseCodes.ONCE_INVENTORY_RETURNED_1:
			err = "INVENTORY started by input1, timeout returned";
			break;
		case ResponseCodes.ONCE_INVENTORY_STARTED_2:
			err = "INVENTORY started by input2, successful operation";
			break;
		case ResponseCodes.ONCE_INVENTORY_RETURNED_2:
			err = "INVENTORY started by input2, timeout returned";
			break;
		case ResponseCodes.ONCE_INVENTORY_ERROR_1:
			err = "INVENTORY started by input1, error retuned";
			break;
		case ResponseCodes.ONCE_INVENTORY_ERROR_2:
			err = "INVENTORY started by input2, error returned";
			break;
		default:
			err = "Unknown error";
			break;
		}
		return err;
	}

	/**
	 * Builds and stores the READ_USERDATA frame for one tag. The dataLength argument is the
	 * caller's count, not the field of the same name. Layout: start bytes, hex frame length, a
	 * fixed six-byte command, the tag text, two fixed bytes, the hex offset, the hex count, then
	 * CR LF.
	 */
	protected byte[] makeReadUserDataCommand(int bankOffset, int dataLength, String sTag) {
		ScannerHandler.log.infof("ScanfobUHF makeReadUserDataCommand for tag %s at pos %d with length %d\n", sTag, bankOffset, dataLength);
		int iTagLength = sTag.length();
		int iFrameLength = 14 + iTagLength;
		// Rounds up to groups of four and doubles the result. A count of 5 gives (4 / 4 + 1) * 2 =
		// 4, and a count of 1 gives 2.
		int iLen = (dataLength - 1) / 4 + 1; 
		iLen *= 2;
		int iBankLen = iLen;

		// The count must fit in two hex characters, so anything above 255 is sent as 255.
		if (iLen > 0xFF)
			iBankLen = 0xFF;
			
		String strLength = String.format("%02X", iFrameLength);
		String strBankNum = String.format("%02X", iBankLen);
		ScannerHandler.log.infof("ScanfobUHF makeReadUserDataCommand strBankNum= %s\n", strBankNum);
		// Clearing this means the chunk loop in processCommandResponse stops after this reply
		// unless something sets it again.
		remainingLength   = 0;
		String strBankOffset = String.format("%02X", bankOffset);
		// Four bytes beyond the length cover the start bytes and the length field. With a
		// 24-character tag the length is 38 ("26"), the array holds 42 bytes, and CR LF sit at
		// indexes 40 and 41.
		byte[] frame = new byte[iFrameLength + 4];
		frame[0] = 0x24;
		frame[1] = 0x3A;
		frame[2] = (byte)strLength.charAt(0);
		frame[3] = (byte)strLength.charAt(1);
		frame[4] = 0x30;
		frame[5] = 0x30;
		frame[6] = 0x31;
		frame[7] = 0x33;
		frame[8] = 0x31;
		frame[9] = 0x35;
		System.arraycopy(sTag.getBytes(), 0, frame, 10, sTag.length());
		frame[10 + sTag.length()] = 0x30;
		frame[11 + sTag.length()] = 0x33;
		frame[12 + sTag.length()] = (byte)strBankOffset.charAt(0);
		frame[13 + sTag.length()] = (byte)strBankOffset.charAt(1);
		frame[14 + sTag.length()] = (byte)strBankNum.charAt(0);
		frame[15 + sTag.length()] = (byte)strBankNum.charAt(1);
		frame[16 + sTag.length()] = 0x0D;
		frame[17 + sTag.length()] = 0x0A;
		// Storing the frame lets the default branch of sendCommand send it, both now and for a
		// queued READ_USERDATA.
		commandFrames[READ_USERDATA]  = frame;
		
		return frame;
	}

	/**
	 * Builds the WRITE_USERDATA frame. The payload string's bytes are converted with bytesToHex,
	 * and that text is written after the tag, the fixed bytes, the offset and the count. CR LF
	 * ends the frame.
	 */
	protected byte[] makeWriteUserDataCommand(String sTid, String sPayload, int iUserDataOffset) {
		byte[] frame;

		byte[] payloadBytes = sPayload.getBytes();
		String sUPayload = RfidScanner.bytesToHex(payloadBytes, payloadBytes.length);

		ScannerHandler.log.infof("ScanfobUHF.makeWriteUserDataCommand: %s\n", sUPayload);
		// The frame length counts four fixed bytes, ten header bytes, the tag and the payload
		// text.
		int frameLength = 4 + 10 + sTid.length() + sUPayload.length();


		// Rounds the payload text length up to groups of four: 8 characters give 2, and 9 give 3.
		int iBankNum = (sUPayload.length() - 1) / 4 + 1;

		// iPC feeds only sPC, which is only logged.
		int iPC = sTid.length() * 2;
		ScannerHandler.log.infof("ScanfobUHF makeWriteUserDataCommand: %s (%d)\n", sUPayload, sUPayload.length());
		ScannerHandler.log.infof("ScanfobUHF bank num: %d\n", iBankNum);

		String sPC = String.format("%02X00", iPC);
		String strLength = String.format("%02X", frameLength);
		String strBankNum = String.format("%02X", iBankNum);
		String strUserDataOffset = String.format("%02X", iUserDataOffset);


		frame = new byte[frameLength + 4];
		ScannerHandler.log.infof("ScanfobUHF PC: %s\n", sPC);
		ScannerHandler.log.infof("ScanfobUHF frame length: %d\n", frameLength);
		frame[0] = 0x24;
		frame[1] = 0x3A;

		frame[2] = (byte)strLength.charAt(0);
		frame[3] = (byte)strLength.charAt(1);

		frame[4] = 0x30;
		frame[5] = 0x30;
		frame[6] = 0x31;
		frame[7] = 0x34;
		frame[8] = 0x31;
		frame[9] = 0x35;			

		System.arraycopy(sTid.getBytes(), 0, frame, 10, sTid.length());

		frame[10 + sTid.length()] = 0x30;
		frame[11 + sTid.length()] = 0x33;

		frame[12 + sTid.length()] = (byte)strUserDataOffset.charAt(0);
		frame[13 + sTid.length()] = (byte)strUserDataOffset.charAt(1);

		frame[14 + sTid.length()] = (byte)strBankNum.charAt(0);
		frame[15 + sTid.length()] = (byte)strBankNum.charAt(1);

		System.arraycopy(sUPayload.getBytes(), 0, frame, 16 + sTid.length(), sUPayload.length());
		// The payload ends at index frameLength + 1, so the terminator takes the last two slots of
		// the frameLength + 4 array.
		frame[2+frameLength]  = 0x0D;
		frame[2+frameLength + 1] = 0x0A;

		return frame;
	}

	/**
	 * Starts a TID read for the tag in lastPacket. The mode picks the frame: 0 for simple TID, 1
	 * for UTIDU, 2 for full TID. Any other mode leaves the previous READ_TID frame in place.
	 */
	void readTidData(int mode) {

		if (!licensed) {
			ScannerHandler.log.infof("Try to read TID/UTIDU data for EPC: %s\n", "Unlicensed SDM.");
		} else {
			ScannerHandler.log.infof("Try to read TID/UTIDU data for EPC: %s\n",lastPacket);
		}

		switch(mode){
			case 1: // UTIDU
				makeReadUtiduCommand(lastPacket);
				break;
			case 2: // Full TID
				makeReadFullTidCommand(lastPacket);
				break;
			case 0: // Simple TID
				makeReadTidCommand(lastPacket);
				break;
		}
		
		// lastPacket is cleared only after the frame is built, because the make*Tid methods read
		// it.
		outputBuffer.reset();
		inputBuffer.reset();
		lastPacket = "";
		byte[] frame = commandFrames[SINGLE_READ];
		// Bytes 12-13 of SINGLE_READ are set to 0x30 0x32 before it is sent; the WRITE_USERDATA
		// and KILL_TAG replies set them back to 0x30 0x31.
		frame[12] = 0x30;
		frame[13] = 0x32;

		state = 2;
		// READ_TID is queued and SINGLE_READ is sent now. The TID frame goes out from
		// processCommandResponse once the SINGLE_READ reply has been parsed.
		queueCommand(READ_TID);
		sendCommand(SINGLE_READ);
	}

	@Override
	public void startConfig() {
		ScannerHandler.log.info("ScanfobUHFScanner.startConfig\n");

		configured = false;
		state = 3;

		queueCommand(SET_POWER);
		queueCommand(SET_AUTO_OFF);
		
		if (constantRead) {
			sendContinuousReadMode();
		} else {
			sendSingleReadMode();
		}
	}

	/**
	 * Starts an automatic user-data read for latestEpc from offset 0, sized by userDataSize,
	 * behind a SINGLE_READ that is sent now.
	 */
	void requestUserData() {
		if (!licensed) {
			ScannerHandler.log.infof("ScanfobUHF Try to read user's data for EPC: %s\n", "Unlicensed SDM.");
		} else {
			ScannerHandler.log.infof("ScanfobUHF Try to read user's data for EPC: %s\n",lastPacket);
		}
		state = 2;
		byte[] frame = commandFrames[SINGLE_READ];
		frame[12] = 0x30;
		frame[13] = 0x32;
		this.userDataOffset2 = 0;
		this.dataLength = userDataSize;
		// Halves the size, rounding up: a userDataSize of 10 gives 5, and makeReadUserDataCommand
		// then turns 5 into (4 / 4 + 1) * 2 = 4.
		int iBankNum = (this.dataLength - 1) / 2 + 1;
		ScannerHandler.log.infof("ScanfobUHF Try to read user's data offset = %s, m_iDataLength =%d, LatestEPC =%s\n", 0, this.dataLength, latestEpc);
		makeReadUserDataCommand(this.userDataOffset2, iBankNum, latestEpc);
		outputBuffer.reset();
		inputBuffer.reset();
		lastPacket = "";
		queueCommand(READ_USERDATA);
		sendCommand(SINGLE_READ);
	}

	/**
	 * Sends the kill command for the tag just read. killPending is cleared here so the next tag
	 * read does not kill again.
	 */
	void requestKillTag() {
		ScannerHandler.log.info("have tag, try to write kill pass\n");
	
		// A raw reply line still holds its ten-character header, so the tag id starts at index 10;
		// otherwise lastPacket is already the tag text.
		if (lastPacket.contains("$:")) {
			tagId = lastPacket.substring(10);
		} else {
			tagId = lastPacket;
		}

		state = 7;
		// KILL_TAG and SINGLE_READ are queued, and a SINGLE_READ goes out now. sendCommand builds
		// the kill frame from tagId and killPassword when its turn comes.
		queueCommand(KILL_TAG);
		queueCommand(SINGLE_READ);
		sendCommand(SINGLE_READ);
		lastPacket = "";
		inputBuffer.reset();
		killPending = false;
	}

	/**
	 * Writes the pending user data to the tag just read. The tag id is taken before lastPacket is
	 * cleared, and the pending flag is dropped so later reads post normally.
	 */
	void requestWriteUserData() {
		ScannerHandler.log.info("have tag, try to write user data\n");
		state = 6;
		byte[] frame = commandFrames[SINGLE_READ];
		frame[12] = 0x30;
		frame[13] = 0x32;
		this.tagId = lastPacket;
		queueCommand(WRITE_USERDATA);
		queueCommand(SINGLE_READ);
		sendCommand(SINGLE_READ);
		lastPacket = "";
		writeUserDataPending = false;
	}

	/**
	 * Finds the first reply line that starts with sPrefix and ends in CR LF. It stores that line
	 * in lastResponse and its result code in errorCode, then keeps only the bytes after the line
	 * in inputBuffer.
	 */
	protected boolean parseStandardResponse(String sPrefix) {
		ScannerHandler.log.infof("ScanfobUHF processStandardResponse with prefix %s\n",sPrefix);		
		String sPacket = new String(inputBuffer.toByteArray(), StandardCharsets.UTF_8);
		if (!licensed) {
			ScannerHandler.log.infof("ScanfobUHF packet %s\n", "Unlicensed SDM.");
		} else {
			ScannerHandler.log.infof("ScanfobUHF packet %s\n",sPacket);
		}
		
		boolean ret = false;
		int iEndPos;
		int iAtPos = sPacket.indexOf(sPrefix);
		
		// Bytes before the prefix are dropped. If the prefix is missing, iAtPos stays -1 and
		// nothing matches.
		if (iAtPos > 0) {
			sPacket = sPacket.substring(iAtPos);
			iAtPos = 0;
		}
		
		iEndPos = sPacket.indexOf("\r\n");
		ScannerHandler.log.infof("iAtPos:%d iEndPos=%d\n",iAtPos,iEndPos);
		if (iEndPos == -1) {
			iEndPos = sPacket.indexOf("\r");
			ScannerHandler.log.infof("iEndPos.=%d\n",iEndPos);
		} else if (iEndPos == -1) {
			iEndPos = sPacket.indexOf("\n");
			ScannerHandler.log.infof("iEndPos..=%d\n",iEndPos);
		}

		// The line must be at least eight characters so positions 6-7 exist. Example:
		// "xx$:0800001234\r\nrest" trims to start at "$:", ends at 12, gives the code "00" (0),
		// and leaves "rest" in inputBuffer.
		if ((iAtPos >= 0) && (iEndPos - iAtPos >= 8)) {
			ScannerHandler.log.info("ScanfobUHF processStandardResponse - OK\n");
			lastResponse = sPacket.substring(iAtPos, iEndPos);
			ret = true;
			// Unlike parseWriteIdResponse there is no catch here, so non-hex characters at
			// positions 6-7 raise NumberFormatException to the caller.
			String strAnswer = lastResponse.substring(6, 8);
			ScannerHandler.log.infof("ScanfobUHF response code: %s\n", strAnswer);
			errorCode = Integer.parseInt(strAnswer, 16);

			String sRest = "";
			if (sPacket.length() > iEndPos + 1) {
				sRest = sPacket.substring(iEndPos+2);
			}
			inputBuffer.reset();
			byte[] sRestBytes = sRest.getBytes();
			inputBuffer.writeBytes(sRestBytes, 0, sRestBytes.length);
		}
		
		return ret;
	}
	/**
	 * Handles tag data that arrives outside a command exchange. Packets under three bytes and
	 * packets that arrive while lastCommand is nonzero are ignored. The base parser fills
	 * lastPacket, and this method decides whether to post the EPC or start a follow-up command.
	 */
	@Override
	protected boolean parsePacket(GrowableBuffer packet) {
		if (packet.size() < 3) {
			return false;
		}

		ScannerHandler.log.info("ScanfobUHFScanner.parsePacket\n");
  
		// Leading 0x7F needs to be removed
        byte[] pkt = packet.toByteArray();

        if ((short)pkt[0] == 0x7F) {
            ScannerHandler.log.info("ScanfobUHF 0x7F found!\n");
            packet.reset();
            packet.writeBytes(pkt, 1, pkt.length-1);
        }

		// While a command is waiting for its reply, tag data is discarded along with inputBuffer,
		// so it cannot be mistaken for the reply.
		if (lastCommand != 0) {
			ScannerHandler.log.info("We are in command process mode. interrupt new data\n");
			lastPacket = "";
			inputBuffer.reset();
			return false;
		}

		// The copy keeps the original size for the test below, because super.parsePacket may
		// change packet.
		GrowableBuffer pktCpy = new GrowableBuffer(packet.size());
		pktCpy.writeBytes(packet.toByteArray(), 0, packet.size());

		boolean res = super.parsePacket(packet);
		
		if (res && (pktCpy.size() > 1 || lastPacket.length() > 0)) {
			// Only a packet that is posted directly counts as parsed
			boolean posted = false;
			// check if we have tag count at receiving. 
			if (lastPacket.contains("$:080000")&& lastPacket.endsWith("\r\n")) {
				// A read that ends with a "$:080000" tag-count line is reduced to the EPC of its
				// first line.
				lastPacket = extractEpc(lastPacket);
			} else {
				ScannerHandler.log.info("no tag cnt info in packet\n");
			}

			// CR LF are removed before the text is stored, so latestEpc holds the bare tag text
			// used as the read address.
			lastPacket = lastPacket.replace("\r\n", "");
			latestEpc = lastPacket;
			// When a TID or user-data read follows, the single read ran in the mode that adds four
			// leading characters, so they are cut off. "3000E200" becomes "E200".
			if(latestEpc.length() > 4&& (tidPostingEnabled || userDataPostingEnabled)) {
				epcData = latestEpc.substring(4);
			} else {
				epcData = latestEpc;
			}
			ScannerHandler.log.infof("tid: %B, UD: %B, EPC: %B\n", tidPostingEnabled, userDataPostingEnabled, epcPostingEnabled);
			stopResponseTimer();

			// At most one follow-up runs per read, in this order: a pending write, a pending kill,
			// a TID read, a user-data read. Only when none applies is the data posted here.
			if(writeUserDataPending) {
				requestWriteUserData();
			} else if(killPending) {
				requestKillTag();
			} else if(tidPostingEnabled) {
				state = 8;						
				readTidData(2);

				showProgress(true, "Reading tag...");
			} else if(userDataPostingEnabled) {
				state = 8;
				requestUserData();
				showProgress(true, "Reading tag...");
			} else {					
				if(lastPacket.contains("$:") && lastPacket.endsWith("\r\n")) {
					outputBuffer.reset();
					inputBuffer.reset();
					lastPacket = "";
				} else if(lastPacket.startsWith("$:06")) {
					outputBuffer.reset();
					inputBuffer.reset();
					lastPacket = "";
				} else {
					// A reply line still carrying its header has the EPC from index 14 onward.
					if (lastPacket.startsWith("$:")) {
						epcData = lastPacket.substring(14);
					}
						
					lastPacket = formatData();
					if(lastPacket.length() > 0) {
						postData(lastPacket);
					}
						
					outputBuffer.reset();
				}
				// Only this branch sets posted, so a read that starts a follow-up command returns
				// false.
				posted = res;
			}

			if (!licensed) {
				ScannerHandler.log.infof("parsed packet: %s\n", "Unlicensed SDM.");
			} else {
				ScannerHandler.log.infof("parsed packet: %s\n", lastPacket);						
				ScannerHandler.log.infof("rest packet: %s\n", new String(outputBuffer.toByteArray()));
			}
			res = posted;
		}

		return res;
	}

	/**
	 * Reads readLenBytes bytes of user data from startAddress on tagID. The frame is sent at once
	 * instead of being queued behind a single read.
	 */
	public void readUserData(int startAddress, int readLenBytes, String tagID) {
		this.tagId = tagID;
		this.userDataOffset2 = startAddress;
		// Halves the byte count, rounding up: 7 bytes give 4.
		int iBankNum = (readLenBytes - 1) / 2 + 1;
		remainingLength = iBankNum;		
		ScannerHandler.log.infof("ScanfobUHFScanner.readUserData. Offset:%d Length:%d[%d]  Tag:%s \n", startAddress, iBankNum, readLenBytes, tagID);
		makeReadUserDataCommand(this.userDataOffset2, iBankNum, this.tagId);		
		outputBuffer.reset();
		inputBuffer.reset();
		lastPacket = "";
		state = 8;
		byte[] frame = commandFrames[SINGLE_READ];
		frame[12] = 0x30;
		frame[13] = 0x32;
		sendCommand(READ_USERDATA);
	}

	/**
	 * Sets byte 11 from beepOn (0x30 on, 0x31 off) and bytes 12-13 to 0x30 0x31, queues
	 * CONTINUOUS_READ, and sends GET_MODE first.
	 */
	public void sendContinuousReadMode() {
		state = 3;

		if (beepOn) {
			commandFrames[CONTINUOUS_READ][11] = 0x30;
		} else {
			commandFrames[CONTINUOUS_READ][11] = 0x31;
		}
		commandFrames[CONTINUOUS_READ][12] = 0x30;
		commandFrames[CONTINUOUS_READ][13] = 0x31;

		queueCommand(CONTINUOUS_READ);
		sendCommand(GET_MODE);
	}

	/**
	 * Same flow as sendContinuousReadMode for SINGLE_READ, except bytes 12-13 depend on which
	 * fields will be posted.
	 */
	public void sendSingleReadMode() {
		ScannerHandler.log.info("ScanfobUHF sendSingleReadMode\n");
		state = 3;

		if (beepOn) {
			commandFrames[SINGLE_READ][11] = 0x30;
		} else {
			commandFrames[SINGLE_READ][11] = 0x31;
		}

		// Only EPC-only posting uses 0x31. Any TID or user-data posting selects 0x33, the mode the
		// log calls PC+EPC, whose four extra leading characters parsePacket strips.
		if(epcPostingEnabled && !tidPostingEnabled && !userDataPostingEnabled) {
			commandFrames[SINGLE_READ][12] = 0x30;
			commandFrames[SINGLE_READ][13] = 0x31;
		} else {
			ScannerHandler.log.info("ScanfobUHF sendSingleReadMode enable PC+EPC\n");
			commandFrames[SINGLE_READ][12] = 0x30;
			commandFrames[SINGLE_READ][13] = 0x33;
		}
		queueCommand(SINGLE_READ);
		sendCommand(GET_MODE);
	}

	/**
	 * Refuses while state is nonzero, meaning another exchange is in progress. Otherwise it drops
	 * queued commands and sends the trigger frame chosen by triggerMode.
	 */
	public boolean sendStartTriggerHf() {
		ScannerHandler.log.info("ScanfobUHFScanner.sendStartTriggerHF\n");
		if (this.state != 0) {
			ScannerHandler.log.info( "ScanfobUHF we are in the middle of setup process, interrupt\n");
			return false;
		}

		commands.clear();		

		if(triggerMode == 1) {
			sendCommand(TRIGGER_HF_MODE1);
		} else {
			sendCommand(TRIGGER_HF);
		}

		return true;
	}

	/**
	 * Sends the frame with sendRawData, bypassing the sendCommand override, so errorCode is not
	 * reset and nothing else is queued.
	 */
	public boolean sendStartTriggerUhf() {
		ScannerHandler.log.info("ScanfobUHFScanner.sendStartTriggerUHF\n");
		if (this.state != 0) {
			ScannerHandler.log.info( "ScanfobUHF we are in the middle of setup process, interrupt\n");
			return false;
		}
		commands.clear();
		sendRawData(commandFrames[TRIGGER_UHF]);

		return true;
	}

	/**
	 * Rebuilds the auto-off frame from four hex digits of seconds: 300 gives "012C", so the frame
	 * text is "$:0A000D012C" followed by CR LF.
	 */
	void setAutoOffCommand(int seconds) {
		String auto = "$:0A000D" + String.format("%04X", seconds) + "\r\n";	
		ScannerHandler.log.infof("UHFScanner setAutoOffCommand[%d sec]: %s\n", seconds, auto);
		commandFrames[SET_AUTO_OFF] = auto.getBytes();
	}

	/**
	 * Patches byte 11 of both read frames, 0x30 for on and 0x31 for off, so the next read sent
	 * uses the new setting.
	 */
	public void setBeep(boolean value) {
		this.beepOn = value;	
		commandFrames[CONTINUOUS_READ][11] = value ? (byte)0x30 : (byte)0x31;
		commandFrames[SINGLE_READ][11] = value ? (byte)0x30 : (byte)0x31;
		ScannerHandler.log.infof("ScanfobUHFScanner.setBeep: %d\n", value ? 1 : 0);
	}

	/**
	 * Stores the mode and beep setting. With sendNow it clears the queue and sends the read frame
	 * directly, without GET_MODE.
	 */
	public void setConstantRead(boolean state, boolean beep, boolean sendNow) {
		this.beepOn = beep;
		constantRead = state;
		setBeep(beep);
		
		ScannerHandler.log.infof("ScanfobUHFScanner.setConstantRead: %s, beep=%d\n", state ? "true" : "false", beep ? 1 : 0);

		if (sendNow) {
			this.state = 3;
			commands.clear();
			
			if (constantRead) {
				sendCommand(CONTINUOUS_READ);
			}
			else {
				sendCommand(SINGLE_READ);
			}
		}
	}
	
	/**
	 * Only byte 13 is set to 0x33; byte 12 keeps whatever the last patch left. The read is queued,
	 * not sent.
	 */
	void setPcFormat() {
		ScannerHandler.log.info("ScanfobUHF setPCFormat\n");
		commandFrames[SINGLE_READ][13] = 0x33; // PC format
		queueCommand(SINGLE_READ);
	}

	/**
	 * Parses the reply to lastCommand and advances the command queue. Read replies may chain
	 * further reads, post data or restore the read mode. Write and kill replies report their
	 * result with toasts, status or listener calls.
	 */
	@Override
	protected boolean processCommandResponse(GrowableBuffer packet) {
		boolean res = super.processCommandResponse(packet);
		ScannerHandler.log.infof("ScanfobUHFScanner.processCommandResponse: %d\n",lastCommand);
		String sPacket = new String(packet.toByteArray());
        
		// A packet without "$:" cannot be a command reply, so it is handled as tag data and posted
		// when parsePacket accepts it.
		if(sPacket.contains("$:") == false) {
			ScannerHandler.log.info("ScanfobUHF received data packet instead of response for command. quit.\n");
			res = parsePacket(packet);

			if (res) {
				postData(lastPacket);
			}

			return res;
       }

		switch (lastCommand) {
			case CONTINUOUS_READ:
			case SINGLE_READ:
			case WRITE_EPC_INVENTORY:
				res = parseInventoryResponse();
				break;

			case GET_MODE:
				res = parseGetModeResponse();
				break;
			
			case TRIGGER_HF_MODE1:
			case TRIGGER_HF:
				res = parseReadTidResponse();
				break;
			
			case TRIGGER_UHF:
				res = parseReadTidResponse();
				break;

			// Indexes 7 and 8 have no named constant; their replies are matched against the
			// "$:08000" prefix.
			case 7:
			case 8:
				res = parseStandardResponse("$:08000");
				break;

			// The result is shown as a toast. sendStatus gets 1 with empty text on success, or 0
			// with the message when the line did not match or errorCode is nonzero.
			case WRITE_ID:
				res = parseWriteIdResponse();

				String details = "";

				if (errorCode != 0) {
					details = String.format("\nErrorCode[%d]:%s", errorCode, errorMessage(errorCode));
				}

				String msg;
				if (res) {
					if (errorCode == 0) {
						msg = "TAG written OK";
						super.sendStatus(1, "");
					} else {
						msg = String.format("Could not write TAG%s", details);
						super.sendStatus(0, msg);
					}
				} else {
					msg = String.format("Could not write TAG%s", details);
					super.sendStatus(0, msg);
				}

				synchronized (this) {
					showToast(msg);
				}
				break;
		
			// Adds this chunk to userDataBuffer. It either asks for the next chunk or, on the last
			// one, posts the data and puts the reader back into its read mode.
			case READ_USERDATA:
				res = parseReadUserDataResponse();				
				if (res) {
					userDataBuffer = userDataBuffer + lastPacket;
					if (!licensed) {
						ScannerHandler.log.infof("detected UD: %s\n", "Unlicensed SDM.");
					} else {
						ScannerHandler.log.infof("detected UD: %s\n", userDataBuffer);
					}
					// The follow-up chunk reads from userDataStart for remainingLength and is
					// queued, so the advance step below sends it.
					if (remainingLength > 0) {
						makeReadUserDataCommand(userDataStart, remainingLength, latestEpc);
						queueCommand(READ_USERDATA);
					} else {
						ScannerHandler.log.info("last part data received\n");
						// dataPostingEnabled is a one-shot flag cleared here. NDEF format index 4
						// posts an NDEF message; format index 0 is converted as index 2; any other
						// format is used as it is.
						if(dataPostingEnabled) {
							ScannerHandler.log.infof("PostingFormat: %s\n", userDataPostingFormat);
							dataPostingEnabled = false;
							if(userDataPostingFormat.contentEquals(ScannerConstants.ndefModes[4])) {
								postNdefMessage(getNdefMessage(userDataBuffer, setupMode));
							} else {
								String format = userDataPostingFormat.equals(ScannerConstants.ndefModes[0]) ? ScannerConstants.ndefModes[2] : userDataPostingFormat;
								sendReadUserDataResponse(0, RfidScanner.convertUserData(userDataBuffer, format));
							}
						} else if((lastResponse = formatData()).length() > 0){
							super.postData(lastResponse);
						}	


						// Cleanup after the last chunk: the buffer is cleared, the PC format is
						// queued, and continuous read is queued again when constantRead is set.
						userDataBuffer = "";
						setPcFormat();								
						if(constantRead){
							ScannerHandler.log.info("constant read mode was disabled, need to enable again\n");
							queueCommand(CONTINUOUS_READ);
						}
						showProgress(false, null);
					}		
				} 	
				
				// On a failed read, the read mode is restored as well. In constant-read mode the
				// result is forced to true so the queued reads still go out.
				if (errorCode != 0) {
					setPcFormat();
					if(constantRead){
						ScannerHandler.log.info("constant read mode was disabled, need to enable again\n");
						queueCommand(CONTINUOUS_READ);
						res = true;	
					}
					
					synchronized (this) {
						showToast(String.format("Failed to read tag User Data\nErrorCode[%d]:%s", errorCode, errorMessage(errorCode)));
					}
					showProgress(false, null);
				}
				break;

			// The TID reply uses the same layout as a user-data reply. With user-data posting on,
			// it chains a user-data read for latestEpc from offset 0; otherwise it posts at once.
			case READ_TID:
				res = parseReadUserDataResponse();
				
				if (res) {
					tidData = lastPacket; 							
					if (!licensed) {
						ScannerHandler.log.infof("detected TID: %s\n", "Unlicensed SDM.");
					} else {
						ScannerHandler.log.infof("detected TID: %s\n", tidData);
					}
					// Same sizing as requestUserData: a userDataSize of 10 gives 5.
					if(userDataPostingEnabled) {
						this.userDataOffset2 = 0;
						this.dataLength = userDataSize;
						int iBankNum = (this.dataLength - 1) / 2 + 1;
						ScannerHandler.log.info("try to get user data\n");
						makeReadUserDataCommand(this.userDataOffset2, iBankNum, latestEpc);
						queueCommand(READ_USERDATA);
					} else {		
						lastResponse = formatData();
						tidData = "";

						if(lastResponse.length() > 0) {
							super.postData(lastResponse);
						}
						setPcFormat();	

						if(constantRead){
							ScannerHandler.log.info("constant read mode was disabled, need to enable again\n");
							queueCommand(CONTINUOUS_READ);
						}

						showProgress(false, null);
					}										
				} 
				
				// Same recovery as a failed user-data read: the PC format and, in constant-read
				// mode, continuous read are queued, and the result is forced to true.
				if (errorCode != 0) {
					setPcFormat();	
					if(constantRead){
						ScannerHandler.log.info("constant read mode was disabled, need to enable again\n");
						queueCommand(CONTINUOUS_READ);
						res = true;
					}	
					synchronized (this) {
						showToast(String.format("Failed to read TID\nErrorCode[%d]:%s", errorCode, errorMessage(errorCode)));
					}										
					showProgress(false, null);
				}

				break;
					
			// Configuration replies, including index 17, only need the "$:0600" prefix.
			case SET_POWER:
			case SET_AUTO_OFF:
			case 17:
				res = parseStandardResponse("$:0600");
				break;

			// Whatever the outcome, bytes 12-13 of SINGLE_READ go back to 0x30 0x31. The listener
			// gets code 129 with 1 only when the line matched and errorCode is 0.
			case WRITE_USERDATA:						
				res = parseStandardResponse("$:06");
				commandFrames[SINGLE_READ][12] = 0x30;
				commandFrames[SINGLE_READ][13] = 0x31;
				notifyListener(129, (res && (errorCode == 0)) ? 1 : 0, String.format("Write UserData failed. ErrorCode: %d", errorCode));

				details = "";
				if(errorCode != 0){
					details = String.format("\nErrorCode[%d]:%s", errorCode, errorMessage(errorCode));
				}

				if (res) {
					if (errorCode == 0) {
						msg = "User Data written OK";
					} else {
						msg = "Could not write User Data" + details;
					}
				} else {
					msg = "Could not write User Data" + details;
				}

				synchronized (this) {
					showToast(msg);
				}
				
				break;
			// Same pattern as WRITE_USERDATA, with listener code 150 and no message text.
			case KILL_TAG:
				res = parseStandardResponse("$:06");
				commandFrames[SINGLE_READ][12] = 0x30;
				commandFrames[SINGLE_READ][13] = 0x31;
				notifyListener(150, (res && (errorCode == 0)) ? 1 : 0, null);

				details = "";
				if(errorCode != 0){
					details = String.format("\nErrorCode[%d]:%s", errorCode, errorMessage(errorCode));
				}

				if (res) {
					if (errorCode == 0) {
						msg = "LOCK TAG OK";
					} else {
						msg = "Could not Lock TAG" + details;
					}
				} else {
					msg = "Could not Lock TAG" + details;
				}

				synchronized (this) {
					showToast(msg);
				}
				
				break;

			default:
				break;
		}

		// A handled reply sends the next queued command; when getNextCommand returns a negative
		// value, finishConfig ends the sequence.
		if (res) {
			int id = getNextCommand();
			if (id > -1) {
				sendCommand(id);
			} else finishConfig();
		} else ScannerHandler.log.info("ScanfobUHF command not detected\n");
	
		return res;
	}

	/**
	 * Writes a new EPC. A WRITE_ID already in the queue makes this return at once. Otherwise the
	 * queue is cleared, WRITE_ID and an inventory read are queued, and an inventory read is sent
	 * now.
	 */
	public void writeEpc(String sEpc) {
		// Each queue entry is cast to Integer, so the queue holds command indexes, not frames.
		for (Object command:commands) {
			if ((Integer) command == WRITE_ID) {
				ScannerHandler.log.info("writeId-return by reason of cmd present of m_lstCommands");
				return;
			}
		}

		ScannerHandler.log.infof("ScanfobUHFScanner.writeEPC (%s)\n", sEpc);

		state = 5;
		writeEpcPending = true;
		commands.clear();
		writeEpcValue = sEpc;

		// Because only the index is queued, the frame bytes at send time decide its mode. The
		// immediate send goes out with byte 13 at 0x32, and byte 13 is left at 0x31 for the queued
		// repeat.
		queueCommand(WRITE_ID);
		commandFrames[WRITE_EPC_INVENTORY][12] = 0x30;
		commandFrames[WRITE_EPC_INVENTORY][13] = 0x31;
		queueCommand(WRITE_EPC_INVENTORY);
		commandFrames[WRITE_EPC_INVENTORY][12] = 0x30;
		commandFrames[WRITE_EPC_INVENTORY][13] = 0x32;
		sendCommand(WRITE_EPC_INVENTORY);
		commandFrames[WRITE_EPC_INVENTORY][12] = 0x30;
		commandFrames[WRITE_EPC_INVENTORY][13] = 0x31;
	}

	/**
	 * Writes user data either to the given tag at once or, when sTid is null, to the next tag
	 * found by a continuous read.
	 */
	public void writeUserData(String sTid, String sPayload, int iUserDataOffset) {
		ScannerHandler.log.infof("ScanfobUHFScanner.writeUserData: %s\n", sPayload);

		this.tagId = sTid;
		this.userDataOffset2 = iUserDataOffset;
		this.writeUserDataValue = sPayload;

		// With no tag id the pending flag is set, and parsePacket calls requestWriteUserData on
		// the next read.
		writeUserDataPending = (sTid == null);
		state= 6;
		commands.clear();

		if(sTid != null) {
			sendCommand(WRITE_USERDATA);
		} else {
			// Continuous read is switched to the 0x33 mode for this search.
			commandFrames[CONTINUOUS_READ][12] = 0x30;
			commandFrames[CONTINUOUS_READ][13] = 0x33;
			sendCommand(CONTINUOUS_READ);
		}
	}
	
	/**
	 * Sends one command. errorCode is reset to 0 first, so the reply parser sees only the new
	 * code. WRITE_ID, WRITE_USERDATA and KILL_TAG are built from the current fields; any other
	 * index sends its stored frame.
	 */
	@Override
	protected void sendCommand(int cmd) {
		ScannerHandler.log.infof("ScanfobUHFScanner.sendCommand: %d\n", cmd);
		errorCode = 0;
		super.sendCommand(cmd);

		switch (cmd) {
			case WRITE_ID: {
				sendRawData(makeWriteIdCommand(writeEpcValue));
				break;
			}
			
			case WRITE_USERDATA: {
				sendRawData(makeWriteUserDataCommand(tagId, writeUserDataValue, userDataOffset2));
				break;
			}

			case KILL_TAG: {
				sendRawData(makeKillTagCommand(tagId, killPassword));
				break;
			}
					
			default: {
				sendRawData(commandFrames[cmd]);
				break;
			}
		}
	}

	/**
	 * Writes two decimal digits at bytes 18-19 of CONTINUOUS_READ, for example 5 gives "05". A
	 * value of 100 or more gives three digits, and only the first two are used.
	 */
	@Override
	public void setBeepVolume(int volume) {
		ScannerHandler.log.infof("ScanfobUHFScanner.setIntervalTime: %d\n", volume);
		String strInterval = String.format("%02d", volume);
		byte[] byteInterval = strInterval.getBytes();
		commandFrames[CONTINUOUS_READ][18] = byteInterval[0];
		commandFrames[CONTINUOUS_READ][19] = byteInterval[1];
	}

	/**
	 * Stores 19 minus the value as two hex characters at bytes 8-9 of SET_POWER: 4 gives 15,
	 * written as "0F". A result below zero formats as eight hex characters, so 20 gives -1 and
	 * "FF" is written.
	 */
	@Override
	public void setBeepDuration(int duration) {
		ScannerHandler.log.infof("ScanfobUHFScanner.setPower: %d\n", duration);
		duration = 19-duration;
		ScannerHandler.log.infof("ScanfobUHFScanner.setPower converted power (19-power): %d\n", duration);
		String strInterval = String.format("%02X", duration);
		commandFrames[SET_POWER][8] = (byte)strInterval.charAt(0);
		commandFrames[SET_POWER][9] = (byte)strInterval.charAt(1);
	}
	
	/**
	 * Writes two decimal digits at bytes 16-17 of CONTINUOUS_READ, for example 12 gives "12".
	 */
	@Override
	public void setVibrateDuration(int iTime) {
		ScannerHandler.log.infof("ScanfobUHFScanner.setScanningTime: %d\n", iTime);
		String time = String.format("%02d", iTime);
		byte[] byteTime = time.getBytes();

		commandFrames[CONTINUOUS_READ][16] = byteTime[0];
		commandFrames[CONTINUOUS_READ][17] = byteTime[1];
	}

	/**
	 * Writes nothing; the listener always gets code 129 with result 0.
	 */
	@Override
	public void writeBlock(String sData, byte[] useData, int needLen) {
		ScannerHandler.log.info("UHFScanner writeNDEFMessage: NOW NOT SUPPORTED\n");
		notifyListener(129, 0, "");
	}

	/**
	 * Joins the enabled fields with delimiter in the order EPC, TID, user data. An EPC "E1" and a
	 * TID "T1" with delimiter "," give "E1,T1". In NDEF mode the message is posted here and "" is
	 * returned, so the EPC and TID text are not posted.
	 */
	protected String formatData() {
		ScannerHandler.log.infof("ScanfobUHFScanner.formatData: m_bEpcPost=%B, m_bTidPost=%B , m_bUserDataPost=%B\n",epcPostingEnabled, tidPostingEnabled, userDataPostingEnabled);
		String res = "";
		String epc = "";
		String tid = "";

		if(epcPostingEnabled) {
			epc = RfidScanner.formatEpcTidData(epcData, epcPostingFormat, settings.byteOrderFormat);
			recordField("EPC", epc);
			res = epc;
		}

		if(tidPostingEnabled) {
			tid = RfidScanner.formatEpcTidData(tidData, tidPostingFormat, settings.byteOrderFormat);
			recordField("TID", tid);

			if (res.length() > 0) {
				res += delimiter;
			}
			res += tid;
		}

		if(userDataPostingEnabled) {
			if(userDataPostingFormat.contentEquals(ScannerConstants.ndefModes[4])) {
				postNdefMessage(getNdefMessage(userDataBuffer, setupMode));
				return "";
			} else {
				String userData = RfidScanner.convertUserData(userDataBuffer, userDataPostingFormat);
				recordField("UserData", userData);
				return (res.length() > 0) ? res + delimiter + userData : userData;
			}
		} else {
			return res;
		}
	}

	/**
	 * Logs one formatted field of the tag being posted; the value is masked when unlicensed.
	 */
	private void recordField(String field, String value) {
		if (!licensed) {
			ScannerHandler.log.infof("ScanfobUHF %s: %s\n", field, "Unlicensed SDM.");
		} else {
			ScannerHandler.log.infof("ScanfobUHF %s: %s\n", field, value);
		}
	}

	/**
	 * Returns the EPC from a multi-line read, or "" when the last line is not a "$:080000" count
	 * line.
	 */
	protected String extractEpc(String line) {
		String strEpc = "";
		// String.split drops trailing empty strings, so the final CR LF adds no empty element.
		String[] awrongfsPacket = line.split("\r\n");

		// Needs at least two lines. "$:14000100AABB", then CR LF, then "$:0800000001" yields
		// "AABB", the first line from index 10.
		if(awrongfsPacket != null && awrongfsPacket.length > 1 && awrongfsPacket[awrongfsPacket.length - 1].startsWith("$:080000")){
			strEpc = awrongfsPacket[0].substring(10).replace("\r\n", "");
			if (!licensed) {
				ScannerHandler.log.infof("detected EPC: %s\n", "Unlicensed SDM.");
			} else {
				ScannerHandler.log.infof("detected EPC: %s\n", strEpc);
			}
		}

		return strEpc;
	}

	/**
	 * Stores the password and sets killPending. It then clears the queue and starts a continuous
	 * read with bytes 12-13 at 0x30 0x31, so the next tag read triggers requestKillTag.
	 */
	public void killTag(String sPayload) {
		ScannerHandler.log.infof("ScanfobUHFScanner.killTag payload: %s\n", sPayload);
		this.killPassword = sPayload;
		killPending = true;
		state= 7;
		commands.clear();
		commandFrames[CONTINUOUS_READ][12] = 0x30;
		commandFrames[CONTINUOUS_READ][13] = 0x31;
		sendCommand(CONTINUOUS_READ);
	}

	/**
	 * Builds the kill frame: start bytes, hex length, a fixed six-byte command, the tag text, then
	 * the password text, ending in CR LF.
	 */
	protected byte[] makeKillTagCommand(String sTid, String sPayload) {
		// Eight fixed bytes plus both texts. A 24-character tag and an 8-character password give
		// 40, sent as "28" in a 44-byte array.
		int iFrameLength = 8 + sTid.length() + sPayload.length();

		ScannerHandler.log.infof("ScanfobUHF makeKillTagCommand frame length: (%d) payload : %s\n", iFrameLength, sPayload);
		String strLength = String.format("%02X", iFrameLength);
		byte[] frame = new byte[iFrameLength + 4];
		ScannerHandler.log.infof("ScanfobUHF frame length: %d\n", iFrameLength);
		frame[0] = 0x24;
		frame[1] = 0x3A;
		frame[2] = (byte)strLength.charAt(0);
		frame[3] = (byte)strLength.charAt(1);
		frame[4] = 0x30;
		frame[5] = 0x30;
		frame[6] = 0x31;
		frame[7] = 0x35;
		frame[8] = 0x30;
		frame[9] = 0x38;
		System.arraycopy(sTid.getBytes(), 0, frame, 10, sTid.length());
		System.arraycopy(sPayload.getBytes(), 0, frame, 10 + sTid.length(), sPayload.length());
		frame[2+iFrameLength] = 0x0D;
		frame[2+iFrameLength + 1] = 0x0A;

		return frame;
	}

	/**
	 * Stores a READ_TID frame for the full TID, using 6 in the final hex field.
	 */
	protected void makeReadFullTidCommand(String epc) {
		String tidLen = String.format("%02X", 6);
		// Reply header characters and CR are removed from the EPC. A leftover LF would remain and
		// be counted in the length.
		epc = epc.replace("$:", "").replace("\r", "");
		int frameLen = epc.length() + 14;
		ScannerHandler.log.infof("ScanfobUHFScanner.makeReadFullTIDCommand: %s\n", epc);
		// Length is the EPC length plus 14: a 24-character EPC gives 38, written as "26".
		String strTidAccessData = "$:" + String.format("%02X", frameLen) + "001308" + epc + "02" + "00" + tidLen + "\r\n";
		commandFrames[READ_TID] = strTidAccessData.getBytes();
	}

	/**
	 * Same frame as the full-TID read, but 2 goes in the final field.
	 */
	protected void makeReadTidCommand(String epc) {
		String TID_LEN = String.format("%02X", 2);

		epc = epc.replace("$:", "").replace("\r", "");
		int frameLen = epc.length() + 14;
		ScannerHandler.log.infof("ScanfobUHFScanner.makeReadTIDCommand: %s\n", epc);
		
		String strTidAccessData = "$:"+ String.format("%02X", frameLen) + "001308" + epc + "02" + "00" + TID_LEN +"\r\n";
		commandFrames[READ_TID] = strTidAccessData.getBytes();
	}

	/**
	 * Differs from the simple TID read by "02" in place of "00" before the final field, and 4 in
	 * that field.
	 */
	protected void makeReadUtiduCommand(String epc) {	
		String TID_LEN = String.format("%02X", 4);

		epc = epc.replace("$:", "").replace("\r", "");
		int frameLen = epc.length() + 14;
		ScannerHandler.log.infof("ScanfobUHFScanner.makeReadUTIDUCommand: %s\n", epc);
		String strTidAccessData = "$:" + String.format("%02X", frameLen) + "001308" + epc + "02" + "02" + TID_LEN + "\r\n";
		commandFrames[READ_TID] = strTidAccessData.getBytes();
	}

   /**
    * Result codes found at positions 6-7 of a reply; errorMessage turns them into text.
    */
   private static class ResponseCodes {
	public final static int SUCCESS						              	= 0x00;
	public final static int LOCATION_OR_BANK_NOT_PRESENT 		= 0x01;
	public final static int LOCKED_MEMORY_BANK			      	= 0x02;
	public final static int INVENTORY_ERROR				        	= 0x03;
	public final static int INVALID_PARAMETER				        = 0x0C;
	public final static int TIMEOUT						              = 0x0D;
	public final static int COMMAND_NOT_VALID_OR_INCORRECT_FORMATING = 0x0F;
	public final static int COMMAND_NOT_IMPLEMENTED 			  = 0x0E;
	public final static int ONCE_INVENTORY_STARTED_1			  = 0x10;
	public final static int ONCE_INVENTORY_ERROR_1		  		  = 0x13;
	public final static int ONCE_INVENTORY_RETURNED_1			  = 0x1D;
	public final static int ONCE_INVENTORY_STARTED_2			  = 0x20;
	public final static int ONCE_INVENTORY_ERROR_2				  = 0x23;
	public final static int ONCE_INVENTORY_RETURNED_2			  = 0x2D;
 }

 /**
  * Frames by command index. The array is static, so every instance sees the same patched bytes.
  * Entries 0, 14 and 16 are empty, and entries 9 and 10 hold two bytes until the make* methods
  * replace them.
  */
 protected static byte[][] commandFrames = new byte[][] {
    new byte[] {},
    new byte[]  { 0x24, 0x3A, 0x31, 0x32, 0x30, 0x30, 0x30, 0x45, 0x30, 0x31, 0x30, 0x30, 0x30, 0x31, 0x30, 0x30, 0x30, 0x34, 0x30, 0x35, 0x0D, 0x0A },
    new byte[]  { 0x24, 0x3A, 0x31, 0x32, 0x30, 0x30, 0x30, 0x45, 0x30, 0x32, 0x30, 0x30, 0x30, 0x32, 0x30, 0x30, 0x30, 0x34, 0x30, 0x35, 0x0D, 0x0A },
    new byte[]  { 0x24, 0x3A, 0x30, 0x36, 0x30, 0x30, 0x30, 0x45, 0x0D, 0x0A },
    new byte[]  { 0x24, 0x3A, 0x30, 0x38, 0x30, 0x30, 0x32, 0x31, 0x30, 0x35, 0x0D, 0x0A },
    new byte[]  { 0x24, 0x3A, 0x30, 0x38, 0x30, 0x30, 0x33, 0x31, 0x30, 0x38, 0x0D, 0x0A },
    new byte[]  { 0x24, 0x3A, 0x30, 0x38, 0x30, 0x30, 0x31, 0x31, 0x30, 0x35, 0x0D, 0x0A },
    new byte[]  { 0x24, 0x3A, 0x30, 0x38, 0x30, 0x30, 0x30, 0x46, 0x30, 0x32, 0x0D, 0x0A },
    new byte[]  { 0x24, 0x3A, 0x30, 0x38, 0x30, 0x30, 0x30, 0x46, 0x30, 0x31, 0x0D, 0x0A },
    new byte[]  { 0x24, 0x3A },
    new byte[]  { 0x24, 0x3A },
    new byte[]  { 0x24, 0x3A, 0x30, 0x41, 0x30, 0x30, 0x31, 0x46, 0x30, 0x31, 0x30, 0x30, 0x0D, 0x0A }, // SET_POWER
    new byte[]  { 0x24, 0x3A, 0x30, 0x41, 0x30, 0x30, 0x30, 0x44, 0x46, 0x44, 0x31, 0x46, 0x0D, 0x0A }, // SET_AUTO_OFF
    new byte[]  { 0x24, 0x3A, 0x32, 0x34, 0x30, 0x30, 0x31, 0x32, 0x30, 0x35 },
    new byte[]  { },  // 14
    new byte[]  { 0x24, 0x3A, 0x31, 0x32, 0x30, 0x30, 0x30, 0x45, 0x30, 0x32, 0x30, 0x31, 0x30, 0x31, 0x30, 0x30, 0x30, 0x34, 0x30, 0x34, 0x0D, 0x0A },
    new byte[]  { },  // 16
    new byte[]  { 0x24, 0x3A, 0x30, 0x43, 0x30, 0x30, 0x32, 0x45, 0x46, 0x42, 0x30, 0x32, 0x30, 0x30, 0x0D, 0x0A },
    new byte[]  { 0x24, 0x3A, 0x30, 0x38, 0x30, 0x30, 0x33, 0x31, 0x30, 0x35, 0x0D, 0x0A },
};
}
