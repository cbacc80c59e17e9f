package settings;

import enums.KeyboardType;

/**
 * Stand-in for CipherLab's barcode reader API, which no registry serves: the output settings
 * builtinreaders.Rs30Reader reads and writes back through scanner.ScannerManager (keyboard type
 * only).
 */
public class OutputSettings {

    public KeyboardType keyboardType;

    public OutputSettings() {
    }
}
