/*
 * Drives the reader's LED display alongside packet handling, on top of IRuntScanner. Starting
 * configuration zeroes the three LED levels and the phase counter, then calls requestStatus. After
 * that, each packet the base parser accepts is answered with a new LED frame and another
 * requestStatus call. Each frame is a copy of a fixed 20-byte template. Digits in the EPC posting
 * format fill fixed slots, the three animated levels are written in, and a checksum closes the
 * frame.
 */
package rfid.scanner;

public class RuntasaurusScanner extends IRuntScanner {
    /**
     * Counts calls to updateLedAnimation within a 48-step cycle.
     */
    int phaseCounter = 0;
    /**
     * These are the ceilings and step sizes for each level. A step's sign is its current
     * direction, and it flips when its level passes the ceiling or falls to zero.
     */
    int maxPhaseA = 8, phaseStepA = 1, maxPhaseB = 32, phaseStepB = 8, maxPhaseC = 50, phaseStepC = 10;
    int ledLevelA = 0, ledLevelB = 0, ledLevelC = 0;
    /**
     * buildLedCommand works on a clone of this template; bytes 13 to 15 and 19 are overwritten in
     * each clone.
     */
    byte[] ledCommandTemplate = {0x03, 0x64, 0x00, 0x00, 0x00, 0x64, 0x00, 0x00, 0x00, 0x64, 0x14, 0x00, // set leds
            0x64, 0x1E, 0x64, 0x00, 0x00, 0x00, 0x00, 0x29};
    boolean animating = true;

    RuntasaurusScanner(String name, String address, ScannerConfig parentHandler, int scannerType) {
        super(name, address, parentHandler, scannerType);
        switchCount = 4;
        ScannerHandler.log.print("Runtasaurus scanner object created\n");
    }

    @Override
    public void startConfig() {
        ScannerHandler.log.print("RuntasaurusScanner.startConfig\n");
        super.startConfig();
        ledLevelA = 0;
        ledLevelB = 0;
        ledLevelC = 0;
        phaseCounter = 0;
        requestStatus();
    }

    @Override
    protected boolean parsePacket(GrowableBuffer packet) {
        ScannerHandler.log.print("RuntasaurusScanner.parsePacket\n");
        // The LED frame and status request go out only when the base parser accepted the packet,
        // so a rejected packet sends nothing more.
        boolean processed = super.parsePacket(packet);
        if (processed) {
            sendLedCommand();
            requestStatus();
        }
        return processed;
    }

    protected void updateLedAnimation() {
        // Steps 1 to 16 move level A by 1 while C fades. Starting from 0, A climbs 1 to 8, turns,
        // and is back at 0 by step 16.
        if (++phaseCounter <= 16) {
            ledLevelA += phaseStepA;
            if ((ledLevelA >= maxPhaseA) || (ledLevelA < 1)) {
                phaseStepA = -phaseStepA;
            }
            if (ledLevelC >= Math.abs(phaseStepC)) {
                ledLevelC -= Math.abs(phaseStepC);
            }
            phaseStepB = Math.abs(phaseStepB);
        }

        // Steps 17 to 32 move B by 8 while A fades. B runs 8, 16, 24, 32, 40 before turning, so a
        // level can pass its ceiling by one step.
        if ((phaseCounter > 16) && (phaseCounter <= 32)) {
            ledLevelB += phaseStepB;
            if ((ledLevelB > maxPhaseB) || (ledLevelB <= 0)) {
                phaseStepB = -phaseStepB;
            }
            if (ledLevelA >= Math.abs(phaseStepA)) {
                ledLevelA -= Math.abs(phaseStepA);
            }
            phaseStepC = Math.abs(phaseStepC);
        }
        // Steps 33 to 48 move C by 10 while B fades. Each phase also sets the next phase's step
        // positive, so that level starts by rising.
        if ((phaseCounter > 32) && (phaseCounter <= 48)) {
            ledLevelC += phaseStepC;
            if ((ledLevelC > maxPhaseC) || (ledLevelC <= 0)) {
                phaseStepC = -phaseStepC;
            }
            if (ledLevelB >= Math.abs(phaseStepB)) {
                ledLevelB -= Math.abs(phaseStepB);
            }
            phaseStepA = Math.abs(phaseStepA);
        }
        // After step 48 the counter returns to 0, so the next call is step 1 again.
        if (phaseCounter > 48) {
            phaseCounter = 0;
        }
        ScannerHandler.log.printf("calcJevelValue: %02X, %02X, %02X\n", ledLevelA, ledLevelB, ledLevelC);
    }

    protected byte[] buildLedCommand() {
        byte[] data = ledCommandTemplate.clone();
        // Each digit from 1 to 4 found in the EPC posting format writes 30, 100, 0 into its own
        // three-byte slot, at offsets 1, 4, 7 and 10.
        if (settings.epcPostingFormat.contains("1")) {
            data[1] = 30;
            data[2] = 100;
            data[3] = 0;
        }
        if (settings.epcPostingFormat.contains("2")) {
            data[4] = 30;
            data[5] = 100;
            data[6] = 0;
        }
        if (settings.epcPostingFormat.contains("3")) {
            data[7] = 30;
            data[8] = 100;
            data[9] = 0;
        }
        if (settings.epcPostingFormat.contains("4")) {
            data[10] = 30;
            data[11] = 100;
            data[12] = 0;
        }
        if (animating) {
            updateLedAnimation();
        }

        // The byte casts keep only the low eight bits of each level.
        data[13] = (byte) ledLevelA;
        data[14] = (byte) ledLevelB;
        data[15] = (byte) ledLevelC;
        // calculate CRC
        data[19] = calcChecksum(data);
        ScannerHandler.log.printf("CRC for set leds command: %02X\n", data[19]);
        return data;
    }

    protected void sendLedCommand() {
        sendRawData(buildLedCommand());
    }
}
