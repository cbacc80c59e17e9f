package logging;

import android.util.Log;

/**
 * Stand-in for the telemetry SDK's own tagged logger, which the SDK core (not served) brings and
 * which the SDK's bundled parts (eventbatch, com.bravemex.core) log through. It is not the app's
 * Logger2. Each message goes to Android's log under the logger's tag.
 */
public class Logger {
    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    public void warn(String message) {
        Log.w(tag, message);
    }

    public void error(String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
