/*
 * Drives an RFID reader over a byte stream. Commands are sent by index through sendCommand, and
 * replies collect in inputBuffer. getNextPacket cuts each reply at CRLF, and
 * processCommandResponse routes it by lastCommand to processCommonResponse or, for command 10, to
 * processWriteResponse. Tag reports are split on spaces, and each enabled field is reformatted
 * using fieldNames, which startConfig must build before any report is parsed. writeEPC enters
 * state 5 and sends a read; in that state read replies go to checkTag, and write errors re-run
 * writeEPC at most twice.
 */
package rfid.scanner;

import java.math.BigInteger;
import java.util.ArrayList;

public class IP30Scanner extends RfidScanner {

	/**
	 * Raw command bytes indexed by command number; sendCommand clones a row before patching it,
	 * and row 8 must hold at least 12 bytes because the power digits go into indexes 10 and 11.
	 */
	private final static byte commandTable[][] = {
		new byte[0],
		new byte[]{},
		new byte[]{},
		new byte[]{},
		new byte[]{},
		new byte[]{},
		new byte[]{},
		new byte[]{},
		new byte[12],
		new byte[]{},
		new byte[0],
		new byte[]{},
		new byte[0],
	};

	/**
	 * Reader power written as two decimal digits into command 8; it must stay within 0..99 for
	 * that format to fit, and setBeepDuration sets it.
	 */
	private int power = 30;
	/**
	 * Data-mode names in the same order as the fields of a tag report; parseTag reads it by
	 * position, so it must be rebuilt whenever the posting flags change.
	 */
	private ArrayList fieldNames = new ArrayList();
	
	/**
	 * EPC from the last writeEPC call, kept so command 10 and the retries after write errors can
	 * rebuild the write command.
	 */
	protected String epcToWrite = "";
	protected String lastTagData = "";

	/**
	 * Consecutive write-mode reads that matched lastReadTag; writeEPC, finishMode and any
	 * differing read reset it.
	 */
	int sameTagCount = 0;
	String lastReadTag = "";
	
	/**
	 * Failed write replies since the last success or final failure: values 1 and 2 retry, and 3
	 * ends the attempt.
	 */
	int writeAttempts = 0;
	/**
	 * Reads checked since writeEPC; once it exceeds 3, a differing tag ends write mode even when
	 * sameTagCount is zero.
	 */
	int checkTagCount = 0;
   
	IP30Scanner(String mac, String bluetoothMACAddress, ScannerConfig config, int safsc)
	{
		super(mac, bluetoothMACAddress, config, safsc);
		
		setupMode = 8;
		startByte = 2;
		actionByte = 'M'-64;
		
		ScannerHandler.log.info("IP30 scanner object created\n");
	}	
	

