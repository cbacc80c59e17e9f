/*
 * Models one BLE peripheral at a fixed address. After service discovery it reduces the peripheral
 * to an integer service type, then uses that type to choose which characteristics to read at
 * start-up and which to write to. discoverCharacteristics keeps a copy of the discovered
 * service/characteristic pairs in gattServices and sets serviceType. onServicesDiscovered then
 * runs configureDevice, which issues the first reads and, for some types, posts a delayed name
 * request. sendText and sendBytes split outgoing data into maxChunkSize pieces for the type's
 * write characteristic, while onDataRead routes incoming reads to a name parser or the Listener
 * and decodes battery reads. Every one of these switches on serviceType, so discovery must run
 * first; while serviceType is -1 no case matches and sends return 1 without writing.
 */
package app.ble;

import app.ble2.BleApi;
import app.ble2.NamePair;
import app.ble2.ResultLookup;
import app.ble2.UuidNames;
import app.bluetooth.Hasher;
import app.device.config.AppLog;
import app.device.config.DeviceRegistry;
import app.device.config.InstanceHolder;
import app.device.config.SioDevice;
import com.garrobex.blelib.BleManagerHolder;

import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

public class LeDevice
{
    /**
     * Peripheral address passed to every gatt write and read and used as the key for every
     * registry lookup in this class.
     */
    String address;
    /**
     * Set from BleManagerHolder.getManager() in the constructor; every characteristic read and
     * write and the auto-connect setting go through it.
     */
    BleApi gatt;
    /**
     * Also set from BleManagerHolder.getManager(); used only for the lookupCode and lookupIndex
     * calls.
     */
    ResultLookup modeReader;
    DeviceRegistry deviceList;
    /**
     * Consulted only by isGenuine.
     */
    AppLog licenseChecker;
    /**
     * Receives every report this class produces: name texts and results with their codes, raw
     * characteristic data and battery levels.
     */
    Listener listener;

    /**
     * The found flags are cleared at the start of each discoverCharacteristics pass and set as
     * matching services are seen. Inside that loop they only decide which group of characteristic
     * UUIDs gets logged; nothing else reads them.
     */
    boolean truConnectFound;
    boolean opticonFound;
    boolean batteryFound;
    boolean uhfFound;
    boolean distoFound;
    boolean serialIoFound;
    boolean buttonFound;
    boolean twn4Found;
    boolean weightScaleFound;
    boolean hm10Found;
    boolean probeFound;
    boolean bb2eFound;
    boolean ultraBb2Found;
    boolean re40Found;
    /**
     * Stays -1 until a battery-level read arrives in onDataRead.
     */
    int batteryLevel = -1;
    /**
     * -1 means no known service was found. discoverCharacteristics only assigns 0 to 11 and 13,
     * and every switch in this class uses the same numbers.
     */
    int serviceType = -1;
    /**
     * Copy of the last non-null discovery list. isCharacteristicPresent, isServicePresent and
     * readBatteryLevel search it, and it stays null until the first discovery.
     */
    ArrayList gattServices = null;
    /**
     * Set to true at the end of configureDevice and never cleared; onServicesDiscovered only logs
     * when it is still false.
     */
    boolean started = false;
    int pendingCount = 0;
    /**
     * Chunk length: characters for sendText and bytes for sendBytes. For example, 45 bytes are
     * written as 20, 20 and 5.
     */
    int maxChunkSize = 20;
    private int lastServiceType = -1;

    /**
     * Callbacks through which results leave this class. The address argument is always this
     * device's address.
     */
    public interface Listener
    {
        /**
         * This class passes code 1 after a name request is sent, 4 with a parsed name, 0 when
         * parsing fails, and 6 after either outcome.
         */
        void onText(String address, int code, String text);
        /**
         * Uses the same codes as onText. It is called from the parseBleName1862 path and from
         * readUserMemory.
         */
        void onResult(String address, int code, String text);
        /**
         * Called only from configureDevice, with 500 and false, when no delayed name request was
         * scheduled.
         */
        void resetConnection(String address, int code, boolean flag);
        void onBatteryLevel(String address, int level);
        /**
         * charUUID is "" for each type's main data characteristic and the real UUID for secondary
         * ones; len is always data.length.
         */
        void onData(String address, String charUUID, byte[] data, int len);
    }


    /**
     * Stores the address and listener and fetches the shared manager, registry and instance
     * holder. Nothing is sent to the peripheral until discovery and configuration run.
     */
    LeDevice(String devAddr, Listener listener_) {
        address = devAddr;
        listener = listener_;
        gatt = BleManagerHolder.getManager();
        modeReader = BleManagerHolder.getManager();
        deviceList = DeviceRegistry.getInstance();
        licenseChecker = InstanceHolder.getInstance();
    }


    /**
     * Handles the name reply for types 10, 11 and 13. It cuts the bytes at the first zero, parses
     * the text with NordicResponse, and on return code 0 converts the data with
     * Hasher.convertToUtf8 and reports it with code 4; any other outcome reports code 0. In both
     * cases the registry entry gets state 0 and type 0, and code 6 follows.
     */
    private void parseBleNameNordic(String address, byte[] data, int len)
    {
        AppLog.LOG.printf( "LeDevice.ParseBleNameBB2eNordic [l=%d]\n", len);

        String strHex = "";
        // The hex dump covers the whole array, not just len bytes; onDataRead passes data.length,
        // so the two are equal.
        for (int i = 0; i < data.length; i++) {
            strHex += (String.format(" %02X", (byte) (data[i] & 0xFF)));
        }
        AppLog.LOG.printf("ParseBleNameBB2eNordic.Data:%s\n", strHex);

        // indNull is the first zero byte within len, or -1 if there is none.
        int indNull = -1;
        for (int i = 0; i < len; i++) {
            if (data[i] == 0) {
                indNull = i;
                break;
            }
        }

        if(len > 0){
            String sCmdData;
            // A zero at index 0 gives indNull 0, which takes the else branch and decodes the whole
            // array. For example, bytes 'O','K',0,'x' become "OK", while the same bytes with no
            // zero decode in full. Both use the platform default charset.
            if(indNull > 0){
                byte[] buf = new byte[indNull];
                System.arraycopy(data, 0, buf, 0, indNull);
                sCmdData = new String(buf);
            }
            else{
                sCmdData = new String(data);
            }

            AppLog.LOG.printf("LeDevice.ParseBleNameBB2eNordic[indNull=%d]: %s\n", indNull, sCmdData);
            NordicResponse parser = NordicResponse.parse(sCmdData);
            if (parser != null && parser.getRetCode() == 0) {
                String strTmp = parser.getData();
                String sHash = Hasher.convertToUtf8(strTmp);
                AppLog.LOG.printf("CMD_READ_BLE_NAME: CmdText=%s\n sHash=%s\n", strTmp, sHash);
                // The registry entry is dereferenced without a null check. onDataRead enters this
                // method only after getDeviceByAddress has returned non-null.
                SioDevice pSioDevice = deviceList.getDeviceByAddress(address);
                DeviceStateManager.getInstance().setStateCode(pSioDevice, 0);
                deviceList.setDeviceType(pSioDevice.getAddress(), 0);

                if(sHash.length() == 0)AppLog.LOG.print("LeDevice.ParseBleNameBB2eNordic: BLE NAME IS EMPTY -----\n");

                // Carriage returns are stripped from the name. A null converted name would throw
                // here, and an empty one is only logged before being reported.
                listener.onText(address,4,sHash.replace("\r", ""));
                listener.onText(address,6,null);
            }
            else
            {
                 SioDevice pSioDevice = deviceList.getDeviceByAddress(address);
                 DeviceStateManager.getInstance().setStateCode(pSioDevice, 0);
                 deviceList.setDeviceType(pSioDevice.getAddress(), 0);

                if(parser != null){
                    AppLog.LOG.printf("LeDevice.ParseBleNameBB2eNordic ERR: %s\n", NordicResponse.describeRetCode(parser.getRetCode()));
                }

                AppLog.LOG.print("LeDevice.ParseBleNameBB2e_Nordic: ERR\n");
                listener.onText(address,0,null);
                listener.onText(address,6,null);
            }
        }

    }

