package com.bravemex.core;

import android.os.Build;

import app.telemetry.RecordedEvent;
import eventbatch.PersistenceManager;
import logging.Logger;
import messages.Card;
import messages.ChipConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the telemetry SDK's core (not served), with the members the bundled SDK parts
 * call. A core records each event added to it as a RecordedEvent with its time, its type and the
 * fields it was handed, through the PersistenceManager of its session (in memory or on disk, as
 * that manager's batches are kept); it uploads nothing.
 */
public class BraveMexCore implements DexResult {
    private static volatile BraveMexCore instance;

    private final Logger log = new Logger("core");
    private final Session session;
    private final PersistenceManager persistence;
    private final Map<Integer, Integer> hashCounts = new HashMap<>();

    public BraveMexCore(Session session, PersistenceManager persistence) {
        this.session = session;
        this.persistence = persistence;
    }

    /** The running core, or null before one is started. */
    public static BraveMexCore maybeGetInstance() {
        return instance;
    }

    /** Makes {@code core} the running one (null stops it) and runs the tasks that waited for a core. */
    public static void setInstance(BraveMexCore core) {
        synchronized (PostInitializationTasks.class) {
            instance = core;
        }
        if (core != null) {
            PostInitializationTasks.runWaiting(core);
        }
    }

    public Session getSession() {
        return session;
    }

    public void addEvent(EventType type, Card.Builder event, Long timestamp) {
        record(type, event, timestamp);
    }

    public void addException(EventType type, ChipConfig.Builder exception, StackTraceElement[] stackTrace, Long timestamp) {
        record(type, exception, timestamp);
    }

    @Override
    public void addEvent(EventType type, Object event) {
        record(type, event, System.currentTimeMillis());
    }

    /** The device an exception happened on. */
    public Map<String, String> getContextData() {
        Map<String, String> context = new LinkedHashMap<>();
        context.put("manufacturer", String.valueOf(Build.MANUFACTURER));
        context.put("model", String.valueOf(Build.MODEL));
        context.put("osVersion", String.valueOf(Build.VERSION.RELEASE));
        return context;
    }

    /** Counts one more error of this hash and returns how often it has been seen by this core. */
    public synchronized int getHashData(int hash) {
        return hashCounts.merge(hash, 1, Integer::sum);
    }

    void onPostAcceptanceTasksRun() {
        log.debug("Post acceptance tasks ran for " + session.z());
    }

    private void record(EventType type, Object event, Long timestamp) {
        try {
            persistence.addEvent(RecordedEvent.newBuilder().setTimestamp(timestamp).setData(type + " " + event).build());
        } catch (IOException e) {
            log.error("Failed to record " + type, e);
        }
    }
}
