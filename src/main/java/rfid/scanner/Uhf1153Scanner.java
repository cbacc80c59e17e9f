/*
 * Behaves as the 1128 scanner except for the setup mode value written after the parent
 * constructor.
 */
package rfid.scanner;

public class Uhf1153Scanner extends Uhf1128Scanner {

	Uhf1153Scanner(String macAddy, String label, ScannerConfig cfg, int type) {
		super(macAddy, label, cfg, type);
		
		setupMode = 18;
		
		ScannerHandler.log.print("UHF1153 scanner object created\n");
	}

}