    /**
     * Runs 300 ms after configureDevice for type 0, posted on the main looper, and asks
     * modeReader.lookupCode for this address. Its result does not come back through this method.
     */
    private void readTruBleName()
    {
        AppLog.LOG.print("ConfigBLEdevice.postDelayed.run(). Wait for finish of setNotify(300ms). Then start getTruBleName\n" );
        modeReader.lookupCode(address);

    }

    /**
     * Runs 150 ms after configureDevice for type 2. The 16-character command plus the CR that
     * sendText adds fits one 20-character chunk. The reply is parsed by parseBleName1862 while the
     * registry still reports a name is needed.
     */
    private void readUserMemory()
    {
        AppLog.LOG.print("ConfigBLEdevice. delay 150 ms\n" );
        String sCommand = "#@usr_memrd=0,64";
        sendString(sCommand);
        listener.onResult(address, 1, null);
    }

    /**
     * Scheduled by configureDevice for type 10. The body matches sendStartCommand and
     * sendDeferredCommand, which are scheduled for types 11 and 13; all three send the
     * NordicResponse read-name command and report onText code 1 whatever the write returned.
     */
    private void sendEnableCommand()
    {
        AppLog.LOG.print("ConfigBLEdevice. delay 150 ms\n" );
        String strCMD = NordicResponse.prepareReadBleNameCommand();
        sendString(strCMD);
        listener.onText(address, 1, null);
    }

    /**
     * Scheduled 150 ms after configureDevice for type 11; the reply is handled by
     * parseBleNameNordic.
     */
    private void sendStartCommand()
    {
        AppLog.LOG.print("ConfigBLEdevice. delay 150 ms\n" );
        String strCMD = NordicResponse.prepareReadBleNameCommand();
        sendString(strCMD);
        listener.onText(address, 1, null);
    }

    /**
     * Scheduled 150 ms after configureDevice for type 13; the reply is handled by
     * parseBleNameNordic.
     */
    private void sendDeferredCommand()
    {
        AppLog.LOG.print("ConfigBLEdevice. delay 150 ms\n" );
        String strCMD = NordicResponse.prepareReadBleNameCommand();
        sendString(strCMD);
        listener.onText(address, 1, null);
    }



    // ------------------------------------------------------------------------
    // Sends the text plus a trailing CR in chunks of maxChunkSize to the write characteristic of the found service
    public int sendText(String sUuidWrite, String sUuidRead, String text)
    {
        // Returns 1 for null text or when serviceType matches no case. Otherwise it returns the
        // result of the last write, stopping at the first nonzero result. For example, 23
        // characters plus CR make 24, sent as the first 20 characters and then the last 3 plus CR.
        String strData = "";
        int nRes = 1;

        if(text == null)return nRes;

        strData = text;
        strData +="\r";

        int len = strData.length();
        AppLog.LOG.printf("***LeDevice.SendToBLE_S [L=%d] [addr=%s] [service=%d] [str=%s]\n",len,address, serviceType, strData);
        while (strData.length() > 0)
        {
            String str;
            // Chunks are cut by character count, so the bytes written per chunk depend on how
            // gatt.writeString encodes them.
            if(strData.length() > maxChunkSize) {
                str = strData.substring(0, maxChunkSize);
                strData = strData.substring(maxChunkSize);
            }else{
                str = strData;
                strData = "";
            }

            AppLog.LOG.printf("***LeDevice.SendDataToBLE_S [addr=%s] [%s]\n", address, str);
            // Each type except 5 and 9 writes to one fixed characteristic, so the two UUID
            // arguments only matter for those two types.
            switch (serviceType)
            {
                case 0: //TruConnect
                    nRes = gatt.writeString(address,"1cce1ea8-bd34-4813-a00a-c76e028fadcb",str);
                    break;
                case 1: // OPTICON_OPN2006
                    nRes = gatt.writeString(address,"708346f9-2a8f-4df6-aba8-b94625aede49",str);
                    break;
                case 2: // 1862_UHF
                    nRes = gatt.writeString(address,"cc330a40-fb09-11e1-a84d-0002a5d5c51b",str);
                    break;
                case 3: // DISTO_X310
                    nRes = gatt.writeString(address,"3ab10109-f831-4395-b29d-570977d5bf94",str);
                    break;
                case 4: // SERIALIO
                    nRes = gatt.writeString(address,"4965c717-8edf-42fe-9233-16a44f9589b3", str);
                    break;
                case 5: // BUTTON
                    // Type 5 falls back to a fixed service/characteristic pair when either
                    // argument is empty. If the pair is not in gattServices, nRes keeps its
                    // earlier value, which is 1 on the first chunk, so the loop stops.
                    if(sUuidWrite == null || sUuidWrite.length() == 0 || sUuidRead == null || sUuidRead.length() == 0){sUuidWrite = "00001802-0000-1000-8000-00805f9b34fb"; sUuidRead = "00002a06-0000-1000-8000-00805f9b34fb";}
                    if(isCharacteristicPresent(sUuidWrite, sUuidRead, gattServices)){
                        nRes = gatt.writeStringWithKey(address,sUuidWrite,sUuidRead, str);
                    }
                    break;
                case 6: // TWN4
                    nRes = gatt.writeString(address,"43c29edf-2f0a-4c43-aa22-489d169ec752", str);
                    break;
                case 7: // WEIGHT_SCALE
                    nRes = gatt.writeString(address,"6e400002-b5a3-f393-e0a9-e50e24dcca9e", str);
                    break;
                case 8: // HM10
                    nRes = gatt.writeString(address,"0000ffe1-0000-1000-8000-00805f9b34fb", str);
                    break;
                case 9: // NORDIC_ZHAGA
                    // Type 9 has no fallback in this method, so the given pair itself must appear
                    // in gattServices for anything to be written.
                    if(isCharacteristicPresent(sUuidWrite, sUuidRead, gattServices)){
                        nRes = gatt.writeStringWithKey(address,sUuidWrite,sUuidRead, str);
                    }
                    break;
                case 10: // BB2e
                    nRes = gatt.writeString(address,"3cc30002-cb91-4947-bd12-80d2f0535a30", str);
                    break;
                case 11: // ULTRA_BB2
                    nRes = gatt.writeString(address,"d7080002-052c-46c4-9978-c0977bebf328", str);
                    break;
                case 13: // ULTRA_RE40
                    nRes = gatt.writeString(address,"c1ff0002-c47e-424d-9495-fb504404b8f5", str);
                    break;
            }
            // A nonzero result stops the remaining chunks. Chunks already written stay written, so
            // the peripheral may hold a partial message.
            if(nRes != 0)
            {
                break;
            }
        }
        return nRes;
    }

