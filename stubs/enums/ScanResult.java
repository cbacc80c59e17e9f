package enums;

/**
 * Stand-in for CipherLab's barcode reader API, which no registry serves: the result of a
 * scanner.ScannerManager call, with the two values builtinreaders.Rs30Reader tests for.
 */
public enum ScanResult {
    S_OK,
    S_ERR
}
