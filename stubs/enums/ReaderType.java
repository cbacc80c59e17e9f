package enums;

/**
 * Stand-in for CipherLab's barcode reader API, which no registry serves: the scan engine types
 * builtinreaders.Rs30Reader tells apart in its log.
 */
public enum ReaderType {
    CL_1D_SM1,
    Moto_1D_SE955,
    Moto_1D_SE965,
    Moto_2D_4500
}
