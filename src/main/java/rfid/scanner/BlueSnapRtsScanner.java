/*
 * Drives the module's RTS line through GPIO-3 commands on top of the TruConnect command flow. The
 * init sequence sends set header (5) and queues set echo (6) and get all (4). The get-all reply is
 * then searched for a flow-control-off marker and a GPIO-3-as-stdio marker. setRtsLine refuses to
 * act until both have been found. A pulse sends command 11, then a one-shot timer sends 12. The
 * timer fields are shared with the timer thread and guarded by this object's monitor.
 */
package rfid.scanner;

import static rfid.scanner.ScannerHandler.log;

import java.util.Timer;
import java.util.TimerTask;

/////////////////////////////////////////////////////////////////////////////
//
//		BlueSnap RTS Scanner 
//
////////////////////////////////////////////////////////////////////////////
public class BlueSnapRtsScanner extends TruConnectScanner
{

	/**
	 * Index of each marker in the last get-all reply, or -1 when not found. Only "found or not" is
	 * used, and startConfig resets both so every configuration must find them again.
	 */
	int flowControlPos = -1, stdioPos = -1; 
	/**
	 * Identity of the live pulse task; a task that fires after being replaced or cancelled sees a
	 * different value and returns without sending.
	 */
	TimerTask pulseTask = null;
	Timer pulseTimer = null;

	///////////////////////////////////////////////////////////////////////////
	// constructor()
	///////////////////////////////////////////////////////////////////////////
	BlueSnapRtsScanner(String name, String address, ScannerConfig callback, int captureProtocol)
	{
		super(name, address, callback, captureProtocol);
		
		setupMode = 33;
		log.log("BlueSnapRTSScanner object created\n");
	}

	private synchronized void startTimerPulse(final int msec)
	{
		log.logf("BlueSnapRTSScanner.starttimerPulse[%d]\n", msec);
		// Cancels any earlier pulse first so at most one timer thread is alive; the nested
		// synchronized call re-enters the same monitor.
		stopTimerPulse();
		
		pulseTask = new TimerTask()
		{
			@Override
			public void run()
			{
				synchronized (BlueSnapRtsScanner.this)
				{
					if (pulseTask != this)
						return;
					stopTimerPulse();
					// Drops queued commands so the line-high command is the next one sent.
					commands.clear();
					sendCommand(12);
				}
			}			
		};
		pulseTimer = new Timer(); //initialising the Timer
	    // Scheduled with a fixed period, but the task stops the timer on its first run, so it
	    // fires once: msec 200 sends 12 about 200 ms after the start.
	    pulseTimer.scheduleAtFixedRate(pulseTask, (long)msec, (long)msec);
	    
	}

	@Override
	public
	void startConfig()
	{
        log.log("BlueSnapRTSScanner.startConfig\n");
		flowControlPos = -1;
		stdioPos = -1;
		super.startConfig();
	}

	// queue the echo and get-all commands, then enable the header
	@Override
	void startInitSequence() {
		log.log("BlueSnapRTSScanner.startConfig\n");
		// The queue is emptied before queuing 6 and 4, so nothing left from the mode check follows
		// the header command.
		commands.clear();
		queueCommand(6);
		queueCommand(4);
		sendCommand(5);
	}

	@Override
	public boolean handleResponseData(final String response) {
		log.logf("Current command: %d\n", lastCommand);
		// Replies to other commands are ignored; returning true for every reply lets a success
		// code always count as handled.
		switch (lastCommand)
		{
		case 4: 
			lastCommand = 0;
			parseGetAllResponse(response);
			break;

		case 11:
			lastCommand = 0;
			showToast("RTS line ON");
			break;

		case 12:
			lastCommand = 0;
			showToast( "RTS line OFF");
			break;
		}
		return true;
	}

	@Override
	public void releaseResource()
			{
			super.releaseResource();
			// Cancels a pending pulse so the timer thread sends nothing after release.
			stopTimerPulse();
		}

	public
	void parseGetAllResponse(final String getAllResp)
	{
		if (licensed)
			log.logf("BlueSnapRTSScanner.processGetAlResponse: %s\n", getAllResp);
		flowControlPos = getAllResp.indexOf("ua f     : 0");
		stdioPos = getAllResp.indexOf("#  3 stdio");

        if(flowControlPos == -1)
        	showToast("Exception: BlueSnap BLE has flow control enabled, must be disabled to use RTS control");
        if(stdioPos == -1)
			showToast("Exception: BlueSnap BLE need GPIO-3 set as stdio");

	}

	// 11 and 12 switch the RTS line, 13 sends a pulse of the given width
	boolean setRtsLine(final int onOff, final int msPulsewidth)
	{
		log.logf("BlueSnapRTSScanner.setRTSline [%d, %d]\n",onOff, msPulsewidth);
    	if(flowControlPos == -1)
    	{
    		showToast( "Exception: BlueSnap BLE has flow control enabled, must be disabled to use RTS control");
			return false;
        }
		if(stdioPos == -1)
		{
			showToast( "Exception: BlueSnap BLE need GPIO-3 set as stdio");
			return false;
		}
    	// Clears queued commands so the RTS command is not followed by leftovers from
    	// configuration.
    	commands.clear();
		switch (onOff)
		{
		case 11:
		case 12:
			sendCommand(onOff);
			break;

		case 13:
			// A width of zero or less sends nothing, yet the method still returns true.
			if(msPulsewidth > 0)
			{
				// The pulse task runs under the same monitor, so it cannot act between sending 11
				// and installing the new task.
				synchronized (this)
				{
					sendCommand(11);
					startTimerPulse(msPulsewidth);
				}
			}
			break;
		}

		return true;
	}

	/**
	 * Can be called repeatedly; fields already null are skipped.
	 */
	protected synchronized void stopTimerPulse()
	{
		log.log("BlueSnapRTSScanner.stoptimerPulse\n");
		if (pulseTask != null)
		{
			pulseTask.cancel();
			pulseTask = null;
		}
		
		if (pulseTimer != null)
		{
			pulseTimer.cancel();
			pulseTimer = null;
		}
	}

}
