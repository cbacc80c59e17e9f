/*
 * Reads text from a native serial UART port on the built-in device and turns it into scan data. A
 * receiver thread polls the port while it is open and writes each received string into a
 * ScannerHandler. It then drains every packet the scanner has ready and posts each one to handler,
 * which calls postScanData on the handler's own thread. Port parameters come from shared
 * preferences through readSettings, and setConfig closes the port and reopens it 500 ms later when
 * they have changed. initReader must run before anything else, because it creates the scanner and
 * the first receiver thread.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import util.ByteUtil;

import app.device.config.AppLog;
import rfid.scanner.GrowableBuffer;
import rfid.scanner.ScannerConfig;
import rfid.scanner.ScannerHandler;
import rfid.scanner.ScannerPort;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

public class Allegro3Reader extends BuiltInReader{

    /**
     * Native UART calls from the rs232_native-lib library. In this class an int handle of -1 means
     * no port is open.
     */
    public native int openUartPort (int port_number);
    public native int closeUartPort (int port_handle);
    public native int configUartPort (int port_handle, int speed, int word_size, int parity, int stop_bits, int config);
    public native int writeUartPortBinary (int port_handle, byte[] buffer);
    public native int writeUartPortString (int port_handle,String buffer);
    public native int configExpansion (int port_handle, int expansion_id);
    public native void setModemLine (int port_handle, int line_id, boolean value);
    public native int getUartStatus (int port_handle);
    public native byte[] readUartPortBinary (int port_handle);
    public native String readUartPortString (int port_handle);

    static {
        // If the native library fails to load, the error is only logged and the class still loads.
        // Calling any native method afterwards throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("rs232_native-lib");
        } catch ( UnsatisfiedLinkError e ) {
            if(AppLog.LOG != null)
                AppLog.LOG.logf("Allegro3Reader.UnsatisfiedLinkError: %s\n", e.getMessage());
        }
    }

    ScannerPort scanner = null;
    ScannerCallbacks scannerCallbacks = new ScannerCallbacks();

    /**
     * Volatile because the receiver thread polls it; closePort setting it to -1 is what makes that
     * thread leave its loop.
     */
    volatile int portHandle = -1;
    int port = 0;
    /**
     * Starting value only: readSettings overwrites it, with 9600 when no preference is stored, so
     * its first call reports a change.
     */
    int baudRate = 115200;
    int stopBits = 1;
    int parity = 0;
    int controlFlow = 0;
    int dataBits = 8;
    Thread receiverThread;
    boolean receiving = true;
    boolean rawMode = false;
    boolean initialized = false;
    /**
     * startFlag and actionByte hold character codes from actionByteFromName. Their starting values
     * 0 and 13 match what initReader sets on the scanner.
     */
    int startFlag = 0;
    int actionByte = 13;

    /**
     * Maps a setting name to a character code: "LF" gives 10 and "BUCKS" gives 36. Any unknown
     * name gives 0, the same as "NONE", and a null name throws NullPointerException.
     */
    int actionByteFromName(String byteName){
        int res = 0;
        if (byteName.equals("CR"))
            res = 13;
        else if (byteName.equals("LF"))
            res = 10;
        else if (byteName.equals("ETX"))
            res = 3;
        else if (byteName.equals("NONE"))
            res = 0;
        else if (byteName.equals("STX"))
            res = 2;
        else if (byteName.equals("BUCKS"))
            res = 36;
        return res;
    }

    /**
     * Loops while receiving is true. A read exception is logged and handled like an empty read,
     * and a null result is logged with length -1. Only non-empty text reaches the scanner and the
     * packet drain. The loop ends on its own once portHandle is -1.
     */
    Runnable receiverRunnable =  () ->{
        AppLog.LOG.log("Allegro3Reader.recevierThread run() ----\n");
        while(receiving) {
            if(portHandle != -1) {
                String s = "";
                try {
                    s = readUartPortString(portHandle);
                }
                catch (Exception ex){
                    AppLog.LOG.logf("Allegro3Reader.recevierThread readUartPortString.exception: %s\n", ex.getMessage());
                }
                int len = -1;
                if(s!=null)
                    len = s.length();
                else
                    s= "";
                AppLog.LOG.logf("Allegro3Reader.recevierThread readUartPortString: L=%d :%s \n", len, s);
                if(len > 0) {
                    putData(s);
                    processScannerPackets();
                }
            }
            else{
                // Clearing receiving here ends the loop even if releaseResource is never called.
                receiving = false;
                AppLog.LOG.logf("Allegro3Reader.recevierThread Exit: %d\n", portHandle);
            }
        }
        AppLog.LOG.log("Allegro3Reader.recevierThread End\n");
    };


    /**
     * A repeated call finds -1 and only logs. The handle is set to -1 even when the native close
     * throws.
     */
    void closePort(){
        AppLog.LOG.logf("Allegro3Reader closePort:[%d]\n", portHandle);
        int res_handle =0;
        if(portHandle != -1){
            try{
                res_handle = closeUartPort(portHandle);
            }catch (Exception ex){
                AppLog.LOG.logf("Allegro3Reader.closeUartPort. Exception: %s\n", ex.getMessage());
            }
            portHandle = -1;
        }
        AppLog.LOG.logf("Allegro3Reader closePort:[%d] Result: %d\n", portHandle, res_handle);
    }

    private void reopenPort() {
        // a thread can only be started once, so the receiver needs a new one
        receiving = true;
        receiverThread = new Thread(receiverRunnable);
        // If opening fails, receiving stays true but the new thread is never started.
        openPort();
    }

    /**
     * Returns true only when both open and configure succeed. A configure failure closes the port
     * again, so a false result always leaves portHandle at -1.
     */
    private boolean openPort() {
        AppLog.LOG.logf("***** Allegro3Reader.openPort(Entry): %d\n", portHandle);
        portHandle = openUartPort(port);
        AppLog.LOG.logf("Allegro3Reader.openPort: %d\n", portHandle);
        if(portHandle != -1) {
            int res_handle = configUartPort(portHandle, baudRate, dataBits, parity, stopBits, controlFlow);
            if(res_handle ==0){
                AppLog.LOG.logf("Allegro3Reader.configUartPort:\nportHandle=%d, baud=%d, bits=%d, parity=%d, stop_bits=%d, control_flow=%d\n", portHandle, baudRate, dataBits, parity, stopBits, controlFlow);
                // Thread.start throws IllegalThreadStateException for a thread that has already
                // been started, which is why initReader and reopenPort create a new Thread first.
                receiverThread.start();
            }
            else {
                AppLog.LOG.log("Allegro3Reader.Failed to config UART after it opened\n");
                closePort();
                return false;
            }
        }
        else {
            AppLog.LOG.log("Allegro3Reader.FFailed to open UART port\n");
            return false;
        }
        return true;
    }

    public Allegro3Reader(Context context) {
        super(context);
        // The same 18 is passed to postScanData for every received text.
        type = 18;
        AppLog.LOG.logf("Allegro3Reader.TYPE: %s\n", type);
    }

    /**
     * Does nothing until initReader has created the scanner.
     */
    private void applyScannerSettings(){
        if(scanner != null) {
            scanner.setEnabled(rawMode);
            scanner.setMode(startFlag);
            scanner.setTimeout(actionByte);
        }
    }

    @Override
    protected void checkBatteryLevel(){

    }

    @Override
    protected void initReader() {
        AppLog.LOG.log("Allegro3Reader.initReader\n");
        // The change flag returned here is not checked; the call only loads the port parameters
        // that openPort then uses.
        this.readSettings();
        receiving = true;
        receiverThread = new Thread(receiverRunnable);
        // The scanner is created before the port opens, so the receiver thread always has one.
        scanner = new ScannerHandler("Built-in", getReaderId(), "",  scannerCallbacks, 6, AppLog.LOG, context, -1);
        scanner.setMode(0);
        scanner.setTimeout(13);
        if(openPort()) {
            initialized=true;
            connected = true;
            // initialized and connected are set only after the port opened and
            // configured.
        }
    }
    
    @Override
    protected String getSerialNumber() {
        return null;
    }

    @Override
    protected String getDeviceName() {
        return null;
    }

    @Override
    protected int getPower() {
        return 0;
    }

    @Override
    protected boolean isReady() { return connected ;}

    @Override
    protected String getVersion() {return null;}

    @Override
    protected int getCodeType() {
        return 0;
    }

    @Override
    protected void releaseResource() {
        // Closing first sets portHandle to -1, which alone makes the receiver loop exit; clearing
        // receiving also stops a loop that is between checks.
        AppLog.LOG.log("Allegro3Reader.releaseReaderResource\n");
        this.closePort();
        receiving = false;
    }

    @Override
    protected void startTriggerScan(){

    }

    @Override
    protected void setOption(int beamWidth) {

    }

    @Override
    protected void setTriggerState(boolean state) {

    }

    @Override
    protected void setConstantTrigger(boolean state) {

    }

    @Override
    protected void setWakeUp(boolean state) {

    }

    /**
     * Rereads raw mode, start flag and action byte from preferences and applies them to the
     * scanner.
     */
    @Override
    public void setPower(int val) {
        this.readScannerSettings();
        applyScannerSettings();
    }

    @Override
    protected void stopTriggerScan() {

    }

    @Override
    protected int getType() {
        return type;
    }

    /**
     * Cycles the port only when readSettings reports a change, and returns true in every case.
     */
    @Override
    protected boolean setConfig(String region) {
        AppLog.LOG.log("Allegro3Reader.setRegion. UpdatePortParameters \n");
        if(readSettings()) {
            this.closePort();
            // new Handler() needs a Looper on the calling thread, and the reopen runs 500 ms later
            // on that thread. By then the old receiver has seen portHandle -1 and left its loop,
            // and reopenPort starts a fresh thread.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                reopenPort();

            }, 500);
        }
        return true;
    }

    @Override
    protected void writeEpcTagData(byte[] model2, byte[] buffer) {
        AppLog.LOG.logf("Allegro3Reader.writeData [len = %d]\n", buffer.length);
         writeData(buffer);
    }


    /**
     * Returns 0 when the native write reports more than 0, 1 when it reports 0 or less, and 2 when
     * the port is closed or data is null.
     */
    int writeData(byte[] data){
        if(portHandle != -1 && data!=null) {
            AppLog.LOG.log("Allegro3Reader writeData:\n");
            AppLog.LOG.dump(data);
            if(writeUartPortBinary(portHandle, data) > 0) {
                return 0;
            }
            AppLog.LOG.log("Allegro3Reader writeData:Failed to send data\n");
            return 1;
        }
        AppLog.LOG.log("Allegro3Reader writeData:ART port is closed\n");
        return 2;
    }

    /**
     * Built from the context and type 18 through getTypeName of the base class.
     */
    protected String getReaderId(){
        return getTypeName(context, type);
    }


    public class ScannerCallbacks implements ScannerConfig {

        /**
         * Only request type 115 is acted on: its byte payload is posted as scan text, just like
         * drained packets. All other types are only logged.
         */
        @Override
        public void sendToDevice(String s, int type, int arg1, int arg2, Object obj) {
            AppLog.LOG.logf("Allegro3Reader.ScannerLibCallbacks.cmd: %d \n", type);
            byte[] d;
            switch (type) {
                case 115:
                    d = (byte[])obj;
                    postRawData(d);
                    break;
            }
        }

        @Override
        public void notifyInfo(String s, String s1, String s2) {
        }
    }

    /**
     * Drains every buffer the scanner has ready rather than one, so all packets parsed from one
     * received string are posted. Empty buffers are skipped.
     */
    public void processScannerPackets() {
        GrowableBuffer buf = null;
        while (scanner.isReady()) {
            buf = scanner.readBuffer();
            AppLog.LOG.logf("Allegro3Reader. packet parsed from scanner %s [L=%d]\n",scanner.getName(), buf.size());
            if (buf.size() > 0) {
                postRawData(buf.toByteArray());
            }
        }
    }


    /**
     * Decodes with the platform default charset and wraps the text in a message with what 0, under
     * the key that handler looks for.
     */
    public void postRawData(byte[] data) {
        String message = new String(data);
        AppLog.LOG.logf("Allegro3Reader.ScannerLibCallbacks.MSG_POST_RAWDATA: %s \n", message);
        Message msg = new Message();
        Bundle bundle = new Bundle();
        msg.what = 0;
        bundle.putString("GOT_STRING_FROM_UART", message);
        msg.setData(bundle);
        // The text is delivered to postScanData on the thread that owns handler, not on the
        // receiver thread.
        handler.sendMessage(msg);
    }

    /**
     * Null or empty text is dropped. Otherwise the text's default-charset bytes are written into
     * the scanner, which parses them into the packets that processScannerPackets then reads.
     */
    public void putData(String message) {
        if(message != null && message.length()>0) {
            GrowableBuffer buf = new GrowableBuffer(0);
            byte[] buf2 = message.getBytes();
            buf.writeBytes(buf2, 0, buf2.length);
            AppLog.LOG.logf("Allegro3Reader.putData: %s \n", message);
            scanner.write(buf);
        }
    }

    /**
     * Made with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs this reader.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            String mText;
            if(message.what == 0) {
                // A single byte is turned into text with ByteUtil before posting, while a string
                // is posted as it is; both go out with type 18.
                if (message.getData().containsKey("GOT_BYTE_FROM_UART")) {
                    byte raw = message.getData().getByte("GOT_BYTE_FROM_UART");
                    byte[] temp_array2 = new byte[1];
                    temp_array2[0] = raw;
                    mText = ByteUtil.bytesToString(temp_array2, 1);
                    AppLog.LOG.logf("Allegro3Reader receiver:[%d] %s\n", raw, temp_array2);
                    postScanData(18, mText);

                } else if (message.getData().containsKey("GOT_STRING_FROM_UART")) {
                    mText = message.getData().getString("GOT_STRING_FROM_UART");
                    AppLog.LOG.logf("Allegro3Reader receiver:%s\n", mText);
                    postScanData(18, mText);
                }
            }
        }
    };

    /**
     * Each value is stored as a string preference and parsed with Integer.parseInt, so a
     * non-numeric value throws NumberFormatException after the earlier fields have already been
     * replaced. With no stored values the result is port 0, baud 9600, 1 stop bit, parity 0, flow
     * 0 and 8 data bits. Against the starting 115200 baud this counts as a change and returns
     * true.
     */
    boolean readSettings(){
        int oldPort = port;
        int oldBaudRate = baudRate;
        int oldStopBits = stopBits;
        int oldParity = parity;
        int oldControl = controlFlow;
        int oldDataBits = dataBits;
        boolean isChanged =  false;
        Context cont = context.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cont);
        port = Integer.parseInt(prefs.getString("allegro3_port_key", "0"));
        baudRate  = Integer.parseInt(prefs.getString("allegro3_baud_key", "9600"));
        stopBits  = Integer.parseInt(prefs.getString("allegro3_stopbits_key", "1"));
        parity  = Integer.parseInt(prefs.getString("allegro3_parity_key", "0"));
        controlFlow  = Integer.parseInt(prefs.getString("allegro3_control_key", "0"));
        dataBits  = Integer.parseInt(prefs.getString("allegro3_data_bits_key", "8"));
        // A difference in any one of the six values is enough.
        if(oldPort != port ||
                oldBaudRate != baudRate ||
                oldStopBits != stopBits ||
                oldParity != parity ||
                oldControl != controlFlow ||
                oldDataBits != dataBits)
            isChanged = true;
        AppLog.LOG.logf("Allegro3Reader readSettings: isChanged=%B\n" +
                        "portHandle=%d, baud=%d, bits=%d, parity=%d, stop_bits=%d, control_flow=%d\n",
                isChanged,
                portHandle, baudRate, dataBits, parity, stopBits, controlFlow);
        return isChanged;
    }

    /**
     * Defaults are raw mode off, start flag NONE (0) and action byte CR (13). Unlike readSettings,
     * it returns no change flag.
     */
    void readScannerSettings(){
        Context cont = context.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cont);
        rawMode = prefs.getBoolean("pref_raw_mode_builtin", false);
        startFlag  = actionByteFromName(prefs.getString("pref_start_flag_builtin", "NONE"));
        actionByte  = actionByteFromName(prefs.getString("pref_action_byte_builtin", "CR"));
        AppLog.LOG.logf("Allegro3Reader readScannerSettings: isChanged=%B\n",rawMode, startFlag, actionByte);
    }
}
