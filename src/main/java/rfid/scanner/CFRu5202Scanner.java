/*
 * Variant for setupMode 108. This mode skips Power and repeats Inventory after each good reply.
 * The class also declares its own command table.
 */
package rfid.scanner;

public class CFRu5202Scanner
        extends CFRu5103Scanner
{
    /**
     * Uses the same row layout as the parent table except row 2, an Inventory request with six
     * bytes after its command code where the parent has two.
     */
    protected static final byte[][] commandTable2 =
            {
                    {}, //unused  	// 0
                    {0x04, 0x00, 0x21,				                // 1 - "Get_Reader_Information"
                            0x00, 0x00},
                    {0x02, 0x00, 0x01,				                // 2 - "Inventory"  changed !
                            0x00, 0x00, 0x00, 0x00, (byte)0x80, 0x0A},
                    {0x05, 0x00, 0x2F, 0x1E,		                // 3 - "Power"
                            0x00, 0x00},
                    {0x05, 0x00, (byte) 0x28, 0x02,	                // 4 - "Set_baudrate"
                            0x00, 0x00},
                    {0x04, 0x00, 0x36,				                // 5 - "Get_Work_Mode"
                            0x00, 0x00},
                    {0x0A, 0x00, 0x35, 0x00, 0x00, 0x00, 0x00, 0x00, // 6 - "Set_Work_Mode"
                            0x00, 0x00, 0x00},
            };

    CFRu5202Scanner(String uuid, String smsNumber, ScannerConfig scannerConfig, int operationMode)
    {
        super(uuid, smsNumber, scannerConfig, operationMode);

        setupMode = 108;
        ScannerHandler.log.logLine( "CFRu5202Scanner.constructor\n" );
    }
}
