/*
 * Configures a BlueSnap module through its ASCII command mode. It enters command mode with "$$$",
 * sets the remote address, the PIN, optionally the mode and the authentication setting, then
 * reboots the module. startConfig queues the commands and sends the first one.
 * processCommandResponse then takes one CR-terminated reply at a time from inputBuffer, stops the
 * response timer, and either sends the next queued command or finishes. Sending reboot also posts
 * a disconnect and a "setup done" message. When a reply never comes, onNoResponse answers a silent
 * enter-command-mode with exit command mode and ends the configuration when the exit is silent.
 * The setters must run before startConfig, because sendCommand formats the address, PIN and
 * authentication commands from those fields.
 */
package rfid.scanner;

import static rfid.scanner.ScannerHandler.log;

import android.content.Context;

/////////////////////////////////////////////////////////////////////////////
//
//	BlueSnap ASCII CMD Mode Scanner 
//
////////////////////////////////////////////////////////////////////////////
public class BlueSnapSetupScanner extends ScannerBase
{
	/**
	 * Indexed by command number; sendCommand builds commands 2, 4 and 6 itself and uses this table
	 * only for the others, so those numbers must stay within 0 to 7.
	 */
	private static final byte[][] SETUP_COMMANDS =
			{
		  	 	new byte[] {},			// 0: default

				"$$$".getBytes(),		// 1: enter command mode

			"SR,".getBytes(),			// 2: set remote address

			"SM,3\r".getBytes(),		// 3: set mode

				"SP,".getBytes(),		// 4: set pin

				"R,1\r".getBytes(),		// 5: reboot

				"SO,".getBytes(),		// 6: set authentication (sent formatted)

				"---".getBytes()		// 7: exit command mode
		};

	/**
	 * lastResponse holds the text before the first carriage return of the latest reply; an empty
	 * address or PIN makes startConfig skip the setup entirely.
	 */
	String lastResponse = "", remoteAddress = "", pin = "";
	/**
	 * modeEnabled decides whether set mode is queued; authEnabled becomes the 1 or 0 in the "SA,"
	 * command.
	 */
	boolean modeEnabled = false, authEnabled = false;
	Context context;


	///////////////////////////////////////////////////////////////////////////
	// constructor()
	// Used locally when setting up a Bluesnap module.
	///////////////////////////////////////////////////////////////////////////
	BlueSnapSetupScanner(String name, String address, ScannerConfig callback, int captureProtocol, Context context)
	{
		super(name, address, callback, captureProtocol);
		this.context = context;
		setupMode = 104;
		startByte = 0;
		// 0x0D is carriage return, the same terminator checkStandardResponse splits replies on.
		actionByte = 0x0D;
		log.log("BlueSnapSetupScanner scanner object created\n");
	}

	@Override
	public void startConfig()
	{
		log.logf("BlueSnapSetupScanner.startConfig. RemoteAddr=%s \n", remoteAddress);
		super.startConfig();
		if (remoteAddress != null && remoteAddress.length() > 0 &&
				pin != null && pin.length() > 0 )
		{
			// Queued as 2, 4, optional 3, 6, then 5. Command 1 goes out first, and each accepted
			// reply pulls the next command through getNextCommand.
			queueCommand(2);
			queueCommand(4);
			if (modeEnabled)
				queueCommand(3);
			queueCommand(6);
			queueCommand(5);
			sendCommand(1);
		}
		else
		{
			// Without both address and PIN nothing is sent and configuration ends at once.
			super.finishConfig();
		}

	}

	///////////////////////////////////////////////////////////////////////////
	// onNoResponse - Do something useful, like retry depending on command
	///////////////////////////////////////////////////////////////////////////
	@Override
	protected void onNoResponse()
	{
		log.log("BlueSnapSetupScanner.noResponse\n");
		log.logf("no response for command %d\n", lastCommand);
		// A silent exit-command-mode is not retried: pending unknown data is dropped and
		// configuration ends.
		if(lastCommand == 7)
		{
			log.log("no response for abort command, skip it\n");
			unknownList.clear();
			finishConfig();
		}
		else if(lastCommand == 1) //If no response to command to enter command mode then lets abort first
		{
			log.log("BlueSnapSetupScanner.noResponse m_iLastCmdSent == CMD_COMMAND_MODE\n");
			// Exiting command mode resets the module's state; its reply, or its silence, then ends
			// configuration through case 7 or the branch above.
			sendCommand(7); // leave command mode
		}
		else
		{
			log.log("BlueSnapSetupScanner.noResponse super.noResponse()\n");
			super.onNoResponse();
		}
	}

	// Parse command response
	///////////////////////////////////////////////////////////////////////////
	// processAbort - Called to process response from the exit command mode command
	///////////////////////////////////////////////////////////////////////////
	boolean processAbort()
	{
		log.log("BlueSnapSetupScanner.processAbort\n");

		boolean result = false;
		if(checkStandardResponse())
		{			
			// A complete line that lacks "END" has already been removed from the buffer, so it is
			// lost and the response timer keeps running.
			if(lastResponse.contains("END"))
			{
				log.log("Response is OK\n");
				result = true;
			}
		}
		return result;
	}

