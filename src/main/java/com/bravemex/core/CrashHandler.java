/*
 * Installs one process-wide default uncaught-exception handler that reports a crash and then
 * passes it on to whatever default handler was set before. install creates the single instance
 * once. setReporter and clearReporter change its reporter and enabled flag only after install has
 * run; before that they do nothing. On each uncaught exception it reports through EventReporter
 * when enabled, calls the reporter if one is set, and then chains to the earlier handler.
 */
package com.bravemex.core;

import logging.Logger;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;
    private final Thread.UncaughtExceptionHandler previousHandler;
    private final Logger log = new Logger("exception-handler");
    private CrashReporter reporter;
    private Boolean enabled = false;

    private CrashHandler(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    static void install() {
        if (instance == null) {
            // Captured before the replacement so the earlier handler, which may be null, still
            // runs after this one.
            Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            instance = new CrashHandler(previousHandler);
            Thread.setDefaultUncaughtExceptionHandler(instance);
        }
    }

    static void setReporter(CrashReporter reporter, boolean enabled) {
        if (instance != null) {
            instance.reporter = reporter;
            instance.enabled = enabled;
        }
    }

    static void clearReporter() {
        if (instance != null) {
            instance.enabled = false;
            instance.reporter = null;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // enabled and reporter are independent, so setReporter(null, true) still sends the
        // exception to EventReporter while skipping reportCrash.
        if (enabled) {
            EventReporter.reportException(exception);
        }
        // A failing reporter is logged and swallowed so that the previous handler below is still
        // reached.
        try {
            if (reporter != null) {
                reporter.reportCrash(exception);
            }
        } catch (Exception crashReportingError) {
            log.error("Error while trying to send crash report", crashReportingError);
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, exception);
        }
    }
}
