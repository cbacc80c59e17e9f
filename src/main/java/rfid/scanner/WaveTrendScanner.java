/*
 * Decodes fixed 38-byte reader packets that start with a 5-byte marker. parsePacket finds the
 * marker, waits until 38 bytes are available from it, hands that slice to parseData and keeps any
 * trailing bytes in inputBuffer. parseData checks two checksums and writes "tagID,csc,tac" as
 * unsigned decimal numbers to lastPacket and outputBuffer. The licensed flag only changes what is
 * logged, and configuration finishes immediately without commands.
 */
package rfid.scanner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class WaveTrendScanner
    extends ScannerBase
{
	private static final byte[] markerBytes = {(byte)0x55, (byte)0x20, (byte)0x50, (byte)0x01, (byte)0x02};
	/**
	 * Static, but assigned from markerBytes in every constructor.
	 */
	private static String startMarker;

	String pendingText = "";

    WaveTrendScanner( String masterUUID,
		              String slaveUUID,
		              ScannerConfig config,
		              int operationMode )
    {
		super( masterUUID, slaveUUID, config, operationMode );

        setupMode = 9;
	    startByte = 0;
	    actionByte = 13;

        ScannerHandler.log.logLine( "WaveTrend scanner object created\n" );

		startMarker = new String( markerBytes );
	}

	/**
	 * Copies size bytes starting at offset; the caller keeps offset + size within the buffer.
	 */
	private byte[] copyBytes( GrowableBuffer buff, int offset, int size )
	{
		byte result[] = new byte[ size ];

		byte[] packetBytes = buff.toByteArray();

		for( int n = 0; n < size; n++ )
		{
			result[ n ] = packetBytes[ n + offset ];
		}
		return result;
	}

	@Override
	public void startConfig()
    {
	    ScannerHandler.log.logLine( "WaveTrendScanner.startConfig\n" );

	    super.startConfig();
	    finishConfig();
    }

	// Sum of bytes 8, 9 and 13..len-1, modulo 256
	short checksumA( byte packetData[], int len )
	{
		short checksum = (short)(((short)packetData[ 8 ] + (short)packetData[ 9 ]) % 256);
		for( int n = 13; n < len; n++ )
		{
			checksum = (short)((checksum + (short)packetData[ n ]) % 256);
		}
		return checksum;
	}

	/**
	 * XOR of bytes 1..len-1; byte 0 is left out.
	 */
	short xorChecksum( byte packetData[], int len )
	{
		short xor = 0;
		for( int n = 1; n < len; n++ )
		{
			xor ^= packetData[ n ];
		}

		return xor;
	}


	public void parseData( byte dataBuff[] )
	{
		ScannerHandler.log.logLine( "parseData\n" );
		if( licensed )
		{
			ScannerHandler.log.logBytes( dataBuff );
		}

		outputBuffer.reset();
		// First check: the sum of bytes 8, 9 and 13..25 must equal byte 28.
		byte checkSum = (byte)checksumA( dataBuff, 26 );
		if( checkSum == dataBuff[ 28 ] )
		{
			// Second check: the XOR of bytes 1..36 (38 minus 1 is the exclusive end) must equal
			// byte 37.
			checkSum = (byte)xorChecksum( dataBuff, dataBuff.length - 1 );
			if( checkSum == dataBuff[ 37 ])
			{
				ScannerHandler.log.logFormat( "Detected TagID: <%02X><%02X><%02X><%02X>\n", dataBuff[ 21 ], dataBuff[ 22 ], dataBuff[ 23 ], dataBuff[ 24 ] );
				ScannerHandler.log.logFormat( "Detected CSC: <%02X><%02X><%02X>\n", dataBuff[ 18 ], dataBuff[ 19 ], dataBuff[ 20 ] );
				ScannerHandler.log.logFormat( "Detected TAC: <%02X><%02X><%02X><%02X>\n", dataBuff[ 14 ], dataBuff[ 15 ], dataBuff[ 16 ], dataBuff[ 17 ] );

				byte tacBytes[] = new byte[4];
				byte tagBytes[] = new byte[4];
				byte cscBytes[] = new byte[3];

				System.arraycopy( dataBuff, 14, tacBytes, 0, 4 );
				System.arraycopy( dataBuff, 21, tagBytes, 0, 4 );
				System.arraycopy( dataBuff, 18, cscBytes, 0, 3 );

				// Signum 1 reads each field as an unsigned big-endian number, so tag bytes 00 00
				// 01 00 become "256".
				BigInteger tac = new BigInteger( 1, tacBytes );
				BigInteger tagID = new BigInteger( 1, tagBytes );
				BigInteger csc = new BigInteger( 1, cscBytes );

				String tagID_str = tagID.toString();
				String csc_str = csc.toString();
				String tac_str = tac.toString();

				lastPacket = new String( tagID_str + "," + csc_str + "," + tac_str );

				outputBuffer.reset();
				// The string holds only digits and commas, so its length equals its byte count.
				outputBuffer.writeBytes( lastPacket.getBytes(), 0, lastPacket.length() );

				if( !licensed )
				{
					ScannerHandler.log.logFormat( "result value: %s\n", "Unlicensed SDM." );
				}
				else
				{
					ScannerHandler.log.logFormat( "result value: %s\n", lastPacket );
				}

			}
			else
			{
				ScannerHandler.log.logFormat( "Checksum2 is wrong: %d must be %d\n", checkSum, dataBuff[ 37 ] );
			}
		}
		else
		{
			ScannerHandler.log.logFormat( "Checksum1 is wrong: %d must be %d\n", checkSum, dataBuff[ 28 ]);
		}
	}

	@Override
	protected boolean parsePacket( GrowableBuffer packetBuff )
	{
		ScannerHandler.log.logLine( "WaveTrendScanner.parsePacket\n" );

		ScannerHandler.log.logFormat( "packet: (%d-%d)\n", new String( packetBuff.toByteArray() ).length(), packetBuff.size() );
		if( licensed )
		{
			ScannerHandler.log.logBytes( packetBuff.toByteArray() );
		}

		// ISO-8859-1 maps each byte to one char, so the index is also a byte offset into the
		// buffer.
		int indexOfMarker = new String( packetBuff.toByteArray(), StandardCharsets.ISO_8859_1 ).indexOf( startMarker );

		// Пакет не полный
		if( packetBuff.size() < 38 && indexOfMarker == -1)
		{
			ScannerHandler.log.logLine( "packet is not full\n" );
			return false;
		}

		// With 38 or more bytes and no marker, the buffer is discarded. Shorter buffers without a
		// marker were kept above to wait for more data.
		if( indexOfMarker == -1 )
		{
			packetBuff.reset();
		    ScannerHandler.log.logLine( "packet begin not found\n" );
			return false;
		}

		ScannerHandler.log.logFormat( "packet begin found at %d\n", indexOfMarker );

		// ToDo: check all fields

		int packetEnd = indexOfMarker + 38;
		// The packet runs 38 bytes from the marker, so a marker at 4 needs at least 42 bytes.
		if( packetEnd > packetBuff.size() )
		{
			ScannerHandler.log.logLine( "packet is not full\n" );
			return false;
		}

		ScannerHandler.log.logFormat( "packet end %d\n", packetEnd );

		byte[] dataPacket;
		// Both branches copy exactly 38 bytes, since packetEnd is never past the end at this
		// point.
		if( packetEnd >= packetBuff.size() )
		{
			dataPacket = copyBytes( packetBuff, indexOfMarker, packetBuff.size() - indexOfMarker );
		}
		else
		{
			dataPacket = copyBytes( packetBuff, indexOfMarker, packetEnd - indexOfMarker );
		}
		// parseData receives a 38-byte array, and its fixed offsets up to 37 depend on that.
		parseData( dataPacket );

		// есть лишние данные
		inputBuffer.reset();

		// Bytes before the marker are dropped and those after packetEnd are kept. For example, a
		// 50-byte buffer with the marker at 4 leaves bytes 42..49 in inputBuffer.
		if( packetBuff.size() > packetEnd )
		{
			byte[] leftOverPacket = copyBytes( packetBuff, packetEnd, packetBuff.size() - packetEnd );
			inputBuffer.writeBytes( leftOverPacket, 0, leftOverPacket.length );
		}

		ScannerHandler.log.logFormat( "new saved packet length %d\n", inputBuffer.size() );
		// Returns true once a full packet has been taken, even if parseData rejected its
		// checksums.
		return true;
	}


}
