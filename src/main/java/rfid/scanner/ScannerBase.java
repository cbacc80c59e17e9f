/*
 * Turns raw bytes from a device link into framed packets and reports results through the
 * ScannerConfig callback. attachData and onAttachData append incoming chunks to storedBuffer under
 * lock. parseBuffer moves them into inputBuffer and then, by state, frames a packet with startByte
 * and actionByte, posts raw bytes, waits on a packet timer, or hands the buffer to
 * processCommandResponse. Commands use a queue, sendCommand and a response timer with three
 * resends. Events reach the callback tagged with the scanner name, mostly via sendMessage.
 */
package rfid.scanner;

import android.nfc.FormatException;
import android.nfc.NdefMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import ndef.NdefTlvParser;
import ndef.TextItem;

/**
 * basic class for barcode scanners
 */
public class ScannerBase
{
	public static int instanceCount = 1;
	
	/**
	 * True while a packet timer is pending; parseBuffer starts no second timer until the task
	 * clears this.
	 */
	private boolean postTimerActive = false;
	
	protected boolean forceFlag = false;

	/**
	 * 0 parses scanner data as packets. 1 to 9 route data to processCommandResponse. Volatile
	 * because the timer threads read and write it.
	 */
	protected volatile int state = 0;
	// sends commands through the queue
	protected Vector commands = new Vector();
	protected ArrayList unknownList = new ArrayList();

	/**
	 * Framing: a startByte of 0x02 or '$' is searched for, 0x00 means the packet starts at offset
	 * 0, and actionByte ends the packet. Subclasses set both in their constructors.
	 */
	protected int startByte = 0x00;
	protected int actionByte = 0x0D;
	
	// last command sends to queue
	protected int lastCommand = -1;
	/**
	 * Resends left for lastCommand. processCommandResponse sets it back to 3 and onNoResponse
	 * counts it down.
	 */
	protected int retryCount = 3;
	
	// copy for any data from scanner
	GrowableBuffer inputBuffer = new GrowableBuffer(0);
	// storage for data between parse_events
	GrowableBuffer storedBuffer = new GrowableBuffer(0);
	// output for parsed barcodes
	GrowableBuffer outputBuffer = new GrowableBuffer(0);

	/**
	 * Text of the last framed packet without framing bytes; parseDefaultPacket sets it and
	 * subclasses read it after calling that method.
	 */
	String lastPacket = new String();
	String lastBarcode = new String();
	String lastRaw = new String();
	String lastText = new String();
	
	ArrayList scanList = new ArrayList();

	/**
	 * timeout for response for command
	 */
	TimerTask responseTask = null;
	/**
	 * timer for response timeout
	 */
	Timer notifyDeviceInfo = null;

	/**
	 * Timer and task for one delayed post of inputBuffer, created by startPacketTimer; the task
	 * cancels its own Timer after posting.
	 */
	TimerTask packetTask = null;
	Timer packetTimer = null;
	private volatile boolean responded = false;
	
	/**
	 * Receives every event; sendToDevice, notifyListener, notifyError and notifyInfo call it
	 * directly, so it must be non-null before any send.
	 */
	protected ScannerConfig callback;

	protected String prefixText = "";
	protected boolean ready = true;
	boolean dataPending = true;
	int lastLength = 0;

	protected String name;
	protected String address;
	protected int setupMode;
	
	ScanSettings2 settings;
	
	/**
	 * Stays null until setGenuine runs; checkGenuine treats null as genuine.
	 */
	TextItem genuineState = null;
	/**
	 * Refreshed by parseBuffer from checkGenuine. When false, logs show a fixed notice in place of
	 * packet contents.
	 */
	boolean licensed = true;
	
	protected int attachData;

	/**
	 * Held while chunks are appended to storedBuffer, while storedBuffer is merged into
	 * inputBuffer, and while the packet timer thread drains inputBuffer.
	 */
	private final Object lock = new Object();
		
