package com.bravemex.core;

/**
 * Stand-in for the telemetry SDK's crash reporter hook (the SDK core is not served), which
 * CrashHandler hands each uncaught exception to. A reporter may throw; CrashHandler logs that.
 */
public interface CrashReporter {
    void reportCrash(Throwable exception);
}
