/*
 * Opens one USB serial reader and moves bytes between it and SioUsbManager through a background
 * UsbThread. openDevice3 picks a baud rate from the model string. It then tries the FTDI D2xx
 * library when the device is an FTDI part, and falls back to a plain Android UsbDeviceConnection
 * otherwise or when the FTDI open fails. The thread polls the chosen transport and forwards each
 * chunk it reads to SioUsbManager.sendRawDataToClient, tagged with the device's address. write2
 * pushes outgoing bytes through the same thread object. closeDevice cancels the thread, which
 * closes the FTDI handle or releases and closes the connection, and that ends the polling loop.
 */
package app.usbserial;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

public class SioUsbDevice {

    UsbManager usbManager;
    /**
     * Set from UsbDeviceUtils.describeDevice in openDevice3 and passed along with every chunk
     * handed to sendRawDataToClient.
     */
    String address;
    Context context;
    int state = 1;
    boolean closed = false;
    /**
     * Filled from UsbDeviceUtils.getDeviceName in openDevice3; it is null until then.
     */
    String serialNumber;
    /**
     * The active reader/writer. It is null before openDevice3 starts one and after closeDevice,
     * and write2 silently drops data while it is null.
     */
    UsbThread thread;
    /**
     * Null when D2xxManager.getInstance threw; every FTDI step in openDevice3 checks it and goes
     * to the Android API path instead.
     */
    D2xxManager ftdiManager;
    String modelName;
    Handler handler;
    UsbDevice usbDevice;

    public SioUsbDevice(Context context) {
        Log.d("SioUsbDevice","create SioUsbDevice()");
        // The application context is kept because this object holds it for the device's lifetime
        // and the reader thread uses it to reach SioUsbManager.
        this.context = context.getApplicationContext();
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        try {
            // If this throws D2xxManager.D2xxException, the error is only logged and ftdiManager stays null.
            ftdiManager = D2xxManager.getInstance(context);
        } catch (D2xxManager.D2xxException exception) {
            Log.d("SioUsbDevice","create SioUsbDevice() D2xxManager.D2xxException");
            SioUsbManager.logger.printf("SioUsbDevice.unable to get FTDI instance: %s\n", exception.toString());
        }
    }

