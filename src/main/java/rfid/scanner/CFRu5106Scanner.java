/*
 * Variant for setupMode 103. In this mode startConfig also sends Power, and ResponseFrame reads
 * Inventory replies with a leading antenna byte. setBeepDuration sets the Power parameter.
 */
package rfid.scanner;

public class CFRu5106Scanner
        extends CFRu5103Scanner
{
    CFRu5106Scanner(String uuid, String smsNumber, ScannerConfig scannerConfig, int operationMode)
    {
        super(uuid, smsNumber, scannerConfig, operationMode);
        ScannerHandler.log.logLine( "CFRu5106Scanner.CFRu5106Scanner\n" );

        setupMode = 103;
    }

    @Override
    public void setBeepDuration( int duration )
    {
        ScannerHandler.log.logFormat( "CFRu5106Scanner.setPower: %d\n", duration);

        // Clamps the value to 0..30 (45 is stored as 30) in the static Power row, which every
        // scanner of this family shares.
        if(duration < 0)
            duration = 0;
        else if(duration > 30)
            duration = 30;

        commandTable[ 3 ][ 3 ] = (byte)duration;
    }
}
