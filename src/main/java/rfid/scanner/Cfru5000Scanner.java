/*
 * Sends fixed seven-byte command frames to a reader and turns the bytes it returns into tag EPC
 * strings. Received bytes build up in the inherited inputBuffer. Each response runs parsePacket,
 * then processCommandResponse, then processStandardFrame, which cuts out one frame beginning 0x43
 * 0x54. A Frame object checks the frame's checksum and dispatches on its command byte; each EPC
 * from a tag-data frame goes to postData. After each handled frame, the next queued command is
 * sent, or configuration is finished once state is 3.
 */
package rfid.scanner;

public class Cfru5000Scanner extends ScannerBase {
    /**
     * Static, so one switch controls verbose logging for every instance.
     */
    static boolean debugLogging = false ;
    /**
     * Each constructor overwrites this, so it always refers to the most recently built scanner.
     */
    public static Cfru5000Scanner activeInstance;

    //CONSTRUCTION
    Cfru5000Scanner(String sDevicePath, String sScannerName, ScannerConfig config, int horselbarrelId) {
        super(sDevicePath, sScannerName, config, horselbarrelId) ;

        ScannerHandler.log.print("CFRu5000Scanner.CFRu5000Scanner\n");
        
        setupMode = 106;
        
        activeInstance = this;
    }

    // COCNTSTANTS
    protected final static byte[][] commandFrames = {
            {},
            {0x53, 0x57, 0x00, 0x03, (byte) 0xff, 0x45, 0x0F},
            {0x53, 0x57, 0x00, 0x03, (byte) 0xff, 0x10, 0x44},
            {0x53, 0x57, 0x00, 0x03, (byte) 0xff, 0x40, 0x14},
            {0x53, 0x57, 0x00, 0x03, (byte) 0xff, 0x41, 0x13}
    };

    /**
     * Adds the first len bytes with byte wraparound and returns the two's complement of the sum,
     * so those bytes plus the result add to zero mod 256. For example, bytes 0x01 and 0x02 sum to
     * 3, and ~3+1 gives 0xFD; 3 + 0xFD = 0x100, which wraps to 0.
     */
    private static byte checksum(byte[] buffer, int len) {
        byte sum = 0;
        for (int i = 0; i < len; i++) {
            sum += buffer[i] ;
        }
        return (byte) (~sum + 1);
    }

