package rfid.scanner;

import static rfid.scanner.ScannerHandler.log;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

/////////////////////////////////////////////////////////////////////////////
//
//	TruConnect Scanner
//
////////////////////////////////////////////////////////////////////////////
public abstract class TruConnectScanner extends ScannerBase
{
 

	/**
	 * Indexed by the command number given to sendCommand. Numbers 1 to 3 never reach this table
	 * because sendCommand routes them to postDataWithParam, so slots 0 to 3 are empty. Slot 13 is
	 * an empty filler so that 14 and 15 keep their numbers.
	 */
	protected final static byte[][] COMMANDS = 
		{
		  	"".getBytes(),
		  	"".getBytes(),
		  	"".getBytes(),
		  	"".getBytes(),
		  	"get al\r".getBytes(),          			// 4: get all
		  	"set sy c h 1\r".getBytes(),    			// 5: set header
	   	  	"set sy c e 1\r".getBytes(),    			// 6: set echo
		  	"save\r".getBytes(),            			// 7: save
		  	"reboot\r".getBytes(),          			// 8: reboot

		  	"gfu 3 stdio\r".getBytes(),     			// 9: GPIO3 as stdio
		  	"gdi 3 ohi\r".getBytes(),       			// 10: GPIO3 output high
		  	"gse 3 0\r".getBytes(),         			// 11: GPIO3 low
			"gse 3 1\r".getBytes(),						// 12: GPIO3 high

			new byte[0], 								// empty filler
			"gse 1 1\r".getBytes(),         			// 14: GPIO1 high
			"gse 1 0\r".getBytes(),         			// 15: GPIO1 low


		};


	/**
	 * Indexed by the single-digit response code read from a header line. Codes outside 0 to 7 get
	 * a generated text in getResponseMessage.
	 */
	private static final String[] RESPONSE_MESSAGES = {
			"Success",
			"Command failed",
			"Parse error",
			"Unknown command",
			"Too few args",
			"Too many args",
			"Unknown variable or option",
			"Invalid argument"
	};


	/**
	 * Both stay -1 until the first header is parsed. After that they keep the last header's values
	 * until the next header replaces them.
	 */
	private int detectedCode = -1;
	private int responseLength = -1;



	// commands whose echo may precede the response
	public final String getEchoEnableCommand() { return "set sy c e 1"; }
	public final String getHeaderEnableCommand() { return "set sy c h 1"; }

	///////////////////////////////////////////////////////////////////////////
	// constructor()
	///////////////////////////////////////////////////////////////////////////
	TruConnectScanner(String name, String address, ScannerConfig callback, int captureProtocol)
	{
		super(name, address, callback, captureProtocol);
		setupMode = 200;
		log.log("TruConnectScanner object created\n");
	}

	abstract void startInitSequence();

	abstract protected boolean handleResponseData(final String data);

	/**
	 * A header is 'R', one code digit, then the length digits. For example, "R000004" gives code 0
	 * and an announced length of 4.
	 */
	private boolean isPacketHeader(final String str) {
		// a header line is 7 characters long and starts with 'R'
		boolean result = (str != null) && (str.length() == 7) && (str.startsWith("R"));
		log.logf("TruConnectScanner.isPacketHeader:%s [l=%d] Result=%s\n",str, str.length(), result ? "true" : "false");
		return result;
	}


	private void sendCommandFromHandler(final int command) {
		sendCommand(command);
	}

	/**
	 * new Handler() binds to the calling thread's Looper and throws if it has none. This is why it
	 * is only reached through the main-looper post in sendCommandWithTimeout.
	 */
	private void postSendCommand(final int command, final int timeOutInMs) {
		// send the command after the given delay
		Handler cmdHandler = new Handler();
		cmdHandler.postDelayed(() -> sendCommandFromHandler(command), timeOutInMs);
	}

	// reads the response code and the announced data length from a header line
	private boolean parseHeader(String data) {
		log.logf("parseHeader: %s\n", data);
		// Requires digits after the 'R'. A non-digit throws NumberFormatException from
		// Integer.valueOf. The return value is always false.
		detectedCode = Integer.valueOf("" + data.charAt(1));
		responseLength = Integer.valueOf(data.substring(2));
		log.logf("detected code: %d, response data length: %d\n", detectedCode, responseLength);
		return false;
	}

	/**
	 * The payload is handed on only for code 0. Any other code returns false without calling
	 * handleResponseData.
	 */
	private boolean processResponseCode(int code, String payload) {
		String responseMessage = getResponseMessage(code);
		log.logf("TruConnectScanner.processResponseCode.response code: %d (%s)\n", code, responseMessage);
		return (code == 0) && handleResponseData(payload);
	}


	@Override
	public void startConfig() {
		log.log("TruConnectScanner.startConfig\n");
		super.startConfig();
		commands.clear(); // make sure if it is clean
		// Command 1 asks for the module mode. The answer arrives as a standard response handled in
		// processCommandResponse.
		sendCommand(1);
	}