	/**
	 * Takes one complete packet from inputBuffer. Returns false when no packet is complete, when
	 * the tag read failed, or when an unmatched reply arrives while lastCommand is not 11; every
	 * other packet counts as handled. Tag-report packets are formatted by parseTag, stored in
	 * lastPacket and posted.
	 */
	private boolean processCommonResponse()
	{
		ScannerHandler.log.info("IP30Scanner.processCommonResponse\n");
		
		String resp = getCommonResponse();
		if (resp != null) {
			if(!licensed)
				ScannerHandler.log.infof("packet found: %s\n", "Unlicensed SDM.");
			else
				ScannerHandler.log.infof("packet found: %s\n", resp);

			if (resp.startsWith("")) {			
				ScannerHandler.log.info("OK detected\n");
	        }	
			else if (resp.startsWith("")) {
				// Drops the first 8 characters of the report; a packet shorter than 8 characters
				// throws here.
				String hexTag = new String(resp.substring(8, resp.length()));
				if (hexTag.startsWith(""))
					hexTag = hexTag.substring(1);
				// Returning false keeps processCommandResponse from sending the next queued
				// command.
				if(hexTag.equalsIgnoreCase("RDERR")) {
					ScannerHandler.log.info("TAG ERROR detected - interrupt tag processing\n");
					return false;
				}	
				
	        	String parsedData = parseTag(hexTag);
	        	
	        	if(!licensed){
	        		ScannerHandler.log.infof("TAG detected: %s\n", "Unlicensed SDM.");
	        		
	        	}  	
	        	else
	        	{
	        		ScannerHandler.log.infof("TAG detected: %s\n", hexTag);
	        		ScannerHandler.log.infof("TAG converted: %s\n", parsedData);
	        	}

	        	lastPacket = new String(parsedData);
	        	outputBuffer.reset();
	        	
	        	postData(parsedData);
	        }  
	        else if (resp.startsWith("")) {
				ScannerHandler.log.info("EVENT detected\n");
	        }
			else {
				// Unmatched text is only handled as the reply to a read (11); for any other
				// command it is reported as not handled.
				switch(lastCommand) {
				case 11: // read command
					ScannerHandler.log.infof("TAG detected[mode=%d]: %s\n", state, resp);
					// A reply containing ERR ends the mode through finishMode but still counts as
					// handled.
					if (resp.contains("ERR")) {  						
						finishMode();
						ScannerHandler.log.info("reader error detected\n");
						return true;
					}
					lastPacket = new String(resp);//READING COMMAND
					
					// in write state the tag is checked instead of posted
					if(state == 5) {
						// checkTag runs before lastReadTag is updated because it compares this
						// reply with the previous one.
						checkTag(resp);
						lastReadTag = resp;
						lastTagData = resp;
					} 
					break;
				default:
					return false;
				}
			}
			return true;
		}
		
		return false;
	}

	/**
	 * Handles replies to command 10. WROK reports success and the number of earlier failures.
	 * WRERR, MEMOVRN or PWERR retry until the third failure, which reports failure. Returns true
	 * only from the first branch or the final failure. Every non-empty status message also goes to
	 * the listener with code 12.
	 */
	private boolean processWriteResponse()
	{
		ScannerHandler.log.info("IP30Scanner.processCommonResponseWrTag\n");
		
		String resp = getCommonResponse();
		boolean res = false;
		if (resp != null) {
			String msgType = "";
			if(!licensed)
				ScannerHandler.log.infof("packet found: %s\n", "Unlicensed SDM.");
			else
				ScannerHandler.log.infof("packet found: %s\n", resp);

			if (resp.startsWith("")) {		
				ScannerHandler.log.info("OK detected\n");
				res = true;
	        }
			else if (resp.startsWith("WROK")) {				
								
				String attemptsText = "";
				if(writeAttempts > 0) attemptsText = String.format(" [Attempts:%d]", writeAttempts);
				msgType = String.format("TAG written OK%s", attemptsText);
				sendStatus(1, msgType);
				writeAttempts = 0;
	        }
	        else if (resp.startsWith("WRERR") || resp.startsWith("MEMOVRN") || resp.startsWith("PWERR")) {
				
				writeAttempts++;
				
				// commands is cleared first because writeEPC returns early while command 10 is
				// still queued; a third failure gives "[attempts:3]" and resets the counter.
				if(writeAttempts<=2) {
					ScannerHandler.log.infof("Repeat writeEPC [attempt:%d]", writeAttempts);
					commands.clear();
					writeEPC(epcToWrite);
				}
				else {
					
					msgType = String.format("Written to the tag was failed! [attempts:%d]", writeAttempts);
					ScannerHandler.log.infof("", msgType);
					sendStatus(0, msgType);
					writeAttempts = 0;
					res = true;
				}
	        }
	        
	        ScannerHandler.log.infof("Write Message:%s\n", msgType);
			if(msgType.length()>0){
				synchronized(this){
					notifyListener(12, -1,  msgType);
				}
			}
	        
		}
		return res;
	}

