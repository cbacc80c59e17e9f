/*
 * Parses a text reply framed by "$:" and "\r" into a return code and a data string, and supplies a
 * fixed read command. parse takes the body between the first "$:" and the first "\r", reads the
 * length and the return code as two hex digits each, and returns null for replies that are too
 * short, unframed, or have unreadable hex. describeRetCode turns a code into text for the log.
 */
package app.ble;

import app.device.config.AppLog;

class NordicResponse {
    private int retCode;   // 0 = OK
    private String data;

    public NordicResponse(int retCode, String data) {
        this.retCode = retCode;
        this.data = data;
    }

    public int getRetCode() {
        return retCode;
    }

    public String getData() {
        return data;
    }

    public static NordicResponse parse(String sPacket){
        int      iLength;
        int      iRetCode;

        AppLog.LOG.logf ( "BB2eNordicCmd.getPacket: %s (length=%d)\n", sPacket, sPacket.length() );

        // Packets of 8 characters or fewer return null before any search.
        if ( sPacket.length () > 8 ){
            int iSubBeg = sPacket.indexOf ( "$:" );
            int iSubEnd = sPacket.indexOf ( "\r" );

            // Requires more than five body characters between "$:" and the first "\r".
            if ( iSubBeg >= 0 && iSubEnd > (iSubBeg + 7) ) {
                // The body left here is at least 6 characters long, so the fixed substrings at 0-2
                // and 4-6 cannot go out of bounds.
                sPacket = sPacket.substring ( iSubBeg + 2, iSubEnd );

                AppLog.LOG.logf ( "BB2eNordicCmd.getPacket: iSubBeg=%d iSubEnd=%d sPacket=%s\n", iSubBeg + 2, iSubEnd, sPacket );

                // Packet layout as parsed here:
                // characters 0-1 - length (hex)
                // characters 4-5 - return code (hex)
                // from character 6 up to the length - response value
                iLength = iRetCode = -1;

                // A non-hex pair leaves the value at -1, which makes the method return null below.
                try {
                    iLength = Integer.decode ( "0x" + sPacket.substring ( 0, 2 ) );
                } catch ( NumberFormatException e ){
                    // do nothing
                }

                try {
                    iRetCode = Integer.decode ( "0x" + sPacket.substring ( 4, 6 ) );
                } catch ( NumberFormatException e ){
                    // do nothing
                }

                String data = "";
                // For the body "0A0000ABCD", the length 0x0A is 10 and the code is 0, giving data
                // "ABCD"; a length longer than the body leaves the data empty but still returns a
                // response.
                if ( iLength >= 6 && iRetCode >= 0 && sPacket.length () >= iLength )
                    data = sPacket.substring ( 6, iLength );

                AppLog.LOG.logf ( "BB2eNordicCmd.getPacket: iLength=%d iRetCode=%d [%s] Value=%s\n",
                             iLength, iRetCode, describeRetCode(iRetCode), data );

                if ( iLength >= 0 && iRetCode >= 0 ){
                    return new NordicResponse(iRetCode, data);
                }
            }
        }

        return null;
    }

    public static String describeRetCode(int retCode){
        // Codes not listed fall back to a hex message: 16 gives "Unknown response code: 10", and
        // -1 from a failed parse gives FFFFFFFF.
        String result = String.format("Unknown response code: %02X", retCode);
        switch(retCode){
            case 0: result = "Success"; break;
            case 12: result = "Param out of range"; break;
            case 14: result = "Command not implemented"; break;
            case 15: result = "Format error"; break;
        }
        return result;
    }

    public static final String prepareReadBleNameCommand() {
        // A fixed string ending in "\r", logged and returned unchanged on every call.
        final String BB2E_CMD_FORMAT = "$:0A05040A00\r";

        AppLog.LOG.logf ( "BB2eNordicCmd.prepareReadBleNameCmd: %s\n", BB2E_CMD_FORMAT );
        return BB2E_CMD_FORMAT;
    }
}
