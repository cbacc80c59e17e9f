package util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Stand-in for the telemetry SDK's error hasher (the SDK core is not served): one hash for the
 * same error thrown from the same place. It covers the class of the throwable and of each cause,
 * and every frame's class, method and line, but not the messages, which vary.
 */
public final class ThrowableHasher {
    private ThrowableHasher() {
    }

    public static int hash(Throwable throwable) {
        int hash = 17;
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable t = throwable; t != null && seen.add(t); t = t.getCause()) {
            hash = hash * 31 + t.getClass().getName().hashCode();
            for (StackTraceElement frame : t.getStackTrace()) {
                hash = hash * 31 + frame.getClassName().hashCode();
                hash = hash * 31 + frame.getMethodName().hashCode();
                hash = hash * 31 + frame.getLineNumber();
            }
        }
        return hash;
    }
}
