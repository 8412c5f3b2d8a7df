/*
 * Collects markers as they are set and hands back the newest ones, up to a count and a cut-off
 * time. Each marker is put at the head, so the list runs newest first as long as times arrive in
 * order. findMarkers walks from the head and stops at the count or at the first marker that is too
 * old. add and findMarkers share the store's lock.
 */
package com.syrotor.lite.system.storage.markers;

import com.syrotor.javascript.DiagnosticsUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Markers of this run, newest first. A time of -1 means now.
 */
public final class MarkerStore {
    private final LinkedList<Marker> markers = new LinkedList<>();

    public void addMarker(String message, long time) {
        add(new Marker(message, null, null, at(time)));
    }

    public void addMarker(String message, String identifier, long time) {
        add(new Marker(message, identifier, null, at(time)));
    }

    /**
     * A marker with the frames of the code that set it, each one as StackTraceElement or text.
     */
    public void save(ArrayList frames, String message, long time) {
        ArrayList<String> text = new ArrayList<>();
        if (frames != null) {
            // The list is raw, so each element is tested. A StackTraceElement is formatted as a
            // frame, anything else goes through String.valueOf, so a null element becomes the text
            // null.
            for (Object frame : frames) {
                text.add(frame instanceof StackTraceElement ? DiagnosticsUtils.formatStackFrame((StackTraceElement) frame) : String.valueOf(frame));
            }
        }
        add(new Marker(message, null, text, at(time)));
    }

    /**
     * The newest markers set at or after since; a count of -1 gives all of them.
     */
    public synchronized List findMarkers(int count, Long since) {
        List<Marker> found = new ArrayList<>();
        for (Marker marker : markers) {
            // The scan stops rather than skips: one marker older than since hides every marker
            // behind it. With count 2 and three fresh markers, two come back. Any negative count
            // means no limit. since is unboxed here, so a null since throws once a marker is held.
            if ((count >= 0 && found.size() >= count) || marker.getTime() < since) {
                break;
            }
            found.add(marker);
        }
        return found;
    }

    private synchronized void add(Marker marker) {
        markers.addFirst(marker);
    }

    private static long at(long time) {
        // -1 is the only value replaced; 0 or any other value is kept as the marker's time.
        return time == -1L ? DiagnosticsUtils.nowMillis() : time;
    }
}
