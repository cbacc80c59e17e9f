/*
 * Drives a tag reader. sendCommand sends commandTable entries, or frames built from them by
 * wrapApdu. processCommandResponse expects each of commands 1 to 6 to be answered by an ACK frame
 * and then a response frame, tracked in the static ackPending. A tag detect answer records the UID
 * and tag type, then either writes userData four bytes per block or reads memory sixteen bytes at
 * a time into payloadBuffer. The collected bytes are parsed as an NDEF message and posted with the
 * formatted UID; if parsing fails, reading restarts in a raw mode. blockIndex, payloadBuffer,
 * tagType and expectingNdef carry state between frames, and the handlers clear and refill the
 * command queue.
 */
package rfid.scanner;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.text.format.Time;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;

public class VWandScanner extends RfidScanner {

	/**
	 * Indexed by the command number given to sendCommand and queueCommand; entry 0 is empty.
	 * Entries 1 and 2 are sent exactly as stored, while entries 3 to 6 are only prefixes that the
	 * make*Cmd methods extend with a block number and data before framing them with wrapApdu.
	 */
	private static final byte commandTable[][] =
			{ 
		{ },
		{ 0x55, 0x55, 0, 0, 0, 0, 0,  0,  0, 0, (byte)0xFF, 0x03, (byte)0xFD, (byte)0xD4, 0x14, 0x01, 0x17 }, // initCommand	
		{ 0, 0, (byte)0xff, 0x04, (byte)0xfc, (byte)0xD4, 0x4a, 0x1, 0, (byte)0xe1, 0 }, // tag detect
		{(byte)0xD4, 0x40, 0x1, 0x30},  // mifare ultralight  (read 16 bytes memory)
		{(byte)0xD4, 0x40, 0x1, 0x00, (byte)0xB0, (byte)0x81},  // mifare classic read block
		{(byte)0xD4, 0x40, 0x1, 0x60},  // authenticate mifare classic sector
		{(byte)0xD4, 0x40, 0x1, (byte)0xA2}  // mifare classic/ultralight( write 4 bytes memory)

			};
	/**
	 * Six-byte key that sendCommand(5) passes to makeMifareAuthCmd.
	 */
	private static final byte defaultKey[] = {(byte)0xFF, (byte)0xFF, (byte)0xFF,  
		(byte)0xFF, (byte)0xFF, (byte)0xFF};

	/**
	 * Static, so it is shared by all instances; parseTlvLength sets it to the index where the TLV
	 * value starts, and processNdefPacket reads it right after that call.
	 */
	private static int tlvOffset;
	/**
	 * Static and shared by all instances. False means the next frame should be the ACK, and true
	 * means it should be the response; sendCommand resets it for each new command.
	 */
	private static boolean ackPending = false;
	
	/**
	 * Text still to be written; each successful write removes its first four characters.
	 */
	private String userData;
	byte[] tagUid = null;
	/**
	 * Block number put into the read, auth and write commands. It also drives processNdefPacket: 3
	 * is a discarded first read, 4 triggers the TLV parse, and any higher value means continuation
	 * reads.
	 */
	private int blockIndex = 3;
	/**
	 * Value length taken from the NDEF TLV; payload collection stops once payloadBuffer reaches
	 * it.
	 */
	private int ndefLength = 0;
	/**
	 * Copied into blockIndex when a tag is detected while writing is armed.
	 */
	private int writeStartBlock = 0;
	
	private int writeIndex = 0;
	private String tagUidHex = "";
	/**
	 * Millisecond timestamp from stopUserDataReading, used only to log how long ago the last read
	 * ended.
	 */
	private long lastReadTime = 0;
	/**
	 * Recreated for each read session and stays null until the first one, so processNdefMessage
	 * must not run before a read has started.
	 */
	private GrowableBuffer payloadBuffer = null;
	/**
	 * Set on every tag detect and cleared when NDEF parsing fails, which switches later reads to
	 * processDefaultPacket.
	 */
	private boolean expectingNdef = true;
	
	/**
	 * One-shot flag: set by writeUserData and consumed by the next tag detect answer.
	 */
	protected boolean writeUserDataEnabled = false;
	
	/**
	 * Value from detectPacketType. 0x02 leads to plain reads (command 3) and writes (command 6),
	 * 0x01 leads to auth (command 5) before reading, and any other value queues no read.
	 */
	private int tagType = 0;
	
	VWandScanner(String name, String address, ScannerConfig callback, int connectionType) {
		super(name, address, callback, connectionType);
		ScannerHandler.log.info("VWand scanner object created\n");
		setupMode = 19;
	}
	
	//////////////////////////////////////////////////////////////////////////
	