	///////////////////////////////////////////////////////////////////////////
	// processCommandModeResponse - Called to process response from the enter command mode command
	///////////////////////////////////////////////////////////////////////////
	boolean processCommandModeResponse()
	{
		log.log("BlueSnapSetupScanner.processCommandModeResponse\n");
		boolean result = false;
		if(checkStandardResponse())
		{			
			if(lastResponse.contains("CMD"))
			{
				log.log("Response is OK\n");
				result = true;
			}
		}
		return result;
	}

	///////////////////////////////////////////////////////////////////////////
	// processReset - Called to process response from the reboot command
	///////////////////////////////////////////////////////////////////////////
	boolean processReset()
	{
		log.log("BlueSnapSetupScanner.processReset\n");
		boolean result = false;
		if (checkStandardResponse())
		{			
			if(lastResponse.contains("Reboot"))
			{
				log.log("Response is OK\n");
				result = true;
			}
		}
		return result;
	}  

	///////////////////////////////////////////////////////////////////////////
	// processSetAddr - Called to process response from the set address command
	///////////////////////////////////////////////////////////////////////////
	boolean processSetAddr()
	{	
		log.log("BlueSnapSetupScanner.processSetAddr\n");
		if (checkStandardResponse())
		{
			// Both AOK and ERR count as handled, so a rejected setting still advances to the next
			// command.
			if (lastResponse.contains("AOK"))
			{
				log.log("Response is OK\n");
				return true;
			}
			if (lastResponse.contains("ERR"))
			{
				log.log("Response is ERR\n");
				return true;
			}
		}
			
		// Returns false when no full line has arrived yet, or when the line has neither AOK nor
		// ERR; that line is already consumed.
		return false;
	}

	///////////////////////////////////////////////////////////////////////////
	// processSetAuth - Called to process response from the set authentication command
	///////////////////////////////////////////////////////////////////////////
	boolean processSetAuth()
	{
		log.log("BlueSnapSetupScanner.processSetAuth\n");
		if (checkStandardResponse())
		{
			if (lastResponse.contains("AOK"))
			{
				log.log("Response is OK\n");
				return true;
			}
			if (lastResponse.contains("ERR"))
			{
				log.log("Response is ERR\n");
				return true;
			}
		}

		return false;
	}
  
	///////////////////////////////////////////////////////////////////////////
	// processSetMode - Called to process response from the set mode command
	///////////////////////////////////////////////////////////////////////////
	boolean processSetMode()
	{	
		log.log("BlueSnapSetupScanner.processSetMode\n");
		if (checkStandardResponse())
		{
			if (lastResponse.contains("AOK"))
			{
				log.log("Response is OK\n");
				return true;
			}
			if (lastResponse.contains("ERR"))
			{
				log.log("Response is ERR\n");
				return true;
			}
		}

		return false;
	}
  
