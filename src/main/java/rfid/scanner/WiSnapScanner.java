/*
 * Passes through whatever bytes arrive, after cutting off a "*HELLO*" greeting. parsePacket
 * accepts any non-empty buffer, writes the bytes after the greeting tail to outputBuffer, strips
 * the greeting from lastPacket and empties inputBuffer. Configuration finishes immediately.
 */
package rfid.scanner;

public class WiSnapScanner
        extends ScannerBase
{
    private static String helloTag = "*HELLO*";
    /**
     * The tail is what gets searched for, so the cut still works when only the end of the greeting
     * is in the buffer.
     */
    private static String helloTail = "LLO*";

    private static final byte[][] commandTable =
            {
                    {} // unused
            };

    WiSnapScanner( String Uuid, String smsNumber, ScannerConfig scannerConfig, int operationMode)
    {
        super( Uuid, smsNumber, scannerConfig, operationMode);

        setupMode = 100;
        startByte = 0;
        actionByte = 13;

        ScannerHandler.log.logLine( "WiSnap scanner object created\n" );
    }

    @Override
    public void startConfig()
    {
        ScannerHandler.log.logLine( "WiSnapScanner.startConfig\n" );

        super.startConfig();
        finishConfig();
    }

    @Override
    protected boolean parsePacket(GrowableBuffer packetBuff)
    {
        ScannerHandler.log.logLine("WiSnapScanner.parsePacket\n");

        boolean result = packetBuff.size() > 0;
        if( result )
        {
            if( licensed )
            {
                ScannerHandler.log.logFormat( "wisnap packet: %d\n", packetBuff.size() );
                ScannerHandler.log.logBytes( packetBuff.toByteArray() );
            }

            lastPacket = new String( packetBuff.toByteArray() );

            int endOfTagIndex = lastPacket.indexOf( helloTail );

            int start = 0;
            int size = packetBuff.size();

            outputBuffer.reset();

            // Index 0 does not count, so a buffer starting with the tail is passed on whole. For
            // "*HELLO*ABC" the tail is at 3, so start is 7 and size is 10 - 3 - 4 = 3, giving
            // "ABC".
            if( endOfTagIndex > 0 )
            {
                start = endOfTagIndex + helloTail.length();
                size = packetBuff.size() - endOfTagIndex - helloTail.length();
            }
            outputBuffer.writeBytes( packetBuff.toByteArray(), start, size );
            if( licensed )
            {
                ScannerHandler.log.logLine( "wisnap parsed packet:\n" );
                ScannerHandler.log.logBytes( outputBuffer.toByteArray() );
            }

            // The full tag is removed first, then any leftover tail.
            if( lastPacket.contains(helloTag) )
                lastPacket = lastPacket.replace( helloTag, "" );

            if(  lastPacket.contains(helloTail) )
                lastPacket = lastPacket.replace( helloTail, "" );
            inputBuffer.reset();
        }
        return result;
    }

    @Override
    protected void sendCommand( int command )
    {
        ScannerHandler.log.logLine("WiSnapScanner.sendCommand\n");

        super.sendCommand( command );

        // The table holds only row 0, an empty array.
        sendRawData( commandTable[ command ] );
    }
}
