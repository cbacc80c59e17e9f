/*
 * Reuses the CFRu5103Scanner behaviour, except that construction sets setupMode to 107 and logs
 * the creation.
 */
package rfid.scanner;

public class CFRu5102Scanner extends CFRu5103Scanner {

	CFRu5102Scanner(String name, String address, ScannerConfig callback,
			int connectionType) {
		super(name, address, callback, connectionType);
		setupMode = 107;
		ScannerHandler.log.info("CFRu5102Scanner.constructor\n");
	}

}
