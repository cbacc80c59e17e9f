/*
 * Runs a polling loop that takes parsed packets out of a ScannerHandler and passes each non-empty
 * one, with the scanner's address, to a PacketListener. The running flag works as a handshake. run
 * sets it false and loops while it stays false. cancel sets it true to ask the loop to end, then
 * sleeps until run sets it false again on exit.
 */
package com.garrobex.serialdevicemanager.bluetoothspp;

import app.device.config.AppLog;
import rfid.scanner.GrowableBuffer;
import rfid.scanner.ScannerHandler;

/**
 * Thread to parse data received from the device.
 */
public class PacketParseThread extends Thread {

    public interface PacketListener {
        void onPacket(GrowableBuffer buf, String address);
    }

    ScannerHandler scanner;
    public PacketListener listener;
    private volatile boolean running = true;

    public PacketParseThread(ScannerHandler scanner, PacketListener listener) {
        this.scanner = scanner;
        this.listener = listener;
        AppLog.LOG.log("create ParseThread\n");
    }

    public void cancel() {
        AppLog.LOG.log("ParseThread.cancel\n");
        // running is still true before run has started, so cancelling a thread that was never
        // started only logs.
        if (!running) {
            running = true;

            while (running) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Restores true so that a later cancel on this finished thread returns at once.
            running = true;
        }
        AppLog.LOG.log("parse thread stopped!\n");
    }

    public void forwardPacket(String pktTypeStr, GrowableBuffer bufT) {
        // Null or empty data is dropped. With a type string, the string's bytes are put in front
        // of the data and the result goes to scanner.read: type "AB" with 3 data bytes gives a
        // 5-byte buffer. Without a type string, the raw data goes to scanner.write.
        if (bufT != null && bufT.size() > 0) {
            if (pktTypeStr != null && pktTypeStr.length() > 0) {
                GrowableBuffer buf = new GrowableBuffer(0);
                byte[] buf2 = pktTypeStr.getBytes();
                buf.writeBytes(buf2, 0, buf2.length);
                buf.writeBytes(bufT.toByteArray(), 0, bufT.size());
                scanner.read(buf);
            } else {
                scanner.write(bufT);
            }
        }
    }

    @Override
    public void run() {
        AppLog.LOG.log("parse thread run\n");
        running = false;

        while (!running) {
            if (scanner.isReady()) {
                GrowableBuffer bufT = scanner.readBuffer();
                AppLog.LOG.logf("packet parsed from scanner %s [L=%d]\n", scanner.getAddress(), bufT.size());

                if (bufT.size() > 0) {
                    listener.onPacket(bufT, scanner.getAddress());
                }
            }

            try {
                // The 2 ms pause between readiness checks keeps the loop from spinning.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Tells the waiting cancel that the loop has ended.
        running = false;
    }
}
