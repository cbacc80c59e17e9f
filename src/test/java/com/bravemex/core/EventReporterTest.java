package com.bravemex.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eventbatch.PersistenceManager;
import eventbatch.PersistenceManagerTest;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import messages.Card;
import messages.ChipConfig;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import util.ThrowableHasher;

@RunWith(RobolectricTestRunner.class)
public class EventReporterTest {

    /** A core that keeps what is added to it (type, message, stack) before recording it. */
    static class RecordingCore extends BraveMexCore {
        final List<Object[]> added = new ArrayList<>();
        final PersistenceManager persistence;

        RecordingCore(Session session, PersistenceManager persistence) {
            super(session, persistence);
            this.persistence = persistence;
        }

        static RecordingCore start(Session session) {
            RecordingCore core = new RecordingCore(session, PersistenceManagerTest.inMemory(session));
            BraveMexCore.setInstance(core);
            return core;
        }

        @Override
        public void addEvent(EventType type, Card.Builder event, Long timestamp) {
            added.add(new Object[] {type, event, null});
            super.addEvent(type, event, timestamp);
        }

        @Override
        public void addException(EventType type, ChipConfig.Builder exception, StackTraceElement[] stack, Long timestamp) {
            added.add(new Object[] {type, exception, stack});
            super.addException(type, exception, stack, timestamp);
        }
    }

    @After
    public void stopCore() {
        BraveMexCore.setInstance(null);
    }

    private static ChipConfig.Builder exception(Throwable t, String message, BraveMexCore core, int seen) {
        return ChipConfig.newBuilder().setPlatform(ChipConfig.Platform.ANDROID)
                .setExceptionType(t.getClass().getName()).setMessage(message)
                .setErrorHash(String.valueOf(ThrowableHasher.hash(t)))
                .setContextData(core.getContextData()).setHashData(seen);
    }

    @Test
    public void reportedExceptionsAndWarningsBecomeEventsInTheBatch() throws Exception {
        RecordingCore core = RecordingCore.start(new Session("rec-1", 3));
        IllegalStateException boom = new IllegalStateException("boom");
        EventReporter.reportException(boom);
        EventReporter.reportException(boom);
        RuntimeException silent = new RuntimeException();
        EventReporter.reportException(silent);
        EventReporter.warn("slow", null);

        assertEquals(4, core.added.size());
        assertEquals(EventType.Exception, core.added.get(0)[0]);
        assertEquals(exception(boom, "boom", core, 1), core.added.get(0)[1]);
        assertArrayEquals(boom.getStackTrace(), (Object[]) core.added.get(0)[2]);
        assertEquals(exception(boom, "boom", core, 2), core.added.get(1)[1]);
        assertEquals(exception(silent, "", core, 1), core.added.get(2)[1]);
        assertEquals(EventType.LogEvent, core.added.get(3)[0]);
        assertEquals(Card.newBuilder().setLevel(Card.LogLevel.WARN).setMessage("slow").setJson(""), core.added.get(3)[1]);
        // the batch keeps each event's type and fields
        core.persistence.flush();
        String stored = new String(PersistenceManagerTest.read(core.persistence.mergeNextBatch()).toByteArray(),
                StandardCharsets.UTF_8);
        assertTrue(stored.contains(EventType.Exception + " " + exception(boom, "boom", core, 2)));
        assertTrue(stored.contains(EventType.LogEvent + " " + core.added.get(3)[1]));
    }

    @Test
    public void crashIsReportedThenPassedOnEvenWhenTheReporterThrows() {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        try {
            CrashHandler.install();
            CrashHandler.setReporter(e -> {
                throw new IllegalStateException("reporter down");
            }, true);
            RecordingCore core = RecordingCore.start(new Session("rec-1", 3));
            Error crash = new Error("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(Arrays.asList(crash), passedOn);
            assertEquals(1, core.added.size());
            assertEquals(EventType.Exception, core.added.get(0)[0]);

            CrashHandler.clearReporter();
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(2, passedOn.size());
            assertEquals(1, core.added.size());
        } finally {
            CrashHandler.clearReporter();
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
