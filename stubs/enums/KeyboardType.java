package enums;

/**
 * Stand-in for CipherLab's barcode reader API, which no registry serves: how the reader service
 * outputs decoded data, with the two values builtinreaders.Rs30Reader uses (it switches keyboard
 * output off so that data comes by broadcast).
 */
public enum KeyboardType {
    InputMethod,
    None
}
