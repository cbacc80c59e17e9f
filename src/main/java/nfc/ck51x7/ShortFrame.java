/*
 * Encodes a frame as one length byte, a type byte, then the payload.
 */
package nfc.ck51x7;

class ShortFrame extends BaseFrame {

	public byte[] toBytes() {
		// The length counts both header bytes, so one payload byte gives 3.
		int length = 2;

		if (data != null) {
			length = data.length + 2;
		}

		this.length = length;
		byte[] total = new byte[length];
		total[0] = (byte) (length & 0xff);
		total[1] = type;

		if (length > 2) {
			System.arraycopy(data, 0, total, 2, data.length);
		}

		return total;
	}
}