    /**
     * Turns each pair of hex digits into the character with that code, e.g. "4142" gives "AB"; an
     * odd trailing digit is ignored. If any pair is not valid hex, the whole input is returned
     * instead of partial output.
     */
    public static final String hexToAscii(String hexStr) {
        StringBuilder output = new StringBuilder("");
        
        if(hexStr.startsWith(""))
        	hexStr = hexStr.substring(1);
                
        byte[] hex = hexStr.getBytes();
        //loop through the String 2 chars at a time
        for (int i=0; i<hex.length-1; i+=2) {
                //grab the hex in pairs

        	String str = new String("0x");
        	// The 0x prefix makes Integer.decode read the pair as hexadecimal.
        	str+=hexStr.substring(i, i+2);
        	try{
        		Object[] formatArg = new Object[1];

        		Integer res = Integer.decode(str);
        		formatArg[0] = res.intValue();
        		output.append(String.format("%c", formatArg));
                
        	}catch(NumberFormatException e)
        	{
			ScannerHandler.log.infof("unable to convert HEX to ASCII: %s\n", hexStr);
        		return hexStr;
        	}
        }
        return output.toString();
}    
    
	/**
	 * Compares a write-mode read with the previous one. A match increments sameTagCount; a
	 * difference resets it, and if the earlier tag had repeated or more than three reads were
	 * checked, the listener is warned and the mode ends. Example: reads A, A, B give counts 0 then
	 * 1, then B arrives with sameTagCount 1, so finishMode runs.
	 */
	private void checkTag(String newPACS) {
		
		checkTagCount++;
		//If sameTagCount - counter of same TAG
		ScannerHandler.log.infof("CheckTag.Start. CntSameTag=%d  newTAG=%s LastReadTag=%s\n", sameTagCount, newPACS, lastReadTag);
		if(!lastReadTag.equals(newPACS))  {
			
			if(sameTagCount>0 || checkTagCount>3) {
				
				ScannerHandler.log.info("IP30Scanner.m_iMode = MODE_BARCODE;\n");
				
				String strMsg = String.format("Must be ONLY ONE tag in view to write [Last=%s; New=%s]", lastReadTag, newPACS);
				ScannerHandler.log.info(strMsg);
				synchronized(this){
					notifyListener(12, -1, strMsg);
				}
				
				finishMode();
			}
			
			sameTagCount = 0;
		} else sameTagCount++;
		ScannerHandler.log.infof("CheckTag.End. CntSameTag=%d\n", sameTagCount);
	}
	
	/**
	 * Converts one hex field by mode name: dataModes[1] keeps it, [2] makes ASCII, [3] one decimal
	 * number ("FF" becomes "255", and unparsable input is kept), [4] goes to hexToDecimalString.
	 * Other names keep it, and a field containing DERR becomes empty.
	 */
	private String formatRfidData(String data, String mode)
	{
		ScannerHandler.log.info("IP30Scanner.formatRfidData\n");
		
		if(data.contains("DERR"))
		{
			ScannerHandler.log.info("error detected in tag field\n");
			return "";
		}
		
		String[] m = ScannerConstants.dataModes;
		
		if(!mode.contentEquals(m[1]))
		{
			if(mode.contentEquals(m[2])) //ASCII
			{				
				ScannerHandler.log.info("formatRfidData - try to convert ASCII\n");
				data  = hexToAscii(data);
			}
			else if(mode.contentEquals(m[3])) //DEC
			{				
				ScannerHandler.log.info("formatRfidData - try to convert DEC\n");
				
				try {
					BigInteger bi = new BigInteger(data, 16);
					  data = bi.toString();
				} catch (NumberFormatException e) {
					ScannerHandler.log.info("can't convert to DEC. newPACS data as it is\n");
				}
				
			}
			else if(mode.contentEquals(m[4])) //DEC BYTEWISE
			{
				ScannerHandler.log.info("formatRfidData - try to convert DEC BYTEWISE\n");
				data = hexToDecimalString(data);
			}
			else {
				ScannerHandler.log.info("data not converted\n");
			}
		}
		
		ScannerHandler.log.info("formatRfidData - converted\n");
		return data;
	}
	
