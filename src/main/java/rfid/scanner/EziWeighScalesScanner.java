/*
 * Talks to EziWeigh scales. requestWeight sends a read-weight command from a raw command table.
 * Replies come in through both parsePacket and processCommandResponse to parseWeightResult. That
 * method splits off a 36-character UUID, has formatWeight turn weight data into text such as
 * "50.00 kg", and leaves the result in outputBuffer.
 */
package rfid.scanner;

/**
 * Class for EziWeigh scales
 */
public class EziWeighScalesScanner extends ScannerBase {
    /**
     * Indexed by sendCommand. Only entry 6 is sent by this class, through requestWeight.
     */
    private static final byte[][] COMMANDS = new byte[][]{
            new byte[]{},                   // 0 NOP
            new byte[]{0x7b, 0x5a, 0x41, 0x31, 0x7d},
            new byte[]{0x7b, 0x56, 0x41, 0x7d},
            new byte[]{0x7b, 0x56, 0x53, 0x7d},
            new byte[]{0x7b, 0x42, 0x56, 0x7d},
            new byte[]{0x7b, 0x5a, 0x5a, 0x7d},
            new byte[]{0x7b, 0x52, 0x57, 0x7d},        // 6 Read weight
    };
    EziWeighScalesScanner(String deviceName, String macAddress, ScannerConfig parameters, int instance) {
        super(deviceName, macAddress, parameters, instance);
        this.setupMode = 39;
        startByte = 0;
        actionByte = 0;
        ScannerHandler.log.print("EziWeighScalesScanner object created\n");
    }

    /**
     * True when bit position, counted from 0 at the lowest bit, is set in b.
     */
    private static boolean testBit(final byte b, final int position) {
        return ((b & (0x1 << position)) != 0);
    }

    @Override
    public void startConfig() {
        ScannerHandler.log.print("EziWeighScalesScanner.startConfig\n");
        super.startConfig();
        finishConfig();
    }

    // функция перевода четырех байт в little endian в Integer
    int toLittleEndianInt(byte[] buf) {
        // Needs at least four bytes, lowest first: for example 0x10 0x27 0x00 0x00 gives 10000.
        return buf[0] & 0xFF |
                (buf[1] & 0xFF) << 8 |
                (buf[2] & 0xFF) << 16 |
                (buf[3] & 0xFF) << 24;
    }
    /**
     * Request current weight
     */
    public void requestWeight() {
        ScannerHandler.log.print("EziWeighScalesScanner.getWeight\n");
        this.sendCommand(6);
    }
    @Override
    protected boolean parsePacket(GrowableBuffer payload) {
        ScannerHandler.log.print("EziWeighScalesScanner.parsePacket\n");
        return parseWeightResult(payload);
    }
    String formatWeight(byte[] src){
        // The hex dump uses three characters per byte, so the logged L is three times the byte
        // count.
        StringBuilder dataToCheck = new StringBuilder(src.length);
        for (byte byteChar : src)
            dataToCheck.append(String.format("%02X ", byteChar & 0xFF));
        if (!licensed) ScannerHandler.log.printf("parseWeightScale:\n[L:%d] %s\n", dataToCheck.length(), "Unlicensed SDM.");
        else ScannerHandler.log.printf("parseWeightScale:\n[L:%d] %s\n", dataToCheck.length(), dataToCheck.toString());

        // bit 0 of byte 0 selects lb (0.1 steps) or kg (0.05 steps), byte 10 flags an unstable
        // reading, bytes 1..4 hold the raw weight
        String formattedWeight = "";
        // Data shorter than 15 bytes gives an empty string. For example, a raw value of 1000 gives
        // "100.00 lb" in pound mode or "50.00 kg" in kilogram mode. " (unstable)" is appended when
        // byte 10 is non-zero.
        if(src.length >=15) {
            boolean lb = testBit(src[0], 0);
            String units = (lb)? "lb" : "kg";
            String weightType = (src[10] != 0)? " (unstable)" : "";
            byte[] arr = new byte[4];
            System.arraycopy(src, 1, arr, 0, 4);
            double weight = toLittleEndianInt(arr) * ((lb)?0.1:0.05);
            formattedWeight = String.format("%.2f %s%s", weight, units, weightType);
        }
        return formattedWeight;
    }
    /**
     * Payloads of 36 bytes or fewer are rejected, and both buffers are cleared. Weight data under
     * 15 bytes returns false with the buffers untouched. The second known UUID and any unknown
     * UUID give an empty result but still return true.
     */
    boolean parseWeightResult(GrowableBuffer payload) {
        int len = payload.size();
        byte[] packet = payload.toByteArray();
        if (payload.size() > 36) {
            String uuid = new String(payload.toByteArray()).substring(0, 36);
            byte[] src = new byte[len - 36];
            System.arraycopy(packet, 36, src, 0, len - 36);
            ScannerHandler.log.printf("EziWeighScalesScanner.parseWeithScale. L=%d UUID=%s data[%d]:\n", len, uuid, src.length);
            if (licensed)
                ScannerHandler.log.hexDump(src);
            String result = "";
            // read weight
            if (uuid.equals("00002a9d-0000-1000-8000-00805f9b34fb")) {
                if (src.length < 15) return false;
                result = formatWeight(src);
            }
            else if (uuid.equals("6e400003-b5a3-f393-e0a9-e50e24dcca9e")) {
                result = "";
            }
            if (!licensed)
                ScannerHandler.log.printf("EziWeighScalesScanner.parseWeithScale. Result:\n%s\n", "Unlicensed SDM.");
            else {
                ScannerHandler.log.printf("EziWeighScalesScanner.parseWeithScale. Result:\n%s\n", result);
            }
            outputBuffer.reset();
            inputBuffer.reset();
            outputBuffer.writeBytes(result.getBytes(), 0, result.getBytes().length);
            return true;

        }
        ScannerHandler.log.printf("EziWeighScalesScanner.parseWeithScale. L=%d  return\n", len);
        outputBuffer.reset();
        inputBuffer.reset();
        return false;
    }

    @Override
    protected boolean processCommandResponse(GrowableBuffer result) {
        ScannerHandler.log.print("EziWeighScalesScanner.processCommandResponse\n");
        return parseWeightResult(result);
    }

    /**
     * n must be a valid index into COMMANDS; a larger value throws ArrayIndexOutOfBoundsException.
     */
    @Override
    protected void sendCommand(int n) {
        ScannerHandler.log.printf("EziWeighScalesScanner.sendCommand[%d]\n", n);
        ScannerHandler.log.traceBytes((byte[]) COMMANDS[n]);
        this.sendRawData((byte[]) COMMANDS[n]);
    }
}