	private boolean processNdefMessage(){
		// Parses payloadBuffer as an NDEF message, joins the record texts through
		// parseNdefRecords, posts them with the UID, and ends the read session. Returns false only
		// on a FormatException, which makes the caller fall back to raw reading.
		ScannerHandler.log.info("processNdef\n");
		ScannerHandler.log.dump(payloadBuffer.toByteArray());
		try {
			NdefMessage msg = new NdefMessage(payloadBuffer.toByteArray());

			NdefRecord records[] = msg.getRecords();
			if(records != null){
				ScannerHandler.log.printf("detected Ndef records: %d\n", records.length);
				String uri = parseNdefRecords(records);
				
				// Only the log line depends on licensed; the packet below is built the same way in
				// both cases.
				if(!licensed)
					ScannerHandler.log.printf("uri: %s\n", "Unlicensed SDM.");
				else
					ScannerHandler.log.printf("uri: %s\n", uri);
				
				if(epcPostingEnabled){
					// When EPC posting is off, lastPacket keeps the empty string set by the tag
					// detect handler, so only the user data is posted.
					lastPacket = formatEpcTidData(tagUidHex, epcPostingFormat, settings.byteOrderFormat) + ",";
				}
				
				// Mode dataModes[2] posts the decoded text as it is; every other mode passes it
				// through convertUserData.
				if(!userDataPostingFormat.contentEquals(ScannerConstants.dataModes[2]))
					lastPacket += convertUserData(uri, userDataPostingFormat);
				else
					lastPacket += uri;
				
				postData(lastPacket);
				showProgress(false, null);
				sendReadUserDataStop(true, lastPacket);
			
			}
			else {
				ScannerHandler.log.info("Ndef records not detected\n");
				showProgress(false, null);
				sendReadUserDataStop(false, null);
			}
			return true;
		} catch (FormatException e) {
			ScannerHandler.log.printf("unable to parse NDEF message: %s\n", e.toString());
			ScannerHandler.log.info("No NDEF messages\n");
			e.printStackTrace();
			
		}
		return false;
	}
	
	// Frames data as: 00 FF, length, length checksum, data, data checksum
	 public static byte[] wrapApdu(byte[] data) {

		// Worked example for the read of block 4, with data D4 40 01 30 04: the frame is 00 FF 05
		// FB D4 40 01 30 04 B7, ten bytes in all.
		int dataLength = data.length;
		// Chosen so that the length plus this byte is 0 mod 256; a length of 5 gives 251 (0xFB).
		int dataLengthNegated = 256 - dataLength;
		int checksum = 0;
		// Java bytes are signed, but only the low 8 bits of the sum are used, so 0xD4 counted as
		// -44 gives the same final byte as counting it as 212.
		for(int i = 0; i < dataLength; i++)
			checksum += data[i];
		byte[] header = {0, (byte)0xFF, (byte)dataLength, (byte)dataLengthNegated};
		// Makes the data plus the checksum sum to 0 mod 256; D4 40 01 30 04 sums to 0x149, so the
		// byte is 0xB7 and 0x149 + 0xB7 = 0x200.
		byte[] checksum_ = { (byte)((256 - checksum))};
		byte[] apdu = new byte[data.length + 5];
		System.arraycopy(header,0,apdu,0,4);
		System.arraycopy(data,0,apdu, 4, data.length);
		System.arraycopy(checksum_,0,apdu,data.length + 4, 1);
		return apdu;
	}
	
	private String uriPrefix(byte b) {
		
		// Maps an NDEF URI record identifier code to its prefix. Codes above 0x23 return null,
		// which the string concatenation in decodeUriRecord turns into the text null.
		String prefix = null;
		if (b == 0x00) { prefix =  ""; }
		else if (b == 0x01) { prefix =  "http://www."; }
		else if (b == 0x02) { prefix =  "https://www."; }
		else if (b == 0x03) { prefix =  "http://"; }
		else if (b == 0x04) { prefix =  "https://"; }
		else if (b == 0x05) { prefix =  "tel:"; }
		else if (b == 0x06) { prefix =  "mailto:"; }
		else if (b == 0x07) { prefix =  "ftp://anonymous:anonymous@"; }
		else if (b == 0x08) { prefix =  "ftp://ftp."; }
		else if (b == 0x09) { prefix =  "ftps://"; }
		else if (b == 0x0A) { prefix =  "sftp://"; }
		else if (b == 0x0B) { prefix =  "smb://"; }
		else if (b == 0x0C) { prefix =  "nfs://"; }
		else if (b == 0x0D) { prefix =  "ftp://"; }
		else if (b == 0x0E) { prefix =  "dav://"; }
		else if (b == 0x0F) { prefix =  "news:"; }
		else if (b == 0x10) { prefix =  "telnet://"; }
		else if (b == 0x11) { prefix =  "imap:"; }
		else if (b == 0x12) { prefix =  "rtsp://"; }
		else if (b == 0x13) { prefix =  "urn:"; }
		else if (b == 0x14) { prefix =  "pop:"; }
		else if (b == 0x15) { prefix =  "sip:"; }
		else if (b == 0x16) { prefix =  "sips:"; }
		else if (b == 0x17) { prefix =  "tftp:"; }
		else if (b == 0x18) { prefix =  "btspp://"; }
		else if (b == 0x19) { prefix =  "btl2cap://"; }
		else if (b == 0x1A) { prefix =  "btgoep://"; }
		else if (b == 0x1B) { prefix =  "tcpobex://"; }
		else if (b == 0x1C) { prefix =  "irdaobex://"; }
		else if (b == 0x1D) { prefix =  "file://"; }
		else if (b == 0x1E) { prefix =  "urn:epc:id:"; }
		else if (b == 0x1F) { prefix =  "urn:epc:tag:"; }
		else if (b == 0x20) { prefix =  "urn:epc:pat:"; }
		else if (b == 0x21) { prefix =  "urn:epc:raw:"; }
		else if (b == 0x22) { prefix =  "urn:epc:"; }
		else if (b == 0x23) { prefix =  "urn:nfc:"; }
		return prefix;
	}
	
