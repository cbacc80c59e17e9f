/*
 * Handles EUA reader replies, which arrive as AVPs decoded one at a time by processAvp. An EPC AVP
 * (code 17) may queue a user-memory read. A user-data AVP (code 77) joins EPC, TID and user data
 * into the posted result. Flags carry requests across calls to the next result-code AVP:
 * m_bModeAbort from setCModeLocal makes it send a mode C response, and m_bEpcWritten from writeEpc
 * makes it report a write status.
 */
package rfid.scanner;

import java.nio.ByteBuffer;

/**
 * EUA module RFID-reader class
 */

public class EucaScanner extends QidScanner {
    EucaScanner(String deviceName, String macAddress, ScannerConfig parameters, int instance) {
        super(deviceName, macAddress, parameters, instance);
        this.setupMode = 24;
        m_iPwrMax = 500;
        QidScanner.m_iIntervalTime=400;
        ScannerHandler.log.print("EUA scanner object created\n");
    }

    /**
     * Returns true only for result codes (2), EPC values (17) and command responses that name
     * command 19. Every other AVP returns false.
     */
    @Override
    boolean processAvp(Avp avp) {
        if(ScannerBase.instanceCount == 2) {
            ScannerHandler.log.printf("EUAScanner.process AVP attr: %02X (L value= %d)\n", avp.m_iCode, avp.m_bVal.size());
            ScannerHandler.log.printf("EUAScanner.AVP values: %s\n", bytesToHexString(avp.m_bVal.toByteArray()));
        }
        switch (avp.m_iCode) {
            case 77: {
                ScannerHandler.log.print("Received user data\n");
                String result = "";
                if (epcPostingEnabled)
                    result += formatEpcTidData(m_strTag, epcPostingFormat, settings.byteOrderFormat);
                // A TID is added from this AVP only when the first stored AVP is not code 150.
                if (tidPostingEnabled && (m_avps.get(0).m_iCode != 150)) {
                    m_strTid = byteArrayToUnsignedHexString(avp.m_bVal.toByteArray(), 8);
                    if (result.length() > 0) result += ",";
                    result += formatEpcTidData(m_strTid, tidPostingFormat, settings.byteOrderFormat);
                }
                if (!userDataPostingEnabled) {
                    postData(result, m_iAntenna, m_iRSSI);
                    m_strTag = "";
                } else if (userDataPostingEnabled) {
                    ScannerHandler.log.print("need to newPACS user data\n");
                    String data = byteArrayToUnsignedHexString(avp.m_bVal.toByteArray(), avp.m_bVal.size());
                    if (!licensed)
                        ScannerHandler.log.printf("tag ID: %s\n", "Unlicensed SDM.");
                    else {
                        ScannerHandler.log.printf("tag ID: %s\n", result);
                        ScannerHandler.log.printf("user data: %s\n", data);
                    }    //Add ',' only when ID > 0
                    if (result.length() > 0) result += ",";
                    String userDataStr = convertUserData(data, userDataPostingFormat);
                    result += userDataStr;
                    // When the posting format equals ndefModes[4], an NDEF message built from the
                    // raw hex is posted instead of the joined text.
                    if(userDataPostingFormat.contentEquals(ScannerConstants.ndefModes[4]))
                        postNdefMessage(getNdefMessage(data, setupMode));
                    else postData(result, m_iAntenna, m_iRSSI);
                    m_strTag = "";
                    super.startConfig();
                    startConstantRead();
                }
                return false;
            }
            case 2:
                // ByteBuffer reads big-endian by default, so bytes 0x00 0x05 give result code 5.
                short resultCode = ByteBuffer.wrap(avp.m_bVal.toByteArray()).getShort();
                ScannerHandler.log.printf("mode: %d, waiting for abort: %d\n", state, m_bModeAbort ? 1 : 0);
                // A pending abort takes priority. The EPC-written flag then stays set until a
                // result code arrives with no abort pending.
                if (m_bModeAbort) {
                    m_bModeAbort = false;
                    sendCModeResponse(0);
                } else if (m_bEpcWritten) {
                    m_bEpcWritten = false;
                    ScannerHandler.log.print("EPC written\n");
                    sendStatus(resultCode, "");
                }
                ScannerHandler.log.printf("AVP ResultCode = %d\n", resultCode);
                break;
            case 17:
                stopResponseTimer();
                m_strTag = byteArrayToUnsignedHexString(avp.m_bVal.toByteArray(), -1);
                if (!licensed) ScannerHandler.log.printf("Got EPC value: %s\n", "Unlicensed SDM.");
                else ScannerHandler.log.printf("Got EPC value: %s\n", m_strTag);
                // In state 5 the EPC is stored, but nothing further is read or posted.
                if (this.state == 5) break;
                if (this.userDataPostingEnabled) {    //need to read user data from tag
                    // When lastCommand is 1 the read is not queued again, but command 1 is still
                    // sent. m_iReadRound is passed to the read and then advanced.
                    if(lastCommand != 1) {
                        ScannerHandler.log.print("Try to read user data\n");
                        m_cmds[6] = readUserMemory2(m_iReadRound, 0, userDataSize, m_strTag);
                        queueCommand(6);
                        m_iReadRound++;
                    }
                    sendCommand(1);
                }
                String epcStr = "";
                if (epcPostingEnabled)
                    epcStr += formatEpcTidData(m_strTag, epcPostingFormat, settings.byteOrderFormat);
                // The EPC is posted here only when neither TID nor user data is wanted. Otherwise
                // the user-data AVP case does the posting.
                if (!tidPostingEnabled && !this.userDataPostingEnabled)
                    postData(epcStr, m_iAntenna, m_iRSSI);
                break;
            case 1:
                // The command name is the first two bytes read big-endian. The low byte is masked
                // so a negative byte cannot sign-extend over the high byte.
                int commandName = (avp.m_bVal.byteAt(0) << 8) | (avp.m_bVal.byteAt(1) & 0xFF);
                ScannerHandler.log.printf("command name: %02X\n", commandName);
                if (commandName != 19)
                    return false;
                ScannerHandler.log.print("have response for inventory command\n");
                break;
            case 34:
                parseStringAvp(avp.m_iCode, avp.m_bVal.getBuffer());
                ScannerHandler.log.printf("EUAScanner.processAvp.Antenna: %s [%d]\n", m_strAntenna,m_iAntenna);
                return false;
            case 82:
                int power = ByteBuffer.wrap(avp.m_bVal.getBuffer()).getInt();
                ScannerHandler.log.printf("EUAScanner.processAvp.PowerGet: %d\n", power);
                return false;
            case 122:
                // Bytes 0xFF 0x9C store 65436, while the log also shows the signed value -100.
                m_iRSSI = (ByteBuffer.wrap(avp.m_bVal.getBuffer()).getShort()) & 0xFFFF; //avoid negative value
                    ScannerHandler.log.printf("EUAScanner.processAvp.RSSI: %02X(%d)\n", m_iRSSI, (short) m_iRSSI);
                return false;
            case 92:
                parseStringAvp(avp.m_iCode, avp.m_bVal.getBuffer());
                ScannerHandler.log.printf("FW release: %s\n", m_strFwRel);
                return false;
            case 118:
                parseStringAvp(avp.m_iCode, avp.m_bVal.getBuffer());
                showToastWithParam(1, String.format("Reader Information:\nModel:%s Serial:%s FW Rel:%s", m_strModel, m_strSerial, m_strFwRel));
                m_bReaderInfo = true;
                return false;
            default:
                return false;
        }
        return true;
    }
/**
 * The flag is set after super.writeEpc, so the next result-code AVP reports the write status. The
 * read round is then advanced and command 11 sent.
 */
@Override
public void writeEpc(String data){
        super.writeEpc(data);
        m_bEpcWritten = true;
        m_iReadRound++;
        sendCommand(11);
}
    /**
     * Command mode C response to reader
     */
    public void sendCModeResponse(int result) {
        ScannerHandler.log.printf("EUAScanner. sendCModeResponse: %d\n", result);
        this.sendMessage(203, result, null);
    }

    /**
     * Enable/disable Local Mode C
     */
    public void setCModeLocal(boolean set) {
        // Both branches set m_bModeAbort, so the next result-code AVP sends mode C response 0.
        // Enabling restarts configuration; disabling drops queued commands and stops constant
        // reading.
        ScannerHandler.log.printf("EUAScanner.setCModeLocal: %b\n", set);
        if (set) {
            this.m_bModeAbort = true;
            this.finishConfig();
            this.startConfig();
        } else {
            commands.clear();
            this.m_bModeAbort = true;
            stopConstantRead();
        }
    }
}
