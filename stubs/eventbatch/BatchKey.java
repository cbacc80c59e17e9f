package eventbatch;

import com.bravemex.core.Session;

/**
 * Stand-in for the telemetry SDK's batch key (the SDK core is not served): a session and the
 * batch's number in it. Its text, "recordingId_session_number", names a batch on disk.
 */
public class BatchKey {
    final Session session;
    public final int number;

    public BatchKey(Session session, int number) {
        this.session = session;
        this.number = number;
    }

    /** Whether the batch was recorded in {@code session}. */
    public boolean matches(Session session) {
        return this.session.equals(session);
    }

    /** Whether the two batches may go in one upload: they are of the same session. */
    public boolean isCompatibleWith(BatchKey other) {
        return matches(other.session);
    }

    @Override
    public String toString() {
        return session.recordingId + "_" + session.index + "_" + number;
    }
}
