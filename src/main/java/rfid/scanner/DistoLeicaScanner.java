/*
 * Drives a Leica DISTO device with single-byte raw commands and decodes its notifications. Each
 * payload holds a 36-character characteristic UUID followed by little-endian data. parseResult,
 * reached from both the packet path and the command-response path, picks the decoder by UUID and
 * leaves the text result in outputBuffer. Distances are shown in feet, inches or metres and can be
 * rounded down to a fraction, as settings choose.
 */
package rfid.scanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Support for Leica DISTO devices.
 */
public class DistoLeicaScanner extends ScannerBase {
    /**
     * Indexed by the number passed to sendCommand. Entry 0 is empty, so sending it writes no
     * bytes.
     */
    private static final byte[][] COMMANDS = new byte[][]{
            new byte[]{},                   // 0 NOP
            new byte[]{(byte) 0x6f},
            new byte[]{(byte) 0x70},
            new byte[]{(byte) 0x67},        // 3 Single measurement
            new byte[]{(byte) 0x74},        // 4 Continuous mode ON
            new byte[]{(byte) 0x73},        // 5 Continuous mode OFF
    };

    /**
     * True after this object sent continuous mode ON, until it sends OFF.
     */
    boolean constantRead = false;

    DistoLeicaScanner(String deviceName, String macAddress, ScannerConfig parameters, int instance) {
        super(deviceName, macAddress, parameters, instance);
        this.setupMode = 29;
        startByte = 0;
        actionByte = 0;
        ScannerHandler.log.print("DISTO Leica scanner object created\n");
    }

    /**
     * Rounds down to a step of 1/2, 1/8 or, for any other param, 1/4. It multiplies by koef,
     * truncates to an int and divides back; the step_tick multiply and divide cancel out. For
     * example, 3.8 with "1/2" gives 7.6, step 15, 7.5, truncated to 7, so 3.5. With the default
     * 1/4 it gives 15.2, step 60, 15.0, so 3.75. Truncation is toward zero, so negative values
     * move up.
     */
    private float convertRound(float result, String param) {

        float step_tick, koef;
        switch (param) {
            case "1/2":
                step_tick = 0.5f;
                koef = 2.f;
                break;
            case "1/8":
                step_tick = 0.125f;
                koef = 8.f;
                break;
            default:
                step_tick = 0.25f;
                koef = 4.f;
        }
        result = result * koef;
        int step = (int) (result / step_tick);
        result = step * step_tick;
        result = (int) result / koef;
        return result;
    }

    /**
     * Takes a metre value and converts it by settings.modeText: lengthUnits[1] multiplies by
     * 3.28084 for feet, lengthUnits[2] by 39.37 for inches, and anything else stays in metres.
     * settings.autoFlag picks two decimals after convertRound with settings.separator, or four
     * unrounded decimals. settings.sendAck appends the unit suffix. For example, 2.0 in feet
     * without rounding gives "6.5617", or "6.5617ft".
     */
    private String formatValue(float value) {
        ScannerHandler.log.printf("DISTOLeicaScanner.prepareValue. Round enable :%b, Round value: %s , Unit type: %s\n", settings.autoFlag, settings.separator, settings.modeText);

        if (settings.modeText.equals(ScannerConstants.lengthUnits[1])) {
            float result = (float) (value * 3.28084);
            String formatValue;
            if (settings.autoFlag) {
                formatValue = String.format("%.2f", convertRound(result, settings.separator));
            } else {
                formatValue = String.format("%.4f", result);
            }
            if (settings.sendAck) {
                return formatValue + "ft";
            } else {
                return formatValue;
            }
        } else if (settings.modeText.equals(ScannerConstants.lengthUnits[2])) {
            float result = (float) (value * 39.37);
            String formatValue;
            if (settings.autoFlag) {
                formatValue = String.format("%.2f", convertRound(result, settings.separator));
            } else {
                formatValue = String.format("%.4f", result);
            }
            if (settings.sendAck) {
                return formatValue + "in";
            } else {
                return formatValue;
            }
        } else {
            String formatValue;
            if (settings.autoFlag) {
                formatValue = String.format("%.2f", convertRound(value, settings.separator));
            } else {
                formatValue = String.format("%.4f", value);
            }
            if (settings.sendAck) {
                return formatValue + "m";
            } else {
                return formatValue;
            }
        }


    }

    @Override
    public void startConfig() {
        ScannerHandler.log.print("DISTOLeicaScanner.startConfig\n");
        super.startConfig();
        // Continuous mode follows constantRead on every config run. OFF is sent only if this object
        // had turned continuous mode on.
        if (settings.constantRead) {
            sendCommand(4);
            constantRead = true;
        } else if (constantRead) {
            sendCommand(5);
            constantRead = false;
        }
        finishConfig();
    }

    /**
     * In continuous mode only the single-measurement command is sent. Otherwise command 1 goes
     * first, then command 3.
     */
    public void measure() {
        ScannerHandler.log.print("DISTOLeicaScanner.Measurement\n");
        if (settings.constantRead) {
            sendCommand(3);
        } else {
            sendCommand(1);
            sendCommand(3);
        }
    }

