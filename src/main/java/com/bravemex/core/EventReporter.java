/*
 * Builds log and exception events and records them on the core inside callbacks passed to
 * PostInitializationTasks.run, which supplies the core and a timestamp. The public entry points,
 * reportException and warn, only hand work to that runner. The private record methods build the
 * event and store it with the timestamp given to the callback.
 */
package com.bravemex.core;

import events.BleCommand;

import messages.ChipConfig;
import messages.Card;

import util.ThrowableHasher;

public abstract class EventReporter {
    private static void recordLog(Card.LogLevel logLevel, String message, String x) {
        PostInitializationTasks.run((core, timestamp) -> {
            recordEvent(logLevel, message, x, core, timestamp);
        });
    }

    private static void recordEvent(Card.LogLevel logLevel, String message, String x, BraveMexCore core, Long timestamp) {
        Card.Builder logEvent = Card.newBuilder()
                .setLevel(logLevel)
                .setMessage(message)
                .setJson(BleCommand.toSafeText(x));
        core.addEvent(EventType.LogEvent, logEvent, timestamp);
    }

    private static void recordException(Throwable throwable, BraveMexCore core, Long timestamp) {
        // The same hash is stored as a string in the error hash field and passed to getHashData,
        // so both refer to one value.
        int hashCode = ThrowableHasher.hash(throwable);
        ChipConfig.Builder e = ChipConfig.newBuilder()
                .setPlatform(ChipConfig.Platform.ANDROID)
                .setExceptionType(throwable.getClass().getName())
                .setMessage(BleCommand.toSafeText(throwable.getMessage()))
                .setErrorHash(String.valueOf(hashCode))
                .setContextData(core.getContextData())
                .setHashData(core.getHashData(hashCode));
        core.addException(EventType.Exception, e, throwable.getStackTrace(), timestamp);
    }

    public static void reportException(Throwable throwable) {
        PostInitializationTasks.run((core, timestamp) -> {
            recordException(throwable, core, timestamp);
        });
    }

    public static void warn(String msg, String json) {
        // The json argument is passed unchanged to recordLog as x, and then into the event's json
        // field through toSafeText.
        recordLog(Card.LogLevel.WARN, msg, json);
    }
}