	private String getCommonResponse()
	{
		ScannerHandler.log.info("IP30Scanner.getCommonResponse\n");
		
		return getNextPacket();
	}
	
	/**
	 * Splits the report on single spaces and takes the enabled fields in the fixed order RSSI,
	 * TID, UTID, EPC, user data. This order matches makeStartReadingCommand and buildFieldNames. A
	 * report with fewer fields than enabled flags throws on the array access.
	 */
	private String parseTag(String tag)
	{
		String[] l = tag.split(" ");
		String res = "";
		
		if(l == null){
			ScannerHandler.log.info("fields not found in received tag\n");
			return res;
		}

		ScannerHandler.log.infof("detected %d fields in TAG\n", l.length);
		int idx = 0;
		String parsed;
		
		if(rssiPost) {
			parsed = formatRfidData(l[idx], (String)fieldNames.get(idx));
			res += (parsed);
			
			addField("RSSI", parsed);
						
			idx++;
		}
		
		if(tidPostingEnabled) {
			parsed = formatRfidData(l[idx], (String)fieldNames.get(idx));
			// A leading space left here when RSSI is off is removed by the trim at the end.
			res += " " + parsed;
			addField("", parsed);
						
			idx++;
		}
		
		if(utidPostingEnabled) {
			parsed = formatRfidData(l[idx], (String)fieldNames.get(idx));
			res += " " + parsed;
			addField("UTIDU", parsed);
					
			idx++;
		}
		
		if(epcPostingEnabled) {
			parsed = formatRfidData(l[idx], (String)fieldNames.get(idx));
			res += " " + parsed;
			addField("", parsed);
		
			idx++;
		}
		
		if(userDataPostingEnabled) {
			parsed = formatRfidData(l[idx], (String)fieldNames.get(idx));
			res += " " + parsed;
			addField("UserData", parsed);
		}
		
		res = res.trim();
		
		return res;
	}
	
	/**
	 * Logs one formatted field of the tag being posted; the value is masked when unlicensed.
	 */
	private void addField(String name, String value)
	{
		if(!licensed)
			ScannerHandler.log.infof("IP30 field %s: %s\n", name, "Unlicensed SDM.");
		else
			ScannerHandler.log.infof("IP30 field %s: %s\n", name, value);
	}
	
