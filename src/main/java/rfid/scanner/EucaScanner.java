package rfid.scanner;

import java.nio.ByteBuffer;

/**
 * EUA module RFID-reader class
 */

public class EucaScanner extends QidScanner {
    EucaScanner(String deviceName, String macAddress, ScannerConfig parameters, int instance) {
        super(deviceName, macAddress, parameters, instance);
        this.setupMode = 24;
        powerMax = 500;
        // intervalTime is static, so this sets it for every ManagerFactory reader, not only this
        // one.
        ManagerFactory.intervalTime=400;
        ScannerHandler.log.print("EUA scanner object created\n");
    }

    /**
     * Returns true only for a result code, an EPC, or a response to command 19. Every other AVP
     * returns false.
     */
    @Override
    boolean processAvp(Avp avp) {
        if(ScannerBase.instanceCount == 2) {
            ScannerHandler.log.printf("EUAScanner.process AVP attr: %02X (L value= %d)\n", avp.code, avp.data.size());
            ScannerHandler.log.printf("EUAScanner.AVP values: %s\n", bytesToHex(avp.data.toByteArray()));
        }
        switch (avp.code) {
            // With user-data posting off, EPC and TID are posted at once. With it on, the user
            // data is appended or sent as NDEF, then config restarts and constant read resumes.
            case 77: {
                ScannerHandler.log.print("Received user data\n");
                String result = "";
                if (epcPostingEnabled)
                    result += HexUtil.formatEpcTidData(lastEpc, epcPostingFormat, appSettings.terminator);
                // The TID part is skipped when the first collected AVP has code 150. Otherwise it
                // is read as 8 bytes of hex.
                if (tidPostingEnabled && (avps.get(0).code != 150)) {
                    userData = bytesToUnsignedHex(avp.data.toByteArray(), 8);
                    if (result.length() > 0) result += ",";
                    result += HexUtil.formatEpcTidData(userData, tidPostingFormat, appSettings.terminator);
                }
                if (!userDataPostingEnabled) {
                    postData(result, antennaId, rssi);
                    lastEpc = "";
                } else if (userDataPostingEnabled) {
                    ScannerHandler.log.print("need to newPACS user data\n");
                    String data = bytesToUnsignedHex(avp.data.toByteArray(), avp.data.size());
                    if (!licensed)
                        ScannerHandler.log.printf("tag ID: %s\n", "Unlicensed SDM.");
                    else {
                        ScannerHandler.log.printf("tag ID: %s\n", result);
                        ScannerHandler.log.printf("user data: %s\n", data);
                    }    //Add ',' only when ID > 0
                    if (result.length() > 0) result += ",";
                    String userDataStr = HexUtil.convertUserData(data, userDataPostingFormat);
                    result += userDataStr;
                    if(userDataPostingFormat.contentEquals(ScannerConstants.ndefModes[4]))
                        postNdefMessage(getNdefMessage(data, setupMode));
                    else postData(result + HexUtil.convertUserData(data, userDataPostingFormat), antennaId, rssi);
                    lastEpc = "";
                    super.startConfig();
                    startConstantRead();
                }
                return false;
            }
            case 2:
                short resultCode = ByteBuffer.wrap(avp.data.toByteArray()).getShort();
                ScannerHandler.log.printf("mode: %d, waiting for abort: %d\n", state, abortPending ? 1 : 0);
                // abortPending and epcWritten are one-shot: the first result code after
                // setCModeLocal or writeEpc consumes the flag. A pending abort takes precedence
                // and is answered with sendCModeResponse(0).
                if (abortPending) {
                    abortPending = false;
                    sendCModeResponse(0);
                } else if (epcWritten) {
                    epcWritten = false;
                    ScannerHandler.log.print("EPC written\n");
                    notifyResult(resultCode, "");
                }
                ScannerHandler.log.printf("AVP ResultCode = %d\n", resultCode);
                break;
            case 17:
                resetReadState();
                lastEpc = bytesToUnsignedHex(avp.data.toByteArray(), -1);
                if (!licensed) ScannerHandler.log.printf("Got EPC value: %s\n", "Unlicensed SDM.");
                else ScannerHandler.log.printf("Got EPC value: %s\n", lastEpc);
                // In state 5 the EPC is stored and logged, but nothing is queued or posted.
                if (this.state == 5) break;
                if (this.userDataPostingEnabled) {    //need to read user data from tag
                    // A user-memory read is queued in slot 6 only if the last command was not 1.
                    // readRound advances with each queued read.
                    if(lastCommand != 1) {
                        ScannerHandler.log.print("Try to read user data\n");
                        commandTable[6] = readUserMemoryCommand(readRound, 0, userDataSize, lastEpc);
                        queueCommand(6);
                        readRound++;
                    }
                    sendCommand(1);
                }
                String epcStr = "";
                if (epcPostingEnabled)
                    epcStr += HexUtil.formatEpcTidData(lastEpc, epcPostingFormat, appSettings.terminator);
                // With TID or user-data posting on, the EPC is posted later, with the user-data
                // AVP.
                if (!tidPostingEnabled && !this.userDataPostingEnabled)
                    postData(epcStr, antennaId, rssi);
                break;
            case 1:
                // The command code is the first two bytes, big-endian.
                int commandName = (avp.data.byteAt(0) << 8) | (avp.data.byteAt(1) & 0xFF);
                ScannerHandler.log.printf("command name: %02X\n", commandName);
                if (commandName != 19)
                    return false;
                ScannerHandler.log.print("have response for inventory command\n");
                break;
            case 34:
                parseStringAvp(avp.code, avp.data.getBuffer());
                ScannerHandler.log.printf("EUAScanner.processAvp.Antenna: %s [%d]\n", antennaText,antennaId);
                return false;
            case 82:
                int power = ByteBuffer.wrap(avp.data.getBuffer()).getInt();
                ScannerHandler.log.printf("EUAScanner.processAvp.PowerGet: %d\n", power);
                return false;
            case 122:
                // Masking keeps RSSI in 0..65535. The log also shows it signed, so 0xFFB0 is
                // stored as 65456 and logged as -80.
                rssi = (ByteBuffer.wrap(avp.data.getBuffer()).getShort()) & 0xFFFF; //avoid negative value
                    ScannerHandler.log.printf("EUAScanner.processAvp.RSSI: %02X(%d)\n", rssi, (short) rssi);
                return false;
            case 92:
                parseStringAvp(avp.code, avp.data.getBuffer());
                ScannerHandler.log.printf("FW release: %s\n", readerFirmware);
                return false;
            case 118:
                parseStringAvp(avp.code, avp.data.getBuffer());
                showReaderInfo(1, String.format("Reader Information:\nModel:%s Serial:%s FW Rel:%s", readerModel, readerSerial, readerFirmware));
                readerInfoReceived = true;
                return false;
            default:
                return false;
        }
        return true;
    }
/**
 * Sets epcWritten so the next result-code AVP is reported through notifyResult, and advances
 * readRound.
 */
@Override
public void writeEpc(String data){
        super.writeEpc(data);
        epcWritten = true;
        readRound++;
        sendCommand(11);
}
    /**
     * Command mode C response to reader
     */
    public void sendCModeResponse(int result) {
        ScannerHandler.log.printf("EUAScanner. sendCModeResponse: %d\n", result);
        this.sendFrame(203, result, null);
    }

    /**
     * Enable/disable Local Mode C
     */
    public void setCModeLocal(boolean set) {
        ScannerHandler.log.printf("EUAScanner.setCModeLocal: %b\n", set);
        // Both paths set abortPending, so the next result-code AVP is answered with
        // sendCModeResponse(0). Enabling restarts configuration; disabling drops queued commands
        // and stops constant read.
        if (set) {
            this.abortPending = true;
            this.finishConfig();
            this.startConfig();
        } else {
            commands.clear();
            this.abortPending = true;
            stopConstantRead();
        }
    }
}