	/**
	 * Set when a config run finishes; cleared by startConfig and by any connection state other
	 * than 3.
	 */
	boolean configured = false;
	
	/**
	 * setupMode starts at 0, so startConfig completes immediately unless a subclass sets a nonzero
	 * mode.
	 */
	ScannerBase(String name, String address, ScannerConfig parent, int attachData)
	{
		this.name = name;
		this.address = address;
		this.attachData = attachData;
		
		callback = parent;
		settings = new ScanSettings2();
		setupMode = 0;
		
		ScannerHandler.log.log("General scanner object created\n");
	}

	/**
	 * Posts whatever has collected in inputBuffer after timeout ms, as one string. Bytes arriving
	 * meanwhile join the same post, because parseBuffer does no framing while the timer is active.
	 */
	private void startPacketTimer(int timeout)
	{
		ScannerHandler.log.log("Scanner.startPostPacketByTimer\n");
		
		postTimerActive = true;

		// Cancels any pending command-response timeout, so no resend fires while the post is
		// waiting.
		stopResponseTimer();

		packetTask = new TimerTask()
		{
			@Override
			public void run()
			{
				String dump;
				synchronized (lock)
				{
					// The copy and the reset happen together under lock, so each byte merged by
					// parseBuffer lands either in this post or in the next.
					dump = new String(inputBuffer.toByteArray());
					inputBuffer.reset();
				}

				postData(dump);
				
				packetTimer.cancel();
				postTimerActive = false;
			}
		};

		packetTimer = new Timer();
		packetTimer.schedule(packetTask, timeout);
	}

	/**
	 * Returns true when genuineState is absent or enabled. When disabled, index counts successful
	 * parses and every third one fails: index 0 is bumped to 1, then 1 and 2 pass, 3 fails, 6
	 * fails, and so on.
	 */
	boolean checkGenuine()
	{
		boolean isGenuine = true;
		int interval = 3;
		
		if (genuineState != null)
		{
			isGenuine = genuineState.enabled;
			
			if (!isGenuine)
			{			
				if (genuineState.index == 0)
				{
					genuineState.index++;
				}
				if ((genuineState.index % interval) == 0)
				{
					isGenuine = false;
				}
				else
				{
					isGenuine = true;
				}
			}
			ScannerHandler.log.logFormat("Scanner.checkGenuine[%s]: isGenuine=%B iScanCounter=%d res:%B\n", name, genuineState.enabled, genuineState.index, isGenuine);
		}
		
		return isGenuine;
	}

	protected void showToastWithParam(int param, String s)
	{
		ScannerHandler.log.log(String.format("Scanner.showToast[param: %d] [%s][%s]: %s\n", param, name, address, s));
		sendMessage(12, param, s);
	}
	
	/**
	 * clean input buffer
	 */
	public void clearInput()
	{
		inputBuffer.reset();
	}
		
	protected void showToast(String s)
	{
		ScannerHandler.log.log(String.format("Scanner.showToast [%s][%s]: %s\n", name, address, s));
		sendMessage(12, -1, s);
	}

	/**
	 * Only a run in state 3 marks the scanner configured and sends event 156, and only the first
	 * time; state and lastCommand are reset in every case.
	 */
	protected void finishConfig()
	{
		ScannerHandler.log.log("Scanner.finishConfig\n");		
	
		if (state == 3)
		{
			if ( !configured)
			{
				configured = true;
				ScannerHandler.log.log("setup done\n");
				sendMessage(156, -1, null);
			}
		}

		state = 0;
		lastCommand = 0;		
	}
	
	protected void sendText(String s)
	{
		sendMessage(14, -1, s);
	}
	
	public ArrayList getScanList()
	{
		return (scanList);
	}
	
	public void startBatch()
	{
		ScannerHandler.log.log("Scanner.startBatch\n");

		// State 4 sends later data to processCommandResponse instead of packet framing.
		state = 4;
	}

	public GrowableBuffer getOutputBuffer()
	{
		return (outputBuffer);
	}