	private String decodeAbsoluteUriRecord(byte[] payload) {
		if(payload == null || payload.length == 0)
			return "";
		// Absolute URI payloads hold the full URI as UTF-8 with no prefix code.
		return new String(payload, Charset.forName("UTF-8"));
	}
	
   public static char[] toHex(final byte[] bs) {
	     final char[] HEX_CHAR_TABLE =
	             {'0', '1', '2', '3', '4', '5', '6', '7', 
	                 '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

	        final char[] buf = new char[bs.length * 2];
	        int index = 0;

	        for (final byte b : bs) {
	            // Masking with 0xff stops sign extension, so (byte)0xB7 gives the characters B
	            // then 7, high nibble first.
	            int byte8bit = b & 0xff;
	            buf[index++] = HEX_CHAR_TABLE[byte8bit >> 4];
	            buf[index++] = HEX_CHAR_TABLE[byte8bit & 0xf];
        	
	        }

	        return buf;
   }
	
	public static int readHexShort(byte[] bytes, int count, int offset) throws Exception
	{
		// Reads count bytes at offset as a big-endian unsigned number by printing them as hex and
		// parsing that text, then keeps the low 16 bits; bytes 01 2C give 300. Throws if the range
		// runs past the end.
		byte[] buf = new byte[count];
		if(count + offset > bytes.length) {
			throw new Exception("Excess of bytes to read");
		}
		System.arraycopy(bytes, offset, buf, 0,  count);
	    return (int)(Integer.parseInt(new String(toHex(buf)), 16)) & 0x0000ffff;
	}
	
	// Finds the NDEF message TLV (tag 0x03), returns its length and leaves
	// tlvOffset at the start of its value
	public static int parseTlvLength(byte[] data)
	{
		int tag;
		// Stays 0 when no 0x03 tag is found before the data runs out.
		int length = 0;
		int i = 0;
	    
	    while( i < data.length ) {
	        tag = data[i++];
	        // A tag in the last byte has no length byte after it, so the scan stops there.
	        if( i >= data.length )
	        	break;
	        if( tag == 0x03) {
	        	// 0xFF marks the three-byte length form. For 03 FF 01 2C, the pre-increment moves
	        	// i to 01, readHexShort gives 300, and i += 2 leaves i at the value start. If
	        	// fewer than two bytes remain, the exception is printed and length stays 0.
	        	if( (data[i]) == (byte)0xFF) {
	        		try {
						length = readHexShort(data, 2, ++i);
					} catch (Exception e) {
						e.printStackTrace();
					}
	        		i += 2;
	        	} else {
	        		// Short form: 03 0C gives 12, with i left at the first value byte.
	        		length = data[i++] & 0xff;
	        	}
	        	break;
	        } else {
	            // i points at the length byte, so a jump of l + 1 lands on the next tag. For 01 03
	            // x x x 03 0C, tag 01 moves i from 1 to 5, where the 03 tag is found.
	            int l = data[i] & 0xff;
	            i = i + l + 1;
	        }

	    }
	    // A skip can overshoot the end of the data, so tlvOffset is clamped, and the caller then
	    // copies no bytes.
	    if( i > data.length )
	    	i = data.length;
	    tlvOffset = i;
	    return length;
	}

	
	private String decodeTextRecord(byte[] payload) {
		if(payload == null)
			return null;
		try{
			byte status = payload[0];
			// The top bit of the status byte selects UTF-16 over UTF-8, and its low six bits give
			// the language code length. With status 0x02 and a code such as en, the text starts at
			// index 3.
			String encoding = (status & 0x80) == 0 ? "UTF-8" : "UTF-16";
			int languageLength = status & 0x3F;
			return new String(payload, languageLength + 1, payload.length - languageLength - 1, encoding);
		}catch(Exception ex){
			ex.printStackTrace();
			// Any failure, such as an empty payload or a bad length, yields null, which
			// parseNdefRecords appends as the text null.
			return null;
		}
	}
	
	private String decodeUriRecord(byte[] payload) {
		if(payload == null || payload.length == 0)
			return "";
		// The first byte is the prefix code and the rest is UTF-8; 0x05 followed by 123 gives
		// tel:123.
		return uriPrefix(payload[0]) + new String(payload, 1, payload.length - 1, Charset.forName("UTF-8"));
	}
	
    protected byte[]  makeMifareAuthCmd(int blockNumber, byte[] keyBytes, byte[] tagId) {
		// Payload is command-table entry 5, the block byte, the key and the UID; with a 4-byte UID
		// that is 4+1+6+4 = 15 bytes, or 20 once wrapped.
		GrowableBuffer payload = new GrowableBuffer(1);

		ScannerHandler.log.printf("makeMifareAuthSectorCmd for block: %d\n", blockNumber);
		ScannerHandler.log.dump(tagId);
	
		byte[] cmd = commandTable[5];
		payload.writeBytes(cmd,0 ,cmd.length);
		// The block number goes to hexToBytes as two hex digits; numbers above 255 format to more
		// than two digits.
		byte[] bytes = hexToBytes(String.format("%02x", blockNumber));
		payload.writeBytes(bytes, 0, bytes.length);
		payload.writeBytes(keyBytes, 0, keyBytes.length);
		payload.writeBytes(tagId, 0, tagId.length);
		
		byte[] apdu = wrapApdu(payload.toByteArray());
	    return apdu;
    }

    protected byte[]  makeMifareClassicReadCmd(int blockNumber, byte[] tagId ) {
		GrowableBuffer payload = new GrowableBuffer(1);

		ScannerHandler.log.printf("makeMifareClassicReadBlockCmd for block: %d\n", blockNumber);
		ScannerHandler.log.dump(tagId);
	
		byte[] cmd = commandTable[4];
		payload.writeBytes(cmd,0 ,cmd.length);
		// Appends the block number and a constant 0x10 after entry 4; tagId is only logged.
		byte[] bytes = hexToBytes(String.format("%02X%02X", blockNumber, 0x10));
		payload.writeBytes(bytes, 0, bytes.length);
		byte[] apdu = wrapApdu(payload.toByteArray());
	    return apdu;
    }
    
    protected byte[]  makeMifareReadBlockCmd(int blockNumber, byte[] tagId ) {
		// Entry 3 plus the block byte, framed by wrapApdu; tagId is only logged. Each answer
		// covers sixteen bytes, which is why the readers advance blockIndex by 4.
		GrowableBuffer payload = new GrowableBuffer(1);

		ScannerHandler.log.printf("makeMifareReadBlockCmd for block: %d\n", blockNumber);
		ScannerHandler.log.dump(tagId);
	
		byte[] cmd = commandTable[3];
		payload.writeBytes(cmd,0 ,cmd.length);
		byte[] bytes = hexToBytes(String.format("%02x", blockNumber));
		payload.writeBytes(bytes, 0, bytes.length);
		
		byte[] apdu = wrapApdu(payload.toByteArray());
	    return apdu;
    }
	protected byte[] makeMifareWriteBlockCmd(int blockNumber, byte[] data) {
		// Entry 6, the block byte, and then the first bytes of data; data shorter than four bytes
		// is sent at its own length, so ab gives two data bytes.
		GrowableBuffer payload = new GrowableBuffer(1);

		ScannerHandler.log.printf("makeMifareWrite4BytesCmd for block: %d\n", blockNumber);
		ScannerHandler.log.dump(data);

		byte[] cmd = commandTable[6];
	
		payload.writeBytes(cmd,0 ,cmd.length);
		byte[] bytes = hexToBytes(String.format("%02x", blockNumber));
		payload.writeBytes(bytes, 0, bytes.length);
		// at most 4 bytes are written per block
		payload.writeBytes(data, 0, data.length<=4? data.length : 4);
		
		
		byte[] apdu = wrapApdu(payload.toByteArray());
		return apdu;
	}

	@Override
	public void startConfig() {
		// Queues command 2 (tag detect) and sends command 1 (init) at once; the queued detect is
		// sent by processCommandResponse after init's ACK and response frames.
		super.startConfig();
		queueCommand(2);
		sendCommand(1);
	}
	
	protected void sendEncodedText(String epcId, String encoding){
		// Posts only the formatted UID; used when neither user data nor TID posting is enabled.
		postData(formatEpcTidData(epcId, encoding, settings.byteOrderFormat));
		
	}
	
	
	boolean processAckFrame() {

		// Accepts inputBuffer only if its first six bytes match the ACK pattern, and then removes
		// those six bytes. It returns false and leaves the buffer unchanged when fewer than six
		// bytes are present or any byte differs.
		ScannerHandler.log.info("processACK:");
		ScannerHandler.log.dump(inputBuffer.toByteArray());
		
		byte ack[]  = {0, 0, -1, 0, -1, 0};
		
		if(inputBuffer.size() >= ack.length && inputBuffer.byteAt(0) == 0xFF){
			boolean valid = true;
			
			for(int i = 0; i< ack.length; ++i){
				if(inputBuffer.byteAt(i) != ack[i]){
					ScannerHandler.log.printf("byte %d is wrong %d != %d\n",i,  inputBuffer.byteAt(i), ack[i]);
					valid = false;
				}
			}
			
			if(!valid){
				ScannerHandler.log.info("Wrong ACK:");
				ScannerHandler.log.dump(inputBuffer.toByteArray());
				return false;
			}
			
			ScannerHandler.log.info("ACK detected\n");
			
			// drop the 6-byte ACK and keep the rest of the input
			byte[] arr =  new byte[inputBuffer.size() - 6];
			System.arraycopy(inputBuffer.toByteArray(), 6, arr, 0, inputBuffer.size() - 6);
			inputBuffer.reset();
			inputBuffer.writeBytes(arr, 0 , arr.length);
		} else {
			boolean valid = true;
			if(inputBuffer.size() < ack.length)
				valid = false;
			else
				for(int i = 0; i< ack.length; ++i){
					if(inputBuffer.byteAt(i) != ack[i]){
						ScannerHandler.log.printf("byte %d is wrong %d != %d\n",i,  inputBuffer.byteAt(i), ack[i]);
						valid = false;
					}
				}
			if(!valid){
				ScannerHandler.log.info("Wrong ACK:");
				ScannerHandler.log.dump(inputBuffer.toByteArray());
				return false;
			}
			
			ScannerHandler.log.info("ACK detected\n");
			
			// Bytes after the ACK move to the front of inputBuffer, where processStandardFrame
			// reads them on a later call.
			byte[] arr =  new byte[inputBuffer.size() - 6];
			System.arraycopy(inputBuffer.toByteArray(), 6, arr, 0, inputBuffer.size() - 6);
			inputBuffer.reset();
			inputBuffer.writeBytes(arr, 0 , arr.length);
			
			
			
		}
		
		
		return true;
		
	}
	
	protected boolean processDefaultPacket(GrowableBuffer data){
		// Raw fallback after NDEF parsing failed. It appends up to 16 bytes of each read, advances
		// blockIndex by 4, and queues the next read; reading ends when a read returns a non-zero
		// status, and status 0x13 then posts what was collected.
		ScannerHandler.log.info("processAsDefaultPacket\n");
		
		payloadBuffer.writeBytes(data.toByteArray(), 0, Math.min(16, data.size()));
		blockIndex += 4;
		commands.clear();
		
		
		if(tagType == 0x02)
			queueCommand(3);
		else if(tagType == 0x01)
			queueCommand(5);
		return true;
	}
	
	protected boolean processNdefPacket(GrowableBuffer data){
		boolean processed = true;
		ScannerHandler.log.info("processAsNdefPacket\n");
		
		// The read at block 4 is parsed for the TLV header. With 03 0C in front, tlvOffset is 2,
		// ndefLength is 12 and min(12, 14) = 12 bytes are copied; the next read starts at block 8.
		if(blockIndex == 4){
			ndefLength = parseTlvLength(data.toByteArray());
			ScannerHandler.log.printf("TLV size: %d at position: %d\n", ndefLength, tlvOffset - 1);

			if(ndefLength > 0)
				payloadBuffer.writeBytes(data.toByteArray(), tlvOffset, Math.min(ndefLength, data.size() - tlvOffset));
			blockIndex = 8;
		}
		else if(blockIndex > 4){
			
			// Example for ndefLength 40: block 4 copies 14 bytes, block 8 copies all 16 because 26
			// remain, and block 12 copies the last 10.
			int remaining = ndefLength - payloadBuffer.size();
			if(remaining < 16)
			{
				if(remaining > 0)
					payloadBuffer.writeBytes(data.toByteArray(),0, Math.min(remaining, data.size()));
			}
			else {
				payloadBuffer.writeBytes(data.toByteArray(), 0, data.size());
			}
	
			blockIndex += 4;
		}
		// The first read at block 3 only raises blockIndex to 4, so its data is dropped and the
		// next read does the TLV parse.
		if(blockIndex < 4)
			++blockIndex;
		
		ScannerHandler.log.printf("Received Payload length: %d\n", payloadBuffer.size());

		
		// Keeps reading while the message is incomplete, or while the TLV block has not been read.
		// If ndefLength is 0 after the block 4 parse, whatever was collected goes straight to
		// processNdefMessage.
		if(((ndefLength > 0) && ( payloadBuffer.size() < ndefLength || payloadBuffer.size() == 0)) || (blockIndex < 5)){
			commands.clear();
			if(tagType == 0x02)
				queueCommand(3);
			else if(tagType == 0x01)
				queueCommand(5);
		}
		else {
			ScannerHandler.log.info("full payload received\n");
			
			processed = processNdefMessage();
			if(processed){
				// Ends the session and queues tag detect for the next tag; tagUidHex is cleared so
				// the UID is not reused.
				stopUserDataReading();
				tagUidHex = "";
			}
			
		}
		
		
		return processed;
	}
	
	 	boolean processStandardFrame() {
		
		// Handles one normal frame. Byte 3 is its length, its data starts at index 5, and length +
		// 7 bytes are needed in all. It returns false and keeps inputBuffer when fewer than 8
		// bytes are present, when the frame is incomplete, or for extended frames; otherwise it
		// handles the frame and clears all of inputBuffer.
		ScannerHandler.log.info("processStandardFrame:");
		ScannerHandler.log.dump(inputBuffer.toByteArray());
	
		String str = new String(inputBuffer.toByteArray());
		
		if(inputBuffer.size() < 8)
			return false;
		
		int startByte = inputBuffer.byteAt(0);
		int length = inputBuffer.byteAt(3);
		
		if(length == 0xFF) {
			ScannerHandler.log.info("extended frame detected\n");
			// The extended length is big-endian in bytes 5 and 6.
			length = inputBuffer.byteAt(5) << 8 | inputBuffer.byteAt(6);
			ScannerHandler.log.printf("length %d\n", length);
			if(inputBuffer.size() >= length + 10) {
				ScannerHandler.log.info("full extended frame detected\n");
			}
			// extended frames are not processed
			return false;
			
		}
		else{
			ScannerHandler.log.info("normal frame detected\n");
			
			ScannerHandler.log.printf("length %d\n", length);
			if(inputBuffer.size() >= length + 7) {
				ScannerHandler.log.info("full normal frame detected\n");
			}
			else 
				return false;

			GrowableBuffer frame = new GrowableBuffer(2);
			
			frame.writeBytes(inputBuffer.toByteArray(), 5,  length);
		
			// Frames with 2 data bytes or fewer get command 0 and fall to default.
			byte command = length > 2 ? (byte) frame.byteAt(1) : 0;
			ScannerHandler.log.printf("response for command %02X received\n", command & 0xff);
			byte status;
			// check response code
			
			switch (command) {
				case 0x4b: { // tag detect
					ScannerHandler.log.info("have response for tag detect command\n");
					
					// The UID length sits at buffer index 12, with the UID from index 13; bytes 9
					// to 10 and byte 11 go to detectPacketType as atqa and ss.
					int uidLength = inputBuffer.size() > 12 ? inputBuffer.byteAt(12) : -1;
					// Needs frame data, a length byte and the whole UID in the buffer; otherwise
					// nothing happens, but the buffer is still reset below.
					if(length - 2 > 0 && uidLength >= 0 && 13 + uidLength <= inputBuffer.size()) {
						
						byte[] atqa = {(byte)(inputBuffer.byteAt(9) & 0xff),(byte)(inputBuffer.byteAt(10) & 0xff)};
						byte ss = (byte)(inputBuffer.byteAt(11) & 0xff);
						tagUid = new byte[uidLength];
						expectingNdef = true;
						System.arraycopy(inputBuffer.toByteArray(), 13, tagUid, 0, uidLength);
						tagUidHex = bytesToHexString(tagUid);

						tagType = detectPacketType(atqa, ss, null, tagUid);
						
						ScannerHandler.log.printf("UID (%d):", uidLength);
						ScannerHandler.log.dump(tagUid);
						ScannerHandler.log.printf("tag type detected: %d\n", tagType);
						
						// An armed write takes priority over reading and is consumed here; only
						// tagType 0x02 queues a write.
						if(writeUserDataEnabled){
		
							ScannerHandler.log.info("Write user data is enabled\n");
							showProgress(false, null);
							showProgress(true, "Writing user data...");

							writeUserDataEnabled = false;
							lastPacket = "";
							blockIndex = writeStartBlock;
							commands.clear();
							if (tagType == 0x02)
								queueCommand(6);
							
						}
						else
						if(userDataPostingEnabled || tidPostingEnabled) {
							if(userDataPostingEnabled){
								sendReadUserDataStart();
								showProgress(true, "Reading user data...");
								ScannerHandler.log.info("try to read user's data\n");
								
								payloadBuffer = new GrowableBuffer(1);
								lastPacket = "";
								// Starting at block 3 gives the discarded first read described in
								// processNdefPacket.
								blockIndex = 3;
								commands.clear();
								
								if(tagType == 0x02)
									queueCommand(3);
								else if(tagType == 0x01)
									queueCommand(5);
								else
									showProgress(false, null);
							}
						}
						else {
							sendEncodedText(tagUidHex, epcPostingFormat);
							
						}
						
					}
					
				} break;
	
				case 0x41: { // read user data
					// The status is frame byte 2, and the data follows from byte 3; lastCommand
					// tells which request this answer belongs to.
					status = (byte) frame.byteAt(2);
					
					if(lastCommand == 0x3) {
						GrowableBuffer userData = new GrowableBuffer(1);
						userData.writeBytes(frame.toByteArray(), 3, length - 3);
						ScannerHandler.log.info("have response for read user block command\n");
						ScannerHandler.log.printf("Status: %02X\n", status);
						if(status == 0x0){
							
							if(expectingNdef){
								boolean processed = processNdefPacket(userData);
								if(!processed){
									// Restarts at block 4 with an emptied payloadBuffer, reading
									// raw from then on.
									expectingNdef = false;
									blockIndex = 4;
									payloadBuffer.reset();
									commands.clear();
									if(tagType == 0x02)
										queueCommand(3);
									else if(tagType == 0x01)
										queueCommand(5);
								}
							}
							else
							{
								processDefaultPacket(userData);
							}
							
						}
						else {
							// Any non-zero status ends the read. Status 0x13 also posts the UID
							// and, in raw mode, the bytes read so far.
							ScannerHandler.log.info("status is not OK\n");
							showProgress(false, null);
							sendReadUserDataStop(false, null);
							Time time = new Time();
							time.setToNow();
							long ts = time.toMillis(false);
							long diff = (ts -  lastReadTime) / 1000;
							ScannerHandler.log.printf("last UD read was %d sec ago:\n", diff);
							stopUserDataReading();
							if(status == 0x13){
								if(epcPostingEnabled){
									
									String epcatag = formatEpcTidData(tagUidHex, epcPostingFormat, settings.byteOrderFormat) + ",";
									lastPacket = epcatag;
								
								}
								if(!expectingNdef && payloadBuffer.size() > 0){
		
									// dataModes[1] posts the bytes as hex; other modes decode them
									// with the platform default charset and pass them to
									// convertUserData.
									if(userDataPostingFormat.contentEquals(ScannerConstants.dataModes[1])){
										lastPacket += bytesToHexString(payloadBuffer.toByteArray());
										
									}
									else {
										String tag = new String(payloadBuffer.toByteArray());
										lastPacket += convertUserData(tag, userDataPostingFormat);
	
									}
								}
								
								if(lastPacket.length() > 0){
									postData(lastPacket);
									showProgress(false, null);
									sendReadUserDataStop(true, lastPacket);
								}
							}
							tagUidHex = "";
						}
					}
					
					if(lastCommand == 0x5) {
						// Starts a fresh payload and queues the read of the same blockIndex.
						ScannerHandler.log.info("have response for authenticate block command\n");
						{
							sendReadUserDataStart();
							showProgress(true, "Reading user data...");
							ScannerHandler.log.info("try to read user's data\n");
							
							payloadBuffer = new GrowableBuffer(1);
							lastPacket = "";
							commands.clear();
							queueCommand(3);
							
						}
					}
					
					if(lastCommand == 0x4) {
						ScannerHandler.log.info("have response for read user Classic block command\n");
						ScannerHandler.log.printf("Status: %02X\n", status);
						
					}
					
					if(lastCommand == 0x6) {
						// Each success drops the four characters just sent and queues the next
						// block, so abcdefg is written as abcd and then efg. blockIndex is raised
						// after queueing, which is fine because sendCommand builds the command
						// later.
						ScannerHandler.log.info("have response for write 4 bytes mifare command\n");
						ScannerHandler.log.printf("Status: %02X\n", status);
						if(status == 0x0){
							if(userData.length() > 3){
								userData = userData.substring(4);
							}
							else userData = "";
							
							if(userData.length() > 0){
								queueCommand(6);
								++blockIndex;
							}
							else {
								showProgress(false, null);
								showToast("User data written OK.");
							}
						}
						else {
							showProgress(false, null);
							showToast(String.format("Could not write User data block\nError code: %d", status));
						}
						
					}
						
				} break;
				
				default: {
					ScannerHandler.log.info("undefined command\n");
					showProgress(false, null);
					sendReadUserDataStop(false, null);
					
				} break;
			};
		}

		// Also discards any bytes that came after this frame.
		inputBuffer.reset();
		
	    return true;
	}
	 	
	 	
	protected void stopUserDataReading(){
    	
		// Stamps lastReadTime, sets blockIndex to 4 and replaces any queued commands with tag
		// detect.
		ScannerHandler.log.info("stopUserDataReading\n");
		showProgress(false, null);
    	Time time = new Time();
		time.setToNow();
		lastReadTime = time.toMillis(false);
		blockIndex = 4;
		commands.clear();
		queueCommand(2);
    }
	
	public void writeUserData(String data, int block) {
		// Arms a one-shot write: the hex input is turned into text, and the next tag detect answer
		// starts writing it at block. It sends tag detect at once and empties the command queue.
		writeStartBlock = block;
		userData= hexToAscii(data);
		ScannerHandler.log.printf("VWandScanner.writeUserData: %s\n", userData);
		writeUserDataEnabled = true;
		writeIndex = 0;
		sendCommand(2);
		commands.clear();
	}
	
	@Override
	protected boolean processCommandResponse(GrowableBuffer data){
		// The first call for a command checks the ACK and sets ackPending, and the second parses
		// the response and clears it. Only after a processed response is the next queued command
		// sent, or finishConfig called when getNextCommand returns -1; a bad frame leaves the base
		// class result.
		boolean commandProcessed = super.processCommandResponse(data);
		ScannerHandler.log.info("vWand.processCommandResponse\n");
		switch(lastCommand) {
			case 0x1:
			case 0x2:
			case 0x3:
			case 0x4:
			case 0x5:
			case 0x6:
				// each command is answered by an ACK frame followed by a response frame
				if(!ackPending){
					if(!processAckFrame())
						break;
					ackPending = true;
				}
				else {
					if(!processStandardFrame())
						break;
					ackPending = false;
				}
				commandProcessed = true;
				break;
			
			default:
				break;
		}
		
		if((commandProcessed) && (!ackPending)) {
			int i = getNextCommand();
			if(i > -1) {
				sendCommand(i);
			}
			else{
				finishConfig();
			}
		}
	
		return commandProcessed;
	}
	
	@Override
	protected void sendCommand(int index) {

		// Commands 1 and 2 send the table entry as stored. Commands 3 to 6 are rebuilt from the
		// current blockIndex, tagUid and userData, so those fields must be set before the command
		// is sent.
		ScannerHandler.log.printf("VWandScanner.sendCommand: %d\n", index);
		super.sendCommand(index);
		byte[] commandTemplate = commandTable[index];
		// A new command means the next frame must be its ACK.
		ackPending = false;
	    
		switch(index) {
		
			case 0x2: {
				// Tag detect queues itself again each time it is sent.
				queueCommand(2);
			} break;
			
			case 0x3: {
				commandTemplate = makeMifareReadBlockCmd(blockIndex, tagUid);
			} break;
			
			case 0x4: {
				commandTemplate = makeMifareClassicReadCmd(blockIndex, tagUid );
			} break;
			
			case 0x5: {
				commandTemplate = makeMifareAuthCmd(blockIndex, defaultKey, tagUid);
			} break;
			
	
			case 0x6: {
				commandTemplate = makeMifareWriteBlockCmd(blockIndex, userData.getBytes());
			} break;
	
			
			default:{
			} break;
			
		}
		
		sendRawData(commandTemplate);
	}
	 
	 String parseNdefRecords(NdefRecord[] recs ) {

		 // Returns null for null or empty input; otherwise the result is a string, possibly empty.
		 if (recs == null || recs.length < 1) 
		     return null;

		 // Each record's text is added with a newline. Text and URI records are decoded, absolute
		 // URIs are copied, other well-known types are noted by type name, other TNFs give UNKNOWN
		 // DATA, and external types except the one matched below add nothing.
		 String uri = "";
		 ScannerHandler.log.info("try to get record data\n");
		 for (NdefRecord record : recs) {
			 ScannerHandler.log.printf("TNF = %d\n",  record.getTnf());
		     if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN) {
		    	 if ( Arrays.equals( record.getType(), NdefRecord.RTD_TEXT)) {
		    		 uri += decodeTextRecord(record.getPayload()) + "\n";
		    	 } else 
		    	 if ( Arrays.equals( record.getType(), NdefRecord.RTD_URI)) 
		    		 uri += decodeUriRecord(record.getPayload()) + "\n";
		    	 else 
		    	 	{
		    		 	String dataType = new String(record.getType());
		    		 	uri+= "DATA type: " + dataType + "\n";
		    		 	ScannerHandler.log.printf("Found KNOWN DATA: %s, length: %d\n", dataType, record.getPayload().length);
		  	    		 
		    	 	}
		     } 
		     else  
		     if (record.getTnf() == NdefRecord.TNF_ABSOLUTE_URI) {
		    	 uri += decodeAbsoluteUriRecord(record.getPayload()) + "\n";
		    } else 
	        if(record.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE){
	        
				
	        	try {
					String str = new String(record.getType(),"UTF-8");
					if(str.equalsIgnoreCase("bcard.net:bcard")){
						byte[] payload = record.getPayload();
						ScannerHandler.log.printf("Found BCARD DATA length: %d\n", payload.length);
				    	// Flag 2 is Base64.NO_WRAP, so the output has no line breaks, and no
				    	// newline follows it.
				    	uri += Base64.encodeToString(payload, 2);
					}
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			
	        }
		    else {
		    	 uri+= "UNKNOWN DATA\n";
		    } 
		}

		return uri;
	 }
	 
}
