package com.garrobex.genuine.utils;

/**
 * MD5 (RFC 1321) over bytes held in shorts (0..255), starting from the four state words the caller
 * gives instead of the standard ones. The digest is 16 values 0..255.
 */
public class MD5 {
    private static final int[] SHIFTS = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
    private static final int[] SINES = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            SINES[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    private CipherState state;

    public MD5(int[] keyWords) {
        reset(keyWords);
    }

    public void reset(int[] keyWords) {
        state = new CipherState(keyWords);
    }

    public void update(short[] data, int length) {
        update(state, data, length);
    }

    /** The digest of what was given so far; the state itself goes on unchanged. */
    public short[] digest() {
        CipherState last = new CipherState(state);
        long bits = last.counter * 8;
        short[] padding = new short[(int) ((119 - last.counter % 64) % 64) + 1];
        padding[0] = 0x80;
        update(last, padding, padding.length);
        short[] length = new short[8];
        for (int i = 0; i < 8; i++) length[i] = (short) ((bits >>> (8 * i)) & 0xFF);
        update(last, length, 8);

        short[] digest = new short[16];
        for (int i = 0; i < 16; i++) digest[i] = (short) ((last.keyWords[i / 4] >>> (8 * (i % 4))) & 0xFF);
        return digest;
    }

    private static void update(CipherState s, short[] data, int length) {
        for (int i = 0; i < length; i++) {
            int index = (int) (s.counter % 64);
            s.buffer[index] = (short) (data[i] & 0xFF);
            s.counter++;
            if (index == 63) transform(s);
        }
    }

    private static void transform(CipherState s) {
        int[] x = new int[16];
        for (int i = 0; i < 16; i++) {
            x[i] = s.buffer[i * 4] | s.buffer[i * 4 + 1] << 8 | s.buffer[i * 4 + 2] << 16 | s.buffer[i * 4 + 3] << 24;
        }
        int a = s.keyWords[0], b = s.keyWords[1], c = s.keyWords[2], d = s.keyWords[3];
        for (int i = 0; i < 64; i++) {
            int f, g;
            if (i < 16) {
                f = (b & c) | (~b & d);
                g = i;
            } else if (i < 32) {
                f = (d & b) | (~d & c);
                g = (5 * i + 1) % 16;
            } else if (i < 48) {
                f = b ^ c ^ d;
                g = (3 * i + 5) % 16;
            } else {
                f = c ^ (b | ~d);
                g = (7 * i) % 16;
            }
            int next = d;
            d = c;
            c = b;
            b = b + Integer.rotateLeft(a + f + SINES[i] + x[g], SHIFTS[(i / 16) * 4 + i % 4]);
            a = next;
        }
        s.keyWords[0] += a;
        s.keyWords[1] += b;
        s.keyWords[2] += c;
        s.keyWords[3] += d;
    }
}
