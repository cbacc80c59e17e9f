package app.device.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import logging.Logger2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A DEX vending-audit download from a scripted peer that opens as DEX master. */
@RunWith(RobolectricTestRunner.class)
public class DexDownloadTest {

    static final String DEX = "DXS*9252131001*VA*V0/6*1";

    /** DLE SOH|STX body DLE ETX, then the CRC-16 (0xA001, low byte first) of body and ETX. */
    static byte[] frame(int start, byte[] body, boolean goodCrc) {
        int crc = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(16);
        out.write(start);
        for (byte b : body) {
            out.write(b);
            crc = step(crc, b & 255);
        }
        crc = step(crc, 3);
        out.write(16);
        out.write(3);
        out.write(crc & 255);
        out.write(goodCrc ? (crc >> 8) & 255 : ((crc >> 8) & 255) ^ 0x5A);
        return out.toByteArray();
    }

    static int step(int crc, int data) {
        for (int i = 0; i < 8; i++, data >>= 1) {
            boolean bit = ((crc ^ data) & 1) != 0;
            crc >>= 1;
            if (bit) crc ^= 0xA001;
        }
        return crc;
    }

    /** Answers what the handler sends, step by step, as a DEX master device does. */
    static class Peer implements DexDownloadHandler.CommandSender {
        DexDownloadHandler handler;
        boolean goodCrc = true;
        String dex = DEX;
        int phase;

        @Override
        public void sendCommand(String address, byte[] d) {
            byte[][] script = {
                    {5}, {48}, {49}, {5}, null, {4}, {48}, {49}};
            if (phase >= script.length) return;
            byte[] expect = script[phase];
            if (expect == null ? d.length < 2 : !Arrays.equals(expect, d)) return;
            byte[] reply;
            switch (phase++) {
                case 0: reply = new byte[] {5, 5}; break;                          // ENQ: the peer is master
                case 1: reply = frame(1, "9252131001R01L01".getBytes(), true); break; // identification
                case 2: reply = new byte[] {4}; break;
                case 3: reply = new byte[] {16, 48}; break;                        // our ENQ answered
                case 4: reply = new byte[] {16, 49}; break;                        // our frame acknowledged
                case 5: reply = new byte[] {5}; break;                             // data phase
                case 6: reply = frame(2, dex.getBytes(), goodCrc); break;
                default: reply = new byte[] {4}; break;
            }
            handler.onDataReceived(reply);
        }
    }

    @Test
    public void downloadFromAScriptedPeerEndsDownloadedAndABadCrcEndsInError() throws Exception {
        AppLog.LOG = new Logger2();
        Field single = DexDownloadHandler.class.getDeclaredField("instance");
        single.setAccessible(true);
        single.set(null, null);
        List<DownloadState> states = new ArrayList<>();
        List<byte[]> data = new ArrayList<>();
        Peer peer = new Peer();
        DexDownloadHandler handler = DexDownloadHandler.getInstance("00:11:22:33:44:66", null,
                (address, state, message, bytes) -> {
                    if (state == DownloadState.DOWNLOADED || state == DownloadState.ERROR) {
                        synchronized (states) {
                            states.add(state);
                            data.add(bytes);
                        }
                    }
                }, peer);
        peer.handler = handler;

        handler.startDownloadThread();
        awaitEnd(states, 1);
        assertEquals(DownloadState.DOWNLOADED, states.get(0));
        assertArrayEquals(DEX.getBytes(), data.get(0));

        peer.phase = 0;
        peer.goodCrc = false;
        handler.startDownloadThread();
        awaitEnd(states, 2);
        assertEquals(DownloadState.ERROR, states.get(1));
        assertTrue(peer.phase == 7);

        // this block's CRC is D3 00: the zero last byte is taken as the CRC's
        peer.phase = 0;
        peer.goodCrc = true;
        peer.dex = DEX + "0345";
        handler.startDownloadThread();
        awaitEnd(states, 3);
        assertEquals(DownloadState.DOWNLOADED, states.get(2));
        assertArrayEquals(peer.dex.getBytes(), data.get(2));
    }

    static void awaitEnd(List<DownloadState> states, int count) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            synchronized (states) {
                if (states.size() >= count) return;
            }
            Thread.sleep(50);
        }
    }
}