	public NdefMessage getNdefMessageFromUserData(byte[] data, int scannerType)
	{
		ScannerHandler.log.logFormat("getNdefMessageFromUserData[scanner type: %d]\n", scannerType);

		// Reverses each whole 4-byte block of the caller's array in place, so 01 02 03 04 becomes
		// 04 03 02 01; up to 3 trailing bytes past the last full block stay as they are.
		if ((data.length >= 4) && ((scannerType == 7) || (scannerType == 6)))
		{
			if (settings.startFlag.equalsIgnoreCase(ScannerConstants.isoStandards[0]))
			{
				// reverse the byte order inside every 4-byte block
				int blocks = data.length / 4;
				for (int i = 0; i < blocks * 4; i += 4)
				{
					byte b0 = data[i];
					byte b1 = data[i + 1];
					byte b2 = data[i + 2];
					data[i] = data[i + 3];
					data[i + 1] = b2;
					data[i + 2] = b1;
					data[i + 3] = b0;
				}
				ScannerHandler.log.log("Scanner.getNdefMessageFromUserData Invert:\n");
				ScannerHandler.log.dumpBytes(data);
			}
		}

		// Returns null when no NDEF data is extracted or the bytes fail to parse as an
		// NdefMessage.
		byte[] ndefData = NdefTlvParser.extractNdefMessage(data);
		NdefMessage message;
		if (ndefData != null)
		{
			try
			{
				message = new NdefMessage(ndefData);
			}
			catch (FormatException e)
			{
				e.printStackTrace();
				message = null;
			}
		}
		else
		{
			message = null;
		}

		if (message != null)
		{
			ScannerHandler.log.logFormat("NdefMessage: %s\n", message.toString());
		}
		return (message);
	}

	// if parsing succeed and number of data to be send to application not 0 then returns true
	public boolean parseBuffer()
	{
		// noData skips an unchanged buffer. With nothing stored, if inputBuffer has the same
		// nonzero size as on the last call (for example 5 and then 5), nothing is processed.
		// Attaching data resets lastLength, so the next call goes ahead.
		boolean noData = false;
		boolean result = false;
		int dataLength = 0;
		
		synchronized (lock)
		{
			dataLength = inputBuffer.size();
			int storedSize = storedBuffer.size();
			
			if (storedSize > 0)
			{
				// Stored bytes go after any bytes left over in inputBuffer, which keeps arrival
				// order.
				inputBuffer.writeBytes( storedBuffer.toByteArray(), 0, storedBuffer.size());
				storedBuffer.reset();
				
				noData = false;
				
				ScannerHandler.log.logFormat("Scanner.parse buff len. old:%d new:%d\n", dataLength, inputBuffer.size());
			}
			else
			{
				noData = (lastLength > 0) && (lastLength == dataLength);
				lastLength = dataLength;
			}
		}

		if ((inputBuffer.size() > 0) && !noData)
		{
			ScannerHandler.log.logFormat("data processing mode: %d  (bRawMode=%B)\n", state, settings.rawModeFlag);
			// check if SDM is genuine
			licensed = checkGenuine();
			switch (state)
			{
				case 0:
				{
					// Raw mode forwards the whole buffer as event 115 with no framing and always
					// reports a result.
					if (settings.rawModeFlag)
					{
						outputBuffer.reset();
						postBytes(inputBuffer.toByteArray());
						inputBuffer.reset();
						result = true;
					}
					else if (settings.packetTimerMs > 0)
					{
						ScannerHandler.log.logFormat("packet_by_timer %d\n", settings.packetTimerMs);
						
						// While a timer is pending, result stays false, and the timer task posts
						// the data later.
						if (!postTimerActive)
						{
							startPacketTimer(settings.packetTimerMs * 5);
						}
						else
						{
							ScannerHandler.log.log("packet_by_timer STARTED wait for timer finish\n");
						}
					}
					else
					{
						result = parsePacket();
					}
					
					// Counting successful parses drives checkGenuine's every-third-parse rule.
					if (result && (genuineState != null))
					{
						genuineState.index++;
					}
	
					break;
				}

				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				{
					// The base processCommandResponse leaves the buffer untouched and returns
					// false; a true result only adds a log line here.
					if (processCommandResponse(inputBuffer))
					{
						ScannerHandler.log.logFormat("command response processed. rest of data %d\n", inputBuffer.size());
					}					
					break;
				}

			}
			ScannerHandler.log.logFormat("Scanner.parse with result: %d [END]\n", result ? 1 : 0);
		}
		return (result);
	}