    /**
     * Stops the thread through cancel2 and then drops the reference, so a second call does
     * nothing.
     */
    public void closeDevice(){
        Log.d("SioUsbDevice","closeDevice");
        SioUsbManager.logger.print("SioUsbDevice.closeDevice\n");
        if (thread != null) {
            thread.cancel2();
            try {
                // The polling loops also sleep 50 ms per pass, so this pause gives them roughly
                // one pass to notice the closed handle or cleared interface.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }
    }

    public String getSerialNumber(){
        return serialNumber;
    }

    /**
     * Returns true once a reader thread has been started over either transport. It returns false
     * when the Android fallback cannot open the device or finds no usable interface. The model
     * string only selects the baud rate, and the baud rate is used only on the FTDI path; the
     * Android path ignores it.
     */
    public boolean openDevice3(Handler handler, UsbDevice usbDevice, String deviceModel) {
        this.handler = handler;
        this.usbDevice=usbDevice;
        this.modelName = deviceModel;
        Log.d("SioUsbDevice","openDevice()" + usbDevice.getDeviceName());
        SioUsbManager.logger.printf("SioUsbDevice.openDevice %s [%s]\n", usbDevice.getDeviceName(), deviceModel);
        boolean setVidPid;
        int intBaudRate = 115200;
        
        // The short-circuit keeps a null ftdiManager from being dereferenced. The result is only
        // logged, and the open attempt continues whether registration succeeded or not.
        setVidPid = ftdiManager != null && ftdiManager.setVIDPID(usbDevice.getVendorId(), usbDevice.getProductId());
        SioUsbManager.logger.printf("*** SioUsbDevice. ftdid2xx.setVIDPID(0x%04X, 0x%04X). Result:%B ***\n", usbDevice.getVendorId(), usbDevice.getProductId(), setVidPid);

        // Alternative labels matched by exact equality below, in addition to the DeviceModel
        // labels; for example, "idChamp EM-RS3" selects 9600.
        String RS3 = "idChamp EM-RS3";
        String NF3 = "idChamp EM-NF3";
        String NF2 = "idChamp EM-NF2";
        String RS4 = "idChamp EM-RS4";
        String NF4 = "idChamp EM-NF4";
        String DX1 = "idChamp NF4";
        // Branches are checked in order and the first match wins. A null model keeps 115200.
        // "OEM200-x" matches the startsWith("OEM200") test and gets 9600, while "idChamp NF2-5011"
        // (the NF2 label) gets 19200.
        if (deviceModel == null){
            intBaudRate = 115200;
            Log.d("SioUsbDevice","baudRate 115200" + usbDevice.getDeviceName());
            SioUsbManager.logger.print("SioUsbDevice.openDevice baudRate 115200\n");
        } else if (deviceModel.equals(DeviceModel.SCANFOB_UHF.toString()) ||
                deviceModel.equals(DeviceModel.SCANFOB_HF.toString()) ||
                deviceModel.equals(DeviceModel.ICEKEY_UHF.toString()) ||
                deviceModel.equals(DeviceModel.RE40.toString())) {

            Log.d("SioUsbDevice","baudRate 38400" + usbDevice.getDeviceName());
            SioUsbManager.logger.print("SioUsbDevice.openDevice baudRate 38400\n");

            intBaudRate = 38400;
        } else if (deviceModel.equals(RS3) || deviceModel.equals(DeviceModel.DX1.toString()) || deviceModel.equals(DeviceModel.RS3.toString()) ||
                deviceModel.equals(NF3) || deviceModel.startsWith("OEM200") || deviceModel.startsWith("NF3") || deviceModel.startsWith("RS3")  || deviceModel.startsWith("NF4")) {
            Log.d("SioUsbDevice","baudRate 9600" + usbDevice.getDeviceName());
            SioUsbManager.logger.print("SioUsbDevice.openDevice baudRate 9600\n");

            intBaudRate = 9600;
        } else if (deviceModel.equals(NF2) || deviceModel.equals(DeviceModel.NF2.toString()) || deviceModel.startsWith("NF2") ) {
            Log.d("SioUsbDevice","baudRate 19200" + usbDevice.getDeviceName());
            SioUsbManager.logger.print("SioUsbDevice.openDevice baudRate 19200\n");

            intBaudRate = 19200;
        } else if (deviceModel.equals(DeviceModel.RU5109.toString()) || deviceModel.equals(DeviceModel.RSA.toString()) || deviceModel.equals(DeviceModel.EUA.toString()) || deviceModel.equals(DeviceModel.EUB4.toString()) || deviceModel.equals(DeviceModel.RU5000.toString()) || deviceModel.equals(DeviceModel.RU5202.toString() ) || deviceModel.equals(DeviceModel.RU5102.toString() )) {
            Log.d("SioUsbDevice","baudRate 57600" + usbDevice.getDeviceName());
            SioUsbManager.logger.print("SioUsbDevice.openDevice baudRate 57600\n");

            intBaudRate = 57600;
        } else {
            // Any string not matched above, including labels of models not listed in these
            // branches, uses 115200.
            intBaudRate = 115200;
            Log.d( "SioUsbDevice", String.format(Locale.US,"default baudRate: %d DeviceName: %s",intBaudRate,usbDevice.getDeviceName()));
            SioUsbManager.logger.printf("SioUsbDevice.openDevice: %s\n", String.format(Locale.US,"default baudRate: %d DeviceName: %s",intBaudRate,usbDevice.getDeviceName()));
        }


        // serialNumber and address are set before either open attempt, so they hold values even
        // when opening fails and false is returned.
        serialNumber = UsbDeviceUtils.getDeviceName(usbDevice);
        address = UsbDeviceUtils.describeDevice(usbDevice);
        // read ftdi Device
        UsbDeviceConnection connection;

        int devCount = 0;
        FT_Device ftDev = null;
        // The device count decides below whether the open-by-index fallback is tried; without a
        // manager it stays 0.
        devCount = ftdiManager != null ? ftdiManager.createDeviceInfoList(context) : 0;

        // Only FTDI parts go through the D2xx library. On any failure in this block, control falls
        // through to the Android API attempt instead of returning.
        if(ftdiManager!=null && ftdiManager.isFtDevice(usbDevice)) {
            Log.d("SioUsbDevice","FTDI device is detected. use FTDI lib");
            SioUsbManager.logger.print("SioUsbDevice.FTDI device is detected. use FTDI lib\n");
            ftDev = ftdiManager.openByUsbDevice(context, usbDevice);

            if(ftDev!=null) SioUsbManager.logger.printf("Open By UsbDevice: %B\n", ftDev.isOpen());
            else SioUsbManager.logger.print("Open By UsbDevice: Fail(ftDevice == null)\n");

            // Opening by index 0 is tried only when devCount is positive and opening by UsbDevice
            // did not leave ftDev.isOpen() true.
            if(devCount <= 0 || (ftDev!=null && ftDev.isOpen())) {
                SioUsbManager.logger.printf("devCount = %d\n", devCount);
            } else {
                SioUsbManager.logger.printf("SioUsbDevice.openDevice: %d\n", devCount);
                // Index 0 is the first entry of the list built by createDeviceInfoList.
                ftDev = ftdiManager.openByIndex(context, 0);

                if(ftDev!=null) SioUsbManager.logger.printf("Open By Index: %B\n", ftDev.isOpen());
                else SioUsbManager.logger.print("Open By Index: Fail(ftDevice == null)\n");
            }

            if(ftDev!=null && ftDev.isOpen()) {
                // resetDevice runs here. The thread constructor then purges buffers, and
                // runFtdiApi applies the baud rate and line settings once the thread starts.
                ftDev.resetDevice();
                Log.d("SioUsbDevice","FTDI device opened:" + ftDev.isOpen());
                SioUsbManager.logger.printf("SioUsbDevice.FTDI device opened: %B\n", ftDev.isOpen());

                // The baud rate is stored in the thread and applied by setConfig when run begins,
                // not here.
                thread = new UsbThread(ftDev, intBaudRate);
                thread.start();
                return true;
            } else {
                Log.d("SioUsbDevice","unable to open FTDI device");
                SioUsbManager.logger.print("SioUsbDevice.unable to open FTDI device\n");
            }
        }

        Log.d("SioUsbDevice","Try to use Android API");
        SioUsbManager.logger.print("SioUsbDevice.Try to use Android API\n");
        // Reached when the FTDI library is unavailable, when the device is not an FTDI part, or
        // when every FTDI open failed. openDevice returns null when the device cannot be opened.
        connection = usbManager.openDevice(usbDevice);
        if (connection != null) {
            Log.d("SioUsbDevice","create SioUsbDevice()");
            try {
                // The constructor throws NullPointerException when no interface with subclass 0
                // and protocol 0 exists. The connection is closed in that case and false is
                // returned.
                thread = new UsbThread(connection, usbDevice);
            } catch (NullPointerException e) {
                connection.close();
                return false;
            }
            thread.start();
            return true;
        } else {
            return false;
        }
    }


    /**
     * Logs the outgoing bytes and calls write3 on the caller's own thread, so the caller blocks
     * for the whole send. On the Android path that is at least 50 ms per byte, so 10 bytes take at
     * least 500 ms.
     */
    public void write2(byte[] data)
    {

        Log.d("SioUsbDevice","SioUsbDevice.write");
        SioUsbManager.logger.print("SioUsbDevice.write: ");
        SioUsbManager.logger.printHex(data);
        if (thread != null) {
            thread.write3(data);
        }
    }

    /**
     * One instance exists per open device, built in one of two modes. A non-null ftDevice selects
     * the D2xx polling loop; otherwise the Android bulk-transfer loop runs. Writes and
     * cancellation come in from other threads on the same object and share ftDevice, connection
     * and usbInterface with the loop.
     */
    private class UsbThread extends Thread {

        UsbInterface usbInterface;
        UsbDeviceConnection connection;
        UsbEndpoint inEndpoint;
        UsbEndpoint outEndpoint;
        UsbDevice device;
        /**
         * cancel2 sets this to null, and the FTDI loop treats null as the signal to exit. run
         * chooses its mode from this field once, when the thread starts.
         */
        FT_Device ftDevice = null;
        int baudRate = 115200;

        public UsbThread(FT_Device ftDevice, int baudRate ) {
            Log.d("SioUsbDevice","create SioUsbDevice()");
            SioUsbManager.logger.print("SioUsbDevice.UsbThread - FTDI version\n");
            // Minimum priority keeps the 50 ms polling loop from competing with more urgent work.
            this.setPriority(Thread.MIN_PRIORITY);

            ftDevice.purge((byte) 1);
            ftDevice.purge((byte) 2);
            this.ftDevice = ftDevice;
            ftDevice.isOpen();
            this.baudRate = baudRate;
        }
        /**
         * requireNonNull throws NullPointerException when findInterface returns null, and
         * openDevice3 catches it. Endpoints are picked by direction. When several share a
         * direction the last one wins, and either endpoint stays null if the interface lacks it.
         */
        public UsbThread(UsbDeviceConnection connection, UsbDevice device) {
            Log.d("SioUsbDevice","UsbThread");
            SioUsbManager.logger.print("SioUsbDevice.UsbThread\n");
            this.connection = connection;
            this.device = device;
            usbInterface = findInterface(device);
            Objects.requireNonNull(usbInterface);
            int endpointCount = usbInterface.getEndpointCount();
            Log.d("SioUsbDevice","number of end points found:" + endpointCount);
            SioUsbManager.logger.printf("SioUsbDevice.number of end points found: %d\n", endpointCount);

            for (int i = 0; i < endpointCount; i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                // 128 and 0 are the values of UsbConstants.USB_DIR_IN and USB_DIR_OUT.
                if (endpoint.getDirection() == 128) {
                    Log.d("SioUsbDevice","IN endpoint found");
                    SioUsbManager.logger.print("SioUsbDevice.IN endpoint found\n");
                    inEndpoint = endpoint;
                }
                if (endpoint.getDirection() == 0) {
                    Log.d("SioUsbDevice","OUT endpoint found");
                    SioUsbManager.logger.print("SioUsbDevice.OUT endpoint found\n");
                    outEndpoint = endpoint;
                }
            }
            // With force set to true, Android disconnects any kernel driver bound to the interface
            // so this connection can use it.
            this.connection.claimInterface(usbInterface, true);
        }

        /**
         * Returns the first interface whose subclass and protocol are both 0, or null when device
         * is null or no interface qualifies. For example, if interface 0 reports protocol 1 and
         * interface 1 reports 0/0, interface 1 is returned.
         */
        private UsbInterface findInterface(UsbDevice device) {
            UsbInterface usbInterface = null;
            if (device == null) return null;
            int interfaceCounts = device.getInterfaceCount();
            Log.d("SioUsbDevice","interfaceCounts : " + interfaceCounts);
            boolean foundReader=false;
            for (int indI = 0; indI < interfaceCounts; indI++)  {
                UsbInterface aInterface = device.getInterface(indI);
                if (aInterface.getInterfaceSubclass() == 0 && aInterface.getInterfaceProtocol() == 0) {
                    Log.d("SioUsbDevice","findInterface: Found Reader");
                    SioUsbManager.logger.printf("findInterface[Cnt:%d][ind:%d]: Found Reader\n", interfaceCounts, indI);
                    foundReader = true;
                    usbInterface = aInterface;
                    break;
                }

            }
            if(foundReader == false) {
                Log.d("SioUsbDevice","findInterface: No Reader");
                SioUsbManager.logger.printf("findInterface[%d]: No Reader\n", interfaceCounts);
            }
            return usbInterface;
        }

        /**
         * Called from closeDevice on another thread. The FTDI handle is closed while holding its
         * monitor, the lock the read loop takes for each pass, so a close never lands inside a
         * pass; a close exception is only logged. Clearing ftDevice afterwards makes the loop
         * return on its next pass. On the Android path, clearing usbInterface ends
         * runAndroidApi2's while condition.
         */
        public void cancel2() {
            Log.d("SioUsbDevice","cancel()");
            SioUsbManager.logger.print("SioUsbDevice.UsbThread.cancel\n");
            if (ftDevice != null) {
                synchronized(ftDevice) {
                    if(true==ftDevice.isOpen()) {
                        try {
                            ftDevice.close();
                        }
                        catch (Exception e) {
                            SioUsbManager.logger.printf("SioUsbDevice.UsbThread.cancel %s\n", e.getMessage());
                        }
                    }
                }
                ftDevice = null;
            }
            if (usbInterface != null && connection != null) {
                connection.releaseInterface(usbInterface);
                connection.close();
                usbInterface = null;
            }
        }


        @Override
        public void run() {
            if (ftDevice != null) {
                runFtdiApi(baudRate);
            } else {
                runAndroidApi2();
            }
        }

        /**
         * Sets 8 data bits, stopBits 1, no parity and no flow control at the given baud, then
         * restarts input. It then polls every 50 ms. getQueueStatus reports the bytes waiting, and
         * each pass reads at most 2048 of them and forwards them.
         */
        void runFtdiApi(int baudRate) {
            Log.d("SioUsbDevice","UsbThread.runFtdiApi()");
            SioUsbManager.logger.print("SioUsbDevice.UsbThread.runFtdiApi\n");

            final int readSize = 2048;
            final byte[] readBuffer = new byte[readSize];

            setConfig(baudRate, (byte)8, (byte)1, (byte)0, (byte)0);
            resetQueue(true);

            while(true) {
                // cancel2() may clear the field concurrently, so lock on a local copy
                FT_Device lockDevice = ftDevice;
                if (lockDevice == null) {
                    return;
                }
                synchronized(lockDevice) {
                    try {

                        int readCount = ftDevice.getQueueStatus();
                        if(readCount > 0) {
                            Log.d("SioUsbDevice","available data in queue, length" + readCount);
                            SioUsbManager.logger.printf("available data in queue (%d)\n", readCount);

                            // For example, 3000 queued bytes yield a 2048-byte chunk now and the
                            // remaining 952 on a later pass.
                            if(readCount > readSize) {
                                readCount = readSize;
                            }

                            int totalBytesRead = ftDevice.read(readBuffer,readCount);
                            if(totalBytesRead > 0) {
                                Log.d("SioUsbDevice","Raw data length: " +totalBytesRead);
                                SioUsbManager.logger.printf("SioUsbDevice.Raw data (%d)\n", totalBytesRead);
                                SioUsbManager.logger.printHexCount(readBuffer, totalBytesRead);

                                // readBuffer is reused on every pass, and only its first
                                // totalBytesRead bytes belong to this chunk.
                                SioUsbManager.getInstance(context).sendRawDataToClient(readBuffer, address, totalBytesRead);
                            }
                        }
                    } catch (NullPointerException ex) {
                        // The body reads the field rather than lockDevice, so a cancel2 that
                        // clears ftDevice during a pass shows up as a NullPointerException.
                        // Returning here ends the thread.
                        return;
                    }
                }

                // Sleeping outside the synchronized block lets cancel2 take the monitor between
                // passes.
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {}

            }
        }

        /**
         * Each bulkTransfer on the IN endpoint blocks for up to 1000 ms. Any positive length is
         * forwarded from the reused buffer, and zero or negative results are skipped. After each
         * transfer the loop sleeps 50 ms, repeating until cancel2 clears usbInterface.
         */
        void runAndroidApi2() {
            Log.d("SioUsbDevice","runAndroidApi()");
            SioUsbManager.logger.print("SioUsbDevice.UsbThread.runAndroidApi\n");
            byte[] buffer = new byte[2048];
            while (usbInterface != null) {
                int length = connection.bulkTransfer(inEndpoint, buffer, 2048, 1000);
                if(length>0) {
                    Log.d("SioUsbDevice","\"Raw data length: " + length);
                    SioUsbManager.logger.printf("SioUsbDevice.Raw data (%d)\n", length);
                    SioUsbManager.getInstance(context).sendRawDataToClient(buffer, address, length);

                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Out-of-range arguments fall back to defaults: data bits other than 7 become 8, unknown
         * stop bits become 0, unknown parity becomes 0, and unknown flow control becomes none.
         * Stop bits 1 is passed on as 0. Nothing is changed when ftDevice.isOpen() is false.
         */
        public void setConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flowControl) {
            // Flow-control bit values for setFlowControl. A flowControl argument of 0, 1, 2 or 3
            // selects none, RTS/CTS, DTR/DSR or XON/XOFF respectively.
            int FT_FLOW_NONE = 0x0000;
            int FT_FLOW_RTS_CTS = 0x0100;
            int FT_FLOW_DTR_DSR = 0x0200;
            int FT_FLOW_XON_XOFF = 0x0400;

            if(!ftDevice.isOpen()) {
                Log.e("j2xx", "SetConfig: device not open");
                return;
            }

            // configure our port
            // reset to UART mode for 232 devices

            ftDevice.setBitMode((byte) 0x00, (byte) 0x00);
            // Baud is set before the data characteristics; for example, a "Scanfob-UHF" model
            // reaches here with 38400.
            ftDevice.setBaudRate(baud);

            switch (dataBits)
            {
                case 7:
                    dataBits = 7;
                    break;
                case 8:
                    dataBits = 8;
                    break;
                default:
                    dataBits = 8;
                    break;
            }

            switch (stopBits)
            {
                case 1:
                    stopBits = 0;
                    break;
                case 2:
                    stopBits = 2;
                    break;
                default:
                    stopBits = 0;
                    break;
            }

            switch (parity)
            {
                case 0:
                    parity = 0;
                    break;
                case 1:
                    parity = 1;
                    break;
                case 2:
                    parity = 2;
                    break;
                case 3:
                    parity = 3;
                    break;
                case 4:
                    parity = 4;
                    break;
                default:
                    parity = 0;
                    break;
            }

            // With runFtdiApi's arguments, this call receives dataBits 8, stopBits 0 (mapped from
            // 1) and parity 0.
            ftDevice.setDataCharacteristics(dataBits, stopBits, parity);


            int flowCtrlMode;
            switch (flowControl)
            {
                case 0:
                    flowCtrlMode = FT_FLOW_NONE;
                    break;
                case 1:
                    flowCtrlMode = FT_FLOW_RTS_CTS;
                    break;
                case 2:
                    flowCtrlMode = FT_FLOW_DTR_DSR;
                    break;
                case 3:
                    flowCtrlMode = FT_FLOW_XON_XOFF;
                    break;
                default:
                    flowCtrlMode = FT_FLOW_NONE;
                    break;
            }

            // 0x0b and 0x0d are passed as the XON and XOFF characters. With runFtdiApi's
            // flowControl of 0, the mode is FT_FLOW_NONE (0x0000).
            ftDevice.setFlowControl((short) flowCtrlMode, (byte) 0x0b, (byte) 0x0d);
        }

        /**
         * With purgeRead true, the receive side is purged and the library's input task restarted;
         * false stops the input task instead. runFtdiApi always passes true.
         */
        public void resetQueue(boolean purgeRead)
        {
            if (purgeRead)	{
                ftDevice.purge((byte)2);
                ftDevice.restartInTask();
            }
            else {
                ftDevice.stopInTask();
            }
        }

        /**
         * Runs on the caller's thread. The FTDI path sends the whole buffer in one write. The
         * Android path sends one byte per bulkTransfer with a 100 ms timeout and a 50 ms pause
         * after each byte, so a 20-byte command takes at least 1 s. A failed byte is not retried,
         * and the loop moves on to the next byte.
         */
        public void write3(byte[] buf){
            Log.d("SioUsbDevice","write()" + Arrays.toString(buf));
            SioUsbManager.logger.printf("SioUsbDevice.Send raw data (%d)\n", buf.length);
            SioUsbManager.logger.printHexCount(buf,-1);
            int numWritePackets = 0;

            if (ftDevice != null && ftDevice.isOpen()) {
                // The latency timer is set to 0x10 before every write.
                ftDevice.setLatencyTimer((byte)0x10);

                Log.d("SioUsbDevice","try to send data to FTDI device" + buf.length);
                SioUsbManager.logger.printf("SioUsbDevice.try to send data to FTDI device (%d)\n", buf.length);

                try {
                    // Checked again just before writing. If cancel2 has closed the handle since
                    // the outer check, "ftDev closed" is logged and nothing is written.
                    if(ftDevice.isOpen()) {
                        // numWritePackets holds write's return value, logged as written bytes. It
                        // stays 0 if write throws, and the exception is only logged.
                        numWritePackets = ftDevice.write(buf,buf.length);
                    } else {
                        SioUsbManager.logger.print("SioUsbDevice.write ftDev closed!\n");
                    }
                }
                catch (Exception e) {
                    SioUsbManager.logger.printf("SioUsbDevice.write exception: %s\n", e.getMessage());
                    Log.d("SioUsbDevice","written bytes Exception! " + e.getMessage());
                }
                SioUsbManager.logger.printf("SioUsbDevice.written bytes %d\n", numWritePackets);
                Log.d("SioUsbDevice","written bytes " + numWritePackets);
            } else {
                // Reached for the Android transport, or for an FTDI handle that is already closed
                // or cleared. Nothing is sent unless both connection and outEndpoint exist.
                if (connection != null && outEndpoint != null) {
                    for (int i = 0; i < buf.length; i++) {
                        byte[] databuffer = new byte[1];
                        databuffer[0] = buf[i];
                        final int bufLen = databuffer.length;
                        Log.d("SioUsbDevice","try to send data " + bufLen);
                        SioUsbManager.logger.printf("SioUsbDevice.try to send data (%d)\n", bufLen);
                        // Holds 1 when the byte went out, or a negative value on failure or
                        // timeout; only positive results are logged as sent.
                        numWritePackets = connection.bulkTransfer(outEndpoint, databuffer, bufLen, 100);
                        if (numWritePackets > 0) {
                            Log.d("SioUsbDevice","create SioUsbDevice()");
                            SioUsbManager.logger.printf("SioUsbDevice.Sent data (%d)\n", numWritePackets);
                        }

                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.d("SioUsbDevice","SioUsbDevice.write. Device is null");
                    SioUsbManager.logger.print("SioUsbDevice.write. Device is null\n");
                }
            }
        }

    }

}
