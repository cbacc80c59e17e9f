package rfid.scanner;

import static rfid.scanner.ScannerHandler.log;

/**
 * Class implementing base BLE-connected Scanfob devices support
 */
public class BleScanner extends ScanfobScanner {

	/**
	 * Base constructor for BLE-connected devices
	 *
	 * @param aName     Bluetooth connection name
	 * @param aAddress  Bluetooth connection address
	 * @param aCallback Reader callback
	 * @param aProtocol Communication protocol
	 */
	BleScanner(String aName, String aAddress, ScannerConfig aCallback, int aProtocol) {
		// Subclasses such as Px20Scanner overwrite setupMode and actionByte after this constructor
		// runs.
		super(aName, aAddress, aCallback, aProtocol);
		setupMode = 0x15;
		startByte = 2;
		actionByte = 0x0D;

		log.print("ScanfobBLEScanner scanner object created\n");
	}

	@Override
	public void startConfig() {
		log.print("ScanfobBLEScanner.startConfig\n");
		configured = false;
		state = 3;
		// Cleared first so commands left over from an earlier session do not run during
		// configuration.
		commands.clear();

		stopGetBattLvlTimer();

		queueCommand(1);

		queueCommand(settings.autoFlag ? 7 : 8);
		queueCommand(11);

		// Px20Scanner sets actionByte to 3, so it queues command 6; other BLE devices queue 5.
		if(actionByte == 0x03)
			queueCommand(6);
		else
			queueCommand(5);

		sendCommand(3);
	}
}
