package rfid.scanner;

import static rfid.scanner.ScannerHandler.log;

/**
 * Class implementing Scanfob PX20 support
 */
class Px20Scanner extends BleScanner {
	/**
	 * Constructor for Px20Scanner
	 *
	 * @param aName     Bluetooth connection name
	 * @param aAddress  Bluetooth connection address
	 * @param aCallback Reader callback
	 * @param aProtocol Communication protocol
	 */
	Px20Scanner(String aName, String aAddress, ScannerConfig aCallback, int aProtocol) {
		super(aName, aAddress, aCallback, aProtocol);
		// Overrides the BleScanner values 0x15 and 0x0D; startByte stays 2. actionByte 3 makes
		// startConfig queue command 6.
		this.setupMode = 0x29;
		this.actionByte = 3;

		log.print("ScanfobPX20 scanner object created\n");
	}
}