	///////////////////////////////////////////////////////////////////////////
	// parsePacket - parses a command mode response
	//
	//	Return:	True -> if a complete response was processed
	//			False -> otherwise
	///////////////////////////////////////////////////////////////////////////
	@Override
	protected boolean parsePacket(final GrowableBuffer rcvBuf)
	{
		log.log("TruConnectScanner.parsePacket\n");
		super.processCommandResponse(rcvBuf);
		String response = new String(inputBuffer.toByteArray());
		// A buffer that starts with this fixed prefix holds a standard response, not a
		// command-mode reply, so it is left for the caller.
		if (response.startsWith("20b9794f-da1a-4d14-8014-a0fb9cefb2f7")) { // this is uuid only - standard response
			return false; // we are waiting for more data
		} else {
			return processCmdModeResponse(response);
		}
	}
	

	int findPacketHeaderPosition(final String[] packets) {
		// -1 is returned if we did not find the packet header.
		int position = -1;
		for (int i = 0; i < packets.length; i++) {
			if (isPacketHeader(packets[i])) {
				// we found a position of the packet header at
				// the position 'i' of the array
				position = i;
				break;
			}
		}
		log.logf("TruConnectScanner.findPacketHeaderPosition: %d\n", position);
		return position;
	}

	/**
	 * Codes past the table, including negative ones, map to a generated message instead of
	 * throwing.
	 */
	public String getResponseMessage(int code) {
		String responseMessage;
		try {
			responseMessage = RESPONSE_MESSAGES[code];
		} catch (IndexOutOfBoundsException ex) {
			responseMessage = "Unknown response code: " + code;
		}
		return responseMessage;
	}

	/**
	 * Only commands 5 and 6 can detect an echo. Every other command returns false here.
	 */
	boolean
	isThereEcho(final int cmd, final String firstLineUppercase)
	{
		boolean result = false;
		switch (cmd)
		{
		case 5: // set header
			result = firstLineUppercase.contains(getHeaderEnableCommand());
			break;
		case 6: // set echo
			result = firstLineUppercase.contains(getEchoEnableCommand());
			break;
		}
		log.logf("TruConnectScanner.isThereEcho: %B\n", result);
		return result;
	}



