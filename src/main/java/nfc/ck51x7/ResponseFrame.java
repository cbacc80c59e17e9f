/*
 * Subclass of IdQueue that only forwards its provider and id to the parent constructor.
 */
package nfc.ck51x7;

import app.rs4.BlockProvider;
import app.rs4.IdQueue;

public class ResponseFrame extends IdQueue {

	public ResponseFrame(BlockProvider provider, int id) {
		super(provider, id);
	}
}
