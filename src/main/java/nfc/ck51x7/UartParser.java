/*
 * Builds and reads short-form serial packets whose first byte gives the packet length. toBytes()
 * appends an XOR checksum to a ShortFrame, and getUartFrame() takes one complete packet from the
 * front of a receive buffer, verifies it and fills a ShortFrame. Leftover bytes go back into the
 * buffer, so repeated calls drain packets one at a time.
 */
package nfc.ck51x7;

import android.util.Log;
import app.rs4.BasicChip;
import app.rs4.ByteArrayBuilder;

class UartParser {
	public ShortFrame frame;

	public UartParser() {
		this.frame = new ShortFrame();
	}

	/**
	 * XOR of all bytes; for 03 10 01 this is 0x12, so that packet is sent as 03 10 01 12.
	 */
	public static final byte checksum(byte[] value) {
		byte crc = 0;
		for (byte outdata : value) {
			crc = (byte) (crc ^ (outdata & 0xff));
		}
		return crc;
	}

	private static byte[] readUartPacket(ByteArrayBuilder queue) {
		BasicChip.logger.logf("createUARTPacket: %d\n", queue.size());
		Log.d("NF2", "createUARTPacket");
		byte[] maybeUartPacket = queue.toByteArray();
		// With fewer than three bytes nothing is read and the buffer is kept.
		if (maybeUartPacket.length < 3) {
			return null;
		}
		byte[] ret = null;
		int responseLengthShouldBe = maybeUartPacket[0] & 0xff;
		// Length bytes above 252 skip extraction and return null, leaving the buffer as it was; a
		// zero length returns null the same way.
		if (responseLengthShouldBe <= 252) {
			if (responseLengthShouldBe == 0) {
				return null;
			}
			// Needs the declared length plus the checksum byte, so a first byte of 3 requires 4
			// buffered bytes.
			if (maybeUartPacket.length >= responseLengthShouldBe + 1) {
				BasicChip.logger.logf("UART packet received. Length =%d\n", maybeUartPacket.length);
				Log.d("NF2", "UART packet responseLengthShouldBe =" + responseLengthShouldBe);
				byte[] rest = null;
				if (maybeUartPacket.length > responseLengthShouldBe + 1) {
					rest = new byte[maybeUartPacket.length - (responseLengthShouldBe + 1)];
					System.arraycopy(maybeUartPacket, responseLengthShouldBe + 1, rest, 0, maybeUartPacket.length - (responseLengthShouldBe + 1));
					BasicChip.logger.logf("rest of UART packet for next iteration (%d)\n", rest.length);
					Log.d("NF2", "est of UART packet for next iteration =" + rest.length);
				}
				ret = new byte[responseLengthShouldBe + 1];
				System.arraycopy(maybeUartPacket, 0, ret, 0, responseLengthShouldBe + 1);
				BasicChip.logger.logBytes(ret);
				// The reset followed by the re-append keeps only the bytes after this packet for
				// the next call.
				queue.reset();
				if (rest != null) {
					queue.appendBytes(rest, 0, rest.length);
				}
			}
		}
		return ret;
	}

	public static UartParser getUartFrame(ByteArrayBuilder queue) {
		BasicChip.logger.log("UARTFrame.getUartFrame\n");
		Log.d("NF2", "getUartFrame");
		UartParser ret = null;
		byte[] maybeUartPacket = readUartPacket(queue);

		if (maybeUartPacket != null) {
			Log.d("NF2", "UART packet detected!");
			BasicChip.logger.log("UART packet detected!\n");
			UartParser uartFrame = new UartParser();

			if (uartFrame.parse(maybeUartPacket)) {
				Log.d("NF2", "UART packet detected!");
				BasicChip.logger.log("UART packet OK!\n");
				ret = uartFrame;
			}
		}
		return ret;
	}

	public byte[] toBytes() {
		if (frame == null)
			return null;
		byte[] frameBytes = frame.toBytes();
		byte[] cmdBytes = new byte[frameBytes.length + 1];
		System.arraycopy(frameBytes, 0, cmdBytes, 0, frameBytes.length);
		cmdBytes[frameBytes.length] = checksum(frameBytes);

		return cmdBytes;
	}

	/**
	 * Length and type come from the first two bytes; the payload copy stays in range because
	 * parse() has already checked that the declared length fits.
	 */
	void processStandardResponse(byte[] data) {
		BasicChip.logger.log("processStandardUARTResponse\n");
		Log.d("NF2", "processStandardUARTResponse");
		this.frame.setLength(data[0] & 0xff);
		this.frame.type = (byte) (data[1] & 0xff);

		if (this.frame.getLength() > 2) {
			BasicChip.logger.logf("instructions detected, length = %d\n", this.frame.getLength() - 2);
			Log.d("NF2", "instructions detected, length = " + (this.frame.getLength() - 2));
			this.frame.data = new byte[this.frame.getLength() - 2];
			System.arraycopy(data, 2, this.frame.data, 0, this.frame.getLength() - 2);
			BasicChip.logger.logBytes(this.frame.data);
		}

		BasicChip.logger.log("processStandardUARTResponse - OK\n");
		Log.d("NF2", "processStandardUARTResponse - OK");
	}

	public boolean parse(byte[] data) {
		byte[] checksumTail = new byte[data.length - 1];
		System.arraycopy(data, 0, checksumTail, 0, data.length - 1);
		int calcChecksum = checksum(checksumTail) & 0xff;

		Log.d("NF2", "parseUartPacket");
		BasicChip.logger.log("parseUartPacket\n");
		int receivedChecksum = data[data.length - 1] & 0xff;
		BasicChip.logger.logf("calcChecksum: %02X\n", calcChecksum);

		if (calcChecksum != receivedChecksum) {
			BasicChip.logger.log("calcChecksum and received CHEck is wrong, stop processing packet\n");
			Log.d("NF2", "calcChecksum and received CHEck is wrong, stop processing packet!");
			return false;
		}

		// With a single byte the checksum is computed over an empty array, which is 0, so a lone
		// zero byte would otherwise pass.
		if (data.length == 1 && receivedChecksum == 0) {
			BasicChip.logger.log("received CHEck is 00 stop!\n");
			Log.d("NF2", " received CHEck is 00 stop!");
			return false;
		}

		// Rejects packets shorter than their length byte declares: 05 10 15 passes the checksum
		// but has length 5 with only three bytes.
		if (data.length < 2 || (data[0] & 0xff) + 1 > data.length) {
			BasicChip.logger.log("UART packet length invalid, stop processing packet\n");
			Log.d("NF2", "UART packet length invalid, stop processing packet!");
			return false;
		}

		processStandardResponse(data);

		return true;
	}
}