    /**
     * Works like sendText but on raw bytes, with no CR added, and chunks by byte offset. For
     * example, 45 bytes go out from offsets 0, 20 and 40 with lengths 20, 20 and 5. Returns 1 for
     * null data or an unmatched type, otherwise the last write result.
     */
    public int sendBytes(String sUuidWrite, String sUuidRead, byte[] data)
    {
        byte buf[];
        int nRes = 1;
        if(data == null)return nRes;
        int nCmdLen = data.length;
        int startInd = 0;
        String sData = "";
        try {
            // The UTF-8 decoding is used only in the log line below; a failed decode leaves it
            // empty and the send continues.
            sData = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        AppLog.LOG.printf("*** LeDevice.SendToBLE_B.[L=%d] [service=%d] Data=%s\n", nCmdLen, serviceType, sData);

        while (startInd < nCmdLen) {
            int nLen = nCmdLen - startInd;
            if (nLen > maxChunkSize) nLen = maxChunkSize;

            buf = new byte[nLen];
            System.arraycopy(data, startInd, buf, 0, nLen);
            startInd += nLen;

            AppLog.LOG.printf("*** LeDevice.SendToBLE_B [addr=%s] [l=%d]\n", address, nLen);
            switch (serviceType) {
                case 0: //TruConnect
                    nRes = gatt.writeBytes(address, "1cce1ea8-bd34-4813-a00a-c76e028fadcb", ByteBuffer.wrap(buf));
                    break;
                case 1: // OPTICON_OPN2006
                    nRes = gatt.writeBytes(address, "708346f9-2a8f-4df6-aba8-b94625aede49", ByteBuffer.wrap(buf));
                    break;
                case 2: // 1862_UHF
                    nRes = gatt.writeBytes(address, "cc330a40-fb09-11e1-a84d-0002a5d5c51b", ByteBuffer.wrap(buf));
                    break;
                case 3: // DISTO_X310
                    nRes = gatt.writeBytes(address, "3ab10109-f831-4395-b29d-570977d5bf94", ByteBuffer.wrap(buf));
                    break;
                case 4: // SERIALIO
                    nRes = gatt.writeBytes(address, "4965c717-8edf-42fe-9233-16a44f9589b3", ByteBuffer.wrap(buf));
                    break;
                case 5: // BUTTON
                    // As in sendText, type 5 substitutes its default pair when either UUID is
                    // empty and writes only if the pair was discovered.
                    if(sUuidWrite == null || sUuidWrite.length() == 0 || sUuidRead == null || sUuidRead.length() == 0){sUuidWrite = "00001802-0000-1000-8000-00805f9b34fb"; sUuidRead = "00002a06-0000-1000-8000-00805f9b34fb";}
                    if(isCharacteristicPresent(sUuidWrite, sUuidRead, gattServices)){
                        nRes = gatt.writeBytesWithKey(address, sUuidWrite, sUuidRead,ByteBuffer.wrap(buf));
                    }
                    break;
                case 6: // TWN4
                    nRes = gatt.writeBytes(address, "43c29edf-2f0a-4c43-aa22-489d169ec752", ByteBuffer.wrap(buf));
                    break;
                case 7: // WEIGHT_SCALE
                    nRes = gatt.writeBytes(address, "6e400002-b5a3-f393-e0a9-e50e24dcca9e", ByteBuffer.wrap(buf));
                    break;
                case 8: // HM10
                    nRes = gatt.writeBytes(address, "0000ffe1-0000-1000-8000-00805f9b34fb", ByteBuffer.wrap(buf));
                    break;
                case 9: // NORDIC_ZHAGA
                    // Unlike sendText, type 9 has a default pair here, used when either UUID is
                    // empty.
                    if(sUuidWrite == null || sUuidWrite.length() == 0 || sUuidRead == null || sUuidRead.length() == 0){sUuidWrite = "5347aac0-fb94-11e2-a8e4-f23c91aec05e"; sUuidRead = "5347aac6-fb94-11e2-a8e4-f23c91aec05e";}
                    if(isCharacteristicPresent(sUuidWrite, sUuidRead, gattServices)){
                        nRes = gatt.writeBytesWithKey(address, sUuidWrite, sUuidRead,ByteBuffer.wrap(buf));
                    }
                    break;
                case 10: // BB2e
                    nRes = gatt.writeBytes(address, "3cc30002-cb91-4947-bd12-80d2f0535a30", ByteBuffer.wrap(buf));
                    break;
                case 11: // ULTRA_BB2
                    nRes = gatt.writeBytes(address, "d7080002-052c-46c4-9978-c0977bebf328", ByteBuffer.wrap(buf));
                    break;
                case 13: // ULTRA_RE40
                    nRes = gatt.writeBytes(address, "c1ff0002-c47e-424d-9495-fb504404b8f5", ByteBuffer.wrap(buf));
                    break;
            }
            if (nRes != 0) {
                break;
            }
        }
        return nRes;
    }

    // ------------------------------------------------
    // For the button service Param selects the alert service: 1 - immediate alert, 2 - link loss
    public int sendData(byte[] data, int Param)
    {
        // For types other than 5, both UUIDs stay empty and sendBytes writes to the type's fixed
        // characteristic. For example, Param 2 on type 5 pairs the second alert service with the
        // shared alert-level characteristic.
        int res;
        String sUuidWrite = "";
        String sUuidRead = "";

        AppLog.LOG.printf("LeDevice.writeData.reade_write_service:%d  Param:%d\n", serviceType, Param);

        if(serviceType == 5)
        {
            sUuidRead = "00002a06-0000-1000-8000-00805f9b34fb";
            if (Param == 1) {
                sUuidWrite = "00001802-0000-1000-8000-00805f9b34fb";
            } else if (Param == 2) {
                sUuidWrite = "00001803-0000-1000-8000-00805f9b34fb";
            } else {
                // Any other Param clears the read UUID, which makes sendBytes fall back to its own
                // default type-5 pair.
                sUuidRead = "";
            }
        }

        res = sendBytes(sUuidWrite, sUuidRead, data);
        return res;
    }


    // ------------------------------------------------
    // TruConnect only: writes the stream or remote command mode to the mode characteristic
    public int setMode(int mode)
    {
        // Returns 33 without writing when the detected type is not 0.
        if(serviceType != 0) return  33;

        byte[] bytesData = new byte[1];
        // Overwritten in every branch below. Input 0 writes byte 1, input 1 writes byte 3, and any
        // other value also writes 1, so setMode(7) writes 1.
        bytesData[0] = (byte)mode;
        String sMod = "";
        switch (mode)
        {
            case 0:
                mode = 1;
                sMod = String.format("STREAM_MODE(%d)", mode);
                bytesData[0] = (byte)mode;
                break;
            case 1:
                mode = 3;
                sMod = String.format("REMOTE_COMMAND_MODE(%d)", mode);
                bytesData[0] = (byte)mode;
                break;
            default:
                mode = 1;
                sMod = String.format("STREAM_MODE(%d)", mode);
                bytesData[0] = (byte)mode;
                break;
        }

        int res = gatt.writeBytes(address, "20b9794f-da1a-4d14-8014-a0fb9cefb2f7", ByteBuffer.wrap(bytesData));
        // Returns the raw write result; the label only affects the log line.
        AppLog.LOG.printf(String.format("Set mode = %s\n", sMod), res);

        return res;
    }


    // ------------------------------------------------
    public void configureDevice()
    {
        SioDevice pSioDevice = deviceList.getDeviceByAddress(address);
        // Returns before started is set when the address is not in the registry.
        if(pSioDevice == null){AppLog.LOG.printf("----- ConfigBLEdevice. There is no device in device list!!! : %s ------\n", address); return;}

        int bNeedName = pSioDevice.getNeedBleName();
        int delay = bNeedName; // stays non-zero while a delayed name request may be pending
        AppLog.LOG.printf("ConfigBLEdevice [%s] NeedBleName:%B type_service:%d\n", address, bNeedName, serviceType);
        switch (serviceType)
        {
            case 0: // TruConnect
                gatt.readValue(address,"cacc07ff-ffff-4c48-8fae-a9ef71b75e26",true);
                gatt.readValue(address,"20b9794f-da1a-4d14-8014-a0fb9cefb2f7",true);

                if (bNeedName > 0) {
                    delay = 300;
                    // Posted on the main looper, so the type-0 request runs there whatever thread
                    // called configureDevice.
                    new Handler(Looper.getMainLooper()).postDelayed(
                            () -> readTruBleName(), delay);
                }
                break;

            case 1:  //"TYPE_OPTICON":
                gatt.readValue(address, "720330f4-1db7-4fd7-ae5a-87e5bd942880", true);
                // The battery characteristic is read only when it was discovered under the battery
                // service; isCharacteristicPresent requires both on the same pair.
                if (isCharacteristicPresent("0000180f-0000-1000-8000-00805f9b34fb", "00002a19-0000-1000-8000-00805f9b34fb", gattServices)) {
                    gatt.readValue(address, "00002a19-0000-1000-8000-00805f9b34fb", true);
                }
                delay = 0;
                break;
            case 2: //1862_UHF"
                gatt.readValue(address, "cc330a40-fb09-11e1-a84d-0002a5d5c51b", true);
                if (bNeedName > 0) {
                    delay = 150;
                    // A Handler built with no argument binds to the calling thread's Looper, so
                    // this and the type 10, 11 and 13 branches need configureDevice to run on a
                    // thread that has one.
                    new Handler().postDelayed(
                            () -> readUserMemory(), delay);
                }
                break;
            case 3: //"DISTO_X310"::
                gatt.readValue(address,"3ab10101-f831-4395-b29d-570977d5bf94", true);

                if (isCharacteristicPresent("0000180f-0000-1000-8000-00805f9b34fb", "00002a19-0000-1000-8000-00805f9b34fb", gattServices)) {
                    gatt.readValue(address, "00002a19-0000-1000-8000-00805f9b34fb", true);
                    // The battery level is read twice, with readValue and readString; both results
                    // arrive in onDataRead and are decoded there.
                    gatt.readString(address, "00002a19-0000-1000-8000-00805f9b34fb");
                }
                // The command characteristic is read as a string. isCharacteristicPresent matches
                // UUIDs with case-sensitive equals, but no presence check is made here.
                gatt.readString(address,"3ab1010C-f831-4395-b29d-570977d5bf94");
                delay = 0;
                break;
            case 4: // "SerialIO_Service":
                gatt.readValue(address,"208e20a7-a26c-432f-a971-a67e9558a38f", true);
                delay = 0;
                break;
            case 5: // "TYPE_BUTTON":

                // Type 5 goes through sendCommand on the 0000ffe0/0000ffe1 pair rather than
                // readValue. The button-state reads from that characteristic are forwarded by
                // onDataRead.
                gatt.sendCommand(address,"0000ffe0-0000-1000-8000-00805f9b34fb", "0000ffe1-0000-1000-8000-00805f9b34fb", true);

                if (isCharacteristicPresent("0000180f-0000-1000-8000-00805f9b34fb", "00002a19-0000-1000-8000-00805f9b34fb", gattServices)) {
                    gatt.readValue(address, "00002a19-0000-1000-8000-00805f9b34fb", true);
                    gatt.readString(address,"00002a19-0000-1000-8000-00805f9b34fb");
                }
                delay = 0;
                break;
            case 6: // TWN4
                gatt.readValue(address,"43c29edf-2f0a-4c43-aa22-489d169ec752", true);
                delay = 0;
                break;
            case 7: // "WEIGHT_SCALE":
                gatt.readValue(address, "00002a9d-0000-1000-8000-00805f9b34fb", true);
                gatt.readValue(address, "6e400003-b5a3-f393-e0a9-e50e24dcca9e", true);
                // Type 7 calls readValue on the battery characteristic without a presence check,
                // and calls readString only when the characteristic is present.
                gatt.readValue(address, "00002a19-0000-1000-8000-00805f9b34fb", true);
                if (isCharacteristicPresent("0000180f-0000-1000-8000-00805f9b34fb", "00002a19-0000-1000-8000-00805f9b34fb", gattServices)) {
                    gatt.readString(address, "00002a19-0000-1000-8000-00805f9b34fb");
                }
                delay = 0;
                break;
            case 8: //HM10
                gatt.readValue(address, "0000ffe1-0000-1000-8000-00805f9b34fb", true);
                delay = 0;
                break;
            case 9: // NORDIC_ZHAGA
                gatt.readValue(address, "5347aac7-fb94-11e2-a8e4-f23c91aec05e", true);
                delay = 0;
                break;

            case 10: // BB2e
                gatt.readValue(address, "3cc30003-cb91-4947-bd12-80d2f0535a30", true);
                if (bNeedName > 0) {
                    delay = 150;
                    new Handler().postDelayed(
                            () -> sendEnableCommand(), delay);
                }
                break;

            case 11: // ULTRA_BB2
                gatt.readValue(address, "d7080003-052c-46c4-9978-c0977bebf328", true);
                if (bNeedName > 0) {
                    delay = 150;
                    new Handler().postDelayed(
                            () -> sendStartCommand(), delay);
                }
                break;
            case 13: // ULTRA_RE40
                gatt.readValue(address, "c1ff0003-c47e-424d-9495-fb504404b8f5", true);
                if (bNeedName > 0) {
                    delay = 150;
                    new Handler().postDelayed(
                            () -> sendDeferredCommand(), delay);
                }
                break;
        }

        // resetConnection fires only when no delayed step was scheduled; the scheduled runnables
        // never call it themselves.
        if (delay == 0) {
            listener.resetConnection(address, 500, false);
        }
        // Set even when serviceType matched no case above.
        started = true;
    }


    // Parses the BLE name response of a 1862 UHF reader
    void parseBleName1862(String address, byte[] data, int len)
    {
        // Builds a reply string from the bytes, splits it at carriage returns, and reports each
        // part. An "OK" first field reports the second comma field as the name with code 4,
        // anything else reports code 0, and every part ends with code 6.
        AppLog.LOG.printf( "LeDevice.ParseBleName1862_UHF [l=%d]\n", len);

        String strHex = "";
        for (int i = 0; i < data.length; i++) {
            strHex += (String.format(" %02X", (byte) (data[i] & 0xFF)));
        }
        AppLog.LOG.printf("Data:%s\n", strHex);

        // indNull is the first zero byte within len, or -1 if there is none.
        int indNull = -1;
        for (int i = 0; i < len; i++) {
            if(data[i] == 0){
                indNull = i;
                break;
            }
        }

        int cntFF = 0;
        int indexEnd;
        // When there is no zero, a run of 0xFF bytes at the end is counted in cntFF and the first
        // of them is overwritten with 0, which modifies the caller's array. indNull becomes the
        // index of the last byte that is not 0xFF, so the copy below takes only the bytes before
        // that index.
        if(indNull == -1)
        { // Check for continuous sequence if FF-s from the end
            indexEnd = len-1;
            while (indexEnd >= 0)
            {
                if((data[indexEnd] & 0xFF) != 0xFF) break;
                indexEnd--;
                cntFF++;
            }

            if(cntFF > 0){
                data[len-cntFF] = 0;
            }

            if(cntFF> 0){
                for (int i = 0; i < data.length; i++) {
                    strHex += (String.format(" %02X", (byte) (data[i] & 0xFF)));
                 }
                AppLog.LOG.printf("Updated Data[cntFF=%d]:%s\n",cntFF, strHex);
                indNull = indexEnd;
            }
        }

        if(len > 0){
            String sCmdData;
            // As in parseBleNameNordic, indNull 0 or -1 decodes the whole array with the platform
            // default charset.
            if(indNull > 0){
                 byte[] buf = new byte[indNull];
                System.arraycopy(data, 0, buf, 0, indNull);
                sCmdData = new String(buf);
            }
            else{
                sCmdData = new String(data);
            }

            AppLog.LOG.printf("LeDevice.ParseBleName1862_UHF[indNull=%d]: %s\n", indNull, sCmdData);
            // Nothing is reported unless the text holds a CR after its first character or more
            // than 64 bytes arrived. Example: "OK,NAME\r" (8 bytes, no zero, no 0xFF) splits into
            // "OK,NAME", whose fields give the name "NAME", reported with code 4 and then code 6.
            if(sCmdData.indexOf("\r") > 0 || len > 64)
            {
                String[] parts = sCmdData.split("\r");
                for (int i = 0; i < parts.length; i++) {
                    String[] vals = parts[i].split(",");
                    String strTmp = vals[0];

                    if (strTmp!=null && strTmp.equalsIgnoreCase("OK")){
                        // The registry entry is dereferenced without a check here and in the else
                        // branch below. onDataRead enters this method only after
                        // getDeviceByAddress has returned non-null.
                        SioDevice pSioDevice = deviceList.getDeviceByAddress(address);
                        DeviceStateManager.getInstance().setStateCode(pSioDevice, 0);
                        deviceList.setDeviceType(pSioDevice.getAddress(), 0);

                        String strBLEName;
                        if(vals.length > 1 && (strTmp = vals[1]) != null){
                            AppLog.LOG.printf("--- Data of READ_BLE_NAME: %s\n", strTmp);
                            int nLen = strTmp.length();
                            strBLEName = "";
                            // cntFF characters are cut from the end of the name field. When the
                            // field is no longer than cntFF, the name stays empty but is still
                            // reported.
                            if(nLen > cntFF)strBLEName = strTmp.substring(0,nLen-cntFF);
                            AppLog.LOG.printf("--- strBLEName=%s\n", strBLEName);
                            AppLog.LOG.printf("LeDevice.ParseBleName1862_UHF blename[%d]: %s\n",strBLEName.length(), strBLEName);

                        } else{
                            strBLEName = "";
                        }

                        if(strBLEName.length() == 0)AppLog.LOG.print("LeDevice.ParseBleName1862_UHF: BLE NAME IS EMPTY -----\n");

                        listener.onResult(address,4, strBLEName.replace("\r", ""));
                    }
                    else{
                        SioDevice pSioDevice = deviceList.getDeviceByAddress(address);
                        DeviceStateManager.getInstance().setStateCode(pSioDevice, 0);
                        deviceList.setDeviceType(pSioDevice.getAddress(), 0);

                        // The second field of an ERR reply is only logged; the listener gets code
                        // 0 without it.
                        if(vals[0].startsWith("ERR") && vals.length > 1){
                            String strError;
                            if((strError = vals[1]) != null){
                                AppLog.LOG.printf("LeDevice.ParseBleName1862_UHF ERR: %s\n",strError);
                            }
                        }

                        AppLog.LOG.print("LeDevice.ParseBleName1862_UHF: ERR\n");
                        listener.onResult(address,0,null);
                    }

                    // Code 6 is sent after each CR-separated part, so a reply with two parts
                    // produces two code-6 calls.
                    listener.onResult(address,6,null);
                }// end for
            }
        }
    }

    /**
     * Requests a string read of the battery characteristic only when it was discovered under the
     * battery service. The value arrives through onDataRead, which updates batteryLevel and calls
     * onBatteryLevel.
     */
    void readBatteryLevel()
    {
        AppLog.LOG.printf("*** LeDevice.ReadBatteryLevel [addr=%s]\n", address);
        if (gatt != null && isCharacteristicPresent("0000180f-0000-1000-8000-00805f9b34fb", "00002a19-0000-1000-8000-00805f9b34fb", gattServices)) {
            gatt.readString(address, "00002a19-0000-1000-8000-00805f9b34fb");
        }
    }

    public int getServiceType() {
        return serviceType;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    // _____________________________________________________________________________________________________________
    public int discoverCharacteristics(ArrayList gattServices)
    {
        NamePair pair;
        String uuid;
        String uuidCharacteristic;

        // The reset happens before the null check, so a null list returns -1 but leaves
        // gattServices and the found flags from the previous discovery in place.
        serviceType = -1;

        if(gattServices == null)return -1;
        // ArrayList.clone is shallow: later changes to the caller's list do not reach this copy,
        // but the NamePair objects are shared.
        this.gattServices = (ArrayList)gattServices.clone();
        AppLog.LOG.printf("**** getGattCharacteristics[%s]. Count=%d ****\n", address, gattServices.size());
        this.truConnectFound = false;
        this.batteryFound = false;
        this.opticonFound = false;
        this.uhfFound = false;
        this.distoFound = false;
        this.serialIoFound = false;
        this.buttonFound = false;
        this.twn4Found = false;
        this.weightScaleFound = false;
        this.hm10Found = false;
        this.probeFound = false;
        this.bb2eFound = false;
        this.ultraBb2Found = false;
        this.re40Found = false;

        Iterator iterator = this.gattServices.iterator();
        while (iterator.hasNext())
        {
            pair = (NamePair) iterator.next();
            if(pair == null) continue;
            // Pairs whose getters throw are skipped and do not affect the result.
            try
            {
                uuid = pair.getName();
                uuidCharacteristic = pair.getValue();
            }
            catch (Exception e)
            {
                continue;
            }
            AppLog.LOG.printf("%s\n",  String.format("Service:%s\nCharacteristic:%s", UuidNames.lookupName(uuid, uuid), UuidNames.lookupName(uuidCharacteristic, uuidCharacteristic)));

            // Example: a list holding the type-10 service followed by the battery service returns
            // 10 and also sets batteryFound.
            if(uuid.equals("175f8f23-a570-49bd-9627-815a6a27de2a")){
                serviceType = 0;
                truConnectFound = true;
                AppLog.LOG.printf("**** Found TruConnect Services! [reade_write_service=%d]****\n",serviceType);
            }
            else if (uuid.equals("0000180f-0000-1000-8000-00805f9b34fb")) {
                this.batteryFound = true;
                AppLog.LOG.print("**** Found Battery Service! ****\n");
            }
            else if (uuid.equals("46409be5-6967-4557-8e70-784e1e55263b")) {
                serviceType = 1;
                this.opticonFound = true;
                AppLog.LOG.print("**** Found OPTICON_OPN2006 Service! ****\n");
            }
            else if (uuid.equals("3a1bc6e0-fb06-11e1-b9c2-0002a5d5c51b")) {
                serviceType = 2;
                this.uhfFound = true;
                AppLog.LOG.print("**** Found 1862_UHF Service! ****\n");
            }
            else if (uuid.equals("3ab10100-f831-4395-b29d-570977d5bf94")) {
                serviceType = 3;
                this.distoFound = true;
                AppLog.LOG.print("**** Found DISTO Service! ****\n");
            }
            else if (uuid.equals("90f17e8c-01ea-4cb1-9822-c0282a797b2f")) {
                serviceType = 4;
                this.serialIoFound = true;
                AppLog.LOG.print("**** Found SERIALIO Service! ****\n");
            }
            else if (uuid.equals("00001802-0000-1000-8000-00805f9b34fb")) {
                serviceType = 5;
                this.buttonFound = true;
                AppLog.LOG.print("**** Found iTag BUTTON_SERVICE! ****\n");
            }
            else if (uuid.equals("5a44c004-4112-4274-880e-cd9b3daedf8e")) {
                serviceType = 6;
                this.twn4Found = true;
                AppLog.LOG.print("**** Found TWN4 Service! ****\n");
            }
            else if (uuid.equals("0000181d-0000-1000-8000-00805f9b34fb") || uuid.equals("6e400001-b5a3-f393-e0a9-e50e24dcca9e")) {
                serviceType = 7;
                this.weightScaleFound = true;
                AppLog.LOG.print("**** Found WEIGHT_SCALE Service! ****\n");
            }
            else if (uuid.equals("0000ffe0-0000-1000-8000-00805f9b34fb")) {
                serviceType = 8;
                this.hm10Found = true;
                AppLog.LOG.print("**** Found HM10 Service! ****\n");
            }
            else if (uuid.equals("5347aac0-fb94-11e2-a8e4-f23c91aec05e")) {
                serviceType = 9;
                this.probeFound = true;
                AppLog.LOG.print("**** Found SERVICE_NORDIC_ZHAGA_UUID! ****\n");
            }
            else if (uuid.equals("3cc30001-cb91-4947-bd12-80d2f0535a30")) {
                serviceType = 10;
                this.bb2eFound = true;
                AppLog.LOG.printf("**** Found BB2e Nordic Services! [reade_write_service=%d]****\n",serviceType);
            }
            else if (uuid.equals("d7080001-052c-46c4-9978-c0977bebf328")) {
                serviceType = 11;
                this.ultraBb2Found = true;
                AppLog.LOG.printf("**** Found Ultra BB2 Nordic Services! [reade_write_service=%d]****\n",serviceType);
            }
            else if (uuid.equals("c1ff0001-c47e-424d-9495-fb504404b8f5")) {
                serviceType = 13;
                this.re40Found = true;
                AppLog.LOG.printf("**** Found ULTRA RE40 Services! [reade_write_service=%d]****\n",serviceType);
            }

            // Found flags stay set for the rest of the loop and are tested in a fixed order, so
            // once an earlier flag is set, later pairs are checked only against that flag's
            // characteristics. These branches only write log lines and never change serviceType.
            if (this.truConnectFound)
            {
                if (uuidCharacteristic.equals("20b9794f-da1a-4d14-8014-a0fb9cefb2f7")) {
                    AppLog.LOG.print("**** got CHARACTERISTIC_TRUCONNECT_MODE_UUID! ****\n");
                }
                else if (uuidCharacteristic.equals("1cce1ea8-bd34-4813-a00a-c76e028fadcb")) {
                    AppLog.LOG.print("**** got CHARACTERISTIC_TRUCONNECT_PER_RX_UUID! ****\n");
                }
                else if (uuidCharacteristic.equals("cacc07ff-ffff-4c48-8fae-a9ef71b75e26")) {
                    AppLog.LOG.print("**** got CHARACTERISTIC_TRUCONNECT_PER_TX_UUID! ****\n");
                }
            }
            else if (this.batteryFound)
            {
                if (uuidCharacteristic.equals("00002a19-0000-1000-8000-00805f9b34fb")) {
                    AppLog.LOG.print("**** got Battery_Level_UUID! ****\n");
                }
            }
            else if (this.opticonFound)
            {
                if (uuidCharacteristic.equals("708346f9-2a8f-4df6-aba8-b94625aede49")) {
                    AppLog.LOG.print("**** got CHARACTERISTIC_OPTICON_OPN2006_WRITE_UUID! ****\n");
                }
                else if (uuidCharacteristic.equals("720330f4-1db7-4fd7-ae5a-87e5bd942880")) {
                    AppLog.LOG.print("**** got CHARACTERISTIC_OPTICON_OPN2006_READ_UUID! ****\n");
                }
            }
            else if (this.uhfFound)
            {
                if (uuidCharacteristic.equals("cc330a40-fb09-11e1-a84d-0002a5d5c51b")) {
                    AppLog.LOG.print("**** got CHARACTERISTIC_1862_UHF_UUID! ****\n");
                }
            }
            else if (this.distoFound)
            {
                if (uuidCharacteristic.equals("3ab10101-f831-4395-b29d-570977d5bf94")) {
                    AppLog.LOG.print("**** got DISTO_CHARACTERISTIC_DISTANCE! ****\n");
                }
                if (uuidCharacteristic.equals("3ab10102-f831-4395-b29d-570977d5bf94")) {
                    AppLog.LOG.print("**** got DISTO_CHARACTERISTIC_DISTANCE_DISPLAY_UNIT! ****\n");
                }
                if (uuidCharacteristic.equals("3ab10103-f831-4395-b29d-570977d5bf94")) {
                    AppLog.LOG.print("**** got DISTO_CHARACTERISTIC_INCLINATION! ****\n");
                }
                if (uuidCharacteristic.equals("3ab10104-f831-4395-b29d-570977d5bf94")) {
                    AppLog.LOG.print("**** got DISTO_CHARACTERISTIC_INCLINATION_DISPLAY_UNIT! ****\n");
                }
                if (uuidCharacteristic.equals("3ab10105-f831-4395-b29d-570977d5bf94")) {
                    AppLog.LOG.print("**** got DISTO_CHARACTERISTIC_GEOGRAPHIC_DIRECTION! ****\n");
                }
                if (uuidCharacteristic.equals("3ab10106-f831-4395-b29d-570977d5bf94")) {
                    AppLog.LOG.print("**** got DISTO_CHARACTERISTIC_GEOGRAPHIC_DIRECTION_DISTPLAY_UNIT! ****\n");
                }
                if (uuidCharacteristic.equals("3ab10107-f831-4395-b29d-570977d5bf94")) {
                    AppLog.LOG.print("**** got DISTO_CHARACTERISTIC_HORIZONTAL_INCLINE! ****\n");
                }
                if (uuidCharacteristic.equals("3ab10108-f831-4395-b29d-570977d5bf94")) {
                    AppLog.LOG.print("**** got DISTO_CHARACTERISTIC_VERTICAL_INCLINE! ****\n");
                }
                if (uuidCharacteristic.equals("3ab10109-f831-4395-b29d-570977d5bf94")) {
                    AppLog.LOG.print("**** got DISTO_CHARACTERISTIC_COMMAND! ****\n");
                }
                if (uuidCharacteristic.equals("3ab1010A-f831-4395-b29d-570977d5bf94")) {
                    AppLog.LOG.print("**** got DISTO_CHARACTERISTIC_STATE_RESPONSE! ****\n");
                }
            }
            else if (this.serialIoFound)
            {
                if (uuidCharacteristic.equals("4965c717-8edf-42fe-9233-16a44f9589b3")) {
                    AppLog.LOG.print("**** got SERIALIO_CHARACTERISTIC_WRITE! ****\n");
                }
                else if (uuidCharacteristic.equals("208e20a7-a26c-432f-a971-a67e9558a38f")) {
                    AppLog.LOG.print("**** got SERIALIO_CHARACTERISTIC_READ! ****\n");
                }
            }
            else if (this.buttonFound)
            {
                if (uuidCharacteristic.equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                    AppLog.LOG.print("**** got BUTTON_STATE CHARACTERISTIC! ****\n");
                }
                else if (uuid.equals("00001802-0000-1000-8000-00805f9b34fb") && uuidCharacteristic.equals("00002a06-0000-1000-8000-00805f9b34fb")) {
                    AppLog.LOG.print("**** got IMMEDIATE_ALERT_LEVEL CHARACTERISTIC! ****\n");
                }
                else if (uuid.equals("00001803-0000-1000-8000-00805f9b34fb") && uuidCharacteristic.equals("00002a06-0000-1000-8000-00805f9b34fb")) {
                    AppLog.LOG.print("**** got LINK_LOSS_ALERT_LEVEL CHARACTERISTIC! ****\n");
                }
            }
            else if (this.twn4Found)
            {
                if (uuidCharacteristic.equals("43c29edf-2f0a-4c43-aa22-489d169ec752")) {
                    AppLog.LOG.print("**** got CHARACTERISTIC_TWN4_UUID! ****\n");
                }
            }
            else if (this.weightScaleFound)
            {
                if (uuidCharacteristic.equals("00002a9e-0000-1000-8000-00805f9b34fb")) {
                    AppLog.LOG.print("**** got CHARACTERISTIC_WEIGHT_SCALE_FEATURE! ****\n");
                }
                else if (uuidCharacteristic.equals("00002a9d-0000-1000-8000-00805f9b34fb")) {
                    AppLog.LOG.print("**** got CHARACTERISTIC_WEIGHT_SCALE_MEASURE! ****\n");
                }
                else if (uuidCharacteristic.equals("6e400002-b5a3-f393-e0a9-e50e24dcca9e")) {
                    AppLog.LOG.print("**** got CHARACTERISTIC_UART_RX! ****\n");
                }
                else if(uuidCharacteristic.equals("6e400003-b5a3-f393-e0a9-e50e24dcca9e")){
                    AppLog.LOG.print("**** got CHARACTERISTIC_UART_TX! ****\n");
                }
            }
            else if (this.hm10Found)
            {
                if (uuidCharacteristic.equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                    AppLog.LOG.print("**** got HM10_CHARACTERISTIC! ****\n");
                }
            }
            else if (this.probeFound)
            {
                if (uuidCharacteristic.equals("5347aac8-fb94-11e2-a8e4-f23c91aec05e")) {
                    AppLog.LOG.print("**** got PROBE_UUID_modes_CHARACTERISTIC! ****\n");
                }
                else if (uuidCharacteristic.equals("5347aac2-fb94-11e2-a8e4-f23c91aec05e")) {
                    AppLog.LOG.print("**** got PROBE_UUID_sn_CHARACTERISTIC! ****\n");
                }
                else if (uuidCharacteristic.equals("5347aac1-fb94-11e2-a8e4-f23c91aec05e")) {
                    AppLog.LOG.print("**** got PROBE_UUID_probe_type_CHARACTERISTIC! ****\n");
                }
                else if (uuidCharacteristic.equals("5347aac7-fb94-11e2-a8e4-f23c91aec05e")) {
                    AppLog.LOG.print("**** got PROBE_UUID_reading_CHARACTERISTIC! ****\n");
                }
                else if (uuidCharacteristic.equals("5347aac6-fb94-11e2-a8e4-f23c91aec05e")) {
                    AppLog.LOG.print("**** got PROBE_UUID_reading_enable_CHARACTERISTIC! ****\n");
                }
                else if (uuidCharacteristic.equals("5347aad1-fb94-11e2-a8e4-f23c91aec05e")) {
                    AppLog.LOG.print("**** got PROBE_UUID_reset_poweroff_CHARACTERISTIC! ****\n");
                }
            }
            else if (this.bb2eFound)
            {
                if (uuidCharacteristic.equals("3cc30002-cb91-4947-bd12-80d2f0535a30")) {
                    AppLog.LOG.print("**** got CHARACTERISTIC_BB2e_NORDIC_RX_UUID! ****\n");
                }
                else if (uuidCharacteristic.equals("3cc30003-cb91-4947-bd12-80d2f0535a30")) {
                    AppLog.LOG.print("**** got CHARACTERISTIC_BB2e_NORDIC_TX_UUID! ****\n");
                }
            }
            else if (this.ultraBb2Found)
            {
                if (uuidCharacteristic.equals("d7080002-052c-46c4-9978-c0977bebf328")) {
                    AppLog.LOG.print("**** got CHARACTERISTIC_ULTRA_BB2_NORDIC_RX_UUID! ****\n");
                }
                else if (uuidCharacteristic.equals("d7080003-052c-46c4-9978-c0977bebf328")) {
                    AppLog.LOG.print("**** got CHARACTERISTIC_ULTRA_BB2_NORDIC_TX_UUID! ****\n");
                }
            }
            else if (this.re40Found)
            {
                if (uuidCharacteristic.equals("c1ff0002-c47e-424d-9495-fb504404b8f5")) {
                    AppLog.LOG.print("**** got ULTRA_RE40_RX CHARACTERISTIC! ****\n");
                }
                else if (uuidCharacteristic.equals("c1ff0003-c47e-424d-9495-fb504404b8f5")) {
                    AppLog.LOG.print("**** got ULTRA_RE40_TX CHARACTERISTIC! ****\n");
                }
            }

        } // end while

        // The returned value is what onServicesDiscovered uses to decide whether to configure.
        AppLog.LOG.printf("type_service: %d\n",serviceType);

        return serviceType;
    }

    /**
     * Returns the device's Bluetooth bond state, or 0 when the device is not registered.
     */
    int getBoundState()
    {
        int state = 0;
        SioDevice pDevice = deviceList.getDeviceByAddress(address);
        if(pDevice != null){
            state = pDevice.getBoundState();
        }
        return state;
    }

    /**
     * Returns true when the list holds a pair with the given characteristic and, if uuidService is
     * non-empty, the given service on that same pair. A null or empty service means the
     * characteristic may sit under any service. A null list gives false. Example: with pairs (A,x)
     * and (B,y), the query (B,x) finds x only under A and returns false.
     */
    public boolean isCharacteristicPresent(String uuidService, String uuidCharacteristic, ArrayList list)
    {
        boolean b1 = false;
        boolean b2 = false;
        boolean bRet = false;

        boolean bCheckService = uuidService != null && uuidService.length() > 0;
        if(list != null)
        {
            Iterator iterator = list.iterator();

            while (iterator.hasNext()) {
                // Every element must be a NamePair with a non-null service UUID, and matching uses
                // case-sensitive equals.
                NamePair np = (NamePair) iterator.next();

                String uuid1 = np.getName();
                String uuid2 = np.getValue();

                if (uuid2.equals(uuidCharacteristic)) {
                    if(bCheckService == false){
                        b2 = true;
                        break;
                    }
                    else if (uuid1.equals(uuidService)) {
                        b1 = true;
                        b2 = true;
                        break; // both present
                    } else { // only characteristic
                        // A match under another service records the characteristic but keeps
                        // searching, since the wanted pair may come later.
                        b2 = true;
                    }
                }
            }

            // When the service was checked, both flags must be true; when it was not, finding the
            // characteristic alone is enough.
            bRet = (b2 == true && b1 == true) || (b2 == true && bCheckService == false);
        }

        AppLog.LOG.printf( "LeDevice.isCharacteristicPresent[serv:%B, char:%B]:res:%B  char: %s\n", b1, b2, bRet, UuidNames.lookupName(uuidCharacteristic,uuidCharacteristic));
        return bRet;
    }

    boolean isGenuine()
    {
        boolean bRet = true;
        SioDevice pDevice = deviceList.getDeviceByAddress(address);

        int nType = pDevice.getDeviceType();

        String strName = pDevice.getName();
        String sUserName = pDevice.getUserName();
        if(sUserName != null && sUserName.length() > 0){strName = sUserName;}

        boolean genuine = licenseChecker.isGenuine(address, strName, nType);
        if(genuine == false && (pDevice.getScanCount() + 1) % 3 == 0)
        {
            bRet = false;
        }

        AppLog.LOG.printf( "LeDevice.isGenuine[%s] %s  bGenuine=%B scansIndex: %d Result: %B\n", address, strName, genuine, pDevice.getScanCount(), bRet);

        return bRet;
    }

    public boolean isServicePresent(String uuidService)
    {
        boolean b = false;
        if(gattServices == null)return b;

        Iterator iterator = gattServices.iterator();
        while (iterator.hasNext()) {
            NamePair np = (NamePair)iterator.next();
            String uuid = np.getName();
            if((uuid != null) && uuid.equals(uuidService)) {
                b = true;
                break;
            }
        }

        AppLog.LOG.printf( "LeDevice.isServicePresent:res:%B  serv: %s\n", b, UuidNames.lookupName(uuidService,uuidService));

        return b;
    }

    @Override
    public String toString() {
        return address;
    }

    /**
     * Configuration runs only when a known service was found and the bond state is not 11. A
     * device missing from the registry reads as state 0.
     */
    public void onServicesDiscovered(ArrayList list) {
        int nState = 0;
        int nServType = discoverCharacteristics(list);

        if(nServType >= 0){
            nState = getBoundState();
            if(nState != 11) {
                configureDevice();
            }
        }

        // The message appears when configuration was skipped, either because no known service or
        // the bond-state check stopped it, or because configureDevice found no registry entry.
        // Since started is never reset, it stays silent after any earlier successful
        // configuration.
        if(started == false){
          AppLog.LOG.printf("*** ConfigBLEdevice is not started!!! [addr=%s]  BoundState=%d \n", address, nState);
        }
    }

    /**
     * Routes one read or notification by serviceType and characteristic UUID. Depending on the
     * type, data goes to a name parser or to listener.onData, and battery-characteristic data is
     * decoded into batteryLevel afterwards.
     */
    public void onDataRead(String sUUID, byte[] data) {
        if (data == null) {
            AppLog.LOG.printf( "LeDevice.onDataRead[%s] TypeOfDevice:%d Data: null [%s]!!!\n", address,serviceType,UuidNames.lookupName(sUUID,sUUID));
            return;
        }

        // The hex and UTF-8 renderings are used only for logging.
        StringBuilder stringBuilder = new StringBuilder(data.length);
        for (byte byteChar : data) {
            stringBuilder.append(String.format("%02X ", byteChar));
        }
        String sData = "";
        try {
            sData = new String(data,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // isGenuine only chooses which line is logged; the routing below runs either way, and the
        // call requires the address to be registered.
        if(!isGenuine()){
            AppLog.LOG.printf("LeDevice.onDataRead[%s] TypeOfDevice:%d L=%d\n%s_\n",address,serviceType,data.length, "Unlicensed SDM");
        }
        else {
            AppLog.LOG.printf("LeDevice.onDataRead[%s] TypeOfDevice:%d L=%d Characteristic:%s\nSTRdata:%s\nHEXdata:%s\n",
                    address,serviceType,data.length,UuidNames.lookupName(sUUID,sUUID),sData, stringBuilder);
        }

        switch (serviceType){
            case 0: // TruConnect
                // Type 0 reports its data characteristic with an empty UUID and its mode
                // characteristic with the real UUID, so the listener can tell them apart.
                if (sUUID.equals("cacc07ff-ffff-4c48-8fae-a9ef71b75e26")) {
                    listener.onData(address,"", data, data.length);
                }else if (sUUID.equals("20b9794f-da1a-4d14-8014-a0fb9cefb2f7")) {
                    listener.onData(address, sUUID, data, data.length);
                }
                break;

            case 1: // OPTICON
                if (sUUID.equals("720330f4-1db7-4fd7-ae5a-87e5bd942880")) {
                    listener.onData(address,"",data, data.length);
                }
                break;
            case 2: // 1862_UHF
                if (sUUID.equals("cc330a40-fb09-11e1-a84d-0002a5d5c51b")) {
                    SioDevice pSioDevice = deviceList.getDeviceByAddress(address);
                    // Data from this characteristic goes to parseBleName1862 while the registry
                    // says a name is needed, and to the listener otherwise.
                    if(pSioDevice != null && pSioDevice.getNeedBleName() > 0)
                    {
                        parseBleName1862(address,data, data.length);
                    }
                    else {
                        listener.onData(address, "", data, data.length);
                    }
                }
                break;
            case 3: // DISTO_X310
                // Types 3 and 9 forward every characteristic except battery, which the block after
                // the switch handles.
                if (!sUUID.equals("00002a19-0000-1000-8000-00805f9b34fb")) {
                    listener.onData(address, sUUID, data, data.length);
                }
                break;
            case 4: // SERIALIO
                listener.onData(address,"",data, data.length);
                break;
            case 5: // BUTTON
            {
                if(sUUID.equals("0000ffe1-0000-1000-8000-00805f9b34fb"))
                {
                    listener.onData(address, "", data, data.length);
                }
                else if(sUUID.equals("00002a06-0000-1000-8000-00805f9b34fb")){
                    listener.onData(address, sUUID, data, data.length);
                }
                else if(sUUID.equals("00002a06-0000-1000-8000-00805f9b34fb")){
                    listener.onData(address, sUUID, data, data.length);
                }
            }
            break;
            case 6: // TWN4
                if (sUUID.equals("43c29edf-2f0a-4c43-aa22-489d169ec752")) {
                    listener.onData(address,"",data, data.length);
                }
                break;
            case 7: // WEIGHT_SCALE
                if (sUUID.equals("00002a9d-0000-1000-8000-00805f9b34fb")) {
                    listener.onData(address, sUUID, data, data.length);
                }
                else if (sUUID.equals("6e400003-b5a3-f393-e0a9-e50e24dcca9e")) {
                    listener.onData(address, sUUID, data, data.length);
                }
                else if (sUUID.equals("00002a9e-0000-1000-8000-00805f9b34fb")) {
                    listener.onData(address, sUUID, data, data.length);
                }
                break;
            case 8: // HM10
            {
                if (sUUID.equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                    listener.onData(address, "", data, data.length);
                }
            }
            break;
            case 9: // NORDIC_ZHAGA
            {
                if (!sUUID.equals("00002a19-0000-1000-8000-00805f9b34fb")) {
                    listener.onData(address, sUUID, data, data.length);
                }
            }
            break;

            case 10: // BB2e
            case 11: // ULTRA_BB2
            case 13: // ULTRA_RE40
                // Types 10, 11 and 13 share this branch and accept a reply on any of the three
                // receive characteristics, whichever type was detected.
                if (sUUID.equals("3cc30003-cb91-4947-bd12-80d2f0535a30")
                        || sUUID.equals("d7080003-052c-46c4-9978-c0977bebf328")
                        || sUUID.equals("c1ff0003-c47e-424d-9495-fb504404b8f5") ) {
                    SioDevice pSioDevice = deviceList.getDeviceByAddress(address);
                    if(pSioDevice != null && pSioDevice.getNeedBleName() > 0)
                    {
                        parseBleNameNordic(address,data, data.length);
                    }
                    else {
                        listener.onData(address, "", data, data.length);
                    }
                }
                break;
        }

        // Battery handling runs after the switch for every type and reads data[0], so the data
        // must hold at least one byte.
        if (sUUID.equals("00002a19-0000-1000-8000-00805f9b34fb")) {
            // Type 3 maps a level code to a percentage; for example, 3 becomes 50 and both 5 and 6
            // become 100. Codes outside 0 to 6 leave batteryLevel as it was, and the old value is
            // reported again.
            if (serviceType == 3 /*TYPE_DISTO*/) {
                byte value = data[0];
                switch (value) {
                    case 0:
                        batteryLevel = 0;
                        break;
                    case 1:
                        batteryLevel = 10;
                        break;
                    case 2:
                        batteryLevel = 25;
                        break;
                    case 3:
                        batteryLevel = 50;
                        break;
                    case 4:
                        batteryLevel = 75;
                        break;
                    case 5:
                        batteryLevel = 100;
                        break;
                    case 6:
                        batteryLevel = 100;
                        break;
                }
            } else {
                // The byte is sign-extended, so values 0 to 100 pass through unchanged.
                batteryLevel = data[0];
            }

            listener.onBatteryLevel(address, batteryLevel);
        }

    }

    /**
     * Uses the given address, not this device's, and returns the manager's result as is; the data
     * arrives later through onDataRead.
     */
    public int readCharacteristic(String deviceAddress, String uuid) {
        return gatt.readString(deviceAddress, uuid);
    }

    public void readMode() {
        AppLog.LOG.print("LeDevice.readMode\n");
        // Only starts the lookup for this address; any answer comes back outside this method.
        modeReader.lookupIndex(address);
    }

    public void setGenuine(String uuid, boolean enable) {
        // Forwards the given string and flag to gatt.setAutoConnect; nothing in this class
        // changes.
        gatt.setAutoConnect(uuid, enable);
    }

    public int sendString(String s) {
        // Sends with empty UUIDs, so type 5 uses its default pair and type 9 checks the empty
        // pair. A CR is appended and the text is chunked as in sendText.
        return sendText("","",s);
    }
}
