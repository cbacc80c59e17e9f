/*
 * Reads a switch board that answers in fixed 20-byte frames whose last byte is the low 8 bits of
 * the sum of the first 19. startConfig finishes at once without sending anything, and
 * requestStatus sends the status request. parsePacket validates each frame and copies it to
 * outputBuffer. For frames whose first byte is 2, it reports which of 18 switches are set as a
 * notifyInfo "switch" event.
 */
package rfid.scanner;

public class IRuntScanner
        extends ScannerBase
{
    /**
     * Row 1 is the status request. Its checksum byte 19 is 1 because the only other non-zero byte
     * is byte 0, which is 1.
     */
    private static final byte[][] commandTable =
            {
                    {}, //unused    // 0
                    { 1, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0,
                            (byte)0, (byte)0, (byte)0, (byte)0, (byte)0,
                            (byte)0, (byte)0, (byte)0, (byte)0, (byte)0,
                            (byte)0, (byte)0, (byte)0, (byte)1 },  // 1 - status
            };


    String lastText2 = "";
    /**
     * Label i-1 names the switch in frame byte i, so byte 1 is "1" and byte 18 is "18".
     */
    protected String[] switchLabels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14",
                                              "15", "16", "17", "18" };
    protected String detectedSwitches = "";
    /**
     * Bytes 1..switchCount are read, so this cannot exceed 18 without switchLabels also growing.
     */
    protected int switchCount = 18;

    IRuntScanner(String Uuid, String smsNumber, ScannerConfig scannerConfig, int operationMode) {
        super( Uuid, smsNumber, scannerConfig, operationMode);

        setupMode = 13;
        startByte = 0;
        actionByte = 0;
        state = 0;
        ScannerHandler.log.logLine( "iRunt scanner object created\n" );
    }

    @Override
    public void startConfig()
    {
        ScannerHandler.log.logLine("iRuntScanner.startConfig\n");
        super.startConfig();
        finishConfig();
    }

    /**
     * Adds every byte but the last as signed values and keeps the low 8 bits, which equals the
     * unsigned sum modulo 256.
     */
    protected byte calcChecksum( byte[] data )
    {
        int chk = 0;
        for( int i = 0; i < data.length - 1; i++ )
        {
            chk += (int)data[i];
        }
        return (byte)(chk & 0xFF);
    }

    protected boolean isBitSet( byte b )
    {
        return (b & 1) == 1;
    }

    protected void requestStatus()
    {
        super.sendCommand( 1 );
        sendRawData( commandTable[1] );
    }

    @Override
    protected boolean parsePacket( GrowableBuffer packetBuff )
    {
        ScannerHandler.log.logLine("iRuntScanner.parsePacket\n");
        boolean result = false;
        // Shorter buffers are left for a later call, and the method returns false.
        if( packetBuff.size()>= 20 )
        {
            // проверить чексумму
            byte[] data = ( byte[]) packetBuff.toByteArray().clone();

            int checksum = 0;
            // The low byte of the signed sum equals the unsigned sum modulo 256, so the comparison
            // below holds even with negative bytes.
            for( int i=0; i<19; i++)
                checksum += data[i];

            int calc = checksum & 0xFF;
            int rece = data[19] & 0xFF;
            ScannerHandler.log.logFormat("calc CRC: %X\n", calc);
            ScannerHandler.log.logFormat("rece CRC: %X\n", rece);
            if( (checksum & 0xFF) == (data[19] & 0xFF))
            {
                ScannerHandler.log.logLine( "CRC is correct\n" );

                outputBuffer.reset();
                lastPacket = new String( data );
                outputBuffer.writeBytes( data , 0, 20 );
                if( (data[0] == 2))
                {
                    ScannerHandler.log.logLine("have switch status response\n");
                    parseSwitchStatus(data);
                }

                result = true;
            }
            else
            {
                ScannerHandler.log.logFormat("CRC is WRONG!!!(%X:%X)\n", calc, rece);
                result = false;
            }

            // The 20 bytes are consumed whether or not the checksum matched. Anything after them
            // is put back into inputBuffer for the next frame.
            inputBuffer.reset();
            if( data.length > 20 )
            {
                byte[] rdata = new byte[data.length - 20];
                System.arraycopy( data, 20, rdata, 0, data.length - 20 );
                inputBuffer.writeBytes( rdata, 0,  rdata.length);

            }
        }
        return result;
    }

    /**
     * The low bit of each byte 1..switchCount marks a set switch, and the labels are joined with
     * "+" (bits in bytes 2 and 5 give "2+5"). Nothing is notified when no bit is set.
     */
    protected void parseSwitchStatus( byte[] buffered)
    {
        detectedSwitches = "";
        for( int i=1; i<=switchCount; i++)
        {
            if( isBitSet( buffered[ i ] ) )
            {
                detectedSwitches = detectedSwitches + switchLabels[ i - 1 ] + "+";
            }
        }

        if( detectedSwitches.length() > 0 )
        {
            // Drops the trailing "+".
            detectedSwitches  = detectedSwitches.substring( 0, detectedSwitches.length() - 1 );
            notifyInfo("switch", detectedSwitches);
            ScannerHandler.log.logFormat("detected switches: %s\n", detectedSwitches );
        }
        else
        {
            ScannerHandler.log.logLine("no switches detected\n");
        }
    }
}
