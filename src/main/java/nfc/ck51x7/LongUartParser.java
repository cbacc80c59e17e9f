/*
 * Builds and reads long-form serial packets. create() wraps a LongFrame and appends an XOR
 * checksum. getUartFrame() cuts one complete packet off the front of a receive buffer, checks its
 * checksum and length, and fills a LongFrame from it. Bytes after the packet stay in the buffer,
 * so the caller can keep appending received bytes and calling getUartFrame until it returns null.
 */
package nfc.ck51x7;

import android.util.Log;
import app.rs4.BasicChip;
import app.rs4.ByteArrayBuilder;

class LongUartParser {
	public LongFrame frame;

	public LongUartParser() {
		this.frame = new LongFrame();
	}

	public LongUartParser(int cmd, int subCmd, byte[] data) {
		this.frame = new LongFrame();
		this.frame.type = (byte) cmd;
		this.frame.subCode = (byte) subCmd;
		this.frame.setData(data);
	}

	/**
	 * XORs every byte, so 00 05 01 20 AA gives 0x8E. An empty array gives 0, and a whole packet
	 * including its checksum XORs to 0.
	 */
	public static final byte checksum(byte[] value) {
		byte crc = 0;
		for (byte outdata : value) {
			crc = (byte) (crc ^ (outdata & 0xff));
		}
		return crc;
	}

	/**
	 * Joins two bytes big-endian as unsigned values, so 0x01, 0xF4 gives 500.
	 */
	public static int bytesToInt(byte bytOne, byte bytTwo) {
		return (bytOne & 0xff) << 8 | bytTwo & 0xff;
	}

	/**
	 * create(0x20, 0x01, {0xAA}) yields the six bytes 00 05 01 20 AA 8E, with cmd as the type and
	 * subCmd as the sub-code.
	 */
	public static final byte[] create(int cmd, int subCmd, byte[] data) {
		return new LongUartParser(cmd, subCmd, data).toBytes();
	}

	private static byte[] readUartPacket(ByteArrayBuilder queue) {
		BasicChip.logger.logf("createUARTPacket: %d\n", queue.size());
		Log.d("NF2", "createUARTPacket");
		byte[] maybeUartPacket = queue.toByteArray();
		// Fewer than five bytes counts as not enough for a packet yet, and the buffer is left
		// unchanged.
		if (maybeUartPacket.length < 5) {
			return null;
		}
		byte[] ret = null;
		int responseLengthShouldBe = bytesToInt(maybeUartPacket[0],
				maybeUartPacket[1]);
		// A declared length above 510 returns null without consuming anything, so those bytes stay
		// at the front of the buffer.
		if (responseLengthShouldBe > 510) {
			return null;
		}
		// A packet is the declared length plus one checksum byte; with fewer bytes buffered the
		// method returns null and waits for more.
		if (maybeUartPacket.length >= responseLengthShouldBe + 1) {
			BasicChip.logger.logf("UART packet received. Length =%d\n",
					maybeUartPacket.length);
			Log.d("NF2", "UART packet responseLengthShouldBe ="
					+ responseLengthShouldBe);
			byte[] rest = null;
			if (maybeUartPacket.length > responseLengthShouldBe + 1) {
				rest = new byte[maybeUartPacket.length
						- (responseLengthShouldBe + 1)];
				System.arraycopy(maybeUartPacket, responseLengthShouldBe + 1,
						rest, 0, maybeUartPacket.length
								- (responseLengthShouldBe + 1));
				BasicChip.logger.logf(
						"rest of UART packet for next iteration (%d)\n",
						rest.length);
				Log.d("NF2",
						"est of UART packet for next iteration =" + rest.length);
			}
			ret = new byte[responseLengthShouldBe + 1];
			System.arraycopy(maybeUartPacket, 0, ret, 0,
					responseLengthShouldBe + 1);
			// The buffer is emptied and refilled with only the trailing bytes, so the extracted
			// packet is consumed exactly once.
			queue.reset();
			if (rest != null) {
				queue.appendBytes(rest, 0, rest.length);
			}
		}
		return ret;
	}

	/**
	 * Returns null both while data is incomplete and when a complete packet fails parse(); in the
	 * second case the packet has already been removed from the buffer.
	 */
	public static LongUartParser getUartFrame(ByteArrayBuilder queue) {
		BasicChip.logger.log("UARTFrame.getUartFrame\n");
		Log.d("NF2", "getUartFrame");
		LongUartParser ret = null;
		byte[] maybeUartPacket = readUartPacket(queue);

		if (maybeUartPacket != null) {
			Log.d("NF2", "UART packet detected!");
			BasicChip.logger.log("UART packet detected!\n");
			LongUartParser uartFrame = new LongUartParser();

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
	 * Relies on parse() having checked that the array holds the declared length, so copying length
	 * minus 4 bytes from offset 4 stays in bounds.
	 */
	void processStandardResponse(byte[] data) {
		BasicChip.logger.log("processStandardUARTResponse\n");
		Log.d("NF2", "processStandardUARTResponse");
		this.frame.setLength(bytesToInt(data[0], data[1]));
		this.frame.subCode = data[2];
		this.frame.type = (byte) (data[3] & 0xff);

		if (this.frame.getLength() > 4) {
			BasicChip.logger.logf("instructions detected, length = %d\n",
					this.frame.getLength() - 4);
			Log.d("NF2",
					"instructions detected, length = "
							+ (this.frame.getLength() - 4));
			this.frame.data = new byte[this.frame.getLength() - 4];
			System.arraycopy(data, 4, this.frame.data, 0,
					this.frame.getLength() - 4);
			BasicChip.logger.logBytes(this.frame.data);
		}

		BasicChip.logger.log("processStandardUARTResponse - OK\n");
		Log.d("NF2", "processStandardUARTResponse - OK");
	}

	public boolean parse(byte[] data) {
		byte[] Checksum = new byte[data.length - 1];
		System.arraycopy(data, 0, Checksum, 0, data.length - 1);
		int calcChecksum = checksum(Checksum) & 0xff;

		Log.d("NF2", "parseUartPacket");
		BasicChip.logger.log("parseUartPacket\n");
		int receivedChecksum = data[data.length - 1] & 0xff;
		BasicChip.logger.logf("calcChecksum: %02X\n", calcChecksum);

		if (calcChecksum != receivedChecksum) {
			BasicChip.logger
					.log("calcChecksum and received CHEck is wrong, stop processing packet\n");
			Log.d("NF2",
					"calcChecksum and received CHEck is wrong, stop processing packet!");
			return false;
		}

		// A lone zero byte passes the XOR test because an empty array checksums to 0, so it is
		// rejected here.
		if (data.length == 1 && receivedChecksum == 0) {
			BasicChip.logger.log("received CHEck is 00 stop!\n");
			Log.d("NF2", " received CHEck is 00 stop!");
			return false;
		}

		if (data.length < 4
				|| bytesToInt(data[0], data[1]) + 1 > data.length) {
			BasicChip.logger.log("UART packet length invalid, stop processing packet\n");
			Log.d("NF2", "UART packet length invalid, stop processing packet!");
			return false;
		}

		processStandardResponse(data);

		return true;
	}
}