	/**
	 * Builds the format list in parseTag's field order; RSSI always uses dataModes[1], which
	 * formatRfidData leaves unconverted.
	 */
	private ArrayList buildFieldNames()
	{
		ArrayList l = new ArrayList();
		
		if(rssiPost) l.add(ScannerConstants.dataModes[1]);
		if(tidPostingEnabled) l.add(tidPostingFormat);
		if(utidPostingEnabled) l.add(utidPostingFormat);
		if(epcPostingEnabled) l.add(epcPostingFormat);
		if(userDataPostingEnabled)  l.add(userDataPostingFormat);
		
		return l;
	}

	
	/**
	 * Locates the start of the next packet, falling back to the write status words WROK, WRERR,
	 * MEMOVRN and PWERR in that order. Returns the text from that start up to the next CRLF,
	 * discarding anything before it. Bytes after the CRLF are put back into inputBuffer; with no
	 * complete packet, null is returned and the buffer is unchanged.
	 */
	private String getNextPacket()
	{
		ScannerHandler.log.info("IP30Scanner.getNextPacket\n");
		
		String r = new String(inputBuffer.toByteArray());
		int posASTStart = r.indexOf("");
		
		// after a read command the packet starts at position 1
		if(lastCommand == 11) {
			if(r.length()>1 &&  r.startsWith("")) {
				ScannerHandler.log.info("m_iLastCmdSent == CMD_READ.startsWith(H)\n");
				posASTStart = 1;
			}
			
		}
		
		if(posASTStart == -1){
			posASTStart = r.indexOf("WROK");
		}
		if(posASTStart == -1){
			posASTStart = r.indexOf("WRERR");
		}
		
		if(posASTStart == -1){
			posASTStart = r.indexOf("MEMOVRN");
		}
		if(posASTStart == -1){
			posASTStart = r.indexOf("PWERR");
		}
		
		if(posASTStart == -1) posASTStart = r.indexOf("");
		
		if (posASTStart >= 0) {	
			ScannerHandler.log.infof("Begin of packet detected at %d\n", posASTStart);
			
			int posEnd = r.indexOf("\r\n", posASTStart);
			// A CRLF found at index 0 is not taken as a packet end.
			if (posEnd > 0) {
				
				inputBuffer.reset();
				ScannerHandler.log.infof("End of packet detected at %d\n", posEnd);				

				String p = r.substring(posASTStart, posEnd);
				
				// Bytes after the terminator belong to the next packet, so they are written back
				// after the reset.
				if((posEnd + 2) < r.length()) {
					String rest = new String(r.substring(posEnd+2));
					
					ScannerHandler.log.infof("packet has rest data: %s\n", rest);
				
					byte[] restBytes = rest.getBytes();
					inputBuffer.writeBytes(restBytes, 0, restBytes.length);
				}
				
				return p;
			}
		}
		
		return null;
	}
	
	
	/**
	 * If command 10 is already queued, this sends a reset and returns. Otherwise it clears the
	 * checks, enters state 5 so read replies reach checkTag, stores the EPC and sends a read (11).
	 */
	public void writeEPC(String data)
	{
		for(Object cmd : commands){
			if((Integer) cmd == 10) {
				ScannerHandler.log.info("writeId-return by reason of cmd present of m_lstLastCmdSent\n");			
				sendReset();
				return;
			}
		}
		
		checkTagCount = 0;
		ScannerHandler.log.infof("IP30Scanner.writeEPC (%s)\n", data);
		
		state = 5;
		
		commands.clear();
		
		epcToWrite = data;

		ScannerHandler.log.info("StartWriteEPC\n");
		sendCommand(11);
		sameTagCount = 0;
		lastReadTag = "";//reset after sendCommand		
	}
	
	
		
	/**
	 * fieldNames is rebuilt from the current posting flags before any command is sent. Command 9
	 * goes out now and each handled reply sends the next queued command; when the queue is empty
	 * after command 8 in state 3, finishConfig runs.
	 */
	@Override
	public void startConfig()
	{
		ScannerHandler.log.info("IP30Scanner.startConfig\n");
		
		super.startConfig();
		
		fieldNames = buildFieldNames();
		
		queueCommand(12);
		queueCommand(5);
		queueCommand(6);
		queueCommand(7);
		queueCommand(8);
		sendCommand(9);
	}
	
	@Override
	protected boolean parsePacket(GrowableBuffer buffer)
	{
		return processCommonResponse();
	}
	
	/**
	 * For commands 1-9, 11 and 12, a handled reply advances the queue; otherwise the base result
	 * stands. Command 10 uses the write handler's result.
	 */
	@Override
	protected boolean processCommandResponse(GrowableBuffer buffer)
	{
		boolean res = super.processCommandResponse(buffer);
		
		ScannerHandler.log.infof("IP30Scanner.processCommandResponse. m_iLastCmdSent=%d\n", lastCommand);
		
		switch(lastCommand) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
		case 12:
			if(processCommonResponse()) {
				int cmd = getNextCommand();
				if(cmd > -1)
					sendCommand(cmd);
				else
				if(lastCommand == 8) {
					if(state==3)
						finishConfig();
				}
				res = true;
			}
			break;
		case 10:			
			res = processWriteResponse();
			break;
			
		default:
			res = processCommonResponse();
		}
		
