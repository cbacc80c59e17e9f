package device.scanner;

/**
 * Stand-in for the scanner service interface of Janam's XG3 (device.scanner), which no registry
 * serves: a decode result, with only the members builtinreaders.JanamXG3Reader uses. Nothing here
 * fills one, so it reads as "read_fail", the text the reader takes for no read.
 */
public class DecodeResult {

    public DecodeResult() {
    }

    /** Clears the result for reuse; an empty result is a failed read. */
    public void recycle() {
    }

    @Override
    public String toString() {
        return "read_fail";
    }
}