    private boolean processStandardFrame() {
        if (debugLogging) ScannerHandler.log.print("CFRu5000Scanner.processStandardFrame\n");
        // Works on a copy of the buffer; the result is -1 when no 0x43 0x54 pair is present.
        int startFrameIndex = findFrameStart(inputBuffer.toByteArray());

        // Seven bytes from the start are needed to reach the length byte and the header that Frame
        // reads; with fewer, the bytes stay buffered until more data arrives.
        if (startFrameIndex < 0 || inputBuffer.size() < startFrameIndex + 7) {
            return false;
        }

        int len = inputBuffer.byteAt(startFrameIndex + 3);
        // The length byte counts every byte after index 3, including the trailing checksum. For
        // example, len 5 gives a nine-byte frame whose checksum sits at index 8.
        int frameLen = 4 + len;

        // A negative length cannot describe a frame, so everything buffered is dropped rather than
        // waiting forever.
        if (len < 0) {
            if (debugLogging)
				ScannerHandler.log.print("Packet has wrong length. clear it\n");
            this.inputBuffer.reset();
            return false;
        }

        // The frame is incomplete; nothing is consumed, and a later call retries once more bytes
        // arrive.
        if (startFrameIndex + frameLen > inputBuffer.size()) {
            if (debugLogging)
				ScannerHandler.log.print("CFRu5000Scanner.processStandardFrame len > m_strSavedData.length exit\n");

            return false;
        }

        byte[] frameData = new byte[frameLen];
        System.arraycopy(inputBuffer.toByteArray(), startFrameIndex, frameData, 0, frameLen);

        // Any bytes before the frame start are discarded here along with the frame; only the bytes
        // after it survive. For example, size 20, start 2 and frameLen 9 keep 9 bytes, copied from
        // index 11.
        if (inputBuffer.size() > startFrameIndex + frameLen) {
            // keep the bytes that follow the frame
            if (debugLogging)
				ScannerHandler.log.printf("CFRu5000Scanner.processStandardFrame remove frame from received data[%d] iStartBytePos[%d] len[%d] frame size: %d\n",
                        inputBuffer.size(),
                        startFrameIndex, len, frameLen);

            byte[] newBuffer = new byte[inputBuffer.size()-startFrameIndex-frameLen];
            System.arraycopy(inputBuffer.toByteArray(), startFrameIndex + frameLen, newBuffer, 0,
                    inputBuffer.size() - startFrameIndex - frameLen);
            this.inputBuffer.reset();
            this.inputBuffer.writeBytes(newBuffer, 0, newBuffer.length);

            if (debugLogging)
				ScannerHandler.log.printf("CFRu5000Scanner.processStandardFrame remove frame from received data. We leave[%d]:\n",
                        newBuffer.length);
        } else
            this.inputBuffer.reset();

        // The buffer is already trimmed at this point, so an invalid frame is consumed even though
        // the method returns false.
        Frame frame = new Frame(frameData);
        if (!frame.isValid()) {
            ScannerHandler.log.print("CFRu5000Scanner.processStandardFrame frame not correct\n");
            return false;
        }
        if (debugLogging)
			ScannerHandler.log.print("CFRu5000Scanner.processStandardFrame frame correct!!!\n");

        // The payload is set only when the checksum matched and the length byte was at least 4.
        if (null != frame.getPayload()) {
            if (debugLogging)
				ScannerHandler.log.print("CFRu5000Scanner.processStandardFrame frame correct payload NOT null!!!\n");
            String epc_list[] = frame.getEpcs();
            // This array is non-null only for tag-data frames whose payload has at least 8 bytes;
            // slots for tags that could not be read stay null, hence the per-entry check.
            if (null != epc_list) {
                if (debugLogging)
					ScannerHandler.log.printf("CFRu5000Scanner.processStandardFrame frame correct epc_list NOT null!!! (epc_list.len=%d)\n",
                            epc_list.length);
                for (String epc : epc_list) {
                    if (null != epc)
						postData(epc);
                }
            }
        }

        // This is reached only after a valid frame; invalid or incomplete input leaves
        // outputBuffer as it was.
        outputBuffer.reset();

        return true;

    }

    /**
     * Configuration finishes right after the base setup, with no command exchange in between.
     */
    @Override public void startConfig() {
        ScannerHandler.log.print("CFRu5000Scanner.startConfig\n");
        super.startConfig();
        finishConfig();
    }

    public int findFrameStart(byte[] buffer) {
        // A buffer of two bytes or fewer returns -1, even one holding exactly 0x43 0x54.
        if (null == buffer || buffer.length <= 2)
            return -1;

        int startFrameIndex = -1;

        // Returns the first matching pair; the bound stops at the second-to-last index so i + 1
        // stays in range.
        for (int i = 0; i < buffer.length - 1; i++) {
            if (buffer[i] == 0x43 && buffer[i + 1] == 0x54) {
                startFrameIndex = i;
                break;
            }
        }

        return startFrameIndex;
    }

    @Override
    protected boolean parsePacket(GrowableBuffer inputData) {
        ScannerHandler.log.print("CFRu5000Scanner.parsePacket\n");
        return processCommandResponse(inputData);
    }

    @Override
    protected boolean processCommandResponse(GrowableBuffer inputData) {
        // The base result is kept and can be turned true below; only one frame is taken from the
        // buffer per call.
        boolean processed = super.processCommandResponse(inputData);
        ScannerHandler.log.printf("CFRu5000Scanner.processCommandResponse. m_iLastCmdSent:%d\n", lastCommand);
        switch (lastCommand) {
            // A valid reply to command 2 also completes configuration.
            case 2:
                if (this.processStandardFrame()) {
                    finishConfig();
                    processed = true;
                }
                break;

            case 3:
            case 4:
            default: {
                if (processStandardFrame() )
                    processed = true;
            }
        }

        // After a handled frame, the next queued command is sent; when none remains and state is
        // 3, configuration is finished.
        if (processed) {
            int nextCmd = getNextCommand();
            if (nextCmd > -1)
                sendCommand(nextCmd);
            else
                if( state == 3) {
                    finishConfig();
                }
        }

        return processed;
    }