	protected boolean parsePacket()
	{
		return (parsePacket(inputBuffer));
	}
	
	protected boolean parsePacket(GrowableBuffer buffer)
	{
		return( parseDefaultPacket(buffer));
	}

	/**
	 * Frames the first packet. With the defaults (startByte 0x00, actionByte 0x0D) and
	 * "ABC\r\nDEF": start 0, stop 3, barcode "ABC"; the LF after the CR is skipped, and "DEF"
	 * becomes the new inputBuffer. With no stop byte, it returns false and leaves the data in
	 * place.
	 */
	protected boolean parseDefaultPacket(GrowableBuffer buffer)
	{
		String packet = new String(buffer.toByteArray());
		boolean result = false;
		String s = packet;

		// Only the logged copy is cut to 150 characters; framing uses the full packet.
		if (s.length() > 150)
		{
			s = String.format("%.150s.....", s);
		}
		if (!licensed)
		{
			ScannerHandler.log.logFormat("Scanner.parsePacketOrig(%d-%d): %s\n", packet.length(), buffer.size(), "Unlicensed SDM.");
		}
		else
		{
			ScannerHandler.log.logFormat("Scanner.parsePacketOrig(%d-%d): %s\n", packet.length(), buffer.size(), s);
			ScannerHandler.log.log("HEX:\n");
			ScannerHandler.log.dumpBytes(buffer.toByteArray());
		}
		

		int prefixLength = 0;
		int startFlag = 0;

		// Any other startByte cannot be located; that is an error in state 0 and means offset 0 in
		// other states.
		if (startByte == 0x02 || startByte == '$')
		{
			startFlag = packet.indexOf(startByte);
			prefixLength = 1;
		}
		else if (startByte == 0x00)
		{
			startFlag = 0;
		}
		else
		{
			startFlag = -1;
		}
		// The stop search begins after the start marker, so a stop byte before it is ignored.
		int stopFlag = packet.indexOf(actionByte, Math.max(startFlag, 0) + prefixLength);

		ScannerHandler.log.logFormat("start byte: %X\n", startByte);
		ScannerHandler.log.logFormat("found at: %d\n", startFlag);
		ScannerHandler.log.logFormat("action byte: %X\n", actionByte);
		ScannerHandler.log.logFormat("found at: %d\n",stopFlag);

		if ((startFlag == -1) && (state == 0))
		{
			ScannerHandler.log.log("didn't find start flag!\n");
			synchronized(this)
			{
				showToast( "Data not in expected format. Please setup start & stop flags properly." );
				sendMessage(123, -1, null);
			}
			// Clears inputBuffer, so data without a start byte is dropped, not retried.
			inputBuffer.reset();
			return (false);
		}
		else if (startFlag == -1)
		{
			startFlag = 0;
		}

		if (stopFlag == -1)
		{
			return (false);
		}

		int start = startFlag + prefixLength;
		int end = stopFlag;
		String barcode = packet.substring(start, end);

		// extract rest of data to inputBuffer
		int posAfterStopByte = stopFlag+1;
		if (posAfterStopByte < packet.length())
		{
			int skipSymbols = 1; // Cr only by default
			if (actionByte == 0x0D)
			{
				if (packet.charAt(posAfterStopByte) == '\n')
				{
					skipSymbols++;
					ScannerHandler.log.log("LF detected after CR. remove LF\n");
				}
			}			
			
			String move = packet.substring(stopFlag+skipSymbols);
			byte[] moveBytes = move.getBytes();
			inputBuffer = new GrowableBuffer(moveBytes.length);

			inputBuffer.writeBytes(moveBytes, 0, moveBytes.length);
			ScannerHandler.log.logFormat("rest of data for next iteration (%d):\n", inputBuffer.size());
			ScannerHandler.log.dumpBytesLimited(inputBuffer.toByteArray());
		}
		else
		{
			// reset data
			clearInput();
		}

		if (barcode != null)
		{
			lastPacket = barcode;
			// A CR-terminated packet may begin with the LF of a CRLF, and an LF-terminated one may
			// end with its CR. Each is trimmed only when the packet is longer than one character.
			if ((actionByte == 0x0D) && (lastPacket.length() > 1))
			{
				if (lastPacket.charAt(0) == '\n')
				{
					ScannerHandler.log.log("remove LF at begin of packet\n");
					lastPacket = lastPacket.substring(1);
				}
			}
			
			if ((actionByte == 0x0A) && (lastPacket.length() > 1))
			{
				if (lastPacket.charAt(lastPacket.length()-1) == '\r')
				{
					lastPacket = lastPacket.substring(0, lastPacket.length()-1);
					ScannerHandler.log.log("remove CR at end of packet\n");
				}
			}
			
		}
		if (!licensed)
		{
			ScannerHandler.log.logFormat("barcode parsed: (%d): %s \n", lastPacket.length(), "Unlicensed SDM.");
		}
		else
		{
			ScannerHandler.log.logFormat("barcode parsed: (%d): %s \n", lastPacket.length(), lastPacket);
		}
		
		String[] buff = lastPacket.split("®");
		int delta = 0;
		if (buff != null)
		{
			delta = buff.length - 1;
		}
		// outputBuffer holds only the latest packet, encoded with the platform default charset.
		outputBuffer.reset();
		byte[] packetBytes = lastPacket.getBytes();
		outputBuffer.writeBytes( packetBytes, 0, packetBytes.length);
		
		ScannerHandler.log.logFormat("byte array has length %d\n", outputBuffer.size() );
		result = true;

		return(result);
	}
	
