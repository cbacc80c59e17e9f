package com.bravemex.core;

/**
 * Stand-in for the telemetry SDK's session (the SDK core is not served): one session of a
 * recording, with the members the bundled SDK parts call (eventbatch named it f0_2, its
 * obfuscated name; z and u are still so named). Sessions of one recording and index are equal.
 */
public class Session {
    public final String recordingId;
    public final int index;

    public Session(String recordingId, int index) {
        this.recordingId = recordingId;
        this.index = index;
    }

    /** Debug text, as named by the callers. */
    public String z() {
        return "recording " + recordingId + ", session " + index;
    }

    /** Whether a batch recorded in {@code batchSession} may be uploaded now: it belongs to this recording. */
    public boolean u(Session batchSession) {
        return batchSession != null && recordingId.equals(batchSession.recordingId);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Session && index == ((Session) o).index && recordingId.equals(((Session) o).recordingId);
    }

    @Override
    public int hashCode() {
        return recordingId.hashCode() * 31 + index;
    }
}
