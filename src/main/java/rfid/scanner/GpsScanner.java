/*
 * Handles GPS text lines. The constructor frames packets from '$' to a line feed. parsePacket lets
 * the base parser cut one line, puts the '$' back, and passes the line to GpsParser, which sends a
 * parsed location as event 168. Setup finishes at once because startConfig calls finishConfig
 * right after the base call.
 */
package rfid.scanner;

import ndef.GpsParser;

public class GpsScanner extends ScannerBase
{
	/**
	 * setupMode 30 is nonzero, so the base startConfig enters state 3. These framing bytes replace
	 * the base defaults 0x00 and 0x0D.
	 */
	GpsScanner(String name, String address, ScannerConfig parent, int attachData)
	{
		super(name, address, parent,  attachData);
		setupMode = 30;
		startByte = '$';
		actionByte = 0x0A;
	}

	@Override
	public void startConfig()
	{
		ScannerHandler.log.log("BlueSnapGPSScanner.startConfig\n");
		super.startConfig();
		// super.startConfig has just set state 3, so finishConfig marks the scanner configured,
		// sends event 156 the first time, and returns state to 0.
		finishConfig();

	}

	/**
	 * result is only ever assigned false, so this returns false even when a location was sent; the
	 * location reaches the app only through sendMessage.
	 */
	boolean parseGpsResult(String line)
	{
		boolean result = false;
		
		int length = line.length();

		if (length > 0)
		{
			// When unlicensed, the log shows a fixed notice instead of the received line.
			if (!licensed)
			{
				ScannerHandler.log.logFormat("BlueSnapGPSScanner.parseResultGPS. L=%d:\n%s\n", length, "Unlicensed SDM.");
			}
			else
			{
				ScannerHandler.log.logFormat("BlueSnapGPSScanner.parseResultGPS. L=%d:\n%s\n", length, line);
				ScannerHandler.log.dumpBytes(null);
			}
			
			GpsParser parser = new GpsParser();
			
			if (parser.parse(line) != null)
			{
				String gpsLocation = parser.location.toString();
				if (!licensed)
				{
					ScannerHandler.log.logFormat("BlueSnapGPSScanner.parseResultGPS. Result [Quality: %d]:\n%s\n", parser.location.quality, "Unlicensed SDM.");
				}
				else
				{
					ScannerHandler.log.logFormat("BlueSnapGPSScanner.parseResultGPS. Result [Quality: %d]:\n%s\n", parser.location.quality, gpsLocation);
				}
				
				sendMessage( 168, 0, parser.location);
			}
			else
			{
				ScannerHandler.log.log("BlueSnapGPSScanner.parseResultGPS. unknown format\n");
			}
			
			// Both buffers are cleared whether or not parsing succeeds, which also drops any bytes
			// parseDefaultPacket kept in inputBuffer after the line feed.
			outputBuffer.reset();
			inputBuffer.reset();

		}
		else
		{
			ScannerHandler.log.logFormat("BlueSnapGPSScanner.parseResultGPS. L=%d  return\n", length);
			outputBuffer.reset();
			inputBuffer.reset();
		}
		
		return( result );
	}
	
	@Override
	protected boolean parsePacket(GrowableBuffer buffer)
	{
		ScannerHandler.log.log("BlueSnapGPSScanner.parsePacket\n");

		boolean result = false;

		if (buffer != null)
		{
			// dup is copied before parseDefaultPacket, which can replace inputBuffer; only its
			// size is used, and it must be more than one byte.
			GrowableBuffer dup = new GrowableBuffer(buffer.size());		
			dup.writeBytes(buffer.toByteArray(), 0, buffer.size());

			if (super.parseDefaultPacket(buffer) && (dup.size() > 1))
			{
				// recover excluded starting byte($)
				String line = "$" + lastPacket;
				// For input "$ABC\r\n" the base yields "ABC", with the trailing CR removed, so
				// "$ABC" is parsed.
				result = parseGpsResult( line);
			}
		}
		return( result );
	}
}
