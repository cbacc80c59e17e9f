/*
 * Holds a 64-entry short buffer, a private four-int copy of the key and a long counter; the copy
 * constructor duplicates all three, so the copy and its source share no arrays.
 */
package com.garrobex.genuine.utils;

public class CipherState {
        short[] buffer = new short[64];
        int[] keyWords;
        long counter = 0L;
        /**
         * The argument needs at least four elements or an ArrayIndexOutOfBoundsException is
         * thrown; any elements past the fourth are ignored.
         */
        public CipherState(int[] keyWords) {
            this.keyWords = new int[4];
            this.keyWords[0] = keyWords[0];
            this.keyWords[1] = keyWords[1];
            this.keyWords[2] = keyWords[2];
            this.keyWords[3] = keyWords[3];
        }
        public CipherState(CipherState cipherState) {
            this(cipherState.keyWords);
            for(int i = 0; i < this.buffer.length; ++i) {
                this.buffer[i] = cipherState.buffer[i];
            }
            for(int i = 0; i < this.keyWords.length; ++i) {
                this.keyWords[i] = cipherState.keyWords[i];
            }
            this.counter = cipherState.counter;

        }
    }
