package events;

/**
 * Stand-in for the telemetry SDK's text helper (the SDK core is not served), under the name its
 * caller EventReporter uses: text for a message field, which takes no null.
 */
public final class BleCommand {
    private BleCommand() {
    }

    /** The text, or "" for null. */
    public static String toSafeText(String text) {
        return text == null ? "" : text;
    }
}