    /**
     * Payloads of 36 bytes or fewer are rejected, and both buffers are cleared. Each UUID branch
     * checks that the data is long enough for the value it reads, and returns false with the
     * buffers untouched if not. An unknown UUID, or the model-name branch, which only shows a
     * toast, leaves result empty but still returns true.
     */
    boolean parseResult(GrowableBuffer payload) {
        int len = payload.size();
        byte[] packet = payload.toByteArray();
        if (payload.size() > 36) {
            String uuid = new String(payload.toByteArray()).substring(0, 36);
            byte[] src = new byte[len - 36];
            System.arraycopy(packet, 36, src, 0, len - 36);
            ScannerHandler.log.printf("DISTOLeicaScanner.parseResultDISTO. L=%d UUID=%s data[%d]:\n", len, uuid, src.length);
            if (licensed)
                ScannerHandler.log.hexDump(src);

            String result = "";
            // Every numeric value is read little-endian from the first data byte.
            ByteBuffer valueBuf = ByteBuffer.wrap(src).order(ByteOrder.LITTLE_ENDIAN);
            if (uuid.equals("3ab10101-f831-4395-b29d-570977d5bf94")) {
                if (src.length < 4) return false;
                result = formatValue(valueBuf.getFloat());
            } else if (uuid.equals("3ab10102-f831-4395-b29d-570977d5bf94")) {
                if (src.length < 2) return false;
                result = "Distance Unit: " + valueBuf.getShort();
            } else if (uuid.equals("3ab10103-f831-4395-b29d-570977d5bf94")) {
                if (src.length < 4) return false;
                result = "Inclination: " + valueBuf.getFloat();
            } else if (uuid.equals("3ab10104-f831-4395-b29d-570977d5bf94")) {
                if (src.length < 2) return false;
                result = "Inclination Unit: " + valueBuf.getShort();
            } else if (uuid.equals("3ab10105-f831-4395-b29d-570977d5bf94")) {
                if (src.length < 4) return false;
                result = "Direction: " + valueBuf.getFloat();
            } else if (uuid.equals("3ab10106-f831-4395-b29d-570977d5bf94")) {
                if (src.length < 2) return false;
                result = "Direction Unit: " + valueBuf.getShort();
            } else if (uuid.equals("3ab10107-f831-4395-b29d-570977d5bf94")) {
                if (src.length < 4) return false;
                result = "Horizontal Incline: " + valueBuf.getFloat();
            } else if (uuid.equals("3ab10108-f831-4395-b29d-570977d5bf94")) {
                if (src.length < 4) return false;
                result = "Vertical Inlince: " + valueBuf.getFloat();
            } else if (uuid.equals("3ab1010A-f831-4395-b29d-570977d5bf94")) {
                if (src.length < 4) return false;
                result = "State Response: " + valueBuf.getInt();
            } else if (uuid.equals("3ab1010C-f831-4395-b29d-570977d5bf94")) {
                if (src.length < 8) return false;
                showToast("Model name: " + new String(src));
            }
            if (!licensed)
                ScannerHandler.log.printf("DISTOLeicaScanner.parseResultDISTO. Result:\n%s\n", "Unlicensed SDM.");
            else {
                ScannerHandler.log.printf("DISTOLeicaScanner.parseResultDISTO. Result:\n%s\n", result);
            }
            outputBuffer.reset();
            inputBuffer.reset();
            outputBuffer.writeBytes(result.getBytes(), 0, result.getBytes().length);
            return true;

        }
        ScannerHandler.log.printf("DISTOLeicaScanner.parseResultDISTO. L=%d  return\n", len);
        outputBuffer.reset();
        inputBuffer.reset();
        return false;
    }

    @Override
    protected boolean parsePacket(GrowableBuffer payload) {
        ScannerHandler.log.print("DISTOLeicaScanner.parsePacket\n");
        return parseResult(payload);

    }

    /**
     * state is set to 3 even when no command is sent. With sendCommand false, constantRead is left
     * as it was, so a later startConfig still compares against the old value.
     */
    public void setConstantRead(boolean enabled, boolean sendCommand) {
        ScannerHandler.log.print("DISTOLeicaScanner.setConstantRead with send command\n");
        state = 3;
        if (sendCommand) {
            if (enabled) {
                sendCommand(4);
                constantRead = true;
            } else {
                sendCommand(5);
                constantRead = false;
            }
        }
    }


    @Override
    protected boolean processCommandResponse(GrowableBuffer result) {
        ScannerHandler.log.print("DISTOLeicaScanner.processCommandResponse\n");
        return parseResult(result);
    }

    /**
     * n must be a valid index into COMMANDS; a larger value throws ArrayIndexOutOfBoundsException.
     */
    @Override
    protected void sendCommand(int n) {
        ScannerHandler.log.printf("DISTOLeicaScanner.sendCommand[%d]\n", n);
        ScannerHandler.log.traceBytes((byte[]) COMMANDS[n]);
        this.sendRawData((byte[]) COMMANDS[n]);
    }
}
