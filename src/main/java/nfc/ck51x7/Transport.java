/*
 * Subclass of TagIso15693 that only passes its callback to the parent constructor.
 */
package nfc.ck51x7;

import app.rs4.TagCallback;
import app.rs4.TagIso15693;

public class Transport extends TagIso15693 {
	public Transport(TagCallback callback) {
		super(callback);
	}

}