    @Override
    protected void sendCommand(int iCmd) {
        ScannerHandler.log.printf("CFRu5000Scanner.sendCommand: %d\n", iCmd);
        // Commands 2 to 4 go through the base sendCommand before their raw frame is written.
        switch (iCmd) {
            case 2:
            case 3:
            case 4:
                super.sendCommand(iCmd);
                sendRawData(commandFrames[iCmd]);
                break;
            // Command 1 sets lastCommand directly and skips super.sendCommand. Numbers outside
            // 1 to 4 send nothing.
            case 1:
                lastCommand = iCmd;
                sendRawData(commandFrames[iCmd]);
                break;
        }
    }

    //CLASSES
    public class TagInfo {
        /**
         * These defaults of -1 and empty remain on any tag entry that could not be parsed.
         */
        int tagType = -1 ;
        int antenna = -1 ;
        String epc = "";
        int rssi = -1;

        TagInfo() {}
    }

    public class Frame {
        boolean crcValid = false;
        int frameLength;
        int readerAddress;
        int command;
        int status;
        byte payload[];
        int crc;

        Frame(byte[] buffer) {
            // The header fields need at least seven bytes
            if (null != buffer && buffer.length > 6) {
                // The length is read unsigned, while the address, command and status stay signed
                // bytes.
                frameLength = buffer[3] & 0xFF;
                readerAddress = buffer[4];
                command = buffer[5];
                status = buffer[6];

                ScannerHandler.log.printf("Packet(frame) length: %d(%d). Adr:%d Cmd:%d Status:%d\n",
						buffer.length, frameLength, readerAddress, command, status);
                // A length byte that points past the buffer leaves crcValid false, so isValid
                // reports the frame as bad.
                if ((frameLength + 4) > buffer.length) {
					ScannerHandler.log.printf("Received frame has length %d but expected %d\n", buffer.length,
							frameLength);
					return;
                }
                if ((buffer[0] != 0x43) || (buffer[1] != 0x54)) {
					ScannerHandler.log.print("Frame header is incorrect - ignore\n");
                    return;
                }
                // Both the received and the calculated checksum are signed bytes, so the
                // comparison is like with like. The checksum covers every byte before it, indexes
                // 0 through frameLength + 2.
                crc = buffer[frameLength + 3];
                byte crcCalculated = checksum(buffer, frameLength + 3);
                crcValid = (crcCalculated == crc);
                if (frameLength >= 4 && crcValid) {
                    // The payload runs from index 7 up to the checksum. For example, frameLength 5
                    // gives one payload byte at index 7 and the checksum at index 8.
                    payload = new byte[frameLength - 4];
                    System.arraycopy(buffer, 7, payload, 0, payload.length);
                }

                if (debugLogging) {
					ScannerHandler.log.printf("Received frame of command %02X\n", command);
					ScannerHandler.log.printf("Reader address: %02X\n", readerAddress);
					ScannerHandler.log.printf("Frame length %d\n", frameLength);
					ScannerHandler.log.printf("Frame status %02X\n", status);

					ScannerHandler.log.printf("Received CRC: %02X\n", crc);
					ScannerHandler.log.printf("Calculated CRC: %02X\n", (int) crcCalculated);

					ScannerHandler.log.printf("Frame is correct: %B\n", crcValid);
                }

                if (!crcValid) {
					ScannerHandler.log.print("Frame is incorrect - ignore\n");
                    return;
                }
                // Only frames whose checksum passed reach the command handlers.
                processCommand();
            }
        }

        byte[] getPayload() {
            return payload;
        }

        String deviceSerial="";
        int tagCount ;
        TagInfo[] tags ;
        String[] epcs = null;

