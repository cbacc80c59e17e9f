package device.common;

/**
 * Stand-in for the scanner SDK of Janam's XG200 (device.common), which no registry serves: its
 * constants. builtinreaders.JanamXG200Reader walks the public int fields of SymbologyID by
 * reflection; with no scan engine here there are no symbologies, so the class holds none.
 */
public class ScanConst {

    private ScanConst() {
    }

    public static class SymbologyID {

        private SymbologyID() {
        }
    }
}
