/*
 * Static builders for reader commands as byte arrays. Each payload builder writes a four-byte
 * header, then a length byte taken from the payload size, then the payload. The other helpers
 * return a fixed null or zero-length array. Every call returns a fresh array.
 */
package app.rs4;

abstract class ApduCommands
{
    public static final byte[] emptyCommand()
    {

        return new byte[0];
    }

    /**
     * Returns a zero-length array whatever the arguments.
     */
    public static final byte[] buildEmptyCommandB(int iP1, int iP2, int iLen)
    {

        return new byte[0];
    }

    public static final byte[] buildEmptyCommandC(int iP1, int iP2, int iP3, int iLen)
    {

        return new byte[0];
    }
    /**
     * The layout is 0xFF, 0x82, iBlockNumber, iKey, a length byte, then the key, so a 6-byte key
     * gives an 11-byte command. The length byte keeps only the low 8 bits, so the key must be at
     * most 255 bytes.
     */
    public static final byte[] buildExternalAuthCommand(int iBlockNumber, int iKey, byte [] bytesKey)
    {
        byte[] data = new byte[bytesKey.length+5];
        data[0]= (byte) (0xFF&0xFF);
        data[1]= (byte) (0x82&0xFF);
        data[2] = (byte) (iBlockNumber&0xFF);
        data[3] = (byte) (iKey&0xFF);



        data[4] = (byte) (bytesKey.length&0xff);


        System.arraycopy(bytesKey, 0, data, 5, bytesKey.length);
        return data;
    }
    public static final byte[] buildTrailerCommand(byte[] bytesKey)
    {
        byte[] data = new byte[bytesKey.length+6];
        data[0]= (byte) (0xFF&0xFF);
        data[1]= (byte) (0x96&0xFF);
        data[2] = (byte) (0x80&0xFF);
        data[3] = (byte) (0);
        data[4] = (byte) (bytesKey.length&0xff);
        // The extra sixth byte stays zero after the copy, because the key fills only indexes 5
        // through length+4. A 6-byte key gives 12 bytes ending in 0x00.
        data[data.length-1] = 0;

        System.arraycopy(bytesKey, 0, data, 5, bytesKey.length);
        return data;
    }



    /**
     * Returns null, unlike emptyCommand, which returns a zero-length array.
     */
    public static final byte[] noCommand()
    {

        return null;
    }
    /**
     * The payload must be at most 255 bytes, since byte 4 holds only the low 8 bits of its length.
     */
    public static final byte[] buildUpdateBinaryCommand(int iBlock, int iOffset, byte[] data)
    {
        byte [] writeBlockCommand = new byte[data.length+5];

        writeBlockCommand[0] = (byte) 0xFF;
        writeBlockCommand[1] = (byte) 0xD6;
        writeBlockCommand[2] = (byte) ((iBlock)&0xFF);
        writeBlockCommand[3] = (byte) ((iOffset)&0xFF);
        writeBlockCommand[4] = (byte) (data.length&0xff);
        System.arraycopy(data, 0, writeBlockCommand,
                5, data.length);


        return writeBlockCommand;
    }

    public static final byte[] noResponse()
    {

        return null;
    }
    public static final byte[] emptyResponse()
    {

        return new byte [0] ;
    }

}
