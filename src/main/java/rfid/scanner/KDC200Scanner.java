/*
 * Drives a barcode scanner that answers each command with '@', optionally preceded by response
 * bytes. Each send starts a timer that resends the last command if no acknowledgement stops it.
 * processCommandResponse handles each reply by lastCommand, then sends the next queued command or
 * finishes the mode. A batch reads a scan count and then downloads length-prefixed barcodes into
 * scanList until the announced total has arrived.
 */
package rfid.scanner;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class KDC200Scanner extends ScannerBase {
	
	/**
	 * Command bytes indexed by command number; sendCommand passes the row itself without copying.
	 */
	private final static byte commandTable[][] = {
		new byte[0],
		{ (byte)'W' },
		{ (byte)'M' },
		{ (byte)'D' },
		new byte[]{},
		{ (byte)'N' },
		{ (byte)'P' },
		new byte[]{},
	};
	
	/**
	 * Bytes before the '@' of the last acknowledged reply, or null when '@' came first.
	 */
	private byte[] responseBytes = null;
	private String responseString = new String();

	private long scanCount = 0;
	
	/**
	 * Total length announced by a download and bytes consumed so far; zero expectedLength means
	 * the header is still awaited.
	 */
	private long expectedLength = 0;
	private long receivedLength = 0;

	
	/**
	 * Replaced on every send and cancelled by stopPolling, so at most one resend is scheduled.
	 */
	TimerTask pollTask = null;
	Timer pollTimer = null;
	
	KDC200Scanner(String mac, String bluetoothMACAddress, ScannerConfig config, int safsc)
	{
		super(mac, bluetoothMACAddress, config, safsc);
		
		setupMode = 1; 		
		startByte = 0;
		actionByte = 'J'-64; 
		 
		ScannerHandler.log.info("KDC200 scanner object created\n");	 
	}
	
	/**
	 * Queued commands and download counters are cleared so a previous partial download cannot
	 * affect the new length check.
	 */
	@Override
	public void startBatch()
	{
		super.startBatch();
		
		commands.clear();
		
		expectedLength = 0;
		receivedLength = 0;
		
		scanList.clear();
		
		queueCommand(7);
		queueCommand(4);
		queueCommand(2);
		queueCommand(5);
		queueCommand(6);
		sendCommand(1);
	}
	
	/**
	 * Command 2's handler calls finishConfig once the queue is empty.
	 */
	@Override
	public void startConfig()
	{		
		super.startConfig();
		
		state = 3;
		
		queueCommand(7);
		queueCommand(4);
		queueCommand(2);
		sendCommand(1);
	}

	/**
	 * Reads a 3-byte big-endian total length on the first call. Then each record has length byte
	 * L, L-5 barcode bytes two bytes in, and the next record L+1 bytes later. E.g. L=9 gives 4
	 * bytes and advances 10. receivedLength also counts the header, and true is returned once it
	 * reaches expectedLength.
	 */
	boolean processGetScans()
	{
		ScannerHandler.log.info("KDC200Scanner.processGetScans\n");
		
		boolean stop = false;
		
		byte[] data = inputBuffer.toByteArray();
		
		stopPolling();
		
		int offset = 0;

		int decLength = 0;

		// the first three bytes carry the total length
		if(expectedLength == 0) {
			if(inputBuffer.size() >= 3) {
				expectedLength = ((data[0] & 0xFF) << 16) + ((data[1] & 0xFF) << 8) + (data[2] & 0xFF);
				Log.d("scanners_lib","detected total length " + expectedLength);
				offset = 3;
			}
		}
								
		Log.d("scanners_lib","packet length "+data.length);

		// parse multiple scans  
		while (offset < data.length && expectedLength > 0) {
			decLength = data[offset] & 0xFF;

            Log.d("scanners_lib","barcode length "+decLength);
            // A record is taken only when all of its L+1 bytes are buffered; an L below 5 stops
            // parsing.
            if(decLength >= data.length - offset  || decLength < 5) // No more barcode data
                break;

			byte[] barcodeData = new byte[decLength - 5];
			System.arraycopy(data, offset + 2, barcodeData, 0, barcodeData.length);
			String barcode = new String(barcodeData);
			scanList.add(barcode);
	        Log.d("scanners_lib","barcode #" + scanList.size());
	        
	        offset += decLength + 1;
	    }

		// Unparsed bytes are written back so the next chunk resumes at the same record boundary.
		inputBuffer.reset();

		if(data.length - offset > 0) {
			inputBuffer.writeBytes(data, offset, data.length - offset);
		}
		
		receivedLength += offset;
        
        Log.d("scanners_lib","packet " + data.length);
        Log.d("scanners_lib","offset " + offset);
        Log.d("scanners_lib","rest " + inputBuffer.size());
        Log.d("scanners_lib","expecting " + expectedLength);
        Log.d("scanners_lib","received " + receivedLength);
		
		ScannerHandler.log.infof("packet: %d\n", data.length);
		ScannerHandler.log.infof("offset: %d\n", offset);
		ScannerHandler.log.infof("rest: %d\n", inputBuffer.size());
		ScannerHandler.log.infof("expecting: %d\n", expectedLength);
		ScannerHandler.log.infof("received: %d\n", receivedLength);
        
        if ( (receivedLength >= expectedLength) && (expectedLength > 0) ) {
        	Log.d("scanners_lib","all data received");
        	ScannerHandler.log.info("all data received\n");
            inputBuffer.reset();
            stop = true;
        }
        
        
		return stop;
	}
	
	/**
	 * The count is the first four reply bytes read big-endian, e.g. 00 00 01 02 gives 258.
	 */
	boolean processScanCount()
	{
		boolean res = processStandardResponse();
		if(res && responseBytes != null && responseBytes.length >= 4) {
			byte[] data = responseBytes;
	        scanCount = ((data[0] & 0xFF) << 24) + ((data[1] & 0xFF) << 16) + ((data[2] & 0xFF) << 8) + (data[3] & 0xFF);
	        ScannerHandler.log.infof("detected scans in memory: %d\n", scanCount);
		}
		
		return res;
	}

	boolean processStringResponse() 
	{
		boolean res = processStandardResponse();
		
		if(res) {
			lastBarcode = new String(responseBytes);			
			notifyListener(109, -1, lastBarcode);
		}
		
		return res;
	}
	
	/**
	 * Strips a leading '@', then a leading run of three zero bytes, before the base parser sees
	 * the buffer.
	 */
	@Override
	protected boolean parsePacket(GrowableBuffer buffer) {
		
		if(buffer.byteAt(0) == '@') {
			byte[] data = buffer.toByteArray().clone();
			buffer.reset();
			buffer.writeBytes(data, 1, data.length-1);
		}
		if(buffer.size() >= 3) {
			if ((buffer.byteAt(0) == 0) && (buffer.byteAt(1) == 0) && (buffer.byteAt(2) == 0)) {
				byte[] data = buffer.toByteArray().clone();
				buffer.reset();
				buffer.writeBytes(data, 3, data.length-3);
			}
		}
		
		return super.parsePacket(buffer);
	}		
	
	boolean processTextResponse()
	{
		boolean res = processStandardResponse();
		
		if(res) {
			byte[] buffer = responseBytes;
			if(buffer != null && buffer.length > 0) {
				responseString = new String(buffer);
				notifyListener(119, -1,  responseString);
				return res;
			}
		}
				
        responseString = "";
		
		return res;
	}

	/**
	 * Finds the first '@'. Bytes before it become responseBytes and bytes after it stay buffered.
	 * Without '@', the buffer is unchanged and polling continues.
	 */
	boolean processStandardResponse()
	{
		ScannerHandler.log.info("KDC200Scanner.processStandardResponse\n");
		
		String data = new String(inputBuffer.toByteArray());
		
		int idx = data.indexOf('@');
		boolean res = false;
		
		if(idx >= 0) {
			stopPolling();
			ScannerHandler.log.info("response is OK\n");
			// OK
			if(idx > 0) {
				responseBytes = new byte[idx];
				System.arraycopy(inputBuffer.toByteArray(), 0, responseBytes, 0, idx);
			} else {
				responseBytes = null;
			}

			inputBuffer.reset();
			String rest = new String(data.substring(idx + 1)); // rest after "@"
			byte[] restBytes = rest.getBytes();
			inputBuffer.writeBytes(restBytes, 0, restBytes.length);
			
			res = true;
		}
		else {
			// FAIL
			ScannerHandler.log.info("response is FAIL\n");
		}
		
		return res;
	}
	
	/**
	 * Each tick cancels this timer and resends lastCommand, and that send schedules a new timer.
	 */
	void startPolling(int delay, int period)
	{				
		stopPolling();
		
		pollTask = new TimerTask() {
	
			@Override
			public void run() {
				stopPolling();
				sendCommand(lastCommand);
			} 
		};

		pollTimer = new Timer();

		pollTimer.scheduleAtFixedRate(pollTask, delay, period);
	}
	
	void stopPolling()
	{
		if(pollTask != null)
			pollTask.cancel();
		
		if(pollTimer != null)
			pollTimer.cancel();
		
		pollTimer = null;
		pollTask = null;
	}
	
	/**
	 * Commands 1, 4, 5, 6 and 7 finish the mode when the queue empties, 2 finishes configuration,
	 * and 6 first notifies code 41. The base result is always returned.
	 */
	@Override
	protected boolean processCommandResponse(GrowableBuffer buffer)
	{
		boolean res = super.processCommandResponse(buffer);
		
		switch(lastCommand) {
		case 1:
		case 7:
			if(processStandardResponse()) {
		    	int next = getNextCommand();
		        if(next > -1)
		        	sendCommand(next);
		        else
		        	finishMode();
			}
			break;
		case 2:
			if(processStringResponse()) {
		    	int next = getNextCommand();
		        if(next > -1)
		        	sendCommand(next);
		    	else
		            finishConfig();
			}
			break;
		case 3:
			processStandardResponse();
			break;
		case 4:
			if(processTextResponse()) {
		    	int next = getNextCommand();
		        if(next > -1)
		        	sendCommand(next);
		        else
		        	finishMode();
			}
			break;
		case 5:
			if(processScanCount()) {
		    	int next = getNextCommand();
		        if(next > -1)
		        	sendCommand(next);
		        else
		        	finishMode();
			}
			break;
		case 6:
			if(processGetScans()) {
				notifyListener(41, -1, null);
		    	int next = getNextCommand();
		        if(next > -1)
		        	sendCommand(next);
		        else
		        	finishMode();
			}
			break;
		default:
			break;
		}
				
		return res;
	}
	
	/**
	 * Stops polling so the timer no longer resends commands.
	 */
	@Override
	public void releaseResource() {
		
		super.releaseResource();
		
		stopPolling();
	}
	 
	/**
	 * Every send restarts polling, with the first resend after 2000 ms.
	 */
	@Override
	protected void sendCommand(int command) {		
		super.sendCommand(command);
		
		byte cmd[] = commandTable[command];
		sendRawData(cmd);
					
		// send command, then start polling (give him time)
		startPolling(2000, 10000);
	}
}
