/*
 * Abstract base for command sets that exposes four two-byte frame prefix constants and builds its
 * BasicTag parent with a null argument.
 */
package nfc.ck51x7;

import app.rs4.BasicTag;

public abstract class CommandSet extends BasicTag {

	// frame
	public static final byte[] FRAME_PREFIX_A = { 0x04, 0x00 };
	public static final byte[] FRAME_PREFIX_B = { 0x02, 0x00 };
	public static final byte[] FRAME_PREFIX_C = { 0x44, 0x00 };
	public static final byte[] FRAME_PREFIX_D = { 0x44, 0x03 };

	protected CommandSet() {
		super(null);
	}

}
