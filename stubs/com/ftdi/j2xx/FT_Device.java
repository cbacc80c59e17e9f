package com.ftdi.j2xx;

/**
 * Stand-in for FTDI's D2XX library (com.ftdi.j2xx), which no registry serves: an opened FTDI
 * device, with only the members app.usbserial calls. D2xxManager never opens one, and none of
 * these does device work: the device reads as closed, with nothing queued.
 */
public class FT_Device {

    public boolean isOpen() {
        return false;
    }

    public void close() {
    }

    public void resetDevice() {
    }

    public void restartInTask() {
    }

    public void stopInTask() {
    }

    /** Bytes waiting to be read: none. */
    public int getQueueStatus() {
        return 0;
    }

    public int read(byte[] data, int length) {
        return 0;
    }

    public int write(byte[] data, int length) {
        return 0;
    }

    /** 1 purges the receive buffer, 2 the transmit buffer. */
    public void purge(byte flags) {
    }

    public void setBitMode(byte mask, byte mode) {
    }

    public void setBaudRate(int baudRate) {
    }

    public void setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
    }

    public void setFlowControl(short flowControl, byte xon, byte xoff) {
    }

    public void setLatencyTimer(byte milliseconds) {
    }
}
