package scanner;

import android.content.Context;

import enums.ReaderType;
import enums.ScanResult;
import settings.OutputSettings;

/**
 * Stand-in for CipherLab's barcode reader API (packages scanner, enums, settings), which no
 * registry serves: its scanner manager, with only the members builtinreaders.Rs30Reader calls.
 * There is no CipherLab reader service here: getInstance finds none and returns null, so the RS30
 * reader never comes up.
 */
public class ScannerManager {

    private ScannerManager() {
    }

    public static ScannerManager getInstance(Context context) {
        return null;
    }

    public boolean isActive() {
        return false;
    }

    public ScanResult setActive(boolean active) {
        return ScanResult.S_ERR;
    }

    public ReaderType getReaderType() {
        return null;
    }

    public ScanResult getOutputConfig(OutputSettings settings) {
        return ScanResult.S_ERR;
    }

    public ScanResult setOutputConfig(OutputSettings settings) {
        return ScanResult.S_ERR;
    }
}
