package com.bravemex.core;

/**
 * Stand-in for the telemetry SDK's event types (the SDK core is not served): the kinds of event
 * the bundled SDK parts add.
 */
public enum EventType {
    LogEvent,
    Exception,
    NetworkStatusEvent
}
