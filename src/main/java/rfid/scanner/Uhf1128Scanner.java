/*
 * Drives a UHF RFID reader over a text line protocol, sending commands as byte strings and
 * splitting replies into lines that are classified by a leading prefix and turned into posted tag
 * or barcode data. Configuration and reads run from a command queue in the parent class:
 * startConfig queues commands and sends one, and each handled reply in processCommandResponse
 * sends the next until the queue empties. A detected EPC can trigger follow-up read commands whose
 * replies are combined with the stored EPC into one delimited string through buildResponseData and
 * decodeResponse. The echoed command text kept in lastCommand3 decides how a data reply is
 * treated.
 */
package rfid.scanner;

import java.math.BigInteger;
import logging.Logger2;

public class Uhf1128Scanner extends RfidScanner {

	/**
	 * Most recent complete reply line without its CRLF; filled by processStandardResponse, then
	 * stripped of its prefix by processCommandResponse.
	 */
	String responseLine = "";
	/**
	 * Session number put into the inventory command that sendCommand builds while no power level
	 * has been set.
	 */
	private int session = 0;
	private String userDataResponse = "";
	/**
	 * EPC stored when follow-up reads are queued; it is both the tag selector in the read commands
	 * and the EPC part of the posted string.
	 */
	private String epcValue = "";
	/**
	 * First eight characters of the last TID read reply.
	 */
	private String tidValue = "";
	/**
	 * Rest of that TID read reply after its first eight characters.
	 */
	private String utidValue = "";
	/**
	 * Text of the last echoed command (prefix index 0); data replies are matched against it to
	 * tell user data reads from TID reads.
	 */
	private String lastCommand3 = "";
	/**
	 * No setting holds this. False makes startConfig send command 9, true command 10.
	 */
	private boolean barToInventory = false;
	/**
	 * Set by setBeepDuration; from then on sendCommand(3) sends table entry 3 instead of the
	 * session-based string.
	 */
	private boolean powerSet = false;

	// raw command bytes, indexed by command number
	private final static byte[][] commandBytes = {
		{},
		{ 46, 115, 112, 32, 45, 115, 32, 46, 105, 118, 32, 45, 120, 32, 45, 113, 108, 32, 97, 108, 108, 32, 45, 113, 115, 32, 115, 48, 13, 10 },
		{ 46, 115, 97, 32, 45, 115, 32, 117, 115, 114, 13, 10 },
		{ 46, 105, 118, 32, 45, 113, 115, 32, 115, 48, 13, 10 },
		{ },
		{ },
		{ },
		{ },
		{ 46, 115, 112, 32, 45, 115, 32, 46, 105, 118, 32, 45, 120, 32, 45, 102, 115, 32, 111, 110, 13, 10 },
		{ 46, 115, 97, 32, 45, 115, 32, 105, 110, 118, 32, 45, 100, 32, 98, 97, 114, 13, 10 },
		{ 46, 115, 97, 32, 45, 115, 32, 98, 97, 114, 32, 45, 100, 32, 105, 110, 118, 13, 10 }
	};
	/**
	 * Order is significant: the index findCommandPrefix returns is the case number in both parse
	 * switches, so inserting or reordering entries changes which branch handles a line.
	 */
	private final static String[] commandPrefixes = { "CS: ", "EP: ", "BC:", "DT: ", "DA: ", "PC: ", "CR: ", "OK:", "ME: ", "ER:", "SP: ", "RD: " };

	/**
	 * Replaces the setup mode chosen by the parent and uses carriage return as the action byte.
	 */
	Uhf1128Scanner(String macAddy, String label, ScannerConfig cfg, int type) {
		super(macAddy, label, cfg, type);

		setupMode = 17;

		actionByte = '\r';
		ScannerHandler.log.print("UHF1128 scanner object created\n");
	}