        /**
         * The payload holds a 7-byte device serial and a 1-byte tag count, then for each tag: a
         * length byte, type, antenna, the EPC bytes and an RSSI byte.
         */
        private void processTagData() {
            ScannerHandler.log.print("processActiveData\n");
            if (null != payload) {
                if (payload.length < 8) {
                    ScannerHandler.log.printf("Tag data too short: %d\n", payload.length);
                    return;
                }
                int iOff = 0;

                byte[] bDevSN = new byte[7];
                System.arraycopy(payload, iOff, bDevSN, 0, 7);
                deviceSerial = RfidScanner.bytesToHex(bDevSN, 7);

                iOff += 7;

                tagCount = payload[iOff] & 0xFF;
                ScannerHandler.log.printf("Detected %d TAG_ID packets [bDevSN=%s]\n", tagCount, deviceSerial);
                iOff++;

                // Both arrays are sized by the count byte, not by how many tags actually fit, so
                // missing tags leave null slots.
                tags = new TagInfo[tagCount];

                epcs = new String[tagCount];

                for (int i = 0; i < tagCount; i++) {
                    tags[i] = new TagInfo();

                    if (iOff >= payload.length) {
                        ScannerHandler.log.printf("Missing TagLen, iOff:%d  Data.length:%d\n", iOff, payload.length);
                        break;
                    }

                    // The low two bits of the length are cleared, so 0x0D gives an EPC length of
                    // 12.
                    int iLen = (payload[iOff++] & 0xFC);

                    // The three extra bytes are type, antenna and RSSI; a 12-byte EPC therefore
                    // needs 15 bytes after the length byte.
                    if (payload.length >= iOff + iLen + 3) {
                        tags[i].tagType = payload[iOff];
                        iOff++;
                        tags[i].antenna = payload[iOff];
                        iOff++;

                        byte[] dataTagId = new byte[iLen];
                        System.arraycopy(payload, iOff, dataTagId, 0, iLen);
                        tags[i].epc = RfidScanner.bytesToHex(dataTagId, iLen);
                        epcs[i] = tags[i].epc;
                        iOff += iLen;

                        tags[i].rssi = payload[iOff];
                        iOff++;

                        ScannerHandler.log.printf("Tag[type:%d ant:%d rssi:%d]:%s\n", tags[i].tagType, tags[i].antenna, tags[i].rssi,
                                tags[i].epc);
                    } else ScannerHandler.log.printf("Wrong TagLen:%d, iOff:%d  Data.length:%d\n", iLen, iOff, payload.length);
                }
            }
        }

        private void processStartRead() {
            ScannerHandler.log.print("processStartRead\n");
        }

        private void processStopRead() {
            ScannerHandler.log.print("processStopRead\n");
        }

        private void processSystemParam() {
            ScannerHandler.log.print("processSystemParam\n");
            if (null != payload) {
                // Nine bytes are needed: one software byte, one hardware byte and the 7-byte
                // serial.
                if (payload.length >= 9) {
                    byte swVersion = payload[0];
                    byte hwVersion = payload[1];
                    byte[] bDevSN = new byte[7];
                    System.arraycopy(payload, 2, bDevSN, 0, 7);
                    deviceSerial = RfidScanner.bytesToHex(bDevSN, 7);
                    // Shown on this frame's outer scanner, the one that received it.
                    Cfru5000Scanner.this.showToast(String.format("Soft:%02X Hard:%02X DevSN:%s", (int) swVersion, (int) hwVersion, deviceSerial));
                    ScannerHandler.log.printf("Detected %d TAG_ID packets [bDevSN=%s]\n", tagCount, bDevSN);
                } else ScannerHandler.log.print("No SystemParam packets detected\n");
            }
        }

        public String[] getEpcs() {
            return epcs;
        }

        public boolean isValid() {
            return crcValid;
        }

        void processCommand() {
            if (debugLogging)
				ScannerHandler.log.printf("processCommand: %d\n", command);

            // These cases are the same byte values found at index 5 of command frames 1 to 4; the
            // last two only log.
            switch (command) {
                case 0x45: {
                    processTagData();
                    break;
                }
                case 0x10: {
                    processSystemParam();
                    break;
                }
                case 0x40: {
                    processStopRead();
                    break;
                }
                case 0x41: {
                    processStartRead();
                    break;
                }
                default:
                    ScannerHandler.log.printf("processCommand:%d. UNKNOWN COMMAND\n", command);
                    break;
            }
        }
    }


}
