/*
 * Drives a soft reset of one SioDevice. It creates a temporary ScannerHandler for the device and
 * stops it at once. After a 3 second delay on the main looper it starts that scanner again and
 * asks InstanceHolder to reapply the scanner settings for the device's address. While the
 * temporary scanner exists, handleReceivedData feeds it the device's incoming data. The scanner's
 * requests come back through sendToDevice, which acts on the device's LeDevice through
 * BluetoothServiceAccessor. resetting stays true from startReset until completeReset runs.
 */
package com.garrobex.serialdevicemanager.bluetoothspp;

import app.device.config.AppLog;
import app.device.config.CallbacksSender;
import app.device.config.DeviceRegistry;
import app.device.config.InstanceHolder;
import app.device.config.SioDevice;
import app.ble.LeDevice;
import rfid.scanner.GrowableBuffer;
import rfid.scanner.ScannerConfig;
import rfid.scanner.ScannerHandler;
import rfid.scanner.ScannerPort;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;

class SoftResetter implements ScannerConfig {

    boolean resetting = false;
    SioDevice device;
    Context context;
    ScannerPort rebootScanner;

    SoftResetter(Context ctx){
        context = ctx;
    }

    boolean isResetting() {
        return resetting;
    }

    /**
     * The completion is first posted to the main looper so that the no-argument Handler in
     * scheduleCompletion binds to that looper. The reset then finishes about 3000 ms after that
     * post runs.
     */
    public void startReset(final SioDevice device2start){
        this.device = device2start;
        this.resetting = true;
        AppLog.LOG.log("EUB4softReset.makeReset. Create 'EUB4reboot' scanner\n");
        rebootScanner = new ScannerHandler(device.getAddress(), "EUB4reboot", device.getDisplayName(), this, 2, AppLog.LOG, context, device.getScannerCode());
        rebootScanner.stop();
        new Handler(Looper.getMainLooper()).post(() -> scheduleCompletion());
    }

    private void scheduleCompletion() {
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            completeReset();
        }, 3000);
    }

    private void completeReset() {
        // The scanner is started before the field is cleared. Once rebootScanner is null,
        // handleReceivedData ignores all further data.
        rebootScanner.start();
        rebootScanner = null;
        this.resetting = false;
        AppLog.LOG.log("EUB4softReset.reconfigScanner EUB4\n");
        InstanceHolder.getInstance().updateScannerSettings(this.device.getAddress());
    }

    public void handleReceivedData(String bth, String pktTypeStr, byte[] value){
        if(device != null){
            // Data is taken only for the device being reset, and only between startReset and
            // completeReset, while the temporary scanner exists.
            if(device.getAddress().equals(bth) && rebootScanner != null) {
                int prefixCnt = 0;
                if (value != null){
                    GrowableBuffer buf = new GrowableBuffer(0);
                    // A packet type equal to this string is put in front of the payload and the
                    // scanner reads the result. Any other type sends only the payload to
                    // scanner.write. pktTypeStr must not be null here.
                    if (pktTypeStr.equals("20b9794f-da1a-4d14-8014-a0fb9cefb2f7")) {
                        prefixCnt = pktTypeStr.getBytes().length;
                        buf.writeBytes(pktTypeStr.getBytes(), 0, prefixCnt);
                        buf.writeBytes(value, 0, value.length);
                        rebootScanner.read(buf);
                    } else{
                        buf.writeBytes(value, 0, value.length);
                        rebootScanner.write(buf);
                    }

                    String el = new String(value);
                    if(el.length()>0){
                        // isReady is called once per line of the payload: "A\nB\nC" gives 3 calls,
                        // while "A\n" gives 1 because split drops trailing empty parts. The
                        // do-while always calls it at least once.
                        int listDepth = el.split("\n").length;
                        AppLog.LOG.logf("EUB4softReset.onReceiveBluetoothData[L=%d]:%s\n",  listDepth, el);
                        do {
                            rebootScanner.isReady();
                        } while(--listDepth > 0);
                    }
                }
            }
        }
        AppLog.LOG.log("EUB4softReset.onReceiveBluetoothData. return false\n");
    }


    @Override
    public void sendToDevice(String name, int type, int arg1, int arg2, Object obj) {
        LeDevice scanner;
        AppLog.LOG.logf("EUB4TruConnectReset.ScannerLibCallbacks.cmd: %d \n", type);
        // Request types not listed below are only logged.
        switch (type) {
            case 12:
                String text = (String) obj;
                CallbacksSender.getInstance().sendTextInfoPlain(name, text);
                break;
            case 180:
                // arg1 carries the new mode, which is applied to the LeDevice of the device being
                // reset. Mode 0 also reports stream monitor state 4 through CallbacksSender.
                int tru_mode = (int) arg1;
                AppLog.LOG.logf("EUB4softReset.HandleMessage:BluetoothService.MESSAGE_SET_TRUCONNECT_MODE: tru_mode:%d\n", tru_mode);
                scanner = BluetoothServiceAccessor.getInstance().getLeDevice(device);
                scanner.setMode(tru_mode);
                if (tru_mode == 0)
                    CallbacksSender.getInstance().onStreamMonitorState(name, 4);
                break;
            case 181:
                AppLog.LOG.log("EUB4softReset.HandleMessage:BluetoothService.MESSAGE_GET_TRUCONNECT_MODE\n");
                scanner = BluetoothServiceAccessor.getInstance().getLeDevice(device);
                scanner.readMode();
                break;
            case 103:
                AppLog.LOG.log("EUB4softReset.HandleMessage:BluetoothService.MSG_SEND_DATA\n");
                // Here name is used as the address to look the device up. If no device is found or
                // the payload is null, nothing is sent. Otherwise the bytes are decoded as UTF-8
                // and sent as a string.
                SioDevice dev = DeviceRegistry.getInstance().getDeviceByAddress(name);
                if(dev!=null && obj!=null)
                {
                    byte[] d = (byte[]) obj;
                    scanner = BluetoothServiceAccessor.getInstance().getLeDevice(dev);
                    scanner.sendString(new String(d, StandardCharsets.UTF_8));
                }
                break;
            case 115:
                byte[] d = (byte[])obj;
                AppLog.LOG.logf("EUB4softReset.ScannerLibCallbacks.data: %s \n", new String(d, StandardCharsets.UTF_8));
                break;
        }
    }


    /**
     * Info notifications from the temporary scanner are ignored.
     */
    @Override
    public void notifyInfo(String name, String eventType, String info) {

    }


}