	protected void postData(String s)
	{
		postData(s, -1);
	}
	
	protected void postData(String s, int param)
	{
		postData(s, param, 0);		
	}
	
	/**
	 * Text is encoded as UTF-8 and sent as event 115, with rssi in the seqNo slot; postBytes sends
	 * its array under the same event.
	 */
	protected void postData(String s, int param, int rssi)
	{
		ScannerHandler.log.log("Scanner.postData\n");
		
		if (licensed)
		{
			ScannerHandler.log.logFormat("%s\n", s);
		}
		ScannerHandler.log.logFormat("param: %d  rssi: %d\n", param, rssi);

		synchronized (this)
		{
			sendToDevice(115, param, rssi, s.getBytes(StandardCharsets.UTF_8));
		}
	}

	protected void postBytes(byte[] data)
	{
		this.postBytes(data, -1);
	}
	
	protected void postBytes(byte[] data, int param)
	{
		if (licensed)
		{
			ScannerHandler.log.log("Scanner.postData(bytes):\n");
			ScannerHandler.log.dumpBytes(data);
		}

		synchronized (this)
		{
			sendMessage(115, param, data);
		}
	}
	
	protected void postNdefMessage(NdefMessage message)
	{
		sendMessage(177, 0, message);
	}

	public void sendTruconnectMode(int mode)
	{
		ScannerHandler.log.logFormat("sendTruconnectMode: %d\n", mode);
		sendMessage(211, mode, null);
	}
	
