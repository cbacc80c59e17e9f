/*
 * Parses one reader frame out of a received buffer and decodes any card number it carries. The
 * constructor drops bytes before the first 0x53 and checks the minimum size. It then reads the
 * format code, the little-endian length, the sequence and the command, and copies the payload. If
 * the checksum in the last byte matches, it calls dispatchCommand. A raw data payload goes through
 * processRawData, which reads the reader number, format code and bit count, and parseResult turns
 * the card bits into an int. Callers read isValid and getResult after construction.
 */
package rfid.scanner;

public class Oem200Frame {

    final byte startByte = 0x53; // SOM (Start Byte)
    final int ackCommand = 64;
    final int rawDataCommand = 80;

    boolean valid = false;
    byte formatCode;
    int frameLength;
    byte sequence;
    int command;
    /**
     * Holds only the bytes between the six-byte header and the checksum; filled by the constructor
     * and read by processRawData.
     */
    GrowableBuffer dataBuffer = new GrowableBuffer(0);
    /**
     * Card number from parseResult; stays 0 when the frame is rejected, is not raw data, or has an
     * unsupported bit count.
     */
    int result;

    /**
     * Returns the first index at or after start holding b, or -1; the constructor uses it so any
     * bytes before the first 0x53 are discarded.
     */
    private static int indexOfByte(byte b, byte[] arr, int start)
    {
        for (int i = start; i<arr.length; i++)
        {
            if (arr[i] == b)
            {
                return i;
            }
        }
        return -1;
    }

    public Oem200Frame(GrowableBuffer buf)
    {
        GrowableBuffer frame = new GrowableBuffer(0);
        int start = indexOfByte(startByte, buf.toByteArray(), 0);

        if (start >= 0)
        {
            // record frame data starting from SOM
            frame.writeBytes(buf.toByteArray(), start, buf.size() - start);
        }

        this.result = 0;
        this.valid = false;

        // The loop body runs once; each break abandons parsing and leaves valid false and result
        // 0.
        do
        {
            // Seven bytes is the minimum: SOM, format, two length bytes, sequence and command,
            // plus the checksum. A buffer with no SOM leaves frame empty and also stops here.
            if (frame.size() > 6) // this is minimum size of frame (with empty data)
            {
                // frame is big enough, proceed
            }
            else
            {
                ScannerHandler.log.print("OEM200Frame.Frame is small - ignore\n");
                break;
            }

            if (frame.byteAt(0) == startByte)
            {
                // SOM ok
            }
            else
            {
                ScannerHandler.log.print("OEM200Frame.SOM not found\n");
                break;
            }

            this.formatCode = (byte) frame.byteAt(1);
            // The length is little-endian in bytes 2 and 3, and the 0xff00 mask clears the sign
            // extension of the high byte; e.g. 0x0C 0x00 gives 12, and 0x00 0x01 gives 256.
            this.frameLength = (frame.byteAt(2) & 0xff) | ((byte) frame.byteAt(3) << 8 & 0xff00);
            this.sequence = (byte) frame.byteAt(4);

            ScannerHandler.log.printf("OEM200Frame.frame has length: %d\n", this.frameLength);
            ScannerHandler.log.printf("OEM200Frame.packet has length: %d\n", frame.size());

            // frameLength counts the whole frame, including SOM and checksum; extra bytes after it
            // are ignored, but a shorter buffer is rejected.
            if (this.frameLength > 6 && this.frameLength <= frame.size())
            {
                // received buffer is correct size
            }
            else
            {
                ScannerHandler.log.printf("OEM200Frame.Received frame has length %d but expected %d\n", frame.size(), this.frameLength);
                break;
            }

            // data normal
            this.command = frame.byteAt(5) & 0xff;

            // The payload runs from offset 6 up to the checksum, so it is frameLength - 7 bytes
            // (e.g. 12 gives 5); it is copied only when frameLength exceeds 8.
            if (this.frameLength > 8)
            {
                this.dataBuffer.writeBytes(frame.toByteArray(), 6, this.frameLength - 7);
            }

            ScannerHandler.log.printf("OEM200Frame.Received frame for command %02X\n", this.command);

            ScannerHandler.log.printf("OEM200Frame.Frame length %d\n", this.frameLength);

            // The checksum byte is the last byte inside frameLength and covers every byte before
            // it, SOM included.
            if (this.checksum(frame.toByteArray(), this.frameLength - 1) == frame.byteAt(this.frameLength - 1)) // is checksum correct?
            {
                this.valid = true;
            }
            else
            {
                this.valid = false;
            }

            ScannerHandler.log.printf("OEM200Frame.Frame is correct: %B\n", this.valid);

            if (this.valid)
            {
                // Dispatch runs only after the checksum matches, so result is set only from frames
                // that pass it.
                this.dispatchCommand();
            }
            else
            {
                ScannerHandler.log.print("OEM200Frame.Frame is incorrect - ignore\n");
                break;
            }

        } while (false);

    }

