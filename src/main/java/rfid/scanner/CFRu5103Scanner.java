/*
 * Drives a serial UHF RFID reader whose frames begin with a length byte and end with a two-byte
 * CRC. startConfig queues a command sequence chosen by setupMode and sends the first command. Each
 * reply comes in through parsePacket and processCommandResponse, which cut one frame out of
 * inputBuffer in processStandardFrame, decode it with ResponseFrame, post any tag EPCs, and then
 * send the next queued command. A Get_Work_Mode reply leads to setBeep, which patches the
 * Set_Work_Mode row of the static commandTable and queues it. A timer empties inputBuffer when the
 * same incomplete bytes are seen twice in a row.
 */
package rfid.scanner;

import java.util.Timer;
import java.util.TimerTask;

public class CFRu5103Scanner
        extends RfidScanner
{
    /**
     * Request frames indexed by command number. Byte 0 counts the bytes after it, so row 1 (5
     * bytes) starts with 4. Byte 2 is the command code that ResponseFrame.dispatch matches in the
     * reply. The last two bytes are CRC slots filled by appendCrc just before sending. The table
     * is static and edited in place, so every instance, subclasses included, shares the CRCs, the
     * Power level and the work-mode bytes written into it.
     */
    protected static final byte[][] commandTable =
            {
                    {}, //unused  	// 0
                    {0x04, 0x00, 0x21,				                // 1 - "Get_Reader_Information"
                            0x00, 0x00},
                    {0x04, 0x00, 0x01,				                // 2 - "Inventory",
                            0x00, 0x00},
                    {0x05, 0x00, 0x2F, 0x1E,		                // 3 - "Power"
                            0x00, 0x00},
                    {0x05, 0x00, (byte) 0x28, 0x02,	                // 4 - "Set_baudrate"
                            0x00, 0x00},
                    {0x04, 0x00, 0x36,				                // 5 - "Get_Work_Mode"
                            0x00, 0x00},
                    {0x0A, 0x00, 0x35, 0x00, 0x00, 0x00, 0x00, 0x00, // 6 - "Set_Work_Mode"
                            0x00, 0x00, 0x00},
            };

    /**
     * Gates the detailed log lines in processStandardFrame and ResponseFrame; it is shared by all
     * instances.
     */
    static boolean verbose = false;
    /**
     * Non-null while a buffer clear is scheduled; processStandardFrame checks it so that a second
     * timer is not started.
     */
    TimerTask clearTask;
    Timer clearTimer;
    /**
     * Text of inputBuffer at the last incomplete read, compared on the next call to detect bytes
     * that are not growing.
     */
    String lastSavedData;

    CFRu5103Scanner( String Uuid, String smsNumber, ScannerConfig scannerConfig, int operationMode)
    {
        super( Uuid, smsNumber, scannerConfig, operationMode);

        // Replaces the base class value after super(). Subclass constructors overwrite it again.
        // It selects the command sequence and the Inventory reply layout.
        setupMode = 102;
        ScannerHandler.log.logLine( "CFRu5103Scanner.constructor\n" );
    }

    protected static byte[] appendCrc(byte[] data)
    {
        // Covers every byte except the two trailing CRC slots. For the 5-byte
        // Get_Reader_Information row, the CRC is taken over bytes 0..2 and written to bytes 3 and
        // 4, low byte first. The same array it modified is returned.
        int crc = crc16(data, data.length - 2);
        data[data.length - 2] = (byte) (crc & 0xFF);
        data[data.length - 1] = (byte) ((crc >> 8) & 0xFF);

        return data;
    }

    /**
     * Computes a reflected CRC-16 over the first length bytes, with polynomial 0x8408 (the
     * bit-reversed 0x1021), initial value 0xFFFF and no final XOR. Requests and ResponseFrame both
     * use it, so replies are checked by the same rule that built the request.
     */
    protected static int crc16(byte[] data, int length)
    {
        int result = 0xFFFF;

        for (int i = 0; i < length; i++)
        {
            // Masking with 0xFF keeps negative Java bytes from sign-extending into the upper bits.
            result = (result & 0xFFFF) ^ (int) (data[i] & 0xFF);
            for (int k = 0; k < 8; k++)
            {
                int q = (result >> 1);
                boolean flag = (result & 0x01) == 1;
                // Shifts right one bit per step and XORs in the polynomial only when the bit
                // shifted out was 1.
                result = (flag) ? q ^ 0x8408 : q;
                result = result & 0xFFFF;
            }
        }
        return result & 0xFFFF;
    }

    /**
     * Changes only byte 4 of the Set_Work_Mode row, the Mode_state byte that processGetWorkMode
     * copied from the reader, so every other work-mode setting is sent back unchanged. It runs
     * from the Get_Work_Mode reply handler, after that copy has been made.
     */
    private void setBeep() // Установить режим
    {
        ScannerHandler.log.logFormat("CFRu5103Scanner.setBeep: %B\n", settings.autoFlag);

        // autoFlag false sets bit 2 (beep off) and true clears it. For example, Mode_state 0x00
        // becomes 0x04 when autoFlag is false.
        if( settings.autoFlag == false )
               commandTable[6][4] |= 0x04;     //  Bit2 = 1 - Beep off
        else
               commandTable[6][4] &= (~0x04); //  Bit2 = 0 - Beep on

        ScannerHandler.log.logFormat("setBeep. Mode_state : 0x%X\n", commandTable[6][4]);

        queueCommand(6);
    }



    @Override
    public void startConfig()
    {
        ScannerHandler.log.logLine("CFRu5103Scanner.startConfig\n");

        super.startConfig();

	    // Mode 106 queues nothing here. Otherwise Get_Reader_Information is sent at once.
	    // Get_Work_Mode, then Power in modes 103 and 105, then Inventory wait in the queue, and
	    // processCommandResponse sends one queued command after each accepted reply.
	    if( setupMode != 106 )
	    {
		    queueCommand( 5 ); // Get_Work_Mode

		    if( setupMode == 103 || setupMode == 105 )
		    {
			    queueCommand( 3 ); // Power
			    queueCommand( 2 ); // Inventory
		    }
		    else
		    {
			    queueCommand( 2 ); // Inventory
		    }

		    sendCommand( 1 ); // Get_Reader_Information
	    }
    }

    @Override
    protected boolean parsePacket(GrowableBuffer packetBuff)
    {
	    ScannerHandler.log.logLine("CFRu5103Scanner.parsePacket\n");

        return processCommandResponse(packetBuff);
    }

    @Override
    protected boolean processCommandResponse(GrowableBuffer packetBuff)
    {
        // The base result is kept, and the cases below can only raise it to true on a successfully
        // parsed frame.
        boolean result = super.processCommandResponse(packetBuff);

        ScannerHandler.log.logFormat("CFRu5103Scanner.processCommandResponse. m_iLastCmdSent:%d\n", lastCommand);

        // The handler is chosen by the last command sent, not by the command byte inside the
        // reply.
        switch( lastCommand )
        {
            case 1: // Get_Reader_Information
            {
                if ( processStandardFrame() )
                {
                    finishConfig();
                    result = true;
                }

                break;
            }
            case 2: // Inventory
            {
                if ( processStandardFrame() )
                {
	                // In these modes every good Inventory reply queues another Inventory, so the
	                // reader is polled continuously.
	                if( setupMode == 102 || setupMode == 105 ||
	                    setupMode == 107 || setupMode == 108 )
	                {
		                queueCommand( 2 ); // Inventory
	                }
	                result = true;
                }
                break;
            }
            case 3: // Power
            {
                if ( processStandardFrame() )
                {
                    finishConfig();
                    result = true;
                }

                break;
            }
            case 4: // Set_Baudrate
            {
                if ( processStandardFrame() )
                {
                    finishConfig();
                    result = true;
                }

                break;
            }
            case 5: // Get_Work_Mode
            {
                if ( processStandardFrame() )
                {
                    // By this point the reply's six parameters are already in commandTable[6],
                    // copied while the frame was parsed, so setBeep can change just the beep bit.
                    setBeep();
                    result = true;
                }

                break;
            }
            case 6: // Set_Work_Mode
            {
                if ( processStandardFrame() )
                    result = true;
                break;
            }
        }

        // At most one queued command is sent per accepted reply.
        if( result )
        {
            int nextCommand = getNextCommand();

            if( nextCommand > -1 )
            {
                sendCommand( nextCommand );
            } else {
                // With the queue empty, setup is finished when state is 3. In modes 103, 105 and
                // 106, lastCommand is set to Inventory so that later frames go through the
                // Inventory case.
                if( state == 3 )
                    finishConfig();

	            if( setupMode == 103 || setupMode == 105 || setupMode == 106 )
                    lastCommand = 2; // Inventory
            }
        }

        return result;
    }

    @Override
    public void releaseResource()
    {
        // Also cancels any pending buffer clear along with its Timer thread.
        super.releaseResource();
        stopClearDataTimer();
    }


    @Override
    protected void sendCommand( int command )
    {
        ScannerHandler.log.logLine("CFRu5103Scanner.sendCommand\n");

        super.sendCommand( command );
        byte [] buff;

        // The CRC is written into the shared table row itself, and that row is then sent as it is.
        buff = commandTable[ command ];
        appendCrc(buff);
        sendRawData(buff);
    }

	/**
	 * Takes one frame from the front of inputBuffer. It returns false when fewer than 5 bytes are
	 * present, the length byte is negative, the frame is still incomplete, or the CRC fails.
	 * Otherwise it posts each decoded EPC, leaves any following bytes in inputBuffer and returns
	 * true, even if the frame carried no tags.
	 */
	boolean processStandardFrame()
	{
		if( verbose )
		{
			ScannerHandler.log.logLine( "CFRu5103Scanner.processStandardFrame\n" );
		}
		int len = 0;
		String rfString = "";
		ResponseFrame resposeFrame;

		// Below 5 bytes no frame is decoded and only the stall check in the else branch runs.
		if( inputBuffer.size() >= 5 )
		{
			len = inputBuffer.byteAt( 0 );

			if( len < 0 )
			{
				ScannerHandler.log.logLine( "Packet has wrong length. clear it\n" );
				inputBuffer.reset();

				return false;
			}

			// The length byte does not count itself, so a value of 5 means a 6-byte frame.
			len += 1;

			if( len > inputBuffer.size() )
			{
				//Если m_strSavedData равны
				if( (lastSavedData != null) && lastSavedData.equals( inputBuffer.toString() ) ) //Old data stuck in queue
				{
					if( (clearTask == null) )
					{
						startClearDataTimer( 1000, 1000000 );
					}
				} else
				{
					stopClearDataTimer();
				}

				lastSavedData = inputBuffer.toString();

				if( verbose )
					ScannerHandler.log.logLine( "CFRu5103Scanner.processStandardFrame len > m_strSavedData.length exit\n" );

				return false;
			} else
			{
				stopClearDataTimer();
			}

			byte[] rcv_epc = new byte[len];

			System.arraycopy( inputBuffer.toByteArray(), 0, rcv_epc, 0, len );

			// Bytes past this frame are written back to inputBuffer, so the next call starts on
			// that frame's length byte.
			if( inputBuffer.size() > len )
			{
				ScannerHandler.log.logFormat( "CFRu5103Scanner.processStandardFrame remove frame from received data[%d] frame len: %d\n", inputBuffer.size(), len );

				byte[] temp;

				temp = new byte[inputBuffer.size() - len];

				System.arraycopy( inputBuffer.toByteArray(), len, temp, 0, inputBuffer.size() - len );
				inputBuffer.reset();
				inputBuffer.writeBytes( temp, 0, temp.length );
				if( verbose )
					ScannerHandler.log.logFormat( "CFRu5103Scanner.processStandardFrame remove frame from received data. We leave[%d]:\n",
										inputBuffer.size() );
			} else
			{
				inputBuffer.reset();
			}

			// setupMode is passed as the frame's sentCommand; ResponseFrame uses it only to pick
			// the Inventory layout for mode 103.
			resposeFrame = new ResponseFrame( setupMode, rcv_epc );

			if ( resposeFrame.isCrcOk() )
			{
				if( verbose )
				{
					ScannerHandler.log.logLine( "CFRu5103Scanner.processStandardFrame frame correct!!!\n" );
				}

				byte[] payload = resposeFrame.getPayload();

				if( payload != null )
				{
					if( verbose )
					{
						ScannerHandler.log.logLine( "CFRu5103Scanner.processStandardFrame frame correct payload NOT null!!!\n" );
					}

					String[] epc_list = resposeFrame.getEpcList();
					if( epc_list != null )
					{
						if( verbose )
						{
							ScannerHandler.log.logLine( "CFRu5103Scanner.processStandardFrame frame correct epc_list NOT null!!!\n" );
						}

						for( String epcItem : epc_list )
						{
							// Each EPC hex string is formatted with epcPostingFormat and the
							// configured byte order, then posted separately.
							rfString = formatEpcTidData( epcItem, epcPostingFormat, settings.byteOrderFormat );

							postData( rfString );
						}

					}
				}
			} else
			{
				ScannerHandler.log.logLine( "CFRu5103Scanner.processStandardFrame frame not correct\n" );

				return false;
			}
		} else
		{
			//Если m_strSavedData равны
			if( (lastSavedData != null) && lastSavedData.equals( inputBuffer.toString() ) ) //Old data stuck in queue
			{
				if( (clearTask == null) )
				{
					startClearDataTimer( 1000, 1000000 );
				}
			} else
			{
				stopClearDataTimer();
			}
			lastSavedData = inputBuffer.toString();

			ScannerHandler.log.logLine( "CFRu5103Scanner.processStandardFrame m_strSavedData.length()<5\n" );

			return false;
		}

		// Reached only for a frame whose CRC matched.
		outputBuffer.reset();

		return true;
	}

    /**
     * Schedules a single run after timeout milliseconds on a new Timer; the task resets
     * inputBuffer from the timer thread.
     */
    protected void startClearDataTimer(int timeout, int delay)
    {
        ScannerHandler.log.logLine("CFRu5103Scanner.startClearDataTimer\n");

        clearTask = new TimerTask()
        {
            @Override
            public void run()
            {
                ScannerHandler.log.logLine("CFRu5103Scanner.startClearDataTimer CLEAR\n");

                inputBuffer.reset();
            }
        };

        clearTimer = new Timer();
        clearTimer.schedule(clearTask, timeout);
    }

    /**
     * Does nothing when no clear is scheduled. Both references are set to null so that a later
     * call can start a fresh timer.
     */
    protected void stopClearDataTimer()
    {
        ScannerHandler.log.logLine("CFRu5103Scanner.stopClearDataTimer\n");

        if(clearTask != null)
        {
            clearTask.cancel();
            clearTask = null;
        }

        if(clearTimer != null)
        {
            clearTimer.cancel();
            clearTimer = null;
        }
    }


	/**
	 * Parses one reply frame laid out as length, reader address, command, status, payload, CRC
	 * low, CRC high, where the length byte counts everything after itself. All decoding happens in
	 * the constructor: the CRC is checked, and only if it matches does dispatch fill epcList for
	 * the command code.
	 */
	public static class ResponseFrame
	{
		int length;
		int readerAddress;
		int command;
		int status;
		byte[] payload;
		String[] epcList = null;
		int crcLow;
		int crcHigh;
		boolean crcOk = false;
		int sentCommand;

		ResponseFrame(int sentCommand,  byte[] message )
		{
			this.sentCommand = sentCommand;
			// Masked to 0..255. The array is built by processStandardFrame as length + 1 bytes.
			length = message[ 0 ] & 0xFF;

			ScannerHandler.log.logFormat( "frame has length: %d\n", length );
			ScannerHandler.log.logFormat( "packet has length: %d\n", message.length );

			// Frames that are too short or truncated leave crcOk false, so the caller rejects
			// them.
			if( length > message.length || length < 4 )
			{
				ScannerHandler.log.logFormat("Received frame has length %d but expected %d\n", message.length, length );
				return;
			}

			readerAddress = message[ 1 ] & 0xFF;
			command = message[ 2 ] & 0xFF;
			status = message[ 3 ] & 0xFF;

			// The payload is bytes 4 to length-2. For example, length 8 gives a 3-byte payload at
			// indexes 4..6 with the CRC at 7 and 8, while length 5 leaves payload null.
			if( length > 5 )
			{
				payload = new byte[ length - 5 ];
				System.arraycopy( message, 4, payload, 0, length - 5 );
			}

			crcLow = message[ length - 1 ] & 0xFF;
			crcHigh = message[ length ] & 0xFF;

			// The CRC covers bytes 0 through length-2, the same span appendCrc uses on requests.
			int calculatedCrc = crc16( message, length - 1 );
			int receivedCrc = (crcLow | ((crcHigh << 8) & 0xFF00));
			crcOk = (calculatedCrc == receivedCrc);

			if( verbose )
			{
				ScannerHandler.log.logFormat("Received frame for command %02X\n", command );
				ScannerHandler.log.logFormat("Frame length %d\n", length );
				ScannerHandler.log.logFormat("Command status %02X\n", status );
				ScannerHandler.log.logFormat("Received CRC: %02X\n", receivedCrc );
				ScannerHandler.log.logFormat("Calculated CRC: %02X\n", calculatedCrc );
				ScannerHandler.log.logFormat("Frame is correct: %B\n", crcOk );
			}

			if( crcOk )
			{
				dispatch();
			} else
			{
				ScannerHandler.log.logLine("Frame is incorrect - ignore\n" );
			}
		}

		void dispatch()
		{
			// The codes are the decimal forms of the command bytes in commandTable (33 is 0x21,
			// for example). An unknown code leaves epcList null.
			switch( command )
			{
				case 238: 	// "inventory 6C" (6C)
					processInventory6C();
					break;
				case 0: 	// "invalid command" ?
					processInvalidCommand();
					break;
				case 1: 	// "Inventory"
					processInventory();
					break;
				case 33: 	// "Get_Reader_Information"
					processGetReaderInfo();
					break;
				case 47: 	// "set power"
					processPower();
					break;
				case 53: 	// "Set_Work_Mode" ?
					processSetWorkMode();
					break;
				case 40: 	// "setBaudRate" ?
					processSetBaudRate();
					break;
				case 54: 	// "Get_Work_Mode" ?
					processGetWorkMode();
					break;
			}
		}

		void processInvalidCommand()
		{
			ScannerHandler.log.logLine("processInvalidCommand\n");
		}

		void processInventory()
		{
			ScannerHandler.log.logLine("processInventory\n");

			if( payload == null )
			{
				ScannerHandler.log.logLine("No EPC packets detected\n");
				return;
			}

			// Holds the tag count from the payload. Being a signed byte, any value above 127 comes
			// out negative and is rejected below.
			int numberOfAntennas = payload[ 0 ];

			int position = 0;
			// In mode 103 the first payload byte is logged as the antenna and the count sits in
			// the second byte, so tags start at index 2. Otherwise the count is byte 0 and tags
			// start at index 1.
			if( sentCommand == 103 )
			{
				if( payload.length < 2 )
				{
					ScannerHandler.log.logLine("EPC packet list is not full\n");
					return;
				}
				ScannerHandler.log.logFormat("Detected %d EPC packets [ant=%d]\n", (int) payload[ 1 ], numberOfAntennas );
				numberOfAntennas = payload[ 1 ];
				position = 2;
			}
			else
			{
				position = 1;
				ScannerHandler.log.logFormat("Detected %d EPC packets\n", numberOfAntennas );
			}

			if( numberOfAntennas < 0 )
			{
				ScannerHandler.log.logFormat("Wrong number of EPC packets: %d\n", numberOfAntennas );
				return;
			}

			String[] tags = new String[ numberOfAntennas ];
			// Each tag is a size byte followed by that many bytes. For example, payload {2, 3, A,
			// B, C, 2, D, E} reads tag ABC at position 1, moves to position 5, reads tag DE and
			// ends at 8. Any overrun returns before epcList is set, so a partly bad list posts
			// nothing.
			for( int i = 0; i < numberOfAntennas; i++ )
			{
				if( position >= payload.length )
				{
					ScannerHandler.log.logLine("EPC packet list is not full\n");
					return;
				}

				int packetSize = payload[ position ] & 0xFF;
				if( packetSize > payload.length - position - 1 )
				{
					ScannerHandler.log.logFormat("EPC packet size %d exceeds frame data\n", packetSize );
					return;
				}

				byte[] tag = new byte[ packetSize ];
				System.arraycopy( payload, 1 + position, tag, 0, packetSize );

				tags[ i ] =  bytesToHex( tag, packetSize );

				position += packetSize + 1;
			}
			epcList = tags;
		}

		void processInventory6C()
		{
			ScannerHandler.log.logLine( "processInventory6C\n" );
			ScannerHandler.log.logBytes( payload );

			// The whole payload becomes one EPC hex string.
			if( payload == null || payload.length < 4 )
			{
				ScannerHandler.log.logLine( "No EPC packets detected or packet is not full\n" );
				return;
			}

			epcList = new String[1];

			epcList[ 0 ] =  bytesToHex( payload, payload.length );
		}

		void processGetReaderInfo()
		{
			ScannerHandler.log.logLine("processGetReaderInfo\n");
		}

		void processSetBaudRate()
		{
			ScannerHandler.log.logLine("processSetBaudRate\n");
		}

		void processSetWorkMode()
		{
			ScannerHandler.log.logLine("processSetWorkMode\n");
		}

        // Read_mode. Mode_state. Mem_Inven. First_Adr. Word_Num . Tag_time
		private void processGetWorkMode()
		{
			// The six bytes are copied to indexes 3..8 of commandTable[6], just after its command
			// byte, so Mode_state lands at index 4, where setBeep edits it.
			ScannerHandler.log.logLine("processGetWorkMode\n");

			// Anything other than exactly six parameter bytes is ignored, and the Set_Work_Mode
			// row is left as it was.
			if( payload == null || payload.length != 6 )
			{
				ScannerHandler.log.logLine("No EPC packets detected\n");
				return;
			}

			ScannerHandler.log.logFormat( "Read_mode : 0x%X\n", payload[ 0 ]);
			ScannerHandler.log.logFormat( "Mode_state : 0x%X\n", payload[ 1 ]);
			ScannerHandler.log.logFormat( "Mem_Inven : 0x%X\n", payload[ 2 ]);
			ScannerHandler.log.logFormat( "First_Adr : 0x%X\n", payload[ 3 ]);
			ScannerHandler.log.logFormat( "Word_Num : 0x%X\n", payload[ 4 ]);
			ScannerHandler.log.logFormat( "Tag_Time : 0x%X\n", payload[ 5 ]);

			// Bit 2 of Mode_state is the beep switch, the same bit setBeep flips.
			ScannerHandler.log.logFormat( "Beep (0-on 1-off): %d\n", (payload[ 1 ] >> 2) & 0x01);

			// Сохраним эти данные, они понадобятся для включения/выключения бипера
			System.arraycopy( payload, 0, commandTable[ 6 ], 3, 6 );
		}


		void processPower()
		{
			ScannerHandler.log.logLine("processPower\n");
		}

		byte[] getPayload()
		{
			return payload;
		}

		public String[] getEpcList()
		{
			return epcList;
		}

		public boolean isCrcOk()
		{
			return crcOk;
		}
	}


}