	/**
	 * For setupMode 29, 33, 39 and 40, every chunk is stored. Otherwise only chunks longer than 36
	 * bytes are stored. If their first 36 characters equal a fixed identifier, byte 36 goes to
	 * sendTruconnectMode. Shorter chunks in other modes are dropped.
	 */
	public void onAttachData(GrowableBuffer data)
	{
		if ((setupMode == 29) 
				|| (setupMode == 33)
				|| (setupMode == 39)
				|| (setupMode == 40)
			)
		{
			ScannerHandler.log.log("Scanner.attach_wch[BEGIN]\n");

			synchronized (lock)
			{
				// Resetting lastLength makes the next parseBuffer process the buffer even if its
				// size repeats.
				lastLength = 0;
				if (licensed)
				{
					ScannerHandler.log.dumpBytes(data.toByteArray());
				}
				storedBuffer.writeBytes( data.toByteArray(), 0, data.size());
				
				ScannerHandler.log.logFormat("Stored data length %d (attach_wch data length: %d)\n", storedBuffer.size(), data.size());
			}

			ScannerHandler.log.log("Scanner.attach_wch[END]\n");
		}
		else if (data.size() > 36)
		{
			synchronized (lock)
			{
				String id = new String(data.toByteArray());
				id = id.substring(0, Math.min(36, id.length()));
				
				if(id.equals("20b9794f-da1a-4d14-8014-a0fb9cefb2f7"))
				{
					byte mode = data.toByteArray()[36];
					ScannerHandler.log.logFormat("Device %s: TruConnect Mode:%s\n", name, (int) mode);
					sendTruconnectMode(mode);
				}
					
				storedBuffer.writeBytes( data.toByteArray(), 0, data.size());
			}
		}
	}
	
	public void attachData(GrowableBuffer data)
	{
		synchronized (lock)
		{
			lastLength = 0;
			storedBuffer.writeBytes( data.toByteArray(), 0, data.size());
			ScannerHandler.log.logFormat("Stored data length %d (attach data length: %d)\n", storedBuffer.size(), data.size());
		}
	}	
	
	protected boolean processCommandResponse(GrowableBuffer data)	
	{
		// Any response resets the resend budget to 3 and cancels the timeout; subclasses extend
		// this to consume the data.
		retryCount = 3;
		stopResponseTimer();
		return (false);
	}	
	
	protected void queueCommand(int command)
	{
		commands.add(command);
	}
	
	public void releaseResource()
	{
		ScannerHandler.log.log("Scanner.releaseResource\n");
		stopResponseTimer();
	}
	
	public void startSoftConfig()
	{
		// Marks setup done without running commands, dropping any that are queued.
		commands.clear();
		configured = true;
		ScannerHandler.log.log("startSoftConfig:setup done\n");
		sendMessage(156, -1, null);
	}	
	
	public void startConfig()
	{
		configured = false;
		ScannerHandler.log.log("Scanner.startConfig\n");

		commands.clear();

		// Mode 0 finishes at once. Otherwise state 3 routes data to processCommandResponse until
		// finishConfig resets it.
		if (setupMode != 0)
		{
			state = 3;
		}
		else
		{
			ScannerHandler.log.log("Scanner.startConfig.finishConfig\n");
			configured = true;
			ScannerHandler.log.log("setup done\n");
			sendMessage(156, -1, null);
		}
	}
	
	public void startDisconnect()
	{
		ScannerHandler.log.log("Scanner.startDisconnect\n");
	}	
	
	protected int getNextCommand()
	{
		int result = -1;
		int length = commands.size();
		
		if (length > 0)
		{
			// Commands leave the queue first-in, first-out; -1 means the queue is empty.
			result = (Integer)commands.remove(0);
		}
		
		ScannerHandler.log.logFormat("Scanner.getNextCommand.[L = %d] %d \n", length, result);
		
		return(result);
	}

	/**
	 * startResponseTimer: starts "response" timer
	 * @param duration determines time of timer in milliseconds
	 * @param dataWait only logged
	 */
	protected synchronized void startResponseTimer(int duration, int dataWait)
	{
		ScannerHandler.log.logFormat("Scanner.startResponseTimer %d, %d\n", duration, dataWait);
		// Stops any earlier timer so only one timeout is pending. On expiry the task clears the
		// timer before onNoResponse, which can start a new one through sendCommand.
		stopResponseTimer();
		responseTask = new TimerTask()
		{
			@Override
			public void run()
			{
				stopResponseTimer();
				onNoResponse();
			}
		};

		try
		{
			notifyDeviceInfo = new Timer();
			if (responseTask != null)
			{
				notifyDeviceInfo.schedule(responseTask, duration);
			}
			else
			{
				ScannerHandler.log.log("Scanner.startResponseTimer. timerResponseTimeout = null\n");
			}
		}
		catch (Exception e)
		{
		}
	}