	///////////////////////////////////////////////////////////////////////////////
	// processCommandResponse - Response handler specialized for use with Truconnect
	////////////////////////////////////////////////////////////////////////////////
	@Override
	protected boolean processCommandResponse(final GrowableBuffer rcvBuf)
	{
		boolean bStopTimer = false;

		log.logf("TruConnectScanner.processCommandResponse[LastCmdSent=%d]\n, ", lastCommand);
		super.processCommandResponse(rcvBuf);
		String response = new String(inputBuffer.toByteArray());
		if (response.startsWith("20b9794f-da1a-4d14-8014-a0fb9cefb2f7"))
		{
			switch (lastCommand) {
				case 1:
				case 2:
					// The mode byte sits right after the 36-character prefix. With 36 bytes or
					// fewer nothing is sent, yet the buffer is still cleared and the timer stopped
					// below.
					if (rcvBuf.size() > 36) {
						byte[] buf = rcvBuf.toByteArray();
						byte TruConnectMode = buf[36];
						log.logf("TruConnectScanner.TruConnectMode: %d\n", TruConnectMode);
						// Mode 1 sends command 2, whose standard response comes back through this
						// same switch. Modes 2 and 3 set lastCommand to 0 so that a repeated
						// standard response does nothing. Other mode values send nothing.
						switch (TruConnectMode) {
							case 0x01:
								sendCommand(2);
								break;
							case 0x02: // local command mode
								showToast("BlueSnap device in wrong state: LOCAL_COMMAND_MODE");
								finishConfig();
								lastCommand = 0;
								break;
							case 0x03:
								startInitSequence();
								lastCommand = 0;

								break;
						}
						break;
					}
			}
			// the standard response was handled, clear the input buffer
			inputBuffer.reset();
			bStopTimer = true;
		} else
		{ // command mode response
			if (processCmdModeResponse(response) == true)
			{
				bStopTimer = true;
				lastCommand = 0;
				int iCmd;

				// Command 15 goes out 200 ms late through the main looper, and other queued
				// commands go at once. An empty queue ends configuration.
				if ((iCmd = getNextCommand()) > -1)
					if(iCmd == 15)
						sendCommandWithTimeout(iCmd, 200);
					else
						sendCommand(iCmd);
				else
					finishConfig();
			} 
		}

		return bStopTimer;
	}

	
	boolean
	processCmdModeResponse(final String echo)
	{
		log.log("TruConnectScanner. processCmdModeResponse\n");
		// Log what we got on the serial port so we have this for debugging purposes.
		log.logf("TruConnectScanner.processCmdModeResponse[L=%d]:%s \n", echo.length(), echo);
		// Example: the reply "set sy c h 1\r\nR000004\r\nOK\r\n" is 27 characters. Subtract 9 for
		// the header line and 14 for the echo line, leaving 4. That matches the announced length,
		// so the reply is complete.
		String[] straPackets = echo.split("\r\n");
		boolean result = true;
		// A reply without a CRLF is incomplete. Commands 5 and 6 bypass this check, but with a
		// single line they still fail the straPackets.length check below.
		if((straPackets == null || straPackets.length <= 1) &&
		   lastCommand != 6 && lastCommand != 5)
		{
			result = false;
			log.log("TruConnectScanner.parseResponse.2\n");
		}
		else
		{
			// For commands other than 5 and 6, the first line is always treated as an echo and its
			// length subtracted.
			boolean isThereEcho = true;
			if (lastCommand == 6 || lastCommand == 5) {
				isThereEcho = isThereEcho(lastCommand, straPackets[0]);
			}
			// straPackets now contains all of the response packets which we received
			int iPacket = findPacketHeaderPosition(straPackets);
			if (straPackets.length > 1 && iPacket > -1) {
				parseHeader(straPackets[iPacket].replace("\r\n",""));
				// An announced length below 2 leaves result true, so the buffer is cleared without
				// the payload being handled.
				if (responseLength >= 2) {
					int iRespL = responseLength;
					int iActualL = echo.length() - (straPackets[iPacket].length() + 2);
					iActualL -= (straPackets[0].length()+2) * (isThereEcho ? 1 : 0);
					String payload = "";

					for (int i = (iPacket >= 0 ? iPacket : 0); i + 1 < straPackets.length; i++) {
						String line = straPackets[i + 1];
						// Lines starting with '>' are kept out of the payload, and their
						// characters are taken off the measured length.
						if (!line.startsWith(">")) {
							payload += line;
						} else
							iActualL -= line.length();
					}


					// alternative length that counts two more characters for each line after the fourth
					int iActual2 = (straPackets.length > 4 && iRespL<500) ? (straPackets.length - 4) * 2 : 0;
					log.logf("TruConnectScanner.parseResponse: iRespL=%d ActualL=%d [Actual2=%d] straPackets.length=%d\n"
							, iRespL, iActualL, iActual2, straPackets.length);
					// The second form adds 2 per line beyond four. For example, a 6-line reply
					// with an announced length under 500 adds 4.
					if ((iActualL == iRespL)||((iActualL + iActual2) == iRespL) )
					{  //Full response has been received; we can now process it
						
						log.log("TruConnectScanner.all data received\n");
						// the data is logged only when licensed
						if (!licensed)
							log.logf("TruConnectScanner.parseData: %s\n", "Unlicensed SDM.");
						else
							log.logf("TruConnectScanner.parseData: %s\n", echo);


						// For command 4 the whole raw reply is passed on, because
						// parseGetAllResponse searches it by substring.
						if (lastCommand != 4)
							payload = payload.replace("\r\n", "");//get rid of cr lf which were hidden there
						else
							payload = echo;

						// After a failed code or handler the result stays true, so the buffer is
						// still cleared.
						if(!processResponseCode(detectedCode,payload))
						{
							String failedStr = String.format(Locale.US, "TruConnectScanner. response from command failed: %d\n", detectedCode);
							log.log(failedStr);
							showToast(failedStr);
							finishConfig();
						}
					}
					else
					{
						// the response is not complete yet
						result = false;
					}
				}
			}
			else
			{
				result = false;
				log.log("TruConnectScanner.parseResponse.3\n");
			}
		}
		// The buffer is cleared only after a complete reply. Partial data keeps accumulating for
		// the next call.
		if(result)
			inputBuffer.reset();

		return result;
	}

	@Override
	public void releaseResource() {
		super.releaseResource();
	}


	void sendCommandWithTimeout(final int command, final int timeOutInMs) {
		log.logf("TruConnectScanner.sendCommand[%d] timeout: %d\n", command, timeOutInMs);
	   // Posting to the main looper guarantees that the Handler created in postSendCommand has a
	   // Looper.
	   Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(() -> postSendCommand(command, timeOutInMs));
	}

	@Override
	protected void sendCommand(int command)
	{
		log.logf("TruConnectScanner.sendCommand[%d]\n", command);
		super.sendCommand(command);
		switch (command)
		{
		case 1:
			sendMessage(181, 0, null);
			break;

		case 2:
			sendMessage(180, 1, null);
			break;

		case 3:
			sendMessage(180, 0, null);
			lastCommand = 0; 
			break;

		default:
			// Any other number must be a valid index into COMMANDS, that is 0 to 15.
			sendRawData(COMMANDS[command]);
			break;
		}
	
	}

}