	///////////////////////////////////////////////////////////////////////////
	// processSetPin - Called to process response from the set pin command
	///////////////////////////////////////////////////////////////////////////
	boolean processSetPin()
	{	
		log.log("BlueSnapSetupScanner.processSetPin\n");
		if (checkStandardResponse())
		{
			if (lastResponse.contains("AOK"))
			{
				log.log("Response is OK\n");
				return true;
			}
			if (lastResponse.contains("ERR"))
			{	
				log.log("Response is ERR\n");
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Takes one reply line from inputBuffer and keeps the rest for the next call. For example,
	 * buffer "AOK\r\nCMD" sets lastResponse to "AOK" and leaves "\nCMD", which a later contains
	 * check still matches.
	 */
	boolean checkStandardResponse()
	{
		String response = new String(inputBuffer.toByteArray());
		// With no carriage return the reply is incomplete, so the buffer stays untouched and false
		// is returned.
		int eol = response.indexOf(0x0D);
		if(eol >= 0)
		{
			log.log("BlueSnapSetupScanner.standard response is OK\n");
			lastResponse = response.substring(0, eol);
			
			String extra = response.substring(eol + 1);
			inputBuffer.reset();
			byte[] extraBytes = extra.getBytes();
			inputBuffer.writeBytes(extraBytes, 0, extraBytes.length);

			return true;
		}
		return false;
	}
  
	public void setAuthEnabled(boolean enabled)
	{
		authEnabled = enabled;
	}
	public void setModeEnabled(boolean enabled)
	{
		modeEnabled = enabled;
	}
	
	/**
	 * An empty or null PIN makes startConfig finish without sending anything.
	 */
	public void setPin(final String pin)
	{
		this.pin = pin;
	}

	public void setRemoteAddr(final String remoteAddress)
	{
		log.logf("BlueSnapSetupScanner.setRemoteAddr: %s\n", remoteAddress);
		this.remoteAddress = remoteAddress;
	}  


	///////////////////////////////////////////////////////////////////////////
	// processCommandResponse - Response handler specialized for use with Blusnap CMD MODE
	////////////////////////////////////////////////////////////////////////////////
	@Override
	protected boolean processCommandResponse(final GrowableBuffer rcvBuf)
	{
		boolean fStopTimer = false;

		log.log("BlueSnapSetupScanner.processCommandResponse\n");
		// Each accepted reply stops the timer and moves the sequence on; the result is true only
		// when a reply was accepted.
		switch(lastCommand)
		{
		case 2: // set address
			if(processSetAddr())
			{
				fStopTimer = true;
				stopResponseTimer();
				int iCmd = getNextCommand();
				if (iCmd > -1)
				{
					sendCommand(iCmd);
					// When the next command is reboot, the disconnect and the setup-done message
					// (what 12) go out right after "R,1" is sent.
					if(iCmd == 5)
					{
						synchronized (this) {
							sendDisconnectMessage();
							String msg = "BlueSnap setup done, Bluetooth now disconnected.";
							sendMessage(12, -1, msg);
							log.log("BlueSnapSetupScanner.send BlueSnap setup done toast\n");
						}
					}
				}
				else
				{
					finishConfig();
				}
			}
			break;
		case 3: // set mode
			if(processSetMode())
			{
				fStopTimer = true;
				stopResponseTimer();
				int iCmd = getNextCommand();
				if (iCmd > -1)
				{
					sendCommand(iCmd);
					if(iCmd == 5)
					{
						synchronized (this) {
							sendDisconnectMessage();
							String msg = "BlueSnap setup done, Bluetooth now disconnected.";
							sendMessage(12, -1, msg);
							log.log("BlueSnapSetupScanner.send BlueSnap setup done toast4\n");
						}
					}
				}
				else
				{
					finishConfig();
				}
			}
			break;
		case 4: // set pin
			if(processSetPin())
			{
				fStopTimer = true;
				stopResponseTimer();
				int iCmd = getNextCommand();
				if (iCmd > -1)
				{
					sendCommand(iCmd);
					if(iCmd == 5)
					{
						synchronized (this) {
							sendDisconnectMessage();
							String msg = "BlueSnap setup done, Bluetooth now disconnected.";
							sendMessage(12, -1, msg);
							log.log("BlueSnapSetupScanner.send BlueSnap setup done toast2\n");
						}
					}
				}
				else
				{
					finishConfig();
				}
			}
			break;
		case 6: // set authentication
			if(processSetAuth())
			{
				fStopTimer = true;
				stopResponseTimer();
				int iCmd = getNextCommand();
				if (iCmd > -1)
				{
					sendCommand(iCmd);
					if(iCmd == 5)
					{
						synchronized (this) {
							sendDisconnectMessage();
							String msg = "BlueSnap setup done, Bluetooth now disconnected.";
							sendMessage(12, -1, msg);
							log.log("BlueSnapSetupScanner.send BlueSnap setup done toast3\n");
						}
					}
				}
				else
				{
					finishConfig();
				}
			}
			break;
		case 5: // reboot
			// The reboot reply must contain "Reboot"; the queue is normally empty by then, so
			// configuration finishes.
			if(processReset())
			{
				fStopTimer = true;
				stopResponseTimer();
				int iCmd = getNextCommand();
				if (iCmd > -1)
				{
					sendCommand(iCmd);
				}
				else
				{
					finishConfig();
				}
			}
			break;
		case 7: // exit command mode
			log.log("BlueSnapSetupScanner.Scanner.parse().CMD_ABORT\n");
			if(processAbort())
			{
				log.log("BlueSnapSetupScanner.Scanner.parse().CMD_ABORT2\n");
				fStopTimer = true;
				stopResponseTimer();
				// Leftover unknown data is discarded before finishing, as in the no-response path.
				unknownList.clear();
				finishConfig();
			}
			break;
		case 1: // If entering command mode successful then start issuing commands
			// The module confirms command mode with "CMD"; only then do the queued setting
			// commands start.
			if (processCommandModeResponse())
			{
				fStopTimer = true;
				stopResponseTimer();
				int iCmd = getNextCommand();
				if (iCmd > -1)
				{
					sendCommand(iCmd);
				}
				else
				{
					finishConfig();
				}
			}
			break;

		}

		return (fStopTimer);
	}


	@Override
	public void releaseResource()
	{
		super.releaseResource();
	}

	@Override
	protected void sendCommand(int command) 
	{
		// Set before sending so the reply is routed to the matching case in processCommandResponse
		// and onNoResponse.
		lastCommand = command;
		// The parameterized commands are formatted here from the fields; for example, authEnabled
		// true sends "SA,1\r".
		if(command == 6)
			sendData(String.format("SA,%d\r", authEnabled ? 1 : 0).getBytes(), 100);
		else if(command == 2)
			sendData(String.format("SR,%s\r", remoteAddress).getBytes(), 100);
		else if(command == 4)
			sendData(String.format("SP,%s\r", pin).getBytes(), 100);
		else
			sendData(SETUP_COMMANDS[command], 50);		
		// The response timer is re-armed for every command sent.
		startResponseTimer(5000, 5000);
	}

}
