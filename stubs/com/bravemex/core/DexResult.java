package com.bravemex.core;

/**
 * Stand-in for the telemetry SDK's event sink (the SDK core is not served), under the name its
 * caller NetworkMonitor uses: it takes an event of a type, recorded at the time it arrives.
 * BraveMexCore is one.
 */
public interface DexResult {
    void addEvent(EventType type, Object event);
}