	/**
	 * Reads the input as two-character hex pairs and appends each pair's decimal value with no
	 * separator, so "0A1F" becomes "1031"; a trailing odd character is ignored, and a pair that
	 * fails to parse empties what was built so far, with later pairs appending again.
	 */
	private String hexToDecimalBytewise(String input) {
		String output = new String("");

		byte[] myBytes = input.getBytes();
		for (int i = 0; i < (myBytes.length - 1); i += 2) {
			Integer val = 0;
			Object[] values = new Object[1];

			String ss = input.substring(i, i + 2);
			try {
				val = Integer.decode("0x" + ss);
				values[0] = val;
				int work = val;
				String formatted = String.format("%d", values);
				output = output + formatted;
			} catch (NumberFormatException e) {
				output = "";
			}
		}
		return output;
	}

	/**
	 * Returns the index of the first prefix the line starts with, or -1 when none matches; for
	 * example "OK:" returns 7.
	 */
	private int findCommandPrefix(String data) {
		for (int i = 0; i < commandPrefixes.length; i++) {
			if (data.startsWith(commandPrefixes[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Turns hex pairs into characters, so "4142" gives "AB", after skipping one leading 0x7F;
	 * unparsable pairs are logged and skipped, a trailing odd character is dropped, and null or
	 * strings shorter than two give an empty result.
	 */
	private String hexToAscii2(String s) {
		String output = new String("");
		int temp = 0;

		if (s != null && s.length() > 1) {

			byte[] myBytes = s.getBytes();
			// skip a leading DEL character
			if (myBytes[0] == 0x7F) {
				temp = 1;
			}
			for (int i = temp; i < (myBytes.length - 1); i += 2) {
				Integer val = 0;
				Object[] values = new Object[1];

				String str = s.substring(i, i + 2);
				try {
					val = Integer.decode("0x" + str);
					values[0] = val;
					int work = val;
					String formatted = String.format("%c", values);
					output = output + formatted;

				} catch (NumberFormatException e) {
					ScannerHandler.log.printf("can't convert block to int: %s from %s\n", str, s);
				}
			}
		}
		return output.trim();
	}

	/**
	 * Converts the whole string as one base-16 number, so "1F" gives "31" and long values keep
	 * every digit; on a parse error it logs and returns an empty string, which decodeResponse
	 * treats as keep the original.
	 */
	private String hexToDecimal2(String s) {
		ScannerHandler.log.printf("hexToBigDec: %s\n", s);
		try {
			return new BigInteger(s, 16).toString();
		} catch (NumberFormatException e) {
			Object[] values = new Object[1];
			values[0] = e.toString();
			ScannerHandler.log.printf("can't convert HEX to DEC: %s\n", values);
		}
		return "";
	}

	/**
	 * Takes one CRLF-terminated line off the front of inputBuffer into responseLine and writes the
	 * remainder back, returning false with the buffer untouched when no full line has arrived. For
	 * example "EP: 30\r\nOK:\r\n" leaves responseLine "EP: 30" and the buffer "OK:\r\n", so each
	 * call handles only one line. Both conversions use the platform default charset.
	 */
	boolean processStandardResponse() {
		ScannerHandler.log.print("UhfReader1128Scanner.processStandardResponse\n");

		boolean rc = false;

		String response = new String(inputBuffer.toByteArray());
		int index = response.indexOf("\r\n");

		if (index >= 0) {
			responseLine = response.substring(0, index);
			response = response.substring(index + 2);
			Object[] args = new Object[1];
			args[0] = response;
			inputBuffer.reset();
			byte[] responseBytes = response.getBytes();
			inputBuffer.writeBytes(responseBytes, 0, responseBytes.length);
			ScannerHandler.log.printf("%s\n", args);
			rc = true;
		}
		return rc;
	}

	/**
	 * Clears the command queue before sending inventory command 3, so replies find nothing else
	 * queued unless a handler queues more.
	 */
	public boolean sendStartTrigger() {
		ScannerHandler.log.print("UhfReader1128Scanner.sendStartTrigger\n");
		commands.clear();
		sendCommand(3);
		return true;
	}

	/**
	 * Queues the read-mode command (3 when constantRead, else 1) and then 9 or 10, then sends
	 * command 2 directly; processCommandResponse sends the queued ones one per handled reply, and
	 * state 2 lets it mark the scanner configured once the queue is empty.
	 */
	@Override
	public void startConfig() {
		ScannerHandler.log.printf("UhfReader1128Scanner.startConfig [ConstantRead:%B]\n", constantRead);

		super.startConfig();
		state = 2; // next state

		if (constantRead) {
			queueCommand(3);
		} else {
			queueCommand(1);
		}

		if (!barToInventory) {
			queueCommand(9);
		} else {
			queueCommand(10);
		}

		sendCommand(2);
	}

	/**
	 * Parses only in state 0: after the parent accepts a packet, lastPacket is classified by
	 * prefix, barcodes are posted, echo, OK, ME, error and unknown lines are cleared, and EPC and
	 * user data lines are only logged. Every path returns false, including after a packet was
	 * handled.
	 */
	@Override
	protected boolean parsePacket(GrowableBuffer packet) {
		ScannerHandler.log.printf("UhfReader1128Scanner.parsePacket, mode: %d\n", state);

		boolean rc = false;

		switch (state) {
			case 0:

				// parse in parent class
				rc = super.parsePacket(packet);
				if (rc) {
					int prefix = findCommandPrefix(lastPacket);
					if (prefix >= 0) {
						Logger2 logger2 = ScannerHandler.log;
						Object[] args = new Object[1];
						args[0] = commandPrefixes[prefix];
						logger2.printf("detected command prefix %s\n", args);
						lastPacket = lastPacket.replace(commandPrefixes[prefix], ""); // strip the prefix
					}

					// A line with no known prefix arrives here as -1 and takes the default branch.
					switch (prefix) {
						case 0:             // command echo, skip for processing
							lastPacket = "";
							break;
						case 1:             // EPC invetory response -- newPACS
							if (!licensed) {
								ScannerHandler.log.printf("detected EPC in parse %s, newPACS it\n", "Unlicensed SDM.");
							} else {
								ScannerHandler.log.printf("detected EPC in parse %s, newPACS it\n", lastPacket);
							}
							break;
						case 2:             // direct barcode
							postData(lastPacket);
							break;
						case 3:
						case 4:
						case 5:
						case 6:
							break;
						case 7:             // OK response
							lastPacket = "";
							break;
						case 8:             // ME response
							lastPacket = "";
							break;
						case 9:             // error response
							ScannerHandler.log.printf("error detected: %s\n", lastPacket);
							lastPacket = "";
							break;
						case 10:             
							lastPacket = "";
							break;
						case 11:             // User data tag read 
							ScannerHandler.log.print("have user data response in parse\n");
							break;
						default:
							ScannerHandler.log.print("command not detected\n");
							lastPacket = "";
							break;
					}
					rc = false;
				}
				break;
			default:

				break;
		}

		return rc;
	}

	/**
	 * Lets the parent handle the packet first, then consumes at most one line from inputBuffer.
	 * The result starts as the parent's and becomes true when the line has a known prefix; only
	 * when a line was taken and the result is true is the next queued command sent. With the queue
	 * empty in state 2 and the scanner not yet configured, it is marked configured and message 156
	 * is sent once.
	 */
	@Override
	protected boolean processCommandResponse(GrowableBuffer packet) {

		boolean rc = false;
		rc = super.processCommandResponse(packet);

		ScannerHandler.log.print("UhfReader1128Scanner.processCommandResponse\n");

		// let's try to get few response from reader and parse it
		if (processStandardResponse()) {

			int prefix = findCommandPrefix(responseLine);
			if (prefix >= 0) {
				Logger2 logger2 = ScannerHandler.log;
				Object[] args = new Object[1];
				args[0] = commandPrefixes[prefix];
				logger2.printf("detected command prefix %s\n", args);
				responseLine = responseLine.replace(commandPrefixes[prefix], "");
				lastPacket = responseLine;			// will be used in switch function
				rc = true;					// packet has been processed
			}

			switch (prefix) {
				case 0:             // command response
					ScannerHandler.log.printf("detected command %s\n", lastPacket);
					// The echo arrives before the data reply it belongs to, so case 11 can tell
					// from it which read produced the data; the response timer is also stopped
					// here.
					lastCommand3 = lastPacket;
					lastPacket = "";
					stopResponseTimer();
					break;
				case 1:             // EPC invetory response -- newPACS
					if (!licensed) {
						ScannerHandler.log.printf("detected EPC in command response %s, newPACS it\n", "Unlicensed SDM.");
					} else {
						ScannerHandler.log.printf("detected EPC in command response %s, newPACS it\n", lastPacket);
					}
					ScannerHandler.log.printf("last command: %s\n", lastCommand3);

					// without TID, UTIDU or user data the EPC is posted directly
					if ((!userDataPostingEnabled) && (!tidPostingEnabled) && (!utidPostingEnabled)) {
						lastPacket = formatEpcTidData(lastPacket, epcPostingFormat, settings.byteOrderFormat);
						postData(lastPacket);
						break;
					}

					// Any of commands 4 to 7 still queued means follow-up reads for an earlier EPC
					// are pending, so this EPC is skipped and epcValue keeps the earlier tag.
					if ((commands.indexOf(5) < 0) && (commands.indexOf(6) < 0)
							&& (commands.indexOf(7) < 0) && (commands.indexOf(4) < 0)) {

						if (lastCommand3.startsWith(".rd")) {
							// we are in read mode and read next epc
							ScannerHandler.log.print("we are in read user data mode already\n");
						} else {
							epcValue = lastPacket;
							if (!licensed) {
								ScannerHandler.log.printf("detected EPC %s, try to read user data or tid\n", "Unlicensed SDM.");
							} else {
								ScannerHandler.log.printf("detected EPC %s, try to read user data or tid\n", lastPacket);
							}

							state = 2;
							if (tidPostingEnabled || utidPostingEnabled) {
								// The TID read (command 7) is queued before the user data read
								// (command 4), so its reply comes first; case 11 posts after the
								// TID reply only when user data is off, otherwise the user data
								// reply posts the combined string.
								queueCommand(7);
							}
							if (userDataPostingEnabled) {
								queueCommand(4);
							}
						}
					} else {
						ScannerHandler.log.print("we already added commands to read ud/tid/utidu, skip EPC\n");
					}
					break;
				case 2:             // barcode
					postData(lastPacket);
					break;
				case 3:
				case 4:
				case 5:
				case 6:
					break;
				case 7:             // OK response
					ScannerHandler.log.print("OK detected\n");
					// In constant read mode an OK while lastCommand is 3 queues inventory again,
					// keeping it running; the error branch below does the same.
					if ((lastCommand == 3) && constantRead) {
						queueCommand(3);
						ScannerHandler.log.print("send inventory command again\n");
					}
					break;
				case 8:             // ME response
					lastPacket = "";
					break;
				case 9:             // error response
					if (!licensed) {
						ScannerHandler.log.printf("error detected: %s\n", "Unlicensed SDM.");
					} else {
						ScannerHandler.log.printf("error detected: %s\n", lastPacket);
					}
					lastPacket = "";
					if ((lastCommand == 3) && constantRead) {
						queueCommand(3);
						ScannerHandler.log.print("send inventory command again\n");
					}
					break;
				case 10:             
					lastPacket = "";
					break;
				case 11:             // User data tag read
					// "-db usr" appears only in text built by makeReadUserDataCommand, "-db tid"
					// in text from the TID and UTIDU builders.
					if (lastCommand3.contains("-db usr")) {
						ScannerHandler.log.print("response for read user data received\n");
						userDataResponse = lastPacket;
						lastPacket = buildResponseData(userDataResponse);
						postData(lastPacket);
					}
					if (lastCommand3.contains("-db tid")) {
						ScannerHandler.log.print("response for read TID received\n");
						// For example a 24-character reply gives an 8-character tidValue and a
						// 16-character utidValue.
						tidValue = lastPacket.substring(0, 8);
						utidValue = lastPacket.substring(8);
						if (!userDataPostingEnabled) {
							// With user data enabled, posting waits for the user data reply, whose
							// combined string includes these TID values.
							lastPacket = buildResponseData(tidValue);
							postData(lastPacket);
						}
					}
					break;
				default:
					ScannerHandler.log.print("command not detected\n");
					lastPacket = "";
					break;
			}

			if (rc) {
				// getNextCommand gives -1 when nothing is queued.
				int latest = getNextCommand();
				if (latest > -1) {
					sendCommand(latest);
				} else {
					if ((state == 2) && !configured) {
						configured = true;

						ScannerHandler.log.print("UhfReader1128Scanner.setup done\n");
						sendMessage(156, -1, null);
					}
				}

			}

		}

		ScannerHandler.log.print("UhfReader1128Scanner.processCommandResponse [END]\n");

		return rc;
	}

	/**
	 * After logging and calling the parent, writes the command bytes: command 3 without a power
	 * level is built from session, commands 4 to 7 are read commands built around epcValue, and
	 * every other command, including 3 after setBeepDuration, comes from commandBytes. Table
	 * entries 4 to 7 are empty and never reach the else branch.
	 */
	@Override
	protected void sendCommand(int command) {
		ScannerHandler.log.print("UhfReader1128Scanner.sendCommand1\n");

		super.sendCommand(command);

		if (command == 3 && !powerSet) {
			String iv = String.format(".iv -x -ql all -qs s%d\r\n", session);
			sendRawData(iv.getBytes());

		} else if (command == 4) {
			sendRawData(makeReadUserDataCommand(0, 64, epcValue));

		} else if (command == 5) {
			// Arguments 0 and 4 give -do 0000 -dl 02; command 6 gives -do 0002 -dl 04 and command
			// 7 gives -do 0000 -dl 06.
			sendRawData(makeReadTidCommand(0, 4, epcValue));

		} else if (command == 6) {
			sendRawData(makeReadUtidCommand(2, 8, epcValue));

		} else if (command == 7) {
			sendRawData(makeReadUtidCommand(0, 12, epcValue));

		} else {

			sendRawData(commandBytes[command]);
		}
	}

	/**
	 * Turns the argument into power = duration + 10, clamped to 10 through 29, and rebuilds table
	 * entries 1 and 3 with it after -o; 5 gives 15, 25 gives 29 and -4 gives 10. The table is
	 * static, so the new text is used by every instance of this class, and powerSet makes
	 * sendCommand(3) pick up entry 3.
	 */
	@Override
	public void setBeepDuration(int duration) {
		int power = duration + 10;
		Object[] args = new Object[2];
		args[0] = duration;
		args[1] = power;
		ScannerHandler.log.printf("UhfReader1128Scanner.setPower: %d (local power = %d)\n", args);

		if (power > 29) {
			power = 29;
		}
		if (power < 10) {
			power = 10;
		}
		ScannerHandler.log.printf("UhfReader1128Scanner.setPower: %d\n", power);

		String iv = String.format(".iv -x -ql all -qs s3 -o%d\r\n", power);
		String sp = String.format(".sp -s .iv -x -ql all -qs s3 -o%d\r\n", power);
		commandBytes[1] = sp.getBytes().clone();
		commandBytes[3] = iv.getBytes().clone();
		powerSet = true;
	}

	/**
	 * Chooses a conversion by comparing mode with ScannerConstants.dataModes entries 1 to 4: entry
	 * 1 passes the hex through, 2 turns hex pairs into characters, 3 reads the whole value as one
	 * hex number shown in decimal, 4 gives decimal per byte; any other mode returns tagData
	 * unchanged.
	 */
	protected String decodeResponse(String tagData, String mode) {

		// HEX values are passed through
		if (mode.contentEquals(ScannerConstants.dataModes[1])) {
			ScannerHandler.log.print("newPACS received HEX values\n");
		} else {
			// convert ASCII (HEX)
			if (mode.contentEquals(ScannerConstants.dataModes[2])) {
				ScannerHandler.log.print("try to convert ASCII\n");
				String local = hexToAscii2(tagData);
				tagData = new String(local);
			} else {
				if (mode.contentEquals(ScannerConstants.dataModes[3])) {
					ScannerHandler.log.print("try to convert HEX to DEC\n");
					String local = hexToDecimal2(tagData);
					// An empty result means the conversion failed, so the hex value is kept.
					if (local.length() > 0) {
						tagData = new String(local);
					}
				} else {
					if (mode.contentEquals(ScannerConstants.dataModes[4])) {
						ScannerHandler.log.print("try to convert ASCII to DEC BYTEWISE\n");
						String local = hexToDecimalBytewise(tagData);
						tagData = new String(local);
					}
				}
			}
		}
		return tagData;
	}

	/**
	 * Builds a read command that selects the tag by its EPC: -do is the start address in four hex
	 * digits, -dl half of tidLength in two hex digits, and -sl the EPC length in bits at two hex
	 * characters per byte, so a 24-character EPC gives 12 bytes, 96 bits, written 60.
	 */
	protected byte[] makeReadTidCommand(int sromAddr, int tidLength, String epc) {
		ScannerHandler.log.printf("makeReadTidCommand for tag %s at pos %d with length %d\n", epc, sromAddr, tidLength / 2);

		String command = String.format(".rd -x -db tid -do %04X -ql all -dl %02X -qs s3 -sb epc -sd %s -sl %02X -so 0020  -st s3\r\n",
				sromAddr, tidLength / 2, epc, (epc.length() / 2) * 8);
		ScannerHandler.log.printf("read TID command: %s\n", command);
		return command.getBytes();
	}
	
	/**
	 * Gives the same text as makeReadTidCommand for the same arguments; only the log lines differ.
	 */
	protected byte[] makeReadUtidCommand(int sromAddr, int tidLength, String epc) {
		ScannerHandler.log.printf("makeReadUTidUCommand for tag %s at pos %d with length %d\n", epc, sromAddr, tidLength / 2);

		String command = String.format(".rd -x -db tid -do %04X -ql all -dl %02X -qs s3 -sb epc -sd %s -sl %02X -so 0020  -st s3\r\n",
				sromAddr, tidLength / 2, epc, (epc.length() / 2) * 8);
		ScannerHandler.log.printf("read UTIDU command: %s\n", command);
		return command.getBytes();
	}

	/**
	 * Same layout as the TID builder but with -db usr, which case 11 in processCommandResponse
	 * looks for in the echoed command; command 4 passes 0 and 64, giving -do 0000 -dl 20.
	 */
	protected byte[] makeReadUserDataCommand(int sromAddr, int udLength, String epc) {
		ScannerHandler.log.printf("makeReadUserDataCommand for tag %s at pos %d with length %d\n", epc, sromAddr, udLength / 2);		
		String command = String.format(".rd -x -db usr -do %04X -ql all -dl %02X -qs s3 -sb epc -sd %s -sl %02X -so 0020  -st s3\r\n",
				sromAddr, udLength / 2, epc, (epc.length() / 2) * 8);
		ScannerHandler.log.printf("read user data command: %s\n", command);
		return command.getBytes();
	}

	/**
	 * Matches the four posting flags against fixed combinations and joins the decoded values with
	 * delimiter in the order EPC, TID, UTIDU, user data. uds supplies the user data, while EPC,
	 * TID and UTIDU come from the stored fields. Flag sets with no matching branch, such as none
	 * enabled or EPC, TID and UTIDU without user data, return an empty string.
	 */
	protected String buildResponseData(String uds) {
		String response = "";

		// Combine the enabled EPC, TID, UTIDU and user data values,
		// each decoded in its posting format and joined by the delimiter
		
		if ((epcPostingEnabled) && (!tidPostingEnabled) && (!utidPostingEnabled) && (!userDataPostingEnabled)) {	// EPC
			response = decodeResponse(epcValue, epcPostingFormat);
		} else
			if ((!epcPostingEnabled) && (tidPostingEnabled) && (!utidPostingEnabled) && (!userDataPostingEnabled)) {		// TID
				response = decodeResponse(tidValue, tidPostingFormat);
			} else
				if ((!epcPostingEnabled) && (!tidPostingEnabled) && (utidPostingEnabled) && (!userDataPostingEnabled)) {      // UTIDU
					response = decodeResponse(utidValue, utidPostingFormat);
				} else
					if ((!epcPostingEnabled) && (!tidPostingEnabled) && (!utidPostingEnabled) && (userDataPostingEnabled)) {		// UD
						response = decodeResponse(uds, userDataPostingFormat);
					} else {
						// EPC + TID
						if ((epcPostingEnabled) && (tidPostingEnabled) && (!utidPostingEnabled) && (!userDataPostingEnabled)) {
							response = decodeResponse(epcValue, epcPostingFormat);
							String b = decodeResponse(tidValue, tidPostingFormat);
							response = response + delimiter + b;
						} else {
							// EPC + UD
							if ((epcPostingEnabled) && (!tidPostingEnabled) && (!utidPostingEnabled) && (userDataPostingEnabled)) {
								response = decodeResponse(epcValue, epcPostingFormat);
								String b = decodeResponse(uds, userDataPostingFormat);
								response = response + delimiter + b;
							} else {
								// TID + UD
								if ((!epcPostingEnabled) && (tidPostingEnabled) && (!utidPostingEnabled) && (userDataPostingEnabled)) {
									String a = decodeResponse(tidValue, tidPostingFormat);
									String b = decodeResponse(uds, userDataPostingFormat);
									response = a + delimiter + b;
								} else {
									// EPC + UTIDU
									if ((epcPostingEnabled) && (!tidPostingEnabled) && (utidPostingEnabled) && (!userDataPostingEnabled)) {
										String a = decodeResponse(epcValue, epcPostingFormat);
										String b = decodeResponse(utidValue, utidPostingFormat);
										response = a + delimiter + b;
									} else {
										// TID + UTIDU
										if ((!epcPostingEnabled) && (tidPostingEnabled) && (utidPostingEnabled) && (!userDataPostingEnabled)) {
											String a = decodeResponse(tidValue, tidPostingFormat);
											String b = decodeResponse(utidValue, utidPostingFormat);
											response = a + delimiter + b;
										} else {
											// UTIDU + UD
											if ((!epcPostingEnabled) && (!tidPostingEnabled) && (utidPostingEnabled) && (userDataPostingEnabled)) {
												String a = decodeResponse(utidValue, utidPostingFormat);
												String b = decodeResponse(uds, userDataPostingFormat);
												response = a + delimiter + b;
											} else {
												// EPC + TID (+ UTIDU) + UD
												if ((epcPostingEnabled) && (tidPostingEnabled) && (userDataPostingEnabled)) {
													String a = decodeResponse(epcValue, epcPostingFormat);
													if (!licensed) {
														ScannerHandler.log.printf("EPC: %s\n", "Unlicensed SDM.");
													} else {
														ScannerHandler.log.printf("EPC: %s\n", a);
													}
													String b = decodeResponse(tidValue, tidPostingFormat);
													if (!licensed) {
														ScannerHandler.log.printf("TID: %s\n", "Unlicensed SDM.");
													} else {
														ScannerHandler.log.printf("TID: %s\n", b);
													}
													response = a + delimiter + b;
													
													// With UTIDU also on, the result is EPC, TID, UTIDU
													// and user data joined by three delimiters.
													if (utidPostingEnabled) {
														String c = decodeResponse(utidValue, utidPostingFormat);
														if (!licensed) {
															ScannerHandler.log.printf("UTIDU: %s\n", "Unlicensed SDM.");
														} else {
															ScannerHandler.log.printf("UTIDU: %s\n", c);
														}
														response = response + delimiter + c;
													}

													String c = decodeResponse(uds, userDataPostingFormat);
													if (!licensed) {
														ScannerHandler.log.printf("UD: %s\n", "Unlicensed SDM.");
													} else {
														ScannerHandler.log.printf("UD: %s\n", c);
													}
													
													response = response + delimiter + c;
												}
											}
										}
									}
								}
							}
						}
					}

		return response;
	}
}
