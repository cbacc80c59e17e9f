package app.tagcheck;

/**
 * Stand-in for the registration-code verifiers of the reader families, which the first commit
 * lacks and whose codes can't be worked out from the code. Every verifier refuses every code, so
 * the readers that need a code stay unregistered.
 */
public final class KeyVerifier {
    private KeyVerifier() {
    }

    public static boolean verifyIndexedChecksum(int index, String serial, String name) {
        return false;
    }

    public static boolean verifyIdChamp(String serial, String name) {
        return false;
    }

    public static boolean verifyUhfCode(String serial, String name) {
        return false;
    }

    public static boolean verifyNiOrHf(String serial, String name) {
        return false;
    }

    public static boolean verifyScanfobQ(String serial, String name) {
        return false;
    }

    public static boolean verifyScanfobI(String serial, String name) {
        return false;
    }

    public static boolean verifyScanfobCode(String serial, String name) {
        return false;
    }

    public static boolean verifyScanfobJ(String serial, String name) {
        return false;
    }

    public static boolean verifyRestockCode(String serial, String name) {
        return false;
    }

    public static boolean verifyIdCode(String serial, String code) {
        return false;
    }
}