    /**
     * Returns the byte that makes the covered bytes sum to zero modulo 256; e.g. a sum of 0x2E
     * gives 0xD2, which the byte cast returns as -46.
     */
    int checksum(byte[] bytes, int length)
    {
        short add = sum(bytes, length);
        return (byte) (0x100 - add);
    }

    /**
     * Adds signed bytes into a short and keeps the low 8 bits; overflow of the short does not
     * change those bits, so the result is the sum modulo 256.
     */
    byte sum(byte[] bytes, int length)
    {
        short add = 0;

        for (int i = 0; i < length; i++)
        {
            add += bytes[i];
        }

        return (byte) add;
    }

    public int getResult() {
        return this.result;
    }

    public boolean isValid()
    {
        return this.valid;
    }

    void processAck()
    {
        ScannerHandler.log.print("OEM200Frame.processACK\n");
    }

    /**
     * Commands other than 0x40 and 0x50 still count as valid frames but change nothing.
     */
    void dispatchCommand()
    {
        switch (this.command)
        {
            case 0x40: // ACK packet
                processAck();
                break;

            case 0x50: // raw data packet
                processRawData();
                break;
        }
    }

    /**
     * Returns 0 when the bit count is not 26, 36 or 40, or when the buffer is too short; callers
     * cannot tell this from a decoded 0.
     */
    int parseResult(int bits, GrowableBuffer buf)
    {
        int result = 0;

        ScannerHandler.log.print("OEM200Frame.processPACS\n");

        switch (bits)
        {
            case 26:
                long longResult;
                if (buf.size() < 4)
                {
                    break;
                }
                // Packs four bytes big-endian, drops the low 7 bits and keeps 16; e.g. 00 00 80 00
                // is 0x8000, which shifts to 0x100 = 256. The mask also removes sign bits when
                // byte 0 is 0x80 or above.
                longResult = ((((buf.byteAt(0) & 0xff) << 24) | ((buf.byteAt(1) & 0xff ) << 16) | ((buf.byteAt(2) & 0xff) << 8) | (buf.byteAt(3) & 0xff)) >> 7) & 0xffff;
                result = (int) longResult;
                break;

            case 36: // PACS has input field 36 bits
                if (buf.size() < 5)
                {
                    break;
                }
                // The top two bytes are shifted as longs so they survive; 13 bits are dropped and
                // 20 kept, e.g. 00 00 20 00 00 is 0x200000, which shifts to 0x100 = 256.
                longResult = (((long) (buf.byteAt(0) & 0xff) << 32) | ((long) (buf.byteAt(1) & 0xff ) << 24) | ((buf.byteAt(2) & 0xff) << 16) | ((buf.byteAt(3) & 0xff) << 8) | (buf.byteAt(4) & 0xff)) >> 13;
                result = (int) (longResult & 0xfffff);
                break;

            case 40: // EM4100 has input field 40 bits
                if (buf.size() < 5)
                {
                    break;
                }
                // Reads the whole buffer as an unsigned big-endian number, and longValue keeps its
                // low 64 bits; then one bit is dropped and 24 kept, e.g. 00 00 00 02 00 gives
                // 0x200, then 256.
                longResult = new java.math.BigInteger(1, buf.toByteArray()).longValue();
                result = (int) (((longResult) >> 1) & 0xffffff);
                break;

            default: // how to process other bit types?
                break;
        }

        return result;
    }

    void processRawData()
    {
        ScannerHandler.log.print("OEM200Frame.processRawData\n");

        // The first four payload bytes are needed: reader number, format code and two bit-count
        // bytes.
        if (this.dataBuffer.size() < 4)
        {
            ScannerHandler.log.print("OEM200Frame.Raw data is small - ignore\n");
            return;
        }

        int readerNumber = this.dataBuffer.byteAt(0);
        int formatCode = this.dataBuffer.byteAt(1);
        // Because + binds tighter than &, this is byteAt(2) & ((byteAt(3) << 8) + 255); with a
        // zero high byte it gives the low byte, e.g. 0x1A gives 26.
        int bits = this.dataBuffer.byteAt(2) &(this.dataBuffer.byteAt(3) << 8) + 255; // 2 bytes but limited by 255 bits
        // The reader number is logged one-based.
        ScannerHandler.log.printf("reader number: %d\n", readerNumber + 1);
        ScannerHandler.log.printf("format code: %d\n", formatCode);
        ScannerHandler.log.printf("Databits has length: %d\n", bits);

        GrowableBuffer buf = new GrowableBuffer(0);
        // The card bits start at payload offset 4, and their decoded value becomes the frame's
        // result.
        buf.writeBytes(this.dataBuffer.toByteArray(), 4, this.dataBuffer.size() - 4); // skip reader number, format code and bit count
        ScannerHandler.log.print("Databits: ");
        ScannerHandler.log.printHex(buf.toByteArray());
        this.result = parseResult(bits, buf);
    }

}
