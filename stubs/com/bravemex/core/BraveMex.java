package com.bravemex.core;

/**
 * Stand-in for the telemetry SDK's public entry class (the SDK core is not served): only the
 * network types the bundled SDK parts use.
 */
public final class BraveMex {
    private BraveMex() {
    }

    public enum NetworkType {
        WIFI,
        MOBILE
    }
}
