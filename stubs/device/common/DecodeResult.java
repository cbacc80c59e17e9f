package device.common;

/**
 * Stand-in for the scanner SDK of Janam's XG200 (device.common), which no registry serves: a
 * decode result, with only the members builtinreaders.JanamXG200Reader uses. The stand-in
 * device.sdk.ScanManager never fills one, so it reads as "read_fail", the text the reader takes
 * for no read.
 */
public class DecodeResult {

    public String symName;

    public DecodeResult() {
    }

    @Override
    public String toString() {
        return "read_fail";
    }
}