	public boolean isConfigured()
	{
		ScannerHandler.log.logFormat("Scanner.isConfigured: %B\n", configured);
		
		return(configured);
	}

	protected void onNoResponse()
	{
		ScannerHandler.log.logFormat("Scanner.noResponse, retry %d\n", retryCount);

		// From retryCount 3, the first three timeouts each resend lastCommand (3→2→1→0). The
		// fourth shows the no-response toast, sends event 170 and returns to state 0.
		if (retryCount > 0)
		{
			ScannerHandler.log.logFormat("resend command %d\n", lastCommand);
			retryCount--;
			sendCommand(lastCommand);
		}
		else
		{
			ScannerHandler.log.log("no response from scanner\n");

			if (retryCount == 0)
			{
				showToast("No response from scanner");
				sendMessage(170, -1, null);
			}
			
			state = 0;
		}
		
	}

	
	/**
	 * Cancelling the Timer ends its background thread; both references are nulled so the next
	 * start creates new ones.
	 */
	protected synchronized void stopResponseTimer()
	{
		ScannerHandler.log.log("Scanner.stopResponseTimer\n");
	
		if (responseTask != null)
		{
			responseTask.cancel();
			responseTask = null;
		}

		if (notifyDeviceInfo != null)
		{
			notifyDeviceInfo.cancel();
			notifyDeviceInfo = null;
		}
	}
	
	public void onConnectionChanged(int connState)
	{
		// Any connection state other than 3 clears configured, so setup must run again after
		// reconnecting.
		if (connState != 3)
		{
			configured = false;
		}
	}
	
	protected void finishMode()
	{
		ScannerHandler.log.log("Scanner.finishMode\n");
		state = 0;
		lastCommand = 0;		
	}
	
	protected void setLastData(String lastData)
	{
		prefixText = lastData;
	}
	
	public void enterConfigMode()
	{
		commands.clear();
		state = 3;
	}
	
	protected void sendCommand(int command)
	{
		ScannerHandler.log.logFormat("Scanner.sendCommand: %d\n", command);
		
		// Records the command for resends and arms a 3000 ms response timeout; this method
		// transmits nothing itself.
		lastCommand = command;
		
		int duration = 3000;
		int dataWait = 1000000;
		
		startResponseTimer(duration, dataWait);
	}
	
	protected void onStateChanged(boolean changedState)
	{
		
	}
	
	public int getScannerType()
	{
		return(setupMode);
	}

	void setGenuine(boolean value)
	{
		ScannerHandler.log.logFormat("Scanner.setGenuine[%s]: %B\n", name, value);
		
		// Creates genuineState on the first call and afterwards only updates its flag, which keeps
		// the parse counter.
		if (genuineState != null)
		{
			genuineState.enabled = value;
		}
		else
		{
			genuineState = new TextItem(name, value);
		}
	}
	
	public void setActive(boolean value)
	{
		forceFlag = value;
	}
	
	public void setKeyboardMode(int value)
	{
		ScannerHandler.log.logFormat("Scanner.setKeyboardMode = %d\n", value);

		settings.keyboardFlag = value > 0;
	}
	
	
	protected void notifyListener(int event, int param, String info)
	{
		synchronized (this)
		{
			callback.sendToDevice(name, event, param, 0, info);
		}
	}
	
	protected void notifyError(String s)
	{
		synchronized (this)
		{
			callback.sendToDevice(name, 207, -1, 0, s);
		}
	}
	
