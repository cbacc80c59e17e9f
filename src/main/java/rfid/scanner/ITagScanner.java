/*
 * Configures a tag device by sending a one-byte mode value. startConfig sends command type 2 with
 * settings.maxLength as the mode, then finishes setup immediately. Replies go through the base
 * parser unchanged.
 */
package rfid.scanner;

public class ITagScanner
        extends ScannerBase
{
    // one-byte mode parameters, indexed by mode
    private static final byte[][] commandTable =
            {
                    { 0 },
                    { 1 },
                    { 2 }
            };

    ITagScanner(String Uuid, String smsNumber, ScannerConfig scannerConfig, int operationMode) {
        super( Uuid, smsNumber, scannerConfig, operationMode);

        setupMode = 35;

        ScannerHandler.log.logLine( "iTagScanner object created\n" );
    }

    @Override
    public void startConfig()
    {
        ScannerHandler.log.logLine("iTagScanner.startConfig\n");
        super.startConfig();

        setItagCmd( 2, settings.maxLength );

        finishConfig();

    }

    /**
     * Types 1 and 2 reduce the mode to 0 or 2, so maxLength 0 selects row 0 and any other value
     * selects row 2. Type 3 indexes the table directly and needs a mode from 0 to 2. Type 1 passes
     * 1 as sendData's second argument; types 2 and 3 pass 2. Other types send nothing, and the
     * result is always true.
     */
    boolean setItagCmd( int itagType, int operationMode )
    {
        ScannerHandler.log.logFormat("iTagScanner.setITagCmd [cmd:%d, param:%d]\n", itagType, operationMode);

        switch( itagType )
        {
            case 1:
            {
                // any non-zero mode falls back to mode 2
                if( operationMode != 0 )
                    operationMode = 2;

                sendData( commandTable[ operationMode ], 1 );

                break;
            }
            case 2:
            {
                if( operationMode != 0 )
                    operationMode = 2;

                sendData( commandTable[ operationMode ], 2 );

                break;
            }
            case 3:
            {
                sendData( commandTable[ operationMode ], 2 );

                break;
            }
        }
        return true;
    }

    @Override
    protected boolean parsePacket( GrowableBuffer packetBuff )
    {
        ScannerHandler.log.logLine("iTagScanner.parsePacket\n");
        return super.parsePacket(packetBuff);
    }

}
