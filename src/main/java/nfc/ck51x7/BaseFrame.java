/*
 * Length, type byte and payload state shared by the short and long frame encoders.
 */
package nfc.ck51x7;

public abstract class BaseFrame {

	protected int length;

	protected byte type;

	protected byte[] data;

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * Stores a copy, so later changes to the caller's array do not alter the frame; null keeps the
	 * previous data.
	 */
	public void setData(byte[] data) {
		if (data != null) {
			this.data = data.clone();
		}
	}
}