	public void sendDisconnectMessage()
	{
		ScannerHandler.log.log("sendDisconnectFromDeviceMessage\n");
		sendMessage(162, -1, null);
	}	
	
	public void sendDisconnectAndReconnect()
	{
		ScannerHandler.log.log("sendDisconnectFromDeviceMessageAndReconnect\n");
		sendMessage(1162, -1, null);
	}		
	
	public void sendAbort()
	{
		sendMessage(167, -1, null);		
	}
	
	public void sendReadUserDataStart()
	{
		ScannerHandler.log.log("sendBcReadUserDataStart\n");
		sendMessage(175, 1, null);
	}
	
	public void sendReadUserDataStop(boolean isSuccess, String value)
	{
		ScannerHandler.log.logFormat("sendBcReadUserDataStop: %d\n", isSuccess ? 1 : 0);
		sendMessage(176, isSuccess ? 1 : 0, value);
	}
	
	protected void sendReadUserDataResponse(int status, String value)
	{
		ScannerHandler.log.logFormat("sendReadUserDataResponse[%d]: %s\n", status, value);

		sendMessage(174, status, value);
	}

	public void sendReset()
	{
		sendMessage(172, -1, null);
	}
	
	/**
	 * function provide sending AFI response
	 * @param afi contains afi value.
	 */
	protected void sendWriteAfiResponse(int afi)
	{
		ScannerHandler.log.logFormat("Scanner.sendWriteAFIResponse = %d\n", afi);

		sendMessage(210, afi, null);
	}	

	protected void sendData(byte[] data, int param)
	{
		ScannerHandler.log.logFormat("Scanner.sendData [param: %d]\n", param);
		ScannerHandler.log.dumpBytesLimited(data, -1);

		synchronized (this)
		{
			// Cloning means the message does not share the caller's array.
			sendMessage(103, param, data.clone());
		}
	}	
	
	protected void sendRawData(byte[] data)
	{
		if (data == null)
		{
			ScannerHandler.log.log("Scanner.sendData: 'null'. break.\n");
			return;
		}
		ScannerHandler.log.log("Scanner.sendData\n");
		ScannerHandler.log.dumpBytesLimited(data, -1);

		synchronized (this)
		{
			sendMessage(103, -1, data.clone());
		}
	}
	
	protected void sendStatus(int param, String status)
	{
		sendMessage(127, param, status);
	}	
	
	protected void setRawMode(boolean value)
	{
		ScannerHandler.log.logFormat("Scanner.setRawMode = %B\n", value);
		settings.rawModeFlag = value;
	}
	
	protected void showProgress(boolean enable, String message)
	{
		ScannerHandler.log.logFormat("showProgress: %s\n", enable ? "show" : "hide");

		synchronized (this)
		{
			sendMessage(enable ? 116 : 117, -1, message);
		}
	}	

	public void sendTextCommand(String value)
	{
		sendMessage(161, -1, value);
	}	
	
	@Override
	public String toString()
	{
		return(name);
	}

	public void notifyInfo(String value, String key)
	{
		callback.notifyInfo(name, value, key);
	}	
	
	protected void sendTextCmd13(String value)
	{
		sendMessage(13, -1, value);
	}	
	
	public void sendTextCmd169(String value)
	{
		sendMessage(169, -1, value);
	}
	
	public void sendTextCmd204(String value)
	{
		sendMessage(204, -1, value);
	}	
	
	public void sendTextCmd206(String value)
	{
		sendMessage(206, -1, value);
	}
	
	public void sendTextCmd215(String value)
	{
		sendMessage(215, -1, value);
	}	

	public void sendToDevice(int event, int aParam, int seqNo, Object info)
	{
		ScannerHandler.log.logFormat("SendMessage %d\n", event);
		callback.sendToDevice(name, event, aParam, seqNo, info);
	}

	/**
	 * Shorthand for sendToDevice with seqNo 0.
	 */
	public void sendMessage(int event, int aParam, Object info)
	{
		sendToDevice(event, aParam, 0, info);
	}
}
