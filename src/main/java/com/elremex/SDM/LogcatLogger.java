/*
 * Log sink that decodes each byte chunk as UTF-8 and writes it to Logcat at debug level under a
 * fixed tag.
 */
package com.elremex.SDM;

import android.util.Log;

import java.nio.charset.StandardCharsets;

import logging.LogListener;

public class LogcatLogger implements LogListener {
    @Override
    public void write(byte[] data) {
        String message = new String(data, StandardCharsets.UTF_8);
        Log.d("SDM LOG", message);
    }
}
