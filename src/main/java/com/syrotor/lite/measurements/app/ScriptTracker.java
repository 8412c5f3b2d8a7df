/*
 * Keeps a synchronized list of reported script-event strings and answers, by substring search,
 * whether one already names a given file and connection; flushEntries empties it.
 */
package com.syrotor.lite.measurements.app;

import java.util.ArrayList;
import java.util.List;

/**
 * The script events already reported, so that a page's error is reported once.
 */
public final class ScriptTracker {
    private final List<String> entries = new ArrayList<>();

    /**
     * Duplicates are kept, and the list grows until flushEntries.
     */
    public synchronized void add(String jsEvent) {
        entries.add(jsEvent);
    }

    /**
     * True when a reported event names both the script file and the connection.
     */
    public synchronized boolean isSent(String fileName, String connectionId) {
        for (String entry : entries) {
            // Both strings must occur in the same entry, and matching is by containment, not
            // equality.
            if (entry.contains(fileName) && entry.contains(connectionId)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void flushEntries() {
        entries.clear();
    }
}