		return res;
	}
	
	/**
	 * Sends the bytes for a command after the base class records it. Command 8 gets power patched
	 * in, e.g. 30 puts '3' and '0' into bytes 10 and 11. Command 10 sends a write built from
	 * epcToWrite, and 12 sends the start-reading text built from the posting flags.
	 */
	@Override
	protected void sendCommand(int command)
	{
		ScannerHandler.log.infof("IP30Scanner.sendCommand (%d)\n", command);

		super.sendCommand(command);

		// Cloned so patching command 8 does not change the shared table row.
		byte[] cmd = commandTable[command].clone();

		switch (command) {

			case 8: // power setting
				String msg = String.format("%02d", power);

				cmd[10] = (byte) msg.charAt(0);
				cmd[11] = (byte) msg.charAt(1);

				break;

         		case 10: // write tag
				sendRawData(makeWriteIdCommand(epcToWrite));
				return;

         		case 11: // read
				ScannerHandler.log.info("Send CMD_READ\n");
				break;

        		case 12: // start reading
				cmd = makeStartReadingCommand();
				break;
               
         		default:
				break;
		}

		sendRawData(cmd);
	}

	/**
	 * Stores the value as reader power; it takes effect the next time command 8 is sent.
	 */
	@Override
	public void setBeepDuration(int i)
	{
		power = i;	
		
		ScannerHandler.log.infof("IP30Scanner.setPower: %d (local power = %d)\n", i, power);
	}
	
	
	/**
	 * Clears the write-check counters and queued commands, notifies the listener with code 159,
	 * then lets the base class finish the mode.
	 */
	@Override
	public void finishMode()
	{
		ScannerHandler.log.info("IP30. setBarcodeMode\n");
		
		checkTagCount = 0;
		sameTagCount = 0;
		commands.clear(); //for writeEPC
		notifyListener(159, -1,  null);
		super.finishMode();
	}
	
	/**
	 * Lists the enabled fields in parseTag's order; with only RSSI and EPC enabled it yields SET
	 * STARTREADING = "READ RSSI EPCID REPORT=EVENT" and CRLF.
	 */
	protected byte[] makeStartReadingCommand()
	{
		String cmd = "SET STARTREADING = \"READ ";
		
		if(rssiPost) cmd += "RSSI ";
      
		if(tidPostingEnabled)
			cmd += "HEX(2:0,8) ";
      
		if(utidPostingEnabled)
			cmd += "HEX(2:0,16) ";
		
		if(epcPostingEnabled)
			cmd += "EPCID ";
		
		if(userDataPostingEnabled)
			cmd += "HEX(3:0,60) ";
	            
		cmd += "REPORT=EVENT\"\r\n"; 
		
		byte bytes[] = cmd.getBytes();
	     
		return bytes;
	}
	
	/**
	 * EPCs shorter than 12 characters are padded on the right with '0', e.g. "ABC" becomes
	 * "ABC000000000"; longer ones are sent whole between a 15-byte prefix and a 2-byte suffix.
	 */
	protected byte[] makeWriteIdCommand(String epc)
	{
		ScannerHandler.log.infof("IP30Scanner.makeWriteIdCommand (%s)\n", epc);
		
		if(epc.length() < 12) {
			ScannerHandler.log.info("makeWriteIdCommand. Added '0'\n");
			int newlen = 12 - epc.length();
			for(int i = 0; i < newlen; i++)
				epc += "0";
		}
		
		ScannerHandler.log.infof("tag length: %d\n", epc.length());
		GrowableBuffer gb = new GrowableBuffer(0);
	
		byte[] prefix = new byte[15];
		gb.writeBytes(prefix, 0, 15);
		gb.writeBytes(epc.getBytes(), 0, epc.length());
		byte[] suffix = new byte[2];
		gb.writeBytes(suffix, 0, 2);
		
		return gb.toByteArray();
		
	}
	
}
