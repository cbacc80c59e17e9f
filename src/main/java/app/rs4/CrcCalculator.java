/*
 * Bit-by-bit CRC engine without lookup tables. CrcParams holds width, polynomial, initial value,
 * reflection flags and final XOR. computeCrc runs the data MSB-first through a shift register held
 * in a long, reflecting input bytes and the final register when the flags ask for it. Each _COPY
 * field refers to the same object as the preset assigned to it.
 */
package app.rs4;

public abstract class CrcCalculator {
    public static class CrcParams
    {

        public static final CrcParams CRC16_CCITT_FALSE = new CrcParams(16, 0x1021, 0xFFFF, false, false, 0x0000);


        public static final CrcParams CRC16_ARC = new CrcParams(16, 0x8005, 0x0000, true, true, 0x0000);


        public static final CrcParams CRC16_XMODEM = new CrcParams(16, 0x1021, 0x0000, false, false, 0x0000);


        public static final CrcParams CRC16_KERMIT = new CrcParams(16, 0x1021, 0x0000, true, true, 0x0000);


        public static final CrcParams CRC32 = new CrcParams(32, 0x04C11DB7, 0xFFFFFFFFL, true, true, 0xFFFFFFFFL);


        public static final CrcParams CRC32_COPY = CRC32;


        public static final CrcParams CRC32C = new CrcParams(32, 0x1EDC6F41, 0xFFFFFFFFL, true, true, 0xFFFFFFFFL);


        public static final CrcParams CRC32C_COPY = CRC32C;


        public static final CrcParams CRC32_POLY3 = new CrcParams(32, 0x741B8CD7, 0xFFFFFFFFL, true, true, 0xFFFFFFFFL);


        public static final CrcParams CRC64_A = new CrcParams(64, 0x1B, 0xFFFFFFFFFFFFFFFFL, true, true, 0xFFFFFFFFFFFFFFFFL);


        public static final CrcParams CRC64_B = new CrcParams(64, 0x42F0E1EBA9EA3693L, 0xFFFFFFFFFFFFFFFFL, true, true, 0xFFFFFFFFFFFFFFFFL);


        public static final CrcParams CRC16_X25 = new CrcParams(16, 0x1021, 0xFFFF, true, true, 0xFFFF);


        public static final CrcParams CRC16_CUSTOM_A = new CrcParams(16, 0x1021, 0x6363, true, true, 0xFFFF);

        public static final CrcParams CRC16_CUSTOM_B = new CrcParams(16, 0x1021, 0xc6c6, true, true, 0x0000);


        private int width;


        private long poly;


        private boolean reflectIn;


        private boolean reflectOut;


        private long init;


        private long xorOut;


        /**
         * The polynomial is given in normal, unreflected form, because computeCrc always shifts
         * left.
         */
        public CrcParams(int width, long poly, long init, boolean reflectIn, boolean reflectOut, long xorOut)
        {
            this.width = width;
            this.poly = poly;
            this.reflectIn = reflectIn;
            this.reflectOut = reflectOut;
            this.init = init;
            this.xorOut = xorOut;
        }
    }
    /**
     * Mirrors the lowest width bits, so 0x01 with width 8 becomes 0x80. Bits above width keep
     * their value; computeCrc masks them off at the end.
     */
    private static long reverseBits(long crc, int width)
    {
        long reflection = crc;

        for (int i = 0; i < width; ++i)
        {
            long mask = 1L << (width - i - 1);

            if (((1L << i) & crc) != 0)
            {
                reflection |= mask;
            }
            else
            {
                reflection &= ~mask;
            }
        }

        return reflection;
    }

    public static long computeCrc(CrcParams parameters, byte[] data)
    {
        long crc = parameters.init;

        short width = 8;

        // For width 64 the high bit is 1L<<63, and shifting it once more gives 0. The mask then
        // becomes 0 - 1, which has all 64 bits set.
        long crc_high_bit = 1L << (parameters.width - 1);

        long crc_mask = (crc_high_bit << 1) - 1L;

        for (int byteIndex = 0; byteIndex < data.length; byteIndex++)
        {
            long c = 0xFFL & ((long)data[byteIndex]);

            if (parameters.reflectIn)
            {
                c = reverseBits(c, width);
            }

            // Each byte is lined up with the top of the register before eight shift steps.
            // Shifting left lets bits grow above width, but they never flow back into the low
            // bits, so the final mask is enough.
            crc ^= c << (parameters.width - width);

            for (int i = 0; i < width; i++)
            {
                if ((crc & crc_high_bit) != 0)
                {
                    crc = (crc << 1) ^ parameters.poly;
                }
                else
                {
                    crc = crc << 1;
                }
            }
        }

        if (parameters.reflectOut)
        {
            crc = reverseBits(crc, parameters.width);
        }

        // With empty data the result is the initial value, reflected when reflectOut is set, then
        // XORed with xorOut and masked.
        return (crc ^ parameters.xorOut) & crc_mask;
    }
}
