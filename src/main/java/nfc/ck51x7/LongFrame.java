/*
 * Encodes a frame as a two-byte big-endian length, a sub-code byte, a type byte, then the payload.
 */
package nfc.ck51x7;

class LongFrame extends BaseFrame {

	public byte subCode;

	public byte[] toBytes() {
		// The length counts the four header bytes plus the payload, so 3 payload bytes give 7 and
		// the header bytes 00 07.
		length = 4;

		if (data != null) {
			length = data.length + 4;
		}

		byte[] total = new byte[length];
		total[0] = (byte) (length >> 8 & 0xff);
		total[1] = (byte) (length & 0xff);
		total[2] = subCode;
		total[3] = type;

		if (length > 4) {
			System.arraycopy(data, 0, total, 4, data.length);
		}

		return total;
	}
}
